/*
 * Click handler that switches the shared sezione state to 1.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

internal class ServicePaySezioneUno(
  private val sezione: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    sezione.value = 1
  }
}
