package eu.taldevo.store

import androidx.compose.runtime.MutableState

import eu.taldevo.store.data.PaymentLink

/**
 * Binds one payment link so each row's click selects its own link.
 */
internal class ServicePaySelezionaLink(
  private val l: PaymentLink,
  private val selezionaLink: MutableState<PaymentLink>
) : () -> Unit {
  override fun invoke() {
    selezionaLink.value = l
  }
}
