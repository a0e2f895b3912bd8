/*
 * Lists the two ways a customer sheet can be given customer data: a session provider or an
 * adapter.
 */
package com.stripe.android.customersheet

internal sealed interface CustomerSheetIntegrationType {
    class CustomerSession(
        val customerSessionProvider: CustomerSheet.CustomerSessionProvider
    ) : CustomerSheetIntegrationType

    class Adapter(val adapter: CustomerAdapter) : CustomerSheetIntegrationType
}
