/*
 * Reply with status, two counters, a plain id list, and items pairing each message id with its
 * conversation id.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import java.util.List;

public class UnreadIdsWithParentResponse {
    public boolean status;
    public List<Item> items;
    public List<Integer> ids;
    public int unnotified_count;
    public int total_unread;

    public static class Item {
        public int id;
        public int conversation_id;
    }
}
