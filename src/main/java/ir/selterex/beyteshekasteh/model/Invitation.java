package ir.selterex.beyteshekasteh.model;

/**
 * A match invitation waiting for this user, with the player who sent it.
 */
public class Invitation {
    public int id;
    public Sender from;

    public static class Sender {
        public int id;
        public String name;
    }

    @Override
    public String toString() {
        // The sender is printed as id:name, or as null when none came with the invitation.
        return "Invitation{id=" + id + ", from=" + (from == null ? null : from.id + ":" + from.name) + '}';
    }
}
