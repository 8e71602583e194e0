/*
 * Holds the outcome of checking an answer: a status flag, updated score and lamp totals, badge,
 * round settings, the correct answer, points earned and premium details.
 */
package ir.selterex.beyteshekasteh.model;

public class CheckAnswerResponse {
    public boolean status;
    public int score;
    public int lamp_count;
    public String badge;
    /**
     * Starts at 1, so an instance built with the no-argument constructor keeps 1 unless something
     * assigns the field later; the full constructor overwrites it.
     */
    public int mask_count = 1;       // مقدار پیش‌فرض
    /**
     * Works the same way as mask_count, with a default of 60 that the full constructor replaces.
     */
    public int resp_time = 60;       // مقدار پیش‌فرض
    public String correct_answer;
    public String message;
    public int earned_score;
    public String updated_at;
    public Boolean is_premium;
    public String premium_due_date;

    public CheckAnswerResponse() {
    }

    // سازنده کامل
    public CheckAnswerResponse(boolean status, int score, int lamp_count, String badge,
                               int mask_count, int resp_time, String correct_answer, int earned_score,
                               boolean is_premium, String premium_due_date) {
        this.status = status;
        this.score = score;
        this.lamp_count = lamp_count;
        this.badge = badge;
        this.mask_count = mask_count;
        this.resp_time = resp_time;
        this.correct_answer = correct_answer;
        this.earned_score = earned_score;
        // The primitive argument is boxed into the Boolean field, so this constructor always
        // leaves is_premium non-null. message and updated_at are not set here and stay null.
        this.is_premium = is_premium;
        this.premium_due_date = premium_due_date;
    }
}
