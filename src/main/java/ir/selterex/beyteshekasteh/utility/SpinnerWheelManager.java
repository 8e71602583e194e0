package ir.selterex.beyteshekasteh.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.selterex.beyteshekasteh.model.SpinnerReward;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the daily wheel's state as the server last gave it: the rewards, the spins left, the
 * daily maximum and the seconds until the spins reset. It is kept in preferences, so the wheel can
 * be drawn with the last known rewards before the server answers.
 */
public class SpinnerWheelManager {
    private static final String PREF_NAME = "spinner_wheel_prefs";
    private static final String KEY_REWARDS = "rewards";
    private static final String KEY_REMAINING_SPINS = "remaining_spins";
    private static final String KEY_NEXT_RESET_SECONDS = "next_reset_seconds";
    private static final String KEY_MAX_DAILY_SPINS = "max_daily_spins";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SpinnerWheelManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setRewards(List<SpinnerReward> rewards) {
        prefs.edit().putString(KEY_REWARDS, gson.toJson(rewards == null ? new ArrayList<>() : rewards)).apply();
    }

    public List<SpinnerReward> getRewards() {
        String json = prefs.getString(KEY_REWARDS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, new TypeToken<List<SpinnerReward>>() {}.getType());
    }

    public void setRemainingSpins(int remainingSpins) {
        prefs.edit().putInt(KEY_REMAINING_SPINS, remainingSpins).apply();
    }

    public int getRemainingSpins() {
        return prefs.getInt(KEY_REMAINING_SPINS, 0);
    }

    public void setNextResetSeconds(long seconds) {
        prefs.edit().putLong(KEY_NEXT_RESET_SECONDS, seconds).apply();
    }

    public long getNextResetSeconds() {
        return prefs.getLong(KEY_NEXT_RESET_SECONDS, 0);
    }

    /**
     * One second of the countdown to the reset; it stops at zero.
     */
    public void decrementNextResetSeconds() {
        long seconds = getNextResetSeconds();
        if (seconds > 0) {
            setNextResetSeconds(seconds - 1);
        }
    }

    public void setMaxDailySpins(int maxDailySpins) {
        prefs.edit().putInt(KEY_MAX_DAILY_SPINS, maxDailySpins).apply();
    }

    public int getMaxDailySpins() {
        return prefs.getInt(KEY_MAX_DAILY_SPINS, 0);
    }

    public boolean canSpin() {
        return getRemainingSpins() > 0;
    }

    /**
     * Counts one spin that the server accepted.
     */
    public void recordSpin() {
        int remaining = getRemainingSpins();
        if (remaining > 0) {
            setRemainingSpins(remaining - 1);
        }
    }
}
