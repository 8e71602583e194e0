/*
 * Public-field holder for one user's score, lamps, badge, rank and two counts.
 */
package ir.selterex.beyteshekasteh.model;

public class CurrentUserScore {
    public int score;
    public int lamp_count;
    public String badge;
    public int rank;
    public int challengeCount;
    public int reportCount;
}
