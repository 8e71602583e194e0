/*
 * Part of the game-server stand-in (see GameServer.java): the poets and collections list and the verse history.
 */
package standin;

public class HistoryRoutes {
    private final GameServer server;

    HistoryRoutes(GameServer server) {
        this.server = server;
    }
}
