/*
 * Checks mapWithEphemeralKeyCatching in three cases: an available key passes customer id and key
 * to the lambda, None yields an IllegalStateException, and an existing failure passes through
 * unchanged.
 */
package com.stripe.android.customersheet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EphemeralKeyTest {
    @Test
    fun mapWithEphemeralKeyCatching() {
        val mapped = Result.success<CachedCustomerEphemeralKey>(CachedCustomerEphemeralKey.Available("cus_1", "ek_1"))
            .mapWithEphemeralKeyCatching { id, key -> "$id/$key" }
        assertEquals("cus_1/ek_1", mapped.getOrThrow())
        // None carries no id or key, so the lambda cannot run and the result fails.
        val none = Result.success<CachedCustomerEphemeralKey>(CachedCustomerEphemeralKey.None).mapWithEphemeralKeyCatching { id, _ -> id }
        assertTrue(none.exceptionOrNull() is IllegalStateException)
        val failure = IllegalArgumentException("rete")
        assertEquals(failure, Result.failure<CachedCustomerEphemeralKey>(failure).mapWithEphemeralKeyCatching { id, _ -> id }.exceptionOrNull())
    }
}
