/*
 * Part of the game-server stand-in (see GameServer.java): private messages between its users, kept
 * in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRoutes {
    /** One private message as stored; body is encrypted for the sender, as the sender's app sent it. */
    public static final class Message {
        public final int id;
        public final int senderId;
        public final int receiverId;
        public final String body;
        public boolean read;

        Message(int id, int senderId, int receiverId, String body) {
            this.id = id;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.body = body;
        }
    }

    private final GameServer server;
    final List<Message> messages = new ArrayList<>();

    PrivateMessageRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "private-messages/unread-count", this::unreadCount);
    }

    private Object unreadCount(GameServer.Request request) {
        int count = 0;
        for (Message message : messages) {
            if (message.receiverId == request.user().id && !message.read) count++;
        }
        return GameServer.obj("status", true, "unread_count", count);
    }
}
