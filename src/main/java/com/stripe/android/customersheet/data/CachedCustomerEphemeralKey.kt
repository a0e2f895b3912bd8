/*
 * Maps a cached ephemeral-key Result by passing the customer id and key to the mapper; a missing
 * key or a mapper exception yields a failed Result.
 */
package com.stripe.android.customersheet.data

internal inline fun <T> Result<CachedCustomerEphemeralKey>.mapWithEphemeralKeyCatching(
    mapper: (customerId: String, ephemeralKey: String) -> T,
): Result<T> {
    return mapCatching { input ->
        when (input) {
            is CachedCustomerEphemeralKey.Available -> {
                mapper(input.customerId, input.ephemeralKey)
            }
            is CachedCustomerEphemeralKey.None -> {
                error("No ephemeral key was available!")
            }
        }
    }
}
