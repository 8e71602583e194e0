/*
 * Keeps the player's score, heart count, email and a timestamp in a private SharedPreferences file
 * so they survive restarts without a network call. Each change reads the current value, computes
 * the new one and writes it back with apply(), which updates the in-memory copy at once and writes
 * to disk in the background. Score moves in steps of 2 and never drops below 0, while hearts move
 * by 1 between 0 and 10 unless a purchase adds more.
 */
package ir.selterex.beyteshekasteh.sync;

import android.content.Context;
import android.content.SharedPreferences;

import ir.selterex.beyteshekasteh.model.ScoreState;

public class OffScoreManager {

    private final Context context;
    private final SharedPreferences prefs;
    private static final String PREF_NAME = "score_store";
    private static final String KEY_SCORE = "user_score";
    private static final String KEY_HEARTS = "user_hearts";
    private static final String KEY_EMAIL = "user_email";



    public OffScoreManager(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ------------------- SCORE -------------------
    public void saveLocalScore(int score) {
        prefs.edit().putInt(KEY_SCORE, score).apply();
    }


    public void saveLocalEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public int getLocalScore() {
        return prefs.getInt(KEY_SCORE, 0);
    }

    /**
     * Only runs when score is above 0, and subtracts 2 down to 0 at most, so a score of 1 becomes 0.
     */
    public void decrementScore() {
        int score = getLocalScore();
        if (score > 0) {
            saveLocalScore(Math.max(0, score - 2));
        }
    }

    /**
     * No upper bound here: 7 becomes 9.
     */
    public void increaseScore() {
        int score = getLocalScore();
        saveLocalScore(score + 2);
    }

    public String getUserEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }


    // ------------------- HEARTS -------------------
    public void saveLocalHearts(int hearts) {
        prefs.edit().putInt(KEY_HEARTS, hearts).apply();
    }


    public int getLocalHearts() {
        // With nothing stored, a player starts with 5 hearts.
        return prefs.getInt(KEY_HEARTS, 5);
    }

    public void decrementHeart() {
        int hearts = getLocalHearts();
        if (hearts > 0) {
            saveLocalHearts(hearts - 1);
        }
    }

    public void increaseHeart() {
        int hearts = getLocalHearts();
        // Stops at 10, and from a purchased count above 10, such as 12, this does nothing.
        if (hearts < 10) {
            saveLocalHearts(hearts + 1);
        }
    }

    /**
     * No cap here, so 9 hearts plus 3 purchased gives 12.
     */
    public void incrementHeartPurchased(int count) {
        int hearts = getLocalHearts();
        saveLocalHearts(hearts + count);
    }


    /**
     * Writes score, hearts and timestamp in one edit so all three land together; lampCount is
     * stored under the same key as the heart count.
     */
    public void saveLocalScore(ScoreState data) {
        prefs.edit()
                .putInt(KEY_SCORE, data.score)
                .putInt(KEY_HEARTS, data.lampCount)
                .putLong("timestamp", data.timestamp)
                .apply();
    }


    public ScoreState getLocalScoreInfo() {
        int score = prefs.getInt(KEY_SCORE, 0);
        // A missing heart count reads as 0 here.
        int hearts = prefs.getInt(KEY_HEARTS, 0);
        long timestamp = prefs.getLong("timestamp", 0); // default 0
        return new ScoreState(score, hearts, timestamp);
    }


}
