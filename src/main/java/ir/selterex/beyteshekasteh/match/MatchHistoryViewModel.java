/*
 * Holds paged match history for a screen, fetching pages of 20 through the repository and
 * collecting them in allItems. Each successful page updates the current page, total count and
 * last-page flag, then publishes a fresh copy of the whole list. Failures publish a localized
 * message chosen by status code. The loading value also guards against overlapping loads, and
 * resetPagination must run before reloading page 1 once the last page has been reached.
 */
package ir.selterex.beyteshekasteh.match;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.MatchModels;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MatchHistoryViewModel extends ViewModel {
    /**
     * Supplied through the constructor, so creating this through ViewModelProvider needs a factory
     * that provides the repository.
     */
    private final MatchHistoryRepository repository;

    // LiveData
    private final MutableLiveData<List<MatchModels.MatchHistoryItem>> historyLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> totalCountLiveData = new MutableLiveData<>(0);
    // State
    private final List<MatchModels.MatchHistoryItem> allItems = new ArrayList<>();
    /**
     * Set from the server's current_page, not from the page that was requested.
     */
    private int currentPage = 1;
    private int totalCount = 0;
    private boolean isLastPage = false;

    public MatchHistoryViewModel(MatchHistoryRepository repository) {
        this.repository = repository;
    }

    // Getters
    public LiveData<List<MatchModels.MatchHistoryItem>> getHistoryLiveData() { return historyLiveData; }
    public LiveData<String> getErrorLiveData() { return errorLiveData; }
    public LiveData<Boolean> getLoadingLiveData() { return loadingLiveData; }
    public LiveData<Integer> getTotalCountLiveData() { return totalCountLiveData; }

    public int getCurrentPage() { return currentPage; }
    public boolean isLastPage() { return isLastPage; }

    /**
     * Nothing is published here; observers keep the old list until the next page-1 load replaces
     * it.
     */
    public void resetPagination() {
        currentPage = 1;
        isLastPage = false;
        allItems.clear();
    }

    /**
     * context is used only to resolve error strings; a page of 1 clears the collected rows once
     * the reply succeeds.
     */
    public void loadMatchHistory(int page, Context context) {
        // Skips the request while another load is running or after the last page. Callers run on
        // the main thread, where the flag below is set at once, so a second call sees it.
        if (isLastPage || Boolean.TRUE.equals(loadingLiveData.getValue())) return;

        loadingLiveData.setValue(true);

        // Page size is fixed at 20.
        repository.fetchMatchHistory(page, 20, new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<MatchModels.MatchHistoryResponse> call, @NonNull Response<MatchModels.MatchHistoryResponse> response) {
                // Loading is cleared before the response is checked, so success and error paths
                // both release the guard.
                loadingLiveData.postValue(false);
                if (response.isSuccessful() && response.body() != null) {
                    MatchModels.MatchHistoryResponse body = response.body();
                    List<MatchModels.MatchHistoryItem> newItems = body.matches;

                    currentPage = body.current_page;
                    totalCount = body.total; // ← ذخیره تعداد کل
                    totalCountLiveData.postValue(totalCount); // ← اطلاع به View

                    // The clear happens only on success, so a failed refresh keeps the rows
                    // already shown.
                    if (page == 1) allItems.clear();
                    allItems.addAll(newItems);

                    // For example, current_page 3 with last_page 3 sets this to true, and later
                    // calls return early.
                    isLastPage = (currentPage >= body.last_page);

                    // A new list is posted each time, so appending later pages does not change a
                    // list an observer already holds.
                    historyLiveData.postValue(new ArrayList<>(allItems));
                } else {
                    int code = response.code();
                    // 429 (Too Many Requests) gets its own message; any other failing code, or a
                    // 2xx reply with no body, gets the generic server message.
                    if (code == 429) {
                        errorLiveData.postValue(context.getString(R.string.error_server_too_many));
                    } else {
                        errorLiveData.postValue(context.getString(R.string.error_server_response));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<MatchModels.MatchHistoryResponse> call, @NonNull Throwable t) {
                loadingLiveData.postValue(false);
                errorLiveData.postValue(context.getString(R.string.error_conn));
            }
        });
    }
}
