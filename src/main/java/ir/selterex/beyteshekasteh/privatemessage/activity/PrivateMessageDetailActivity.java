/*
 * Shows one private conversation and lets the user reply, block, report and delete. onCreate reads
 * the conversation and peer from the intent and builds a CryptoUtil from the signed-in user's
 * email. loadConversation fetches the messages, decrypts each body in place and hands the list to
 * the adapter, and a Handler loop repeats the fetch every five seconds. Outgoing text is encrypted
 * before it is sent, while a plaintext local copy is appended at once and removed if the send
 * fails. lastMessageCount is shared by loading, sending, deleting and polling, and polling
 * replaces the list only when the server returns more items than that count.
 */
package ir.selterex.beyteshekasteh.privatemessage.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.BaseActivity;
import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.privatemessage.BlockUserResponse;
import ir.selterex.beyteshekasteh.privatemessage.MarkSeenResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationDetailResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageModel;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageNotificationService;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageRepository;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessagesAdapter;
import ir.selterex.beyteshekasteh.privatemessage.SendPrivateMessageResult;
import ir.selterex.beyteshekasteh.privatemessage.UnreadCountResponse;
import ir.selterex.beyteshekasteh.report.ReportRepository;
import ir.selterex.beyteshekasteh.report.ReportableResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.CryptoUtil;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.KeyboardHelper;
import ir.selterex.beyteshekasteh.utility.NetworkUtil;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the contents of a single private message conversation,
 * with polling and reply functionality.
 */
public class PrivateMessageDetailActivity extends BaseActivity {

    /**
     * Delay in milliseconds between polls, so 5000 means five seconds. The first poll is posted
     * without this delay.
     */
    private static final long POLLING_INTERVAL = 5000L;

    private View rootLayout;
    private RecyclerView recyclerView;
    private EditText editTextReply;
    private ImageButton btnSend;
    private ProgressBar progressBar;
    private TextView tvEmptyState;

    private PrivateMessageRepository repository;
    private ReportRepository reportRepository;
    private PrivateMessagesAdapter adapter;
    private CryptoUtil cryptoUtil;

    /**
     * Both ids default to 0 when the intent lacks the extra. That 0 is passed unchanged to every
     * repository call.
     */
    private int conversationId;
    private int otherUserId;
    private String otherUserName;
    /**
     * Avatar source handed to Glide and to the image bottom sheet; it is null when the intent has
     * no such extra.
     */
    private String other_user_avatar;
    /**
     * Starts false on every creation and is not loaded from the server here. Only a successful
     * block or unblock response in this screen changes it.
     */
    private boolean isUserBlocked = false;

    // Polling
    private Handler pollingHandler = new Handler();
    /**
     * Self-reposting poll task, kept in a field so onDestroy can remove it by this reference.
     */
    private Runnable pollingRunnable;
    /**
     * Number of items this screen counts as already shown. It is set after a load, after each send
     * or removal, and lowered by one after a delete; polling compares the server's item count
     * against it.
     */
    private int lastMessageCount = 0;
    /**
     * Makes loadConversation jump to the newest message only on its first non-empty successful
     * result.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_private_message_detail);

        // Extras are read before setupToolbar, because the toolbar uses the name, avatar and user
        // id.
        conversationId = getIntent().getIntExtra("conversation_id", 0);
        otherUserId = getIntent().getIntExtra("other_user_id", 0);
        otherUserName = getIntent().getStringExtra("other_user_name");
        other_user_avatar = getIntent().getStringExtra("other_user_avatar");

        UtilityMethods.setupEdgeToEdge(this,
                ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this));

        // initViews must run before setupAdapter and setupListeners, which use recyclerView,
        // btnSend and editTextReply.
        setupToolbar();
        initViews();

        GoogleLogin login = new GoogleLogin(this);
        // This single instance encrypts outgoing text in sendMessage and decrypts bodies in both
        // loadConversation and checkForNewMessages.
        cryptoUtil = new CryptoUtil(login.getUserEmail());

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        repository = new PrivateMessageRepository(api);
        reportRepository = new ReportRepository(api);

        // The adapter must exist before setupListeners attaches the message click listener.
        // Loading and polling come last because both need the repository and the adapter.
        setupAdapter();
        setupListeners();
        loadConversation();
        startPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this conversation with the notification service while the screen is in the
        // foreground; onPause clears it again.
        PrivateMessageNotificationService.setCurrentConversationId(this, conversationId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PrivateMessageNotificationService.clearCurrentConversationId(this);
    }

    private void setupToolbar() {
        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            // The back button closes the screen; onOptionsItemSelected handles the action-bar home
            // item the same way.
            btnBack.setOnClickListener(v -> finish());
        }
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            // Without a name extra the title falls back to the generic private-messages string.
            toolbarTitle.setText(otherUserName != null ? "‫" + otherUserName + "‬" : getString(R.string.private_messages));
        }
        ImageView profileImage = findViewById(R.id.profileImage);
        if (profileImage != null) {
            // Shows a circle-cropped avatar, with the user icon as placeholder until the image
            // loads.
            Glide.with(this)
                    .load(other_user_avatar)
                    .placeholder(R.drawable.user_svgrepo_com)
                    .circleCrop()
                    .into(profileImage);

            // Set click listener: show image in bottom sheet
            profileImage.setOnClickListener(v -> {
                // Tapping the avatar opens a bottom sheet with the image, the peer's id and the
                // peer's name.
                UtilityMethods.showImageBottomSheet(this, other_user_avatar, otherUserId, otherUserName);
            });
        }
    }

    private void initViews() {
        // All views come from activity_private_message_detail. The block button is looked up
        // separately in setupListeners.
        rootLayout = findViewById(R.id.rootLayout);
        recyclerView = findViewById(R.id.recyclerViewMessages);
        editTextReply = findViewById(R.id.editTextReply);
        btnSend = findViewById(R.id.btnSend);
        progressBar = findViewById(R.id.progressBar);
        tvEmptyState = findViewById(R.id.tvEmptyState);
    }

    private void setupKeyboardListener() {
        View replyContainer = findViewById(R.id.replyContainer);
        View rootSheet = (View) findViewById(R.id.progressBar).getParent();

        KeyboardHelper keyboardHelper = new KeyboardHelper(rootLayout, recyclerView, replyContainer, rootSheet);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardHelper);
    }

    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, so a short conversation sits next
        // to the reply box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PrivateMessagesAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        btnSend.setOnClickListener(v -> {
            // While the peer is blocked, a toast is shown and the typed text stays in the box.
            if (isUserBlocked) {
                Toast.makeText(this, "شما این کاربر را مسدود کرده‌اید", Toast.LENGTH_SHORT).show();
                return;
            }
            String messageText = editTextReply.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input sends nothing.
            if (messageText.isEmpty()) return;
            sendMessage(messageText);
        });

        ImageButton btnBlock = findViewById(R.id.banUser);
        btnBlock.setOnClickListener(v -> showBlockDialog());

        adapter.setOnMessageClickListener(new PrivateMessagesAdapter.OnMessageClickListener() {
            @Override
            public void onReplyClick(PrivateMessageModel msg, int position) {
                // Replying only focuses the input. The tapped message is not attached to what is
                // sent.
                editTextReply.requestFocus();
            }

            @Override
            public void onReportClick(PrivateMessageModel msg, int position) {
                // Reports go through a dialog that collects a description and sends it with the
                // message id.
                showReportDialog(msg);
            }

            @Override
            public void onDeleteClick(PrivateMessageModel msg, int position) {
                // Delete options depend on whether the message was sent by this user.
                showDeleteDialog(msg, position);
            }

            @Override
            public void onCopyClick(PrivateMessageModel msg, int position) {
            }
        });
    }

    private void sendMessage(String messageText) {
        // The text is encrypted before the box is cleared. The local copy below keeps plaintext,
        // matching the decrypted bodies the adapter gets from loads.
        String encryptedText = cryptoUtil.Encrypt(messageText);
        editTextReply.setText("");

        // Create local message
        GoogleLogin login = new GoogleLogin(this);
        PrivateMessageModel localMessage = new PrivateMessageModel();
        // Ids of 0 mark the local copy until the server's id arrives in the callback. The sender
        // name falls back to a fixed label when the account has no name.
        localMessage.id = 0;
        localMessage.sender_id = 0;
        localMessage.sender_name = login.getUserName() != null ? login.getUserName() : "من";
        localMessage.sender_avatar = login.getUserPhotoUrl();
        localMessage.receiver_id = otherUserId;
        localMessage.receiver_name = otherUserName;
        localMessage.subject = "";
        localMessage.message = messageText;
        // Marked read and sent by me, the same two flags markConversationAsRead uses to skip a
        // user's own messages.
        localMessage.is_read = true;
        localMessage.is_sent_by_me = true;
        // A fixed display label stands in for the timestamp until the list is next replaced from
        // the server.
        localMessage.created_at = "همین حالا";

        adapter.addItem(localMessage);
        tvEmptyState.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Counting the local copy stops the next poll from treating the just-sent message as new.
        // With 4 messages loaded the count becomes 5, and a poll returning 5 items leaves the list
        // alone.
        lastMessageCount = adapter.getItemCount();
        // Scrolls to the appended copy, which is now the last item.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

        // Send to server
        repository.sendMessage(otherUserId, null, encryptedText, conversationId, new Callback<SendPrivateMessageResult>() {
            @Override
            public void onResponse(Call<SendPrivateMessageResult> call, Response<SendPrivateMessageResult> response) {
                // Success needs an HTTP success code, a body, and the body's status flag set.
                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    if (response.body().data != null) {
                        // The server id is written into the same object the adapter holds, so a
                        // later delete or report on it uses the real id.
                        localMessage.id = response.body().data.id;
                    }
                    lastMessageCount = adapter.getItemCount();
                } else {
                    // On rejection the last item, where the local copy was appended, is removed.
                    // With 5 items, index 4 goes and the count drops back to 4. The guard avoids
                    // removeItem(-1) on an empty list.
                    int lastIndex = adapter.getItemCount() - 1;
                    if (lastIndex >= 0) adapter.removeItem(lastIndex);
                    lastMessageCount = adapter.getItemCount();
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, PrivateMessageDetailActivity.this);
                    Toast.makeText(PrivateMessageDetailActivity.this, "خطا: " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SendPrivateMessageResult> call, Throwable t) {
                // A network failure takes the same rollback path as a rejected send, then shows
                // the connection error.
                int lastIndex = adapter.getItemCount() - 1;
                if (lastIndex >= 0) adapter.removeItem(lastIndex);
                lastMessageCount = adapter.getItemCount();
                Toast.makeText(PrivateMessageDetailActivity.this, getString(R.string.error_conn), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadConversation() {
        // Without a network it returns before showing the spinner. Because lastMessageCount is
        // still 0, the first poll that finds a network and at least one item fills the list.
        if (!NetworkUtil.isNetworkAvailable(this)) return;
        // The spinner shows alone until the response decides between the list and the empty state.
        progressBar.setVisibility(View.VISIBLE);
        tvEmptyState.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        repository.getConversation(conversationId, new Callback<PrivateConversationDetailResponse>() {
            @Override
            public void onResponse(Call<PrivateConversationDetailResponse> call, Response<PrivateConversationDetailResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                    List<PrivateMessageModel> conversations = response.body().items;

                    // Bodies are decrypted in place and null bodies are skipped. Both the adapter
                    // and the count below use this same list.
                    for (PrivateMessageModel msg : conversations) {
                        if (msg.message != null) {
                            msg.message = cryptoUtil.Decrypt(msg.message);
                        }
                    }

                    adapter.setItems(conversations);

                    // Store last known count for notification suppression
                    PrivateMessageNotificationService.setConversationLastKnownCount(
                            PrivateMessageDetailActivity.this, conversationId, conversations.size());

                    // Only server items are counted; the system notice that may be added below is
                    // not.
                    lastMessageCount = conversations.size();

                    if (conversations.isEmpty()) {
                        tvEmptyState.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        tvEmptyState.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // The first successful non-empty load scrolls to the newest message; later
                        // loads leave the scroll position alone.
                        if (isFirstLoad) {
                            isFirstLoad = false;
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }

                    // Reads only ids and flags, so passing the decrypted list makes no difference.
                    markConversationAsRead(conversations);

                    // Check if the receiver deleted the conversation
                    if (response.body().parent_receiver_deleted) {
                        // The signed-in user's id comes from app settings and is compared with the
                        // sender of the first message.
                        int currentUserId = new AppSettingsManager(PrivateMessageDetailActivity.this).getUserID();
                        // If current user is the parent sender (first message sender)
                        if (!conversations.isEmpty() && conversations.get(0).sender_id == currentUserId) {
                            // A local system notice is appended and both inputs are disabled. The
                            // notice has no id and is not counted in lastMessageCount.
                            PrivateMessageModel systemMsg = new PrivateMessageModel();
                            systemMsg.is_system = true;
                            systemMsg.message = "این گفتگو توسط گیرنده حذف شده و امکان پاسخگویی ندارد";
                            adapter.addItem(systemMsg);
                            btnSend.setEnabled(false);
                            editTextReply.setEnabled(false);
                        }
                    }
                } else {
                    // An HTTP error or a missing body or item list shows the empty state, and the
                    // list stays hidden.
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<PrivateConversationDetailResponse> call, Throwable t) {
                // On failure only the spinner is hidden, so neither the list nor the empty state
                // is visible.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PrivateMessageDetailActivity.this, getString(R.string.error_conn), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Collects ids of incoming unread messages and marks them read in one request. For three
     * incoming messages with two unread, two ids are sent. The unread total is then refetched
     * whether that request succeeds or fails.
     */
    private void markConversationAsRead(List<PrivateMessageModel> conversations) {
        List<Integer> unreadIds = new ArrayList<>();
        for (PrivateMessageModel msg : conversations) {
            if (!msg.is_sent_by_me && !msg.is_read) {
                unreadIds.add(msg.id);
            }
        }
        // With nothing unread it sends no request and does not refresh the stored unread count.
        if (unreadIds.isEmpty()) return;

        repository.markMultipleMessagesAsRead(unreadIds, new Callback<MarkSeenResponse>() {
            @Override
            public void onResponse(Call<MarkSeenResponse> call, Response<MarkSeenResponse> response) {
                // onResponse fires for any HTTP response, including error codes, so the count is
                // refreshed even when the mark call was rejected.
                repository.getUnreadCount(new Callback<UnreadCountResponse>() {
                    @Override
                    public void onResponse(Call<UnreadCountResponse> call, Response<UnreadCountResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            int newCount = response.body().unread_count;
                            SharedPreferences prefs = getSharedPreferences("private_msg_prefs", Context.MODE_PRIVATE);
                            // Stores the server's unread total under last_unread_count in
                            // private_msg_prefs and resets the notification service's notified
                            // count.
                            prefs.edit().putInt("last_unread_count", newCount).apply();
                            PrivateMessageNotificationService.resetNotifiedCount(PrivateMessageDetailActivity.this);
                        }
                    }
                    @Override
                    public void onFailure(Call<UnreadCountResponse> call, Throwable t) { }
                });
            }
            @Override
            public void onFailure(Call<MarkSeenResponse> call, Throwable t) {
                // A failed mark request still refreshes the stored count in the same way.
                repository.getUnreadCount(new Callback<UnreadCountResponse>() {
                    @Override
                    public void onResponse(Call<UnreadCountResponse> call, Response<UnreadCountResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            int newCount = response.body().unread_count;
                            SharedPreferences prefs = getSharedPreferences("private_msg_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putInt("last_unread_count", newCount).apply();
                            PrivateMessageNotificationService.resetNotifiedCount(PrivateMessageDetailActivity.this);
                        }
                    }
                    @Override
                    public void onFailure(Call<UnreadCountResponse> call, Throwable t) { }
                });
            }
        });
    }

    private void startPolling() {
        // Each run checks the activity's state, polls only when a network is available, and
        // reposts itself after POLLING_INTERVAL.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling stops once the activity is gone; a run without a network skips its
                // check and polls again later.
                if (!isFinishing() && !isDestroyed()) {
                    if (NetworkUtil.isNetworkAvailable(PrivateMessageDetailActivity.this)) checkForNewMessages();
                    pollingHandler.postDelayed(this, POLLING_INTERVAL);
                }
            }
        };
        // Posting without delay runs the first check on the next main-loop pass, alongside the
        // initial load.
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Fetches the whole conversation and ignores it unless it has more items than
     * lastMessageCount. With a count of 5 and 6 returned items, all 6 are decrypted, replace the
     * list, and the count becomes 6.
     */
    private void checkForNewMessages() {
        repository.getConversation(conversationId, new Callback<PrivateConversationDetailResponse>() {
            @Override
            public void onResponse(Call<PrivateConversationDetailResponse> call, Response<PrivateConversationDetailResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                    List<PrivateMessageModel> conversations = response.body().items;

                    // An equal or smaller list is dropped before decryption, so only growth
                    // changes the display.
                    if (conversations.size() > lastMessageCount) {
                        // New messages available
                        for (PrivateMessageModel msg : conversations) {
                            if (msg.message != null) {
                                msg.message = cryptoUtil.Decrypt(msg.message);
                            }
                        }

                        // setItems replaces everything, so a local copy is swapped for the
                        // server's version of the same message.
                        adapter.setItems(conversations);
                        lastMessageCount = conversations.size();
                        tvEmptyState.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<PrivateConversationDetailResponse> call, Throwable t) { }
        });
    }

    private void showBlockDialog() {
        // Title and message both follow isUserBlocked, and confirming runs the opposite action.
        String title = isUserBlocked ? "رفع انسداد" : "مسدود کردن کاربر";
        String message = isUserBlocked ?
                "آیا از رفع انسداد " + otherUserName + " اطمینان دارید؟" :
                "آیا از مسدود کردن " + otherUserName + " اطمینان دارید؟";

        // The yes button runs the lambda, and null is passed as the action for the no button.
        CustomDialogHelper.showCustomErrorDialog(PrivateMessageDetailActivity.this,
                0, title, message, getString(R.string.yes),
                () -> {
                    if (isUserBlocked) unblockUser();
                    else blockUser();
                },
                R.drawable.ban_24,
                getString(R.string.no), null,
                R.drawable.ic_cancel2, false, 0);
    }

    private void blockUser() {
        // State and inputs change only when the body's status flag is set. A rejected block shows
        // nothing.
        repository.blockUser(otherUserId, new Callback<BlockUserResponse>() {
            @Override
            public void onResponse(Call<BlockUserResponse> call, Response<BlockUserResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    isUserBlocked = true;
                    Toast.makeText(PrivateMessageDetailActivity.this, "کاربر مسدود شد", Toast.LENGTH_SHORT).show();
                    editTextReply.setEnabled(false);
                    btnSend.setEnabled(false);
                }
            }
            @Override
            public void onFailure(Call<BlockUserResponse> call, Throwable t) {
                Toast.makeText(PrivateMessageDetailActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void unblockUser() {
        // Mirrors blockUser. On success it clears the flag and enables both inputs.
        repository.unblockUser(otherUserId, new Callback<BlockUserResponse>() {
            @Override
            public void onResponse(Call<BlockUserResponse> call, Response<BlockUserResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    isUserBlocked = false;
                    Toast.makeText(PrivateMessageDetailActivity.this, "رفع انسداد انجام شد.", Toast.LENGTH_SHORT).show();
                    editTextReply.setEnabled(true);
                    btnSend.setEnabled(true);
                }
            }
            @Override
            public void onFailure(Call<BlockUserResponse> call, Throwable t) {
                Toast.makeText(PrivateMessageDetailActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showReportDialog(PrivateMessageModel msg) {
        // The dialog callback receives the text, the dialog, its progress bar and its buttons. The
        // controls are disabled while the request runs.
        UtilityMethods.showReportDialog(
                this,
                getString(R.string.report_msg), getString(R.string.enter_report_des),
                (reportText, dialog, progressBar, btnOk, btnCancel) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    btnOk.setEnabled(false);
                    btnCancel.setEnabled(false);

                    // Reported under the category other. For a local copy whose send has not
                    // returned yet, msg.id is still 0.
                    reportRepository.reportMessage(msg.id, "other", reportText,
                            new Callback<ReportableResponse>() {
                                @Override
                                public void onResponse(Call<ReportableResponse> call,
                                                       Response<ReportableResponse> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        // Inside the success branch the dialog is dismissed only
                                        // for HTTP 200, showing the server's message.
                                        if (response.code() == 200) {
                                            String message = response.body().message;
                                            Toast.makeText(PrivateMessageDetailActivity.this,
                                                    message, Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    } else {
                                        // A 429 shows the too-many-requests string; other errors
                                        // show the server's message. Both paths re-enable the
                                        // dialog controls so the user can retry.
                                        if (response.code() == 429) {
                                            Toast.makeText(PrivateMessageDetailActivity.this,
                                                    getString(R.string.error_server_too_many), Toast.LENGTH_SHORT).show();
                                        }else {
                                            String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, PrivateMessageDetailActivity.this);
                                            Toast.makeText(PrivateMessageDetailActivity.this,
                                                    errorMsg, Toast.LENGTH_SHORT).show();
                                        }
                                        progressBar.setVisibility(View.GONE);
                                        btnOk.setEnabled(true);
                                        btnCancel.setEnabled(true);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ReportableResponse> call, Throwable t) {
                                    // On a connection error the dialog stays open and its controls
                                    // are enabled again.
                                    Toast.makeText(PrivateMessageDetailActivity.this,
                                            R.string.error_conn, Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    btnOk.setEnabled(true);
                                    btnCancel.setEnabled(true);
                                }
                            });
                });
    }

    private void showDeleteDialog(PrivateMessageModel msg, int position) {
        // An incoming message can only be deleted for this user, so forBoth is false and no
        // checkbox is shown.
        if (!msg.is_sent_by_me) {
            CustomDialogHelper.showCustomErrorDialog(PrivateMessageDetailActivity.this,
                    0, getString(R.string.delete_message),
                    getString(R.string.delete_message_confirmation), getString(R.string.delete),
                    () -> deleteMessage(msg.id, position, false),
                    R.drawable.ic_trash,
                    getString(R.string.cancel), null,
                    R.drawable.ic_cancel2, false, 0);
            return;
        }

        // For own messages a checkbox is built in code with right-to-left layout and passed to the
        // dialog. Its state is read only when the user confirms.
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.delete_for_both);
        checkBox.setTextDirection(View.TEXT_DIRECTION_RTL);
        checkBox.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        checkBox.setTextColor(getColor(R.color.text_color));
        checkBox.setChecked(false);

        CustomDialogHelper.showCustomErrorDialog(PrivateMessageDetailActivity.this,
                0, getString(R.string.delete_message),
                getString(R.string.delete_message_confirmation), getString(R.string.delete),
                () -> {
                    boolean deleteForBoth = checkBox.isChecked();
                    deleteMessage(msg.id, position, deleteForBoth);
                },
                R.drawable.ic_trash,
                getString(R.string.cancel), null,
                R.drawable.ic_cancel2, false, 0, checkBox);
    }

    private void deleteMessage(int messageId, int position, boolean forBoth) {
        // position is the index captured when the dialog opened, and the adapter item at that
        // index is removed on success.
        repository.deleteMessage(messageId, forBoth, new Callback<BlockUserResponse>() {
            @Override
            public void onResponse(Call<BlockUserResponse> call, Response<BlockUserResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    adapter.removeItem(position);
                    // The server no longer lists it either, so the poll's count is compared with one less.
                    lastMessageCount--;
                    Toast.makeText(PrivateMessageDetailActivity.this,
                            getText(R.string.delete_success), Toast.LENGTH_SHORT).show();
                } else {
                    // A rejected delete leaves the list and the count unchanged.
                    Toast.makeText(PrivateMessageDetailActivity.this,
                            getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BlockUserResponse> call, Throwable t) {
                Toast.makeText(PrivateMessageDetailActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item closes the screen like the toolbar back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback cancels any poll still queued. The runnable also checks
        // isDestroyed before reposting.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }
}
