/*
 * Part of the game-server stand-in (see GameServer.java): the lamp packages, purchases and the daily prize wheel.
 */
package standin;

public class StoreRoutes {
    private final GameServer server;

    StoreRoutes(GameServer server) {
        this.server = server;
    }
}
