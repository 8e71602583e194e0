/*
 * Gives screens one entry point for score work: online reads and answer checks go through
 * OnlineScoreManager with the Context held here, and the offline lamp count is set through
 * OffScoreManager.
 */
package ir.selterex.beyteshekasteh.sync;

import android.content.Context;

import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.MyApplication;

public class ScoreRepository {

    private final OffScoreManager offManager;
    private final OnlineScoreManager onlineManager;
    private final AppSettingsManager settings;
    private final Context context;

    public interface ScoreCallback {
        void onSuccess(ScoreResponse data);
        /**
         * Unlike OnlineScoreManager.ScoreCallback, onError here carries no status code.
         */
        void onError(String message);
    }

    public ScoreRepository(Context context, OffScoreManager offManager, OnlineScoreManager onlineManager) {
        this.context = context;
        // The application object must be MyApplication, or this cast throws ClassCastException
        // when the repository is built.
        this.settings = ((MyApplication) context.getApplicationContext()).getSettingsManager();
        this.offManager = offManager;

        this.onlineManager = onlineManager;
    }


    // ------------------- Core Functions -------------------

    /**
     * گرفتن امتیاز فعلی
     */
    public void getScore(OnlineScoreManager.ScoreCallback callback) {
        onlineManager.fetchCurrentScore(callback, context);
    }

    /**
     * بررسی پاسخ کاربر با ارسال پارامترها
     */
    public void checkAnswer(OnlineScoreManager.AnswerCallback callback, int verseId, int challengeId, String selectedText, int responseMeta) {
        onlineManager.checkAnswer(callback, context, verseId, challengeId, selectedText, responseMeta);
    }

    /**
     * مقداردهی اولیه تعداد چراغ‌های آفلاین
     */
    public void setFirstOfflineLampCount() {
        // Overwrites any stored heart count with 5, the same value OffScoreManager.getLocalHearts
        // returns when none is stored.
        offManager.saveLocalHearts(5);
    }

}
