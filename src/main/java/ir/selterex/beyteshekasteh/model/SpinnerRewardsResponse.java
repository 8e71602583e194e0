/*
 * Wheel setup reply: the reward segments, the remaining and maximum daily spins, and the seconds
 * until the next reset, each with a getter and a setter.
 */
package ir.selterex.beyteshekasteh.model;

import java.util.List;

public class SpinnerRewardsResponse {
    private List<SpinnerReward> rewards;
    private int remaining_spins;
    private long next_reset_seconds;
    private int max_daily_spins;

    /**
     * Returns the stored list itself: null if it was never set, and changes made through it alter
     * this object.
     */
    public List<SpinnerReward> getRewards() {
        return rewards;
    }

    public void setRewards(List<SpinnerReward> rewards) {
        this.rewards = rewards;
    }

    public int getRemainingSpins() {
        return remaining_spins;
    }

    public void setRemainingSpins(int remaining_spins) {
        this.remaining_spins = remaining_spins;
    }

    public long getNextResetSeconds() {
        return next_reset_seconds;
    }

    public void setNextResetSeconds(long next_reset_seconds) {
        this.next_reset_seconds = next_reset_seconds;
    }

    public int getMaxDailySpins() {
        return max_daily_spins;
    }

    public void setMaxDailySpins(int max_daily_spins) {
        this.max_daily_spins = max_daily_spins;
    }
}
