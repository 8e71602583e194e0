/*
 * Namespace of static nested data classes for head-to-head matches. It covers a match's verses and
 * players, status polling, joining, answering, finishing, the final result with per-player stats,
 * history pages, the win leaderboard and invitations. Types reuse each other: OpponentInfo appears
 * inside the status, join, result and history replies, and MatchStats appears inside the result.
 * The only behaviour is safeOptions, which guards a missing options list; every other class is a
 * field holder.
 */
package ir.selterex.beyteshekasteh.model;

import java.util.Collections;
import java.util.List;

public class MatchModels {

    public static class MatchVerse {
        public int id;
        public int order;
        public int resp_time;
        public String masked_text;
        public List<String> options;
        /**
         * Boxed Boolean, so null is possible besides true and false.
         */
        public Boolean answered;

        /**
         * Returns an immutable empty list when options is null, so callers can loop or take the
         * size without a null check. Otherwise it returns the same list object, so changes made
         * through it reach the field.
         */
        public List<String> safeOptions() {
            return options == null ? Collections.emptyList() : options;
        }
    }

    public static class MatchVersesResponse {
        public CurrentUser current_user;
        public OpponentInfo opponent;
        public List<MatchVerse> verses;
    }

    public static class CurrentUser {
        public int id;
        public String name;
        public String avatar;
    }

    public static class OpponentInfo {
        public int id;
        public String name;
        public String avatar;
        public String badge;
    }

    public static class MatchStatusResponse {
        public String status;
        public boolean player1_finished;
        public boolean player2_finished;
        public int player1_score;
        public int player2_score;
        /**
         * Integer rather than int, so winner_id can be null as well as an id, while the two scores
         * are ints that default to 0.
         */
        public Integer winner_id;
        public int match_id;
        public OpponentInfo opponent;
    }

    public static class JoinMatchResponse {
        public String status;
        public String message;
        public int match_id;
        public OpponentInfo opponent;
    }

    public static class SubmitAnswerResponse {
        public boolean is_correct;
        public String correct_answer;
        public int your_correct_answers;
        public int opponent_correct_answers;
    }

    public static class SubmitAnswerRequest {
        public int match_verse_id;
        public String answer;
        public int response_time;

        /**
         * The only request type in this group; the constructor sets all three fields: the match
         * verse id, the answer text and the response time.
         */
        public SubmitAnswerRequest(int match_verse_id, String answer, int response_time) {
            this.match_verse_id = match_verse_id;
            this.answer = answer;
            this.response_time = response_time;
        }
    }

    public static class FinishMatchResponse {
        public String status;
        public String message;
        public boolean opponent_finished;
    }

    // نتیجه‌ی نهایی بازی
    public static class MatchResultResponse {
        public int match_id;
        public int your_score;
        public int opponent_score;
        public Integer winner_id;
        public int xp_earned;
        public int new_score;
        public OpponentInfo opponent;

        // آمار کامل
        public MatchStats your_stats;
        public MatchStats opponent_stats;
    }

    public static class MatchStats {
        public int total_answers;
        public int correct_answers;
        public int accuracy;        // درصد دقت
        public int avg_time;        // میانگین زمان پاسخ
    }

    // تاریخچه بازی‌ها
    public static class MatchHistoryResponse {
        public int current_page;
        public int last_page;
        public int total;
        public List<MatchHistoryItem> matches;
    }

    public static class MatchHistoryItem {
        public int match_id;
        public OpponentInfo opponent;
        public int your_score;
        public int opponent_score;
        public Integer winner_id;
        /**
         * Carries its own is_winner flag beside winner_id; nothing in this class keeps the two
         * consistent.
         */
        public boolean is_winner;
        public String completed_at;
    }

    public static class MatchLeaderboardResponse {
        public int total;
        public int current_page;
        public int last_page;
        public List<LeaderboardItem> leaderboard;
    }

    public static class LeaderboardItem {
        public int rank;
        public LeaderboardUser user;
        public int wins;
        public int losses;
        public int draws;
        public int total_matches;
        public int current_streak;
        public int best_streak;
        /**
         * win_rate is the only float field in these models; the win, loss, draw and streak counts
         * beside it are ints.
         */
        public float win_rate;
    }

    public static class LeaderboardUser {
        public int id;
        public String name;
        public String avatar;
        public String badge;
    }

    public static class InviteListResponse {
        public List<InviteUser> items;
    }

    public static class InviteUser {
        public int id;
        public String name;
        public String avatar;
        public boolean is_online;
        public boolean is_busy;
        public int rank;
    }

    public static class PollInviteResponse {
        /**
         * Declared as Object, so the invitation's shape is not fixed here and readers must check
         * its runtime type before use.
         */
        public Object invitation;
    }

    public static class SendInviteResponse {
        public int invitation_id;
        public String message;
    }
}
