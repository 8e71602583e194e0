/*
 * Shows the forum as a paged, pull-to-refresh message list loaded through MessageViewModel, and
 * lets the user post, reply to, like and report messages and page through a message's likers in a
 * bottom sheet. Posting and replying depend on the lamp_count of a ScoreResponse. That score is
 * fetched at start and again after each successful send, and it also restyles the add button.
 * Send, like, likes-list and report calls go straight through ForumRepository and ReportRepository
 * with Retrofit callbacks, and each callback updates the dialog or adapter that started it. The
 * replyTarget field is shared by the reply click, the send dialog and the send callback, and
 * decides at send time whether a message goes out as a reply.
 */
package ir.selterex.beyteshekasteh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.selterex.beyteshekasteh.forum.ForumRepository;
import ir.selterex.beyteshekasteh.forum.LikesAdapter;
import ir.selterex.beyteshekasteh.forum.LikesListResponse;
import ir.selterex.beyteshekasteh.forum.MessageLikeResponse;
import ir.selterex.beyteshekasteh.forum.MessageModel;
import ir.selterex.beyteshekasteh.forum.MessageSendResult;
import ir.selterex.beyteshekasteh.forum.MessageViewModel;
import ir.selterex.beyteshekasteh.forum.MessageViewModelFactory;
import ir.selterex.beyteshekasteh.forum.MessagesAdapter;
import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.report.ReportRepository;
import ir.selterex.beyteshekasteh.report.ReportableResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.OnlineScoreManager;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.sync.ScoreRepository;
import ir.selterex.beyteshekasteh.utility.AppEvents;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForumActivity extends BaseActivity {

    private ReportRepository reportRepository;
    private RecyclerView messagesRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessagesAdapter adapter;
    /**
     * Kept as a field so refreshToFirstPage can attach the same handlers to the new adapter it
     * creates.
     */
    private MessagesAdapter.OnMessageClickListener messageClickListener;
    private MessageViewModel viewModel;

    /**
     * True while the first page is being loaded or reloaded. The loading observer shows the swipe
     * spinner only while this is set, so loading later pages does not show it. It is cleared when
     * a response with current_page 1 arrives and set again by refreshToFirstPage.
     */
    private boolean isInitialLoading = true;

    // Pagination state
    private boolean isLoading = false;
    /**
     * Only ever 1 in this class: it is the page requested on first load, on refresh and on error
     * retry. Later pages are computed from viewModel.getCurrentPage() instead.
     */
    private int currentPage = 1;
    private int totalCount = 0;

    private OnlineScoreManager onlineManager;
    private ScoreRepository scoreRepository;
    /**
     * Null until the first score fetch succeeds. While null, the add and reply actions open the
     * no-hearts dialog instead of the send dialog, and the add button keeps its normal look.
     */
    private ScoreResponse currentScore;
    /**
     * Message being replied to, or null for a new post. It is set by the reply click and cleared
     * by the add button, by cancelling the reply in the dialog, and after a 200 or 402 send reply.
     * The send button reads it at click time, not when the dialog opens.
     */
    private MessageModel replyTarget = null;
    private FloatingActionButton fabAddMessage;
    private ForumRepository forumRepository;
    /**
     * Rebuilt each time the likes sheet opens; loadLikes finds the sheet's progress bar and
     * empty-state text through it.
     */
    private BottomSheetDialog likesBottomSheet;
    private LikesAdapter likesAdapter;

    /**
     * Next likes page to request, starting at 1. It advances only after a successful page, so a
     * page that failed is requested again on the next scroll.
     */
    private int currentLikesPage = 1;
    private int totalLikesCount = 0;
    /**
     * isLoadingLikes blocks overlapping likes requests; isLastLikesPage stops paging once the
     * server's last_page has been reached.
     */
    private boolean isLoadingLikes = false;
    private boolean isLastLikesPage = false;
    /**
     * Message whose likes the open sheet shows; loadLikes compares it with the id captured at
     * request time to drop late replies.
     */
    private int currentMessageId = 0;

    /**
     * Builds the screen in a fixed order: views and repositories first, then the view model,
     * adapter and listeners, and the first page load last, so the observers are attached before
     * the load is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_forum);

        // Set up edge-to-edge
        boolean isLightMode = UtilityMethods.getLightModeStatus(this);
        int navColor = ContextCompat.getColor(this, R.color.navigation_bar_color);
        UtilityMethods.setupEdgeToEdge(this, navColor, isLightMode);

        // Initialize views
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.beytas_forum);
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        messagesRecyclerView = findViewById(R.id.messagesRecyclerView);
        fabAddMessage = findViewById(R.id.fabAddMessage);

        // Initialize repository and API service
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        // Send, like and likes-list calls use this repository directly; the view model below is
        // given its own ForumRepository built on the same ApiService.
        forumRepository = new ForumRepository(apiService);

// Initialize managers
        onlineManager = new OnlineScoreManager(apiService);
        // Score reads go through this repository, backed by onlineManager; its second constructor
        // argument is passed as null here.
        scoreRepository = new ScoreRepository(this, null, onlineManager);

// Initialize report repository and fetch current score
        reportRepository = new ReportRepository(apiService);
        // Runs asynchronously. Until it succeeds, currentScore is null and the add and reply
        // actions show the no-hearts dialog.
        fetchCurrentScore();

        // A long press only shows a toast naming the action; returning true consumes the event, so
        // no click follows.
        fabAddMessage.setOnLongClickListener(v -> {
            Toast.makeText(this, getString(R.string.new_post), Toast.LENGTH_LONG).show();
            return true;
        });
        fabAddMessage.setOnClickListener(view -> {
            // A null score counts as having no hearts. Otherwise lamp_count must be above zero:
            // lamp_count 1 opens the send dialog, while 0 opens the no-hearts dialog.
            if (currentScore != null && currentScore.lamp_count > 0) {
                // New message → no reply target
                replyTarget = null;
                showSendMsgDialog(ForumActivity.this, null, this::sendMessageFromDialog);
            } else {
                showNoHeartsDialog();
            }
        });

        // Obtained through ViewModelProvider with this activity as owner, so the same instance is
        // returned across configuration changes.
        viewModel = new ViewModelProvider(
                this,
                new MessageViewModelFactory(new ForumRepository(apiService))
        ).get(MessageViewModel.class);

        // Setup SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(this::refreshToFirstPage);

        // Setup RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messagesRecyclerView.setLayoutManager(layoutManager);
        adapter = new MessagesAdapter();
        // The loading row is shown before the adapter is attached, so the list shows a spinner
        // until the first response or error hides it.
        adapter.showLoading();
        messagesRecyclerView.setAdapter(adapter);

        // The open-URL and copy callbacks are left empty, so those actions do nothing on this
        // screen.
        messageClickListener = new MessagesAdapter.OnMessageClickListener() {
            @Override
            public void onOpenUrlClick(MessageModel message, int position) {

            }

            @Override
            public void onCopyClick(MessageModel message, int position) {

            }

            @Override
            public void onLikeClick(MessageModel message, int position) {
                likeMessage(message, position);
            }

            @Override
            public void onReportClick(MessageModel message, int position) {
                showReportDialog(message);
            }

            @Override
            public void onReplyClick(MessageModel message, int position) {
                // Same heart check as the add button: a null score or a lamp_count of zero or less
                // leads to the no-hearts dialog.
                if (currentScore != null && currentScore.lamp_count > 0) {

                    // Stored before the dialog opens, because the dialog's send button sends as a
                    // reply only while replyTarget is non-null.
                    replyTarget = message;

                    showSendMsgDialog(
                            ForumActivity.this,
                            replyTarget,
                            new OnSendMessageListener() {
                                @Override
                                public void onSend(View dialogView,
                                                   AlertDialog dialog,
                                                   Integer replyToMessageId) {

                                    sendMessageFromDialog(
                                            dialogView,
                                            dialog,
                                            replyToMessageId
                                    );
                                }
                            }
                    );

                } else {
                    showNoHeartsDialog();
                }
            }

            @Override
            public void onLikesClick(MessageModel message, int position) {
                // Opens the likers sheet for this message by id, which resets the likes paging
                // state.
                showLikesBottomSheet(message.id);
            }
        };
        adapter.setOnMessageClickListener(messageClickListener);

        // Setup endless scrolling
        setupScrollListener();

        // Observe ViewModel
        observeViewModel();

        // Initial load
        viewModel.loadMessages(currentPage, this);
    }

    /**
     * Opens a new likes sheet for one message. It resets the likes paging state and wires a
     * LikesAdapter whose user taps open a profile image sheet. It then attaches endless scrolling
     * and loads page 1. Resetting isLoadingLikes here also lets a new request start while one from
     * an earlier sheet is still pending; loadLikes drops that older reply.
     */
    private void showLikesBottomSheet(int messageId) {
        currentMessageId = messageId;
        currentLikesPage = 1;
        isLoadingLikes = false;
        isLastLikesPage = false;

        likesBottomSheet = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_likes, null);
        likesBottomSheet.setContentView(sheetView);

        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerLikes);
        ProgressBar progressBar = sheetView.findViewById(R.id.progressLoading);
        TextView noDataTxt = sheetView.findViewById(R.id.txtNoData); // Find the TextView

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        likesAdapter = new LikesAdapter();
        recyclerView.setAdapter(likesAdapter);

        likesAdapter.setOnUserClickListener((userId, userName, profilePhoto) -> {
            UtilityMethods.showImageBottomSheet(this, profilePhoto, userId, userName);
        });

        // Setup scroll listener for endless scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls trigger paging, and only when no likes request is running
                // and more pages remain.
                if (dy > 0 && !isLoadingLikes && !isLastLikesPage) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // Loads when the last visible row is within two rows of the end. For
                        // example, 20 rows with 5 visible from position 13 gives 18 >= 18, so the
                        // next page is requested.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 2) {
                            loadMoreLikes();
                        }
                    }
                }
            }
        });

        // The sheet is shown first; loadLikes then makes its progress bar visible while page 1 is
        // fetched.
        likesBottomSheet.show();
        loadLikes();
    }

    /**
     * Requests page currentLikesPage, with 20 likers per page, for currentMessageId. Page 1
     * replaces the adapter's items and later pages append. On success the page counter advances,
     * and isLastLikesPage turns true once the requested page reaches last_page; for example,
     * requesting page 3 with last_page 3 stops further paging.
     */
    private void loadLikes() {
        // Prevents a second request while one is pending, and prevents paging past the last page.
        if (isLoadingLikes || isLastLikesPage) return;

        isLoadingLikes = true;

        // Show progress bar
        View progressView = likesBottomSheet.findViewById(R.id.progressLoading);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        // Captured so the callback can tell whether the sheet has since been reopened for another
        // message.
        int likedMessageId = currentMessageId;
        forumRepository.getMessageLikes(currentMessageId, currentLikesPage, 20,
                new Callback<LikesListResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LikesListResponse> call,
                                           @NonNull Response<LikesListResponse> response) {
                        // A late reply for a message whose sheet was closed is dropped.
                        if (likedMessageId != currentMessageId) return;
                        isLoadingLikes = false;
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }

                        if (response.isSuccessful() && response.body() != null) {
                            LikesListResponse listResponse = response.body();

                            totalLikesCount = listResponse.total_count;
                            // Compared against the page just requested, before the counter is
                            // incremented below.
                            isLastLikesPage = currentLikesPage >= listResponse.last_page;

                            if (currentLikesPage == 1) {
                                likesAdapter.setItems(listResponse.items);
                            } else {
                                likesAdapter.addItems(listResponse.items);
                            }
                            // An empty or null page shows the no-data text; on page 1 this is the
                            // empty state for a message with no likes. The text is never hidden
                            // again, but each open inflates a new sheet.
                            if (listResponse.items == null || listResponse.items.isEmpty()) {
                                TextView txtNoData = likesBottomSheet.findViewById(R.id.txtNoData);
                                if (txtNoData != null) {
                                    txtNoData.setVisibility(View.VISIBLE);
                                }
                            }
                            currentLikesPage++;
                        } else {
                            // On an HTTP error the page number is left unchanged, so a later
                            // scroll retries the same page.
                            String errorMsg = UtilityMethods.getErrorMsgFromResponse(response,
                                    ForumActivity.this);
                            Toast.makeText(ForumActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<LikesListResponse> call, @NonNull Throwable t) {
                        // A connection failure also leaves the page number unchanged, so the page
                        // can be retried.
                        isLoadingLikes = false;
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        Toast.makeText(ForumActivity.this, getString(R.string.error_conn),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Entry point for scroll-driven paging; loadLikes repeats this check together with the
     * in-flight check.
     */
    private void loadMoreLikes() {
        if (!isLastLikesPage) {
            loadLikes();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow just finishes this activity rather than navigating to a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the view model's three streams. Loading drives the swipe spinner, but only during
     * first-page loads. Each messages result hides the loading row, clears isLoading and hands the
     * response's items to the adapter. Each error hides the loading row and offers to retry page
     * currentPage or to leave the screen.
     */
    private void observeViewModel() {
        // Observe loading state
        viewModel.getLoadingLiveData().observe(this, loading ->
                swipeRefreshLayout.setRefreshing(loading && isInitialLoading)
        );

        // Observe messages response
        viewModel.getMessagesLiveData().observe(this, messageResponse -> {
            adapter.hideLoading();
            isLoading = false;
            // Receiving page 1 ends the initial-load phase, so later page loads no longer show the
            // swipe spinner.
            if (messageResponse.current_page == 1) {
                isInitialLoading = false;
            }
            adapter.setItems(messageResponse.items);
        });

        // Observe errors
        viewModel.getErrorLiveData().observe(this, errorMsg -> {
            adapter.hideLoading();
            // isLoading is cleared on error too; if it stayed true, the scroll listener would
            // never request another page.
            isLoading = false;
            CustomDialogHelper.showCustomErrorDialog(
                    this,
                    0,
                    getString(R.string.error_retrieving_data),
                    errorMsg,
                    getString(R.string.retry),
                    () -> viewModel.loadMessages(currentPage, ForumActivity.this),
                    R.drawable.ic_refresh,
                    getString(R.string.back),
                    this::finish,
                    R.drawable.ic_cancel2,
                    false,
                    0
            );
        });
    }

    /**
     * Pull-to-refresh handler. A new adapter replaces the old one so the previous rows leave the
     * list, and the same click listener is reattached. Page tracking is then reset both here and
     * in the view model before page 1 is requested. isInitialLoading is set so the swipe spinner
     * follows this load.
     */
    private void refreshToFirstPage() {
        // Reset adapter
        adapter = new MessagesAdapter();
        adapter.setOnMessageClickListener(messageClickListener);
        messagesRecyclerView.setAdapter(adapter);
        adapter.showLoading();

        // Reset pagination
        currentPage = 1;
        isInitialLoading = true;
        viewModel.resetPagination();

        // Load first page
        viewModel.loadMessages(currentPage, this);
    }

    /**
     * Adds endless scrolling to the message list. On a downward scroll, with no load pending and
     * more pages left, it requests the page after the view model's current page. This happens once
     * the last visible row is at the last or second-last position.
     */
    private void setupScrollListener() {
        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !isLoading && !viewModel.isLastPage()) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (lm != null) {
                        int visibleItemCount = lm.getChildCount();
                        int totalItemCount = lm.getItemCount();
                        int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

                        // For example, 30 rows with 6 visible from position 23 gives 29 >= 29, so
                        // the next page loads. isLoading is set first so that later scroll events
                        // in the same gesture do not request that page again.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 1) {
                            isLoading = true;
                            adapter.showLoading();
                            viewModel.loadMessages(viewModel.getCurrentPage() + 1, ForumActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Used by the send dialog to hand its view, the dialog itself and the reply id (null for a new
     * post) to the code that validates and sends.
     */
    public interface OnSendMessageListener {
        void onSend(View dialogView,
                    AlertDialog dialog,
                    Integer replyToMessageId);
    }
    /**
     * Builds the send dialog in reply or new-post mode. Reply mode shows who is being replied to
     * and hides the title field; new-post mode shows the title field. Because the dialog is not
     * cancelable, back and outside touches do not close it; only Cancel or the listener does. Send
     * passes the dialog's view and the dialog to the listener so it can read the fields and close
     * it.
     */
    public void showSendMsgDialog(Context context,@Nullable MessageModel replyTo,
                                  OnSendMessageListener listener) {

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_msg, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        Button btnSend = dialogView.findViewById(R.id.btnSelectSend);
        Button btnCancel = dialogView.findViewById(R.id.btnSelectCancel);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        EditText editTextMsg = dialogView.findViewById(R.id.editTextMsg);

        TextView titleLabel = dialogView.findViewById(R.id.titleLabel);
        EditText editTextTitle = dialogView.findViewById(R.id.editTextTitle);

        LinearLayout replyContainer = dialogView.findViewById(R.id.replyContainer);
        TextView replyTitle = dialogView.findViewById(R.id.replyTitle);
        TextView replySnippet = dialogView.findViewById(R.id.replySnippet);
        TextView btnCancelReply = dialogView.findViewById(R.id.btnCancelReply);

        Integer replyToMessageId = null;

        /*
         =====================================================
         REPLY MODE
         =====================================================
        */
        if (replyTo != null) {

            replyToMessageId = replyTo.id;

            replyContainer.setVisibility(View.VISIBLE);
            // The snippet is made visible, cleared and then hidden, so in reply mode it ends up
            // empty and gone.
            replySnippet.setVisibility(View.VISIBLE);
            replySnippet.setText("");
            replySnippet.setVisibility(View.GONE);
            String name = replyTo.name != null ? replyTo.name : "";

            String originalTitle = replyTo.title != null ? replyTo.title.trim() : "";

            // A message whose parent id is null or 0 counts as a top-level post. Only such posts,
            // and only when they have a non-blank title, show that title next to the author's name
            // in the header. Replies and untitled posts show just the author's name through the
            // replying_to string.
            boolean isMainMessage =
                    replyTo.reply_to_message_id == null
                            || replyTo.reply_to_message_id == 0;

            boolean emptyTitle = originalTitle.isEmpty();

            if (isMainMessage && !emptyTitle) {

                replyTitle.setText(
                        String.format(
                                Locale.getDefault(),
                                "در پاسخ به %s (%s)",
                                originalTitle,
                                name
                        )
                );

            } else {

                replyTitle.setText(
                        getString(R.string.replying_to, name)
                );
            }
            // Cancelling the reply only clears replyTarget and hides the header. The title field
            // stays hidden, so Send then posts a new message with no title.
            btnCancelReply.setOnClickListener(v -> {
                replyTarget = null;
                replyContainer.setVisibility(View.GONE);
            });

            // Title not allowed in replies
            titleLabel.setVisibility(View.GONE);
            editTextTitle.setVisibility(View.GONE);

        }
        /*
         =====================================================
         NEW MESSAGE MODE
         =====================================================
        */
        else {

            replyContainer.setVisibility(View.GONE);
            replySnippet.setVisibility(View.VISIBLE);

            // The title label stays hidden in both modes; only the title field itself is shown,
            // and only for new posts.
            titleLabel.setVisibility(View.GONE);
            editTextTitle.setVisibility(View.VISIBLE);
        }

        // Effectively-final copy so the lambda below can use the reply id.
        Integer finalReplyToMessageId = replyToMessageId;

        // A cancelled reply clears replyTarget, so the message is sent as a new one
        btnSend.setOnClickListener(v ->
                listener.onSend(
                        dialogView,
                        dialog,
                        replyTarget == null ? null : finalReplyToMessageId
                )
        );

        // Cancel only dismisses the dialog; replyTarget keeps its value until the next add or
        // reply click sets it.
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        progressBar.setVisibility(View.GONE);

        dialog.show();

        editTextMsg.requestFocus();
    }

    /**
     * Validates and sends the dialog's text. Fields are read back from the dialog view by id, and
     * a message that is blank after trimming shows an inline error and sends nothing. While the
     * request runs, Send and Cancel are disabled and the progress bar is shown. Every server reply
     * and every failure re-enables them.
     */
    private void sendMessageFromDialog(View dialogView,
                                       AlertDialog dialog,
                                       @Nullable Integer replyToMessageId) {

        EditText editTextMsg = dialogView.findViewById(R.id.editTextMsg);
        EditText editTextTitle = dialogView.findViewById(R.id.editTextTitle);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        Button btnSend = dialogView.findViewById(R.id.btnSelectSend);
        Button btnCancel = dialogView.findViewById(R.id.btnSelectCancel);

        String message = editTextMsg.getText().toString().trim();
        // An empty title is turned into null when a new post is sent, so the post carries no
        // title.
        String title = editTextTitle.getText() != null
                ? editTextTitle.getText().toString().trim()
                : "";

        if (message.isEmpty()) {
            editTextMsg.setError(getString(R.string.enter_msg));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);
        btnCancel.setEnabled(false);

        Callback<MessageSendResult> callback = new Callback<MessageSendResult>() {
            @Override
            public void onResponse(Call<MessageSendResult> call,
                                   Response<MessageSendResult> response) {

                // A successful reply closes the dialog only for code 200; any other 2xx code just
                // re-enables the buttons.
                if (response.isSuccessful() && response.body() != null) {

                    if (response.code() == 200) {
                        String apiMessage = response.body().message;
                        Toast.makeText(ForumActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // ✅ RESET REPLY TARGET
                        replyTarget = null;
                        // Refreshing the score updates currentScore and the add button's look
                        // after a post.
                        fetchCurrentScore();

                        // Announces the score change through AppEvents.ACTION_SCORE_CHANGED; any
                        // exception from sending the broadcast is ignored so the success path
                        // still completes.
                        try {
                            Intent scoreIntent =
                                    new Intent(AppEvents.ACTION_SCORE_CHANGED);
                            sendBroadcast(scoreIntent);
                        } catch (Exception ignored) {}
                    }

                } else if (response.code() == 402) {

                    // Code 402 is treated as being out of hearts: the send dialog closes and the
                    // no-hearts dialog offers the store.
                    Toast.makeText(ForumActivity.this,
                            getString(R.string.out_of_life_message),
                            Toast.LENGTH_LONG).show();

                    dialog.dismiss();

                    // ✅ CLEAR REPLY ON HEART ISSUE TOO
                    replyTarget = null;

                    showNoHeartsDialog();

                } else {

                    // Code 429 gets a fixed too-many-requests message; other error codes show the
                    // message extracted from the response.
                    if (response.code() == 429) {
                        Toast.makeText(ForumActivity.this,
                                getString(R.string.error_server_too_many),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg =
                                UtilityMethods.getErrorMsgFromResponse(
                                        response, ForumActivity.this);

                        Toast.makeText(ForumActivity.this,
                                errorMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached for every server reply, including after the dialog was dismissed, so the
                // buttons are never left disabled.
                progressBar.setVisibility(View.GONE);
                btnSend.setEnabled(true);
                btnCancel.setEnabled(true);
            }

            @Override
            public void onFailure(Call<MessageSendResult> call, Throwable t) {

                Toast.makeText(ForumActivity.this,
                        getString(R.string.error_conn),
                        Toast.LENGTH_SHORT).show();

                Log.e("SendMsg", "onFailure: " + t.getMessage());

                progressBar.setVisibility(View.GONE);
                btnSend.setEnabled(true);
                btnCancel.setEnabled(true);
            }
        };

        // ================= ROUTING =================

        if (replyToMessageId == null) {

            // ✅ NEW MESSAGE
            forumRepository.sendMsg(
                    callback,
                    title.isEmpty() ? null : title,
                    message
            );

        } else {

            // ✅ REPLY (no title)
            forumRepository.sendMsg(
                    callback,
                    message,
                    replyToMessageId
            );
        }
    }

    // Fetch current score
    private void fetchCurrentScore() {
        // Asks ScoreRepository for the current score. On success the score is stored and the add
        // button is restyled. On error currentScore keeps its previous value, which is null if no
        // fetch has succeeded yet.
        scoreRepository.getScore(new OnlineScoreManager.ScoreCallback() {
            @Override
            public void onSuccess(ScoreResponse scoreResponse) {
                currentScore = scoreResponse;
                updateFabBasedOnHearts();
            }

            @Override
            public void onError(String errorMessage, int httpCode) {
                Log.e("ForumActivity", "Error fetching score: " + errorMessage);
                // Keep FAB enabled even on error
            }
        });
    }
    private void updateFabBasedOnHearts() {
        // The button switches to the heart-warning icon and tint when lamp_count is 0 or less. A
        // null score falls into the else branch and gets the normal quill icon and white tint.
        if (currentScore != null && currentScore.lamp_count <= 0) {
            // No hearts left
            fabAddMessage.setImageResource(R.drawable.heart_circle_exclamation);
            fabAddMessage.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.secondaryVariantColor));
        } else {
            // Enough hearts
            fabAddMessage.setImageResource(R.drawable.quill_drawing_a_line);
            fabAddMessage.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.white));
        }
    }
    /**
     * Out-of-hearts dialog: the main button leaves for the store through openHeartStore, and the
     * other button runs an empty action.
     */
    private void showNoHeartsDialog() {
        CustomDialogHelper.showCustomErrorDialog(
                this,
                R.drawable.heart_pulse,
                getString(R.string.out_of_life_title),
                getString(R.string.forum_need_heart_message),
                getString(R.string.buy_life_button),
                this::openHeartStore,
                R.drawable.ic_cart_plus,
                getString(R.string.cancel_button),
                () -> {},
                R.drawable.ic_cancel,
                true,
                0
        );
    }
    /**
     * Finishes with RESULT_OK and a result intent holding goToStore set to true, for the activity
     * that receives this result to act on.
     */
    private void openHeartStore() {
        Intent result = new Intent();
        result.putExtra("goToStore", true);
        setResult(RESULT_OK, result);
        finish();
    }
    /**
     * Shows the shared report dialog. On submit it shows the dialog's progress bar, disables its
     * buttons and reports the message with the fixed reason "other" and the entered description. A
     * 200 reply shows the server's message and closes the dialog. Error codes and connection
     * failures re-enable the buttons, and code 429 gets its own message.
     */
    private void showReportDialog(MessageModel message) {

        UtilityMethods.showReportDialog(
                this,
                getString(R.string.report_msg),
                getString(R.string.enter_report_des),
                (description, dialog, progressBar, reportButton, cancelButton) -> {

                    progressBar.setVisibility(View.VISIBLE);
                    reportButton.setEnabled(false);
                    cancelButton.setEnabled(false);

                    // Call API
                    reportRepository.reportForumMessage(message.id, "other",
                            description,
                            new Callback<ReportableResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ReportableResponse> call,
                                               @NonNull Response<ReportableResponse> response) {

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.code() == 200) {
                                    String apiMessage = response.body().message;
                                    Toast.makeText(ForumActivity.this,
                                            apiMessage,
                                            Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            } else {
                                if(response.code() == 429) {
                                    Toast.makeText(ForumActivity.this,
                                            getString(R.string.error_server_too_many),
                                            Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response,
                                            ForumActivity.this);
                                    Toast.makeText(ForumActivity.this,
                                            errorMsg,
                                            Toast.LENGTH_SHORT).show();
                                }
                                progressBar.setVisibility(View.GONE);
                                reportButton.setEnabled(true);
                                cancelButton.setEnabled(true);
                            }


                        }

                        @Override
                        public void onFailure(@NonNull Call<ReportableResponse> call,
                                              @NonNull Throwable t) {

                            Toast.makeText(ForumActivity.this,
                                    R.string.error_conn,
                                    Toast.LENGTH_SHORT).show();

                            progressBar.setVisibility(View.GONE);
                            reportButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                        }
                    });
                }
        );
    }

    /**
     * Sends a like request for the message and updates the row at the clicked position with the
     * returned is_liked and likes_count. Nothing changes locally before the reply arrives, so an
     * error or failure leaves the row as it was and only shows a toast.
     */
    private void likeMessage(MessageModel message, int position) {

        forumRepository.likeMessage(message.id, new Callback<MessageLikeResponse>() {
            @Override
            public void onResponse(@NonNull Call<MessageLikeResponse> call,
                                   @NonNull Response<MessageLikeResponse> response) {

                if (response.isSuccessful() && response.body() != null) {

                    boolean likedNow = response.body().is_liked;
                    int likesCount = response.body().likes_count;

                    // ONLY update UI if server says success
                    adapter.updateLikeStatus(position, likedNow, likesCount);

                } else {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response,
                            ForumActivity.this);
                    Toast.makeText(ForumActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<MessageLikeResponse> call,
                                  @NonNull Throwable t) {

                Toast.makeText(ForumActivity.this,
                        getString(R.string.error_conn),
                        Toast.LENGTH_SHORT).show();

                Log.e("ForumActivity", "Like message failed: " + t.getMessage());
            }
        });
    }



}
