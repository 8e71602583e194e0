/*
 * Holds one page of messages with a status flag, the total count and the page number.
 */
package ir.selterex.beyteshekasteh.forum;

import java.util.List;

public class MessagesResponse {
    public boolean status;
    public List<MessageModel> items;
    public int total_count;
    public int current_page;
}
