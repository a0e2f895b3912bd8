// Stand-in for Stripe's CachedCustomerEphemeralKey (see CustomerSheet.kt): a key is either available or not.
package com.stripe.android.customersheet.data

internal sealed interface CachedCustomerEphemeralKey {
    data class Available(val customerId: String, val ephemeralKey: String) : CachedCustomerEphemeralKey

    object None : CachedCustomerEphemeralKey
}
