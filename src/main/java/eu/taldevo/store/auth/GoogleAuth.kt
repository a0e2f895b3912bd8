/*
 * Requests a Google ID token through Credential Manager and returns it; a Credential Manager
 * failure is rethrown as a RuntimeException that keeps the original cause.
 */
package eu.taldevo.store.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Ottiene un ID token Google tramite Credential Manager.
 *
 * Il webClientId e' l'OAuth 2.0 Client ID usato come server client id.
 */
class GoogleAuth(
    private val context: Context,
    private val webClientId: String
) {
    /**
     * Suspends while the system credential UI runs; filtering by authorized accounts is off, so
     * the offer is not limited to Google accounts that already signed in to the app.
     */
    suspend fun idToken(): String {
        try {
            val option = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val cm = CredentialManager.create(context)
            val response = cm.getCredential(context, request)
            val credential = GoogleIdTokenCredential.createFrom(response.credential.data)
            return credential.idToken
        } catch (e: GetCredentialException) {
            // Only GetCredentialException is caught here; exceptions from createFrom propagate
            // unchanged.
            throw RuntimeException("Login Google fallito: ${e.message}", e)
        }
    }
}
