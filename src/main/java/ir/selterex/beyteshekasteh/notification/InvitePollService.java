/*
 * Runs poll on the main-thread handler every five seconds, from the first start command until the
 * service is destroyed. A poll is skipped while no token is stored, and otherwise MatchRepository
 * is asked for the invite state, whose reply goes to onPolled. onPolled writes the counts and
 * sponsor into MyApplication, passes them to the static listeners, and uses
 * NotificationTracker.markNotified with an invite_ key per id so that an invitation seen in many
 * polls is reported once. The static listeners are shared by every caller, and setting one
 * replaces the previous listener.
 */
package ir.selterex.beyteshekasteh.notification;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.match.MatchGameActivity;
import ir.selterex.beyteshekasteh.match.MatchRepository;
import ir.selterex.beyteshekasteh.model.Invitation;
import ir.selterex.beyteshekasteh.model.InvitationResponse;
import ir.selterex.beyteshekasteh.privatemessage.NotificationTracker;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppEvents;
import ir.selterex.beyteshekasteh.utility.MyApplication;

/**
 * Polls matches/invites/poll while it runs. Each reply updates the online and waiting counts, the
 * sponsor and the server's app version for whoever listens. A new invitation is broadcast to the
 * open screen while the app is in the foreground; otherwise, when the setting allows, it becomes a
 * notification whose actions accept or decline it in MatchGameActivity.
 */
public class InvitePollService extends Service {
    public interface OnTotalUsersListener {
        void onTotalUsers(int totalUsers);
    }

    public interface OnTotalWaitingGamesListener {
        void onTotalWaitingGames(int totalWaitingGames);
    }

    public interface OnUpdateVersionCodeListener {
        void onUpdateVersionCode(int versionCode);
    }

    /**
     * The next run is posted right after poll() returns, not after its reply arrives.
     */
    static final long POLL_INTERVAL_MS = 5_000L;

    /**
     * One listener of each kind at a time; only the users listener has a remove method, the others
     * are cleared by setting null.
     */
    private static OnTotalUsersListener totalUsersListener;
    private static OnTotalWaitingGamesListener totalWaitingGamesListener;
    private static OnUpdateVersionCodeListener updateVersionCodeListener;

    /**
     * Poll callbacks and the loop both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MatchRepository matchRepository;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            poll();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public static void setOnTotalUsersListener(OnTotalUsersListener listener) {
        totalUsersListener = listener;
    }

    public static void removeOnTotalUsersListener() {
        totalUsersListener = null;
    }

    public static void setOnTotalWaitingGamesListener(OnTotalWaitingGamesListener listener) {
        totalWaitingGamesListener = listener;
    }

    public static void setOnUpdateVersionCodeListener(OnUpdateVersionCodeListener listener) {
        updateVersionCodeListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        matchRepository = new MatchRepository(RetrofitClient.getClient(this).create(ApiService.class), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a single chain when the service is started again; the first poll
        // runs at once.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    private void poll() {
        // The token is read on every run, so after logout the loop keeps ticking but sends
        // nothing.
        String token = new TokenManager(this).getToken();
        if (token == null || token.isEmpty()) {
            return;
        }
        matchRepository.pollInvite(new MatchRepository.MatchCallback<InvitationResponse>() {
            @Override
            public void onSuccess(InvitationResponse response) {
                onPolled(response);
            }

            @Override
            public void onError(String message, int code) {
                // The next poll tries again.
            }
        });
    }

    private void onPolled(InvitationResponse response) {
        MyApplication app = (MyApplication) getApplication();
        // Written on every reply, whether or not any listener is set.
        app.setOnlineUsersCount(response.getTotalOnlineUsers());
        app.setWaitingGamesCount(response.getTotalWaitingGames());
        // A null sponsor keeps the previous one.
        if (response.getSponsor() != null) {
            app.setSponsor(response.getSponsor());
        }
        if (totalUsersListener != null) {
            totalUsersListener.onTotalUsers(response.getTotalOnlineUsers());
        }
        if (totalWaitingGamesListener != null) {
            totalWaitingGamesListener.onTotalWaitingGames(response.getTotalWaitingGames());
        }
        if (updateVersionCodeListener != null) {
            updateVersionCodeListener.onUpdateVersionCode(response.getApp_ver_code());
        }

        Invitation invitation = response.getInvitation();
        // markNotified both checks and records the key, e.g. invitation 7 becomes invite_7 and a
        // later poll of it returns here.
        if (invitation == null || !NotificationTracker.markNotified("invite_" + invitation.id)) {
            return;
        }
        // Without a sender, the broadcast carries id 0 and a null name, and the notification uses
        // empty text.
        String fromName = invitation.from == null ? null : invitation.from.name;
        if (app.isInForeground()) {
            // setPackage limits delivery to this app's own receivers.
            Intent broadcast = new Intent(AppEvents.ACTION_INVITE_RECEIVED).setPackage(getPackageName());
            broadcast.putExtra("invitation_id", invitation.id);
            broadcast.putExtra("from_id", invitation.from == null ? 0 : invitation.from.id);
            broadcast.putExtra("from_name", fromName);
            sendBroadcast(broadcast);
        } else if (app.getSettingsManager().getMatchNotificationsEnabled()) {
            notifyInvitation(invitation.id, fromName == null ? "" : fromName);
        }
    }

    private void notifyInvitation(int invitationId, String fromName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationTracker.CHANNEL_MATCH_INVITES)
                .setSmallIcon(R.drawable.ic_gamepad)
                .setContentTitle(getString(R.string.invite_notification_title))
                .setContentText(getString(R.string.invite_notification_text, fromName))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_check, getString(R.string.accept), inviteAction(invitationId, "accept_invite", 1))
                .addAction(R.drawable.ic_cancel, getString(R.string.decline), inviteAction(invitationId, "decline_invite", 2));
        try {
            // The invitation id doubles as the notification id, so notifying the same id again
            // replaces the earlier notification.
            NotificationManagerCompat.from(this).notify(invitationId, builder.build());
        } catch (SecurityException e) {
            // Without the notification permission the invitation is only seen in the app.
        }
    }

    private PendingIntent inviteAction(int invitationId, String extra, int requestOffset) {
        Intent intent = new Intent(this, MatchGameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("invitation_id", invitationId)
                .putExtra(extra, true);
        // Distinct request codes keep the actions apart, because intents that differ only in
        // extras would share one PendingIntent; invitation 10 gives 41 for accept and 42 for
        // decline.
        return PendingIntent.getActivity(this, invitationId * 4 + requestOffset, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
