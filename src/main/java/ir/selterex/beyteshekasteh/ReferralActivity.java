/*
 * Shows the signed-in user's referral code and how many people they have invited. onCreate decodes
 * the stored token, turns its subject into a numeric code and wires the share and copy buttons to
 * the same invitation text. It then starts an asynchronous request whose callback fills in the
 * invite count or shows an error toast.
 */
package ir.selterex.beyteshekasteh;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.model.ReferralCountResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReferralActivity extends BaseActivity {
    Button btnCopy , btnShare;
    TextView ref_code , ref_count_value;
    UtilityMethods utilityMethods;
    TokenManager tokenManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_referral);
        utilityMethods = new UtilityMethods(this);
        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color), UtilityMethods.getLightModeStatus(this));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.invite_others);
        }
        tokenManager = new TokenManager(this);

        btnCopy = findViewById(R.id.btnCopy);
        btnShare = findViewById(R.id.btnShare);
        ref_code = findViewById(R.id.ref_code);
        ref_count_value =findViewById(R.id.ref_count_value);
        // JWT.decode throws on a malformed token, and that happens before any view text is set.
        String token = tokenManager.getToken();
        DecodedJWT jwt = JWT.decode(token);
        String userId = jwt.getSubject();
        // The subject claim must be a decimal integer string, or parseInt throws; the shown code
        // is that number plus 1000, e.g. subject "42" shows 1042.
        int code = Integer.parseInt(userId) + 1000;
        ref_code.setText(String.valueOf(code));

        btnShare.setOnClickListener(v -> {
            // Both buttons build the same text: the code and the app link go to the ref_share_txt
            // format in that order, then it is either shared or copied to the clipboard.
            String shareText = String.format(getString(R.string.ref_share_txt),code ,utilityMethods.getAppLink());
            utilityMethods.shareText(shareText);
        });

        btnCopy.setOnClickListener(v -> {
            String shareText = String.format(getString(R.string.ref_share_txt),code ,utilityMethods.getAppLink());
            UtilityMethods.copyText(shareText ,ReferralActivity.this);
        });

        // Called last, after ref_count_value is bound, because the response callback writes to
        // that view.
        loadRefCountsFromApi();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadRefCountsFromApi() {
        Context context = this;

        Retrofit retrofit = RetrofitClient.getClient(context);

        // ساخت سرویس
        ApiService apiService = retrofit.create(ApiService.class);

        Call<ReferralCountResponse> call = apiService.getInviteCount();


        call.enqueue(new Callback<ReferralCountResponse>() {
            @Override
            public void onResponse(Call<ReferralCountResponse> call, Response<ReferralCountResponse> response) {
                // Only an exact 200 with a body counts as success; any other 2xx code, such as
                // 204, goes to the error branch and shows the message getErrorMsgFromResponse
                // extracts.
                if (response.isSuccessful() && response.body() != null && response.code() == 200) {
                    ref_count_value.setText(String.valueOf(response.body().ref_counts));
                } else {
                    String backendMessage = UtilityMethods.getErrorMsgFromResponse(response , ReferralActivity.this);
                    Toast.makeText(ReferralActivity.this, backendMessage, Toast.LENGTH_SHORT).show();

                }
            }

            // Reached when no HTTP response arrived at all, so there is no backend message and a
            // fixed connection error string is shown instead.
            @Override
            public void onFailure(Call<ReferralCountResponse> call, Throwable t) {
                // Handle network error or unexpected exception
                Toast.makeText(ReferralActivity.this, getString(R.string.error_server_conn), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
