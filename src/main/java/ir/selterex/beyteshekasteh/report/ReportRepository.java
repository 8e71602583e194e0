/*
 * Wraps the report endpoints of ApiService. Each method builds a request body from its arguments
 * and enqueues the call, passing the caller's Retrofit callback straight through, so all success,
 * error and failure handling stays with the caller.
 */
package ir.selterex.beyteshekasteh.report;

import ir.selterex.beyteshekasteh.sync.ApiService;

import retrofit2.Callback;

public class ReportRepository {
    private final ApiService apiService;

    public ReportRepository(ApiService apiService) {
        this.apiService = apiService;
    }

    /**
     * ارسال گزارش بیت
     */
    public void sendVerseReport(Callback<VerseReportResponse> callback, int verseId, int poemId, String description) {
        VerseReportModel request = new VerseReportModel(verseId, poemId, description);
        apiService.submitReportVerse(request).enqueue(callback);
    }

    /**
     * ارسال گزارش کاربر
     */
    public void sendUserReport(Callback<ReportableResponse> callback, int userId, String reason, String description) {
        // The same ReportableRequest shape serves users, private messages and forum messages; only
        // the reportable_type string, here "user", tells the server what kind of thing the id
        // refers to.
        ReportableRequest request = new ReportableRequest(userId, reason, "user", description);
        apiService.reportUserProfile(request).enqueue(callback);
    }

    /**
     * گزارش پیام پیوی
     */
    public void reportMessage(int messageId, String reason, String description, Callback<ReportableResponse> callback) {
        ReportableRequest request = new ReportableRequest(messageId, reason, "message", description);
        apiService.reportPrivateMessage(request).enqueue(callback);
    }


    public void reportForumMessage(int messageId, String reason, String description, Callback<ReportableResponse> callback) {
        ReportableRequest request = new ReportableRequest(messageId, reason, "mahfel", description);
        apiService.reportForumMessage(request).enqueue(callback);
    }


}
