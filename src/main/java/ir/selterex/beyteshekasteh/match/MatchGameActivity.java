/*
 * Runs one online two-player match in which the player picks, from three options, the missing part
 * of a masked text within a time limit. The activity starts either by replying to an invitation or
 * from a positive match_id extra. Both paths pass through a score check and then startMatch, which
 * loads the questions and resumes at the first unanswered one. Each question then goes through
 * loadNextVerse, startTimer and submitAnswer until the index passes the end; finishMatch,
 * pollForResult and showResult then bring up the result dialog. matchStatus, isSubmitting and the
 * submission flags are shared by these callbacks, and finish() turns goToStore and
 * shouldUpdateScore into the result intent and a broadcast.
 */
package ir.selterex.beyteshekasteh.match;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import ir.selterex.beyteshekasteh.BaseActivity;
import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.audio.AudioFeedbackPlayer;
import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.OnlineScoreManager;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.sync.ScoreRepository;
import ir.selterex.beyteshekasteh.utility.AppEvents;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.MyApplication;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MatchGameActivity extends BaseActivity {

    private static final String TAG = "MatchActivity";
    /**
     * Upper bound for autoRetryCount when an expired-timer submission cannot reach the server;
     * both retry branches of submitAnswer compare against it.
     */
    private static final int MAX_AUTO_RETRY = 2;

    private MatchRepository matchRepository;
    private CountDownTimer timer;
    AppSettingsManager appSettingsManager;
    GoogleLogin googleLogin;
    /**
     * Read once in onCreate and compared with the result's winner_id to tell a win from a loss.
     */
    private int currentUserID;
    private AudioFeedbackPlayer soundPlayer;
    private OnlineScoreManager onlineManager;
    private ScoreRepository scoreRepository;
    private boolean isActive = true;

    // UI Elements
    private TextView tvStatus, tvYourScore, tvOpponentScore, tvVerse, tvTimer, tvQuestion;
    private TextView answer1, answer2, answer3, tvYourName, tvOpponentName;
    private ImageView ivYourAvatar, ivOpponentAvatar;
    private ProgressBar loadingBar;
    private FrameLayout lottieLoadingOverlay;
    private TextView tvLoadingText;
    private FrameLayout frame1, frame2, frame3, poemCard;
    private LinearLayout playersLayout, optionsLayout;

    // Match Data
    private int matchId = -1;
    /**
     * Drives handleExitSilently: while still "waiting", stopping the screen cancels the match;
     * startMatch moves it to "in_progress", and finishMatch replaces it with the server's status.
     */
    private String matchStatus = "waiting";
    private List<MatchModels.MatchVerse> verses;
    private MatchModels.OpponentInfo opponent;
    private MatchModels.CurrentUser currentUser;
    /**
     * Index into verses of the question on screen; it advances only after a successful submission,
     * so failed submissions keep the same question.
     */
    private int currentVerseIndex = 0;
    private int yourCorrectAnswers = 0;
    private int opponentCorrectAnswers = 0;
    /**
     * Counts onTick calls since the last startTimer and is sent to the server as the time taken
     * for the answer.
     */
    private int elapsedSeconds = 0;
    /**
     * Guard against double submission from fast taps or a tap racing the timer; every path that
     * ends a submission clears it.
     */
    private boolean isSubmitting = false;
    /**
     * One-shot flag: submitAnswer reads and clears it, so a retry must set it again before calling
     * submitAnswer.
     */
    private boolean lastSubmissionWasAuto = false;
    private int autoRetryCount = 0;
    /**
     * Set once the server reports at least one correct answer; finish() then broadcasts a score
     * change.
     */
    private boolean shouldUpdateScore = false;
    /** True when user chose to open the heart store from the no-hearts dialog */
    private boolean goToStore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_game_match);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.match_title);
        }
        // Back goes straight to finish(); the following onStop still reports the exit to the
        // server through handleExitSilently.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        // The settings manager must be ready before the user ID is read, and views must exist
        // before any loading state is shown.
        MyApplication app = (MyApplication) getApplication();
        appSettingsManager = app.getSettingsManager();
        googleLogin = new GoogleLogin(this);
        currentUserID = appSettingsManager.getUserID();
        initViews();

        ApiService service = RetrofitClient.getClient(this).create(ApiService.class);
        matchRepository = new MatchRepository(service, this);
        soundPlayer = new AudioFeedbackPlayer(this);
        onlineManager = new OnlineScoreManager(service);
        scoreRepository = new ScoreRepository(this, null, onlineManager);
        // An invitation_id extra wins over match_id: the invite path returns here and later takes
        // matchId from the server's reply.
        if (getIntent().getIntExtra("invitation_id", -1) != -1) {
            handleInviteAction(getIntent());
            return;
        }

        int mId = getIntent().getIntExtra("match_id", -1);
        // Zero, negative or missing ids show an error dialog whose button finishes the activity,
        // so no match call is made.
        if (mId > 0) {
            matchId = mId;
            checkHeartsBeforeStart();
        } else {
            CustomDialogHelper.showCustomErrorDialog(this, 0,
                    getString(R.string.error),
                    "بازی معتبر نیست!",
                    getString(R.string.ok),
                    this::finish,
                    R.drawable.ic_cancel2, null, null, 0, false, 0L);
        }
    }

    private void initViews() {
        loadingBar = findViewById(R.id.loadingBar);
        lottieLoadingOverlay = findViewById(R.id.lottieLoadingOverlay);
        tvLoadingText = findViewById(R.id.tvLoadingText);
        tvStatus = findViewById(R.id.tvStatus);
        tvYourScore = findViewById(R.id.tvYourScore);
        tvOpponentScore = findViewById(R.id.tvOpponentScore);
        tvVerse = findViewById(R.id.tvVerse);
        tvTimer = findViewById(R.id.tvTimer);
        tvQuestion = findViewById(R.id.tvQuestion);
        ivYourAvatar = findViewById(R.id.ivYourAvatar);
        ivOpponentAvatar = findViewById(R.id.ivOpponentAvatar);
        tvYourName = findViewById(R.id.tvYourName);
        tvOpponentName = findViewById(R.id.tvOpponentName);
        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);
        frame1 = findViewById(R.id.frame1);
        frame2 = findViewById(R.id.frame2);
        frame3 = findViewById(R.id.frame3);
        playersLayout = findViewById(R.id.playersLayout);
        optionsLayout = findViewById(R.id.optionsLayout);
        poemCard = findViewById(R.id.poemCard);

        // Each option sends whatever text its view shows at tap time, which loadNextVerse sets
        // from the current question's options.
        frame1.setOnClickListener(v -> submitAnswer(answer1.getText().toString()));
        frame2.setOnClickListener(v -> submitAnswer(answer2.getText().toString()));
        frame3.setOnClickListener(v -> submitAnswer(answer3.getText().toString()));

        // Disable Copy on Status text
        tvStatus.setOnLongClickListener(v -> true);

        // Match panels stay hidden until opponent data and a question arrive.
        hideLayouts();
    }

    private void handleInviteAction(Intent intent) {
        if (intent == null) return;
        // Nothing is sent when neither accept_invite nor decline_invite is true.
        boolean accept = intent.getBooleanExtra("accept_invite", false);
        boolean decline = intent.getBooleanExtra("decline_invite", false);
        int invitationId = intent.getIntExtra("invitation_id", 0);

        if (accept || decline) {
            String action = accept ? "accept" : "decline";
            showLoading(true);
            matchRepository.respondInvite(invitationId, action, new MatchRepository.MatchCallback<>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    showLoading(false);
                    // Declining ends the screen at once; matchId stays -1, so the following onStop
                    // sends nothing.
                    if (decline) {
                        finish();
                        return;
                    }

                    // Any Number is accepted for match_id, so a value parsed as 42.0 becomes 42; a
                    // missing or non-numeric value ends the activity with a toast.
                    Object mid = result.get("match_id");
                    if (mid instanceof Number) {
                        matchId = ((Number) mid).intValue();
                        checkHeartsBeforeStart();
                    } else {
                        Toast.makeText(MatchGameActivity.this, "خطا در ورود به مسابقه", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onError(String message, int code) {
                    showLoading(false);
                    Toast.makeText(MatchGameActivity.this, message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    private void startMatch() {
        showLoading(true);
        tvStatus.setText(R.string.loading_questions);


        matchRepository.getMatchVerses(matchId, new MatchRepository.MatchCallback<>() {
            @Override
            public void onSuccess(MatchModels.MatchVersesResponse response) {

                 // Once questions arrive the stored pending invitation is no longer needed, so
                 // both keys are removed.
                 getSharedPreferences("match_prefs", MODE_PRIVATE).edit().remove("pending_invitation_id").remove("pending_invite_to_user").apply();

                verses = response.verses;
                opponent = response.opponent;
                currentUser = response.current_user;

                showLoading(false);

                if (verses == null) {
                    showError(getString(R.string.match_error_null_questions));
                    return;
                }
                if (verses.isEmpty()) {
                    showError(getString(R.string.match_error_empty_questions));
                    return;
                }

                matchStatus = "in_progress";
                updateOpponentInfo();


                // Resumes a match: a null verse or a null or false answered flag counts as
                // unanswered. For flags [true, true, false] the index becomes 2; for [true, true,
                // true] the last pass calls finishMatch and no question is shown.
                currentVerseIndex = 0;
                for (int i = 0; i < verses.size(); i++) {
                    MatchModels.MatchVerse v = verses.get(i);
                    if (v == null || v.answered == null || !v.answered) {
                        currentVerseIndex = i;
                        break;
                    }
                    if (i == verses.size() - 1 && v.answered) {
                        finishMatch();
                        return;
                    }
                }
                // Reached only when at least one question is still open.
                soundPlayer.playStartMach();
                loadNextVerse();
            }

            @Override
            public void onError(String message, int code) {
                showLoading(false);
                showError(message);
            }
        });
    }

    private void updateOpponentInfo() {
        // Without opponent data both avatars are skipped and the players row stays hidden.
        if (opponent == null) return;
        tvOpponentName.setText(opponent.name);
        Glide.with(this)
                .load(opponent.avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(ivOpponentAvatar);

        // If currentUser is missing, Glide gets the placeholder drawable resource instead of a
        // URL.
        Glide.with(this)
                .load(currentUser != null ? currentUser.avatar : R.drawable.user_svgrepo_com)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(ivYourAvatar);

        playersLayout.setVisibility(View.VISIBLE);
    }

    void hideLayouts() {
        poemCard.setVisibility(View.GONE);
        playersLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
    }

    private void showQuestionUI() {
        tvStatus.setVisibility(View.GONE);
        tvVerse.setVisibility(View.VISIBLE);
        poemCard.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.VISIBLE);
        frame1.setVisibility(View.VISIBLE);
        frame2.setVisibility(View.VISIBLE);
        frame3.setVisibility(View.VISIBLE);
    }

    private void loadNextVerse() {
        // Ends the screen through an error dialog on missing data instead of showing an empty
        // question.
        if (verses == null || verses.isEmpty()) {
            showError(getString(R.string.match_error_empty_questions));
            return;
        }
        // This is how the question loop ends: after the last answer the index equals the size and
        // the match is finished.
        if (currentVerseIndex >= verses.size()) {
            finishMatch();
            return;
        }

        MatchModels.MatchVerse verse = verses.get(currentVerseIndex);
        if (verse == null) {
            showError(getString(R.string.match_error_question_not_found));
            return;
        }
        List<String> options = verse.safeOptions();
        // At least three options are required; only the first three are shown, so any extra
        // options are dropped.
        if (options.size() < 3) {
            showError(getString(R.string.match_error_options_incomplete));
            return;
        }

        // A null masked text is shown as empty and only logged, so the question still runs.
        String masked = verse.masked_text != null ? verse.masked_text : "";
        if (masked.isEmpty()) {
            Log.w(TAG, "loadNextVerse: masked_text empty for verse id=" + verse.id);
        }
        // The progress string is 1-based, for example "3" of "10" for index 2.
        tvQuestion.setText(getString(R.string.match_question_progress, currentVerseIndex + 1, verses.size()));
        tvVerse.setText(masked);

        showQuestionUI();

        answer1.setText(options.get(0));
        answer2.setText(options.get(1));
        answer3.setText(options.get(2));

        Log.d(TAG, "loadNextVerse: bound verse id=" + verse.id + " options=" + options);

        enableOptions(true);
        // A resp_time of zero or less falls back to 60 seconds.
        startTimer(verse.resp_time > 0 ? verse.resp_time : 60);
    }

    private void startTimer(int seconds) {
        // Any earlier timer is cancelled first, so only one countdown can call autoSubmitExpired.
        elapsedSeconds = 0;
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time is shown as minutes and seconds, so 75 seconds left reads
                // "01:15".
                int s = (int) (millisUntilFinished / 1000);
                tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", s/60, s%60));
                elapsedSeconds++;
            }
            @Override
            public void onFinish() {
                tvTimer.setText(R.string.times_up);
                // Expiry submits without an answer, which the server treats like any other
                // submission.
                autoSubmitExpired();
            }
        };
        timer.start();
    }

    private void autoSubmitExpired() {
        // Marks the next submitAnswer call as automatic and starts a fresh retry budget.
        lastSubmissionWasAuto = true;
        autoRetryCount = 0;
        // A null answer is sent as an empty string by submitAnswer.
        submitAnswer(null);
    }

    /**
     * Checks only the active network's transport type: Wi-Fi, cellular or Ethernet count as
     * available, any other transport or no active network returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
        return nc != null && (
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void submitAnswer(String answer) {
        Log.d(TAG, "submitAnswer index=" + currentVerseIndex + " answer=" + answer);
        // The timer stops before the duplicate check, so even an ignored call stops the countdown.
        if (timer != null) timer.cancel();

        if (verses == null || currentVerseIndex >= verses.size()) {
            showLottieOverlay(false, "");
            showError(getString(R.string.match_error_invalid_question));
            return;
        }

        if (isSubmitting) {
            Log.d(TAG, "submitAnswer: already submitting, ignored");
            return;
        }
        isSubmitting = true;

        // The flag is captured and cleared here so the callbacks below still know whether this
        // call was automatic.
        final boolean isAutoSubmission = lastSubmissionWasAuto;
        lastSubmissionWasAuto = false;

        // Options lock for the whole request so a second tap cannot send another answer for the
        // same question.
        enableOptions(false);
        showLottieOverlay(true, getString(R.string.submitting));

        // Only automatic submissions check connectivity first; a manual tap always tries the
        // request and relies on the error path.
        if (isAutoSubmission && !isNetworkAvailable()) {
            if (autoRetryCount < MAX_AUTO_RETRY) {
                Toast.makeText(this, getString(R.string.match_net_no_connection_retry), Toast.LENGTH_SHORT).show();
                // isSubmitting is cleared just before the delayed retry so the guard lets it
                // through, and the auto flag is set again so it takes this branch.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    lastSubmissionWasAuto = true;
                    isSubmitting = false;
                    submitAnswer("");
                }, 1500);
            } else {
                // Giving up hides the overlay but leaves the options disabled and the timer
                // stopped.
                isSubmitting = false;
                Toast.makeText(this, getString(R.string.match_net_no_connection), Toast.LENGTH_LONG).show();
                showLottieOverlay(false, "");
            }
            return;
        }

        MatchModels.MatchVerse currentVerse = verses.get(currentVerseIndex);
        // Maps the timeout's null to an empty answer.
        String submitted = answer != null ? answer : "";
        matchRepository.submitAnswer(matchId, currentVerse.id, submitted, elapsedSeconds,
                new MatchRepository.MatchCallback<>() {
            @Override
            public void onSuccess(MatchModels.SubmitAnswerResponse response) {
                isSubmitting = false;
                autoRetryCount = 0;

                // Both scores are taken from the server, not counted locally, so resumed matches
                // show correct totals.
                yourCorrectAnswers = response.your_correct_answers;
                tvYourScore.setText(String.valueOf(yourCorrectAnswers));
                opponentCorrectAnswers = response.opponent_correct_answers;
                tvOpponentScore.setText(String.valueOf(opponentCorrectAnswers));

                if (yourCorrectAnswers > 0) {
                    shouldUpdateScore = true;
                }

                Log.d(TAG, "submitAnswer success is_correct=" + response.is_correct
                        + " your_correct=" + yourCorrectAnswers
                        + " opponent_correct=" + opponentCorrectAnswers);

                if (response.is_correct) {
                    soundPlayer.playCorrectAnswer();
                    Toast.makeText(MatchGameActivity.this, getString(R.string.correct_answer_toast), Toast.LENGTH_SHORT).show();
                } else {
                    soundPlayer.playWrongAnswer();
                    Toast.makeText(MatchGameActivity.this,
                            getString(R.string.correct_answer) + " " + response.correct_answer,
                            Toast.LENGTH_LONG).show();
                }

                showLottieOverlay(false, "");
                // The 1.5 second delay leaves time for the sound and toast before the next
                // question replaces the screen; the index moves only here.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    currentVerseIndex++;
                    loadNextVerse();
                }, 1500);
            }

            @Override
            public void onError(String message, int code) {
                Log.e(TAG, "submitAnswer error code=" + code + " msg=" + message);
                if (isAutoSubmission) {
                    // Only code -1 gets another automatic attempt, and each one uses up part of
                    // MAX_AUTO_RETRY; with a limit of 2, the third failure gives up.
                    if (code == -1 && autoRetryCount < MAX_AUTO_RETRY) {
                        autoRetryCount++;
                        Toast.makeText(MatchGameActivity.this, getString(R.string.match_net_problem_retry), Toast.LENGTH_SHORT).show();
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            lastSubmissionWasAuto = true;
                            isSubmitting = false;
                            submitAnswer("");
                        }, 1500);
                    } else {
                        isSubmitting = false;
                        Toast.makeText(MatchGameActivity.this, getString(R.string.match_submit_failed_retry), Toast.LENGTH_LONG).show();
                        showLottieOverlay(false, "");
                    }
                } else {
                    // A manual submission that fails keeps the same question, unlocks the options
                    // and restarts the full countdown; elapsedSeconds resets with it.
                    isSubmitting = false;
                    Toast.makeText(MatchGameActivity.this, message, Toast.LENGTH_SHORT).show();
                    enableOptions(true);
                    showLottieOverlay(false, "");
                    // Keep same verse; restart timer
                    startTimer(currentVerse.resp_time > 0 ? currentVerse.resp_time : 60);
                }
            }
        });
    }

    private void finishMatch() {
        Log.d(TAG, "finishMatch called");
        // The loading state also disables options, so nothing can be submitted while the match is
        // closing.
        showLoading(true);
        tvStatus.setText(R.string.finishing_match);

        matchRepository.finishMatch(matchId, new MatchRepository.MatchCallback<>() {
            @Override
            public void onSuccess(MatchModels.FinishMatchResponse response) {
                // Storing the server's status here means a later onStop finishes the match again
                // only if that status is still "in_progress" or "matched".
                matchStatus = response.status;
                if (response.opponent_finished) {
                    // If the opponent is already done the result is fetched at once; otherwise
                    // polling waits for "completed".
                    showResult();
                } else {
                    tvStatus.setText(R.string.waiting_opponent);
                    pollForResult();
                }
            }

            @Override
            public void onError(String message, int code) {
                showError(message);
            }
        });
    }

    /**
     * Polls every 2 s with no limit until the activity is destroyed. Errors are also rescheduled.
     * It stops when the status is "completed". The one-element array lets the runnable post
     * itself again.
     */
    private void pollForResult() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each run makes one status request and schedules the next only after its response, so
        // requests never overlap.
        Runnable[] pollRunnable = new Runnable[1];
        pollRunnable[0] = () -> matchRepository.getMatchStatus(matchId, new MatchRepository.MatchCallback<>() {
            @Override
            public void onSuccess(MatchModels.MatchStatusResponse status) {
                if (isDestroyed()) return;
                if ("completed".equals(status.status)) {
                    showResult();
                } else {
                    handler.postDelayed(pollRunnable[0], 2000);
                }
            }
            @Override
            public void onError(String message, int code) { if (!isDestroyed()) handler.postDelayed(pollRunnable[0], 2000); }
        });
        handler.postDelayed(pollRunnable[0], 2000);
    }

    private void showResult() {
        Log.d(TAG, "showResult requesting match result");
        // The loading view stays on until the result arrives; an error shows the finishing error
        // dialog.
        matchRepository.getMatchResult(matchId, new MatchRepository.MatchCallback<>() {
            @Override
            public void onSuccess(MatchModels.MatchResultResponse result) {
                showLoading(false);
                showMatchResultDialog(result);
            }
            @Override
            public void onError(String message, int code) {
                showError(message);
            }
        });
    }

    private void showMatchResultDialog(MatchModels.MatchResultResponse result) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_match_result, null);
        LottieAnimationView lottieAnimationView = dialogView.findViewById(R.id.lottieResultAnimation);
        TextView tvResultTitle = dialogView.findViewById(R.id.tvResultTitle);
        TextView tvYourFinalScore = dialogView.findViewById(R.id.tvYourFinalScore);
        TextView tvOpponentFinalScore = dialogView.findViewById(R.id.tvOpponentFinalScore);
        TextView tvXpEarned = dialogView.findViewById(R.id.tvXpEarned);
        TextView tvAccuracy = dialogView.findViewById(R.id.tvAccuracy);
        TextView tvAvgTime = dialogView.findViewById(R.id.tvAvgTime);
        MaterialButton btnOk = dialogView.findViewById(R.id.btnOk);

        // Final scores, accuracy and average time come only from the result response; accuracy
        // gets a "%" suffix and time an "s".
        tvYourFinalScore.setText(String.valueOf(result.your_stats.correct_answers));
        tvOpponentFinalScore.setText(String.valueOf(result.opponent_stats.correct_answers));
        tvAccuracy.setText(result.your_stats.accuracy + "%");
        tvAvgTime.setText(result.your_stats.avg_time + "s");

        // A null winner_id means a draw; checking it first keeps the comparison with currentUserID
        // from meeting null.
        if (result.winner_id == null) {
            tvResultTitle.setText(R.string.match_result_draw);
            tvResultTitle.setTextColor(getColor(R.color.colorAccent));
            lottieAnimationView.setAnimation("checked2.json");
            soundPlayer.playCorrectAnswer();
        } else if (result.winner_id == currentUserID) {
            tvResultTitle.setText(R.string.match_result_win);
            tvResultTitle.setTextColor(getColor(R.color.primaryColor));
            lottieAnimationView.setAnimation("checked2.json");
            soundPlayer.playCorrectAnswer();
        } else {
            tvResultTitle.setText(R.string.match_result_loss);
            tvResultTitle.setTextColor(getColor(R.color.errorColor));
            lottieAnimationView.setAnimation("fail.json");
            soundPlayer.playWrongAnswer();
        }

        // Zero XP counts as lost: for xp_earned 0 the xp_lost text is filled with 0 and shown in
        // the error color.
        if (result.xp_earned > 0) {
            tvXpEarned.setText(String.format(Locale.getDefault(), getString(R.string.xp_earned), result.xp_earned));
            tvXpEarned.setTextColor(getColor(R.color.primaryColor));
        } else {
            tvXpEarned.setText(String.format(Locale.getDefault(), getString(R.string.xp_lost), result.xp_earned));
            tvXpEarned.setTextColor(getColor(R.color.errorColor));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // The dialog can't be cancelled, so the OK button, which dismisses and finishes, is the
        // only way out.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    private void enableOptions(boolean enable) {
        // The frames are the click targets, so disabling them blocks answers even while the option
        // texts stay visible.
        frame1.setEnabled(enable);
        frame2.setEnabled(enable);
        frame3.setEnabled(enable);
    }

    private void showLoading(boolean show) {
        loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        tvStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding the loading view does not unlock options; loadNextVerse does that when a question
        // is shown.
        if (show) enableOptions(false);
    }

    private void showLottieOverlay(boolean show, String text) {
        if (show) {
            tvLoadingText.setText(text);
            lottieLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            lottieLoadingOverlay.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        // Every error dialog finishes the activity when its button is pressed, so errors always
        // end the match screen.
        CustomDialogHelper.showCustomErrorDialog(this, 0,
                getString(R.string.error), message,
                getString(R.string.ok),
                this::finish,
                R.drawable.ic_cancel2, null, null, 0, false, 0L);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps onFinish from auto-submitting after the screen is gone.
        if (timer != null) timer.cancel();
        if (soundPlayer != null) soundPlayer.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        // Runs each time the screen leaves the foreground, not just on exit, so switching apps
        // mid-match also finishes it on the server.
        handleExitSilently();
    }

    private void handleExitSilently() {
        // Nothing is sent before a match id is known, for example after declining an invite.
        if (matchId <= 0) {
            return;
        }

        // Results of both calls are ignored; the exit is reported once and the user sees nothing.
        if ("waiting".equals(matchStatus)) {
            matchRepository.cancelMatch(matchId, new MatchRepository.MatchCallback<Map<String, String>>() {
                @Override public void onSuccess(Map<String, String> result) {}
                @Override public void onError(String message, int code) {}
            });
        } else if ("matched".equals(matchStatus) || "in_progress".equals(matchStatus)) {
            matchRepository.finishMatch(matchId, new MatchRepository.MatchCallback<>() {
                @Override public void onSuccess(MatchModels.FinishMatchResponse response) { matchStatus = response.status; }
                @Override public void onError(String message, int code) {}
            });
        }
    }

    @Override
    public void finish() {
        // Every exit path, including back, error dialogs and the result dialog, goes through here,
        // so the caller always gets RESULT_OK with the goToStore flag.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("goToStore", goToStore);
        setResult(Activity.RESULT_OK, resultIntent);

        if (shouldUpdateScore) {
            // A broadcast failure is swallowed so the activity still closes.
            try {
                sendBroadcast(new Intent(AppEvents.ACTION_SCORE_CHANGED));
            } catch (Exception ignored) {}
        }
        super.finish();
    }

    // ─── Hearts check ─────────────────────────────────────────────────────────

    private void checkHeartsBeforeStart() {
        // A lamp_count of zero or less blocks the match behind the no-hearts dialog; any positive
        // value starts it.
        scoreRepository.getScore(new OnlineScoreManager.ScoreCallback() {
            @Override
            public void onSuccess(ScoreResponse score) {
                if (score.lamp_count <= 0) {
                    showNoHeartsDialog();
                } else {
                    startMatch();
                }
            }

            @Override
            public void onError(String message, int code) {
                // Score could not be fetched; start the match anyway
                startMatch();
            }
        });
    }

    private void showNoHeartsDialog() {
        // Both buttons end the activity: buying sets goToStore first, cancelling just finishes.
        // Since matchStatus is still "waiting" then, the following onStop cancels the match.
        CustomDialogHelper.showCustomErrorDialog(this,
                R.drawable.heart_pulse,
                getString(R.string.out_of_life_title),
                getString(R.string.match_need_heart_message),
                getString(R.string.buy_life_button),
                this::openHeartStore,
                R.drawable.ic_cart_plus,
                getString(R.string.cancel_button),
                this::finish,
                R.drawable.ic_cancel,
                true,
                0L);
    }

    private void openHeartStore() {
        // Must be set before finish(), which copies it into the result intent.
        goToStore = true;
        finish();
    }
}
