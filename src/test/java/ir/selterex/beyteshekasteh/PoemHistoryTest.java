/*
 * Checks the verse-history screen against the game test server: the answered verses, their total
 * and report counts, paging on scroll, a single request when one page is asked for twice, the
 * Jalali date filter, and each row's copy, web and report buttons. playerWhoAnswered first builds
 * server-side history by answering verses through the API. openHistory then opens the screen from
 * the main menu and waits until the expected rows have arrived. The row and pick helpers bring a
 * row on screen or fill the date picker, so the tests can read and press views the way a user
 * would.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.selterex.beyteshekasteh.data.VerseChallenge;
import ir.selterex.beyteshekasteh.model.AnswerCheckRequest;
import ir.selterex.beyteshekasteh.model.PoemHistoryViewModel;
import ir.selterex.beyteshekasteh.persianDate.JalaliConverter;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PoemHistoryTest extends StandInHarness {

    /** A signed-in player who answered {@code count} verses through score/check-answer. */
    private GameServer.User playerWhoAnswered(int count) throws IOException {
        // The user is signed in before the Retrofit client is built, so the calls below are made
        // as this user.
        GameServer.User user = signIn(server.newUser("reader@example.com", "secret12", "رضا"));
        // Set before the loop, so the value is already in place when the first answer is checked.
        user.lampCount = count + 5;
        ApiService api = RetrofitClient.getClient(context).create(ApiService.class);
        for (int i = 0; i < count; i++) {
            // Each pass fetches a fresh verse and answers it with its first option, so every pass
            // adds one row to the server's history.
            VerseChallenge verse = api.getNewVerse(0).execute().body();
            api.checkAnswer(new AnswerCheckRequest(verse.verse_id, verse.challenge_id, verse.options.get(0), (2 * 7 + 13) ^ verse.res_meta)).execute();
        }
        return user;
    }

    /** The history opened from the main menu, once the server's first page is on it. */
    private PoemHistoryActivity openHistory(GameServer.User user, int rows) {
        MainActivity main = signedInMain(user);
        PoemHistoryActivity history = openFromMenu(main, R.id.btn_verse_history);
        // Waiting here means callers can read rows at once, with no loading row or refresh still
        // running.
        waitForRows(history, rows);
        return history;
    }

    private void waitForRows(PoemHistoryActivity history, int rows) {
        RecyclerView list = history.findViewById(R.id.recyclerHistory);
        // The loading row at the end counts in getItemCount (view type 1), so it is not taken for a row.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && !list.hasPendingAdapterUpdates()
                && (rows == 0 || list.getAdapter().getItemViewType(rows - 1) != 1)
                && !((SwipeRefreshLayout) history.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    private static View row(PoemHistoryActivity history, int index) {
        RecyclerView list = history.findViewById(R.id.recyclerHistory);
        // Scrolling first and then idling the main looper lets the RecyclerView bind the holder;
        // otherwise findViewHolderForAdapterPosition would return null for an off-screen row.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Types a Jalali day into the picker that {@code field} opens, and confirms it. */
    private static void pick(PoemHistoryActivity history, int field, int[] day) {
        click(history.getWindow().getDecorView(), field);
        // The picker belongs to the dialog that the click opened, not to the activity's own
        // window.
        View picker = latestDialog().findViewById(R.id.picker_root);
        type(picker, R.id.et_jalali_year, String.valueOf(day[0]));
        type(picker, R.id.et_jalali_month, String.valueOf(day[1]));
        type(picker, R.id.et_jalali_day, String.valueOf(day[2]));
        click(picker, R.id.btn_confirm);
    }

    private static String number(int n) {
        // The same grouped format the screen uses, so the texts compare exactly; under an English
        // locale 21 gives "21" and 1234 gives "1,234".
        return String.format(Locale.getDefault(), "%,d", n);
    }

    @Test
    public void answeredVersesAreListedNewestFirstAndPagedOnScroll() throws IOException {
        // Twenty-one answers is one more than the first page of 20, so the second page holds
        // exactly one row.
        GameServer.User user = playerWhoAnswered(21);
        List<Map<String, Object>> answered = server.verses.history(user.id);
        PoemHistoryActivity history = openHistory(user, 20);
        View screen = history.getWindow().getDecorView();
        assertEquals(history.getString(R.string.total_challenges, number(21)), text(screen, R.id.txtChallengeCount));
        assertEquals(history.getString(R.string.reports, number(0)), text(screen, R.id.txtReportCount));
        // The server lists history in the order the verses were answered, so index 20 is the
        // newest and must be row 0 on screen.
        Map<String, Object> newest = answered.get(20);
        assertEquals(newest.get("verse_full_text") + "\n«" + newest.get("poet_name") + "»", text(row(history, 0), R.id.txtVerse));

        ((RecyclerView) history.findViewById(R.id.recyclerHistory)).scrollBy(0, 100_000);
        waitForRows(history, 21);
        Map<String, Object> oldest = answered.get(0);
        assertEquals(oldest.get("verse_full_text") + "\n«" + oldest.get("poet_name") + "»", text(row(history, 20), R.id.txtVerse));
        // The index shown is the position plus one: row 20 shows 21.
        assertEquals(number(21), text(row(history, 20), R.id.txtIndex));
    }

    @Test
    public void aPageAskedForTwiceInOneTurnIsAskedOnce() throws IOException {
        PoemHistoryActivity history = openHistory(playerWhoAnswered(21), 20);
        PoemHistoryViewModel model = new ViewModelProvider(history).get(PoemHistoryViewModel.class);
        // Holding the server's lock keeps the first request unanswered, so the second call is made
        // while the first is still in flight; a count of 1 shows the model dropped the duplicate.
        synchronized (server) {   // the server answers once both calls are made
            model.loadPoemHistory(2, null, null, 0, history);
            model.loadPoemHistory(2, null, null, 0, history);
            assertEquals(1, requestsTo("get-my-challenges"));
        }
        // Runs after the lock is released, so the single pending answer can arrive and add the
        // 21st row.
        waitForRows(history, 21);
    }

    @Test
    public void theJalaliRangePickedIsTheDaysTheServerLists() throws IOException {
        PoemHistoryActivity history = openHistory(playerWhoAnswered(2), 2);
        int[] today = JalaliConverter.getTodayJalaliDate();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar.MONTH counts from zero, hence the +1 before the Jalali conversion.
        int[] yesterday = JalaliConverter.gregorianToJalali(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));

        pick(history, R.id.txtDateFrom, new int[]{1404, 7, 1});    // before the earliest day: refused
        assertTrue(latestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تاریخ باید بین 1404/07/02 و"));
        latestDialog().dismiss();

        // 1404/07/02 is the lower bound that the refusal toast names, so it is accepted.
        pick(history, R.id.txtDateFrom, new int[]{1404, 7, 2});
        // Both answers were made today, so a range that ends yesterday lists none of them.
        pick(history, R.id.txtDateTo, yesterday);
        waitForRows(history, 0);
        // Locale.US keeps the digits Latin, so the expected text is zero-padded yyyy/MM/dd.
        assertEquals(String.format(Locale.US, "%04d/%02d/%02d", yesterday[0], yesterday[1], yesterday[2]),
                text(history.getWindow().getDecorView(), R.id.txtDateTo));

        // Moving the end of the range to today brings both answers back.
        pick(history, R.id.txtDateTo, today);
        waitForRows(history, 2);
    }

    @Test
    public void aRowsVerseIsCopiedReportedAndOpenedOnTheWeb() throws IOException {
        GameServer.User user = playerWhoAnswered(1);
        Map<String, Object> answered = server.verses.history(user.id).get(0);
        PoemHistoryActivity history = openHistory(user, 1);
        View row = row(history, 0);

        click(row, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the row's verse text, poet line included, on the clipboard
        // unchanged.
        assertEquals(text(row, R.id.txtVerse), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(row, R.id.btnViewPoem);
        Intent web = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(answered.get("poem_url"), web.getDataString());

        click(row, R.id.reportVerse);
        // getRootView reaches the whole report dialog, so the typing and the send button are found
        // in the same tree.
        View dialog = latestDialog().findViewById(R.id.editTextDescription).getRootView();
        type(dialog, R.id.editTextDescription, "مصراع دوم نادرست است");
        click(dialog, R.id.btnSelectSend);
        waitFor("the report", () -> "گزارش شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        // The toast alone does not prove the report was stored, so the server's record of it is
        // checked as well.
        assertTrue(server.verses.isReported(user.id, (Integer) answered.get("verse_id")));
    }
}
