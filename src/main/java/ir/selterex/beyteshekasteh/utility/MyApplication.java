/*
 * Sets up app-wide services at startup and holds process-wide state: the settings manager, premium
 * flags, a sponsor, and the online and waiting counts, all reached through the static getInstance.
 * It also counts started activities to tell whether any activity is visible.
 */
package ir.selterex.beyteshekasteh.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ir.selterex.beyteshekasteh.model.SponsorModel;
import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.privatemessage.NotificationTracker;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication instance;
    private AppSettingsManager appSettingsManager;
    private boolean isPremiumUser = false;
    private String premiumDueDate = "";
    private SponsorModel sponsor;
    /**
     * The number of activities currently between onStart and onStop; only the lifecycle callbacks
     * change it.
     */
    private int started = 0;
    /**
     * volatile, so a read from another thread sees the latest value written by the lifecycle
     * callbacks.
     */
    private volatile boolean isInForeground = false;
    private int onlineUsersCount = 0;
    private int waitingGamesCount = 0;


    public void setSponsor(SponsorModel sponsor) {
        this.sponsor = sponsor;
    }

    public SponsorModel getSponsor() {
        return sponsor;
    }

    public void setOnlineUsersCount(int number){
        onlineUsersCount = number;
    }

    public int getOnlineUsersCount() {
        return onlineUsersCount;
    }

    public void setWaitingGamesCount(int number){
        waitingGamesCount = number;
    }

    public int getWaitingGamesCount() {
        return waitingGamesCount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appSettingsManager = new AppSettingsManager(this);
        instance = this;
        // Dark mode is applied in Application.onCreate, which runs before any activity is created.
        appSettingsManager.applyDarkMode();
        NotificationTracker.init(this);
        startInviteService();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)  { }
            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("MyApplication","onActivityStarted");
                // Foreground begins with the first started activity and ends when the count drops
                // back to zero. A newly opened activity starts before the previous one stops, so
                // moving between activities keeps the count above zero.
                if (++started == 1)
                    isInForeground = true;
            }
            @Override
            public void onActivityResumed(Activity activity) { }
            @Override
            public void onActivityPaused(Activity activity) { }
            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("MyApplication","onActivityStopped");
                if (--started == 0)
                    isInForeground = false;
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("onActivityDestroyed", "onActivityDestroyed");
            }
        });
    }

    private void startInviteService(){
        try {
            // Any exception from starting the service is logged and ignored so that startup
            // continues.
            startService(new Intent(this, InvitePollService.class));
        }catch (Exception e){
            Log.e("startInviteService", String.valueOf(e.getMessage()));
        }
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public AppSettingsManager getSettingsManager() {
        return appSettingsManager;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Boolean getIsPremiumUser() {
        return isPremiumUser;
    }

    /**
     * Takes a boxed Boolean that is unboxed into the field, so passing null throws a
     * NullPointerException.
     */
    public void setIsPremiumUser(Boolean isPremiumUser) {
        this.isPremiumUser = isPremiumUser;
    }

    public String getPremiumDueDate() {
        return premiumDueDate;
    }

    public void setPremiumDueDate(String premiumDueDate) {
        this.premiumDueDate = premiumDueDate;
    }
}
