/*
 * Shows the user's challenge history as a paged list filtered by a Jalali date range, with report
 * and challenge totals above it. onCreate builds the toolbar, views, list, view model and
 * observers, then asks for page 1 with no dates. Results come back through LiveData observers, not
 * return values. The fromDate and toDate strings set by the two pickers are reused by every later
 * load, whether it comes from the reload button, swipe-to-refresh, scrolling or the error dialog's
 * retry. Two flags coordinate the UI: isInitialLoading limits the refresh spinner to first-page
 * loads, and isLoading blocks further page requests until data or an error arrives.
 */
package ir.selterex.beyteshekasteh;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.selterex.beyteshekasteh.data.PoemHistoryAdapter;
import ir.selterex.beyteshekasteh.model.PoemHistoryViewModel;
import ir.selterex.beyteshekasteh.model.ViewModelFactoryPoemHistory;
import ir.selterex.beyteshekasteh.persianDate.CustomJalaliDatePicker;
import ir.selterex.beyteshekasteh.persianDate.DateConverter;
import ir.selterex.beyteshekasteh.persianDate.JalaliConverter;
import ir.selterex.beyteshekasteh.persianDate.JalaliDate;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.PoemHistoryRepository;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.Locale;

public class PoemHistoryActivity extends BaseActivity {
    private TextView txtReportCount;
    private TextView txt_total_challenges;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PoemHistoryAdapter adapter;
    private PoemHistoryViewModel viewModel;

    private TextView txtDateFrom, txtDateTo;
    /**
     * Dates last chosen in each picker, so reopening a picker starts from the previous choice.
     */
    JalaliDate initJDate1;
    JalaliDate initJDate2;

    /**
     * True while a first-page load is pending; the data observer clears it when a page-1 response
     * arrives.
     */
    private boolean isInitialLoading = true;
    /**
     * Set by the scroll listener when it requests the next page and cleared by the data and error
     * observers, so one scroll burst cannot fire several requests.
     */
    private boolean isLoading = false;

    /**
     * Gregorian date strings from DateConverter, null until a picker is used, so loads made before
     * any pick send null bounds.
     */
    String fromDate=null;
    String toDate=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_history);

        // Setup edge-to-edge
        UtilityMethods.setupEdgeToEdge(this,
                ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this));

        // Order matters: setupObservers needs the adapter from setupRecyclerView and the viewModel
        // from setupViewModel. The reload button set up in initViews touches viewModel only when
        // clicked, so it can run first.
        setupToolbar();
        initViews();
        setupRecyclerView();
        setupViewModel();
        setupObservers();
        setupSwipeToRefresh();
        setupScrollListener();

        // Load initial data
        viewModel.loadPoemHistory(1, null, null, 0, PoemHistoryActivity.this);

    }


    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.my_challenges);
        }
    }

    private void initViews() {
        txtReportCount = findViewById(R.id.txtReportCount);
        txt_total_challenges = findViewById(R.id.txtChallengeCount);
        recyclerView = findViewById(R.id.recyclerHistory);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        txtDateFrom = findViewById(R.id.txtDateFrom);
        txtDateTo = findViewById(R.id.txtDateTo);
        ImageButton reload_history_btn = findViewById(R.id.reload_history);
        // Earliest date both pickers allow; today's Jalali date is the latest.
        JalaliDate initJDate = new JalaliDate(1404,7,2);
        int[] today = JalaliConverter.getTodayJalaliDate();
        JalaliDate lastValidJDate = new JalaliDate(today[0],today[1],today[2]);

        // On a fresh activity both fields are null, so each range bound starts at today.
        if (initJDate1 == null) {
            initJDate1 = new JalaliDate(today[0], today[1], today[2]);
        }
        if (initJDate2 == null) {
            // Both bounds start as the same object; a later pick replaces the field rather than
            // changing it.
            initJDate2 = initJDate1;
        }

        CustomJalaliDatePicker picker1 = new CustomJalaliDatePicker(this).setInitialDate(initJDate1).setMinDate(initJDate).setMaxDate(lastValidJDate)
                .setOnDateSetListener(selectedDate -> {
                    this.initJDate1 = selectedDate;
                    // Choosing the start date only stores it. The new range is applied when the
                    // end date is chosen or the reload button is pressed.
                    fromDate = DateConverter.formatDate(JalaliConverter.jalaliToGregorian(selectedDate.year, selectedDate.month, selectedDate.day));
                    txtDateFrom.setText(selectedDate.getFormatedDate());
                });

        CustomJalaliDatePicker picker2 = new CustomJalaliDatePicker(this).setInitialDate(initJDate2).setMinDate(initJDate).setMaxDate(lastValidJDate)
                .setOnDateSetListener(selectedDate -> {
                    this.initJDate2 = selectedDate;
                    toDate = DateConverter.formatDate(JalaliConverter.jalaliToGregorian(selectedDate.year, selectedDate.month, selectedDate.day));
                    txtDateTo.setText(selectedDate.getFormatedDate());
                    // Picking the end date reloads through the button's listener, so it follows
                    // the same reset path as a manual reload.
                    reload_history_btn.performClick();
                });

        txtDateFrom.setOnClickListener(v -> {
            // The picker object is reused, so the stored date is applied again before every show.
            picker1.setInitialDate(initJDate1);  // Ensure correct date is selected
            picker1.show();
        });
        txtDateTo.setOnClickListener(v -> {
            picker2.setInitialDate(initJDate2);  // Ensure correct date is selected
            picker2.show();
        });

        // reload history when user change the history date range!
        reload_history_btn.setOnClickListener(v -> {
            // A reload restarts from page 1: the flag turns on the spinner and makes the page-1
            // response clear the old rows before new ones are added.
            isInitialLoading = true;
            viewModel.resetPagination();
            viewModel.loadPoemHistory(1, fromDate, toDate, 0, PoemHistoryActivity.this);
        });


        // Adjust padding for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Bottom padding keeps the last row clear of the navigation bar in edge-to-edge mode.
            v.setPadding(0, 0, 0, systemBars.bottom);
            return insets;
        });
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PoemHistoryAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupViewModel() {
        ApiService apiService = RetrofitClient.getClient(PoemHistoryActivity.this).create(ApiService.class);
        PoemHistoryRepository repository = new PoemHistoryRepository(apiService);

        ViewModelProvider.Factory factory = new ViewModelFactoryPoemHistory(repository);
        // The factory injects the repository; ViewModelProvider keeps one PoemHistoryViewModel per
        // activity owner across configuration changes.
        viewModel = new ViewModelProvider(this, factory).get(PoemHistoryViewModel.class);
    }

    private void setupObservers() {
        // Loading state
        viewModel.getLoadingLiveData().observe(this, isLoading -> {
            // The spinner shows only for first-page loads; later pages show the adapter's footer
            // instead.
            swipeRefreshLayout.setRefreshing(isLoading && isInitialLoading);
        });

        // Poem history data
        viewModel.getPoemHistoryLiveData().observe(this, response -> {
            adapter.hideLoading();
            PoemHistoryActivity.this.isLoading = false;

            // A page-1 response replaces the list; any other page is appended to it.
            if (response.current_page == 1) {
                adapter.clear();
                isInitialLoading = false;
            }

            adapter.addItems(response.data);

            // Totals use the locale's grouping separator, e.g. 12345 becomes "12,345" in an
            // English locale.
            String reports = getString(R.string.reports, String.format(Locale.getDefault(), "%,d", response.current_user_score.reportCount));
            txtReportCount.setText(reports);

            String chall_count = getString(R.string.total_challenges, String.format(Locale.getDefault(), "%,d", response.current_user_score.challengeCount));
            txt_total_challenges.setText(chall_count);


        });

        // Error state
        viewModel.getErrorLiveData().observe(this, error -> {
            adapter.hideLoading();
            PoemHistoryActivity.this.isLoading = false;

            // Retry asks again for viewModel.getCurrentPage() with the current date range; Back
            // closes the activity.
            CustomDialogHelper.showCustomErrorDialog(
                    PoemHistoryActivity.this,
                    0,
                    getString(R.string.error_retrieving_data),
                    error,
                    getString(R.string.retry),
                    () -> viewModel.loadPoemHistory(viewModel.getCurrentPage(), fromDate, toDate, 0, PoemHistoryActivity.this),
                    R.drawable.ic_refresh,
                    getString(R.string.back),
                    () ->PoemHistoryActivity.this.finish(),
                    R.drawable.ic_cancel2,
                    false,
                    0L
            );
        });
    }

    private void setupSwipeToRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isInitialLoading = true;
            viewModel.resetPagination();
            viewModel.loadPoemHistory(1, fromDate, toDate, 0, PoemHistoryActivity.this);
        });
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and only when no request is pending and the view
                // model reports more pages.
                if (dy > 0 && !isLoading && !viewModel.isLastPage()) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // Triggers one row before the end: with 10 rows visible from position 30
                        // and 41 items in total, 10 + 30 = 40 >= 40, so the next page is
                        // requested.
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1) {
                            isLoading = true;
                            adapter.showLoading();
                            viewModel.loadPoemHistory(viewModel.getCurrentPage() + 1, fromDate, toDate, 0, PoemHistoryActivity.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
