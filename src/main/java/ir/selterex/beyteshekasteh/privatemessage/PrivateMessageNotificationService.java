package ir.selterex.beyteshekasteh.privatemessage;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.privatemessage.activity.PrivateMessageListActivity;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Polls the unread private messages while it runs. It keeps the unread total for the main
 * screen's badge and, when the setting allows, posts a notification for messages that were not
 * announced before, leaving out the conversation that is open on screen.
 */
public class PrivateMessageNotificationService extends Service {
    public interface OnUnreadCountListener {
        void onUnreadCountChanged(int unreadCount);
    }

    static final long POLL_INTERVAL_MS = 15_000L;
    private static final int NOTIFICATION_ID = 2001;
    private static final String PREF_NAME = "private_msg_prefs";
    private static final String KEY_LAST_UNREAD = "last_unread_count";
    private static final String KEY_NOTIFIED_COUNT = "notified_count";
    private static final String KEY_CURRENT_CONVERSATION = "current_conversation_id";
    private static final String KEY_CONVERSATION_COUNT = "conversation_last_count_";

    private static OnUnreadCountListener unreadCountListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PrivateMessageRepository repository;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            poll();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public static void setOnUnreadCountListener(OnUnreadCountListener listener) {
        unreadCountListener = listener;
    }

    public static void removeOnUnreadCountListener() {
        unreadCountListener = null;
    }

    public static int getLastUnreadCount(Context context) {
        return prefs(context).getInt(KEY_LAST_UNREAD, 0);
    }

    public static void setCurrentConversationId(Context context, int conversationId) {
        prefs(context).edit().putInt(KEY_CURRENT_CONVERSATION, conversationId).apply();
    }

    public static void clearCurrentConversationId(Context context) {
        prefs(context).edit().remove(KEY_CURRENT_CONVERSATION).apply();
    }

    public static void setConversationLastKnownCount(Context context, int conversationId, int count) {
        prefs(context).edit().putInt(KEY_CONVERSATION_COUNT + conversationId, count).apply();
    }

    /**
     * The unread total that was last saved counts as announced, so only messages beyond it are
     * notified.
     */
    public static void resetNotifiedCount(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_NOTIFIED_COUNT, prefs.getInt(KEY_LAST_UNREAD, 0)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new PrivateMessageRepository(RetrofitClient.getClient(this).create(ApiService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void poll() {
        String token = new TokenManager(this).getToken();
        if (token == null || token.isEmpty()) {
            return;
        }
        repository.getUnreadIdsWithParent(new Callback<UnreadIdsWithParentResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnreadIdsWithParentResponse> call, @NonNull Response<UnreadIdsWithParentResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    onUnread(response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnreadIdsWithParentResponse> call, @NonNull Throwable t) {
                // The next poll tries again.
            }
        });
    }

    private void onUnread(UnreadIdsWithParentResponse body) {
        SharedPreferences prefs = prefs(this);
        int total = body.total_unread;
        int notified = Math.min(prefs.getInt(KEY_NOTIFIED_COUNT, 0), total);
        prefs.edit().putInt(KEY_LAST_UNREAD, total).putInt(KEY_NOTIFIED_COUNT, notified).apply();
        if (unreadCountListener != null) {
            unreadCountListener.onUnreadCountChanged(total);
        }

        if (total <= notified || !new AppSettingsManager(this).getPrivateMessageNotificationsEnabled()) {
            return;
        }
        int current = prefs.getInt(KEY_CURRENT_CONVERSATION, -1);
        List<UnreadIdsWithParentResponse.Item> fresh = new ArrayList<>();
        if (body.items != null) {
            for (UnreadIdsWithParentResponse.Item item : body.items) {
                if (item.conversation_id != current && NotificationTracker.markNotified("pm_" + item.id)) {
                    fresh.add(item);
                }
            }
        }
        if (fresh.isEmpty()) {
            return;
        }
        prefs.edit().putInt(KEY_NOTIFIED_COUNT, total).apply();

        Intent open = new Intent(this, PrivateMessageListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationTracker.CHANNEL_PRIVATE_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification_chat)
                .setContentTitle(getString(R.string.new_messages))
                .setContentText(getString(R.string.private_messages) + ": " + total)
                .setNumber(total)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // Without the notification permission only the badge is updated.
        }
    }
}
