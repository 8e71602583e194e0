/*
 * Part of the game-server stand-in (see GameServer.java): the score and match leaderboards.
 * Match results are read from each user's extra keys "wins", "losses" and "draws" (numbers),
 * which the match endpoints count up.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LeaderboardRoutes {
    public static final String WINS = "wins";
    public static final String LOSSES = "losses";
    public static final String DRAWS = "draws";

    private final GameServer server;

    LeaderboardRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "leaderboard", this::scores);
        server.on("GET", "matches/leaderboard", this::matches);
    }

    /** A match count of the user (WINS, LOSSES or DRAWS); none yet is 0. */
    public static int matchCount(GameServer.User user, String key) {
        Object value = user.extra.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static double winRate(GameServer.User user) {
        int total = matchCount(user, WINS) + matchCount(user, LOSSES) + matchCount(user, DRAWS);
        return total == 0 ? 0.0 : Math.round(matchCount(user, WINS) * 1000.0 / total) / 10.0;
    }

    /** One page of the ranked users whose name holds the search; a search with no match is a 404. */
    private <T> List<T> page(GameServer.Request request, List<T> ranked, List<GameServer.User> order, Map<String, Object> answer) {
        int page = request.intQuery("page", 1);
        int limit = request.intQuery("limit", 20);
        if (page < 1 || limit < 1 || limit > 100) {
            throw GameServer.error(422, "صفحه یا اندازهٔ صفحه نادرست است");
        }
        String search = request.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<T> found = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            if (order.get(i).name.toLowerCase(Locale.ROOT).contains(search)) found.add(ranked.get(i));
        }
        if (!search.isEmpty() && found.isEmpty()) {
            throw GameServer.error(404, "بازیکنی با این نام پیدا نشد");
        }
        answer.put("current_page", page);
        answer.put("last_page", Math.max(1, (found.size() + limit - 1) / limit));
        int from = Math.min(found.size(), (page - 1) * limit);
        return new ArrayList<>(found.subList(from, Math.min(found.size(), from + limit)));
    }

    private int challengeCount(GameServer.User user) {
        return server.verses.history(user.id).size();
    }

    private Object scores(GameServer.Request request) {
        List<GameServer.User> order = server.users();
        order.sort(Comparator.comparingInt((GameServer.User u) -> -u.score).thenComparingInt(u -> u.id));
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> mine = null;
        for (int i = 0; i < order.size(); i++) {
            GameServer.User user = order.get(i);
            Map<String, Object> score = GameServer.obj("id", user.id, "score", user.score, "lamp_count", user.lampCount,
                    "badge", AccountRoutes.badgeFor(user.score), "rank", i + 1);
            rows.add(GameServer.obj("id", user.id, "name", user.name, "avatar", user.avatar, "score", score,
                    "challengeCount", challengeCount(user), "isPremium", user.isPremium));
            if (user == request.user()) {
                mine = GameServer.obj("rank", i + 1, "score", user.score, "lamp_count", user.lampCount,
                        "challengeCount", challengeCount(user), "badge", AccountRoutes.badgeFor(user.score));
            }
        }
        Map<String, Object> answer = GameServer.obj("status", true, "total_count", rows.size(), "current_user_score", mine);
        answer.put("data", page(request, rows, order, answer));
        return answer;
    }

    /** Ranked by wins, then win rate, then fewer losses. */
    private Object matches(GameServer.Request request) {
        List<GameServer.User> order = server.users();
        order.sort(Comparator.comparingInt((GameServer.User u) -> -matchCount(u, WINS))
                .thenComparingDouble(u -> -winRate(u))
                .thenComparingInt(u -> matchCount(u, LOSSES))
                .thenComparingInt(u -> u.id));
        List<Map<String, Object>> rows = new ArrayList<>();
        Integer myRank = null;
        for (int i = 0; i < order.size(); i++) {
            GameServer.User user = order.get(i);
            rows.add(GameServer.obj("rank", i + 1,
                    "user", GameServer.obj("id", user.id, "name", user.name, "avatar", user.avatar,
                            "is_premium", user.isPremium, "badge", AccountRoutes.badgeFor(user.score)),
                    "total_matches", matchCount(user, WINS) + matchCount(user, LOSSES) + matchCount(user, DRAWS),
                    "wins", matchCount(user, WINS), "losses", matchCount(user, LOSSES), "draws", matchCount(user, DRAWS),
                    "win_rate", winRate(user)));
            if (user == request.user()) myRank = i + 1;
        }
        GameServer.User me = request.user();
        Map<String, Object> answer = GameServer.obj("status", true, "total", rows.size(), "current_user_rank", myRank,
                "current_user_stats", GameServer.obj(
                        "total_matches", matchCount(me, WINS) + matchCount(me, LOSSES) + matchCount(me, DRAWS),
                        "wins", matchCount(me, WINS), "losses", matchCount(me, LOSSES), "draws", matchCount(me, DRAWS),
                        "win_rate", winRate(me)));
        answer.put("leaderboard", page(request, rows, order, answer));
        return answer;
    }
}
