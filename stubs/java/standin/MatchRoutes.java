/*
 * Part of the game-server stand-in (see GameServer.java): the poll that tells the app how many
 * players are online, how many games wait for an opponent, the newest app version, the sponsor,
 * and an invitation waiting for the user.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class MatchRoutes {
    static final long ONLINE_WINDOW_MS = 30_000L;

    private final GameServer server;
    /** When each user last polled; a recent poll counts as online. */
    private final Map<Integer, Long> lastPoll = new HashMap<>();
    /** The version code of the newest app release, which the poll reports. */
    public int appVersionCode = 38;

    MatchRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "matches/invites/poll", this::poll);
    }

    int onlineCount() {
        long now = System.currentTimeMillis();
        int online = 0;
        for (long at : lastPoll.values()) {
            if (now - at <= ONLINE_WINDOW_MS) online++;
        }
        return online;
    }

    private Object poll(GameServer.Request request) {
        lastPoll.put(request.user().id, System.currentTimeMillis());
        return GameServer.obj("status", true, "app_ver_code", appVersionCode,
                "total_online_users", onlineCount(), "total_waiting_game", 0,
                "invitation", null,
                "sponsor", GameServer.obj("logoUrl", "", "Url", "", "isShow", false));
    }
}
