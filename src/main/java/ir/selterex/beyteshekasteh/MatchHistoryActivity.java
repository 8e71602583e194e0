/*
 * Shows the user's paged match history in a list backed by MatchHistoryViewModel. onCreate wires
 * the toolbar, views, adapter, view model and observers, then requests page 1; list data, loading
 * state, errors and the total count all arrive through LiveData. Scrolling near the end requests
 * the next page, while swipe-to-refresh and the error dialog's retry reset pagination and load
 * page 1 again. The isLoading and isInitialLoading flags decide whether a request may start and
 * which spinner shows.
 */
package ir.selterex.beyteshekasteh;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.selterex.beyteshekasteh.match.MatchHistoryAdapter;
import ir.selterex.beyteshekasteh.match.MatchHistoryRepository;
import ir.selterex.beyteshekasteh.match.MatchHistoryViewModel;
import ir.selterex.beyteshekasteh.match.ViewModelFactoryMatchHistory;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.Locale;

public class MatchHistoryActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private MatchHistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private MatchHistoryViewModel viewModel;
    private Toolbar toolbar;

    // State variables
    private boolean isLoading = false;
    private boolean isInitialLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_history);

        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color), UtilityMethods.getLightModeStatus(MatchHistoryActivity.this));

        setupToolbar();
        initViews();
        setupRecyclerView();
        // The observers and the first load use the view model, so setupViewModel must run before
        // them.
        setupViewModel();
        setupObservers();
        setupSwipeToRefresh();
        setupScrollListener();

        viewModel.loadMatchHistory(1, MatchHistoryActivity.this);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.match_history); // عنوان اولیه بدون تعداد
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);
    }


    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MatchHistoryAdapter(); // بدون listener
        recyclerView.setAdapter(adapter);
    }

    private void setupViewModel() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        ViewModelFactoryMatchHistory factory = new ViewModelFactoryMatchHistory(
                new MatchHistoryRepository(apiService)
        );
        // The factory hands the repository to the view model; ViewModelProvider keeps the same
        // instance across configuration changes of this activity.
        viewModel = new ViewModelProvider(this, factory).get(MatchHistoryViewModel.class);

        viewModel.getTotalCountLiveData().observe(this, this::updateToolbarTitle);
    }

    /**
     * With a count of 1234 and a locale that groups with commas, the title becomes "title
     * (1,234)"; a count of 0 or less leaves the plain title.
     */
    private void updateToolbarTitle(int totalCount) {
        if (toolbar != null) {
            String title = getString(R.string.match_history);
            String newTitle = totalCount > 0
                    ? String.format(Locale.getDefault(), "%s (%,d)", title, totalCount)
                    : title;

            toolbar.setTitle(newTitle);
        }
    }

    private void setupObservers() {
        // 1. Global Loading Observer
        viewModel.getLoadingLiveData().observe(this, isLoading -> {
            // The full progress bar shows only for a first-page load, otherwise the swipe spinner
            // shows; any finished load hides both.
            if (isLoading) {
                if (isInitialLoading) {
                    progressBar.setVisibility(android.view.View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(isLoading && !isInitialLoading);
            } else {
                progressBar.setVisibility(android.view.View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // 2. Data Observer
        viewModel.getHistoryLiveData().observe(this, newItems -> {
            // Clears the footer loader and the isLoading guard so scrolling can request the next
            // page again.
            adapter.hideLoading();
            this.isLoading = false;

            if (isInitialLoading) {
                // Initial load complete
                isInitialLoading = false;
            }

            // The adapter is given the whole list the view model publishes each time.
            adapter.setItems(newItems);
        });

        // 3. Error Observer
        viewModel.getErrorLiveData().observe(this, errorMessage -> {
            adapter.hideLoading();
            this.isLoading = false;
            progressBar.setVisibility(android.view.View.GONE);

            // The dialog offers retry, which starts over from page 1, or back, which closes the
            // screen.
            CustomDialogHelper.showCustomErrorDialog(
                    MatchHistoryActivity.this,
                    0,
                    getString(R.string.error_retrieving_data),
                    errorMessage,
                    getString(R.string.retry),
                    () -> {
                        isInitialLoading = true;
                        viewModel.resetPagination();
                        viewModel.loadMatchHistory(1, MatchHistoryActivity.this);
                    },
                    R.drawable.ic_refresh,
                    getString(R.string.back),
                    () -> {
                        finish();
                    },
                    R.drawable.ic_cancel2,
                    false,
                    0L
            );
        });
    }

    private void setupSwipeToRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A refresh counts as an initial load and clears paging state before asking for page
            // 1.
            isInitialLoading = true;
            viewModel.resetPagination();
            viewModel.loadMatchHistory(1, MatchHistoryActivity.this);
        });
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll with no request pending and pages left can trigger a
                // load.
                if (dy > 0 && !isLoading && !viewModel.isLastPage()) {
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        // Fires once the last visible row reaches the second-last item: with 8
                        // rows visible from position 12 and 21 items, 8 + 12 = 20 >= 20, so page
                        // getCurrentPage() + 1 is requested.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                            // Load more items
                            isLoading = true;
                            adapter.showLoading(); // First show loading in UI
                            viewModel.loadMatchHistory(
                                    viewModel.getCurrentPage() + 1,
                                    MatchHistoryActivity.this
                            ); // Then start network request
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
