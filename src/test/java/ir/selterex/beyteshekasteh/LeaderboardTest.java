/*
 * Tests the leaderboard screen with Robolectric against the harness's GameServer. players() seeds
 * 22 users with set scores, openLeaderboard signs the current user in and opens the board, and the
 * helpers find each tab's fragment by tag, wait for a settled list and run a toolbar search. The
 * tests cover paging on scroll, refresh, search and empty results, the match tab's ranking by
 * wins, profile reports, and loads that overlap a search or outlive a fragment's view. Holding the
 * server's monitor in a synchronized block keeps a request unanswered, which is how those overlaps
 * are set up.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import standin.GameServer;
import standin.LeaderboardRoutes;
import standin.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest extends StandInHarness {

    /**
     * Set by players(), which every test calls first.
     */
    private GameServer.User me;

    /** 22 players with falling scores (so page 1 is full and page 2 has 2), and me among them. */
    private void players() {
        for (int i = 1; i <= 21; i++) {
            // Scores fall by 10 from 990 for player 1 to 790 for player 21; ids follow creation
            // order, so player n has id n, which server.user(5) and the report check rely on.
            server.newUser("player" + i + "@example.com", "secret12", "بازیکن " + i).score = 1000 - i * 10;
        }
        me = server.newUser("09121234567", "secret12", "مینا");
        // 905 falls between player 9 at 910 and player 10 at 900, so this user ranks 10th.
        me.score = 905;
    }

    private LeaderboardActivity openLeaderboard() {
        MainActivity main = signedInMain(me);
        click(main.getWindow().getDecorView(), R.id.leaderButton);
        return openStartedFrom(main);
    }

    private static View page(LeaderboardActivity board, int position) {
        // A tab's fragment is found by the tag f plus its position; null until that page exists.
        Fragment fragment = board.getSupportFragmentManager().findFragmentByTag("f" + position);
        return fragment == null ? null : fragment.getView();
    }

    private static RecyclerView list(LeaderboardActivity board, int position) {
        return page(board, position).findViewById(R.id.recyclerView);
    }

    private void waitForRows(LeaderboardActivity board, int position, int count) {
        // Settled means the page exists, its adapter has count items with no pending updates, and
        // its swipe layout is not refreshing.
        waitFor(count + " rows on tab " + position, () -> page(board, position) != null
                && list(board, position).getAdapter().getItemCount() == count && !list(board, position).hasPendingAdapterUpdates()
                && !((SwipeRefreshLayout) page(board, position).findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    private static View row(LeaderboardActivity board, int position, int index) {
        RecyclerView list = list(board, position);
        // Scrolling and idling lets the holder bind before it is read.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void search(LeaderboardActivity board, String query) {
        Toolbar toolbar = board.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // setIconified(false) opens the field before the query is submitted; advance(500) then
        // moves time on by 500 ms before results are checked.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        advance(500);
    }

    private static String number(int value) {
        return String.format(Locale.getDefault(), "%,d", value);
    }

    @Test
    public void scoreLeaderboardPagesOnScrollWithTheUsersOwnRank() {
        players();
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);
        View first = row(board, 0, 0);
        assertEquals("بازیکن 1", text(first, R.id.txtName));
        // Player 1 leads with 990 and shows the cup; the stats header gives rank 10 and score 905.
        assertEquals(board.getString(R.string.score_label, number(990)), text(first, R.id.txtScore));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgCup).getVisibility());
        View stats = page(board, 0);
        assertEquals(board.getString(R.string.rank_label, number(10)), text(stats, R.id.txtRank));
        assertEquals(board.getString(R.string.score_label, number(905)), text(stats, R.id.txtScore));

        // Scrolling to the last row of page 1 loads page 2, adding the last 2 players for 22 rows,
        // with player 21 at index 21.
        list(board, 0).scrollToPosition(19);
        waitForRows(board, 0, 22);
        assertEquals("بازیکن 21", text(row(board, 0, 21), R.id.txtName));
    }

    @Test
    public void refreshReloadsSearchFindsPlayersAndAnEmptyResultClearsTheList() {
        players();
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);

        // A new server score shows only after the refresh item is used: 5000 puts this user first,
        // at rank 1.
        me.score = 5000;
        shadowOf(board).clickMenuItem(R.id.action_refresh);
        waitFor("me on top", () -> text(row(board, 0, 0), R.id.txtName).equals("مینا"));
        assertEquals(board.getString(R.string.rank_label, number(1)), text(page(board, 0), R.id.txtRank));

        // The query matches players 2, 20 and 21, listed by score as 980, 800 and 790.
        search(board, "بازیکن 2");
        waitForRows(board, 0, 3);
        assertEquals("بازیکن 2", text(row(board, 0, 0), R.id.txtName));
        assertEquals("بازیکن 21", text(row(board, 0, 2), R.id.txtName));

        // A query with no match shows a toast and empties the list.
        search(board, "ناشناس");
        waitFor("no results", () -> "نتیجه‌ای برای جستجوی شما یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        waitForRows(board, 0, 0);
    }

    @Test
    public void aSearchTypedWhileAPageLoadsRunsWhenItEnds() {
        players();
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);
        synchronized (server) {   // the refresh is still loading while the search is typed
            shadowOf(board).clickMenuItem(R.id.action_refresh);
            search(board, "بازیکن 2");
        }
        // The search ran after the held refresh ended, leaving its 3 matches rather than the
        // refreshed 20.
        waitForRows(board, 0, 3);

        ((TabLayout) board.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The match tab behaves the same way: a name search typed during its refresh ends with the
        // single match.
        waitForRows(board, 1, 20);
        synchronized (server) {
            shadowOf(board).clickMenuItem(R.id.action_refresh);
            search(board, "مینا");
        }
        waitForRows(board, 1, 1);
    }

    @Test
    public void scoresPageLoadingWhenItsViewGoesLoadsAgainWhenItComesBack() {
        players();
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);
        // Kept so the same fragment can be detached and then attached again.
        Fragment scores = board.getSupportFragmentManager().findFragmentByTag("f0");
        synchronized (server) {   // the reload is answered after the view has gone
            shadowOf(board).clickMenuItem(R.id.action_refresh);
            board.getSupportFragmentManager().beginTransaction().detach(scores).commitNow();
        }
        // requestsTo drops to 0 once the held request is answered, by then with no view to show it
        // in.
        waitFor("the late answer", () -> requestsTo("leaderboard") == 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Reattaching gives the fragment a new view, which must come back with its 20 rows.
        board.getSupportFragmentManager().beginTransaction().attach(scores).commitNow();
        RecyclerView rows = scores.getView().findViewById(R.id.recyclerView);
        waitFor("the reloaded rows", () -> rows.getAdapter().getItemCount() == 20);
    }

    @Test
    public void matchLeaderboardTabRanksByWinsWithTheUsersOwnStats() {
        players();
        // server.user(5) is player 5, who has a score of 950.
        GameServer.User champion = server.user(5);
        champion.extra.put(LeaderboardRoutes.WINS, 7);
        champion.extra.put(LeaderboardRoutes.LOSSES, 1);
        me.extra.put(LeaderboardRoutes.WINS, 3);
        me.extra.put(LeaderboardRoutes.LOSSES, 2);
        me.extra.put(LeaderboardRoutes.DRAWS, 1);
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);

        ((TabLayout) board.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // This tab ranks by wins: player 5 with 7 comes first and this user with 3 second, ahead
        // of players with none.
        waitForRows(board, 1, 20);
        View first = row(board, 1, 0);
        assertEquals("بازیکن 5", text(first, R.id.tvUserName));
        assertEquals(board.getString(R.string.wins_label, number(7)), text(first, R.id.tvWins));
        // Win rate is wins over all matches: 7 of 8 gives 87.5 for player 5, and 3 of 2 + 3 + 1 =
        // 6 gives 50.0 for this user.
        assertEquals(board.getString(R.string.win_rate_percent, 87.5), text(first, R.id.tvWinRate));
        assertEquals("مینا", text(row(board, 1, 1), R.id.tvUserName));
        View stats = page(board, 1);
        // The match tab's rank is formatted with %d, without grouping, unlike the score tab's.
        assertEquals(board.getString(R.string.rank_label, String.format(Locale.getDefault(), "%d", 2)), text(stats, R.id.txtRank));
        assertEquals(board.getString(R.string.matches_label, number(6)), text(stats, R.id.txtTotalMatches));
        assertEquals(board.getString(R.string.draws_label, number(1)), text(stats, R.id.txtDraws));
        assertEquals(board.getString(R.string.win_rate_percent, 50.0), text(stats, R.id.txtWinRate));

        // A search on the match tab leaves the score tab's 20 rows as they were.
        search(board, "مینا");
        waitForRows(board, 1, 1);
        assertEquals(20, list(board, 0).getAdapter().getItemCount());
    }

    @Test
    public void avatarTapOpensThePlayersCardAndReportsThePlayer() {
        players();
        LeaderboardActivity board = openLeaderboard();
        waitForRows(board, 0, 20);

        // Row 2 is player 3 with 970; tapping its avatar opens that player's card dialog.
        row(board, 0, 2).findViewById(R.id.imgAvatar).performClick();
        Dialog card = latestDialog();
        assertTrue(card.isShowing());
        assertEquals("بازیکن 3", text(card.getWindow().getDecorView(), R.id.txtName));
        // Reporting from the card closes it and opens a report dialog.
        click(card.getWindow().getDecorView(), R.id.report_profile);
        assertFalse(card.isShowing());

        View report = latestDialog().getWindow().getDecorView();
        type(report, R.id.editTextDescription, "نام نامناسب");
        click(report, R.id.btnSelectSend);

        waitFor("the accepted report", () -> "گزارش شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        List<ProfileRoutes.Report> reports = server.profiles.reports();
        assertEquals(1, reports.size());
        // The report records this user as reporter and id 3, player 3, as the reported user, and
        // the dialog then closes.
        assertEquals(me.id, reports.get(0).reporterId);
        assertEquals(3, reports.get(0).userId);
        assertEquals("نام نامناسب", reports.get(0).description);
        assertFalse(latestDialog().isShowing());
    }
}
