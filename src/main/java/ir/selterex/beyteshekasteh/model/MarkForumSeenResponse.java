/*
 * Reply to marking the forum as seen, with the new seen time.
 */
package ir.selterex.beyteshekasteh.model;

public class MarkForumSeenResponse {
    public boolean status;
    public String last_forum_seen_at;
    public String message;
}
