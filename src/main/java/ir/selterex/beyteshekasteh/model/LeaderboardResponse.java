/*
 * One page of leaderboard results with paging counters, the current user's standing and a list of
 * scored user entries.
 */
package ir.selterex.beyteshekasteh.model;

import java.util.List;

public class LeaderboardResponse {
    public boolean status;
    public int total_count;
    public int current_page;
    public int last_page;
    /**
     * This type resolves to the nested CurrentUserScore below, not the top-level class of the same
     * name, so it has no reportCount.
     */
    public CurrentUserScore current_user_score;
    public List<UserScoreItem> data;

    public static class CurrentUserScore {
        public int score;
        public int lamp_count;
        public String badge;
        public int rank;
        public int challengeCount;
    }

    public static class UserScoreItem {
        public int id;
        public String name;
        public String avatar;
        public ScoreInfo score;
        public int challengeCount;
        /**
         * Boxed Boolean, so it can stay null when not given, unlike the int fields beside it.
         */
        public Boolean isPremium;
        public int reportCount;
        public String joinDate;

        public static class ScoreInfo {
            public int id;
            public int score;
            public int lamp_count;
            public int daily_spins;
            public String badge;
            public int rank;
        }
    }
}
