/*
 * Drives the forum screen through Robolectric against the harness's GameServer. Each test seeds
 * users and posts straight into server.forum, signs in on MainActivity and opens ForumActivity
 * from its button, then checks both what the rows and dialogs show and what the server recorded.
 * The private helpers share one flow: openForum waits for the score and a settled list, row
 * scrolls and idles the main looper before reading a bound holder, and menuOf and choose reach a
 * row's popup menu. The paging test holds the server's monitor in a synchronized block so its
 * requests stay unanswered while two loads overlap.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.selterex.beyteshekasteh.forum.MessageViewModel;
import ir.selterex.beyteshekasteh.forum.MessagesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import standin.ForumRoutes;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest extends StandInHarness {

    /**
     * Every test signs in as this user; new users start with 10 lamps, as the lamp checks below
     * show.
     */
    private GameServer.User me() {
        return server.newUser("09121234567", "secret12", "مینا");
    }

    /** A second player of the stand-in, who writes in the forum. */
    private GameServer.User other() {
        GameServer.User other = server.newUser("hafez@example.com", "secret12", "حافظ");
        other.lampCount = 50;
        return other;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The main screen's forumButton, and the forum with its first page and the user's score loaded. */
    private ForumActivity openForum(MainActivity main, int rows) {
        click(root(main), R.id.forumButton);
        ForumActivity forum = openStartedFrom(main);
        // currentScore is a private field read by reflection; waiting for it to be non-null means
        // the score has come back before any lamp or row check runs.
        waitFor("the score in the forum", () -> ReflectionHelpers.getField(forum, "currentScore") != null);
        waitForRows(forum, rows);
        return forum;
    }

    private static RecyclerView list(ForumActivity forum) {
        return forum.findViewById(R.id.messagesRecyclerView);
    }

    /**
     * Ready only when the adapter's real item count equals count, no adapter updates are queued,
     * and the last item is not of view type 1, so a trailing item of that type holds the wait.
     */
    private void waitForRows(ForumActivity forum, int count) {
        waitFor(count + " posts", () -> {
            MessagesAdapter adapter = (MessagesAdapter) list(forum).getAdapter();
            return adapter.getRealItemCount() == count && !list(forum).hasPendingAdapterUpdates()
                    && adapter.getItemViewType(adapter.getItemCount() - 1) != 1;
        });
    }

    private static View row(ForumActivity forum, int index) {
        // Scrolling first and idling the main looper lets RecyclerView lay out and bind the
        // holder; a position still not laid out gives a null holder and this throws.
        list(forum).scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list(forum).findViewHolderForAdapterPosition(index).itemView;
    }

    /** A pull on the list, as the user does to see new posts. */
    private static void pullToRefresh(ForumActivity forum) {
        SwipeRefreshLayout swipe = forum.findViewById(R.id.swipeRefreshLayout);
        // mListener is SwipeRefreshLayout's private listener field, so the refresh the activity
        // registered runs directly, with no drag simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    private static View dialogView() {
        return latestDialog().getWindow().getDecorView();
    }

    private static PopupMenu menuOf(View row) {
        click(row, R.id.moreAction);
        // The popup built by the row's moreAction click is the latest one Robolectric recorded.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int itemId) {
        MenuItem item = popup.getMenu().findItem(itemId);
        // Fails first if the item is hidden, so a hidden action can never be triggered through
        // this helper.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private void waitForToast(String text) {
        // Compares only the newest toast's text, polled until it matches.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void badgeCountsOthersPostsAndTheForumShowsThemPageByPage() {
        GameServer.User other = other();
        // Twenty-one posts is one more than a page, so page 1 holds 20 and page 2 only the oldest.
        for (int i = 1; i <= 21; i++) server.forum.post(other, "عنوان " + i, "بیت " + i, null);
        MainActivity main = signedInMain(me());
        View badge = root(main).findViewById(R.id.forumBadge);
        // The badge counts all 21 posts this user has not yet seen.
        waitFor("the unseen badge", () -> shown(badge) && "21".equals(text(root(main), R.id.forumBadge)));

        // Opening the forum clears the badge; row 0 is the newest post, number 21.
        ForumActivity forum = openForum(main, 20);
        assertFalse(shown(badge));
        View newest = row(forum, 0);
        assertEquals("حافظ", text(newest, R.id.username));
        assertEquals("عنوان 21", text(newest, R.id.messageTitle));
        assertEquals("بیت 21", text(newest, R.id.content));
        assertEquals("0", text(newest, R.id.likesCount));

        // ViewModelProvider scoped to the activity returns the same model the screen uses.
        MessageViewModel model = new ViewModelProvider(forum).get(MessageViewModel.class);
        synchronized (server) {   // the server answers once both calls are made
            model.loadMessages(1, forum);
            model.loadMessages(1, forum);
            // Only one get-messages request is waiting, so the repeated load of page 1 sent none
            // of its own.
            assertEquals(1, requestsTo("get-messages"));
        }
        waitFor("the first page again", () -> !Boolean.TRUE.equals(model.getLoadingLiveData().getValue()));
        // Reloading page 1 resets the list to 20 rows rather than adding 20 more.
        waitForRows(forum, 20);
        // Scrolling far past the end asks for page 2, which adds the oldest post at index 20.
        list(forum).scrollBy(0, 100_000);
        waitForRows(forum, 21);
        assertEquals("بیت 1", text(row(forum, 20), R.id.content));

        // Posted after this visit, so once the forum's result is handed back to main the badge
        // shows only this one.
        server.forum.post(other, null, "بیت تازه", null);
        forum.finish();
        returnResult(main, forum);
        waitFor("the badge after the forum", () -> shown(badge) && "1".equals(text(root(main), R.id.forumBadge)));
    }

    @Test
    public void repliesFollowTheirParentsInThreadsNewestFirst() {
        GameServer.User me = me();
        GameServer.User other = other();
        // Two threads: the first root gets a reply from each user, and the other user also answers
        // this user's reply, making a nested reply.
        ForumRoutes.Post first = server.forum.post(other, "نخستین", "الف", null);
        server.forum.post(other, "دومین", "ب", null);
        ForumRoutes.Post mine = server.forum.post(me, null, "پ", first.id);
        server.forum.post(other, null, "ت", mine.id);
        server.forum.post(other, null, "ث", first.id);

        ForumActivity forum = openForum(signedInMain(me), 5);

        // Threads run newest root first; under a root its direct replies run newest first, and
        // each reply's own replies follow it, so the nested answer comes after the reply it
        // answers.
        String[] order = {"ب", "الف", "ث", "پ", "ت"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], text(row(forum, i), R.id.content));
        }
        // Only the two direct replies count for the first root; the nested one is not included.
        assertEquals("2", text(row(forum, 1), R.id.replyCount));
        // The last row names its writer and the writer it answers; the RIGHT-TO-LEFT EMBEDDING and
        // POP DIRECTIONAL FORMATTING marks are stripped before comparing with the plain format
        // string.
        assertEquals(forum.getString(R.string.response_to, "حافظ", "مینا"), text(row(forum, 4), R.id.username).replaceAll("[\u202B\u202C]", ""));
    }

    @Test
    public void newThreadIsSentCostsALampAndShowsAfterARefresh() {
        GameServer.User me = me();
        MainActivity main = signedInMain(me);
        ForumActivity forum = openForum(main, 0);

        // A new thread's composer hides the reply header and shows a title field.
        click(root(forum), R.id.fabAddMessage);
        assertFalse(shown(dialogView().findViewById(R.id.replyContainer)));
        type(dialogView(), R.id.editTextTitle, "غزل امروز");
        type(dialogView(), R.id.editTextMsg, "الا یا ایها الساقی");
        click(dialogView(), R.id.btnSelectSend);

        waitForToast("پیام شما در محفل ثبت شد");
        assertFalse(latestDialog().isShowing());
        // Sending costs one lamp, 10 down to 9, and the main screen shows the new count with the
        // default locale's grouping.
        assertEquals(9, me.lampCount);
        waitFor("the score on the main screen", () -> String.format(Locale.getDefault(), "%,d", 9).equals(text(root(main), R.id.textViewHeartCount)));

        // The new post is not listed until a refresh fetches it; the forum was empty, so it
        // becomes the only row.
        pullToRefresh(forum);
        waitForRows(forum, 1);
        View post = row(forum, 0);
        assertEquals("مینا", text(post, R.id.username));
        assertEquals("غزل امروز", text(post, R.id.messageTitle));
        assertEquals("الا یا ایها الساقی", text(post, R.id.content));
    }

    @Test
    public void emptyPostIsRefusedByTheDialog() {
        GameServer.User me = me();
        ForumActivity forum = openForum(signedInMain(me), 0);

        click(root(forum), R.id.fabAddMessage);
        // A message of only spaces counts as empty and is refused in the dialog.
        type(dialogView(), R.id.editTextMsg, "   ");
        click(dialogView(), R.id.btnSelectSend);
        // Idling runs any queued main-thread work, so the checks below would see a send had one
        // started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(forum.getString(R.string.enter_msg), ((EditText) dialogView().findViewById(R.id.editTextMsg)).getError().toString());
        assertTrue(latestDialog().isShowing());
        assertTrue(server.forum.posts().isEmpty());
        // No lamp was spent; the count stays at the starting 10.
        assertEquals(10, me.lampCount);
    }

    @Test
    public void postRefusedByTheServerForWantOfLampsOffersTheStore() {
        GameServer.User me = me();
        // With 1 lamp at sign-in the app lets the composer open; dropping the server's count to 0
        // afterwards makes only the server refuse the post.
        me.lampCount = 1;
        MainActivity main = signedInMain(me);
        ForumActivity forum = openForum(main, 0);
        me.lampCount = 0;

        click(root(forum), R.id.fabAddMessage);
        Dialog composer = latestDialog();
        type(dialogView(), R.id.editTextMsg, "بیتی بی‌چراغ");
        click(dialogView(), R.id.btnSelectSend);

        waitForToast(forum.getString(R.string.out_of_life_message));
        // A refused post closes the composer and opens a separate no-lamps dialog.
        assertFalse(composer.isShowing());
        assertTrue(server.forum.posts().isEmpty());
        waitFor("the no-lamps dialog", () -> latestDialog() != composer && latestDialog().isShowing());
        assertEquals(forum.getString(R.string.forum_need_heart_message), text(dialogView(), R.id.dialog_message));

        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();
        // The first button of the no-lamps dialog leads to the store: after the forum's result
        // reaches main, main's next started activity is LampStoreActivity.
        returnResult(main, forum);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(LampStoreActivity.class.getName(), store.getComponent().getClassName());
    }

    @Test
    public void withoutLampsNeitherPostNorReplyOpensTheComposer() {
        GameServer.User me = me();
        server.forum.post(other(), null, "بیت", null);
        // Zero lamps before sign-in, so the app already knows there are none and never opens the
        // composer.
        me.lampCount = 0;
        ForumActivity forum = openForum(signedInMain(me), 1);

        click(root(forum), R.id.fabAddMessage);
        waitFor("the no-lamps dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(forum.getString(R.string.forum_need_heart_message), text(dialogView(), R.id.dialog_message));
        latestDialog().dismiss();

        click(row(forum, 0), R.id.replyAction);
        waitFor("the no-lamps dialog again", () -> latestDialog().isShowing());
        // The showing dialog has no message field, so it is the no-lamps dialog and not the
        // composer.
        assertNull(dialogView().findViewById(R.id.editTextMsg));
    }

    @Test
    public void replyIsSentUnderItsPostWithTheWritersNames() {
        GameServer.User me = me();
        ForumRoutes.Post post = server.forum.post(other(), "ساقی‌نامه", "بیا ساقی", null);
        ForumActivity forum = openForum(signedInMain(me), 1);

        click(row(forum, 0), R.id.replyAction);
        // The reply header names the parent's title and writer, and the title field is hidden for
        // a reply.
        assertEquals("در پاسخ به ساقی‌نامه (حافظ)", text(dialogView(), R.id.replyTitle));
        assertFalse(shown(dialogView().findViewById(R.id.editTextTitle)));
        type(dialogView(), R.id.editTextMsg, "آن می که حال آورد");
        click(dialogView(), R.id.btnSelectSend);
        waitForToast("پیام شما در محفل ثبت شد");

        // posts() is in posting order, so index 1 is the reply sent from the dialog; replyTo is
        // boxed, hence Integer.valueOf.
        ForumRoutes.Post reply = server.forum.posts().get(1);
        assertEquals(Integer.valueOf(post.id), reply.replyTo);
        assertEquals(me.id, reply.userId);
        pullToRefresh(forum);
        waitForRows(forum, 2);
        // After the refresh the parent counts one reply and the reply follows it at row 1.
        assertEquals("1", text(row(forum, 0), R.id.replyCount));
        assertEquals("آن می که حال آورد", text(row(forum, 1), R.id.content));
        assertEquals(forum.getString(R.string.response_to, "مینا", "حافظ"), text(row(forum, 1), R.id.username).replaceAll("[\u202B\u202C]", ""));
    }

    @Test
    public void likeAndUnlikeAreCountedByTheServer() {
        GameServer.User me = me();
        ForumRoutes.Post post = server.forum.post(other(), null, "بیت", null);
        ForumActivity forum = openForum(signedInMain(me), 1);

        // The same icon toggles: the first tap adds this user's id to the post's likes, the second
        // removes it, and the shown count follows the server's.
        click(row(forum, 0), R.id.likeIcon);
        waitFor("the like", () -> "1".equals(text(row(forum, 0), R.id.likesCount)));
        assertTrue(post.likes.containsKey(me.id));

        click(row(forum, 0), R.id.likeIcon);
        waitFor("the unlike", () -> "0".equals(text(row(forum, 0), R.id.likesCount)));
        assertTrue(post.likes.isEmpty());
    }

    @Test
    public void rowsStillAnswerTapsAfterAPullToRefresh() {
        GameServer.User me = me();
        ForumRoutes.Post post = server.forum.post(other(), null, "بیت", null);
        ForumActivity forum = openForum(signedInMain(me), 1);

        // The refresh rebinds the rows; a like tap on the rebound row must still reach the server.
        pullToRefresh(forum);
        waitForRows(forum, 1);
        click(row(forum, 0), R.id.likeIcon);
        waitFor("the like", () -> "1".equals(text(row(forum, 0), R.id.likesCount)));
        assertTrue(post.likes.containsKey(me.id));
    }

    @Test
    public void likesSheetListsWhoLikedAPost() {
        GameServer.User me = me();
        GameServer.User other = other();
        ForumRoutes.Post post = server.forum.post(other, null, "بیت", null);
        // Two likes are made on the server before the forum opens, by the writer and by a third
        // user.
        server.forum.toggleLike(other, post.id);
        server.forum.toggleLike(server.newUser("saadi@example.com", "secret12", "سعدی"), post.id);
        ForumActivity forum = openForum(signedInMain(me), 1);
        assertEquals("2", text(row(forum, 0), R.id.likesCount));

        click(row(forum, 0), R.id.likesCount);
        RecyclerView likers = latestDialog().findViewById(R.id.recyclerLikes);
        // The likers load into the sheet's own list; the extra idle lets it lay out before holders
        // are read.
        waitFor("the likers", () -> likers.getAdapter().getItemCount() == 2 && !likers.hasPendingAdapterUpdates());
        shadowOf(Looper.getMainLooper()).idle();
        // Likers come back in the order they liked, each name wrapped in RTL embedding marks, and
        // the no-data text stays hidden.
        assertEquals("\u202Bحافظ\u202C", text(likers.findViewHolderForAdapterPosition(0).itemView, R.id.txtName));
        assertEquals("\u202Bسعدی\u202C", text(likers.findViewHolderForAdapterPosition(1).itemView, R.id.txtName));
        assertFalse(shown(latestDialog().findViewById(R.id.txtNoData)));
    }

    @Test
    public void othersPostsAreReportedAndOwnPostsOfferNoReport() {
        GameServer.User me = me();
        ForumRoutes.Post post = server.forum.post(other(), null, "بیت ناروا", null);
        server.forum.post(me, null, "بیت من", null);
        ForumActivity forum = openForum(signedInMain(me), 2);
        // Row 0 is this user's own, newer post, whose menu hides the report action.
        assertFalse(menuOf(row(forum, 0)).getMenu().findItem(R.id.report).isVisible());

        // Row 1 is the other user's post; choose would fail here if report were hidden.
        choose(menuOf(row(forum, 1)), R.id.report);
        type(dialogView(), R.id.editTextDescription, "ناسزا");
        click(dialogView(), R.id.btnSelectSend);

        waitForToast("گزارش شما ثبت شد");
        assertFalse(latestDialog().isShowing());
        List<ForumRoutes.Report> reports = server.forum.reports();
        assertEquals(1, reports.size());
        assertEquals(post.id, reports.get(0).postId);
        // The reason is sent as "other", with the typed text as the description.
        assertEquals("other", reports.get(0).reason);
        assertEquals("ناسزا", reports.get(0).description);
    }

    @Test
    public void postIsCopiedAndOpenedOnTheSiteButAReplyIsNotOpened() {
        GameServer.User me = me();
        GameServer.User other = other();
        ForumRoutes.Post post = server.forum.post(other, null, "بیت نخست", null);
        server.forum.post(other, null, "پاسخ", post.id);
        ForumActivity forum = openForum(signedInMain(me), 2);

        // Copy puts the post's content on the system clipboard.
        choose(menuOf(row(forum, 0)), R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("بیت نخست", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Opening on the site starts ACTION_VIEW for server.url() plus /mahfel/ and the post id.
        choose(menuOf(row(forum, 0)), R.id.open_url);
        Intent site = shadowOf(forum).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(server.url() + "/mahfel/" + post.id, site.getDataString());

        // Row 1 is the reply, which follows its parent, and its menu hides the open-on-site
        // action.
        assertFalse(menuOf(row(forum, 1)).getMenu().findItem(R.id.open_url).isVisible());
    }
}
