/*
 * Passes the paging, date and cate filters straight to ApiService.getPoemHistory and enqueues the
 * call with the caller's callback, so all response handling is the caller's; Retrofit omits a null
 * date.
 */
package ir.selterex.beyteshekasteh.sync;

import ir.selterex.beyteshekasteh.model.PoemHistoryResponse;

import retrofit2.Call;
import retrofit2.Callback;

public class PoemHistoryRepository {

    private final ApiService apiService;

    public PoemHistoryRepository(ApiService apiService) {
        this.apiService = apiService;
    }

    public void fetchPoemHistory(int page, int limit, String dateFrom, String dateTo,int cate, Callback<PoemHistoryResponse> callback) {
        Call<PoemHistoryResponse> call = apiService.getPoemHistory(page, limit, dateFrom, dateTo,cate);
        call.enqueue(callback);
    }
}
