/*
 * Shows the player's match statistics and live online and waiting counts, and runs an automatic
 * opponent search. Counts first come from values cached by MyApplication, then from listeners
 * registered on InvitePollService that post updates to the UI thread. Auto search joins a match
 * through MatchRepository and starts the game at once if the reply status is "matched"; otherwise
 * it polls the match status every two seconds until the match is found or the search is cancelled.
 * The fields isSearching, matchId, searchHandler and searchRunnable tie the join, polling and
 * cancel steps together. The game's result is passed back to the caller, and stats reload in
 * onStart when flagged.
 */
package ir.selterex.beyteshekasteh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import ir.selterex.beyteshekasteh.match.InviteUsersActivity;
import ir.selterex.beyteshekasteh.match.MatchGameActivity;
import ir.selterex.beyteshekasteh.match.MatchRepository;
import ir.selterex.beyteshekasteh.match.MatchStatsResponse;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.MyApplication;

import java.util.Map;

public class MatchActivity extends BaseActivity {

    /**
     * Created in onCreate from a Retrofit ApiService; every stats, join, status and cancel call
     * goes through it.
     */
    private MatchRepository matchRepository;

    private TextView tvOnlineCount, tvWaitingCount, tvTotalMatches, tvWins, tvLosses, tvDraws;

    private Button btnFindOpponent, btnAutoSearch, btnMatchHistory;

    private ProgressBar progressAutoSearch,progressBar_stats;

    /**
     * Category to search in; null when the launching intent carried no cat_id, and sent on again
     * as -1 to InviteUsersActivity in that case.
     */
    private Integer requestedCatId = null;

    /**
     * Main-looper handler and, below, the polling runnable it posts, kept so cancelAutoSearch can
     * remove a queued poll; both stay null until the first wait for a match.
     */
    private Handler searchHandler;

    private Runnable searchRunnable;

    /**
     * True from the tap that starts a search until a cancel, error or match; the callbacks check
     * it so replies that arrive after a cancel do nothing.
     */
    private boolean isSearching = false;

    /**
     * Server id of the match joined by auto search, or -1 when none is pending; only a positive
     * value is cancelled on the server by cancelAutoSearch.
     */
    private int matchId = -1;

    public boolean isSearching() {
        return isSearching;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.match_title);

        }


        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        matchRepository = new MatchRepository(apiService, MatchActivity.this);

        // شروع مقدار دهی به ویوها
        tvOnlineCount = findViewById(R.id.tvOnlineCount);
        tvWaitingCount = findViewById(R.id.tvWaitingCount);
        tvTotalMatches = findViewById(R.id.tvTotalMatches);
        tvWins = findViewById(R.id.tvWins);
        tvLosses = findViewById(R.id.tvLosses);
        tvDraws = findViewById(R.id.tvDraws);

        btnFindOpponent = findViewById(R.id.btnFindOpponent);
        btnAutoSearch = findViewById(R.id.btnAutoSearch);
        btnMatchHistory = findViewById(R.id.btnMatchHistory);

        progressAutoSearch = findViewById(R.id.progressAutoSearch);
        progressBar_stats = findViewById(R.id.progressBar_stats);

        // دریافت cat_id
        Intent intent = getIntent();
        // getIntExtra returns -1 when the extra is missing, so -1 is read as no category; a real
        // cat_id of -1 would be read the same way.
        requestedCatId = intent.getIntExtra("cat_id", -1);
        if (requestedCatId == -1) {
            requestedCatId = null;
        }

        // Cached values show at once, before the poll listeners deliver fresh totals.
        int onlineCounts = MyApplication.getInstance().getOnlineUsersCount();
        int waitingCounts = MyApplication.getInstance().getWaitingGamesCount();

        tvOnlineCount.setText(String.valueOf(onlineCounts));
        tvWaitingCount.setText(String.valueOf(waitingCounts));
        setupOnlineCountListener();
        setupWaitingListener();

        // بارگذاری آمار بازیکن
        loadMatchStats();

        // ساخت بازی جدید
        btnFindOpponent.setOnClickListener(v -> {
            try {
                Intent inviteIntent = new Intent(MatchActivity.this, InviteUsersActivity.class);
                inviteIntent.putExtra("cat_id", requestedCatId != null ? requestedCatId : -1);
                startActivity(inviteIntent);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });

        // One button both starts and cancels, chosen by isSearching; its text is switched in
        // startAutoSearch and cancelAutoSearch.
        btnAutoSearch.setOnClickListener(v -> {
            if (!isSearching) {
                startAutoSearch();
            } else {
                cancelAutoSearch();
            }
        });

        btnMatchHistory.setOnClickListener(v -> {
            Intent matchHistory = new Intent(MatchActivity.this, MatchHistoryActivity.class);
            try {
                startActivity(matchHistory);
            } catch (Exception e) {
                Toast.makeText(MatchActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupOnlineCountListener() {
        // The listener replaces any one set before and is removed in onDestroy; updates are
        // applied through runOnUiThread so the view is only touched on the main thread.
        InvitePollService.setOnTotalUsersListener(totalUsers -> {
            // اجرا در UI Thread
            runOnUiThread(() -> {
                // آپدیت تعداد آنلاین در UI
                if (tvOnlineCount != null) {
                    tvOnlineCount.setText(String.valueOf(totalUsers));
                }
            });
        });
    }

    private void setupWaitingListener() {
        // Same pattern as the online counter; onDestroy clears it by passing null.
        InvitePollService.setOnTotalWaitingGamesListener(totalWaitingGames -> {
            // اجرا در UI Thread
            runOnUiThread(() -> {
                // آپدیت تعداد بازی‌های در انتظار در UI
                if (tvWaitingCount != null) {
                    tvWaitingCount.setText(String.valueOf(totalWaitingGames));
                }
            });
        });
    }


    /**
     * Shows an indeterminate spinner, then fills the four counters (total, wins, losses, draws) or
     * toasts the server message; runs at creation and again from onStart when flagged.
     */
    private void loadMatchStats() {
        progressBar_stats.setVisibility(View.VISIBLE);
        progressBar_stats.setIndeterminate(true);
        matchRepository.getUserMatchStats(new MatchRepository.MatchCallback<MatchStatsResponse>() {
            @Override
            public void onSuccess(MatchStatsResponse result) {

                progressBar_stats.setVisibility(View.GONE);
                runOnUiThread(() -> {
                    tvTotalMatches.setText(String.valueOf(result.total_matches));
                    tvWins.setText(String.valueOf(result.wins));
                    tvLosses.setText(String.valueOf(result.losses));
                    tvDraws.setText(String.valueOf(result.draws));
                });
            }

            @Override
            public void onError(String message, int statusCode) {

                progressBar_stats.setVisibility(View.GONE);
                // نمایش پیغام خطا به کاربر
                runOnUiThread(() -> {
                    Toast.makeText(MatchActivity.this, message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * State and button text change before the network call, so a second tap during the join
     * already takes the cancel path.
     */
    private void startAutoSearch() {
        isSearching = true;
        btnAutoSearch.setText(R.string.cancel_search);
        progressAutoSearch.setVisibility(View.VISIBLE);

        // درخواست پیوستن به مسابقه
        matchRepository.joinMatch(requestedCatId, new MatchRepository.MatchCallback<MatchModels.JoinMatchResponse>() {
            @Override
            public void onSuccess(MatchModels.JoinMatchResponse result) {
                matchId = result.match_id;
                // A cancel tapped while the join was on its way calls off the match it made.
                if (!isSearching) {
                    cancelAutoSearch();
                    return;
                }
                // A status of "matched" means an opponent was found by the join itself; any other
                // status leads to polling by match id.
                if ("matched".equals(result.status)) {
                    // تطبیق فوری
                    startMatchGame(matchId);
                } else {
                    // شروع polling برای بررسی وضعیت
                    startPollingForMatch();
                }
            }

            @Override
            public void onError(String message, int statusCode) {
                // Hides the spinner and runs the cancel path so isSearching is false and the
                // button reads auto search again.
                runOnUiThread(() -> {
                    progressAutoSearch.setVisibility(View.GONE);
                    Toast.makeText(MatchActivity.this, message, Toast.LENGTH_SHORT).show();
                    cancelAutoSearch();
                });
            }
        });
    }

    private void startPollingForMatch() {
        // A fresh main-looper handler per search, so every poll and retry runs on the main thread.
        searchHandler = new Handler(Looper.getMainLooper());
        // ایجاد یک Runnable برای درخواست polling
        Runnable[] pollingRunnable = new Runnable[1];
        pollingRunnable[0] = () -> {
            if (!isSearching) return; // اگر جستجو لغو شده، متوقف کن
            matchRepository.getMatchStatus(matchId, new MatchRepository.MatchCallback<MatchModels.MatchStatusResponse>() {
                @Override
                public void onSuccess(MatchModels.MatchStatusResponse result) {
                    // Either "matched" or "in_progress" starts the game; any other status, or an
                    // error, schedules another check 2000 ms later while still searching, so
                    // polling has no retry limit and ends only on a match or a cancel.
                    if ("matched".equals(result.status) || "in_progress".equals(result.status)) {
                        startMatchGame(matchId);
                    } else if (isSearching) {
                        // ادامه polling هر دو ثانیه
                        searchHandler.postDelayed(pollingRunnable[0], 2000); // Polling every 2s
                    }
                }

                @Override
                public void onError(String message, int statusCode) {
                    if (isSearching) {
                        searchHandler.postDelayed(pollingRunnable[0], 2000); // Repeat on error
                    }
                }
            });
        };
        // Stored so cancelAutoSearch can remove a poll that is queued but not yet run; a status
        // request already in flight is stopped by the isSearching checks instead.
        searchRunnable = pollingRunnable[0];
        // شروع اولین polling
        searchHandler.post(pollingRunnable[0]);
    }

    /**
     * Set when a game starts so onStart reloads the stats after returning from it.
     */
    boolean needToUpdate = false;
    private void startMatchGame(int matchId) {
        needToUpdate = true;
        Log.d("startMatchGame", "startMatchGame: "+matchId);
        // Called first so polling stops. The field is cleared before, so the game just found is
        // not cancelled on the server; the id is passed in as a parameter.
        this.matchId = -1;
        cancelAutoSearch();

        Intent gameIntent = new Intent(MatchActivity.this, MatchGameActivity.class);
        gameIntent.putExtra("match_id", matchId);
        gameLauncher.launch(gameIntent);
    }

    /** The game's result (goToStore) is handed on to MainActivity, which opens the store. */
    private final ActivityResultLauncher<Intent> gameLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The game's result code and data are forwarded unchanged as this
                        // activity's own result.
                        setResult(result.getResultCode(), result.getData());
                        // When the game asks for the store, this screen closes at once so its
                        // caller receives that result.
                        if (result.getData() != null && result.getData().getBooleanExtra("goToStore", false)) finish();
                    }
            );
    private void cancelAutoSearch() {
        // Cleared first so queued polls and a join still in flight stop at their isSearching
        // checks.
        isSearching = false;
        progressAutoSearch.setVisibility(View.GONE);
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        // The server cancel is fire-and-forget: both callbacks do nothing, and matchId is reset to
        // -1 right away so a second call does not cancel the same match again.
        if (matchId > 0) {
            matchRepository.cancelMatch(matchId, new MatchRepository.MatchCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    // مسابقه لغو شد
                }

                @Override
                public void onError(String message, int statusCode) {
                    // خطا در لغو مسابقه، اما به‌عنوان UI مهم است که حالت لغو انجام شده باشد
                }
            });
            matchId = -1;
        }

        // Posted through runOnUiThread because this is also reached from repository callbacks.
        runOnUiThread(() -> btnAutoSearch.setText(R.string.auto_search));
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling and cancels any match still pending on the server when the screen goes
        // away.
        cancelAutoSearch();
        // حذف شنونده
        InvitePollService.removeOnTotalUsersListener();
        InvitePollService.setOnTotalWaitingGamesListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("MatchActivity", "onStart Event");
        // Stats reload only when one of the flags is set; both are cleared before the load so the
        // next onStart skips it unless a flag is set again.
        if(!needToUpdate && !needToUpdateStat) return;
        needToUpdate = false;
        needToUpdateStat = false;
        loadMatchStats();
    }
}
