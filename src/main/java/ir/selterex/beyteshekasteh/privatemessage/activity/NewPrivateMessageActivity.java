package ir.selterex.beyteshekasteh.privatemessage.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.BaseActivity;
import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageRepository;
import ir.selterex.beyteshekasteh.privatemessage.SearchUserAdapter;
import ir.selterex.beyteshekasteh.privatemessage.SendPrivateMessageResult;
import ir.selterex.beyteshekasteh.privatemessage.UserItem;
import ir.selterex.beyteshekasteh.privatemessage.UsersResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.CryptoUtil;
import ir.selterex.beyteshekasteh.utility.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewPrivateMessageActivity extends BaseActivity {

    private AutoCompleteTextView autoCompleteReceiver;
    private EditText editTextSubject;
    private EditText editTextMessage;
    private Button btnSend;
    private ProgressBar progressBar;
    private PrivateMessageRepository privateMessageRepository;
    private CryptoUtil cryptoUtil;
    private RecyclerView searchResultsRecyclerView;
    private SearchUserAdapter searchAdapter;
    private ImageButton btnSearch;

    private boolean isSelectingUser = false;
    private int selectedReceiverId = 0;
    private String selectedReceiverName = "";
    private List<UserItem> userList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_private_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.new_private_message);
        }

        GoogleLogin googleLogin = new GoogleLogin(this);
        cryptoUtil = new CryptoUtil(googleLogin.getUserEmail());

        autoCompleteReceiver = findViewById(R.id.autoCompleteReceiver);
        editTextSubject = findViewById(R.id.editTextSubject);
        editTextMessage = findViewById(R.id.editTextMessage);
        btnSend = findViewById(R.id.btnSend);
        progressBar = findViewById(R.id.progressBar);
        searchResultsRecyclerView = findViewById(R.id.searchResultsRecyclerView);
        btnSearch = findViewById(R.id.btnSearch);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        privateMessageRepository = new PrivateMessageRepository(apiService);

        setupSearchView();

        btnSearch.setOnClickListener(v -> {
            String query = autoCompleteReceiver.getText().toString().trim();

            if (query.length() >= 2) {
                loadUsers(query);
            } else {
                hideSearchResults();
                if (query.isEmpty()) {
                    selectedReceiverId = 0;
                    selectedReceiverName = "";
                }
                Toast.makeText(this, R.string.search_min_chars, Toast.LENGTH_SHORT).show();
            }
        });

        btnSend.setOnClickListener(v -> {
            if (validateInputs()) {
                sendMessage();
            }
        });
    }

    private void setupSearchView() {

        searchResultsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchResultsRecyclerView.setNestedScrollingEnabled(false);

        searchAdapter = new SearchUserAdapter(user -> {
            isSelectingUser = true;

            selectedReceiverId = user.id;
            selectedReceiverName = user.name;

            autoCompleteReceiver.setText(user.name);
            autoCompleteReceiver.setSelection(user.name.length());

            hideSearchResults();

            isSelectingUser = false;

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(autoCompleteReceiver.getWindowToken(), 0);
        });

        searchResultsRecyclerView.setAdapter(searchAdapter);

        autoCompleteReceiver.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                String query = v.getText().toString().trim();

                if (query.length() >= 2) {
                    loadUsers(query);
                } else {
                    hideSearchResults();
                    if (query.isEmpty()) {
                        selectedReceiverId = 0;
                        selectedReceiverName = "";
                    }
                    Toast.makeText(this, R.string.search_min_chars, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void loadUsers(String search) {

        if (!NetworkUtil.isNetworkAvailable(this)) return;

        privateMessageRepository.searchUsers(search.isEmpty() ? null : search, 1, 20, new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                    userList = response.body().items;

                    if (!userList.isEmpty()) {
                        searchAdapter.setUserList(userList);
                        searchResultsRecyclerView.setVisibility(RecyclerView.VISIBLE);
                    } else {
                        hideSearchResults();
                    }
                } else {
                    hideSearchResults();
                }
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                Toast.makeText(NewPrivateMessageActivity.this, R.string.error_conn, Toast.LENGTH_SHORT).show();
                hideSearchResults();
            }
        });
    }

    private void hideSearchResults() {
        searchResultsRecyclerView.setVisibility(RecyclerView.GONE);
    }

    private boolean validateInputs() {
        // The name in the field must still be the one picked from the list.
        if (selectedReceiverId == 0 || !selectedReceiverName.equals(autoCompleteReceiver.getText().toString())) {
            Toast.makeText(this, "لطفاً یک گیرنده معتبر از لیست انتخاب کنید", Toast.LENGTH_SHORT).show();
            autoCompleteReceiver.requestFocus();
            return false;
        }

        if (editTextMessage.getText().toString().trim().isEmpty()) {
            editTextMessage.setError(getString(R.string.enter_msg));
            return false;
        }

        return true;
    }

    private void sendMessage() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        btnSend.setEnabled(false);

        String subject = editTextSubject.getText().toString().trim();
        if (subject.isEmpty()) subject = null;

        String message = editTextMessage.getText().toString().trim();
        String encryptedBody = cryptoUtil.Encrypt(message);

        privateMessageRepository.sendMessage(selectedReceiverId, subject, encryptedBody, null, new Callback<SendPrivateMessageResult>() {
            @Override
            public void onResponse(Call<SendPrivateMessageResult> call, Response<SendPrivateMessageResult> response) {
                progressBar.setVisibility(ProgressBar.GONE);
                btnSend.setEnabled(true);

                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    Toast.makeText(NewPrivateMessageActivity.this, "پیام با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String error = "خطا در ارسال پیام";
                    if (response.code() == 403) {
                        error = "ارسال پیام امکان\u200cپذیر نیست";
                    }
                    Toast.makeText(NewPrivateMessageActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SendPrivateMessageResult> call, Throwable t) {
                progressBar.setVisibility(ProgressBar.GONE);
                btnSend.setEnabled(true);
                Toast.makeText(NewPrivateMessageActivity.this, getString(R.string.error_conn), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            if (autoCompleteReceiver != null && autoCompleteReceiver.hasFocus()) {
                hideKeyboard();
                autoCompleteReceiver.clearFocus();
                return true;
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
