/*
 * Result of a spin: the chosen wheel index, lamp amounts, the resulting score and badge, round
 * settings, update time and the spin quota. The fields are private and read-only through getters.
 */
package ir.selterex.beyteshekasteh.model;

public class SpinnerResultResponse {
    private int selected_index;
    private int lamp_count;

    public int getSelectedIndex() {
        return selected_index;
    }

    public int getLampCount() {
        return lamp_count;
    }

    public int getScore() {
        return score;
    }

    public int getTotalLampCount() {
        return total_lamp_count;
    }

    public String getBadge() {
        return badge;
    }

    public int getMaskCount() {
        return mask_count;
    }

    public int getRespTime() {
        return resp_time;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public long getNextResetSeconds() {
        return next_reset_seconds;
    }

    public int getRemainingSpins() {
        return remaining_spins;
    }

    private int score;
    /**
     * lamp_count and total_lamp_count are two separate fields, each returned by its own getter.
     */
    private int total_lamp_count;
    private String badge;
    /**
     * The defaults of 1 and 60 hold unless the fields are filled directly, because no setter
     * exists.
     */
    private int mask_count = 1;       // مقدار پیش‌فرض
    private int resp_time = 60;       // مقدار پیش‌فرض
    private String updated_at;
    private long next_reset_seconds;        // زمان باقی‌مانده تا ریست
    private int remaining_spins;            // تعداد چرخش‌های باقی‌مانده
}
