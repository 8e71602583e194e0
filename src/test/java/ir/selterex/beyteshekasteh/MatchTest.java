/*
 * Robolectric tests of the match features against the test server: the lobby counts and stats,
 * automatic search and its cancel, invitations sent, answered, expired and shown as notifications
 * or dialogs, a full game with its result, running out of lamps, and paged match history. The app
 * talks to the server through its Retrofit/OkHttp client, while the second player is driven
 * directly over HttpURLConnection by as(). settle() waits for the app's calls and their
 * main-thread callbacks. Tests that race the app against the server hold the server's monitor so
 * that its answers wait. The invitation poll service is run by hand through poll().
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import ir.selterex.beyteshekasteh.match.InviteUsersActivity;
import ir.selterex.beyteshekasteh.match.MatchGameActivity;
import ir.selterex.beyteshekasteh.match.MatchHistoryViewModel;
import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.GameServer;
import standin.LeaderboardRoutes;
import standin.MatchRoutes;

@RunWith(RobolectricTestRunner.class)
public class MatchTest extends StandInHarness {
    /**
     * Built on the first poll() and reused, so every poll in a test runs through one service
     * instance.
     */
    private ServiceController<InvitePollService> pollService;

    /** The user allows notifications when the app asks, so no permission screen comes between. */
    @Before
    public void allowNotifications() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Waits until the app has no request in flight and has handled every answer. */
    private void settle() {
        // The Retrofit client's call factory is cast to OkHttpClient to reach its dispatcher,
        // whose running-call count tells when the app has no request in flight.
        Dispatcher dispatcher = ((OkHttpClient) RetrofitClient.getClient(context).callFactory()).dispatcher();
        // The loop ends only after a pass whose idling started no new call; for example, an answer
        // callback that sends another request forces a second pass.
        do {
            waitFor("the app's requests", () -> dispatcher.runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();   // the answers' callbacks, which may ask again
        } while (dispatcher.runningCallsCount() > 0);
    }

    /** The second player, who acts through the stand-in's endpoints as its own app would. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> as(GameServer.User player, String method, String path, Object... body) {
        try {
            // The path is relative to the server root, e.g. "matches/1/finish", and each request
            // carries the bearer token the server issues for that player.
            HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Bearer " + server.tokenFor(player));
            // Only POST sends a body, built from the alternating key and value arguments; a GET
            // sends none.
            if (method.equals("POST")) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.getOutputStream().write(GameServer.GSON.toJson(GameServer.obj(body)).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails the test, with the path as the message.
            assertEquals(path, 200, http.getResponseCode());
            // Gson reads JSON numbers in an untyped Map as Double, which is why id() goes through
            // Number and why the tests compare against 1.0 or "2.0".
            return GameServer.GSON.fromJson(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            // An I/O failure while acting as the second player fails the test rather than being
            // declared by every test.
            throw new AssertionError(e);
        }
    }

    private static int id(Map<String, Object> answer, String key) {
        // For example, {"match_id": 1.0} gives 1.
        return ((Number) answer.get(key)).intValue();
    }

    /** The opponent's part of a match: its answers (right or not, verse by verse), then its finish. */
    private void opponentPlays(GameServer.User opponent, MatchRoutes.Match match, boolean... right) {
        // The verses are fetched before any answer, as the opponent's app would do.
        as(opponent, "GET", "matches/" + match.id + "/verses");
        for (int i = 0; i < right.length; i++) {
            MatchRoutes.MatchVerse verse = match.verses.get(i);
            // Flag i answers verse i: true sends the verse's stored answer, false sends an empty
            // string, and both report a response time of 4. Verses past the last flag get no
            // answer.
            as(opponent, "POST", "matches/" + match.id + "/answer", "match_verse_id", verse.id,
                    "answer", right[i] ? verse.answer : "", "response_time", 4);
        }
        // Finishing after the answers means the opponent's score is final when the user's game
        // asks for the result.
        as(opponent, "POST", "matches/" + match.id + "/finish");
    }

    /** One poll of the service that MyApplication starts (Robolectric only records the start). */
    private void poll() {
        if (pollService == null) pollService = Robolectric.buildService(InvitePollService.class).create();
        // Each startCommand is one poll of the service.
        pollService.startCommand(0, 1);
    }

    private MatchActivity lobby(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.btn_match);
        MatchActivity lobby = openStartedFrom(main);
        // The stats spinner hides once the stats have arrived, so the count texts are filled when
        // this returns.
        waitFor("the match stats", () -> lobby.findViewById(R.id.progressBar_stats).getVisibility() == View.GONE);
        return lobby;
    }

    /** The game that {@code from} started, once its first verse is on screen. */
    private MatchGameActivity game(Activity from) {
        // peek leaves the started intent in place, so openStartedFrom can still take it.
        waitFor("the game to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        // The options layout showing means the game has its verses and is on verse one.
        MatchGameActivity game = openStartedFrom(from);
        waitFor("the first verse", () -> shown(game.findViewById(R.id.optionsLayout)));
        return game;
    }

    /** A lobby whose auto search finds the rival's waiting game at once, and the game it opens. */
    private MatchGameActivity pairedGame(MainActivity main, GameServer.User rival) {
        // The rival joins first so that a waiting match exists and the user's auto search pairs
        // with it at once.
        as(rival, "POST", "matches/join");
        MatchActivity lobby = lobby(main);
        click(lobby.getWindow().getDecorView(), R.id.btnAutoSearch);
        return game(lobby);
    }

    /** Taps the option that is (or is not) the masked word, and waits for the next verse. */
    private void answer(MatchGameActivity game, MatchRoutes.MatchVerse verse, boolean right) {
        View screen = game.getWindow().getDecorView();
        // Each pair holds the tappable frame and the text view that shows the option.
        int[][] options = {{R.id.frame1, R.id.answer1}, {R.id.frame2, R.id.answer2}, {R.id.frame3, R.id.answer3}};
        for (int[] option : options) {
            // Taps the first option whose match with the answer equals right; with right false and
            // the answer in the second option, the first option is tapped.
            if (text(screen, option[1]).equals(verse.answer) == right) {
                click(screen, option[0]);
                break;
            }
        }
        // The loading overlay hides once the answer's check is done, and advance(1500) lets the
        // next verse come up.
        waitFor("the answer's check", () -> !shown(game.findViewById(R.id.lottieLoadingOverlay)));
        advance(1500);
    }

    private View resultDialog() {
        // Checking for tvResultTitle tells the result dialog apart from any other dialog that is
        // the latest.
        waitFor("the result dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.tvResultTitle) != null);
        return latestDialog().getWindow().getDecorView();
    }

    private static String count(int n) {
        // Groups digits by the default locale, matching how the history row formats the score; 1
        // gives "1".
        return String.format(Locale.getDefault(), "%,d", n);
    }

    @Test
    public void lobbyShowsThePolledCountsAndTheUsersMatchStats() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        user.extra.put(LeaderboardRoutes.WINS, 3);
        user.extra.put(LeaderboardRoutes.LOSSES, 1);
        user.extra.put(LeaderboardRoutes.DRAWS, 2);
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        // Only two players exist, and the rival polls and opens a waiting game, so the counts
        // below expect 2 online and 1 waiting.
        as(rival, "GET", "matches/invites/poll");
        int waitingGame = id(as(rival, "POST", "matches/join"), "match_id");
        MainActivity main = signedInMain(user);
        poll();
        waitFor("the online players on the match button", () -> shown(main.findViewById(R.id.matchWaitingBadge))
                && text(main.getWindow().getDecorView(), R.id.matchWaitingBadge).equals("2"));

        MatchActivity lobby = lobby(main);
        View screen = lobby.getWindow().getDecorView();
        assertEquals("2", text(screen, R.id.tvOnlineCount));
        assertEquals("1", text(screen, R.id.tvWaitingCount));
        // The total is the sum of the stats set on the user: 3 wins + 1 loss + 2 draws = 6.
        assertEquals("6", text(screen, R.id.tvTotalMatches));
        assertEquals("3", text(screen, R.id.tvWins));
        assertEquals("1", text(screen, R.id.tvLosses));
        assertEquals("2", text(screen, R.id.tvDraws));

        as(rival, "POST", "matches/" + waitingGame + "/cancel");   // a later poll reaches the open lobby
        poll();
        waitFor("the new waiting count", () -> text(screen, R.id.tvWaitingCount).equals("0"));
    }

    @Test
    public void autoSearchWaitsForAnotherPlayerAndASecondTapCancelsIt() throws InterruptedException {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MatchActivity lobby = lobby(signedInMain(user));
        View screen = lobby.getWindow().getDecorView();

        click(screen, R.id.btnAutoSearch);
        settle();
        // The first tap opens match 1, which waits for an opponent, and the button turns into a
        // cancel button.
        assertEquals("waiting", server.matches.match(1).status);
        assertTrue(shown(lobby.findViewById(R.id.progressAutoSearch)));
        assertEquals(lobby.getString(R.string.cancel_search), text(screen, R.id.btnAutoSearch));
        click(screen, R.id.btnAutoSearch);
        // The second tap calls off match 1 on the server and puts the button's label back.
        waitFor("the cancelled search", () -> server.matches.match(1).status.equals("cancelled"));
        assertEquals(lobby.getString(R.string.auto_search), text(screen, R.id.btnAutoSearch));

        // A new search opens match 2, and the rival's join below is paired with it.
        click(screen, R.id.btnAutoSearch);
        settle();
        assertEquals("waiting", server.matches.match(2).status);
        assertEquals("matched", as(rival, "POST", "matches/join").get("status"));
        advance(2000);   // the next status poll finds the rival
        while (requestsTo("/status") > 0) Thread.sleep(10);   // its answer waits on the main thread
        synchronized (server) {   // requests wait while that answer starts the game
            shadowOf(Looper.getMainLooper()).idle();
            // No cancel request arrives while the matched game starts, so the search's end does
            // not call off the match it found.
            assertEquals(0, requestsTo("/cancel"));
        }
        MatchGameActivity game = game(lobby);
        assertEquals("سارا", text(game.getWindow().getDecorView(), R.id.tvOpponentName));
        // The server marks match 2 in progress once the game has started.
        assertEquals("in_progress", server.matches.match(2).status);
    }

    @Test
    public void cancelTappedWhileTheJoinIsOnItsWayCallsOffTheMatch() {
        MatchActivity lobby = lobby(signedInMain(server.newUser("reader@example.com", "secret12", "رضا")));
        View screen = lobby.getWindow().getDecorView();
        // Both taps happen before the join is answered, so the cancel must apply to a match the
        // app does not yet know the id of.
        synchronized (server) {   // the join is answered after the second tap
            click(screen, R.id.btnAutoSearch);
            click(screen, R.id.btnAutoSearch);
        }
        settle();
        // The join's late answer still ends as a cancelled match 1 and an idle button.
        assertEquals("cancelled", server.matches.match(1).status);
        assertEquals(lobby.getString(R.string.auto_search), text(screen, R.id.btnAutoSearch));
    }

    @Test
    public void invitedPlayerIsFoundSearchedInvitedAndAcceptsIntoTheGame() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        server.newUser("ali@example.com", "secret12", "علی");
        MatchActivity lobby = lobby(signedInMain(user));
        click(lobby.getWindow().getDecorView(), R.id.btnFindOpponent);
        InviteUsersActivity invite = openStartedFrom(lobby);
        View screen = invite.getWindow().getDecorView();
        RecyclerView list = invite.findViewById(R.id.inviteUserList);
        // Three players exist but only two rows appear, so the signed-in user is not listed.
        waitFor("the players", () -> list.getChildCount() == 2);

        type(screen, R.id.etSearchUsers, "سار");
        // advance(500) lets the typed prefix reach the server as a search, which leaves one row.
        advance(500);
        waitFor("the search", () -> list.getChildCount() == 1);
        assertTrue(text(list.getChildAt(0), R.id.txtName).contains("سارا"));
        // Tapping a row sends an invitation, and the timer layout appears while it waits for an
        // answer.
        list.getChildAt(0).performClick();
        waitFor("the sent invitation", () -> shown(invite.findViewById(R.id.inviteTimerLayout)));
        click(screen, R.id.btnCancelInvite);
        // Withdrawing the invitation marks invitation 1 cancelled, so the next one is invitation
        // 2.
        waitFor("the withdrawn invitation", () -> server.matches.invitation(1).status.equals("cancelled"));

        list.getChildAt(0).performClick();
        waitFor("the second invitation", () -> shown(invite.findViewById(R.id.inviteTimerLayout)));
        Map<String, Object> polled = as(rival, "GET", "matches/invites/poll");
        // The numbers come back as Doubles, so the ids print with ".0".
        assertEquals("{id=2.0, from={id=" + (double) user.id + ", name=رضا}}", String.valueOf(polled.get("invitation")));
        as(rival, "POST", "matches/invites/2/respond", "action", "accept");
        // advance(2000) lets the sender's invitation check see the acceptance.
        advance(2000);
        MatchGameActivity game = game(invite);
        assertEquals("سارا", text(game.getWindow().getDecorView(), R.id.tvOpponentName));
        // The game opens on the match that the accepted invitation created.
        assertEquals(server.matches.invitation(2).matchId, Integer.valueOf(game.getIntent().getIntExtra("match_id", -1)));
    }

    @Test
    public void declinedOrUnansweredInvitationIsReportedToTheSender() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MatchActivity lobby = lobby(signedInMain(user));
        click(lobby.getWindow().getDecorView(), R.id.btnFindOpponent);
        InviteUsersActivity invite = openStartedFrom(lobby);
        RecyclerView list = invite.findViewById(R.id.inviteUserList);
        // With only the rival as another player, the list has one row.
        waitFor("the players", () -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        waitFor("the sent invitation", () -> shown(invite.findViewById(R.id.inviteTimerLayout)));
        as(rival, "POST", "matches/invites/1/respond", "action", "decline");
        advance(2000);
        // The decline reaches the sender as a toast with that text, and the timer layout hides.
        waitFor("the declined invitation", () -> "دعوت شما رد شد".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(invite.findViewById(R.id.inviteTimerLayout)));

        list.getChildAt(0).performClick();
        waitFor("the second invitation", () -> shown(invite.findViewById(R.id.inviteTimerLayout)));
        // 61 seconds runs past the invitation's time limit; the app shows the expired toast and
        // withdraws the invitation on the server.
        advance(61_000);
        assertEquals(invite.getString(R.string.invite_expired), ShadowToast.getTextOfLatestToast());
        waitFor("the withdrawn invitation", () -> server.matches.invitation(2).status.equals("cancelled"));
    }

    @Test
    public void invitationIsANotificationInTheBackgroundAndADialogOnScreen() {
        // The user is signed in without opening the main screen, so no screen is in front when the
        // poll runs.
        GameServer.User user = signIn(server.newUser("reader@example.com", "secret12", "رضا"));
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        as(rival, "POST", "matches/invites/send", "to_user_id", user.id);
        poll();   // no screen is open: the invitation becomes a notification
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the invitation.
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.invite_notification_text, "سارا"), shadowOf(notification).getContentText());
        launch(shadowOf(notification.actions[1].actionIntent).getSavedIntent());   // decline
        // The decline action reaches the server and marks invitation 1 declined.
        waitFor("the declined invitation", () -> server.matches.invitation(1).status.equals("declined"));

        // With the main screen open, the same kind of invitation comes up as a dialog rather than
        // a notification.
        MainActivity main = signedInMain(user);
        as(rival, "POST", "matches/invites/send", "to_user_id", user.id);
        poll();
        waitFor("the invitation dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && text(latestDialog().getWindow().getDecorView(), R.id.dialog_title).equals("درخواست مسابقه"));
        assertEquals("سارا می‌خواهد با شما بازی کند", text(latestDialog().getWindow().getDecorView(), R.id.dialog_message));
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();   // accept
        MatchGameActivity game = game(main);
        assertEquals("سارا", text(game.getWindow().getDecorView(), R.id.tvOpponentName));
        // Accepting from the dialog opens the game and marks invitation 2 accepted.
        assertEquals("accepted", server.matches.invitation(2).status);
    }

    @Test
    public void theAppStartsTheInvitationPollOnce() {
        Application app = (Application) context;
        // The first recorded service start is the poll service, and the second is empty, so the
        // app starts it exactly once.
        assertEquals(InvitePollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void invitationDialogClosedByBackLetsTheNextInvitationShow() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        signedInMain(user);
        as(rival, "POST", "matches/invites/send", "to_user_id", user.id);
        poll();
        waitFor("the invitation dialog", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog first = latestDialog();
        // Back closes the dialog without an answer.
        first.onBackPressed();
        assertFalse(first.isShowing());

        // The first invitation is withdrawn before the second is sent, so only one is open at a
        // time.
        as(rival, "POST", "matches/invites/1/cancel");
        as(rival, "POST", "matches/invites/send", "to_user_id", user.id);
        poll();
        // The new dialog must be a different Dialog from the first, so the closed one does not
        // block the next invitation.
        waitFor("the second invitation dialog", () -> latestDialog() != first && latestDialog().isShowing()
                && text(latestDialog().getWindow().getDecorView(), R.id.dialog_title).equals("درخواست مسابقه"));
    }

    @Test
    public void matchIsPlayedToTheResultAndCountsForBothPlayers() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MatchGameActivity game = pairedGame(signedInMain(user), rival);
        MatchRoutes.Match match = server.matches.match(1);
        View screen = game.getWindow().getDecorView();
        // The header reads as question 1 of 3 verses.
        assertEquals(game.getString(R.string.match_question_progress, 1, 3), text(screen, R.id.tvQuestion));

        // The rival gets only verse one right, scoring 1, while the user answers all three right,
        // scoring 3.
        opponentPlays(rival, match, true, false, false);
        for (MatchRoutes.MatchVerse verse : match.verses) answer(game, verse, true);
        assertEquals("3", text(screen, R.id.tvYourScore));
        assertEquals("1", text(screen, R.id.tvOpponentScore));

        View result = resultDialog();
        assertEquals(game.getString(R.string.match_result_win), text(result, R.id.tvResultTitle));
        assertEquals("3", text(result, R.id.tvYourFinalScore));
        assertEquals("1", text(result, R.id.tvOpponentFinalScore));
        // Three right answers out of three verses give 100%.
        assertEquals("100%", text(result, R.id.tvAccuracy));
        assertEquals(String.format(Locale.getDefault(), game.getString(R.string.xp_earned), 20), text(result, R.id.tvXpEarned));
        assertEquals(Integer.valueOf(user.id), match.winnerId);
        // The win and the loss are counted on the server for both players, and the stats endpoint
        // reports the win.
        assertEquals(1, LeaderboardRoutes.matchCount(user, LeaderboardRoutes.WINS));
        assertEquals(1, LeaderboardRoutes.matchCount(rival, LeaderboardRoutes.LOSSES));
        assertEquals(1.0, as(user, "GET", "matches/user/match-stats").get("wins"));
        click(result, R.id.btnOk);
        // OK closes the game.
        assertTrue(game.isFinishing());
    }

    @Test
    public void closedGameStopsAskingForTheOpponentsResult() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MatchGameActivity game = pairedGame(signedInMain(user), rival);
        for (MatchRoutes.MatchVerse verse : server.matches.match(1).verses) answer(game, verse, true);
        // After all three answers the game waits for the opponent, who never finishes here.
        waitFor("the wait for the opponent", () -> text(game.getWindow().getDecorView(), R.id.tvStatus).equals(game.getString(R.string.waiting_opponent)));

        close(game);
        advance(2000);   // a status poll already due
        settle();
        // While the server is held, 4000 more ms of polling time produce no status request, so
        // closing the game stopped the polling.
        synchronized (server) {
            advance(4000);
            assertEquals(0, requestsTo("/status"));
        }
    }

    @Test
    public void timedOutAnswersCountAsWrongAndEqualScoresAreADraw() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MatchGameActivity game = pairedGame(signedInMain(user), rival);
        MatchRoutes.Match match = server.matches.match(1);
        // The rival gets only verse two right, scoring 1.
        opponentPlays(rival, match, false, true, false);

        // The user answers verse one right, scoring 1, and lets verses two and three time out.
        answer(game, match.verses.get(0), true);
        for (int verse = 1; verse < 3; verse++) {
            // 30_500 runs past a verse's time, settle() sends the timed-out answer, and
            // advance(1500) brings up the next verse.
            advance(30_500);   // the verse's time runs out
            settle();
            advance(1500);
        }
        // A timed-out answer is stored as empty text and counted wrong.
        MatchRoutes.Answer timedOut = match.answers.get(user.id).get(match.verses.get(2).id);
        assertEquals("", timedOut.text);
        assertFalse(timedOut.correct);

        View result = resultDialog();
        assertEquals(game.getString(R.string.match_result_draw), text(result, R.id.tvResultTitle));
        // The 1–1 score leaves no winner, and both players get a draw.
        assertNull(match.winnerId);
        assertEquals(1, LeaderboardRoutes.matchCount(user, LeaderboardRoutes.DRAWS));
        assertEquals(1, LeaderboardRoutes.matchCount(rival, LeaderboardRoutes.DRAWS));
    }

    @Test
    public void outOfLampsTheBuyButtonOpensTheStoreFromTheMainScreen() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        MainActivity main = signedInMain(user);
        // The lamp count is cut to zero after the main screen is up, so the game meets it when it
        // starts.
        user.lampCount = 0;
        as(rival, "POST", "matches/join");
        MatchActivity lobby = lobby(main);
        click(lobby.getWindow().getDecorView(), R.id.btnAutoSearch);
        waitFor("the game to start", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        MatchGameActivity game = openStartedFrom(lobby);
        waitFor("the out-of-lamps dialog", () -> latestDialog() != null && latestDialog().isShowing() && game.getString(
                R.string.match_need_heart_message).equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_message)));
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();   // buy lamps

        // The buy choice travels back as activity results from the game to the lobby and from the
        // lobby to the main screen, which opens the lamp store.
        returnResult(lobby, game);
        returnResult(main, lobby);
        assertEquals(LampStoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListsFinishedMatchesPageByPage() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        GameServer.User rival = server.newUser("rival@example.com", "secret12", "سارا");
        for (int i = 0; i < 21; i++) {   // even games the user wins, odd ones are 0-0 draws
            as(user, "POST", "matches/join");
            MatchRoutes.Match match = server.matches.match(id(as(rival, "POST", "matches/join"), "match_id"));
            if (i % 2 == 0) {
                // Only even rounds answer verse one right, so the user wins 11 of the 21 games (0,
                // 2, …, 20) and the other 10 end 0–0.
                as(user, "POST", "matches/" + match.id + "/answer", "match_verse_id", match.verses.get(0).id,
                        "answer", match.verses.get(0).answer, "response_time", 5);
            }
            as(user, "POST", "matches/" + match.id + "/finish");
            as(rival, "POST", "matches/" + match.id + "/finish");
        }
        MatchActivity lobby = lobby(signedInMain(user));
        assertEquals("21", text(lobby.getWindow().getDecorView(), R.id.tvTotalMatches));
        assertEquals("11", text(lobby.getWindow().getDecorView(), R.id.tvWins));
        click(lobby.getWindow().getDecorView(), R.id.btnMatchHistory);
        MatchHistoryActivity history = openStartedFrom(lobby);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The first page holds 20 of the 21 finished matches.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 20);
        MatchHistoryViewModel model = new ViewModelProvider(history).get(MatchHistoryViewModel.class);
        synchronized (server) {   // the server answers once both calls are made
            model.loadMatchHistory(1, history);
            model.loadMatchHistory(1, history);
            // Two loads of the same page while the first is in flight make one request.
            assertEquals(1, requestsTo("matches/history"));
        }
        settle();
        Toolbar toolbar = history.findViewById(R.id.toolbar);
        // The title shows the total across all pages, grouped by the default locale.
        assertEquals(String.format(Locale.getDefault(), "%s (%,d)", history.getString(R.string.match_history), 21), toolbar.getTitle().toString());
        // The newest match is round 20, an even round, so it is a win with a score of 1; the next
        // is round 19, a draw.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("سارا", text(newest, R.id.tvOpponentName));
        assertEquals(history.getString(R.string.win), text(newest, R.id.tvResult));
        assertEquals(history.getString(R.string.your_score, count(1)), text(newest, R.id.tvYourScore));
        assertEquals(history.getString(R.string.draw), text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tvResult));

        // Scrolling to the end loads the second page, which adds the 21st match.
        list.scrollBy(0, 100_000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 21);
    }
}
