// Stand-in for Google sign-in (play-services-auth's Credential Manager provider, named in the manifest): no account
// picker and no Google server. It hands back an unsigned ID token (JWT form) for the account named by the system
// property "accesso.google.account" (an email); with none named it fails as a cancelled account picker does.
package eu.taldevo.stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class AccessoGoogleFinto(@Suppress("unused") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    /**
     * The request is ignored, and so is the cancellation signal. A server client ID or nonce,
     * which real Google sign-in turns into the token's audience and nonce claims, leaves no trace
     * here.
     */
    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("accesso.google.account")
        if (email.isNullOrBlank()) {
            executor.execute { callback.onError(GetCredentialCancellationException("Nessun account scelto.")) }
            return
        }
        val nome = email.substringBefore('@').split('.').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val payload = JSONObject().put("sub", email.hashCode().toString()).put("email", email).put("name", nome)
        val token = b64("{\"alg\":\"none\"}") + "." + b64(payload.toString()) + "."
        val credenziale = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(nome).build()
        executor.execute { callback.onResult(GetCredentialResponse(credenziale)) }
    }

    /**
     * Every creation fails as unsupported, whereas the Play services provider handles password and
     * passkey creation.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
