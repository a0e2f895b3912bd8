/*
 * Click handler that switches the shared sezione state to 0.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

internal class ServicePaySezioneZero(
  private val sezione: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    sezione.value = 0
  }
}
