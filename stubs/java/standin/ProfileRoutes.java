/*
 * Part of the game-server stand-in (see GameServer.java): the player's profile, photo, sign-out, referral count and player reports.
 */
package standin;

public class ProfileRoutes {
    private final GameServer server;

    ProfileRoutes(GameServer server) {
        this.server = server;
    }
}
