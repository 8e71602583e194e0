/*
 * Wraps each private-messaging endpoint of ApiService in a method that builds the Retrofit call
 * and enqueues it. The request runs asynchronously, and the caller's Callback receives the
 * response or the failure. Nothing is kept besides the service, and no result is inspected or
 * cached here. Each method creates a fresh Call, so a method can be invoked again without reusing
 * a Call, which Retrofit runs only once. Three methods build a parameter map before calling the
 * service instead of passing their arguments directly.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import ir.selterex.beyteshekasteh.sync.ApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

public class PrivateMessageRepository {

    /**
     * Supplied by the caller; every request in this class goes through it.
     */
    private final ApiService apiService;

    public PrivateMessageRepository(ApiService apiService) {
        this.apiService = apiService;
    }

    public void searchUsers(String query, int page, int limit, Callback<UsersResponse> callback) {
        Call<UsersResponse> call = apiService.searchUsers(query, page, limit);
        call.enqueue(callback);
    }

    public void getConversations(int page, int limit, Callback<PrivateConversationsResponse> callback) {
        Call<PrivateConversationsResponse> call = apiService.getPrivateConversations(page, limit);
        call.enqueue(callback);
    }

    public void getConversation(int conversationId, Callback<PrivateConversationDetailResponse> callback) {
        Call<PrivateConversationDetailResponse> call = apiService.getPrivateConversation(conversationId);
        call.enqueue(callback);
    }

    /**
     * Builds the body map: receiver_id and message are always put, subject only when it is
     * non-null and non-empty, and parent_id only when a parent is given. Example: (5, "", "hi",
     * null) yields {receiver_id=5, message=hi}, so an empty subject is sent as no key at all
     * rather than as an empty string.
     */
    public void sendMessage(int receiverId, String subject, String message, Integer parentId, Callback<SendPrivateMessageResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("receiver_id", receiverId);
        if (subject != null && !subject.isEmpty()) {
            params.put("subject", subject);
        }
        params.put("message", message);
        if (parentId != null) {
            params.put("parent_id", parentId);
        }

        Call<SendPrivateMessageResult> call = apiService.sendPrivateMessage(params);
        call.enqueue(callback);
    }

    public void markAsRead(int messageId, Callback<MarkSeenResponse> callback) {
        Call<MarkSeenResponse> call = apiService.markPrivateMessageAsRead(messageId);
        call.enqueue(callback);
    }

    /**
     * Sends the whole id list under the single key message_ids in one request, rather than one
     * call per id as markAsRead does.
     */
    public void markMultipleMessagesAsRead(List<Integer> messageIds, Callback<MarkSeenResponse> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("message_ids", messageIds);

        Call<MarkSeenResponse> call = apiService.markMultipleMessagesAsRead(params);
        call.enqueue(callback);
    }

    public void deleteMessage(int messageId, boolean deleteForBoth, Callback<BlockUserResponse> callback) {
        Call<BlockUserResponse> call = apiService.deletePrivateMessage(messageId, deleteForBoth);
        call.enqueue(callback);
    }

    public void deleteConversations(int conversationId, Callback<BlockUserResponse> callback) {
        Call<BlockUserResponse> call = apiService.deletePrivateConversations(conversationId);
        call.enqueue(callback);
    }

    public void getUnreadCount(Callback<UnreadCountResponse> callback) {
        Call<UnreadCountResponse> call = apiService.getPrivateUnreadCount();
        call.enqueue(callback);
    }

    public void getUnreadIds(Callback<UnreadIdsResponse> callback) {
        Call<UnreadIdsResponse> call = apiService.getPrivateUnreadIds();
        call.enqueue(callback);
    }

    public void getUnreadIdsWithParent(Callback<UnreadIdsWithParentResponse> callback) {
        Call<UnreadIdsWithParentResponse> call = apiService.getPrivateUnreadIdsWithParent();
        call.enqueue(callback);
    }

    /**
     * Unlike unblockUser, which passes the id straight to the service, blocking sends it inside a
     * map under blocked_user_id.
     */
    public void blockUser(int blockedUserId, Callback<BlockUserResponse> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("blocked_user_id", blockedUserId);

        Call<BlockUserResponse> call = apiService.blockUserForMessage(params);
        call.enqueue(callback);
    }

    public void unblockUser(int blockedUserId, Callback<BlockUserResponse> callback) {
        Call<BlockUserResponse> call = apiService.unblockUserForMessage(blockedUserId);
        call.enqueue(callback);
    }
}
