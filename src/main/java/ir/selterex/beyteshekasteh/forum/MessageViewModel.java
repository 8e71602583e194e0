/*
 * Loads forum messages page by page, keeps every loaded message in one list, and publishes it in
 * thread order with a depth per message through LiveData, along with a loading flag and error
 * text. A page-1 response replaces the stored messages and later pages append. If the latest page
 * carries no server depth, the whole list is rebuilt so each reply follows its parent; otherwise
 * stored order is kept. Reply fields are then normalized so 0 means no parent and every reply has
 * depth at least 1.
 */
package ir.selterex.beyteshekasteh.forum;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageViewModel extends ViewModel{
    private final ForumRepository repository;
    private final MutableLiveData<MessagesResponse> messagesLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>(false);

    // ذخیرهٔ تمام پیام‌ها تا به‌صورت رشته‌دار بازچیده شوند
    private final List<MessageModel> allMessages = new ArrayList<>();

    /**
     * Taken from the latest successful response, not from the page argument.
     */
    private int currentPage = 1;
    private int totalCount = 0;
    private boolean isLastPage = false;

    public MessageViewModel(ForumRepository repository) {
        this.repository = repository;
    }

    /**
     * Only the counters reset; stored messages stay until a page-1 response clears them.
     */
    public void resetPagination() {
        currentPage = 1;
        totalCount = 0;
        isLastPage = false;
    }

    public LiveData<MessagesResponse> getMessagesLiveData() {
        return messagesLiveData;
    }

    public LiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isLastPage() {
        return isLastPage;
    }

    public void loadMessages(int page, Context context) {
        // Ignores calls after the last page or while a request is running. Callers run on the
        // main thread, where the flag is set at once, so a second call in the same turn sees it.
        if (isLastPage || Boolean.TRUE.equals(loadingLiveData.getValue())) return;
        // Both callbacks clear this with postValue, which applies later on the main thread, so the
        // flag reads true until then.
        loadingLiveData.setValue(true);
        repository.fetchMessages(page, 20, new Callback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                loadingLiveData.postValue(false);
                if (response.isSuccessful() && response.body() != null) {
                    MessagesResponse res = response.body();
                    List<MessageModel> newItems = res.items;
                    currentPage = res.current_page;
                    totalCount = res.total_count;
                    if (page == 1) {
                        allMessages.clear();
                    }
                    allMessages.addAll(newItems);
                    // With total_count 45 and 20 per page the stored count goes 20, 40, 45, so
                    // only the third page sets the flag; an empty first page with total 0 sets it
                    // at once.
                    isLastPage = allMessages.size() >= totalCount;
                    // اگر سرور عمق را فرستاده باشد، ترتیب همان می‌ماند
                    boolean shouldRebuild = true;
                    for (MessageModel m : newItems) {
                        if (m != null && m.depth > 0) {
                            shouldRebuild = false;
                            break;
                        }
                    }
                    List<MessageModel> threaded = shouldRebuild ? buildThreadedList(allMessages) : new ArrayList<>(allMessages);
                    // نرمال‌سازی reply_to_message_id برای همهٔ موارد
                    for (MessageModel m : threaded) {
                        if (m == null) continue;
                        if (m.reply_to_message_id == null && m.reply_to != null && m.reply_to.id > 0) {
                            m.reply_to_message_id = m.reply_to.id;
                        }
                        if (m.reply_to_message_id != null && m.reply_to_message_id == 0) {
                            m.reply_to_message_id = null;
                        }
                        // Rebuilt lists already give every reply depth 1 or more, so this mainly
                        // covers server-ordered lists lacking depth.
                        if (m.reply_to_message_id != null && m.depth <= 0) {
                            m.depth = 1;
                        }
                    }
                    // items is a new list apart from allMessages, but the MessageModel objects
                    // inside are shared, so a later rebuild changes their depth in place.
                    messagesLiveData.postValue(new MessagesResponse() {{
                        status = res.status;
                        items = new ArrayList<>(threaded);
                        total_count = totalCount;
                        current_page = currentPage;
                    }});
                } else {
                    // Reached for any unsuccessful response or one with no body; HTTP 429 gets its
                    // own text, other codes the message UtilityMethods reads from the response.
                    if (response.code() == 429) {
                        errorLiveData.postValue(context.getString(R.string.error_server_too_many));
                    } else {
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                        errorLiveData.postValue(errorMsg);
                    }
                }
            }
            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable t) {
                loadingLiveData.postValue(false);
                errorLiveData.postValue(context.getString(R.string.error_conn));
            }
        });
    }

    /**
     * Puts each root first and its replies after it depth first, in source order, writing depth on
     * each message. Example: A(1), B(2 reply 1), C(3), D(4 reply 2), E(5 reply 99) gives A0, B1,
     * D2, C0, then E1 since parent 99 is not loaded. Duplicate ids appear once.
     */
    private List<MessageModel> buildThreadedList(List<MessageModel> source) {
        // نگاشت id → پیام
        Map<Integer, MessageModel> idToMessage = new HashMap<>();
        // فهرست فرزندان هر پیام
        Map<Integer, List<MessageModel>> children = new HashMap<>();
        List<MessageModel> roots = new ArrayList<>();

        for (MessageModel m : source) {
            if (m == null) continue;
            idToMessage.put(m.id, m);
        }

        // ساخت ساختار والد-فرزندی
        for (MessageModel m : source) {
            if (m == null) continue;
            // مقداردهی اولیهٔ عمق
            m.depth = 0;
            if (m.reply_to_message_id == null && m.reply_to != null && m.reply_to.id > 0) {
                m.reply_to_message_id = m.reply_to.id;
            }
            if (m.reply_to_message_id != null && m.reply_to_message_id == 0) {
                m.reply_to_message_id = null;
            }
            if (m.reply_to_message_id == null) {
                roots.add(m);
            } else {
                int parentId = m.reply_to_message_id;
                List<MessageModel> list = children.get(parentId);
                if (list == null) {
                    list = new ArrayList<>();
                    children.put(parentId, list);
                }
                list.add(m);
            }
        }

        // پیمایش از ریشه‌ها و چیدن نتایج به ترتیب
        List<MessageModel> ordered = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        for (MessageModel root : roots) {
            dfsAppend(root, 0, children, visited, ordered);
        }

        // اگر به هر دلیل چرخه/والد ناموجود باشد، ایمن‌سازی: بقیهٔ ایتم‌های منشوب در انتهای سطح 1
        for (MessageModel m : source) {
            if (m == null || visited.contains(m.id)) continue;
            if (m.reply_to_message_id != null) {
                m.depth = 1;
                ordered.add(m);
                visited.add(m.id);
            }
        }
        return ordered;
    }

    /**
     * visited is checked before descending, so a cycle under a root stops and each id is placed
     * once; depth grows by one per level.
     */
    private void dfsAppend(MessageModel node, int depth, Map<Integer, List<MessageModel>> children, Set<Integer> visited, List<MessageModel> out) {
        if (node == null) return;
        if (visited.contains(node.id)) return;
        visited.add(node.id);
        node.depth = depth;
        out.add(node);
        List<MessageModel> kids = children.get(node.id);
        if (kids != null) {
            for (MessageModel k : kids) {
                dfsAppend(k, depth + 1, children, visited, out);
            }
        }
    }


}
