package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.model.ScoreMerger;
import ir.selterex.beyteshekasteh.model.ScoreState;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CredentialServiceStandIn;
import standin.GameServer;
import standin.VerseRoutes;

@RunWith(RobolectricTestRunner.class)
public class VerseGameTest extends StandInHarness {

    /**
     * The three answer frames. Each frame's tag holds its option text, and frameWith matches on
     * that tag.
     */
    private static final int[] FRAMES = {R.id.frame1, R.id.frame2, R.id.frame3};

    /**
     * The signed-in main screen as a device shows it: its window visible and its frames drawn at
     * the display's pace, so the result animations run and end as the clock moves on. Robolectric
     * does neither by itself.
     */
    private MainActivity onScreen(GameServer.User user) {
        MainActivity main = signedInMain(user);
        // With the choreographer paused, frames come only as the looper clock moves on, one every
        // 16 ms, so animations finish only when advance is called.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // dispatchAppVisibility is not public, so it is called by reflection to mark the window
        // visible, which lets the views draw.
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
        return main;
    }

    /** A user who plays only the verses of one collection. */
    private GameServer.User player(String collectionId) {
        // Stored before onScreen launches the app, so the first verse the screen asks for already
        // comes from this collection.
        new AppSettingsManager(context).setSelectedCatIds(Collections.singleton(collectionId));
        return server.newUser(CredentialServiceStandIn.accountEmail, "secret12", "رضا");
    }

    /**
     * Runs the app's clock on until the condition holds. A screen waiting for its next frame holds
     * back the main thread's other work, network answers too, until the clock reaches that frame.
     */
    private void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // waitFor alone only idles the looper at the current time. Moving the clock 100 ms
            // each round is what lets a frame the screen is waiting on come due and release the
            // work queued behind it.
            advance(100);
            return condition.getAsBoolean();
        });
    }

    private void untilVerseShown(MainActivity main, int previous) {
        // Checking that frame3 is enabled waits until the options can be clicked, not just until
        // the challenge object is set. Pass 0 when no verse has been shown yet.
        until("a new verse", () -> main.verseChallenge != null && main.verseChallenge.challenge_id != previous
                && main.findViewById(R.id.frame3).isEnabled());
    }

    private static VerseRoutes.Verse served(MainActivity main) {
        for (VerseRoutes.Verse verse : VerseRoutes.VERSES) {
            if (verse.id == main.verseChallenge.verse_id) return verse;
        }
        throw new AssertionError("unknown verse " + main.verseChallenge.verse_id);
    }

    /** The masked words of the shown verse, as the options give them. */
    private static String rightOption(MainActivity main) {
        // The masked verse must split into as many words as the text, with "…" in each masked
        // place. For the text "a b c d" masked as "a … c …", this gives "b - d".
        String[] words = served(main).text.split("\\s+");
        String[] masked = main.verseChallenge.masked_verse.split("\\s+");
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            if (masked[i].equals("…")) missing.add(words[i]);
        }
        return String.join(" - ", missing);
    }

    /**
     * With withIt true this returns the frame whose tag is the option. With false it returns the
     * first frame whose tag differs, which is a wrong answer. It throws only if no frame
     * qualifies.
     */
    private static View frameWith(MainActivity main, String option, boolean withIt) {
        for (int id : FRAMES) {
            View frame = main.findViewById(id);
            if (frame.getTag().equals(option) == withIt) return frame;
        }
        throw new AssertionError("no option " + option);
    }

    /** Answers the shown verse and waits until the whole verse and the answer's marks show. */
    private View answer(MainActivity main, boolean right) {
        View frame = frameWith(main, rightOption(main), right);
        // performClick returns false if the frame has no click listener, so the assertion proves
        // the answer was taken.
        assertTrue(frame.performClick());
        TextView answerText = (TextView) ((ViewGroup) frame).getChildAt(0);
        // The left compound drawable on the frame's first child is the mark that appears once the
        // answer's result is shown.
        until("the answer's feedback", () -> answerText.getCompoundDrawables()[0] != null);
        // After answering, the first line shows the whole verse in place of the masked one.
        assertEquals(served(main).text, text(main.getWindow().getDecorView(), R.id.textViewFirstLine));
        return frame;
    }

    private static String count(int n) {
        // Uses the same grouping as the harness's score check, so 1234 reads "1,234" in an English
        // locale.
        return String.format(Locale.getDefault(), "%,d", n);
    }

    private static String lamps(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.textViewHeartCount);
    }

    @Test
    public void playVerseFromTheChosenCollectionAndTheNextComesByItself() {
        GameServer.User user = player("41");
        // 40 is below the first threshold of 50 in badgeFor, so the badge starts as the lowest
        // one. One right answer then reaches 50 and the next badge.
        user.score = 40;
        // With auto-load on, the next verse arrives without a click, which the end of this test
        // waits for.
        new AppSettingsManager(context).setAutoLoadRandomVerseAfterAnswer(true);
        MainActivity main = onScreen(user);
        View screen = main.getWindow().getDecorView();
        untilVerseShown(main, 0);

        assertEquals(41, served(main).catId);
        assertEquals(main.verseChallenge.masked_verse, text(screen, R.id.textViewFirstLine));
        assertEquals("فردوسی › شاهنامه › آغاز کتاب", text(screen, R.id.textViewPoemtree));
        assertEquals(main.verseChallenge.options, List.of(text(screen, R.id.answer1), text(screen, R.id.answer2), text(screen, R.id.answer3)));
        assertTrue(main.verseChallenge.options.contains(rightOption(main)));
        assertEquals("نوآموز", text(screen, R.id.textViewBadge));
        String time = text(screen, R.id.timer_text);
        // Two seconds on the clock must change the countdown text.
        advance(2000);
        assertNotEquals(time, text(screen, R.id.timer_text));

        int first = main.verseChallenge.challenge_id;
        View chosen = answer(main, true);
        // user.score is the server's record, raised by 10 when the answer is sent.
        assertEquals(50, user.score);
        assertEquals(count(50), text(screen, R.id.textViewScore));
        assertEquals("شاعرک", text(screen, R.id.textViewBadge));
        // The lamp count shown stays at 10 after a right answer. The time-out test sees it fall to
        // 9 after a miss.
        assertEquals(count(10), lamps(main));
        // A right answer paints the chosen frame's GradientDrawable in correctHighlight.
        assertEquals(context.getColor(R.color.correctHighlight), ((GradientDrawable) chosen.getBackground()).getColor().getDefaultColor());

        untilVerseShown(main, first);
        // The new verse is masked again.
        assertTrue(text(screen, R.id.textViewFirstLine).contains("…"));
    }

    @Test
    public void timeOutSendsDashAndCostsALamp() {
        GameServer.User user = player("24");
        MainActivity main = onScreen(user);
        untilVerseShown(main, 0);

        // Moves the clock a second past the verse's time limit, which is given in seconds, so the
        // time-out fires.
        advance(main.verseChallenge.resp_time * 1000L + 1000);
        // The server records every answer in the user's history. The time-out's answer is the
        // first entry.
        until("the time-out's answer", () -> !server.verses.history(user.id).isEmpty());
        Map<String, Object> answered = server.verses.history(user.id).get(0);
        assertEquals(2, answered.get("correct_status"));   // the stand-in's mark for the answer "-"
        until("the lamp it cost", () -> lamps(main).equals(count(9)));
        assertEquals(9, user.lampCount);
        assertEquals(context.getString(R.string.times_up), text(main.getWindow().getDecorView(), R.id.timer_text));
    }

    @Test
    public void noLampsRefusesANewVerse() {
        GameServer.User user = player("24");
        // With no lamps the out-of-lamps dialog shows on launch, before any click.
        user.lampCount = 0;
        MainActivity main = onScreen(user);
        waitFor("the out-of-lamps dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(context.getString(R.string.out_of_life_title), text(latestDialog().getWindow().getDecorView(), R.id.dialog_title));
        latestDialog().dismiss();

        // A second press on new poem shows the dialog again. No verse is loaded, and the store
        // frame takes the place of the options.
        click(main.getWindow().getDecorView(), R.id.newPoemButton);
        assertTrue(latestDialog().isShowing());
        assertEquals(context.getString(R.string.need_to_lamp), text(main.getWindow().getDecorView(), R.id.textViewFirstLine));
        assertEquals(View.GONE, main.findViewById(R.id.frame1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_store).getVisibility());
        assertNull(main.verseChallenge);
    }

    @Test
    public void expiredSessionOnNewVerseLeadsBackToSignIn() {
        GameServer.User user = player("24");
        // Without the verse on start, the only verse request is the click below, made after the
        // token is revoked.
        new AppSettingsManager(context).setAutoLoadRandomVerseOnStart(false);
        MainActivity main = onScreen(user);
        String expired = main.tokenManager.getToken();
        // Revoking the token makes the server refuse the next request as unauthenticated.
        server.revoke(expired);

        click(main.getWindow().getDecorView(), R.id.newPoemButton);
        until("the sign-in offer", () -> {
            Dialog dialog = latestDialog();
            return dialog != null && dialog.isShowing() && context.getString(R.string.error_auth)
                    .equals(text(dialog.getWindow().getDecorView(), R.id.dialog_title));
        });
        ViewGroup buttons = latestDialog().findViewById(R.id.dialogButtons);
        assertEquals(context.getString(R.string.login), ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();

        // Waits until a token different from the revoked one is saved.
        until("a new session", () -> {
            String token = new TokenManager(context).getToken();
            return token != null && !token.equals(expired);
        });
        assertEquals(CredentialServiceStandIn.accountId, user.googleId);
        assertNull(main.verseChallenge);
    }

    @Test
    public void mergedScoreIsTheNewerStateNotTheSum() {
        // The state with the larger third value wins whole. Merging (120,4,2000) with (100,6,1000)
        // gives 120 and 4, not 220. With the times swapped the result is 100.
        ScoreState localNewer = ScoreMerger.merge(new ScoreState(120, 4, 2000), new ScoreState(100, 6, 1000));
        assertEquals(120, localNewer.score);
        assertEquals(4, localNewer.lampCount);
        assertEquals(100, ScoreMerger.merge(new ScoreState(120, 4, 1000), new ScoreState(100, 6, 2000)).score);
    }

    @Test
    public void dialogButtonWithoutAnIconIsShownWithItsText() {
        MainActivity main = signedInMain(player("24"));
        // The zeros and nulls leave out every icon and extra button, so only the "باشه" button is
        // left to render.
        CustomDialogHelper.showCustomErrorDialog(main, 0, "عنوان", "پیام", "باشه", null, 0, null, null, 0, true, 0);
        waitFor("the dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && "عنوان".equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_title)));
        assertEquals("باشه", ((TextView) ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0)).getText().toString());
    }

    @Test
    public void reportAnsweredVerseOnceOnly() {
        GameServer.User user = player("31");   // one verse in this collection
        MainActivity main = onScreen(user);
        View screen = main.getWindow().getDecorView();
        untilVerseShown(main, 0);
        // The report button stays hidden until the verse has been answered.
        assertEquals(View.GONE, screen.findViewById(R.id.reportVerse).getVisibility());
        answer(main, false);

        click(screen, R.id.reportVerse);
        View dialog = latestDialog().getWindow().getDecorView();
        // The report dialog shows the whole verse as its message.
        assertEquals(served(main).text, text(dialog, R.id.dialog_message));
        type(dialog, R.id.editTextDescription, "مصراع دوم نادرست است");
        click(dialog, R.id.btnSelectSend);
        until("the report's answer", () -> !latestDialog().isShowing());
        assertEquals("گزارش شما ثبت شد", ShadowToast.getTextOfLatestToast());
        // 103 is the id of the only verse in collection 31.
        assertTrue(server.verses.isReported(user.id, 103));

        int first = main.verseChallenge.challenge_id;
        // Because collection 31 holds one verse, the next challenge has a new id but serves verse
        // 103 again.
        click(screen, R.id.newPoemButton);
        untilVerseShown(main, first);
        answer(main, true);
        // The latest dialog is still the first report's. If it is unchanged after the second
        // click, the refusal opened no new dialog.
        Dialog reportDialog = latestDialog();
        click(screen, R.id.reportVerse);
        assertEquals(context.getString(R.string.previously_reported), ShadowToast.getTextOfLatestToast());
        assertEquals(reportDialog, latestDialog());
    }

    @Test
    public void copyTheVerseAndOpenTheWholePoem() {
        GameServer.User user = player("51");
        MainActivity main = onScreen(user);
        untilVerseShown(main, 0);
        answer(main, true);

        click(main.getWindow().getDecorView(), R.id.moreOptions);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly instead of clicking the popup's views.
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.copy_poem));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole served verse on the clipboard.
        assertEquals(served(main).text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        listener.onMenuItemClick(menu.getMenu().findItem(R.id.view_poem));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/poem/" + served(main).poemId, opened.getDataString());
    }
}
