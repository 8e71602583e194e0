/*
 * Persists user settings and small account details in one private SharedPreferences file, and each
 * getter supplies a default until its key is written. Writes go through apply, so in-memory values
 * change at once and reach disk later. Dark mode falls back to the system night setting until it
 * is chosen explicitly, and applyDarkMode pushes the result into AppCompat. Category weights are
 * stored as one JSON string and selected categories as a string set, from which
 * getRandomSelectedCatId draws one id.
 */
package ir.selterex.beyteshekasteh.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsManager {
    private static final String PREF_NAME = "app_settings";
    private static final String KEY_AUTO_LOAD_RANDOM_VERSE = "auto_load_random_verse_on_start";
    private static final String KEY_AUTO_LOAD_RANDOM_VERSE_AFTER_ANSWER = "auto_load_random_verse_after_answer";
    private static final String KEY_DARK_MODE = "dark_mode_app";
    private static final String KEY_DIALOG_SHOWN = "dialog_shown";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_MOBILE = "user_mobile";
    private static final String KEY_USER_ID = "user_id";

    private SharedPreferences prefs;
    /**
     * Kept so isSystemDarkMode can read the current resources configuration.
     */
    private Context context;

    /**
     * Public, static and not final, so any code can change it; it starts equal to STORE_BAZAAR.
     */
    public static String STORE = "bazaar";


    public static final String STORE_BAZAAR = "bazaar";
    public static final String STORE_MYKET = "myket";

    private static final String KEY_APP_MODE = "app_mode";
    private static final String KEY_MATCH_NOTIF = "enable_match_notifications";
    private static final String KEY_PRIVATE_MESSAGE_NOTIF = "enable_private_message_notifications";

    public AppSettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isSystemDarkMode() {
        // Masking uiMode leaves only the night bits, so an undefined night mode counts as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public void setDarkMode(boolean isDarkMode) {
        prefs.edit().putBoolean(KEY_DARK_MODE, isDarkMode).apply();
    }

    public boolean isDarkMode() {
        // The system value is only a fallback while no choice is saved; after setDarkMode, the
        // stored flag wins even if the system setting changes.
        return prefs.getBoolean(KEY_DARK_MODE, isSystemDarkMode());
    }

    /**
     * Sets the process-wide default night mode for AppCompat, not just for this context.
     */
    public void applyDarkMode() {
        if (isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    public void setDialogShown(boolean shown) {
        prefs.edit().putBoolean(KEY_DIALOG_SHOWN, shown).apply();
    }

    public String getUserEmail() {
        // Email and mobile return null until they are saved.
        return prefs.getString(KEY_EMAIL, null);
    }
    public String getUserMobile() {
        return prefs.getString(KEY_MOBILE, null);
    }

    public void saveUserMobile(String userMobile) {
        prefs.edit().putString(KEY_MOBILE, userMobile).apply();
    }

    public void saveUserEmail(String userEmail) {
        prefs.edit().putString(KEY_EMAIL, userEmail).apply();
    }

    public void saveUserID(int userId) {
        prefs.edit().putInt(KEY_USER_ID, userId).apply();
    }

    public int getUserID() {
        // Returns 0 when no ID has been saved, so callers cannot tell a stored 0 from no ID.
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public boolean isDialogShown() {
        return prefs.getBoolean(KEY_DIALOG_SHOWN, false);
    }

    /**
     * Removes every key in this file, so all getters, including user ID and email, fall back to
     * their defaults.
     */
    public void clearSettings() {
        prefs.edit().clear().apply();
    }

    public void setVerseFontSize(int fontSize) {
        prefs.edit().putInt("verseFontSize", fontSize).apply();
    }

    /**
     * Takes no argument and always writes false, so getIsFirstRun returns true only until this is
     * first called.
     */
    public void setIsFirstRun() {
        prefs.edit().putBoolean("isFirstRun", false).apply();
    }

    public boolean getIsFirstRun() {
        return prefs.getBoolean("isFirstRun", true);
    }


    public int getVerseFontSize() {
        // Font size defaults to 20 when unset.
        return prefs.getInt("verseFontSize", 20);
    }

    public void setAudioFeedbackStatus(Boolean AudioFeedback) {
        prefs.edit().putBoolean("enable_audio_feedback", AudioFeedback).apply();
    }

    public boolean getAudioFeedbackStatus() {
        return prefs.getBoolean("enable_audio_feedback", true);
    }

    public void setAutoLoadRandomVerseOnStart(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_LOAD_RANDOM_VERSE, enabled).apply();
    }

    public boolean getAutoLoadRandomVerseOnStart() {
        return prefs.getBoolean(KEY_AUTO_LOAD_RANDOM_VERSE, true); // Default to true
    }

    public void setAutoLoadRandomVerseAfterAnswer(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_LOAD_RANDOM_VERSE_AFTER_ANSWER, enabled).apply();
    }

    public boolean getAutoLoadRandomVerseAfterAnswer() {
        return prefs.getBoolean(KEY_AUTO_LOAD_RANDOM_VERSE_AFTER_ANSWER, false); // Default to false
    }

    public void setPrivateMessageNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PRIVATE_MESSAGE_NOTIF, enabled).apply();
    }

    public boolean getPrivateMessageNotificationsEnabled() {
        // Both notification toggles default to enabled.
        return prefs.getBoolean(KEY_PRIVATE_MESSAGE_NOTIF, true);
    }

    public void setMatchNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MATCH_NOTIF, enabled).apply();
    }

    public boolean getMatchNotificationsEnabled() {
        return prefs.getBoolean(KEY_MATCH_NOTIF, true);
    }


    public Map<String, Integer> getSelectedCatWeights() {
        // An absent key gives "{}" and so an empty map. If the stored JSON is malformed, or a
        // value is not an int, the exception is printed and the entries read before it are
        // returned, so the map may be partial.
        String weightsJson = prefs.getString("selectedCatWeights", "{}");
        Map<String, Integer> weightsMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(weightsJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                weightsMap.put(key, jsonObject.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weightsMap;
    }

    public void setSelectedCatWeights(Map<String, Integer> weightsMap) {
        // Each category key maps to its integer weight, for example {"24":3}, the format
        // getSelectedCatWeights parses back.
        JSONObject jsonObject = new JSONObject(weightsMap);
        prefs.edit().putString("selectedCatWeights", jsonObject.toString()).apply();
    }

    public void setSelectedCatIds(Set<String> catIds) {
        prefs.edit().putStringSet("selectedCatIds", catIds).apply();
    }

    public Set<String> getSelectedCatIds() {
        Set<String> defaultSet = new HashSet<>();
        // The {"24"} default applies only when the key is absent; a saved empty set is returned
        // empty.
        defaultSet.add("24"); // Default to category 24

        return prefs.getStringSet("selectedCatIds", defaultSet);
    }

    public void setCorrectSoundIndex(int index) {
        prefs.edit().putInt("correctSoundIndex", index).apply();
    }

    public int getCorrectSoundIndex() {
        // Each of the three sound indices defaults to 0 when unset.
        return prefs.getInt("correctSoundIndex", 0); // Default to index 0
    }

    public void setWrongSoundIndex(int index) {
        prefs.edit().putInt("wrongSoundIndex", index).apply();
    }

    public int getWrongSoundIndex() {
        return prefs.getInt("wrongSoundIndex", 0); // Default to index 0
    }

    public void setNewPoemSoundIndex(int index) {
        prefs.edit().putInt("newPoemSoundIndex", index).apply();
    }

    public int getNewPoemSoundIndex() {
        return prefs.getInt("newPoemSoundIndex", 0); // Default to index 0
    }

    /**
     * An empty set yields 24, and a single id is returned directly; otherwise each id is equally
     * likely, so {"3","7"} gives 3 or 7 half the time each. Integer.parseInt throws
     * NumberFormatException for any id that is not a decimal integer.
     */
    public int getRandomSelectedCatId() {
        Set<String> catIdsSet = getSelectedCatIds();
        if (catIdsSet.isEmpty()) {
            return 24; // Default category
        }

        if (catIdsSet.size() == 1) {
            return Integer.parseInt(catIdsSet.iterator().next());
        } else {
            List<String> catIdsList = new ArrayList<>(catIdsSet);
            Random random = new Random();
            String selectedCatIdStr = catIdsList.get(random.nextInt(catIdsList.size()));
            return Integer.parseInt(selectedCatIdStr);
        }
    }

}
