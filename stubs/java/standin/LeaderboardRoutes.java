/*
 * Part of the game-server stand-in (see GameServer.java): the score and match leaderboards.
 */
package standin;

public class LeaderboardRoutes {
    private final GameServer server;

    LeaderboardRoutes(GameServer server) {
        this.server = server;
    }
}
