/*
 * Checks private messaging end to end between the app's signed-in user and a second user, whose
 * side is played by direct HTTP calls to the game test server. call sends a request with that
 * user's bearer token and returns the JSON reply with the HTTP code added. send and write encrypt
 * the text with the sender's own email, and readAs decrypts the texts with the reader's email. The
 * screen helpers open the list, a conversation, the new-message form, menus, dialogs and toasts,
 * and wait for each one to settle. The tests cover listing and paging, composing, reading and
 * polling, replying, deleting, blocking, reporting, the notification service and the unread badge
 * on the main screen.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.selterex.beyteshekasteh.privatemessage.NotificationTracker;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageNotificationService;
import ir.selterex.beyteshekasteh.privatemessage.activity.NewPrivateMessageActivity;
import ir.selterex.beyteshekasteh.privatemessage.activity.PrivateMessageDetailActivity;
import ir.selterex.beyteshekasteh.privatemessage.activity.PrivateMessageListActivity;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest extends StandInHarness {
    /**
     * Media type for every request body that call sends.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // ---------------------------------------------------------------- the second user's app

    /** A call that another user's app makes with that user's token; the reply with its HTTP code. */
    private JsonObject call(GameServer.User user, String method, String path, Object body) {
        // A request with no body is sent with a null body, as a GET or DELETE must be.
        Request request = new Request.Builder().url(server.url() + "/" + path)
                .header("Authorization", "Bearer " + server.tokenFor(user))
                .method(method, body == null ? null : RequestBody.create(GameServer.GSON.toJson(body), JSON)).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // The "http_code" property is added onto the parsed reply, so a caller can check a 403
            // refusal from the same object as the data.
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            reply.addProperty("http_code", response.code());
            return reply;
        } catch (IOException e) {
            // A network failure fails the test at once rather than being handled as a reply.
            throw new AssertionError(e);
        }
    }

    /** {@code from}'s app sends a text, encrypted with its own email, as a reply or a new conversation. */
    private JsonObject send(GameServer.User from, GameServer.User to, String text, Integer parentId) {
        Map<String, Object> body = GameServer.obj("receiver_id", to.id, "subject", "درود",
                "message", new CryptoUtil(from.login).Encrypt(text));
        // Without a parent_id the message starts a new conversation; with one it is a reply inside
        // that conversation.
        if (parentId != null) body.put("parent_id", parentId);
        return call(from, "POST", "private-messages/send", body);
    }

    private int write(GameServer.User from, GameServer.User to, String text, Integer parentId) {
        // The id in the reply's data is used by the tests as the conversation id when the message
        // starts one.
        return send(from, to, text, parentId).getAsJsonObject("data").get("id").getAsInt();
    }

    /** A conversation's texts as the reader's app decrypts them. */
    private List<String> readAs(GameServer.User reader, int conversationId) {
        List<String> texts = new ArrayList<>();
        for (JsonElement item : call(reader, "GET", "private-messages/conversation/" + conversationId, null).getAsJsonArray("items")) {
            // Each item is decrypted with the reader's own login, in the order the server lists
            // them.
            texts.add(new CryptoUtil(reader.login).Decrypt(item.getAsJsonObject().get("message").getAsString()));
        }
        return texts;
    }

    private GameServer.User me() {
        // newUser with the same arguments is called again in each test, and each test starts with
        // its own server.
        return server.newUser("reader@example.com", "secret12", "رضا");
    }

    private GameServer.User poet() {
        return server.newUser("poet@example.com", "secret12", "سعدی");
    }

    // ---------------------------------------------------------------- the screens

    private static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View row(RecyclerView list, int index) {
        list.scrollToPosition(index);
        // Idling the main looper after the scroll lets the row bind before its holder is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The conversation list from the main menu, once its first load and unread poll are done. */
    private PrivateMessageListActivity openList(MainActivity main, int rows) {
        PrivateMessageListActivity list = openFromMenu(main, R.id.btn_chat);
        waitForRows(list, rows);
        return list;
    }

    private void waitForRows(PrivateMessageListActivity list, int rows) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefreshLayout);
        // lastUnreadCount is read by reflection; a value of zero or more is taken to mean the
        // first unread poll has finished, so a reload it triggers cannot change the rows after the
        // wait.
        waitFor(rows + " conversations", () -> recycler.getAdapter().getItemCount() == rows && !recycler.hasPendingAdapterUpdates()
                && !refresh.isRefreshing() && (int) ReflectionHelpers.getField(list, "lastUnreadCount") >= 0);
    }

    private PrivateMessageDetailActivity openConversation(PrivateMessageListActivity list, int index, int messages) {
        row(list.findViewById(R.id.recyclerView), index).performClick();
        PrivateMessageDetailActivity detail = openStartedFrom(list);
        RecyclerView recycler = detail.findViewById(R.id.recyclerViewMessages);
        // The progress bar being gone shows the load has finished and is not just partly shown.
        waitFor(messages + " messages", () -> recycler.getAdapter().getItemCount() == messages
                && detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return detail;
    }

    private static String message(PrivateMessageDetailActivity detail, int index) {
        return text(row(detail.findViewById(R.id.recyclerViewMessages), index), R.id.tvMessage);
    }

    /** Picks an item of a message's menu (btnMore). */
    private static void menu(PrivateMessageDetailActivity detail, int index, int item) {
        click(row(detail.findViewById(R.id.recyclerViewMessages), index), R.id.btnMore);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible, as it would be to a user, before its listener is invoked
        // directly.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Waits for the app's dialog with this message and presses its first button. */
    private void confirm(String message) {
        waitFor("the dialog " + message, () -> latestDialog() != null && latestDialog().isShowing()
                && message.equals(text(latestDialog().getWindow().getDecorView(), R.id.dialog_message)));
        ((ViewGroup) latestDialog().findViewById(R.id.dialogButtons)).getChildAt(0).performClick();
    }

    private void toast(String message) {
        waitFor("the toast " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts keeps a later wait for the same text from matching this one.
        ShadowToast.reset();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void conversationsAreListedDecryptedPagedAndReloadedWhenTheUnreadCountChanges() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        // Each message starts its own conversation, so 21 conversations exist and one more than
        // the first page of 20.
        for (int i = 1; i <= 21; i++) write(poet, me, "بیت " + i, null);
        PrivateMessageListActivity list = openList(signedInMain(me), 20);
        RecyclerView recycler = list.findViewById(R.id.recyclerView);

        View first = row(recycler, 0);
        assertEquals("سعدی", text(first, R.id.tvName));
        // The newest conversation is listed first, with its last message already decrypted.
        assertEquals("بیت 21", text(first, R.id.tvLastMessage));

        waitFor("the second page", () -> {
            // Scrolling inside the wait repeats until the second page has loaded and the last row
            // has been added.
            recycler.scrollBy(0, 5000);
            return recycler.getAdapter().getItemCount() == 21;
        });
        assertEquals("بیت 1", text(row(recycler, 20), R.id.tvLastMessage));

        write(poet, me, "بیت تازه", null);
        // Eight seconds is enough for the unread poll to see the changed count and reload the list
        // from its first page.
        advance(8000);
        waitForRows(list, 20);
        // The reload brings the list back to 20 rows, with the conversation that changed at the
        // top.
        assertEquals("بیت تازه", text(row(recycler, 0), R.id.tvLastMessage));
    }

    @Test
    public void newMessageGoesToTheUserPickedFromTheSearchAndReadsBackAsItsText() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        // A third user, so the search for "سعد" still has to narrow to a single result.
        server.newUser("hafez@example.com", "secret12", "حافظ");
        PrivateMessageListActivity list = openList(signedInMain(me), 0);
        assertTrue(shown(list.findViewById(R.id.tvEmptyState)));

        NewPrivateMessageActivity compose = compose(list, "سعد");
        type(root(compose), R.id.editTextSubject, "پرسش");
        type(root(compose), R.id.editTextMessage, "این غزل از کیست؟");
        // Typing another name over the picked user undoes the pick, so the send below is refused
        // with a toast.
        type(root(compose), R.id.autoCompleteReceiver, "حافظ");   // another name typed over the pick
        click(root(compose), R.id.btnSend);
        toast("لطفاً یک گیرنده معتبر از لیست انتخاب کنید");
        // With the picked user's name back in the field, the send is accepted.
        type(root(compose), R.id.autoCompleteReceiver, "سعدی");
        click(root(compose), R.id.btnSend);

        toast("پیام با موفقیت ارسال شد");
        assertTrue(compose.isFinishing());
        // The result is checked from the receiver's side on the server, not only on this screen.
        JsonObject conversations = call(poet, "GET", "private-messages/conversations?page=1&limit=20", null);
        JsonObject conversation = conversations.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("رضا", conversation.get("other_user_name").getAsString());
        assertEquals("پرسش", conversation.get("subject").getAsString());
        assertEquals(List.of("این غزل از کیست؟"), readAs(poet, conversation.get("id").getAsInt()));

        // Handing back the compose screen's result makes the list reload and show the new
        // conversation.
        returnResult(list, compose);
        waitForRows(list, 1);
        View row = row(list.findViewById(R.id.recyclerView), 0);
        assertEquals("سعدی", text(row, R.id.tvName));
        assertEquals("این غزل از کیست؟", text(row, R.id.tvLastMessage));
    }

    /** The new-message screen from the list's button, with the search's only result picked. */
    private NewPrivateMessageActivity compose(PrivateMessageListActivity list, String query) {
        click(root(list), R.id.fabNewMessage);
        NewPrivateMessageActivity compose = openStartedFrom(list);
        type(root(compose), R.id.autoCompleteReceiver, query);
        click(root(compose), R.id.btnSearch);
        RecyclerView results = compose.findViewById(R.id.searchResultsRecyclerView);
        // The search must return exactly one user for row 0 to be the intended receiver.
        waitFor("the search results", () -> shown(results) && results.getChildCount() == 1);
        row(results, 0).performClick();
        // Picking a result hides the results list.
        assertFalse(shown(results));
        return compose;
    }

    @Test
    public void newMessageToAUserWhoBlockedMeCannotBeSent() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        // The receiver blocks the sender before the app opens, so the refusal comes from the
        // server at send time.
        call(poet, "POST", "private-messages/block", GameServer.obj("blocked_user_id", me.id));
        PrivateMessageListActivity list = openList(signedInMain(me), 0);

        NewPrivateMessageActivity compose = compose(list, "سعدی");
        type(root(compose), R.id.editTextMessage, "سلام");
        click(root(compose), R.id.btnSend);

        toast("ارسال پیام امکان\u200cپذیر نیست");
        // After a refusal the form stays open and the send button is enabled again, so the user
        // can retry.
        assertFalse(compose.isFinishing());
        assertTrue(root(compose).findViewById(R.id.btnSend).isEnabled());
        assertEquals(0, call(poet, "GET", "private-messages/conversations?page=1&limit=20", null).get("total_count").getAsInt());
    }

    @Test
    public void conversationIsReadMarkedReadPolledAndRepliedTo() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int conversation = write(poet, me, "بنی آدم اعضای یکدیگرند", null);
        PrivateMessageListActivity list = openList(signedInMain(me), 1);

        PrivateMessageDetailActivity detail = openConversation(list, 0, 1);
        assertEquals("بنی آدم اعضای یکدیگرند", message(detail, 0));
        // Opening the conversation marks it read on the server, and the app stores the new count
        // of 0 under last_unread_count in its private_msg_prefs preferences.
        waitFor("the message marked read", () -> call(me, "GET", "private-messages/unread-count", null).get("unread_count").getAsInt() == 0
                && context.getSharedPreferences("private_msg_prefs", Context.MODE_PRIVATE).getInt("last_unread_count", -1) == 0);

        write(poet, me, "که در آفرینش ز یک گوهرند", conversation);
        // Five seconds lets the open conversation poll and pick up the reply.
        advance(5000);
        waitFor("the polled message", () -> ((RecyclerView) detail.findViewById(R.id.recyclerViewMessages)).getAdapter().getItemCount() == 2);
        assertEquals("که در آفرینش ز یک گوهرند", message(detail, 1));

        type(root(detail), R.id.editTextReply, "چو عضوی به درد آورد روزگار");
        click(root(detail), R.id.btnSend);
        // The reply appears in the list at once, before the server is checked for it.
        assertEquals("چو عضوی به درد آورد روزگار", message(detail, 2));
        waitFor("the reply in the poet's conversation", () -> readAs(poet, conversation).size() == 3);
        assertEquals("چو عضوی به درد آورد روزگار", readAs(poet, conversation).get(2));
    }

    @Test
    public void pollingShowsNewMessagesAfterAnEmptyStartADeleteAnOfflineRunAndARefusedReply() {
        // signIn here, unlike the other tests, because the detail screen is launched directly and
        // not through the main screen.
        GameServer.User me = signIn(me());
        GameServer.User poet = poet();
        int conversation = write(poet, me, "الف", null);
        // The only message is deleted for this user alone before the screen opens, so the
        // conversation starts empty.
        call(me, "DELETE", "private-messages/message/" + conversation + "?delete_for_everyone=false", null);
        // Launched with the conversation id and the other user's id and name as extras, the way
        // the list would open it.
        PrivateMessageDetailActivity detail = (PrivateMessageDetailActivity) launch(new Intent(context, PrivateMessageDetailActivity.class)
                .putExtra("conversation_id", conversation).putExtra("other_user_id", poet.id).putExtra("other_user_name", "سعدی"));
        RecyclerView messages = detail.findViewById(R.id.recyclerViewMessages);
        // Polling must still show new messages when the first load returned nothing.
        waitFor("the empty conversation", () -> shown(detail.findViewById(R.id.tvEmptyState)));

        write(poet, me, "ب", conversation);
        advance(5000);
        waitFor("the first message", () -> shown(messages) && messages.getAdapter().getItemCount() == 1);

        menu(detail, 0, R.id.action_delete);
        confirm(detail.getString(R.string.delete_message_confirmation));
        toast(detail.getString(R.string.delete_success));
        write(poet, me, "پ", conversation);
        advance(5000);
        // Still one message: the deleted one is gone and the new one has arrived, so polling goes
        // on after a delete.
        waitFor("the message after the delete", () -> messages.getAdapter().getItemCount() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app appear offline for one poll interval; the original
        // network is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advance(5000);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        write(poet, me, "ت", conversation);
        advance(5000);
        // The message sent after the connection returns is shown, so polling recovered from the
        // offline run.
        waitFor("the message after the offline run", () -> messages.getAdapter().getItemCount() == 2);

        call(poet, "POST", "private-messages/block", GameServer.obj("blocked_user_id", me.id));
        type(root(detail), R.id.editTextReply, "سلام");
        click(root(detail), R.id.btnSend);
        // The refused reply is removed from the list again, leaving 2, and a toast is shown.
        waitFor("the refused reply taken back", () -> messages.getAdapter().getItemCount() == 2 && ShadowToast.getTextOfLatestToast() != null);
        call(poet, "DELETE", "private-messages/unblock/" + me.id, null);
        write(poet, me, "ث", conversation);
        advance(5000);
        // Polling goes on after the refused reply once the sender is unblocked.
        waitFor("the message after the refused reply", () -> messages.getAdapter().getItemCount() == 3);
    }

    @Test
    public void messagesAreDeletedForMeOrForBothAndAConversationAsAWhole() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int kept = write(poet, me, "پیام سعدی", null);
        // A reply from this user's side written directly through the API, so the conversation
        // holds one message from each user.
        write(me, poet, "پیام من", kept);   // sent from another device of mine
        int removed = write(poet, me, "گفتگوی دیگر", null);
        // The newer conversation is listed first, so row 1 is the one with two messages.
        PrivateMessageListActivity list = openList(signedInMain(me), 2);
        PrivateMessageDetailActivity detail = openConversation(list, 1, 2);
        RecyclerView messages = detail.findViewById(R.id.recyclerViewMessages);

        // Index 1 is this user's own message, the one offered for deleting on both sides.
        menu(detail, 1, R.id.action_delete);
        waitFor("the delete dialog", () -> latestDialog() != null && latestDialog().isShowing());
        ((CheckBox) ((ViewGroup) latestDialog().findViewById(R.id.customGroup)).getChildAt(0)).setChecked(true);
        confirm(detail.getString(R.string.delete_message_confirmation));
        toast(detail.getString(R.string.delete_success));
        assertEquals(1, messages.getAdapter().getItemCount());

        // Without the checkbox, the other user's message is deleted for this user only.
        menu(detail, 0, R.id.action_delete);
        confirm(detail.getString(R.string.delete_message_confirmation));
        toast(detail.getString(R.string.delete_success));
        assertEquals(0, messages.getAdapter().getItemCount());
        assertEquals(List.of(), readAs(me, kept));
        // The other user still sees their own message, while this user now sees none.
        assertEquals(List.of("پیام سعدی"), readAs(poet, kept));

        // Row 0 is the newer conversation, which is deleted as a whole from the list.
        click(row(list.findViewById(R.id.recyclerView), 0), R.id.btnDelete);
        confirm(list.getString(R.string.confirm_delete_message));
        toast(list.getString(R.string.delete_success));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(0, call(me, "GET", "private-messages/conversations?page=1&limit=20", null).get("total_count").getAsInt());
        // The other user's copy of that conversation stays, marked as deleted by its receiver.
        assertTrue(call(poet, "GET", "private-messages/conversation/" + removed, null).get("parent_receiver_deleted").getAsBoolean());
    }

    @Test
    public void aSecondDeleteRemovesTheRowThatMovedUpIntoThePlace() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int conversation = write(poet, me, "الف", null);
        // Three replies inside one conversation give four messages in all.
        for (String text : List.of("ب", "پ", "ت")) write(poet, me, text, conversation);
        PrivateMessageDetailActivity detail = openConversation(openList(signedInMain(me), 1), 0, 4);

        for (int i = 0; i < 2; i++) {
            // Each pass deletes index 1; after the first delete the next message moves into that
            // place and must be the one removed.
            menu(detail, 1, R.id.action_delete);
            confirm(detail.getString(R.string.delete_message_confirmation));
            toast(detail.getString(R.string.delete_success));
        }
        assertEquals(List.of("الف", "ت"), readAs(me, conversation));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.recyclerViewMessages)).getAdapter().getItemCount());
        // The adapter and the server agree on what is left.
        assertEquals("ت", message(detail, 1));
    }

    @Test
    public void blockedUserCannotSendUntilUnblocked() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int conversation = write(poet, me, "سلام", null);
        PrivateMessageDetailActivity detail = openConversation(openList(signedInMain(me), 1), 0, 1);

        // The same button blocks and, once pressed again, unblocks; each time a confirmation
        // naming the user comes first.
        click(root(detail), R.id.banUser);
        confirm("آیا از مسدود کردن سعدی اطمینان دارید؟");
        toast("کاربر مسدود شد");
        // While the user is blocked, both the reply field and the send button are disabled.
        assertFalse(root(detail).findViewById(R.id.editTextReply).isEnabled());
        assertFalse(root(detail).findViewById(R.id.btnSend).isEnabled());
        // The server refuses the blocked user with 403, both for a reply and for a new
        // conversation.
        assertEquals(403, send(poet, me, "پاسخ بده", conversation).get("http_code").getAsInt());
        assertEquals(403, send(poet, me, "گفتگوی تازه", null).get("http_code").getAsInt());

        click(root(detail), R.id.banUser);
        confirm("آیا از رفع انسداد سعدی اطمینان دارید؟");
        toast("رفع انسداد انجام شد.");
        assertTrue(root(detail).findViewById(R.id.btnSend).isEnabled());
        // After unblocking, the same reply is accepted with 200.
        assertEquals(200, send(poet, me, "پاسخ بده", conversation).get("http_code").getAsInt());
    }

    @Test
    public void reportOfAMessageReachesTheServer() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int reported = write(poet, me, "پیام ناپسند", null);
        PrivateMessageDetailActivity detail = openConversation(openList(signedInMain(me), 1), 0, 1);

        menu(detail, 0, R.id.action_report);
        waitFor("the report dialog", () -> latestDialog() != null && latestDialog().isShowing());
        android.app.Dialog dialog = latestDialog();
        type(dialog.getWindow().getDecorView(), R.id.editTextDescription, "توهین");
        click(dialog.getWindow().getDecorView(), R.id.btnSelectSend);

        toast("گزارش شما ثبت شد");
        // The dialog closes once the report is sent.
        assertFalse(dialog.isShowing());
        // Exactly one report is stored, tied to the message, the reporter and the typed
        // description.
        assertEquals(1, server.privateMessages.reports.size());
        assertEquals(reported, server.privateMessages.reports.get(0).messageId);
        assertEquals(me.id, server.privateMessages.reports.get(0).reporterId);
        assertEquals("توهین", server.privateMessages.reports.get(0).description);
    }

    // ---------------------------------------------------------------- notifications

    /** Runs the notification service that the main screen started, as the device would. */
    private void runNotificationService() {
        Intent intent;
        // Started services are drained in order until the notification service is found, so other
        // services the main screen started are skipped.
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PrivateMessageNotificationService.class.getName())) {
                // The service is built and given one start command, as the system would do after
                // startService.
                Robolectric.buildService(PrivateMessageNotificationService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        // Reached only when no started service matched.
        fail("the main screen started no private-message service");
    }

    private int notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void newMessageIsNotifiedAndCountedOnTheMainScreensBadge() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        MainActivity main = signedInMain(me);
        // The main screen asks for the notification permission when it opens.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        write(poet, me, "سلام", null);
        write(poet, me, "کجایی؟", null);

        runNotificationService();

        // Two unread messages give a single notification, not one for each message.
        waitFor("the notification", () -> notifications() == 1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(NotificationTracker.CHANNEL_PRIVATE_MESSAGES,
                shadowOf(manager).getAllNotifications().get(0).getChannelId());
        // The notification's channel must also have been created on the manager.
        assertTrue(manager.getNotificationChannel(NotificationTracker.CHANNEL_PRIVATE_MESSAGES) != null);
        View badge = main.bottomSheetView.findViewById(R.id.chatBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the unread count, 2 for the two messages.
        assertEquals("2", text(main.bottomSheetView, R.id.chatBadge));
    }

    @Test
    public void noNotificationForTheOpenConversationNorWithTheSettingOff() {
        GameServer.User me = me();
        GameServer.User poet = poet();
        int conversation = write(poet, me, "سلام", null);
        MainActivity main = signedInMain(me);
        PrivateMessageDetailActivity detail = openConversation(openList(main, 1), 0, 1);
        // The wait for the read mark comes before the service starts, so the message that was
        // already read is not notified.
        waitFor("the message marked read", () -> call(me, "GET", "private-messages/unread-count", null).get("unread_count").getAsInt() == 0);
        runNotificationService();

        write(poet, me, "در گفتگوی باز", conversation);
        // Fifteen seconds lets the service and the main screen poll the unread count.
        advance(15_000);
        waitFor("the polled unread count", () -> "1".equals(text(main.bottomSheetView, R.id.chatBadge)));
        // A message in the conversation that is open still raises the badge, but no notification
        // is posted.
        assertEquals(0, notifications());

        // With the setting off no notification is posted, though the badge still counts the new
        // message.
        new AppSettingsManager(context).setPrivateMessageNotificationsEnabled(false);
        write(poet, me, "گفتگوی تازه", null);
        advance(15_000);
        waitFor("the polled unread count", () -> "2".equals(text(main.bottomSheetView, R.id.chatBadge)));
        assertEquals(0, notifications());

        new AppSettingsManager(context).setPrivateMessageNotificationsEnabled(true);
        // Once the conversation is closed and the setting is back on, the unread messages are
        // notified.
        click(root(detail), R.id.btnBack);
        advance(15_000);
        waitFor("the notification once the conversation is closed", () -> notifications() == 1);
    }
}
