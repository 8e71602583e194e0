/*
 * Lists lamp packages for sale and runs a paid purchase of one of them. Setup opens the billing
 * connection first and loads the package list from the API from the ready callback; a connection
 * error closes the screen. A purchase goes from the billing flow to a server submission through
 * OnlineScoreManager, then to consuming the purchase token, and finally returns the updated score
 * data to the caller with RESULT_OK and closes. A failed package load opens a retry dialog. A
 * failure at any purchase step plays a sound, shows a toast and leaves the store open.
 */
package ir.selterex.beyteshekasteh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.audio.AudioFeedbackPlayer;
import ir.selterex.beyteshekasteh.billing.BazaarBillingManager;
import ir.selterex.beyteshekasteh.billing.PurchaseHandler;
import ir.selterex.beyteshekasteh.data.LampPackageAdapter;
import ir.selterex.beyteshekasteh.model.LampPackage;
import ir.selterex.beyteshekasteh.model.PurchaseRecord;
import ir.selterex.beyteshekasteh.model.PurchaseResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.OnlineScoreManager;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.sync.ScoreRepository;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LampStoreActivity extends BaseActivity implements PurchaseHandler {

    private RecyclerView recyclerView;
    private LampPackageAdapter adapter;
    /**
     * The adapter receives this list at construction, and fetchLampPackages refills it in place
     * and then notifies the adapter.
     */
    private List<LampPackage> packageList = new ArrayList<>();   // لیست خالی
    Context activityContext;
    ApiService api;
    FrameLayout fullscreenLoading;

    OnlineScoreManager onlineManager;
    AudioFeedbackPlayer soundPlayer;

    /**
     * Set by purchase() so the billing success callback, which runs later, can put the package's
     * lamp count into the PurchaseRecord.
     */
    private int selectedPackageLampCount = 0;
    BazaarBillingManager bazaarBillingManager;

    ScoreRepository scoreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_lamp_store);

        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color), UtilityMethods.getLightModeStatus(this));
        activityContext = this;

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String titleText = getString(R.string.store);
            getSupportActionBar().setTitle(titleText);
        }

        fullscreenLoading = findViewById(R.id.fullscreenLoading);

        recyclerView = findViewById(R.id.lampPackageRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The activity implements PurchaseHandler, which is how the adapter's rows reach
        // purchase().
        adapter = new LampPackageAdapter(packageList, this, this);
        recyclerView.setAdapter(adapter);

        api = RetrofitClient.getClient(this).create(ApiService.class);    // Retrofit API
        onlineManager = new OnlineScoreManager(api);
        soundPlayer = new AudioFeedbackPlayer(this);

        bazaarBillingManager = new BazaarBillingManager(LampStoreActivity.this, getActivityResultRegistry(), getString(R.string.bazar_pub_key));
        // Until the ready callback runs, packageList stays empty. The second callback does
        // nothing. On a connection error the activity closes instead of showing an empty store.
        bazaarBillingManager.connectSimple(
                () -> {                    // onReady
                    fetchLampPackages();     // فقط اینجا fetch کن وقتی billing کاملاً آماده شد
                    return null;
                },
                () -> null,
                error -> {
                    Log.e("Billing", "خطا در اتصال: " + error.getMessage());
                    Toast.makeText(this, getString(R.string.error_conn), Toast.LENGTH_SHORT).show();
                    finish();
                    return null;
                }
        );

        // -------------- پایان billing -------------

        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemBars.bottom);
            return insets;
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after disconnecting lets the null check make a repeated call harmless.
        if (bazaarBillingManager != null) {
            bazaarBillingManager.disconnect();
            bazaarBillingManager = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown after every failed package load. Retry calls fetchLampPackages again, which shows the
     * loading overlay again. Cancel closes the store.
     */
    private void retryLoadPackages() {
        List<CustomDialogHelper.DialogButton> buttons = Arrays.asList(
                new CustomDialogHelper.DialogButton(
                        getString(R.string.retry),
                        R.drawable.ic_refresh,
                        24,
                        R.drawable.bg_dialog_button,
                        getColor(R.color.btnTextColor),
                        this::fetchLampPackages
                ),
                new CustomDialogHelper.DialogButton(
                        getString(R.string.cancel),
                        R.drawable.ic_cancel,
                        24,
                        R.drawable.bg_dialog_button_cancel,
                        getColor(R.color.btnCancelTextColor),
                        () -> this.finish()
                )
        );

        CustomDialogHelper.show(
                activityContext,
                R.drawable.error_svgrepo_com,
                getString(R.string.error_get_packs),
                getString(R.string.error),
                buttons,
                true,
                0L
        );
    }

    /**
     * Requests the packages for the symbol in AppSettingsManager.STORE asynchronously. The overlay
     * is shown before the call and hidden in both callbacks. A successful response with a null
     * body is treated like an HTTP error, so HTTP errors and network failures both play the error
     * sound and open the retry dialog.
     */
    private void fetchLampPackages() {

        showFullScreenLoading();

        String symbol = AppSettingsManager.STORE;

        api.getLampPackages(symbol).enqueue(new Callback<List<LampPackage>>() {
            @Override
            public void onResponse(Call<List<LampPackage>> call, Response<List<LampPackage>> response) {
                hideFullScreenLoading();
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first means a retry or repeated load replaces the rows instead of
                    // duplicating them. notifyDataSetChanged fits because the whole list is
                    // replaced.
                    packageList.clear();
                    packageList.addAll(response.body());
                    adapter.notifyDataSetChanged();     // بروزرسانی لیست

                } else {
                    soundPlayer.playError();
                    String errorMessage = response.message();
                    Log.e("API_ERROR", "fetchLampPackages onResponse: " + errorMessage + " | code: " + response.code());
                    retryLoadPackages();
                }
            }

            @Override
            public void onFailure(Call<List<LampPackage>> call, Throwable t) {
                soundPlayer.playError();
                hideFullScreenLoading();
                Log.e("API_ERROR", "fetchLampPackages onFailure: " + t.getMessage());
                retryLoadPackages();
            }
        });

    }

    /**
     * Each call looks up the loading label again and resets its text.
     */
    private void showFullScreenLoading() {
        fullscreenLoading.setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.loadingText);
        tv.setText(R.string.loading);
    }

    private void hideFullScreenLoading() {
        if (fullscreenLoading.getVisibility() == View.VISIBLE) {
            fullscreenLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the record to the server through OnlineScoreManager, using the activity context.
     * purchase() calls this only after billing reports success.
     */
    public void submitPurchase(OnlineScoreManager.PurchaseCallback callback, PurchaseRecord record) {
        onlineManager.submitPurchase(callback, record, activityContext);
    }

    /**
     * Order matters here. The token is consumed only after the server accepts the record, so if
     * submission fails the purchase is left unconsumed. A result is set and the store closes only
     * after a successful consume.
     */
    @Override
    public void purchase(String productId, int packageLampCount) { // متد متصل به LampPackageAdapter برای خرید محصول و مصرف ان با استفاده از bazaarBillingManager
        selectedPackageLampCount = packageLampCount;
        bazaarBillingManager.purchase(
                productId,
                purchaseInfo -> {
                    // Kept in a local variable so the nested consume callback can use it once the
                    // server replies.
                    String token = purchaseInfo.getPurchaseToken();
                    PurchaseRecord record = new PurchaseRecord(
                            purchaseInfo.getProductId(),
                            purchaseInfo.getPurchaseToken(),
                            purchaseInfo.getOrderId(),
                            purchaseInfo.getPurchaseTime(),
                            selectedPackageLampCount
                    );
                    // دسترسی به فراخوانی submitPurchase متصل به OnlineScoreManager برای ارسال اطلاعات خرید موفق به سرور
                    submitPurchase(new OnlineScoreManager.PurchaseCallback() {
                        @Override
                        public void onSuccess(PurchaseResponse response) {
                            Log.i("Billing", "خرید ثبت شد در سرور");
                            bazaarBillingManager.consumeProduct(
                                    token,
                                    () -> {
                                        soundPlayer.playPurchaseSuccess();
                                        Toast.makeText(LampStoreActivity.this, R.string.purchase_success_msg, Toast.LENGTH_SHORT).show();
                                        // The data returned to the caller comes from the server's
                                        // score_data, not from selectedPackageLampCount.
                                        Intent resultIntent = getResultIntent(response);
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                        Log.i("Billing", "مصرف موفق انجام شد");
                                        return null;
                                    },
                                    error -> {
                                        soundPlayer.playError();
                                        Toast.makeText(LampStoreActivity.this, R.string.purchase_consume_error, Toast.LENGTH_SHORT).show();
                                        Log.e("Billing", "مصرف ناموفق: " + error.getMessage());
                                        return null;
                                    }
                            );
                        }

                        @Override
                        public void onError(String error, int statusCode) {
                            soundPlayer.playError();
                            Toast.makeText(LampStoreActivity.this, error, Toast.LENGTH_SHORT).show();
                            Log.e("Billing", error);
                        }
                    }, record);
                    return null;
                },
                error -> {
                    soundPlayer.playFail();
                    Toast.makeText(this, R.string.payment_failed, Toast.LENGTH_SHORT).show();
                    Log.e("Billing", "خطا: " + error.getMessage());
                    return null;
                },
                () -> {
                    soundPlayer.playFail();
                    Toast.makeText(this, R.string.payment_canceled, Toast.LENGTH_SHORT).show();
                    Log.w("Billing", "خرید لغو شد");
                    return null;
                }
        );
    }

    /**
     * Copies six score_data fields into extras under fixed keys, which the caller must read with
     * the same names and types. score_data is dereferenced without a check, so the response must
     * include it.
     */
    private static Intent getResultIntent(PurchaseResponse response) {
        Intent resultIntent = new Intent();
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("score", response.score_data.score);
        dataBundle.putInt("lamp_count", response.score_data.lamp_count);
        dataBundle.putString("badge", response.score_data.badge);
        dataBundle.putInt("mask_count", response.score_data.mask_count);
        dataBundle.putBoolean("is_premium", response.score_data.is_premium);
        dataBundle.putString("premium_due_date", response.score_data.premium_due_date);
        resultIntent.putExtras(dataBundle);
        return resultIntent;
    }
}
