/*
 * Request body carrying a score and a lamp count, both set by its one constructor.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * درخواست به‌روزرسانی امتیاز
 */
public class ScoreRequest {
    public int score;
    public int lamp_count;

    public ScoreRequest(int score, int lamp_count) {
        this.score = score;
        this.lamp_count = lamp_count;
    }
}
