/*
 * Lets the user find a player and invite them to a match, then follows that one invitation until
 * it ends. Typing in the search field is debounced on the main-thread handler before loadUsers
 * asks MatchRepository for a page of players. A row tap calls sendInvite, which stores the new id
 * in pendingInvitationId and in the match_prefs preferences, then starts a countdown and a status
 * poll on the same handler. Any value above zero in pendingInvitationId means an invitation is
 * out, and endInvite is the single place that resets it, stops both runnables, clears the
 * preferences and unlocks the list.
 */
package ir.selterex.beyteshekasteh.match;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.BaseActivity;
import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Invite a chosen player to a match: search the players, send one invitation, and wait for its
 * answer. An accepted invitation starts the game; a declined, expired or timed-out one says so,
 * and the user may cancel while waiting.
 */
public class InviteUsersActivity extends BaseActivity {
    /**
     * Quiet time after the last keystroke before a search is sent.
     */
    private static final long SEARCH_DELAY_MS = 500L;
    /**
     * Gap between one status reply and the next status request.
     */
    private static final long STATUS_POLL_MS = 2000L;
    /**
     * Package-visible countdown length in seconds; 60 is shown as 01:00.
     */
    static final int INVITE_TIMEOUT_SECONDS = 60;

    private MatchRepository matchRepository;
    private ApiService apiService;
    private InviteUsersAdapter adapter;
    private ProgressBar inviteLoading;
    private View inviteTimerLayout;
    private TextView tvInviteTimer, tvInviteLabel, tvEmptyState;
    private Button btnCancelInvite;
    /**
     * Null when the caller gave no category; passed to sendInvite unchanged.
     */
    private Integer catId;

    /**
     * All delayed work and, through this handler, every repost runs on the main thread, so the
     * runnables and callbacks share the fields below without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private Runnable statusRunnable;
    private Runnable timerRunnable;
    /**
     * -1 means no invitation is out; the checks below treat any value of zero or less as none.
     */
    private int pendingInvitationId = -1;
    /**
     * Counted down once a second by timerRunnable.
     */
    private int secondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.invite_players);
        }

        int requestedCatId = getIntent().getIntExtra("cat_id", -1);
        // A missing extra reads as -1 and so also becomes null.
        catId = requestedCatId == -1 ? null : requestedCatId;

        apiService = RetrofitClient.getClient(this).create(ApiService.class);
        matchRepository = new MatchRepository(apiService, this);

        EditText etSearchUsers = findViewById(R.id.etSearchUsers);
        RecyclerView inviteUserList = findViewById(R.id.inviteUserList);
        inviteLoading = findViewById(R.id.inviteLoading);
        inviteTimerLayout = findViewById(R.id.inviteTimerLayout);
        tvInviteTimer = findViewById(R.id.tvInviteTimer);
        tvInviteLabel = findViewById(R.id.tvInviteLabel);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        btnCancelInvite = findViewById(R.id.btnCancelInvite);

        adapter = new InviteUsersAdapter();
        adapter.setOnItemClickListener(this::sendInvite);
        inviteUserList.setLayoutManager(new LinearLayoutManager(this));
        inviteUserList.setAdapter(adapter);

        inviteTimerLayout.setVisibility(View.GONE);
        // With nothing pending, cancelInvite returns early and shows no toast.
        btnCancelInvite.setOnClickListener(v -> cancelInvite(getString(R.string.invite_cancelled)));

        etSearchUsers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing restarts the delay, so only the last text is searched.
                if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
                String query = s.toString().trim();
                searchRunnable = () -> loadUsers(query);
                handler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });

        // Fills the list once with an empty query before any typing.
        loadUsers("");
    }

    private void loadUsers(String query) {
        inviteLoading.setVisibility(View.VISIBLE);
        // Always the first page of 20; each search replaces the whole list through setItems.
        matchRepository.getInviteUsers(query, 1, 20, new MatchRepository.MatchCallback<MatchModels.InviteListResponse>() {
            @Override
            public void onSuccess(MatchModels.InviteListResponse result) {
                inviteLoading.setVisibility(View.GONE);
                adapter.setItems(result.items);
                // The empty-state text follows the adapter count after the new items are set.
                tvEmptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message, int code) {
                inviteLoading.setVisibility(View.GONE);
                // On failure the previous list stays on screen.
                Toast.makeText(InviteUsersActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only one invitation is out at a time: the list is locked until it is answered, cancelled or
     * timed out.
     */
    private void sendInvite(MatchModels.InviteUser user) {
        if (pendingInvitationId > 0) {
            Toast.makeText(this, R.string.invite_already_sent, Toast.LENGTH_SHORT).show();
            return;
        }
        // The list is locked while the request is out, even though pendingInvitationId is still
        // -1; the error path unlocks it.
        adapter.setEnabled(false);
        inviteLoading.setVisibility(View.VISIBLE);
        matchRepository.sendInvite(user.id, catId, new MatchRepository.MatchCallback<MatchModels.SendInviteResponse>() {
            @Override
            public void onSuccess(MatchModels.SendInviteResponse result) {
                inviteLoading.setVisibility(View.GONE);
                pendingInvitationId = result.invitation_id;
                // Kept in preferences as well so it is visible outside this screen; endInvite
                // removes both keys.
                getSharedPreferences("match_prefs", MODE_PRIVATE).edit()
                        .putInt("pending_invitation_id", result.invitation_id)
                        .putInt("pending_invite_to_user", user.id)
                        .apply();
                tvInviteLabel.setText(getString(R.string.invite_sent_waiting));
                inviteTimerLayout.setVisibility(View.VISIBLE);
                // The countdown starts at once, while the first status check waits STATUS_POLL_MS.
                startTimer();
                pollStatus();
            }

            @Override
            public void onError(String message, int code) {
                inviteLoading.setVisibility(View.GONE);
                adapter.setEnabled(true);
                Toast.makeText(InviteUsersActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startTimer() {
        secondsLeft = INVITE_TIMEOUT_SECONDS;
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: secondsLeft 75 shows 01:15, and 0 shows 00:00.
                tvInviteTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", secondsLeft / 60, secondsLeft % 60));
                // The old value is tested before it drops, so 00:00 is drawn and then the
                // invitation is cancelled, 61 ticks after 01:00 appeared.
                if (secondsLeft-- <= 0) {
                    cancelInvite(getString(R.string.invite_expired));
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(timerRunnable);
    }

    private void pollStatus() {
        statusRunnable = () -> {
            // The id is captured per run so a reply can be matched to the invitation it asked
            // about.
            int invitationId = pendingInvitationId;
            if (invitationId <= 0) return;
            matchRepository.checkInviteStatus(invitationId, new MatchRepository.MatchCallback<InvitationStatusResponse>() {
                @Override
                public void onSuccess(InvitationStatusResponse result) {
                    // Drops a reply whose invitation ended or was replaced while the request was
                    // out.
                    if (invitationId != pendingInvitationId) return;
                    // An accepted status without a positive match_id falls through to the last
                    // branch and is polled again.
                    if ("accepted".equals(result.invitation_status) && result.match_id > 0) {
                        // Ending first resets pendingInvitationId, so the onDestroy that follows
                        // finish() does not withdraw an accepted invitation.
                        endInvite();
                        Toast.makeText(InviteUsersActivity.this, R.string.invite_accepted_starting_match, Toast.LENGTH_SHORT).show();
                        Intent gameIntent = new Intent(InviteUsersActivity.this, MatchGameActivity.class);
                        gameIntent.putExtra("match_id", result.match_id);
                        startActivity(gameIntent);
                        finish();
                    } else if ("declined".equals(result.invitation_status)) {
                        endInvite();
                        Toast.makeText(InviteUsersActivity.this, "دعوت شما رد شد", Toast.LENGTH_LONG).show();
                    } else if ("expired".equals(result.invitation_status) || "cancelled".equals(result.invitation_status)) {
                        endInvite();
                        Toast.makeText(InviteUsersActivity.this, R.string.invite_expired, Toast.LENGTH_LONG).show();
                    } else {
                        // Any other status, such as one still waiting, schedules the next check;
                        // the poll continues only through these reposts.
                        handler.postDelayed(statusRunnable, STATUS_POLL_MS);
                    }
                }

                @Override
                public void onError(String message, int code) {
                    // Failed checks are retried at the same pace while the invitation is still the
                    // current one.
                    if (invitationId == pendingInvitationId) handler.postDelayed(statusRunnable, STATUS_POLL_MS);
                }
            });
        };
        handler.postDelayed(statusRunnable, STATUS_POLL_MS);
    }

    /**
     * Withdraws the pending invitation on the server and shows why.
     */
    private void cancelInvite(String reason) {
        // Read before endInvite sets it back to -1.
        int invitationId = pendingInvitationId;
        if (invitationId <= 0) return;
        // Local state is cleared before the server call, and the call's result is ignored either
        // way.
        endInvite();
        apiService.cancelMatchInvite(invitationId).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(@NonNull Call<Map<String, Object>> call, @NonNull Response<Map<String, Object>> response) {
            }

            @Override
            public void onFailure(@NonNull Call<Map<String, Object>> call, @NonNull Throwable t) {
            }
        });
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    /**
     * Local cleanup only; it makes no server request.
     */
    private void endInvite() {
        pendingInvitationId = -1;
        if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
        if (statusRunnable != null) handler.removeCallbacks(statusRunnable);
        getSharedPreferences("match_prefs", MODE_PRIVATE).edit()
                .remove("pending_invitation_id").remove("pending_invite_to_user").apply();
        inviteTimerLayout.setVisibility(View.GONE);
        adapter.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
        // Leaving the screen for good withdraws a pending invitation, while a configuration change
        // such as a rotation skips this.
        if (pendingInvitationId > 0 && !isChangingConfigurations()) {
            cancelInvite(getString(R.string.invite_cancelled));
        }
        super.onDestroy();
    }
}
