package ir.selterex.beyteshekasteh.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the server's API token. A null or empty token means the user is logged out.
 */
public class TokenManager {
    private static final String PREF_NAME = "auth_token_prefs";
    private static final String KEY_TOKEN = "api_token";

    private final SharedPreferences prefs;

    public TokenManager(Context context) {
        // Uses the application context, so a TokenManager never keeps an Activity alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        // apply() writes to disk in the background; getToken() sees the new value at once.
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public void clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply();
    }
}
