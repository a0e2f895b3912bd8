// Stand-in for Stripe's CustomerSheet (com.stripe:paymentsheet): the served SDK lacks CustomerSessionProvider and
// needs play-services-wallet, which no registry here serves. Only the members that the app's Stripe files use.
package com.stripe.android.customersheet

class CustomerSheet {
    abstract class CustomerSessionProvider
}

interface CustomerAdapter
