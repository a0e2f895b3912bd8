/*
 * Click handler that makes its own payment link the selected one in the shared linkSelezionato
 * state.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

import eu.taldevo.store.data.PaymentLink

internal class ServicePaySelezionaLink(
  private val link: PaymentLink,
  private val linkSelezionato: MutableState<PaymentLink>
) : () -> Unit {
  override fun invoke() {
    linkSelezionato.value = link
  }
}
