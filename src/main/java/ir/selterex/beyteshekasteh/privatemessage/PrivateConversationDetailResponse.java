package ir.selterex.beyteshekasteh.privatemessage;

import java.util.List;

/**
 * The messages of one conversation; parent_receiver_deleted says the other side deleted it.
 */
public class PrivateConversationDetailResponse {
    public List<PrivateMessageModel> items;
    public boolean parent_receiver_deleted;
}
