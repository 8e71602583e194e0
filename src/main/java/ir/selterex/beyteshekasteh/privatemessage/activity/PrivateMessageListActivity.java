package ir.selterex.beyteshekasteh.privatemessage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.selterex.beyteshekasteh.BaseActivity;
import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.privatemessage.BlockUserResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationModel;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationsAdapter;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationsResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageRepository;
import ir.selterex.beyteshekasteh.privatemessage.UnreadCountResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.CryptoUtil;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.NetworkUtil;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivateMessageListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmptyState;
    private PrivateConversationsAdapter adapter;
    private PrivateMessageRepository repository;
    private CryptoUtil cryptoUtil;

    private int currentPage = 1;
    private int totalPages = 0;
    private boolean isLoading = false;
    private boolean hasMoreItems = true;

    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;
    private static final long POLLING_INTERVAL = 8000;

    private int lastUnreadCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_private_message_list);

        UtilityMethods.setupEdgeToEdge(
                this,
                ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this)
        );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.private_messages);
        }

        GoogleLogin googleLogin = new GoogleLogin(this);
        cryptoUtil = new CryptoUtil(googleLogin.getUserEmail());

        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        FloatingActionButton fabNewMessage = findViewById(R.id.fabNewMessage);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PrivateConversationsAdapter(this);
        recyclerView.setAdapter(adapter);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        repository = new PrivateMessageRepository(apiService);

        adapter.setOnItemClickListener(conversation -> {
            Intent intent = new Intent(PrivateMessageListActivity.this, PrivateMessageDetailActivity.class);
            intent.putExtra("conversation_id", conversation.id);
            intent.putExtra("other_user_id", conversation.other_user_id);
            intent.putExtra("other_user_name", conversation.other_user_name);
            intent.putExtra("subject", conversation.subject);
            intent.putExtra("other_user_avatar", conversation.other_user_avatar);
            startActivity(intent);
        });

        adapter.setOnItemLongClickListener(
                (conversation, position) -> confirmAndDelete(conversation, position)
        );

        adapter.setOnItemDeleteListener(
                (conversation, position) -> confirmAndDelete(conversation, position)
        );

        adapter.setOnProfileImageClickListener(((conversation, position) -> UtilityMethods.showImageBottomSheet(
                this,
                conversation.other_user_avatar,
                conversation.other_user_id,
                conversation.other_user_name
        )));

        fabNewMessage.setOnClickListener(v -> {
            Intent intent = new Intent(PrivateMessageListActivity.this, NewPrivateMessageActivity.class);
            newMessageLauncher.launch(intent);
        });

        swipeRefreshLayout.setOnRefreshListener(this::resetAndLoadFirstPage);

        setupScrollListener();

        loadFirstPage();

        startPolling();
    }

    private final ActivityResultLauncher<Intent> newMessageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK
                                || result.getResultCode() == RESULT_CANCELED) {
                            resetAndLoadFirstPage();
                        }
                    });

    private void confirmAndDelete(PrivateConversationModel conversation, int position) {
        CustomDialogHelper.showCustomErrorDialog(
                this,
                0,
                getString(R.string.delete),
                getString(R.string.confirm_delete_message),
                getString(R.string.delete),
                () -> {
                    swipeRefreshLayout.setRefreshing(true);
                    repository.deleteConversations(conversation.id, new Callback<BlockUserResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<BlockUserResponse> call, @NonNull Response<BlockUserResponse> response) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (response.isSuccessful()) {
                                adapter.removeItemAt(position);
                                updateEmptyState();
                                Toast.makeText(PrivateMessageListActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PrivateMessageListActivity.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<BlockUserResponse> call, @NonNull Throwable t) {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(PrivateMessageListActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
                        }
                    });
                },
                R.drawable.ic_cancel,
                getString(R.string.cancel),
                () -> {
                },
                R.drawable.ic_cancel2,
                false,
                0
        );
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !isLoading && hasMoreItems) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        int totalItemCount = adapter.getItemCount();

                        if (lastVisibleItem == totalItemCount - 1) {
                            loadNextPage();
                        }
                    }
                }
            }
        });
    }

    private void resetAndLoadFirstPage() {
        currentPage = 1;
        totalPages = 0;
        hasMoreItems = true;
        isLoading = false;
        loadConversations(true);
    }

    private void loadFirstPage() {
        currentPage = 1;
        hasMoreItems = true;
        loadConversations(true);
    }

    private void loadNextPage() {
        if (hasMoreItems && !isLoading) {
            currentPage++;
            loadConversations(false);
        }
    }

    private void loadConversations(boolean isFirstPage) {
        if (isLoading) return;

        if (!NetworkUtil.isNetworkAvailable(this)) {
            swipeRefreshLayout.setRefreshing(false);
            // A next page that is not asked for is asked for again on the next scroll.
            if (!isFirstPage) currentPage--;
            return;
        }

        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);

        repository.getConversations(currentPage, 20, new Callback<PrivateConversationsResponse>() {
            @Override
            public void onResponse(Call<PrivateConversationsResponse> call,
                                   Response<PrivateConversationsResponse> response) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                    List<PrivateConversationModel> items = response.body().items;

                    for (PrivateConversationModel item : items) {
                        if (item.last_message != null) {
                            item.last_message = cryptoUtil.Decrypt(item.last_message);
                        }
                    }

                    totalPages = (int) Math.ceil(response.body().total_count / 20.0);
                    hasMoreItems = currentPage < totalPages;

                    if (isFirstPage) {
                        adapter.setItems(items);
                    } else {
                        adapter.addItems(items);
                    }

                    updateEmptyState();

                } else {
                    if (isFirstPage) {
                        adapter.setItems(new ArrayList<>());
                    } else {
                        currentPage--;
                    }
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<PrivateConversationsResponse> call, Throwable t) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (!isFirstPage) currentPage--;
                Toast.makeText(PrivateMessageListActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            tvEmptyState.setVisibility(TextView.VISIBLE);
            recyclerView.setVisibility(RecyclerView.GONE);
        } else {
            tvEmptyState.setVisibility(TextView.GONE);
            recyclerView.setVisibility(RecyclerView.VISIBLE);
        }
    }

    private void startPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    checkUnreadCount();
                    pollingHandler.postDelayed(this, POLLING_INTERVAL);
                }
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void checkUnreadCount() {
        repository.getUnreadCount(new Callback<UnreadCountResponse>() {
            @Override
            public void onResponse(Call<UnreadCountResponse> call, Response<UnreadCountResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    int unreadCount = response.body().unread_count;

                    if (unreadCount != lastUnreadCount) {
                        lastUnreadCount = unreadCount;
                        updateToolbarBadge(unreadCount);
                        resetAndLoadFirstPage();
                    }
                }
            }

            @Override
            public void onFailure(Call<UnreadCountResponse> call, Throwable t) {
            }
        });
    }

    private void updateToolbarBadge(int count) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetAndLoadFirstPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }
}
