/*
 * Sends edited account fields through the api, stores the returned account and reports the result
 * in esito.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

import eu.taldevo.store.data.Account
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione

internal suspend fun salvaModifiche(
  api: Api,
  conn: Connessione,
  nome: MutableState<String>,
  cognome: MutableState<String>,
  email: MutableState<String>,
  nuovaPassword: MutableState<String>,
  account: MutableState<Account?>,
  esito: MutableState<String?>,
  salvando: MutableState<Boolean>
) {
  try {
    account.value = api.aggiornaAccount(
      conn,
      nome.value,
      cognome.value,
      email.value,
      // A blank password leaves the current one unchanged
      nuovaPassword.value.takeIf { it.isNotBlank() }
    )
    // Reached only after a successful update, so a failed save keeps the typed password.
    nuovaPassword.value = ""
    esito.value = "Salvato."
  } catch (e: Exception) {
    esito.value = e.message
  } finally {
    // Resets the saving flag whether the update succeeded or threw.
    salvando.value = false
  }
}
