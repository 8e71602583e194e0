package ir.selterex.beyteshekasteh.model;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.sync.PoemHistoryRepository;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ViewModel برای مدیریت دریافت تاریخچه اشعار از Repository.
 */
public class PoemHistoryViewModel extends ViewModel {

    // داده‌های دریافتی از سرور (رکورد تاریخچه)
    private final MutableLiveData<PoemHistoryResponse> poemHistoryLiveData = new MutableLiveData<>();

    /** پیام خطا در صورت بروز مشکل در دریافت داده */
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();

    /** وضعیت بارگذاری (برای نمایش حالت Loading) */
    private final MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>(false);

    /** لیست تمام رکوردهای دریافتی تاکنون */
    private final List<PoemHistoryItem> allItems = new ArrayList<>();

    /** شماره صفحه فعلی (از سرور) */
    private int currentPage = 1;

    /** تعداد کل رکوردها (از سرور) */
    private int totalCount = 0;

    /** آخرین صفحه یا نه */
    private boolean isLastPage = false;

    /** مخزن مسئول دریافت داده‌ها */
    private final PoemHistoryRepository repository;

    /**
     * سازنده ViewModel.
     * @param repository مخزن برای دریافت داده‌ها
     */
    public PoemHistoryViewModel(PoemHistoryRepository repository) {
        // The repository is passed in, so a factory has to create this ViewModel.
        this.repository = repository;
    }

    /** گتر LiveData برای تاریخچه اشعار */
    public LiveData<PoemHistoryResponse> getPoemHistoryLiveData() {
        return poemHistoryLiveData;
    }

    /** گتر LiveData برای وضعیت بارگذاری */
    public LiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    /** گتر LiveData برای پیام خطا */
    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    /** گتر برای شماره صفحه فعلی */
    public int getCurrentPage() {
        return currentPage;
    }

    /** گتر برای تعداد کل رکوردها */
    public int getTotalCount() {
        return totalCount;
    }

    /** چک کردن آخرین صفحه یا نه */
    public boolean isLastPage() {
        return isLastPage;
    }

    /**
     * ریست کردن وضعیت صفحه‌بندی
     */
    public void resetPagination() {
        // Does not clear allItems; the next load with page 1 clears them.
        currentPage = 1;
        isLastPage = false;
    }

    /**
     * بارگذاری داده‌های تاریخچه اشعار از سرور
     * @param page شماره صفحه (pagination)
     * @param dateFrom از تاریخ
     * @param dateTo تا تاریخ
     * @param cate شناسه دسته‌بندی
     * @param context کانتکست برای رشته‌های خطا
     */
    public void loadPoemHistory(int page,
                                String dateFrom,
                                String dateTo,
                                int cate,
                                Context context) {

        // جلوگیری از درخواست تکراری یا بعد از آخرین صفحه
        if (isLastPage || Boolean.TRUE.equals(loadingLiveData.getValue())) return;

        // Callers run on the main thread, so the flag is set at once and a second call in the
        // same turn already sees it.
        loadingLiveData.setValue(true);

        // Page size is fixed at 20; the server's total_count decides when paging stops.
        repository.fetchPoemHistory(
                page,
                20, // تعداد آیتم‌ها در هر صفحه
                dateFrom,
                dateTo,
                cate,
                new Callback<PoemHistoryResponse>() {
                    @Override
                    public void onResponse(Call<PoemHistoryResponse> call, Response<PoemHistoryResponse> response) {
                        // Cleared before the result is looked at, so the loading state ends on
                        // both success and error replies.
                        loadingLiveData.postValue(false);

                        if (response.isSuccessful() && response.body() != null) {
                            PoemHistoryResponse res = response.body();
                            List<PoemHistoryItem> newItems = res.data;

                            // بروزرسانی صفحه فعلی و تعداد کل
                            currentPage = res.current_page;
                            totalCount = res.total_count;

                            // اگر صفحه اول است، لیست قبلی را پاک کن
                            if (page == 1) {
                                // Page 1 starts a new list, so a fresh search or filter does not
                                // mix with old items.
                                allItems.clear();
                            }

                            // افزودن آیتم‌های جدید به لیست کلی
                            allItems.addAll(newItems);

                            // تعیین آخرین صفحه بر اساس تعداد واقعی رکوردها
                            isLastPage = allItems.size() >= totalCount;

                            // ارسال به LiveData
                            poemHistoryLiveData.postValue(new PoemHistoryResponse() {{
                                status = res.status;
                                current_user_score = res.current_user_score;
                                data = new ArrayList<>(newItems); // فقط آیتم‌های همین صفحه
                                total_count = totalCount;
                                current_page = currentPage;
                            }});
                        } else {
                            // مدیریت خطاهای سرور
                            if (response.code() == 429) {
                                errorLiveData.postValue(context.getString(R.string.error_server_too_many));
                            } else {
                                errorLiveData.postValue(context.getString(R.string.error_server_response));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PoemHistoryResponse> call, Throwable t) {
                        // A network failure clears the loading flag and leaves the paging state as
                        // it was, so the same page can be requested again.
                        loadingLiveData.postValue(false);
                        // مدیریت خطای اتصال
                        errorLiveData.postValue(context.getString(R.string.error_conn));
                    }
                }
        );
    }
}
