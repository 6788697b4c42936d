// Stand-in for Google's sign-in service (Google Play services behind Android's CredentialManager),
// which can't be had here. A Robolectric shadow of android.credentials.CredentialManager: a Google
// ID token request is answered with an unsigned JWT (alg "none") for the account that the system
// property stub.google.account names (an email; stub.google.name gives the display name). With no
// account set, the request fails as on a device without one.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    /**
     * The cancel signal is never read, so a cancelled request still gets its answer, whereas the
     * platform CredentialManager passes cancellation on to the credential provider.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == TYPE_GOOGLE_ID }
        val email = System.getProperty("stub.google.account")
        executor.execute {
            if (option == null || email.isNullOrBlank()) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device"))
                return@execute
            }
            val name = System.getProperty("stub.google.name") ?: email.substringBefore('@')
            val audience = option.credentialRetrievalData.getString("$KEY.BUNDLE_KEY_SERVER_CLIENT_ID")
            val now = System.currentTimeMillis() / 1000
            // sub comes from the email's hash, so it follows the email; Google gives each account
            // a fixed subject id instead.
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", Integer.toUnsignedString(email.hashCode())).put("email", email).put("name", name)
                .put("iat", now).put("exp", now + 3600)
            val jwt = part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + "."
            val data = Bundle().apply {
                putString("$KEY.BUNDLE_KEY_ID", email)
                putString("$KEY.BUNDLE_KEY_ID_TOKEN", jwt)
                putString("$KEY.BUNDLE_KEY_DISPLAY_NAME", name)
            }
            callback.onResult(GetCredentialResponse(Credential(TYPE_GOOGLE_ID, data)))
        }
    }

    private fun part(json: String) =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        private const val KEY = "com.google.android.libraries.identity.googleid"
        private const val TYPE_GOOGLE_ID = "$KEY.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
    }
}
