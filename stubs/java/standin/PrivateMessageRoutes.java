/*
 * Part of the game-server stand-in (see GameServer.java): private messages between its users, kept
 * in memory. A conversation is a thread: its id is the id of its first message, and replies name
 * it as their parent. Each app encrypts a body with its own user's email (CryptoUtil); the stand-in
 * keeps a body as its sender sent it, and for each reader decrypts it with the sender's email and
 * encrypts it again with the reader's.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.selterex.beyteshekasteh.utility.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PrivateMessageRoutes {
    /** One private message as stored; body is encrypted for the sender, as the sender's app sent it. */
    public static final class Message {
        public final int id;
        public final int senderId;
        public final int receiverId;
        public final String body;
        public boolean read;
        /** The thread's first message; a first message is its own thread. */
        public final int threadId;
        public final String subject;
        public final String createdAt;
        /** Users who deleted this message for themselves (both, when deleted for everyone). */
        public final Set<Integer> deletedFor = new HashSet<>();
        boolean announced;

        Message(int id, int senderId, int receiverId, String body, int threadId, String subject, String createdAt) {
            this.id = id;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.body = body;
            this.threadId = threadId;
            this.subject = subject;
            this.createdAt = createdAt;
        }
    }

    /** A report of a message (private-messages/report). */
    public static final class Report {
        public final int reporterId;
        public final int messageId;
        public final String reason;
        public final String description;

        Report(int reporterId, int messageId, String reason, String description) {
            this.reporterId = reporterId;
            this.messageId = messageId;
            this.reason = reason;
            this.description = description;
        }
    }

    private final GameServer server;
    final List<Message> messages = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Thread id → users who deleted the whole conversation. */
    private final Map<Integer, Set<Integer>> deletedThreads = new LinkedHashMap<>();
    /** "blocker:blocked" pairs. */
    private final Set<String> blocks = new HashSet<>();
    private int nextId = 1;

    PrivateMessageRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "private-messages/unread-count", this::unreadCount);
        server.on("POST", "private-messages/unread-ids-with-parent", this::unreadWithParent);
        server.on("GET", "private-messages/conversations", this::conversations);
        server.on("GET", "private-messages/users", this::users);
        server.on("GET", "private-messages/conversation/{id}", this::conversation);
        server.on("POST", "private-messages/send", this::send);
        server.on("POST", "private-messages/mark-multiple-read", this::markRead);
        server.on("DELETE", "private-messages/message/{id}", this::deleteMessage);
        server.on("DELETE", "private-messages/conversation/{id}", this::deleteConversation);
        server.on("POST", "private-messages/block", this::block);
        server.on("DELETE", "private-messages/unblock/{id}", this::unblock);
        server.on("POST", "private-messages/report", this::report);
    }

    // ---------------------------------------------------------------- rules

    private boolean blocked(GameServer.User blocker, GameServer.User blocked) {
        return blocks.contains(blocker.id + ":" + blocked.id);
    }

    private boolean inThread(Message message, int userId) {
        Message first = message(message.threadId);
        return first.senderId == userId || first.receiverId == userId;
    }

    private boolean visible(Message message, int userId) {
        return inThread(message, userId) && !message.deletedFor.contains(userId)
                && !deletedThreads.getOrDefault(message.threadId, Set.of()).contains(userId);
    }

    private Message message(int id) {
        for (Message message : messages) {
            if (message.id == id) return message;
        }
        return null;
    }

    private List<Message> unreadFor(int userId) {
        List<Message> unread = new ArrayList<>();
        for (Message message : messages) {
            if (message.receiverId == userId && !message.read && visible(message, userId)) unread.add(message);
        }
        return unread;
    }

    /** The body encrypted for the reader: decrypted with the sender's email, encrypted with the reader's. */
    private String bodyFor(Message message, GameServer.User reader) {
        String text = new CryptoUtil(server.user(message.senderId).login).Decrypt(message.body);
        return new CryptoUtil(reader.login).Encrypt(text);
    }

    private Message store(GameServer.User from, GameServer.User to, String subject, String body, Integer parentId) {
        if (blocked(to, from) || blocked(from, to)) {
            throw GameServer.error(403, "امکان ارسال پیام به این کاربر نیست");
        }
        int id = nextId++;
        int threadId = id;
        if (parentId != null) {
            Message parent = message(parentId);
            if (parent == null || !inThread(parent, from.id) || !inThread(parent, to.id)) {
                throw GameServer.error(404, "گفتگو پیدا نشد");
            }
            threadId = parent.threadId;
            subject = message(threadId).subject;
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        Message message = new Message(id, from.id, to.id, body, threadId, subject == null ? "" : subject, now);
        messages.add(message);
        return message;
    }

    // ---------------------------------------------------------------- endpoints

    private Object unreadCount(GameServer.Request request) {
        return GameServer.obj("status", true, "unread_count", unreadFor(request.user().id).size());
    }

    /** The unread messages with their conversations; unnotified_count counts those not given out before. */
    private Object unreadWithParent(GameServer.Request request) {
        List<Map<String, Object>> items = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        int unannounced = 0;
        for (Message message : unreadFor(request.user().id)) {
            items.add(GameServer.obj("id", message.id, "conversation_id", message.threadId));
            ids.add(message.id);
            if (!message.announced) unannounced++;
            message.announced = true;
        }
        return GameServer.obj("status", true, "items", items, "ids", ids,
                "unnotified_count", unannounced, "total_unread", ids.size());
    }

    /** The user's conversations, latest activity first, each with its last message for this reader. */
    private Object conversations(GameServer.Request request) {
        GameServer.User me = request.user();
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message message : messages) {
            if (visible(message, me.id)) {
                last.remove(message.threadId);
                last.put(message.threadId, message);
            }
        }
        List<Message> latestFirst = new ArrayList<>(last.values());
        java.util.Collections.reverse(latestFirst);
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(latestFirst.size(), page * limit); i++) {
            Message lastMessage = latestFirst.get(i);
            Message first = message(lastMessage.threadId);
            GameServer.User other = server.user(first.senderId == me.id ? first.receiverId : first.senderId);
            items.add(GameServer.obj("id", first.id, "other_user_id", other.id, "other_user_name", other.name,
                    "other_user_avatar", other.avatar, "subject", first.subject, "last_message", bodyFor(lastMessage, me)));
        }
        return GameServer.obj("status", true, "items", items, "total_count", latestFirst.size(), "current_page", page);
    }

    /** Other users whose name or login holds the query. */
    private Object users(GameServer.Request request) {
        GameServer.User me = request.user();
        String query = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<GameServer.User> found = new ArrayList<>();
        for (GameServer.User user : server.users()) {
            if (user.id != me.id && (user.name.toLowerCase(Locale.ROOT).contains(query)
                    || user.login.toLowerCase(Locale.ROOT).contains(query))) {
                found.add(user);
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            GameServer.User user = found.get(i);
            items.add(GameServer.obj("id", user.id, "name", user.name, "avatar", user.avatar,
                    "blocked_by_me", blocked(me, user), "blocked_by_them", blocked(user, me)));
        }
        return GameServer.obj("status", true, "items", items, "total_count", found.size(), "current_page", page);
    }

    private Object conversation(GameServer.Request request) {
        GameServer.User me = request.user();
        Message first = message(request.intParam("id"));
        if (first == null || first.threadId != first.id || !inThread(first, me.id)) {
            throw GameServer.error(404, "گفتگو پیدا نشد");
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Message message : messages) {
            if (message.threadId != first.id || !visible(message, me.id)) continue;
            GameServer.User sender = server.user(message.senderId);
            GameServer.User receiver = server.user(message.receiverId);
            items.add(GameServer.obj("id", message.id, "sender_id", sender.id, "sender_name", sender.name,
                    "sender_avatar", sender.avatar, "receiver_id", receiver.id, "receiver_name", receiver.name,
                    "subject", message.subject, "message", bodyFor(message, me), "is_read", message.read,
                    "is_sent_by_me", sender.id == me.id, "created_at", message.createdAt));
        }
        boolean receiverDeleted = deletedThreads.getOrDefault(first.id, Set.of()).contains(first.receiverId);
        return GameServer.obj("status", true, "items", items, "parent_receiver_deleted", receiverDeleted);
    }

    private Object send(GameServer.Request request) {
        JsonObject body = request.json();
        GameServer.User receiver = server.user(GameServer.num(body, "receiver_id", 0));
        String text = GameServer.str(body, "message");
        if (receiver == null || receiver.id == request.user().id) {
            throw GameServer.error(422, "گیرنده نادرست است");
        }
        if (text == null || text.isEmpty()) {
            throw GameServer.error(422, "متن پیام خالی است");
        }
        Integer parentId = body.has("parent_id") ? GameServer.num(body, "parent_id", 0) : null;
        Message message = store(request.user(), receiver, GameServer.str(body, "subject"), text, parentId);
        return GameServer.obj("status", true, "message", "پیام فرستاده شد",
                "data", GameServer.obj("id", message.id, "subject", message.subject));
    }

    private Object markRead(GameServer.Request request) {
        JsonElement ids = request.json().get("message_ids");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Message message = message(id.getAsInt());
                if (message != null && message.receiverId == request.user().id) message.read = true;
            }
        }
        return GameServer.obj("status", true);
    }

    /** For me, or for both (only the sender may). */
    private Object deleteMessage(GameServer.Request request) {
        GameServer.User me = request.user();
        Message message = message(request.intParam("id"));
        if (message == null || !visible(message, me.id)) {
            throw GameServer.error(404, "پیام پیدا نشد");
        }
        if ("true".equals(request.query.get("delete_for_everyone"))) {
            if (message.senderId != me.id) {
                throw GameServer.error(403, "تنها فرستنده می‌تواند پیام را برای هر دو حذف کند");
            }
            message.deletedFor.add(message.receiverId);
        }
        message.deletedFor.add(me.id);
        return GameServer.obj("status", true, "message", "پیام حذف شد");
    }

    private Object deleteConversation(GameServer.Request request) {
        GameServer.User me = request.user();
        Message first = message(request.intParam("id"));
        if (first == null || first.threadId != first.id || !inThread(first, me.id)) {
            throw GameServer.error(404, "گفتگو پیدا نشد");
        }
        deletedThreads.computeIfAbsent(first.id, id -> new HashSet<>()).add(me.id);
        return GameServer.obj("status", true, "message", "گفتگو حذف شد");
    }

    private Object block(GameServer.Request request) {
        GameServer.User blocked = server.user(GameServer.num(request.json(), "blocked_user_id", 0));
        if (blocked == null || blocked.id == request.user().id) {
            throw GameServer.error(422, "کاربر نادرست است");
        }
        blocks.add(request.user().id + ":" + blocked.id);
        return GameServer.obj("status", true, "message", "کاربر مسدود شد");
    }

    private Object unblock(GameServer.Request request) {
        blocks.remove(request.user().id + ":" + request.intParam("id"));
        return GameServer.obj("status", true, "message", "رفع انسداد انجام شد");
    }

    /** A report of a message that someone else sent to the reporter. */
    private Object report(GameServer.Request request) {
        JsonObject body = request.json();
        Message message = message(GameServer.num(body, "reportable_id", 0));
        String description = GameServer.str(body, "description");
        if (message == null || message.receiverId != request.user().id || !visible(message, request.user().id)) {
            throw GameServer.error(404, "پیام پیدا نشد");
        }
        if (description == null || description.trim().isEmpty()) {
            throw GameServer.error(422, "شرح گزارش خالی است");
        }
        reports.add(new Report(request.user().id, message.id, GameServer.str(body, "reason"), description.trim()));
        return GameServer.obj("status", true, "message", "گزارش شما ثبت شد", "code", 200);
    }
}
