/*
 * Part of the game-server stand-in (see GameServer.java): the poets and collections list (the
 * collections that hold verses, from VerseRoutes) and the verse history, which lists the answers
 * that score/check-answer recorded, newest first, filtered by day and paged.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HistoryRoutes {
    private final GameServer server;

    HistoryRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "poets-categories", request -> poetsCategories());
        server.on("GET", "get-my-challenges", this::myChallenges);
    }

    private Object poetsCategories() {
        List<Object> poets = new ArrayList<>();
        for (VerseRoutes.Poet poet : VerseRoutes.POETS) {
            poets.add(GameServer.obj("id", poet.id, "name", poet.name, "cat_id", poet.catId));
        }
        List<Object> categories = new ArrayList<>();
        for (VerseRoutes.Collection collection : VerseRoutes.COLLECTIONS) {
            boolean holdsVerses = false;
            for (VerseRoutes.Verse verse : VerseRoutes.VERSES) holdsVerses |= verse.catId == collection.id;
            if (!holdsVerses) continue;
            List<String> path = new ArrayList<>();
            for (Integer parent = collection.parentId; parent != null; parent = VerseRoutes.collection(parent).parentId) {
                path.add(0, VerseRoutes.collection(parent).text);
            }
            categories.add(GameServer.obj("id", collection.id, "poet_id", collection.poetId, "text", collection.text,
                    "parent_id", collection.parentId, "parent_path", String.join(" > ", path)));
        }
        return GameServer.obj("poets", poets, "categories", categories);
    }

    /** date_from and date_to are yyyy-MM-dd days, both included; either may be missing. */
    private Object myChallenges(GameServer.Request request) {
        GameServer.User user = request.user();
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        String from = request.query.get("date_from");
        String to = request.query.get("date_to");

        List<Map<String, Object>> answered = server.verses.history(user.id);
        Collections.reverse(answered);
        List<Object> matching = new ArrayList<>();
        for (Map<String, Object> row : answered) {
            String day = ((String) row.get("used_date")).substring(0, 10);
            if (from != null && day.compareTo(from) < 0 || to != null && day.compareTo(to) > 0) continue;
            boolean reported = server.verses.isReported(user.id, (Integer) row.get("verse_id"));
            Map<String, Object> item = GameServer.obj();
            item.putAll(row);
            item.put("is_reported", reported);
            item.put("report_status", reported ? "گزارش شده" : "");
            matching.add(item);
        }
        int reports = 0;
        for (VerseRoutes.Verse verse : VerseRoutes.VERSES) {
            if (server.verses.isReported(user.id, verse.id)) reports++;
        }
        int start = Math.min((page - 1) * limit, matching.size());
        Map<String, Object> score = AccountRoutes.scoreData(user);
        score.put("challengeCount", answered.size());
        score.put("reportCount", reports);
        return GameServer.obj("status", true, "current_user_score", score,
                "data", matching.subList(start, Math.min(start + limit, matching.size())),
                "total_count", matching.size(), "current_page", page);
    }
}
