/*
 * Part of the game-server stand-in (see GameServer.java): the forum, with its own in-memory posts.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumRoutes {
    /** A forum post; replyTo is null for a thread's first post. */
    public static final class Post {
        public final int id;
        public final int userId;
        public final String title;
        public final String content;
        public final Integer replyTo;
        public final String createdAt;

        Post(int id, int userId, String title, String content, Integer replyTo, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.content = content;
            this.replyTo = replyTo;
            this.createdAt = createdAt;
        }
    }

    private final GameServer server;
    final List<Post> posts = new ArrayList<>();
    /** The newest post id each user has seen in the forum. */
    private final Map<Integer, Integer> lastSeen = new HashMap<>();
    int nextPostId = 1;

    ForumRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "forum/unseen-count", this::unseenCount);
        server.on("POST", "forum/mark-seen", this::markSeen);
    }

    /** Posts by others that came after the newest one this user has seen. */
    private Object unseenCount(GameServer.Request request) {
        int seen = lastSeen.getOrDefault(request.user().id, 0);
        int count = 0;
        for (Post post : posts) {
            if (post.id > seen && post.userId != request.user().id) count++;
        }
        return GameServer.obj("status", true, "unseen_count", count);
    }

    private Object markSeen(GameServer.Request request) {
        int newest = posts.isEmpty() ? 0 : posts.get(posts.size() - 1).id;
        lastSeen.put(request.user().id, newest);
        return GameServer.obj("status", true, "last_forum_seen_at", String.valueOf(newest), "message", "ok");
    }
}
