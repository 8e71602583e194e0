/*
 * Shows two leaderboard tabs in a ViewPager2 linked to a TabLayout, with challenge at position 0
 * and match at position 1. Toolbar search and refresh actions go to whichever tab is visible.
 * Fragments are fetched from the pager adapter by position and cast to their concrete types, so
 * the page order in LeaderboardPagerAdapter must match these casts. A search runs only on submit,
 * and switching tabs clears and collapses an open search box.
 */
package ir.selterex.beyteshekasteh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ir.selterex.beyteshekasteh.leaderboard.LeaderboardPagerAdapter;
import ir.selterex.beyteshekasteh.match.ChallengeLeaderboardFragment;
import ir.selterex.beyteshekasteh.match.MatchLeaderboardFragment;

public class LeaderboardActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private LeaderboardPagerAdapter pagerAdapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private MenuItem refreshMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        setupToolbar();
        setupViewPager();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.leaderboard);
        }
    }

    private void setupViewPager() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        pagerAdapter = new LeaderboardPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // Every position other than 0 gets the match title, so this labelling assumes exactly two
        // pages.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) tab.setText(R.string.challenge_leaderboard);
            else tab.setText(R.string.match_leaderboard);
        }).attach();

        // ایجاد listener برای تغییر تب
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // بستن SearchView هنگام تغییر تب
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_leaderboard, menu);

        // گرفتن منوها
        searchMenuItem = menu.findItem(R.id.action_search);
        refreshMenuItem = menu.findItem(R.id.action_refresh);

        // setupSearchView reads searchMenuItem, so it must run after the menu is inflated and
        // looked up here.
        setupSearchView();
        return true;
    }

    private void setupSearchView() {
        if (searchMenuItem == null) return;

        // Either null check returns early and leaves search disabled instead of failing.
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView == null) return;

        searchView.setQueryHint(getString(R.string.search_player_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // جستجو با Enter
                performSearch(query);
                searchView.clearFocus();
                return true;
            }

            // Returning false leaves text changes to SearchView's default handling. Filtering
            // happens only in onQueryTextSubmit.
            @Override
            public boolean onQueryTextChange(String newText) {
                // نگه داشتن جستجو تا زمان Enter
                return false;
            }
        });

        // Returning false lets SearchView carry out its normal close and collapse.
        searchView.setOnCloseListener(() -> false);
    }

    /**
     * If the adapter has not created the fragment yet, the search quietly does nothing.
     */
    private void performSearch(String query) {
        if (pagerAdapter == null || viewPager == null) return;

        int currentItem = viewPager.getCurrentItem();

        if (currentItem == 0) {
            // تب Challenge
            ChallengeLeaderboardFragment fragment = (ChallengeLeaderboardFragment) pagerAdapter.getFragmentAtPosition(0);
            if (fragment != null) fragment.search(query);
        } else {
            // تب Match
            MatchLeaderboardFragment fragment = (MatchLeaderboardFragment) pagerAdapter.getFragmentAtPosition(1);
            if (fragment != null) fragment.search(query);
        }
    }

    /**
     * Uses the same position lookup as performSearch. The toast appears only when a fragment was
     * found and refreshed.
     */
    private void refreshCurrentFragment() {
        if (pagerAdapter == null || viewPager == null) return;

        int currentItem = viewPager.getCurrentItem();

        if (currentItem == 0) {
            // تب Challenge
            ChallengeLeaderboardFragment fragment = (ChallengeLeaderboardFragment) pagerAdapter.getFragmentAtPosition(0);
            if (fragment != null) {
                fragment.refresh();
                Toast.makeText(this, "در حال بروزرسانی...", Toast.LENGTH_SHORT).show();
            }
        } else {
            // تب Match
            MatchLeaderboardFragment fragment = (MatchLeaderboardFragment) pagerAdapter.getFragmentAtPosition(1);
            if (fragment != null) {
                fragment.refresh();
                Toast.makeText(this, "در حال بروزرسانی...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            refreshCurrentFragment();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // تمیز کردن SearchView
        if (searchView != null) {
            // Clearing the listener after super.onDestroy stops the view from holding this
            // activity through the anonymous listener class.
            searchView.setOnQueryTextListener(null);
        }
    }
}
