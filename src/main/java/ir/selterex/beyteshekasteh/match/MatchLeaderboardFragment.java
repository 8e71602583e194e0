/*
 * Shows a paged match leaderboard, with the current user's rank and win/loss totals above it, plus
 * a debounced search that turns paging off. onViewCreated sets up the list, pull-to-refresh and
 * repository, then loads page 1. Scrolling near the end asks for the next page, while search() and
 * refresh() start again from page 1. Every path goes through loadData, which shares isLoading,
 * hasMore, currentPage and currentSearchQuery with the scroll listener and the reply callbacks, so
 * only one request is pending and later pages are fetched only while no search text is set.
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
import ir.selterex.beyteshekasteh.leaderboard.MatchLeaderboardAdapter;
import ir.selterex.beyteshekasteh.leaderboard.MatchLeaderboardRepository;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import java.util.Locale;

public class MatchLeaderboardFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MatchLeaderboardAdapter adapter;
    private MatchLeaderboardRepository repository;

    /**
     * Header views that updateUserStats fills after each reply that carries a leaderboard.
     */
    private TextView txtRank, txtTotalMatches, txtWins, txtLosses, txtDraws, txtWinRate;

    /**
     * Next page to request; a reply with items sets it to page + 1, so after page 2 loads it is 3.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    /**
     * Stays true only while there is no search and the last reply held a full page of 20 rows; a
     * shorter page stops scroll loading.
     */
    private boolean hasMore = true;
    /**
     * Trimmed text from search(); when it is non-empty, the scroll listener, loadMoreData and the
     * hasMore rule all stop paging.
     */
    private String currentSearchQuery = "";
    private Runnable searchRunnable;
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread, where the views and
     * flags are used.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_match_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // مقداردهی ویوها
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        txtRank = view.findViewById(R.id.txtRank);
        txtTotalMatches = view.findViewById(R.id.txtTotalMatches);
        txtWins = view.findViewById(R.id.txtWins);
        txtLosses = view.findViewById(R.id.txtLosses);
        txtDraws = view.findViewById(R.id.txtDraws);
        txtWinRate = view.findViewById(R.id.txtWinRate);

        // Stops before setup, so the adapter and repository stay null and no load starts.
        if (recyclerView == null) {
            Toast.makeText(requireContext(), "خطا در بارگذاری لیست", Toast.LENGTH_SHORT).show();
            return;
        }

        setupRecyclerView();
        setupSwipeRefresh();
        setupRepository();

        // The first load uses the current query, which is empty on first creation.
        loadData(1, false);
    }

    private void setupRecyclerView() {
        if (recyclerView == null) return;

        adapter = new MatchLeaderboardAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !isLoading && hasMore && currentSearchQuery.isEmpty()) {
                    // Loads early, before the bottom is reached: with 20 items, 8 visible from
                    // index 7 gives 8 + 7 = 15 >= 20 - 5, so the next page is requested.
                    if ((layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition())
                            >= (layoutManager.getItemCount() - 5)) {
                        loadMoreData();
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        if (swipeRefreshLayout == null) return;

        // A swipe calls refresh, which either reloads the paged list or reruns the current search.
        swipeRefreshLayout.setOnRefreshListener(() -> refresh());
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    private void setupRepository() {
        ApiService apiService = RetrofitClient.getClient(requireContext()).create(ApiService.class);
        repository = new MatchLeaderboardRepository(apiService, requireContext());
    }

    private void loadData(int page, boolean isSearchUpdate) {
        // Only one request runs at a time; a scroll or refresh that arrives while a load is
        // pending is dropped, not queued, and a search runs when that load's reply arrives.
        if (isLoading) return;

        isLoading = true;
        // Shows the spinner for loads not started by a swipe, since a swipe already shows it.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Snapshot of the query sent with this request; both callbacks compare it with
        // currentSearchQuery to see whether the text changed meanwhile.
        String searchQuery = currentSearchQuery;
        // The page size of 20 must match the 20 in the hasMore test below.
        repository.fetchMatchLeaderboard(page, 20, currentSearchQuery,
                new MatchLeaderboardRepository.MatchLeaderboardCallback() {
                    @Override
                    public void onSuccess(MatchLeaderboardResponse response) {
                        // A reply that arrives after the fragment is detached is ignored, because
                        // requireContext would throw.
                        if (!isAdded()) return;
                        isLoading = false;
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                        if (response != null && response.leaderboard != null) {
                            // Page 1 replaces the list (first load, refresh or search), while
                            // later pages append to it.
                            if (page == 1) {
                                adapter.setItems(response.leaderboard);
                            } else {
                                adapter.addItems(response.leaderboard);
                            }

                            updateUserStats(response.current_user_rank, response.current_user_stats);
                            // With no search, 20 rows keep paging on and 13 rows end it; any
                            // search text ends it whatever the count.
                            hasMore = currentSearchQuery.isEmpty() && response.leaderboard.size() == 20;
                            currentPage = page + 1;
                        } else {
                            // A reply without a leaderboard empties the list on page 1 and stops
                            // paging.
                            if (page == 1) adapter.clear();
                            hasMore = false;
                        }
                        // A search typed while this page loaded was dropped above; it runs now.
                        if (!searchQuery.equals(currentSearchQuery)) performSearch();
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (!isAdded()) return;
                        isLoading = false;
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                        // During a search, a 404 is treated as no matches: the list is cleared.
                        // Other errors show the given message and leave the list as it was.
                        if (code == 404 && !currentSearchQuery.isEmpty()) {
                            adapter.clear();
                            Toast.makeText(requireContext(), "نتیجه\u200cای برای جستجوی شما یافت نشد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        if (!searchQuery.equals(currentSearchQuery)) performSearch();
                    }
                });
    }

    private void loadMoreData() {
        // Repeats the scroll listener's test, so search results never get a page appended.
        if (!currentSearchQuery.isEmpty()) return;
        loadData(currentPage, false);
    }

    private void updateUserStats(Integer rank, MatchLeaderboardResponse.CurrentUserStats stats) {
        // Formatting with the default locale makes the digits follow the device; "%,d" below also
        // groups thousands, so 12345 becomes "12,345" in an English locale.
        txtRank.setText(getString(R.string.rank_label, String.format(Locale.getDefault(), "%d", rank)));

        if (stats != null) {
            txtTotalMatches.setText(getString(R.string.matches_label, String.format(Locale.getDefault(), "%,d", stats.total_matches)));
            txtWins.setText(getString(R.string.wins_label, String.format(Locale.getDefault(), "%,d", stats.wins)));
            txtLosses.setText(getString(R.string.losses_label, String.format(Locale.getDefault(), "%,d", stats.losses)));
            txtDraws.setText(getString(R.string.draws_label, String.format(Locale.getDefault(), "%,d", stats.draws)));
            txtWinRate.setText(getString(R.string.win_rate_percent, stats.win_rate));
        } else {
            txtTotalMatches.setText(getString(R.string.matches_label, "0"));
            txtWins.setText(getString(R.string.wins_label, "0"));
            txtLosses.setText(getString(R.string.losses_label, "0"));
            txtDraws.setText(getString(R.string.draws_label, "0"));
            txtWinRate.setText(getString(R.string.win_rate_label, 0.0));
        }
    }

    // ==================== SEARCH ====================
    public void search(String query) {
        // Debounce: each call cancels the pending search, so typing "ab" and then "abc" within 500
        // ms runs only one search, for "abc".
        if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
        // The query is stored at once, so scroll paging stops before the delayed search runs.
        currentSearchQuery = query != null ? query.trim() : "";

        searchRunnable = () -> {
            // The view can be gone by the end of the 500 ms delay, so the search is skipped then.
            if (isAdded() && getView() != null) performSearch();
        };
        searchHandler.postDelayed(searchRunnable, 500);
    }

    private void performSearch() {
        currentPage = 1;
        // Paging stays off until the reply sets hasMore again; if a load is pending, loadData
        // drops this call.
        hasMore = false;
        loadData(1, true);
    }

    public void refresh() {
        // Without search text, a refresh turns paging back on and reloads from page 1.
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
        // Removes a pending debounced search so that it cannot run after the view is gone.
        if (searchHandler != null && searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
        if (repository != null) repository.cancelSearch();
        // The cancelled request answers nothing, so the flag it set is cleared here.
        isLoading = false;
    }
}
