/*
 * Public-field holder for score, lamp count, badge and rank.
 */
package ir.selterex.beyteshekasteh.model;

public class Score {
    public int score;
    public int lamp_count;
    public String badge;
    public int rank;
}
