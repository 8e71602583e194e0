/*
 * Signs users in with either a Google ID token obtained through Credential Manager or the app's
 * email login and signup endpoints, and keeps the resulting profile in a private SharedPreferences
 * file. Google sign-in creates a random nonce, keeps it in pendingNonce and requests a credential
 * asynchronously. handleCredentialResponse later decodes the returned token, compares its nonce
 * claim and builds a User from its claims. The email paths build the User from the server's
 * LoginResponse instead. Each successful path calls saveUserInfo before notifying its callback, so
 * the getters already reflect the new user, and signOut removes the same keys.
 */
package ir.selterex.beyteshekasteh.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.EmailLoginRequest;
import ir.selterex.beyteshekasteh.model.LoginResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleLogin {

    private static final String TAG = "GoogleLogin";
    /**
     * Preference keys; saveUserInfo writes all seven and signOut removes all seven.
     */
    private static final String PREF_NAME = "GoogleAuthPrefs";
    private static final String KEY_IS_SIGNED_IN = "is_signed_in";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "user_photo";
    private static final String KEY_UID = "uid";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_USER_MID_NAME = "user_mid_name";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * A single background thread on which Credential Manager delivers its result and error, so
     * LoginCallback methods run there rather than on the caller's thread.
     */
    private final Executor executor;

    private final CredentialManager credentialManager;

    /**
     * Nonce of the sign-in in progress. It is volatile because it is written on the caller's
     * thread and read and cleared on the executor thread.
     */
    private volatile String pendingNonce;

    public GoogleLogin(Context context) {
        this.context = context;
        this.credentialManager = CredentialManager.create(context);
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void signInByGoogle(LoginCallback loginCallback) {
        try {

            // A fresh nonce is made per attempt; starting another sign-in before the first returns
            // replaces it, so only the latest one is compared.
            String nonce = generateNonce();
            pendingNonce = nonce;

            // Turning off the authorized-accounts filter offers every Google account on the
            // device, not only ones used before. The server client ID ties the ID token to that
            // web client.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(context.getString(R.string.google_web_client_id))
                    .setNonce(nonce)
                    .build();


            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            // The call does not block: the response arrives later on the executor. The null
            // argument is the cancellation signal, so this request cannot be cancelled from here.
            credentialManager.getCredentialAsync(
                    context,
                    request,
                    null,
                    executor,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleCredentialResponse(result, loginCallback);
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            Log.e(TAG, "Sign in error: " + e.getMessage());
                            // Code 1 marks a Credential Manager failure, such as the user
                            // dismissing the account picker.
                            loginCallback.onError("خطا در ورود: " + e.getMessage(), 1);
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "Sign in exception: " + e.getMessage());
            // Code 0 covers exceptions thrown while building or sending the request.
            loginCallback.onError("خطا در شروع فرآیند ورود: " + e.getMessage(),0);
        }
    }

    public void signInByEmail(ApiService apiService, EmailLoginCallback callback, EmailLoginRequest dataModel) {
        try {
            apiService.loginWithEmail(dataModel).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Success needs both a 2xx status and a parsed body. On the email paths the
                    // uid is always an empty string.
                    if (response.body() != null && response.isSuccessful()) {

                        String firebaseUid = "";
                        String email = response.body().user_email;
                        String displayName = response.body().user_full_name;
                        String photoUrl = response.body().avatar;
                        String midName = response.body().user_mid_name;
                        String loginType = "email";

                        User user = new User(firebaseUid, email, displayName, photoUrl, loginType, midName);
                        saveUserInfo(user);
                        callback.onSuccess(user, response.body());
                    } else {
                        //handle error
                        if (response.code() == 422) {
                            // A 422 status gets a fixed invalid-login message. Any other status
                            // falls through to the text UtilityMethods extracts from the response,
                            // and the status itself is passed as the code.
                            callback.onError("اطلاعات ورود نامعتبر است!", response.code());
                        } else {
                            String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(errorMsg, response.code());
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                    Log.e("LoginError", String.valueOf(throwable.getMessage()));
                    // Network or parsing failures report code 0, apart from HTTP statuses; -1
                    // below means enqueueing itself threw.
                    callback.onError(context.getString(R.string.error_server_conn), 0);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Sign in exception: " + e.getMessage());
            callback.onError("خطا در شروع فرآیند ورود: " + e.getMessage(),-1);
        }
    }

    public void signUpByEmail(ApiService apiService, EmailLoginCallback callback, EmailLoginRequest.EmailRegisterRequest dataModel) {
        try {
            apiService.signupWithEmail(dataModel).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // ثبت‌نام موفق
                        String firebaseUid = "";
                        String email = response.body().user_email;
                        String displayName = response.body().user_full_name;
                        String photoUrl = response.body().avatar;
                        String midName = response.body().user_mid_name;
                        String loginType = "email";
                        User user = new User(firebaseUid, email, displayName, photoUrl, loginType, midName);

                        saveUserInfo(user);
                        callback.onSuccess(user, response.body());
                    } else {

                        Log.e("API_ERROR", "signUpByEmail onResponse: " + response.message() + " | code: " + response.code());
                        // Signup adds a 401 case, reported as the email or phone number already
                        // being registered, ahead of the same 422 and fallback handling as login.
                        if (response.code() == 401) {
                            callback.onError("این ایمیل یا شماره همراه قبلاً ثبت شده است!", response.code());
                        } else if (response.code() == 422) {
                            callback.onError("اطلاعات ورود نامعتبر است!", response.code());
                        } else {
                            String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(errorMsg, response.code());
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                    Log.e("LoginError", String.valueOf(throwable.getMessage()));
                    callback.onError(context.getString(R.string.error_server_conn), 0);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Sign in exception: " + e.getMessage());
            callback.onError("خطا در شروع فرآیند ورود: " + e.getMessage(),-1);
        }
    }


    public void handleCredentialResponse(GetCredentialResponse response, LoginCallback callback) {
        try {
            Credential credential = response.getCredential();

            // Only a CustomCredential of the Google ID token type is accepted. Another custom type
            // gives code 1, and any other credential class gives code 2.
            if (credential instanceof CustomCredential customCredential) {
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {

                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                    String idToken = googleIdTokenCredential.getIdToken();

                    // The token is parsed with JWT.decode, and its nonce, email, name, picture and
                    // subject claims are read from the result.
                    DecodedJWT jwt = JWT.decode(idToken);

                    // The pending nonce is read and cleared together so that one response uses it
                    // up. A token whose nonce claim differs fails with code 2; so does one without
                    // the claim, since asString then gives null.
                    String expectedNonce = pendingNonce;
                    pendingNonce = null;
                    if (expectedNonce != null && !expectedNonce.equals(jwt.getClaim("nonce").asString())) {
                        callback.onError(context.getString(R.string.error_google_signin_failed), 2);
                        return;
                    }

                    String email = jwt.getClaim("email").asString();
                    String displayName = jwt.getClaim("name").asString();
                    String photoUrl = jwt.getClaim("picture").asString();
                    // The JWT subject becomes the uid. Google sign-ins carry no middle name, so it
                    // is stored as an empty string.
                    String firebaseUid = jwt.getSubject();
                    String midName = "";
                    String loginType = "google";
                    Log.d("handleCredentialResponse", "jwt: " + jwt.getPayload());

                    User user = new User(firebaseUid, email, displayName, photoUrl, loginType, midName);

                    saveUserInfo(user);
                    callback.onSuccess(user);

                } else {
                    callback.onError(context.getString(R.string.error_unsupported_credential), 1);
                }
            } else {
                callback.onError(context.getString(R.string.error_google_signin_failed), 2);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling credential: " + e.getMessage());
            // Any exception while parsing, such as malformed credential data or a token that
            // cannot be decoded, ends as code 0.
            callback.onError(context.getString(R.string.error_credential_exception), 0);
        }
    }

    /**
     * 32 random bytes encoded as URL-safe Base64 without padding or line breaks give a
     * 43-character string.
     */
    private static String generateNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void saveUserInfo(User user) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // getters called right after see the new profile.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_SIGNED_IN, true);
        editor.putString(KEY_UID, user.getUid());
        editor.putString(KEY_USER_EMAIL, user.getEmail());
        editor.putString(KEY_USER_NAME, user.getDisplayName());
        editor.putString(KEY_USER_MID_NAME, user.getMidName());
        editor.putString(KEY_USER_PHOTO, user.getPhotoUrl());
        editor.putString(KEY_LOGIN_TYPE, user.getLoginType());
        editor.apply();
    }

    /**
     * Updates a single stored field after sign-in, leaving the signed-in flag and the other keys
     * untouched; the two methods below work the same way.
     */
    public void saveUserFullName(String fullName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_NAME, fullName);
        editor.apply();
    }

    public void saveUserMidName(String midName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_MID_NAME, midName);
        editor.apply();
    }

    public void saveUserPhotoUrl(String photoUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_PHOTO, photoUrl);
        editor.apply();
    }


    /**
     * Each getter returns null when its key is absent, as before any sign-in or after signOut;
     * isUserSignedIn returns false in that case.
     */
    public String getUserUid() {
        return preferences.getString(KEY_UID, null);
    }


    public boolean isUserSignedIn() {
        return preferences.getBoolean(KEY_IS_SIGNED_IN, false);
    }


    public String getUserEmail() {
        return preferences.getString(KEY_USER_EMAIL, null);
    }

    public String getUserPhotoUrl() {
        return preferences.getString(KEY_USER_PHOTO, null);
    }

    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    public String getUserMidName() {
        return preferences.getString(KEY_USER_MID_NAME, null);
    }

    public String getUserLoginType() {
        return preferences.getString(KEY_LOGIN_TYPE, null);
    }


    /**
     * Builds a new User from the stored values on every call, so signed-out callers still get a
     * User whose fields are all null.
     */
    public User getCurrentUser() {
        return new User(getUserUid(),getUserEmail(), getUserName(), getUserPhotoUrl(), getUserLoginType(), getUserMidName());
    }

    /**
     * Removes only the stored keys, then reports success with a null User.
     */
    public void signOut(LoginCallback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_IS_SIGNED_IN);
        editor.remove(KEY_USER_EMAIL);
        editor.remove(KEY_USER_NAME);
        editor.remove(KEY_UID);
        editor.remove(KEY_LOGIN_TYPE);
        editor.remove(KEY_USER_PHOTO);
        editor.remove(KEY_USER_MID_NAME);
        editor.apply();
        callback.onSuccess(null);
    }

    /**
     * Holder for profile fields; the no-argument constructor leaves them all null. Constructor
     * arguments run uid, email, displayName, photoUrl, loginType, midName.
     */
    public static class User {
        private String uid;
        private String email;
        private String displayName;
        private String photoUrl;
        private String loginType;
        private String midName;

        public User() {
        }

        public User(String uid, String email, String displayName, String photoUrl, String loginType, String midName) {
            this.uid = uid;
            this.email = email;
            this.displayName = displayName;
            this.midName = midName;
            this.photoUrl = photoUrl;
            this.loginType = loginType;
        }

        public String getUid() {
            return uid;
        }

        public String getEmail() {
            return email;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getLoginType() {
            return loginType;
        }
        public String getMidName() {
            return midName;
        }
    }

    /**
     * Used by Google sign-in and signOut; the codes sent from this class are 0, 1 and 2.
     */
    public interface LoginCallback {
        void onSuccess(User user);

        void onError(String message, int code);
    }

    /**
     * Used by email login and signup; the code is an HTTP status, 0 for a connection failure, or
     * -1 when the call could not be started.
     */
    public interface EmailLoginCallback {
        void onSuccess(User user, LoginResponse loginResponse);
        void onError(String message, int code);
    }
}
