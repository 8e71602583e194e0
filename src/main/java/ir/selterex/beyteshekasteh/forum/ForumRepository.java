/*
 * Thin layer over ApiService for forum messages and likes: each method builds a Retrofit call and
 * enqueues it with the caller's callback, so it returns at once and the result or failure reaches
 * only that callback. No state is kept beyond the service.
 */
package ir.selterex.beyteshekasteh.forum;

import ir.selterex.beyteshekasteh.sync.ApiService;

import retrofit2.Call;
import retrofit2.Callback;

public class ForumRepository {
    private final ApiService apiService;

    public ForumRepository(ApiService apiService) {
        this.apiService = apiService;
    }

    public void fetchMessages(int page, int pageSize, Callback<MessagesResponse> callback) {
        Call<MessagesResponse> call = apiService.getMessages(page, pageSize);
        call.enqueue(callback);
    }

    /**
     * Starts a new top-level message with a title and no parent.
     */
    public void sendMsg(Callback<MessageSendResult> callback,
                        String title, String msgBody){
        MessageRequest mReq = new MessageRequest(title, msgBody);
        Call<MessageSendResult> call = apiService.sendMessage(mReq);
        call.enqueue(callback);
    }

    /**
     * Posts a reply without a title. Both overloads take a String second, so a null third argument
     * needs a cast to pick one.
     */
    public void sendMsg(Callback<MessageSendResult> callback,
                        String messageBody, Integer parentMessageId){
        MessageRequest mReq = new MessageRequest(messageBody, parentMessageId);
        Call<MessageSendResult> call = apiService.sendMessage(mReq);
        call.enqueue(callback);
    }

    /**
     * لایک کردن یک پیام
     */
    public void likeMessage(int messageId, Callback<MessageLikeResponse> callback) {
        Call<MessageLikeResponse> call = apiService.likeMessage(messageId);
        call.enqueue(callback);
    }

    /**
     * دریافت فهرست لایک‌کنندگان یک پیام
     */
    public void getMessageLikes(int messageId, int page, int pageSize, Callback<LikesListResponse> callback) {
        Call<LikesListResponse> call = apiService.getMessageLikes(messageId, page, pageSize);
        call.enqueue(callback);
    }
}
