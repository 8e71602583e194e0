/*
 * Reply listing unread message ids, with status, a total_unread figure and a count.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import java.util.List;

public class UnreadIdsResponse {
    public boolean status;
    public List<Integer> ids;
    public int total_unread;
    public int count;
}
