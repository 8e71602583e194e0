/*
 * Holds one parsed leaderboard reply: the ranked rows, the current user's rank and totals, and the
 * page counters. The fragment reads leaderboard, current_user_rank and current_user_stats, and
 * passes the rows, each with its nested UserInfo, to the list adapter.
 */
package ir.selterex.beyteshekasteh.match;

import java.util.List;

public class MatchLeaderboardResponse {
    // Wrapper object
    public boolean status;
    public List<MatchLeaderboardItem> leaderboard;
    /**
     * Boxed, so it can be null, and updateUserStats receives it unchanged.
     */
    public Integer current_user_rank;
    /**
     * When this is null, updateUserStats shows zeros for every total.
     */
    public CurrentUserStats current_user_stats;

    // Pagination fields
    public int current_page;
    public int total;
    public int last_page;

    public static class MatchLeaderboardItem {
        public int rank;
        public UserInfo user;
        public int total_matches;
        public int wins;
        public int losses;
        public int draws;
        public double win_rate;
        public int current_streak;
        public int best_streak;
    }

    public static class UserInfo {
        public int id;
        public String name;
        public String avatar;
        public boolean is_premium;
        public String badge;
    }

    public static class CurrentUserStats {
        public int total_matches;
        public int wins;
        public int losses;
        public int draws;
        public double win_rate;
    }
}
