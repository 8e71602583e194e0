/*
 * Stand-in for the device's credential service, which Robolectric does not provide (its
 * android.credentials.CredentialManager never answers). It is a Robolectric shadow, registered in
 * robolectric.properties, that answers a Google ID request with a Google ID token credential for
 * one local account, so that androidx.credentials and googleid run as they are and the app's own
 * GoogleLogin code runs through. It is no Google service and signs its token with its own key.
 */
package standin;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class CredentialServiceStandIn {
    /** The local account the device "has". */
    public static String accountId = "104200000000000000001";
    public static String accountEmail = "reader@example.com";
    public static String accountName = "خواننده آزمایشی";

    private static final Algorithm KEY = Algorithm.HMAC256(UUID.randomUUID().toString());

    /**
     * Cancellation is ignored in this stub; on the platform, the signal can stop the request.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                GetGoogleIdOption googleOption = GetGoogleIdOption.Companion.createFrom(option.getCredentialRetrievalData());
                // HMAC-signed by a random key, with no exp claim; Google's ID tokens are
                // RS256-signed and expire.
                String idToken = JWT.create()
                        .withIssuer("https://accounts.google.com")
                        .withAudience(googleOption.getServerClientId())
                        .withSubject(accountId)
                        .withClaim("email", accountEmail)
                        .withClaim("name", accountName)
                        .withClaim("nonce", googleOption.getNonce())
                        .withIssuedAt(new Date())
                        .sign(KEY);
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential(accountId, idToken, accountName, null, null, null, null);
                Credential answer = new Credential(credential.getType(), credential.getData());
                executor.execute(() -> callback.onResult(new GetCredentialResponse(answer)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential for this request")));
    }
}
