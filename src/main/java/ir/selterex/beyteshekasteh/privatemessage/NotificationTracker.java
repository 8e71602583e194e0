package ir.selterex.beyteshekasteh.privatemessage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import ir.selterex.beyteshekasteh.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Sets up the app's notification channels and remembers what has already been notified, so a
 * message or an invitation that is polled again is not announced twice.
 */
public class NotificationTracker {
    public static final String CHANNEL_PRIVATE_MESSAGES = "private_messages";
    public static final String CHANNEL_MATCH_INVITES = "match_invites";

    private static final String PREF_NAME = "notification_tracker";
    private static final String KEY_NOTIFIED = "notified_keys";
    private static final int MAX_KEPT = 200;

    /**
     * Set by init, which must run before markNotified.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Channels exist only from Android O; on older versions notifications need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Re-creating an existing channel leaves the user's settings for it unchanged, so init
            // may run on every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_PRIVATE_MESSAGES,
                    context.getString(R.string.private_messages), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MATCH_INVITES,
                    context.getString(R.string.match_invite_notifications), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Returns true the first time a key is seen, and false after that. Past MAX_KEPT keys, all
     * are forgotten but the new one.
     */
    public static synchronized boolean markNotified(String key) {
        // Copied because the set returned by getStringSet must not be changed in place.
        Set<String> keys = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED, new HashSet<>()));
        if (!keys.add(key)) {
            return false;
        }
        // E.g. the 201st key clears the other 200, so any of those seen again will be announced
        // again.
        if (keys.size() > MAX_KEPT) {
            keys.clear();
            keys.add(key);
        }
        prefs.edit().putStringSet(KEY_NOTIFIED, keys).apply();
        return true;
    }
}
