/*
 * Shows a paged leaderboard, 20 rows per request, together with the current user's rank, score,
 * lamp count, challenge count and badge, with scroll-triggered paging, pull-to-refresh and a
 * delayed search. Every request goes through loadData, which the isLoading flag guards. Its
 * callbacks clear the flag, replace or append rows, refresh the stats and work out hasMore and
 * currentPage for the next scroll. A non-empty currentSearchQuery switches the screen into search
 * mode, where only the first page is fetched and scrolling loads nothing more. Setup in
 * onViewCreated must finish before any load, since loadData uses the adapter and repository built
 * there.
 */
package ir.selterex.beyteshekasteh.match;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.leaderboard.LeaderboardAdapter;
import ir.selterex.beyteshekasteh.leaderboard.LeaderboardRepository;
import ir.selterex.beyteshekasteh.model.LeaderboardResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import java.util.Locale;

public class ChallengeLeaderboardFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView txtRank, txtScore, txtLamp, txtTotalChallenges, txtBadge;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LeaderboardAdapter adapter;
    private LeaderboardRepository repository;

    /**
     * Number of the next page to request; set to one past the page of each successful reply.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    /**
     * Cleared when a reply is short, empty or belongs to a search, which stops scroll loading
     * until a browse refresh sets it again.
     */
    private boolean hasMore = true;
    /**
     * Empty means browse mode; any other value is a trimmed search term.
     */
    private String currentSearchQuery = "";
    private Runnable searchRunnable;
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where the views are
     * changed.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        recyclerView = view.findViewById(R.id.recyclerView);
        txtRank = view.findViewById(R.id.txtRank);
        txtScore = view.findViewById(R.id.txtScore);
        txtLamp = view.findViewById(R.id.txtLamp);
        txtTotalChallenges = view.findViewById(R.id.txt_total_challenges);
        txtBadge = view.findViewById(R.id.txt_badge);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // Check if views were found
        if (recyclerView == null) {
            Toast.makeText(requireContext(), "خطا در بارگذاری لیست", Toast.LENGTH_SHORT).show();
            // Returning here skips the adapter, refresh and repository setup as well as the first
            // load.
            return;
        }

        setupRecyclerView();
        setupSwipeRefresh();
        setupRepository();

        // Load initial data
        loadData(1, false);
    }

    private void setupRecyclerView() {
        if (recyclerView == null) return;

        adapter = new LeaderboardAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Setup scroll listener for infinite scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                // onScrolled fires many times per gesture; isLoading keeps those calls from
                // starting one request each.
                if (!isLoading && hasMore && currentSearchQuery.isEmpty()) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Loads once the last visible row is within five of the end, e.g. 6 visible
                    // from position 10 of 20 gives 16 >= 15, so the next page is fetched.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5) {
                        loadMoreData();
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        if (swipeRefreshLayout == null) return;

        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    private void setupRepository() {
        ApiService apiService = RetrofitClient.getClient(requireContext())
                .create(ApiService.class);
        repository = new LeaderboardRepository(apiService, requireContext());
    }

    /**
     * A null score shows zeros and the no-badge text, so stats from an earlier reply are not left
     * on screen.
     */
    private void updateUserStats(LeaderboardResponse.CurrentUserScore userScore) {
        if (userScore != null) {
            // Rank
            txtRank.setText(getString(R.string.rank_label,
                    String.format(Locale.getDefault(), "%,d", userScore.rank)));

            // Score
            txtScore.setText(getString(R.string.score_label,
                    String.format(Locale.getDefault(), "%,d", userScore.score)));

            txtScore.setText(getString(R.string.score_label,
                    String.format(Locale.getDefault(), "%,d", userScore.score)));

            // Lamp count
            txtLamp.setText(getString(R.string.lamp_label,
                    String.format(Locale.getDefault(), "%,d", userScore.lamp_count)));

            // Total challenges
            txtTotalChallenges.setText(getString(R.string.challenges_label,
                    String.format(Locale.getDefault(), "%,d", userScore.challengeCount)));

            // Badge
            String badge = userScore.badge != null ? userScore.badge : getString(R.string.no_badge);
            txtBadge.setText(getString(R.string.badge_label, badge));
        } else {
            // Default values
            txtRank.setText(getString(R.string.rank_label, "0"));
            txtScore.setText(getString(R.string.score_label, "0"));
            txtLamp.setText(getString(R.string.lamp_label, "0"));
            txtTotalChallenges.setText(getString(R.string.challenges_label, "0"));
            txtBadge.setText(getString(R.string.badge_label, getString(R.string.no_badge)));
        }
    }

    private void loadData(int page, boolean isSearch) {
        // Calls that arrive during a request are dropped, not queued. A search fired while a page
        // is loading runs when that page's reply arrives.
        if (isLoading) return;

        isLoading = true;
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Snapshot of the query this request is for; both callbacks compare it with the query
        // current at reply time.
        String searchQuery = currentSearchQuery;

        // The page size 20 here must match the full-page check that sets hasMore.
        repository.fetchLeaderboard(page, 20, searchQuery,
                new LeaderboardRepository.LeaderboardCallback() {
                    @Override
                    public void onSuccess(LeaderboardResponse response) {
                        // The fragment may be detached when the reply arrives. onDestroyView has
                        // then already cleared isLoading, so its next view loads again.
                        if (!isAdded()) return;

                        isLoading = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (response != null && response.data != null) {
                            // Page 1 replaces the list, which covers refresh and a new search;
                            // later pages append.
                            if (page == 1) {
                                adapter.setItems(response.data);
                            } else {
                                adapter.addItems(response.data);
                            }

                            updateUserStats(response.current_user_score);

                            // A browse page of 20 rows keeps paging on, while 13 rows end it;
                            // search replies never turn paging on.
                            hasMore = currentSearchQuery.isEmpty() && response.data.size() == 20;
                            currentPage = page + 1;
                        } else {
                            // An empty reply for a later page keeps the rows already shown.
                            if (page == 1) {
                                adapter.clear();
                            }
                            hasMore = false;
                        }
                        // A search typed while this page loaded was dropped above; it runs now.
                        if (!searchQuery.equals(currentSearchQuery)) performSearch();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded()) return;

                        isLoading = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // During a search a 404 is read as no match, so the list is cleared and a
                        // fixed message is shown; other errors show the repository's message.
                        if (code == 404 && !currentSearchQuery.isEmpty()) {
                            adapter.clear();
                            Toast.makeText(requireContext(), "نتیجه‌ای برای جستجوی شما یافت نشد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        if (!searchQuery.equals(currentSearchQuery)) performSearch();
                    }
                });
    }

    private void loadMoreData() {
        // Search results are a single page, so this only pages in browse mode.
        if (!currentSearchQuery.isEmpty()) return;
        loadData(currentPage, false);
    }

    /**
     * Each call cancels the search still waiting, so of several calls within 500 ms only the last
     * runs. The query is stored at once, which stops scroll paging before the delayed search
     * fires.
     */
    public void search(String query) {
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }

        currentSearchQuery = query != null ? query.trim() : "";

        searchRunnable = () -> {
            // Check if fragment is still attached
            if (isAdded() && getView() != null) {
                performSearch();
            }
        };
        searchHandler.postDelayed(searchRunnable, 500);
    }

    private void performSearch() {
        // Resets paging for a fresh first page. If a load is running, loadData drops this call and
        // the query check in its callbacks starts it again.
        currentPage = 1;
        hasMore = false;
        loadData(1, true);
    }

    public void refresh() {
        // With no search this reloads page 1 and turns paging back on; with a search it reruns
        // that search.
        if (currentSearchQuery.isEmpty()) {
            currentPage = 1;
            hasMore = true;
            loadData(1, false);
        } else {
            performSearch();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clean up handler
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        // Cancel any ongoing API calls
        if (repository != null) {
            repository.cancelSearch();
        }
        // The cancelled request answers nothing, so the flag it set is cleared here.
        isLoading = false;
    }
}
