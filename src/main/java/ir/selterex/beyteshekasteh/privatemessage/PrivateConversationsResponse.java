package ir.selterex.beyteshekasteh.privatemessage;

import java.util.List;

/**
 * One page of the user's conversations, with the total count.
 */
public class PrivateConversationsResponse {
    public List<PrivateConversationModel> items;
    public int total_count;
}
