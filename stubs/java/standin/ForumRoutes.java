/*
 * Part of the game-server stand-in (see GameServer.java): the forum, with its own in-memory posts,
 * replies, likes and reports. A post costs its writer one lamp; get-messages lists posts newest
 * first and leaves the reply threads to the app.
 */
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
        /** Who liked the post, with when, in the order they liked it. */
        public final Map<Integer, String> likes = new LinkedHashMap<>();

        Post(int id, int userId, String title, String content, Integer replyTo, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.content = content;
            this.replyTo = replyTo;
            this.createdAt = createdAt;
        }
    }

    /** One player's report of a post (forum/report). */
    public static final class Report {
        public final int reporterId;
        public final int postId;
        public final String reason;
        public final String description;

        Report(int reporterId, int postId, String reason, String description) {
            this.reporterId = reporterId;
            this.postId = postId;
            this.reason = reason;
            this.description = description;
        }
    }

    private final GameServer server;
    final List<Post> posts = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    /** The newest post id each user has seen in the forum. */
    private final Map<Integer, Integer> lastSeen = new HashMap<>();
    int nextPostId = 1;

    ForumRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "forum/unseen-count", this::unseenCount);
        server.on("POST", "forum/mark-seen", this::markSeen);
        server.on("GET", "get-messages", this::messages);
        server.on("POST", "send-message", this::send);
        server.on("POST", "messages/{message_id}/like", this::like);
        server.on("GET", "forum/messages/{message_id}/likes", this::likes);
        server.on("POST", "forum/report", this::report);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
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

    private Post find(int id) {
        for (Post post : posts) {
            if (post.id == id) return post;
        }
        throw GameServer.error(404, "پیام پیدا نشد");
    }

    /** A page of posts, newest first, as the reader sees them. */
    private Object messages(GameServer.Request request) {
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<Object> items = new ArrayList<>();
        for (int i = posts.size() - 1 - (page - 1) * limit; i >= 0 && items.size() < limit; i--) {
            items.add(item(posts.get(i), request.user()));
        }
        return GameServer.obj("status", true, "items", items, "total_count", posts.size(), "current_page", page);
    }

    private Map<String, Object> item(Post post, GameServer.User reader) {
        GameServer.User writer = server.user(post.userId);
        int replies = 0;
        for (Post other : posts) {
            if (Integer.valueOf(post.id).equals(other.replyTo)) replies++;
        }
        Map<String, Object> replyTo = null;
        if (post.replyTo != null) {
            Post parent = find(post.replyTo);
            replyTo = GameServer.obj("id", parent.id, "name", server.user(parent.userId).name,
                    "title", parent.title, "content", parent.content);
        }
        return GameServer.obj("id", post.id, "user_id", writer.id, "name", writer.name, "title", post.title,
                "content", post.content, "avatar", writer.avatar, "created_at", post.createdAt,
                "likes_count", post.likes.size(), "is_liked", post.likes.containsKey(reader.id),
                "replies_count", replies, "is_sent_by_me", writer.id == reader.id,
                "show_in_mahfel", post.replyTo == null, "reply_to_message_id", post.replyTo,
                "reply_to", replyTo, "isPremiumUser", writer.isPremium);
    }

    /** Stores a post by the user, who pays one lamp for it; replyTo null starts a thread. */
    public Post post(GameServer.User user, String title, String content, Integer replyTo) {
        synchronized (server) {
            if (content == null || content.trim().isEmpty()) {
                throw GameServer.error(422, "متن پیام را بنویسید");
            }
            if (replyTo != null) {
                find(replyTo);
            }
            if (user.lampCount <= 0) {
                throw GameServer.error(402, "برای نوشتن در محفل چراغ ندارید");
            }
            user.lampCount--;
            String cleanTitle = replyTo != null || title == null || title.trim().isEmpty() ? null : title.trim();
            Post post = new Post(nextPostId++, user.id, cleanTitle, content.trim(), replyTo, now());
            posts.add(post);
            return post;
        }
    }

    private Object send(GameServer.Request request) {
        JsonObject body = request.json();
        Integer replyTo = body.has("reply_to_message_id") && !body.get("reply_to_message_id").isJsonNull()
                ? body.get("reply_to_message_id").getAsInt() : null;
        post(request.user(), GameServer.str(body, "title"), GameServer.str(body, "content"), replyTo);
        return GameServer.obj("status", true, "message", "پیام شما در محفل ثبت شد");
    }

    /** A like, or its undoing when the user has already liked the post. */
    public Map<String, Object> toggleLike(GameServer.User user, int postId) {
        synchronized (server) {
            Post post = find(postId);
            if (post.likes.remove(user.id) == null) {
                post.likes.put(user.id, now());
            }
            return GameServer.obj("status", true, "likes_count", post.likes.size(), "is_liked", post.likes.containsKey(user.id));
        }
    }

    private Object like(GameServer.Request request) {
        return toggleLike(request.user(), request.intParam("message_id"));
    }

    private Object likes(GameServer.Request request) {
        Post post = find(request.intParam("message_id"));
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<Map.Entry<Integer, String>> all = new ArrayList<>(post.likes.entrySet());
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < all.size() && items.size() < limit; i++) {
            GameServer.User liker = server.user(all.get(i).getKey());
            items.add(GameServer.obj("user_id", liker.id, "name", liker.name, "avatar", liker.avatar,
                    "liked_at", all.get(i).getValue()));
        }
        return GameServer.obj("status", true, "items", items, "total_count", all.size(), "current_page", page,
                "last_page", Math.max(1, (all.size() + limit - 1) / limit));
    }

    private Object report(GameServer.Request request) {
        JsonObject body = request.json();
        String description = GameServer.str(body, "description");
        if (!"mahfel".equals(GameServer.str(body, "reportable_type"))) {
            throw GameServer.error(422, "نوع گزارش نادرست است");
        }
        Post post = find(GameServer.num(body, "reportable_id", -1));
        if (post.userId == request.user().id) {
            throw GameServer.error(422, "نمی‌توانید پیام خودتان را گزارش کنید");
        }
        if (description == null || description.trim().isEmpty()) {
            throw GameServer.error(422, "توضیح گزارش را بنویسید");
        }
        for (Report report : reports) {
            if (report.reporterId == request.user().id && report.postId == post.id) {
                throw GameServer.error(409, "این پیام را پیش‌تر گزارش کرده‌اید");
            }
        }
        reports.add(new Report(request.user().id, post.id, GameServer.str(body, "reason"), description.trim()));
        return GameServer.obj("status", true, "message", "گزارش شما ثبت شد", "code", 200);
    }

    public List<Post> posts() {
        synchronized (server) {
            return new ArrayList<>(posts);
        }
    }

    public List<Report> reports() {
        synchronized (server) {
            return new ArrayList<>(reports);
        }
    }
}
