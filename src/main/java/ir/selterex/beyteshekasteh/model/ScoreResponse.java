/*
 * Score snapshot with status, totals, badge, round settings, message, update time and premium
 * details, readable through the public fields or the getters.
 */
package ir.selterex.beyteshekasteh.model;

public class ScoreResponse {
    public boolean status;
    public int score;
    public int lamp_count;
    public String badge;
    /**
     * The defaults of 1 here and 60 below hold when the no-argument constructor is used and
     * nothing assigns the fields afterwards.
     */
    public int mask_count = 1;       // مقدار پیش‌فرض
    public int resp_time = 60;       // مقدار پیش‌فرض
    public String message;
    public String updated_at;
    public Boolean is_premium;
    public String premium_due_date;

    public ScoreResponse() {
    }

    public ScoreResponse(boolean status, int score, int lamp_count, String badge,
                               int mask_count, int resp_time,
                               boolean is_premium, String premium_due_date) {
        this.status = status;
        this.score = score;
        this.lamp_count = lamp_count;
        this.badge = badge;
        this.mask_count = mask_count;
        this.resp_time = resp_time;
        // The primitive argument is boxed, so this constructor always leaves is_premium non-null.
        // message and updated_at stay null here.
        this.is_premium = is_premium;
        this.premium_due_date = premium_due_date;
    }

    public int getScore() {
        return score;
    }

    public int getLampCount() {
        return lamp_count;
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

    /**
     * Neither constructor sets updated_at, so this returns null until the field is assigned
     * directly.
     */
    public String getUpdatedAt() {
        return updated_at;
    }
}
