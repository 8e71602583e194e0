/*
 * Public field holder for the body returned by getUserMatchStats in MatchRepository.
 */
package ir.selterex.beyteshekasteh.match;

public class MatchStatsResponse {
    public boolean status;
    public int total_matches;
    public int wins;
    public int losses;
    public int draws;
    public int current_streak;
    public int best_streak;
    public float win_rate;
}
