/*
 * Runs a daily prize wheel. On start it fetches the reward list and spin quota from the server
 * into SpinnerWheelManager and the wheel view. Each spin first asks the server for the outcome,
 * then animates the wheel to the index the server returns, and the wheel's completion listener
 * shows the result card from the stored lastSpinResult. updateUI sets the button's enabled state,
 * text and width from the manager's remaining spins; with none left it runs a one-second countdown
 * that reloads from the server when it ends. Leaving by back or the toolbar home returns whether
 * lives were won and the latest total lamp count.
 */
package ir.selterex.beyteshekasteh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ir.selterex.beyteshekasteh.audio.AudioFeedbackPlayer;
import ir.selterex.beyteshekasteh.model.SpinnerResultResponse;
import ir.selterex.beyteshekasteh.model.SpinnerReward;
import ir.selterex.beyteshekasteh.model.SpinnerRewardsResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.ui.SpinnerWheelView;
import ir.selterex.beyteshekasteh.utility.SpinnerWheelManager;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**

 Activity for the spinner wheel game where users spin to win lives.
 */
public class SpinnerWheelActivity extends BaseActivity {

    private SpinnerWheelView spinnerWheel;
    private Button spinButton;
    private LinearLayout resultCard;
    private TextView resultTitle, resultMessage;
    private Button continueButton;

    private SpinnerWheelManager spinnerManager;
    private AudioFeedbackPlayer soundPlayer;
    private ApiService apiService;

    /**
     * True from a spin tap until the wheel animation ends or the spin request fails; it blocks
     * repeat taps and keeps the button disabled in updateUI.
     */
    private boolean isSpinning = false;
    /**
     * Set true once the rewards request ends, whether it succeeded or not, so a failed load still
     * lets updateUI enable spinning from the counts the manager already holds.
     */
    private boolean rewardsLoaded = false;
    private TextView dailyInfoText;
    private TextView remainingSpinsText;
    private View loadingOverlay;

    /**
     * Bound to the main looper so countdown ticks can update views directly.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * Holds the server's answer from the spin reply until the wheel animation ends and the result
     * is shown.
     */
    private SpinnerResultResponse lastSpinResult;
    /**
     * Set once any spin wins lamps and never cleared, so the caller learns of a win even if later
     * spins lose.
     */
    private boolean livesAdded = false;
    /**
     * Copied from the most recent result's total lamp count and returned to the caller on exit.
     */
    private int totalLumpCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_spinner_wheel);

        UtilityMethods.setupEdgeToEdge(this,
                ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.spinner_wheel_title);
        }

        initializeViews();
        setupSpinnerWheel();
        showLoading(true);
        loadRewardsFromServer();
        // Runs before the asynchronous reply arrives, so with rewardsLoaded still false the spin
        // button starts disabled.
        updateUI();
    }

    private void loadRewardsFromServer() {
        showLoading(true);

        apiService.getSpinnerRewards().enqueue(new Callback<SpinnerRewardsResponse>() {
            @Override
            public void onResponse(Call<SpinnerRewardsResponse> call,
                                   Response<SpinnerRewardsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SpinnerRewardsResponse data = response.body();
                    List<SpinnerReward> rewards = data.getRewards();

                    int remainingSpins = data.getRemainingSpins();
                    long nextResetSeconds = data.getNextResetSeconds(); // ثانیه‌های دقیق
                    int maxDailySpins = data.getMaxDailySpins();

                    // The manager gets the quota and reset time before updateUI below, so the
                    // button state and timer use the new values.
                    spinnerManager.setRewards(rewards);
                    spinnerManager.setRemainingSpins(remainingSpins);
                    spinnerManager.setNextResetSeconds(nextResetSeconds);
                    spinnerManager.setMaxDailySpins(maxDailySpins);

                    spinnerWheel.setRewards(rewards);
                    rewardsLoaded = true;
                    updateUI();
                } else {
                    rewardsLoaded = true;
                    updateUI();
                }
                // Hiding the overlay also calls updateUI, which recomputes the button state that
                // showLoading disabled.
                showLoading(false);
            }

            @Override
            public void onFailure(Call<SpinnerRewardsResponse> call, Throwable t) {
                rewardsLoaded = true;
                updateUI();
                showLoading(false);
            }
        });
    }

    /**
     * Initialize all UI components and helper classes.
     */
    private void initializeViews() {
        spinnerWheel = findViewById(R.id.spinnerWheel);
        spinButton = findViewById(R.id.spinButton);
        resultCard = findViewById(R.id.resultCard);
        resultTitle = findViewById(R.id.resultTitle);
        resultMessage = findViewById(R.id.resultMessage);
        continueButton = findViewById(R.id.continueButton);
        dailyInfoText = findViewById(R.id.dailyInfoText);
        remainingSpinsText = findViewById(R.id.remainingSpinsText);
        loadingOverlay = findViewById(R.id.spinnerLoading);

        resultCard.setVisibility(View.GONE);
        spinnerManager = new SpinnerWheelManager(this);
        soundPlayer = new AudioFeedbackPlayer(this);
        apiService = RetrofitClient.getClient(this).create(ApiService.class);

        // Set listeners
        spinButton.setOnClickListener(v -> onSpinClicked());
        continueButton.setOnClickListener(v -> onContinueClicked());

        // Handle system back button via OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("lives_added", livesAdded);
                resultIntent.putExtra("totalLumpCount", totalLumpCount);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Disables the spin button whether showing or hiding; the enabled state comes back only
     * through the updateUI call made when hiding.
     */
    private void showLoading(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (spinButton != null) {
            spinButton.setEnabled(false);
        }
        if(!show){
            updateUI();
        }
    }

    private void setupSpinnerWheel() {
        // Gives the wheel the manager's current rewards before the server list arrives and
        // replaces them.
        spinnerWheel.setRewards(spinnerManager.getRewards());
        // The animated index is ignored; the shown result always comes from lastSpinResult, which
        // the server reply set.
        spinnerWheel.setOnSpinCompleteListener(selectedIndex -> {
            isSpinning = false;
            if (lastSpinResult != null) {
                showSpinResult(lastSpinResult);
            }
        });
    }

    private void onSpinClicked() {
        if (isSpinning || !rewardsLoaded) {
            return;
        }

        // A local quota check, so no request is sent when the manager reports no spins left.
        if (!spinnerManager.canSpin()) {
            Toast.makeText(this,
                    getString(R.string.spinner_cannot_spin),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        isSpinning = true;
        spinButton.setEnabled(false);
        soundPlayer.playSpin();
        requestSpinAndStartWheel();
    }

    private void requestSpinAndStartWheel() {
        resultCard.setVisibility(View.GONE);
        apiService.addSpinnerReward().enqueue(new Callback<SpinnerResultResponse>() {
            @Override
            public void onResponse(Call<SpinnerResultResponse> call,
                                   Response<SpinnerResultResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                        SpinnerResultResponse result = response.body();
                        lastSpinResult = result;

                        // The server picks the outcome; the wheel only animates to the index it
                        // returns.
                        int selectedIndex = result.getSelectedIndex();
                        // The spin is recorded in the manager only after the server accepts it, so
                        // failed requests cost nothing.
                        spinnerManager.recordSpin();
                        // شروع چرخش با ایندکس انتخابی سرور
                        spinnerWheel.spin(selectedIndex);
                } else {
                    // On failure the spinning flag and button are restored here, because the
                    // completion listener never fires without an animation.
                    isSpinning = false;
                    spinButton.setEnabled(true);
                    Toast.makeText(SpinnerWheelActivity.this,
                            getString(R.string.error_conn),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SpinnerResultResponse> call, Throwable t) {
                isSpinning = false;
                spinButton.setEnabled(true);
                Toast.makeText(SpinnerWheelActivity.this,
                        getString(R.string.error_conn),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSpinResult(SpinnerResultResponse result) {
        resultCard.setVisibility(View.VISIBLE);
        totalLumpCount = result.getTotalLampCount();
        int winLampCount = result.getLampCount();

        // Zero lamps counts as a loss; only a win sets livesAdded.
        if (winLampCount > 0) {
            resultTitle.setText(getString(R.string.spinner_congrats));
            resultMessage.setText(getString(R.string.spinner_win_message,
                    result.getLampCount(),
                    result.getTotalLampCount()));
            soundPlayer.playPurchaseSuccess();
            livesAdded = true;
        } else {
            resultTitle.setText(getString(R.string.spinner_sorry));
            resultMessage.setText(getString(R.string.spinner_no_reward));
            soundPlayer.playFail();
        }

        // فقط اگر remainingSpins == 0 باشد تایمر را تنظیم کن
        int remaining = spinnerManager.getRemainingSpins();
        // The server's reset time is taken only when no spins remain, and only if positive, so a
        // zero or negative value leaves the countdown the manager already holds.
        if (remaining == 0) {
            long next = result.getNextResetSeconds();
            if (next > 0) {
                spinnerManager.setNextResetSeconds(next);
            }
        }

        // With zero spins left this call starts the countdown.
        updateUI();
    }

    private void onContinueClicked() {
        resultCard.setVisibility(View.GONE);
        // The button is enabled only while spins remain, as in updateUI.
        spinButton.setEnabled(spinnerManager.canSpin());
    }

    /**
     * شروع تایمر شمارش معکوس تا ریست شدن چرخش‌ها
     */
    private void startTimer() {
        // Stops any running tick first so only one runnable is ever queued.
        stopTimer();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // کاهش ثانیه باقی‌مانده (در SpinnerWheelManager)
                spinnerManager.decrementNextResetSeconds();

                // The first tick is posted at once and decrements before display, so the shown
                // time is one second under the stored value; for example, a stored 3725 shows h=1,
                // m=2, sec=4 from 3724.
                long s = spinnerManager.getNextResetSeconds();
                if (s > 0) {
                    // فرمت: ساعت:دقیقه:ثانیه
                    long h = s / 3600;
                    long m = (s / 60) % 60;
                    long sec = s % 60;

                    spinButton.setText(getString(R.string.spinner_timer, h, m, sec));
                    // ادامه تایمر
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // تایمر تمام شد → از سرور چرخش‌های جدید را بگیر
                    loadRewardsFromServer();
                }
            }
        };

        timerHandler.post(timerRunnable);
    }


    /**
     * توقف تایمر
     */
    private void stopTimer() {
        // removeCallbacks drops any tick still queued for this runnable.
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }

    private void updateUI() {
        int remaining = spinnerManager.getRemainingSpins();
        dailyInfoText.setText(getString(R.string.spinner_daily_info, spinnerManager.getMaxDailySpins()));
        remainingSpinsText.setText(getString(R.string.spinner_remaining, remaining));

        // All three conditions must hold: spins left, no spin in progress and the load finished.
        spinButton.setEnabled(remaining > 0 && !isSpinning && rewardsLoaded);

        // Each call with 0 remaining restarts the timer, because startTimer stops the previous one
        // first. With no reset time left there is nothing to count down, so no timer starts and
        // the countdown's end does not reload again at once.
        if (remaining == 0) {
            if (spinnerManager.getNextResetSeconds() > 0) startTimer();
            // The button is widened to fit the countdown text that the timer writes into it.
            ViewGroup.LayoutParams params = spinButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            spinButton.setLayoutParams(params);
        } else {
            stopTimer();
            // Restores the normal label that a finished countdown left replaced.
            spinButton.setText(getString(R.string.spinner_spin_button));
            ViewGroup.LayoutParams params = spinButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            spinButton.setLayoutParams(params);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued ticks so no callback touches views after the activity is destroyed.
        stopTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Uses the same extras and keys as the back callback, so the caller gets the same
            // result either way.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("lives_added", livesAdded);
            resultIntent.putExtra("totalLumpCount", totalLumpCount);
            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
