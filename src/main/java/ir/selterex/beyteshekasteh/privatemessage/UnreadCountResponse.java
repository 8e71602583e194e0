/*
 * Reply to the unread-count request: a status flag and the unread total.
 */
package ir.selterex.beyteshekasteh.privatemessage;

public class UnreadCountResponse {
    public boolean status;
    public int unread_count;
}
