/*
 * Score and lamp count tagged with a long timestamp. ScoreMerger keeps the state with the larger
 * timestamp and keeps the local state on a tie.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * وضعیت امتیاز کاربر
 */
public class ScoreState {
    public int score;
    public int lampCount;
    public long timestamp;

    public ScoreState(int score, int lampCount, long timestamp) {
        this.score = score;
        this.lampCount = lampCount;
        this.timestamp = timestamp;
    }
}
