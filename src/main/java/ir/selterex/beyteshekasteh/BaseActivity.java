/*
 * Gives every screen that extends it a fixed "fa" locale, a match repository built in onCreate,
 * and, between onStart and onStop, a receiver for invite broadcasts. The extras of each broadcast
 * are packed into a nested map, which showIncomingInvite unpacks and shows as an accept/decline
 * dialog, unless the screen is a MatchActivity that reports an active search. The chosen action
 * goes to respondToInvite, which sends it through the repository. A reply with a numeric match_id
 * opens MatchGameActivity, and errors show a toast. The onCreate-before-onStart order means the
 * repository exists before any dialog can be answered.
 */
package ir.selterex.beyteshekasteh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.match.MatchGameActivity;
import ir.selterex.beyteshekasteh.match.MatchRepository;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppEvents;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.LocaleHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    private BroadcastReceiver inviteReceiver;
    /**
     * Public flag that stays false until an invite reply yields a match; it is set just before the
     * game screen starts, and nothing here clears it.
     */
    public boolean needToUpdateStat = false;
    private MatchRepository matchRepository;

    /**
     * Read and written only on the UI thread; it is true from the moment a dialog is shown until
     * its watch view detaches.
     */
    private boolean inviteDialogIsShowing;


    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = "fa";
        // The language is fixed rather than read from settings, and super receives the context
        // returned by the helper, not newBase, so resources resolve through it.
        Context context = LocaleHelper.applyLocale(newBase, lang);
        super.attachBaseContext(context);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        // Each activity instance gets its own service and repository, with this activity passed as
        // the context.
        matchRepository = new MatchRepository(apiService, this);
    }

    @Override
    protected void onStart() {


        super.onStart();

        // A new receiver is built on every onStart, so the field always holds the one registered
        // last, which is the one onStop removes.
        inviteReceiver = new BroadcastReceiver() {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // Missing extras fall back to 0 for both ids and to a fixed placeholder name,
                    // so a broadcast with no extras still produces a dialog for invite id 0.
                    int invId = intent.getIntExtra("invitation_id", 0);
                    int fromId = intent.getIntExtra("from_id", 0);
                    String fromName = intent.getStringExtra("from_name");


                    // The extras are rebuilt into the nested shape that showIncomingInvite reads:
                    // {id, from: {id, name}}.
                    Map<String, Object> inv = new HashMap<>();
                    Map<String, Object> from = new HashMap<>();
                    from.put("id", fromId);
                    from.put("name", fromName == null ? "کاربر" : fromName);
                    inv.put("id", invId);
                    inv.put("from", from);

                    // A MatchActivity that reports an active search drops the invite entirely, but
                    // if isSearching throws, the invite is shown anyway.
                    if (BaseActivity.this instanceof MatchActivity) {
                        MatchActivity matchActivity = (MatchActivity) BaseActivity.this;
                        try {

                            if (matchActivity.isSearching()) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }

                    showIncomingInvite(inv);
                } catch (Exception e) {
                }
            }
        };

        int sdk = Build.VERSION.SDK_INT;
        // On API 33 and later the platform call takes the not-exported flag directly, and below
        // that ContextCompat applies the same flag, so broadcasts from other apps are not
        // delivered to this receiver.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(inviteReceiver, new IntentFilter(AppEvents.ACTION_INVITE_RECEIVED), Context.RECEIVER_NOT_EXPORTED);
            Log.i("BaseActivity", "registered inviteReceiver (not exported) for action=ir.selterex.beyteshekasteh.ACTION_INVITE_RECEIVED");
        } else {
            ContextCompat.registerReceiver(this, inviteReceiver, new IntentFilter(AppEvents.ACTION_INVITE_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.i("BaseActivity", "registered inviteReceiver for action=ir.selterex.beyteshekasteh.ACTION_INVITE_RECEIVED");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The try keeps onStop from failing if the receiver was never registered or has already
        // been removed.
        try {
            if (inviteReceiver != null) unregisterReceiver(inviteReceiver);
            Log.i("BaseActivity", "unregistered inviteReceiver");
        } catch (Exception e) {
        }
    }


    @SuppressWarnings("unchecked")
    private void showIncomingInvite(Map<String, Object> inv) {

        Object fromObj = inv.get("from");
        // The from entry must itself be a map, or no dialog is shown.
        if (!(fromObj instanceof Map)) return;
        Map<String, Object> from = (Map<String, Object>) fromObj;
        String name = (String) from.getOrDefault("name", "کاربر");
        // Reading the id as a Number accepts any boxed numeric type, and a missing id becomes 0.
        int invId = ((Number) inv.getOrDefault("id", 0)).intValue();

        runOnUiThread(() -> {

            // The flag is read and set only on the UI thread, so a burst of broadcasts yields at
            // most one dialog; later invites are dropped, not queued, until the dialog closes.
            if (inviteDialogIsShowing) {
                return;
            }
            inviteDialogIsShowing = true;
            // However the dialog closes (a button, cancel or the auto-close), this view in it
            // leaves the window, and that clears the flag.
            View closeWatch = new View(this);
            closeWatch.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    inviteDialogIsShowing = false;
                }
            });

            // The 30 * 1000L argument is 30 000 ms, the auto-close delay, and closeWatch is handed
            // to the dialog so that its detach can reset the flag.
            CustomDialogHelper.showCustomErrorDialog(
                    this,
                    0,
                    "درخواست مسابقه",
                    String.format(Locale.getDefault(), "%s می‌خواهد با شما بازی کند", name),
                    "پذیرفتن",
                    () -> {
                        respondToInvite(invId, "accept");
                    },
                    R.drawable.ic_gamepad,
                    "رد کردن",
                    () -> {
                        respondToInvite(invId, "decline");
                    },
                    R.drawable.ic_cancel2,
                    true,
                    30 * 1000L,
                    closeWatch
            );
        });
    }

    private void respondToInvite(int inviterId, String action) {

        // The invite id is passed as inviterId together with the string accept or decline, and a
        // success body without a numeric match_id ends with no UI at all.
        matchRepository.respondInvite(inviterId, action, new MatchRepository.MatchCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> body) {

                Object ok = body.get("match_id");
                if (ok instanceof Number) {
                    int matchId = ((Number) ok).intValue();
                    runOnUiThread(() -> {
                        try {

                            // Set before the game screen starts.
                            needToUpdateStat = true;
                            Intent intent = new Intent(BaseActivity.this, MatchGameActivity.class);
                            intent.putExtra("match_id", matchId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    });
                }
            }

            @Override
            public void onError(String message, int code) {
                // The repository's message is shown as is and the code is ignored; like the
                // success path, the toast is posted to the UI thread whatever thread runs the
                // callback.
                runOnUiThread(() -> Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show());
            }
        });
    }
}
