/*
 * Runs the main quiz screen. It fetches a verse with a masked part and three options from the
 * server, times the answer with a countdown, sends the chosen option with an encoded elapsed time,
 * and then shows the result animations and the new score. Startup runs loadStep1 (copy the bundled
 * database if it is absent), then loadStep2 (login dialog when no account is signed in), then
 * definOnlineMode (server login, score fetch and queued post-login tasks). The shared cachedScore
 * holds the lamp count, which decides whether a new verse may load and whether the answer frames
 * or the store frame are shown. Results from the store, spinner, profile, match and forum screens
 * update that score or start the store or login again, and static listeners on background services
 * update the badges until onDestroy removes them.
 */
package ir.selterex.beyteshekasteh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import ir.selterex.beyteshekasteh.audio.AudioFeedbackPlayer;
import ir.selterex.beyteshekasteh.auth.GoogleLogin;
import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.data.AnswerFeedbackHelper;
import ir.selterex.beyteshekasteh.data.DatabaseCopier;
import ir.selterex.beyteshekasteh.data.VerseChallenge;
import ir.selterex.beyteshekasteh.model.CheckAnswerResponse;
import ir.selterex.beyteshekasteh.model.EmailLoginRequest;
import ir.selterex.beyteshekasteh.model.GoogleLoginRequest;
import ir.selterex.beyteshekasteh.model.LoginResponse;
import ir.selterex.beyteshekasteh.model.MarkForumSeenResponse;
import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.model.UnseenForumResponse;
import ir.selterex.beyteshekasteh.notification.InvitePollService;
import ir.selterex.beyteshekasteh.privatemessage.PrivateMessageNotificationService;
import ir.selterex.beyteshekasteh.privatemessage.activity.PrivateMessageListActivity;
import ir.selterex.beyteshekasteh.report.ReportRepository;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.OffScoreManager;
import ir.selterex.beyteshekasteh.sync.OnlineScoreManager;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.sync.ScoreRepository;
import ir.selterex.beyteshekasteh.utility.AppEvents;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.ContactValidator;
import ir.selterex.beyteshekasteh.utility.CustomDialogHelper;
import ir.selterex.beyteshekasteh.utility.CustomProgressDialog;
import ir.selterex.beyteshekasteh.utility.MyApplication;
import ir.selterex.beyteshekasteh.utility.NotificationPermissionHelper;
import ir.selterex.beyteshekasteh.utility.PostLoginTaskManager;
import ir.selterex.beyteshekasteh.utility.TextSizeUtils;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private static final ExecutorService verseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wait, in milliseconds, between the end of a result animation and the automatic load of the
     * next verse. scheduleAutoLoadAfterAnswerIfEnabled uses it.
     */
    private static final long AUTO_LOAD_AFTER_ANSWER_DELAY_MS = 1000L;
    /**
     * Bound to the main looper, so the delayed reload after an answer runs on the UI thread and
     * can touch views directly.
     */
    private final Handler autoLoadHandler = new Handler(Looper.getMainLooper());
    ImageButton newPoemButton, moreOptions, reportVerse;
    FrameLayout fullscreenLoading;
    private TextView textViewFirstLine, textViewPoemtree;
    Context activityContext;
    ApiService api;
    GoogleLogin loginManager;
    VerseChallenge verseChallenge;
    ImageView badgeIcon;
    UtilityMethods utilityMethods;
    BottomSheetDialog bottomSheetDialog;
    TextView chatBadgeTextView;
    AudioFeedbackPlayer soundPlayer;
    private ReportRepository reportRepository;
    private LottieAnimationView poemEffect;
    private LottieAnimationView poemEffectAnswer;
    private FrameLayout poemCard;
    private FrameLayout frame1, frame2, frame3;
    /**
     * Kept so that a new schedule can remove a reload that is still pending, leaving at most one
     * queued at a time.
     */
    private Runnable autoLoadRunnable;
    /**
     * Posts the deferred reveal of a fetched verse. onPause removes currentShowPoemRunnable from
     * this handler when the screen leaves during the minimum transition time.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The reveal waiting on mainHandler. It is set when a verse response arrives and cleared by
     * onPause when the reveal is cancelled.
     */
    private Runnable currentShowPoemRunnable;
    /**
     * True from the moment the reveal is posted until it runs. onPause cancels only while this is
     * set, and onResume reloads only while it is clear.
     */
    private boolean isLoadingPoem = false;
    /**
     * Set by onPause when it removes a pending reveal. A reveal that still runs checks it and
     * skips showing the verse, and onResume clears it and requests a fresh verse.
     */
    private boolean cancelShowPoem = false;
    private FrameLayout frame_store;
    private TextView answer1, answer2, answer3;
    private TextView timer_text;
    /**
     * Answer time in seconds for the current verse, copied from resp_time and passed to
     * startCountdown.
     */
    int remainingTime = 0;
    private LottieAnimationView newBadgeEffect;
    private TextView textViewHeartCount, textViewScore, textViewBadge;
    private LinearLayout optionsLayout;
    ScoreRepository scoreManager;
    /**
     * Replaced in onCreate with a zeroed score and later by server data. Its lamp_count gates
     * loadNewVerse, checkAndEnableNewVerseBtn and the frame visibility in setDisplayScore.
     */
    private ScoreResponse cachedScore = null;
    private CountDownTimer countdownTimer;
    /**
     * Counts countdown ticks since the last startCountdown. It is encoded and sent with the
     * answer, not read back anywhere else.
     */
    private int elapsedSeconds = 0;
    TokenManager tokenManager;
    AlertDialog loginDialog;
    View loginDialogView;
    private SwipeRefreshLayout swipeRefreshLayout;
    AnswerFeedbackHelper feedbackHelper;
    private LinearLayout poemLayout;
    private ImageView lampIcon;
    private ImageView scoreIcon;
    /**
     * Last online count shown on the match badge, so the pulse animation runs only when the number
     * changes.
     */
    int lastTotalOnlineUsers = 0;
    /**
     * The settings screen can change the verse font size, so an OK result reapplies the sizes,
     * which setFontSize reads from the settings.
     */
    private final ActivityResultLauncher<Intent> settingsActivityLauncher =
            this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            setFontSize();
                        }
                    }
            );

    private final ActivityResultLauncher<Intent> matchActivityLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The match screen asks for the store through a boolean goToStore extra. A
                        // missing extra or a cancelled result does nothing.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            boolean goToStore = result.getData().getBooleanExtra("goToStore", false);
                            if (goToStore) {
                                launcherStore();
                            }
                        }
                    }
            );
    final ActivityResultLauncher<Intent> forumLauncher =
            this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The store request needs an OK result with data. The unseen count below
                        // is refreshed on every return, including a cancel.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            var goToStore = result.getData().getBooleanExtra("goToStore", false);
                            if (goToStore) {
                                this.launcherStore();
                            }
                        }

                        // بعد از بازگشت از فروم، badge رو رفرش کن
                        this.fetchUnseenForumCount();
                    }
            );
    private final ActivityResultLauncher<Intent> profileLauncher =
            this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A profile result can carry a command and a store request. Both are read
                        // only from an OK result that has data.
                        var goToStore = false;
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            var myResCmd = result.getData().getStringExtra("profile_cmd");
                            // On a logout command the queued post-login tasks are cleared, so
                            // tasks queued before the logout do not run after the next successful
                            // sign-in. The account is then signed out, fresh login and token
                            // managers replace the old ones, the score is zeroed, the premium
                            // state is cleared and the invitation poll service is stopped.
                            if (Objects.equals(myResCmd, "logged_out")) {
                                PostLoginTaskManager.clear();
                                loginManager.signOut(new GoogleLogin.LoginCallback() {
                                    @Override
                                    public void onSuccess(GoogleLogin.User user) {
                                        // پاک کردن کش چیزهای مهم
                                        loginManager = new GoogleLogin(activityContext);
                                        // The stored token is cleared before the manager is
                                        // rebuilt, so the new TokenManager reads no token and
                                        // fetchUnseenForumCount and markForumSeen skip their
                                        // server calls.
                                        tokenManager.clearToken();
                                        tokenManager = new TokenManager(activityContext);
                                        // A lamp count of zero makes setDisplayScore hide the
                                        // three answer frames. The mask count of 1 matches the
                                        // default set in onCreate.
                                        updateCachedScore(0,0,"",1,false,"");
                                        MyApplication.getInstance().setIsPremiumUser(false);
                                        MyApplication.getInstance().setPremiumDueDate("");

                                        // A failure to stop the poll service is only logged, so
                                        // the logout dialog below still appears.
                                        try {
                                            var serviceIntent = new Intent(MainActivity.this, InvitePollService.class);
                                            stopService(serviceIntent);
                                        } catch (Exception e) {
                                            Log.e(TAG, "profileLauncher: " + e.getMessage());
                                        }

                                        // The login button runs loadStep2, which shows the login
                                        // dialog because the account was just signed out. The exit
                                        // button closes this screen.
                                        CustomDialogHelper.showCustomErrorDialog(activityContext, 0, getString(R.string.sign_out), getString(R.string.loggedout_msg),
                                                getString(R.string.login), () -> loadStep2(), R.drawable.ic_refresh, getString(R.string.exit), () -> finish(), R.drawable.ic_cancel2, false, 0);
                                    }

                                    // A failed sign-out changes nothing here: tokens, score,
                                    // premium state and the poll service stay as they were.
                                    @Override
                                    public void onError(String errorMessage, int errorCode) {

                                    }
                                });
                            } else if (Objects.equals(myResCmd, "signIn")) {
                                // A sign-in command from the profile runs the same login chain
                                // that startup uses.
                                this.loadStep2();
                            }
                            // goToStore is read for every OK result with data, so a profile result
                            // can both sign out and request the store.
                            goToStore = result.getData().getBooleanExtra("goToStore", false);
                            if (goToStore) {
                                this.launcherStore();
                            }
                        }
                    }
            );
    final ActivityResultLauncher<Intent> lampStoreLauncher =
            this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Copies the store's returned score fields into cachedScore. The defaults
                        // are 0 for score and lamps and 1 for mask count when an extra is absent.
                        // Only an OK result is handled, and getData is dereferenced without a null
                        // check.
                        if (result.getResultCode() == RESULT_OK) {
                            // آپدیت score از نتیجه
                            var score = result.getData().getIntExtra("score", 0);
                            var lampCount = result.getData().getIntExtra("lamp_count", 0);
                            var badge = result.getData().getStringExtra("badge");
                            var maskCount = result.getData().getIntExtra("mask_count", 1);
                            var isPremium = result.getData().getBooleanExtra("is_premium", false);
                            var premiumDueDate = result.getData().getStringExtra("premium_due_date");
                            updateCachedScore(score, lampCount, badge, maskCount, isPremium, premiumDueDate);
                            // After a purchase the lamp count may be above zero again, so the new
                            // verse button is enabled again. It is never disabled here.
                            this.checkAndEnableNewVerseBtn();
                        }
                    }
            );
    private final ActivityResultLauncher<Intent> spinnerLauncher =
            this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            // Only the lamp count changes after a spin. The other cached fields
                            // keep their values, and an absent count becomes 0.
                            if (data != null && data.getBooleanExtra("lives_added", false)) {
                                this.cachedScore.lamp_count = data.getIntExtra("totalLumpCount", 0);
                                Log.e(TAG, "totalLumpCount: " + this.cachedScore.lamp_count);
                                this.setDisplayScore(this.cachedScore);
                            }
                        }
                    }
            );
    /**
     * Shared by all three answer frames. submitUserAnswer reads the option text from the tag of
     * the clicked frame.
     */
    View.OnClickListener optionClickListener = this::submitUserAnswer;
    /**
     * Credentials keyed by email, pass, repeat_pass, full_name and ref_Code. showAppLoginDialog
     * replaces it with an empty map on each call, and its click handlers fill it.
     */
    ArrayMap<String, String> loginObj;

    /**
     * One of login_google, login_email or signup_email. appLoginContinue sets it, and login()
     * branches on it. Any other value makes login() do nothing.
     */
    String loginAction = "login_google";
    AppSettingsManager appSettingsManager;
    /**
     * True while the dialog built by showAppLoginDialog exists. Error handlers then show that
     * dialog again instead of restarting loadStep2. dismissLoginDlg sets it back to false.
     */
    boolean isSetLoginDialog = false;
    /**
     * Limits the resume notice to one toast per activity instance, however many times a question
     * is interrupted.
     */
    private boolean hasShownFairnessMessage = false;
    /**
     * Set only when onPause interrupts a running countdown. onResume reads it to load a fresh
     * verse and then clears it. The verse reveal does not start a countdown while it is set.
     */
    private boolean wasPaused = false;
    View bottomSheetView;
    /**
     * Ensures startService for the private message service is called at most once per activity
     * instance, whether from onCreate or the permission callback.
     */
    private boolean isNotificationServiceStarted = false;
    /**
     * Any score-changed broadcast from inside the app refetches the score without loading a new
     * verse.
     */
    private final BroadcastReceiver scoreChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateScore(false);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Cancels the countdown so no tick or finish callback reaches this activity's views after
        // destruction.
        stopCountdown();

        // The services hold these listeners statically, and the listeners capture this activity,
        // so they are removed to let the destroyed screen be released.
        PrivateMessageNotificationService.removeOnUnreadCountListener();
        InvitePollService.removeOnTotalUsersListener();
        InvitePollService.setOnUpdateVersionCodeListener(null);

        // unregisterReceiver throws when the receiver is not registered. Any such exception is
        // ignored so that destruction completes.
        try {
            this.unregisterReceiver(this.scoreChangedReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        this.setContentView(R.layout.activity_main);

        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color),
                UtilityMethods.getLightModeStatus(this));

        this.activityContext = this;
        this.poemEffect = this.findViewById(R.id.poemTransitionEffect);
        this.poemEffectAnswer = this.findViewById(R.id.poemEffectAnswer);
        this.poemCard = this.findViewById(R.id.poemCard);
        this.frame1 = this.findViewById(R.id.frame1);
        this.frame2 = this.findViewById(R.id.frame2);
        this.frame3 = this.findViewById(R.id.frame3);
        this.frame_store = this.findViewById(R.id.frame_store);
        this.timer_text = this.findViewById(R.id.timer_text);
        this.tokenManager = new TokenManager(this);
        this.appSettingsManager = ((MyApplication) getApplication()).getSettingsManager();
        this.utilityMethods = new UtilityMethods(this);
        this.soundPlayer = new AudioFeedbackPlayer(this);
        this.newBadgeEffect = this.findViewById(R.id.newBadgeEffect);


        // Starts the bottom decoration animation once. It has no other role in this screen.
        var btmAnimation = this.findViewById(R.id.btmAnimation);
        ((LottieAnimationView) btmAnimation).playAnimation();

        this.loginManager = new GoogleLogin(this);
        this.api = RetrofitClient.getClient(this.activityContext).create(ApiService.class);

        // The overload with receiver flags exists from API 33 on. RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.scoreChangedReceiver,
                    new IntentFilter(AppEvents.ACTION_SCORE_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.scoreChangedReceiver,
                    new IntentFilter(AppEvents.ACTION_SCORE_CHANGED));
        }

        this.reportRepository = new ReportRepository(this.api);

        // Initial score with zero points and zero lamps, so code that reads cachedScore.lamp_count
        // before the server answers sees a valid object.
        this.cachedScore = new ScoreResponse(true, 0, 0, "", 1, 60, false, "");
        this.poemLayout = this.findViewById(R.id.poem_layout);
        this.optionsLayout = this.findViewById(R.id.optionsLayout);

        // Set up SwipeRefreshLayout
        this.swipeRefreshLayout = this.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh stops the spinner, then recreates the activity, which runs onCreate and
        // the whole startup chain again.
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(() -> {
                // Reset UI state
                this.swipeRefreshLayout.setRefreshing(false);
                // Reload the activity
                this.recreate();
            });
        }

        // Initialize other views
        this.newPoemButton = this.findViewById(R.id.newPoemButton);

        // The verse menu and report buttons stay hidden until an answer's result reveals the full
        // verse, because both read the current verseChallenge.
        this.moreOptions = this.findViewById(R.id.moreOptions);
        this.reportVerse = this.findViewById(R.id.reportVerse);
        // Runs before the badge listeners at the end of onCreate because it sets chatBadgeTextView
        // and bottomSheetView, which those listeners and checkUpdateVersion use.
        this.initBottomSheet();
        var forumButton = this.findViewById(R.id.forumButton);
        var forumBadge = (TextView) this.findViewById(R.id.forumBadge);
        var leaderButton = this.findViewById(R.id.leaderButton);
        var matchButton = this.findViewById(R.id.btn_match);
        var bottomSheetNav = this.findViewById(R.id.btn_show_bottom_sheet);
        this.matchWaitingBadge = this.findViewById(R.id.matchWaitingBadge);
        this.moreOptions.setVisibility(View.GONE);
        this.reportVerse.setVisibility(View.GONE);

        // The login dialog is built up front. showAppLoginDialog builds a new one only after
        // dismissLoginDlg has set the field to null.
        this.loginDialogView =
                LayoutInflater.from(this).inflate(R.layout.dialog_first_login, null);
        this.loginDialog =
                new AlertDialog.Builder(this).setView(this.loginDialogView).setCancelable(false).create();

        this.fullscreenLoading = this.findViewById(R.id.fullscreenLoading);
        this.textViewFirstLine = this.findViewById(R.id.textViewFirstLine);
        this.textViewPoemtree = this.findViewById(R.id.textViewPoemtree);
        this.lampIcon = this.findViewById(R.id.lampIcon);
        this.scoreIcon = this.findViewById(R.id.scoreIcon);
        this.textViewHeartCount = this.findViewById(R.id.textViewHeartCount);
        this.textViewScore = this.findViewById(R.id.textViewScore);
        this.textViewBadge = this.findViewById(R.id.textViewBadge);
        this.badgeIcon = this.findViewById(R.id.badgeIcon);

        TextSizeUtils.setTextSizeSmaller(
                this.textViewFirstLine,
                this.textViewPoemtree,
                3);

        this.answer1 = this.findViewById(R.id.answer1);
        this.answer2 = this.findViewById(R.id.answer2);
        this.answer3 = this.findViewById(R.id.answer3);

        // The verse text and answer frames stay hidden until the first verse arrives or the manual
        // prompt replaces them.
        this.hideAnsAndOptions();

        this.frame1.setOnClickListener(this.optionClickListener);
        this.frame2.setOnClickListener(this.optionClickListener);
        this.frame3.setOnClickListener(this.optionClickListener);
        this.frame_store.setOnClickListener(v -> this.launcherStore());

        // The answer views and frames are passed in the same order, so index 0, 1 and 2 refer to
        // the same option in both arrays.
        this.feedbackHelper = new AnswerFeedbackHelper(this, new TextView[]{this.answer1, this.answer2, this.answer3}, new FrameLayout[]{this.frame1, this.frame2, this.frame3});

        // With auto-load on start turned off, the screen shows a prompt and waits for the new
        // verse button instead of fetching a verse.
        if (!this.appSettingsManager.getAutoLoadRandomVerseOnStart()) {
            this.showManualRandomVersePrompt();
            this.frame1.setVisibility(View.GONE);
            this.frame2.setVisibility(View.GONE);
            this.frame3.setVisibility(View.GONE);
        }

        this.scoreManager = new ScoreRepository(this.activityContext, new OffScoreManager(this.activityContext), new OnlineScoreManager(RetrofitClient.getClient(this.activityContext).create(ApiService.class)));

        // Starts the startup chain: database check, then login, then the online setup.
        this.loadStep1();

        // Goes through loadNewVerse, which opens the out-of-lamps dialog instead of fetching when
        // the lamp count is zero or less.
        this.newPoemButton.setOnClickListener(v -> this.loadNewVerse());
        this.newPoemButton.setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.new_challenge), Toast.LENGTH_LONG).show();
            return true;
        });
        this.moreOptions.setOnClickListener(this::showPoemMenu);
        this.reportVerse.setOnClickListener(v -> this.submitReportVerse());

        forumButton.setOnClickListener(v -> {
            var forumIntent = new Intent(this, ForumActivity.class);
            try {
                // فروم رو باز کردم، پس دیگه فایده ای نداره، نو رو حذف کن شاید زده باشه
                this.markForumSeen(forumBadge);

                // markForumSeen hides the badge before the forum opens. The forum launcher then
                // fetches the count again on return.
                this.forumLauncher.launch(forumIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error launching forum activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        forumButton.setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.beytas_forum), Toast.LENGTH_LONG).show();
            return true;
        });
        leaderButton.setOnClickListener(v -> this.launchLeaderboard());
        leaderButton.setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.leaderboard), Toast.LENGTH_LONG).show();
            return true;
        });
        matchButton.setOnClickListener(v -> this.launchGame());
        matchButton.setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.match_title), Toast.LENGTH_LONG).show();
            return true;
        });

        this.setFontSize();

        bottomSheetNav.setOnClickListener(v -> this.showBottomSheet());
        bottomSheetNav.setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.more_items), Toast.LENGTH_LONG).show();
            return true;
        });

        // The listeners are registered before and after the services start. loadInitialUnreadCount
        // fills the chat badge from the last stored count before the service reports anything.
        this.setupOlineUsersCountListener();
        this.startNotificationService();
        this.setupUnreadCountListener();
        this.loadInitialUnreadCount();
        this.setupCheckNewUpdateListener();
    }

    private void setupCheckNewUpdateListener() {
        // The service can report a version code at any time, so the comparison is posted to the UI
        // thread before it touches the bottom sheet.
        InvitePollService.setOnUpdateVersionCodeListener((int versionCode) -> runOnUiThread(() -> {
            checkUpdateVersion(versionCode);
        }));
    }

    private void setupOlineUsersCountListener() {
        // Counts from the poll service are posted to the UI thread before updateMatchBadge changes
        // the badge view.
        InvitePollService.setOnTotalUsersListener(totalUsers -> {
            runOnUiThread(() -> {
                this.updateMatchBadge(totalUsers);
            });
        });
    }

    private void setupUnreadCountListener() {
        // Unread counts from the message service are posted to the UI thread before the bottom
        // sheet's chat badge is updated.
        PrivateMessageNotificationService.setOnUnreadCountListener(unreadCount -> {
            runOnUiThread(() -> {
                this.updateUnseenCountBadge(unreadCount);
            });
        });
    }

    private void requestNotificationPermission() {
        NotificationPermissionHelper.requestNotificationPermission(this, new NotificationPermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // A grant starts the message service only if this instance has not already started
                // it.
                if (!isNotificationServiceStarted) {
                    startNotificationService();
                }
            }

            @Override
            public void onDenied() {
                // A denial shows the toast only while the service has not been started.
                if (!isNotificationServiceStarted) {
                    Toast.makeText(MainActivity.this, "برای دریافت اعلان‌های پیام‌های جدید، لطفاً مجوز را فعال کنید", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void startNotificationService() {
        if (!isNotificationServiceStarted) {
            // The flag is set right after the call, so a later grant in
            // requestNotificationPermission does not start the service a second time.
            startService(new Intent(this, PrivateMessageNotificationService.class));
            isNotificationServiceStarted = true;
        }
    }

    private TextView matchWaitingBadge;

    private void loadInitialUnreadCount() {
        // Reads the count the service last stored. Only a positive count changes the badge, so
        // zero leaves it as the layout set it.
        int initialCount = PrivateMessageNotificationService.getLastUnreadCount(this);
        if (initialCount > 0) {
            this.updateUnseenCountBadge(initialCount);
        }
    }

    /**
     * Shows the number of online users on the match button. For example, 42 shows "42" and 150
     * shows "99+". The badge pulses only when the count differs from the previous one. A count of
     * zero or less hides the badge and leaves lastTotalOnlineUsers unchanged, so returning to the
     * same count later does not pulse.
     */
    private void updateMatchBadge(int totalUsers) {
        if (matchWaitingBadge != null) {
            if (totalUsers > 0) {
                matchWaitingBadge.setVisibility(View.VISIBLE);
                if (totalUsers > 99) {
                    matchWaitingBadge.setText("99+");
                } else {
                    matchWaitingBadge.setText(String.valueOf(totalUsers));
                }

                if (totalUsers != lastTotalOnlineUsers) {
                    this.animateWaitingBadge();
                }
                lastTotalOnlineUsers = totalUsers;

            } else {
                matchWaitingBadge.setVisibility(View.GONE);
            }
        }
    }

    private void updateUnseenCountBadge(int unreadCount) {
        // chatBadgeTextView belongs to the bottom sheet and is null until initBottomSheet runs.
        // Counts above 99 show "99+", and zero or less hides the badge.
        if (chatBadgeTextView != null) {
            if (unreadCount > 0) {
                chatBadgeTextView.setVisibility(View.VISIBLE);
                if (unreadCount > 99) {
                    chatBadgeTextView.setText("99+");
                } else {
                    chatBadgeTextView.setText(String.valueOf(unreadCount));
                }
            } else {
                chatBadgeTextView.setVisibility(View.GONE);
            }
        }
    }

    private void checkUpdateVersion(int newVersionCode) {
        // bottomSheetView is null until initBottomSheet runs. A server code greater than the
        // build, such as 42 against 41, shows the update layer, and an equal or lower code hides
        // it.
        if (this.bottomSheetView != null) {
            // This is the build number compared against the server's version code.
            final int APP_VERSION = BuildConfig.VERSION_CODE;
            Log.e(TAG, "checkUpdateVersion: " + APP_VERSION);

            if (newVersionCode > APP_VERSION) {
                this.bottomSheetView.findViewById(R.id.new_update_layer).setVisibility(View.VISIBLE);
            } else {
                this.bottomSheetView.findViewById(R.id.new_update_layer).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper matches the request code and then calls the PermissionCallback given in
        // requestNotificationPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // فراخوانی متد getResult از helper برای چک کردن
        NotificationPermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void submitReportVerse() {
        // is_reported comes from the server with the verse. The report button becomes visible only
        // after an answer, so verseChallenge is set by then.
        if (!this.verseChallenge.is_reported) {
            UtilityMethods.showVerseReportDialog(this, this.reportRepository, this.textViewFirstLine.getText().toString(), this.verseChallenge.verse_id, this.verseChallenge.poem_id);
        } else {
            Toast.makeText(this.activityContext, R.string.previously_reported, Toast.LENGTH_SHORT).show();
        }
    }

    public void showPoemMenu(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(ctw, v);
        popup.getMenuInflater().inflate(R.menu.poem_option_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            var itemId = item.getItemId();
            // Copy returns true to mark the click as handled. View poem opens the poem URL only
            // when it is not null or empty, and still returns false.
            if (itemId == R.id.copy_poem) {
                UtilityMethods.copyText(this.textViewFirstLine.getText().toString(), this);
                return true;
            } else if (itemId == R.id.view_poem && this.verseChallenge.poem_url != null && !this.verseChallenge.poem_url.isEmpty()) {
                UtilityMethods.openUrl(this.verseChallenge.poem_url, this);
            }
            return false;
        });
        popup.show();
    }

    private void launchGame() {
        // The match screen gets the same category that the settings chose for random verses, as
        // the cat_id extra.
        int userSelectedCatId = this.appSettingsManager.getRandomSelectedCatId();
        var matchIntent = new Intent(this, MatchActivity.class);
        matchIntent.putExtra("cat_id", userSelectedCatId);
        try {
            this.matchActivityLauncher.launch(matchIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error launching match activity: " + e.getMessage(), e);
            Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkTimerAndDisableAnswers() {
        // countdownTimer is non-null only while a question is being timed, so a pause outside a
        // question changes nothing. A pause during one locks the answers, drops the ticking sound
        // and sets wasPaused, so onResume loads a new verse instead of resuming this one.
        if (this.countdownTimer != null) {
            this.stopCountdown();
            this.disableAnswers();
            this.checkAndEnableNewVerseBtn();
            this.wasPaused = true;
            this.soundPlayer.stop();
        }
    }

    public void startCountdown(int totalSeconds) {
        // Only one timer runs at a time: any earlier one is cancelled and the tick count starts
        // again from zero.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
        this.elapsedSeconds = 0;
        this.countdownTimer = new CountDownTimer(totalSeconds * 1000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated. For example, 75 400 ms gives 75, which is shown
                // as "01:15".
                var seconds = (int) (millisUntilFinished / 1000);
                // The ticking sound starts once, on the tick where nine whole seconds remain.
                if (seconds == 9) {
                    MainActivity.this.soundPlayer.playTimerTicking();
                }
                timer_text.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
                // Counts ticks, not clock time. The count is what encodeElapsedSeconds turns into
                // the value sent with the answer.
                MainActivity.this.elapsedSeconds++;
            }

            public void onFinish() {
                MainActivity.this.timer_text.setText(R.string.times_up);
                // A null view marks a timeout. submitUserAnswer then sends "-" as the answer.
                MainActivity.this.submitUserAnswer(null);
            }
        }.start();
        // Hidden while a question runs, because these buttons reveal or report the verse being
        // asked.
        this.moreOptions.setVisibility(View.GONE);
        this.reportVerse.setVisibility(View.GONE);
    }

    private int encodeElapsedSeconds(int sec) {
        // For example, 5 ticks gives 5 × 7 + 13 = 48, which is then XORed with res_meta of the
        // current verse. verseChallenge must be non-null here.
        return (sec * 7 + 13) ^ this.verseChallenge.res_meta;
    }

    private void stopCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            // Setting the field to null is how checkTimerAndDisableAnswers tells that no question
            // is being timed.
            this.countdownTimer = null;
        }
    }

    private void signOut() {
        // Signs out the account. Success shows a short toast, and an error message is posted to
        // the UI thread as a long toast.
        this.loginManager.signOut(new GoogleLogin.LoginCallback() {
            @Override
            public void onSuccess(GoogleLogin.User user) {
                Toast.makeText(MainActivity.this.activityContext, R.string.exited, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                MainActivity.this.runOnUiThread(() -> Toast.makeText(MainActivity.this.activityContext, errorMessage, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void showFullScreenLoading(String text) {
        // The text changes only when the overlay is hidden. A second call while it is shown keeps
        // the first text, so the sign-in text stays if a later step asks for the generic loading
        // text.
        if (this.fullscreenLoading.getVisibility() != View.VISIBLE) {
            this.fullscreenLoading.setVisibility(View.VISIBLE);

            var loadingText = ((TextView) this.findViewById(R.id.loadingText));
            loadingText.setText(text);
        }

    }

    /**
     * Changes the fields of the existing cachedScore object instead of replacing it, copies the
     * premium state to the app-wide instance and redraws the counters and frame visibility.
     */
    public void updateCachedScore(int score, int life_count, String badge, int mask_count, boolean isPremium, String premium_due_date) {
        this.cachedScore.score = score;
        this.cachedScore.lamp_count = life_count;
        this.cachedScore.badge = badge;
        this.cachedScore.mask_count = mask_count;
        this.cachedScore.is_premium = isPremium;
        this.cachedScore.premium_due_date = premium_due_date;

        MyApplication.getInstance().setIsPremiumUser(isPremium);
        MyApplication.getInstance().setPremiumDueDate(premium_due_date);

        this.setDisplayScore(this.cachedScore);
    }

    private void hideFullScreenLoading() {
        // Hides the overlay only when it is visible, so repeated calls from several callbacks do
        // nothing.
        if (this.fullscreenLoading.getVisibility() == View.VISIBLE) {
            this.fullscreenLoading.setVisibility(View.GONE);
        }

    }

    protected void setGoogleLoginError(String errorMessage, String errorMessageDesc, int errorCode) {
        // An account still reported as signed in is signed out, so a retry through loadStep2 finds
        // no signed-in user and shows the login dialog. errorMessageDesc and errorCode are not
        // read.
        if (this.loginManager.isUserSignedIn()) {
            this.loginManager.signOut(new GoogleLogin.LoginCallback() {
                @Override
                public void onSuccess(GoogleLogin.User user) {
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                }
            });
        }
        runOnUiThread(MainActivity.this::hideFullScreenLoading);

        var myContext = MainActivity.this;

        // Retry shows the existing login dialog again while it is set up. Otherwise it restarts
        // loadStep2. Exit closes the screen.
        CustomDialogHelper.showCustomErrorDialog(this.activityContext, 0, this.getString(R.string.sign_in_error), errorMessage, this.getString(R.string.retry), () -> {
            if (this.isSetLoginDialog) {
                this.loginDialog.show();
            } else {
                this.loadStep2();
            }
        }, R.drawable.ic_refresh, this.getString(R.string.exit), () -> myContext.finish(), R.drawable.ic_cancel2, false, 0);


    }

    protected void setLoginWithEmailError(String errorMessage, int errorCode) {
        // Email errors appear as a toast, not a dialog, and then the user goes straight back to
        // the login dialog or to loadStep2.
        runOnUiThread(MainActivity.this::hideFullScreenLoading);
        Toast.makeText(this.activityContext, errorMessage, Toast.LENGTH_SHORT).show();
        if (this.isSetLoginDialog) {
            this.loginDialog.show();
        } else {
            this.loadStep2();
        }
    }

    protected void setGoogleLoginSuccess(GoogleLogin.User user) {
        // Only the account sign-in has finished at this point. requestLoginOnsite still has to get
        // the app's own token and score from the server.
        this.appSettingsManager.saveUserEmail(user.getEmail());
        this.requestLoginOnsite(user);
    }

    /**
     * Completes every login path. The server's score object replaces cachedScore, and identity,
     * phone and token are saved. The token is saved before fetchUnseenForumCount, which returns
     * early without one. Queued post-login tasks run last, after the score is shown, so a queued
     * loadNewVerse sees the new lamp count.
     */
    protected void setLoginSuccessOneServer(GoogleLogin.User user, LoginResponse userLoginResponse) {
        this.appSettingsManager.saveUserEmail(user.getEmail());
        this.appSettingsManager.saveUserID(userLoginResponse.user_id);
        this.cachedScore = userLoginResponse.score_data;
        this.loginManager.saveUserFullName(userLoginResponse.user_full_name);
        this.appSettingsManager.saveUserMobile(userLoginResponse.phone);
        this.tokenManager.saveToken(userLoginResponse.token);
        // A sign-out stops the invitation poll, so each sign-in starts it again.
        this.startService(new Intent(this, InvitePollService.class));
        MyApplication.getInstance().setIsPremiumUser(userLoginResponse.score_data.is_premium);
        MyApplication.getInstance().setPremiumDueDate(userLoginResponse.score_data.premium_due_date);
        this.fetchUnseenForumCount();

        this.setDisplayScore(this.cachedScore);
        this.badgeIcon.setVisibility(View.VISIBLE);
        this.textViewBadge.setVisibility(View.VISIBLE);

        this.hideFullScreenLoading();
        if (PostLoginTaskManager.hasTasks()) {
            PostLoginTaskManager.runAll(this);
        }

    }

    /**
     * loginAction selects the path. Email login and signup read credentials from loginObj, which
     * the login dialog fills. loginObj is cleared on success, so a later email login or signup,
     * such as after a 401, first asks for the credentials again in the login dialog.
     */
    private void login() {
        // A non-Google action with no stored credentials opens the login dialog and passes login
        // itself as the callback. It runs again once the dialog has filled loginObj and set
        // loginAction.
        if (!Objects.equals(this.loginAction, "login_google") && this.loginObj.isEmpty()) {
            this.showAppLoginDialog(this.activityContext, this::login);
            return;
        }
        if (Objects.equals(this.loginAction, "login_email")) {
            this.showFullScreenLoading(this.getString(R.string.sign_in_loading_text));
            var loginEmailCallback = new GoogleLogin.EmailLoginCallback() {
                @Override
                public void onSuccess(GoogleLogin.User user, LoginResponse userLoginResponse) {
                    // dismissLoginDlg sets loginDialog to null, so the next showAppLoginDialog
                    // inflates a new dialog with empty fields.
                    MainActivity.this.dismissLoginDlg();

                    MainActivity.this.loginObj.clear();
                    MainActivity.this.setLoginSuccessOneServer(user, userLoginResponse);
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    MainActivity.this.setLoginWithEmailError(errorMessage, errorCode);
                }
            };
            // Email login sends only the email and password values. The dialog already checked
            // their format.
            var logInRequest = new EmailLoginRequest(MainActivity.this.loginObj.get("email"), MainActivity.this.loginObj.get("pass"));
            this.loginManager.signInByEmail(this.api, loginEmailCallback, logInRequest);
        } else if (Objects.equals(this.loginAction, "signup_email")) {
            this.showFullScreenLoading(this.getString(R.string.loading));
            var loginEmailCallback = new GoogleLogin.EmailLoginCallback() {
                @Override
                public void onSuccess(GoogleLogin.User user, LoginResponse userLoginResponse) {
                    MainActivity.this.dismissLoginDlg();

                    MainActivity.this.loginObj.clear();
                    MainActivity.this.setLoginSuccessOneServer(user, userLoginResponse);
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    MainActivity.this.setLoginWithEmailError(errorMessage, errorCode);
                }
            };
            // Signup sends all five values that the signup tab stored, including the referral
            // code, which may be empty.
            var registerRequest = new EmailLoginRequest.EmailRegisterRequest(MainActivity.this.loginObj.get("email"), MainActivity.this.loginObj.get("pass"), MainActivity.this.loginObj.get("repeat_pass"), MainActivity.this.loginObj.get("full_name"), MainActivity.this.loginObj.get("ref_Code"));
            this.loginManager.signUpByEmail(this.api, loginEmailCallback, registerRequest);
        } else if (Objects.equals(this.loginAction, "login_google")) {
            this.showFullScreenLoading(this.getString(R.string.sign_in_loading_text));
            this.loginManager.signInByGoogle(new GoogleLogin.LoginCallback() {
                @Override
                public void onSuccess(GoogleLogin.User user) {
                    MainActivity.this.dismissLoginDlg();
                    MainActivity.this.setGoogleLoginSuccess(user);
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    // The localized message goes in as the main text and the raw sign-in error as
                    // the description, which setGoogleLoginError does not display.
                    MainActivity.this.setGoogleLoginError(MainActivity.this.getString(R.string.g_sign_in_err_desc), errorMessage, errorCode);
                }
            });
        }

    }

    /**
     * Numbers use the locale's grouping, so 12345 shows as "12,345" in an English locale. The
     * badge comes from cachedScore, which is also the object every caller in this class passes.
     * With lamps the answer frames show and the store frame hides. With none the frames hide, and
     * the store frame shows only for a signed-in user.
     */
    public void setDisplayScore(ScoreResponse scoreResponse) {
        this.textViewHeartCount.setText(String.format(Locale.getDefault(), "%,d", scoreResponse.lamp_count));
        this.textViewScore.setText(String.format(Locale.getDefault(), "%,d", scoreResponse.score));
        this.textViewBadge.setText(this.cachedScore.badge);

        if (scoreResponse.lamp_count > 0) {
            this.frame_store.setVisibility(View.GONE);
            this.frame1.setVisibility(View.VISIBLE);
            this.frame2.setVisibility(View.VISIBLE);
            this.frame3.setVisibility(View.VISIBLE);

        } else {
            if (this.loginManager.isUserSignedIn()) {
                this.frame_store.setVisibility(View.VISIBLE);
            }
            this.frame1.setVisibility(View.GONE);
            this.frame2.setVisibility(View.GONE);
            this.frame3.setVisibility(View.GONE);
        }

    }

    public void requestLoginOnsite(GoogleLogin.User user) {
        // Sends the signed-in account's id, email, name and photo URL to the app server, which
        // replies with the token and score.
        var loginRequest = new GoogleLoginRequest(user.getUid(), user.getEmail(), user.getDisplayName(), user.getPhotoUrl());

        var call = this.api.loginWithGoogle(loginRequest);

        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                // به‌روزرسانی UI
                MainActivity.this.hideFullScreenLoading();

                // Success needs a 2xx code and a parsed body. Anything else shows a dialog whose
                // retry repeats this same request for the same user.
                if (response.body() != null && response.isSuccessful()) {
                    MainActivity.this.setLoginSuccessOneServer(user, response.body());

                } else {
                    CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.sign_in_error), MainActivity.this.getString(R.string.error_server_response), MainActivity.this.getString(R.string.retry), () -> MainActivity.this.requestLoginOnsite(user), R.drawable.ic_refresh, MainActivity.this.getString(R.string.exit), () -> MainActivity.this.finish(), R.drawable.ic_cancel2, false, 0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {

                Log.e("LoginError", String.valueOf(t.getMessage()));
                // A network failure gives the same retry or exit choice, with the connection error
                // text.
                CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.sign_in_error), MainActivity.this.getString(R.string.error_server_conn), MainActivity.this.getString(R.string.retry), () -> MainActivity.this.requestLoginOnsite(user), R.drawable.ic_refresh, MainActivity.this.getString(R.string.exit), () -> MainActivity.this.finish(), R.drawable.ic_cancel2, false, 0);
                MainActivity.this.runOnUiThread(() -> MainActivity.this.hideFullScreenLoading());
            }
        });
    }

    private void initBottomSheet() {

        // Builds the sheet once. Each button dismisses the sheet before it opens its target, and a
        // long press shows the button's label as a toast.
        this.bottomSheetDialog = new BottomSheetDialog(this);
        this.bottomSheetView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_sheet, null);
        this.bottomSheetDialog.setContentView(this.bottomSheetView);

        // Opens the app's store page so the user can update when checkUpdateVersion has shown the
        // update layer.
        this.bottomSheetView.findViewById(R.id.btn_update).setOnClickListener(v -> this.utilityMethods.openUrl(this.utilityMethods.getAppLink()));
        this.bottomSheetView.findViewById(R.id.btn_about).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            // About and help open the web view screen with a page URL and a title passed as
            // extras.
            var intentAboutApp = new Intent(this, WebViewActivity.class);
            intentAboutApp.putExtra("url", "https://webapp.example/about-app?from=app");
            intentAboutApp.putExtra("title", this.getString(R.string.about));
            try {
                this.startActivity(intentAboutApp);
            } catch (Exception e) {
                Log.e(TAG, "Error launching about activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        this.bottomSheetView.findViewById(R.id.btn_about).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.about), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_help).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            var intentHelpApp = new Intent(this, WebViewActivity.class);
            intentHelpApp.putExtra("url", "https://webapp.example/help-app?from=app");
            intentHelpApp.putExtra("title", this.getString(R.string.help));
            try {
                this.startActivity(intentHelpApp);
            } catch (Exception e) {
                Log.e(TAG, "Error launching help activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        this.bottomSheetView.findViewById(R.id.btn_help).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.help), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_settings).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            var intentSettings = new Intent(this, SettingsActivity.class);
            try {
                // Opened through a result launcher, so an OK result from settings reapplies the
                // font sizes.
                this.settingsActivityLauncher.launch(intentSettings);
            } catch (Exception e) {
                Log.e(TAG, "Error launching settings activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        this.bottomSheetView.findViewById(R.id.btn_settings).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.settings), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_verse_history).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            this.startActivitySafely(PoemHistoryActivity.class);
        });
        this.bottomSheetView.findViewById(R.id.btn_verse_history).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.poem_history), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_profile).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            try {
                // The profile opens through profileLauncher, whose result can sign the user out,
                // start a sign-in or open the store.
                this.loadProfile();
            } catch (Exception e) {
                Log.e(TAG, "Error launching profile activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        this.bottomSheetView.findViewById(R.id.btn_store).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.store), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_store).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            this.launcherStore();
        });
        this.bottomSheetView.findViewById(R.id.btn_profile).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.profile), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_share).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            this.startActivitySafely(ReferralActivity.class);
        });
        this.bottomSheetView.findViewById(R.id.btn_share).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.share), Toast.LENGTH_LONG).show();
            return true;
        });
        this.bottomSheetView.findViewById(R.id.btn_chat).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            try {
                this.startActivitySafely(PrivateMessageListActivity.class);
            } catch (Exception e) {
                Log.e(TAG, "Error launching spinner activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });

        // Captured here so that updateUnseenCountBadge can reach the badge inside the sheet's
        // layout.
        this.chatBadgeTextView = this.bottomSheetView.findViewById(R.id.chatBadge);

        this.bottomSheetView.findViewById(R.id.btn_chat).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.private_messages), Toast.LENGTH_LONG).show();
            return true;
        });

        this.bottomSheetView.findViewById(R.id.btn_rating).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            this.utilityMethods.gotoRating();
        });

        this.bottomSheetView.findViewById(R.id.btn_rating).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.rate_app), Toast.LENGTH_LONG).show();
            return true;
        });

        this.bottomSheetView.findViewById(R.id.btn_spinner).setOnClickListener(v -> {
            this.bottomSheetDialog.dismiss();
            var intentSpinner = new Intent(this, SpinnerWheelActivity.class);
            try {
                // Opened through spinnerLauncher, so lamps won on the wheel update the counter on
                // return.
                this.spinnerLauncher.launch(intentSpinner);
            } catch (Exception e) {
                Log.e(TAG, "Error launching spinner activity: " + e.getMessage(), e);
                Toast.makeText(this.activityContext, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        this.bottomSheetView.findViewById(R.id.btn_spinner).setOnLongClickListener(v -> {
            Toast.makeText(this.activityContext, this.getString(R.string.spinner_wheel), Toast.LENGTH_LONG).show();
            return true;
        });
    }

    private void showBottomSheet() {
        this.bottomSheetDialog.show();
    }

    private void startActivitySafely(Class<? extends BaseActivity> activityClass) {
        // Any exception while starting the activity is logged and shown as a generic error toast
        // instead of ending the app.
        try {
            var intent = new Intent(this, activityClass);
            this.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error launching activity: " + e.getMessage(), e);
            Toast.makeText(this, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void launchLeaderboard() {
        try {
            var intent = new Intent(this, LeaderboardActivity.class);
            this.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error launching activity: " + e.getMessage(), e);
            Toast.makeText(this, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void animateChange(View icon, View scoreTextView, boolean isIncrease) {
        // انتخاب انیمیشن بر اساس نوع
        Animation anim = AnimationUtils.loadAnimation(this,
                isIncrease ? R.anim.anim_increase : R.anim.anim_decrease);

        // اجرای انیمیشن
        icon.startAnimation(anim);
        scoreTextView.startAnimation(anim);
    }

    private void hideAnsAndOptions() {
        // INVISIBLE keeps the verse texts' layout space while they are hidden. The answer frames
        // use GONE and take no space.
        this.textViewFirstLine.setVisibility(View.INVISIBLE);
        this.textViewPoemtree.setVisibility(View.INVISIBLE);
        this.frame1.setVisibility(View.GONE);
        this.frame2.setVisibility(View.GONE);
        this.frame3.setVisibility(View.GONE);
    }

    /**
     * Loads the next question. The screen is cleared and locked, a transition animation runs, and
     * a verse from the chosen category is fetched. The answer is revealed no sooner than three
     * seconds after the request started. The reveal is posted on mainHandler so onPause can cancel
     * it.
     */
    private void playTransitionAndLoadPoem() {

        if (this.frame_store.getVisibility() == View.VISIBLE) {
            this.frame_store.setVisibility(View.GONE);
        }
        this.moreOptions.setVisibility(View.GONE);
        this.reportVerse.setVisibility(View.GONE);
        // Any timer still running from the previous question stops before the new one is fetched.
        this.stopCountdown();
        this.timer_text.setText("00:00");
        this.soundPlayer.playNewPoem();

        // خالی کردن UI و مخفی‌سازی متن قبل از انیمیشن
        this.hideAnsAndOptions();
        // The options area is made visible again because showManualRandomVersePrompt hides it.
        if (this.optionsLayout != null) {
            // اطمینان از نمایش فریم گزینه‌ها
            this.optionsLayout.setVisibility(View.VISIBLE);
        }
        this.showLoadingVerseState();
        this.textViewFirstLine.setText("");
        this.textViewFirstLine.setVisibility(View.INVISIBLE);
        this.textViewPoemtree.setVisibility(View.INVISIBLE);
        // Stays disabled until the reveal or the error path enables it again, which prevents
        // overlapping loads from repeated taps.
        this.newPoemButton.setEnabled(false);

        this.poemEffect.setVisibility(View.VISIBLE);
        this.poemEffect.playAnimation();
        this.showAnswerAnimation();

        // Start time for the minimum transition length computed when the response arrives.
        long animationStart = System.currentTimeMillis();
        // The category comes from the settings at each load, so a category change applies from the
        // next verse.
        int catId = this.appSettingsManager.getRandomSelectedCatId();
        this.api.getNewVerse(catId).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<VerseChallenge> call, @NonNull Response<VerseChallenge> response) {

                long elapsed = System.currentTimeMillis() - animationStart;
                long minDuration = 3000; // 3 ثانیه
                // For example, a response after 1 200 ms gives a delay of 1 800 ms, and a response
                // after 3 500 ms gives −500, which is posted at once.
                long delay = minDuration - elapsed;
                currentShowPoemRunnable = () -> {


                    // Cleared first, because once the reveal runs there is nothing left for
                    // onPause to cancel.
                    isLoadingPoem = false;


                    // Skips the reveal when onPause cancelled it or the activity is finishing or
                    // destroyed. Only the animations stop and the button is enabled again.
                    if (!cancelShowPoem && !isFinishing() && !isDestroyed()) {
                        if (response.isSuccessful() && response.body() != null) {

                            // The highlights from the last answer are cleared before the new
                            // options go into the same views.
                            MainActivity.this.feedbackHelper.reset();
                            verseChallenge = response.body();


                            String text = verseChallenge.masked_verse;


                            MainActivity.this.textViewFirstLine.setText(text);
                            MainActivity.this.textViewPoemtree.setText(verseChallenge.poem_tree);
                            // The tags hold the option text that submitUserAnswer sends. options
                            // must have at least three entries, or get(2) throws.
                            frame1.setTag(verseChallenge.options.get(0));
                            frame2.setTag(verseChallenge.options.get(1));
                            frame3.setTag(verseChallenge.options.get(2));

                            MainActivity.this.answer1.setText(verseChallenge.options.get(0));
                            MainActivity.this.answer2.setText(verseChallenge.options.get(1));
                            MainActivity.this.answer3.setText(verseChallenge.options.get(2));

                            MainActivity.this.textViewFirstLine.setVisibility(View.VISIBLE);
                            MainActivity.this.textViewPoemtree.setVisibility(View.VISIBLE);

                            if (MainActivity.this.optionsLayout != null)
                                MainActivity.this.optionsLayout.setVisibility(View.VISIBLE);

                            MainActivity.this.frame1.setVisibility(View.VISIBLE);
                            MainActivity.this.frame2.setVisibility(View.VISIBLE);
                            MainActivity.this.frame3.setVisibility(View.VISIBLE);

                            remainingTime = verseChallenge.resp_time;

                            // The server decides whether the player may skip this verse. When it
                            // may not, the button stays disabled until an answer result enables
                            // it.
                            MainActivity.this.newPoemButton.setEnabled(verseChallenge.can_skip_verse);
                            // The timer starts only when the screen is active and no paused
                            // question is pending.
                            if (!isFinishing() && !isDestroyed() && !wasPaused) {
                                startCountdown(remainingTime);
                            }
                        } else {
                            // The button is enabled again on every error so the user can try
                            // another load.
                            MainActivity.this.newPoemButton.setEnabled(true);
                            // 401 offers login(), which goes back to the login dialog when email
                            // credentials were cleared. 429 and other errors offer to run this
                            // whole load again.
                            if (response.code() == 401) {
                                CustomDialogHelper.showCustomErrorDialog(activityContext, 0, getString(R.string.error_auth), getString(R.string.error_auth_des), getString(R.string.login), () -> login(), R.drawable.ic_refresh, getString(R.string.exit), () -> finish(), R.drawable.ic_cancel2, false, 0);
                            } else if (response.code() == 429) {
                                CustomDialogHelper.showCustomErrorDialog(activityContext, 0, MainActivity.this.getString(R.string.error_retrieving_data), MainActivity.this.getString(R.string.error_server_too_many), MainActivity.this.getString(R.string.retry), () -> playTransitionAndLoadPoem(), R.drawable.ic_refresh, MainActivity.this.getString(R.string.cancel), () -> {
                                }, R.drawable.ic_cancel2, true, 0);
                            } else {
                                CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.error_retrieving_data), MainActivity.this.getString(R.string.error_server_response), MainActivity.this.getString(R.string.retry), () -> MainActivity.this.playTransitionAndLoadPoem(), R.drawable.ic_refresh, MainActivity.this.getString(R.string.cancel), () -> {
                                }, R.drawable.ic_cancel2, true, 0);
                            }
                        }
                        // The transition animations stop after both a shown verse and an error.
                        MainActivity.this.poemEffect.setVisibility(View.GONE);
                        MainActivity.this.poemEffect.pauseAnimation();
                        MainActivity.this.hideAnswerAnimation();

                    } else {
                        MainActivity.this.poemEffect.setVisibility(View.GONE);
                        MainActivity.this.poemEffect.pauseAnimation();
                        MainActivity.this.hideAnswerAnimation();
                        MainActivity.this.newPoemButton.setEnabled(true);
                    }
                };
                // The flags are set before posting, so an onPause during the wait sees a pending
                // reveal that it can remove.
                isLoadingPoem = true;
                cancelShowPoem = false;
                if (delay > 0) {
                    mainHandler.postDelayed(currentShowPoemRunnable, delay);
                } else {
                    mainHandler.post(currentShowPoemRunnable);
                }

            }

            @Override
            public void onFailure(@NonNull Call<VerseChallenge> call, @NonNull Throwable t) {

                Log.e("LoginError", String.valueOf(t.getMessage()));
                // A network failure skips the minimum delay and offers retry or exit at once.
                // Unlike the error path above, exit closes the screen.
                CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.error_retrieving_data), MainActivity.this.getString(R.string.error_server_conn), MainActivity.this.getString(R.string.retry), () -> MainActivity.this.playTransitionAndLoadPoem(), R.drawable.ic_refresh, MainActivity.this.getString(R.string.exit), () -> MainActivity.this.finish(), R.drawable.ic_cancel2, false, 0);
                MainActivity.this.newPoemButton.setEnabled(true);
                MainActivity.this.hideFullScreenLoading();
                MainActivity.this.poemEffect.setVisibility(View.GONE);
                MainActivity.this.poemEffect.pauseAnimation();
                MainActivity.this.hideAnswerAnimation();
            }
        });
    }

    public void setFontSize() {
        // Every size is based on the saved verse size. For example, 20 gives 20 sp for the verse,
        // 17 sp for the poem tree and 18 sp for each option.
        var fontSize = this.appSettingsManager.getVerseFontSize();
        this.textViewFirstLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        this.textViewPoemtree.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize - 3));
        this.answer1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize - 2));
        this.answer2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize - 2));
        this.answer3.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize - 2));
    }

    private void checkAndEnableNewVerseBtn() {
        // Enables the new verse button only when lamps remain. It never disables it, so a button
        // that was already enabled stays enabled.
        if (this.cachedScore != null) {
            if (this.cachedScore.lamp_count > 0) {
                this.newPoemButton.setEnabled(true);
            }
        }

    }

    public void loadProfile() {
        var i = new Intent(this, ProfileActivity.class);
        // Launched through profileLauncher, whose result handling runs the logout, sign-in and
        // store commands.
        this.profileLauncher.launch(i);
    }

    /**
     * Fetches the score and replaces cachedScore with the result. When loadNewVerse is true, a
     * verse is loaded only after the new score is stored, so the lamp check uses fresh data. 401
     * offers login(). Other errors offer a retry with the same flag, or exit.
     */
    public void updateScore(boolean loadNewVerse) {

        OnlineScoreManager.ScoreCallback callback = new OnlineScoreManager.ScoreCallback() {
            @Override
            public void onSuccess(ScoreResponse score) {
                MainActivity.this.cachedScore = score;
                MyApplication.getInstance().setIsPremiumUser(score.is_premium);
                MyApplication.getInstance().setPremiumDueDate(score.premium_due_date);

                MainActivity.this.setDisplayScore(MainActivity.this.cachedScore);

                // The verse load and the lamp icon update are posted to the UI thread after the
                // counters are redrawn.
                MainActivity.this.runOnUiThread(() -> {
                    if (loadNewVerse) {
                        MainActivity.this.loadNewVerse();
                    }
                    MainActivity.this.checkBeyTasStatus();
                });
            }

            @Override
            public void onError(String message, int code) {
                if (code == 401) {
                    CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.error_auth), message, MainActivity.this.getString(R.string.login), () -> MainActivity.this.login(), R.drawable.ic_refresh, MainActivity.this.getString(R.string.exit), () -> MainActivity.this.finish(), R.drawable.ic_cancel2, false, 0);
                } else {
                    CustomDialogHelper.showCustomErrorDialog(MainActivity.this.activityContext, 0, MainActivity.this.getString(R.string.error_retrieving_data), message, MainActivity.this.getString(R.string.retry), () -> MainActivity.this.updateScore(loadNewVerse), R.drawable.ic_refresh, MainActivity.this.getString(R.string.exit), () -> MainActivity.this.finish(), R.drawable.ic_cancel2, false, 0);
                }
                Log.d("updateScore", "onError: " + message);
            }
        };
        this.scoreManager.getScore(callback);
    }

    /**
     * Picks one of three start paths. Without a signed-in account, the tasks are queued and
     * login() runs. With an account but no app token, the tasks are queued and only the server
     * login runs. With both, the score is fetched directly. The queued tasks, a verse or the
     * prompt followed by the permission request, run in setLoginSuccessOneServer.
     */
    void definOnlineMode() {
        var isAutoLoadOnStart = this.appSettingsManager.getAutoLoadRandomVerseOnStart();

        if (!this.loginManager.isUserSignedIn()) {

            if (isAutoLoadOnStart) {
                Log.i(TAG, "definOnlineMode: isUserSignedIn");
                PostLoginTaskManager.add(() -> this.loadNewVerse());
            } else {
                Log.i(TAG, "definOnlineMode: NotLogin");
                PostLoginTaskManager.add(() -> this.showManualRandomVersePrompt());
            }
            PostLoginTaskManager.add(() -> this.requestNotificationPermission());

            this.login();
            return;
        }
        if (this.tokenManager.getToken() == null || this.tokenManager.getToken().isEmpty()) {

            if (isAutoLoadOnStart) {
                PostLoginTaskManager.add(() -> this.loadNewVerse());
            } else {
                PostLoginTaskManager.add(() -> this.showManualRandomVersePrompt());
            }
            PostLoginTaskManager.add(() -> this.requestNotificationPermission());
            this.requestLoginOnsite(this.loginManager.getCurrentUser());
            return;
        }
        this.badgeIcon.setVisibility(View.VISIBLE);
        this.textViewBadge.setVisibility(View.VISIBLE);
        // Passing the auto-load setting makes the verse load after the score arrives, so
        // lamp_count is up to date when loadNewVerse checks it.
        this.updateScore(isAutoLoadOnStart);
        if (!isAutoLoadOnStart) {
            this.showManualRandomVersePrompt();
        }
        this.hideFullScreenLoading();
        this.fetchUnseenForumCount();
        this.requestNotificationPermission();
    }

    private void checkBeyTasStatus() {
        // بعد از گرفتن مقدار cachedScore
        if (this.cachedScore.lamp_count > 0) {
            // cachedScore must already hold the server value, so this runs after updateScore or an
            // answer has replaced or updated it.
            this.setActiveBeyTas();
        } else {
            this.setDisableBeyTas();
        }
    }

    /**
     * Does nothing without a token, because the request needs an authenticated user. Only a 2xx
     * reply with status true shows a count. For example, 7 shows "7" and 150 shows "99+". Zero, an
     * error or a network failure hides the badge.
     */
    private void fetchUnseenForumCount() {
        // اگر کاربر لاگین نیست، کاری نکن
        if (this.tokenManager == null || this.tokenManager.getToken() == null ||
                this.tokenManager.getToken().isEmpty()) {
            return;
        }

        var forumBadge = (TextView) this.findViewById(R.id.forumBadge);
        if (forumBadge == null) return;

        this.api.getForumUnseenCount().enqueue(new Callback<UnseenForumResponse>() {
            @Override
            public void onResponse(Call<UnseenForumResponse> call, Response<UnseenForumResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().status) {
                    var count = response.body().unseen_count;
                    if (count > 0) {
                        forumBadge.setText(count > 99 ? "99+" : String.valueOf(count));
                        forumBadge.setVisibility(View.VISIBLE);
                    } else {
                        forumBadge.setVisibility(View.GONE);
                    }
                } else {
                    forumBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<UnseenForumResponse> call, Throwable t) {
                forumBadge.setVisibility(View.GONE);
            }
        });
    }

    private void markForumSeen(TextView forumBadge) {
        // The badge hides before the token check, so it disappears even when no request is sent.
        // The server's reply is ignored in both callbacks.
        forumBadge.setVisibility(View.GONE);
        if (this.tokenManager == null || this.tokenManager.getToken() == null ||
                this.tokenManager.getToken().isEmpty()) {
            return;
        }

        this.api.markForumSeen().enqueue(new Callback<MarkForumSeenResponse>() {
            @Override
            public void onResponse(Call<MarkForumSeenResponse> call, Response<MarkForumSeenResponse> response) {
                // no-op
            }

            @Override
            public void onFailure(Call<MarkForumSeenResponse> call, Throwable t) {
                // no-op
            }
        });
    }

    private void setDisableBeyTas() {
        // Out of lamps: the counter reads 0 and the icon switches to the warning image and color.
        this.textViewHeartCount.setText("0");
        this.lampIcon.setImageResource(R.drawable.heart_circle_exclamation);
        this.lampIcon.setColorFilter(ContextCompat.getColor(this, R.color.secondaryVariantColor));

    }

    private void setActiveBeyTas() {
        // Restores the normal lamp icon and color. The counter text is left to setDisplayScore.
        this.lampIcon.setImageResource(R.drawable.heart_pulse);
        this.lampIcon.setColorFilter(ContextCompat.getColor(this, R.color.primaryVariantColor));

    }

    private void loadStep1() {
        // Copies the bundled database in the background behind a progress dialog only when it is
        // absent, then continues to loadStep2. A copy failure shows only a toast, and the startup
        // chain does not continue.
        if (!DatabaseCopier.isExist(this.activityContext, "poems.s3db")) {
            new CustomProgressDialog.Builder(this, new CustomProgressDialog.BackgroundTaskListener() {
                @Override
                public Object doInBackground() throws Exception {
                    DatabaseCopier.copyIfNeeded(MainActivity.this.activityContext, "poems.s3db");
                    return "عملیات با موفقیت انجام شد";
                }

                @Override
                public void onSuccess(Object result) {
                    MainActivity.this.loadStep2();
                }

                @Override
                public void onFailed(String errorMessage) {
                    Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }).setTitle("در حال آماده‌سازی").setMessage("داده‌ها در حال بارگذاری هستند...").setIcon(R.drawable.clock_circle_svgrepo_com).build().show();
        } else {
            this.loadStep2();
        }
    }

    private void showAnswerAnimation() {
        this.poemEffectAnswer.setVisibility(View.VISIBLE);

        // The animation file is set again on each call, so the answer overlay always restarts from
        // the transition animation.
        this.poemEffectAnswer.setAnimation("poem_transition4.json");
        this.poemEffectAnswer.playAnimation();
    }

    private void hideAnswerAnimation() {
        this.poemEffectAnswer.setVisibility(View.GONE);
        this.poemEffectAnswer.pauseAnimation();

    }

    private void hideVerseAndAnswerAnimation() {
        // Used when no lamps remain, to clear both overlays before the out-of-lamps dialog.
        this.poemEffect.setVisibility(View.GONE);
        this.poemEffectAnswer.setVisibility(View.GONE);
        this.poemEffectAnswer.pauseAnimation();
        this.poemEffectAnswer.pauseAnimation();
    }

    /**
     * Plays the new-badge animation and, when it ends, fades it out, shows the option highlights
     * and either schedules the next verse or hides the answer overlay. The listeners are cleared
     * first because the same view serves every answer, so without that, earlier answers' listeners
     * would fire again.
     */
    private void playNewBadgeAnimation(String userAnswer, String correctAnswer) {
        this.newBadgeEffect.setAnimation("new_badge.json");
        this.newBadgeEffect.setVisibility(View.VISIBLE);
        this.newBadgeEffect.playAnimation();

        this.newBadgeEffect.removeAllAnimatorListeners();
        this.newBadgeEffect.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade takes 600 ms. Alpha is reset to 1 once the view is hidden, so the next
                // animation starts fully opaque.
                MainActivity.this.newBadgeEffect.animate().alpha(0f).setDuration(600).withEndAction(() -> {
                    MainActivity.this.newBadgeEffect.setVisibility(View.GONE);
                    MainActivity.this.newBadgeEffect.setAlpha(1f);
                });
                MainActivity.this.feedbackHelper.showFeedback(userAnswer, correctAnswer);
                if (MainActivity.this.appSettingsManager.getAutoLoadRandomVerseAfterAnswer()) {
                    MainActivity.this.scheduleAutoLoadAfterAnswerIfEnabled();
                } else {
                    MainActivity.this.hideAnswerAnimation();
                }

            }
        });
    }

    private void playCorrectAnimation(String userAnswer, String correctAnswer) {
        // Same flow as playNewBadgeAnimation with the checked animation, used for a correct answer
        // that kept the same badge.
        this.newBadgeEffect.setAnimation("checked.json");
        this.newBadgeEffect.setVisibility(View.VISIBLE);
        this.newBadgeEffect.playAnimation();

        this.newBadgeEffect.removeAllAnimatorListeners();
        this.newBadgeEffect.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity.this.newBadgeEffect.animate().alpha(0f).setDuration(600).withEndAction(() -> {
                    MainActivity.this.newBadgeEffect.setVisibility(View.GONE);
                    MainActivity.this.newBadgeEffect.setAlpha(1f);
                });
                MainActivity.this.feedbackHelper.showFeedback(userAnswer, correctAnswer);
                if (MainActivity.this.appSettingsManager.getAutoLoadRandomVerseAfterAnswer()) {
                    MainActivity.this.scheduleAutoLoadAfterAnswerIfEnabled();
                } else {
                    MainActivity.this.hideAnswerAnimation();
                }
            }
        });
    }

    private void playIncorrectAnimation(String userAnswer, String correctAnswer) {
        // Same flow with the fail animation, used for a wrong answer or a timeout.
        this.newBadgeEffect.setAnimation("fail.json");
        this.newBadgeEffect.setVisibility(View.VISIBLE);
        this.newBadgeEffect.playAnimation();

        this.newBadgeEffect.removeAllAnimatorListeners();
        this.newBadgeEffect.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity.this.newBadgeEffect.animate().alpha(0f).setDuration(600).withEndAction(() -> {
                    MainActivity.this.newBadgeEffect.setVisibility(View.GONE);
                    MainActivity.this.newBadgeEffect.setAlpha(1f);
                });
                MainActivity.this.feedbackHelper.showFeedback(userAnswer, correctAnswer);
                if (MainActivity.this.appSettingsManager.getAutoLoadRandomVerseAfterAnswer()) {
                    MainActivity.this.scheduleAutoLoadAfterAnswerIfEnabled();
                } else {
                    MainActivity.this.hideAnswerAnimation();
                }
            }
        });
    }

    private void loadStep2() {
        // A signed-in account goes straight to definOnlineMode. Otherwise the login dialog runs it
        // once the user picks a method.
        if (!this.loginManager.isUserSignedIn()) {
            showAppLoginDialog(this.activityContext, () -> {
                        this.definOnlineMode();
                    }
            );
        } else {
            this.definOnlineMode();
        }
    }

    /**
     * Sends the answer and shows the result. Frames and the new verse button stay locked until the
     * server replies. On success the full verse is shown with the answer in bold, the sound and
     * animation match the result, the earned score pops up and cachedScore takes the new values.
     */
    private void submitUserAnswer(View view) {

        this.stopCountdown();

        // A null view means the timer ran out, and "-" is sent as the answer.
        var answer = view != null ? view.getTag().toString() : "-";
        this.frame1.setEnabled(false);
        this.frame2.setEnabled(false);
        this.frame3.setEnabled(false);
        this.newPoemButton.setEnabled(false);
        this.frame_store.setVisibility(View.GONE);
        this.soundPlayer.stop();
        this.showAnswerAnimation();

        OnlineScoreManager.AnswerCallback callback = new OnlineScoreManager.AnswerCallback() {
            @Override
            public void onSuccess(CheckAnswerResponse response) {
                // Same object as cachedScore. The badge comparison below must run before
                // updateCachedScore changes its fields.
                final ScoreResponse oldSource = MainActivity.this.cachedScore;
                MyApplication.getInstance().setIsPremiumUser(response.is_premium);
                MyApplication.getInstance().setPremiumDueDate(response.premium_due_date);

                if (MainActivity.this.verseChallenge != null &&
                        MainActivity.this.verseChallenge.masked_verse != null &&
                        response.correct_answer != null) {

                    String correctAnswer = response.correct_answer;

                    // A multi-part answer is split on "-", and each trimmed part fills the next
                    // "…". For example, "a … b … c" with "x - y" becomes "a <b>x</b> b <b>y</b>
                    // c". Extra parts are dropped, and any "…" left without a part stays as it is.
                    String[] parts = correctAnswer.split("-");
                    String masked = MainActivity.this.verseChallenge.masked_verse;
                    for (String part : parts) {
                        masked = masked.replaceFirst("…", "<b>" + part.trim() + "</b>");
                    }
                    // HTML ignores plain newlines, so they become <br> to keep the verse's line
                    // breaks.
                    masked = masked.replace("\n", "<br>");

                    Spanned spannedText = HtmlCompat.fromHtml(masked, HtmlCompat.FROM_HTML_MODE_LEGACY);
                    MainActivity.this.textViewFirstLine.setText(spannedText);
                    MainActivity.this.moreOptions.setVisibility(View.VISIBLE);
                    MainActivity.this.reportVerse.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "onSuccess: " + response.toString());

                if (response.status) {
                    MainActivity.this.soundPlayer.playCorrectAnswer();
                    // A different badge after a correct answer plays the new-badge animation
                    // instead of the plain check.
                    if (!Objects.equals(oldSource.badge, response.badge)) {
                        MainActivity.this.playNewBadgeAnimation(answer, response.correct_answer);
                    } else {
                        MainActivity.this.playCorrectAnimation(answer, response.correct_answer);
                    }
                } else {
                    MainActivity.this.soundPlayer.playWrongAnswer();
                    // ناموفق
                    MainActivity.this.playIncorrectAnimation(answer, response.correct_answer);
                }

                // خواندن امتیاز از پاسخ
                MainActivity.this.showScorePopup(response.earned_score);
                // Writes the server's score into cachedScore and redraws. With lamps left this
                // makes the answer frames visible again, though they stay disabled until the next
                // verse.
                MainActivity.this.updateCachedScore(response.score, response.lamp_count, response.badge, response.mask_count, response.is_premium, response.premium_due_date);
                MainActivity.this.checkBeyTasStatus();
                MainActivity.this.newPoemButton.setEnabled(true);

                // The counter animates up for a correct answer and down for a wrong one.
                MainActivity.this.animateChange(MainActivity.this.scoreIcon, MainActivity.this.textViewScore, response.status);
            }

            @Override
            public void onError(String message, int code) {
                // On error the answer frames stay disabled. Only the new verse button and the
                // overlay are restored.
                Toast.makeText(MainActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                MainActivity.this.newPoemButton.setEnabled(true);
                MainActivity.this.hideAnswerAnimation();
            }
        };

        // verseChallenge must be set here. The tick count is encoded before it is sent.
        this.scoreManager.checkAnswer(callback, this.verseChallenge.verse_id, this.verseChallenge.challenge_id, answer, this.encodeElapsedSeconds(this.elapsedSeconds));

    }

    private void disableVerse() {

        this.textViewFirstLine.setText(R.string.need_to_lamp);
        this.feedbackHelper.reset();
        this.textViewPoemtree.setText("...");
        this.textViewBadge.setText("...");

        this.disableAnswers();
        this.answer1.setText("...");
        this.answer2.setText("...");
        this.answer3.setText("...");
        this.timer_text.setText("00:00");

        if (this.loginManager.isUserSignedIn()) {
            this.frame_store.setVisibility(View.VISIBLE);
        }
    }

    private void disableAnswers() {
        // Changes only whether the frames are enabled. Their visibility is left as it is.
        this.frame1.setEnabled(false);
        this.frame2.setEnabled(false);
        this.frame3.setEnabled(false);

    }

    private void showLoadingVerseState() {
        // Clears and hides the options while a verse loads, so no tag or text from the last
        // question can be clicked.
        this.frame1.setVisibility(View.GONE);
        this.frame2.setVisibility(View.GONE);
        this.frame3.setVisibility(View.GONE);
        this.frame1.setEnabled(false);
        this.frame2.setEnabled(false);
        this.frame3.setEnabled(false);
        this.answer1.setText("");
        this.answer2.setText("");
        this.answer3.setText("");
        this.frame_store.setVisibility(View.GONE);
    }

    private void ShowVerse() {
        this.textViewFirstLine.setVisibility(View.VISIBLE);
        this.textViewPoemtree.setVisibility(View.VISIBLE);
    }

    public void showScorePopup(int score) {
        // Floats the earned score over the screen. For example, 5 shows "+5" in green, and 0 shows
        // "0" and −3 shows "-3" in red. The text is added to the content FrameLayout, shrinks from
        // full to half size while it fades over 1 500 ms, and is then removed.
        TextView popup = new TextView(this);
        popup.setTextSize(100);

        if (score > 0) {
            popup.setText(String.format(Locale.getDefault(), "+%d", score));
            popup.setTextColor(this.getColor(R.color.correctGreen)); // سبز برای مثبت
        } else {
            popup.setText(String.valueOf(score));
            popup.setTextColor(this.getColor(R.color.errorColor)); // قرمز برای منفی
        }

        popup.setGravity(Gravity.CENTER);

        var params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        var rootView = (FrameLayout) this.findViewById(android.R.id.content);
        rootView.addView(popup, params);

        var scaleX = ObjectAnimator.ofFloat(popup, "scaleX", 1f, 0.5f);
        var scaleY = ObjectAnimator.ofFloat(popup, "scaleY", 1f, 0.5f);
        var alpha = ObjectAnimator.ofFloat(popup, "alpha", 1f, 0f);

        var animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(1500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view when the animation ends keeps popups from piling up in the
                // content layout after many answers.
                rootView.removeView(popup);
            }
        });

        animatorSet.start();
    }

    public void launcherStore() {
        try {
            var intentStore = new Intent(this, LampStoreActivity.class);
            // Launched through lampStoreLauncher so that a purchase updates the cached score on
            // return.
            this.lampStoreLauncher.launch(intentStore);
        } catch (Exception e) {
            Log.e(TAG, "Error launching store activity: " + e.getMessage(), e);
            Toast.makeText(this, this.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadNewVerse() {
        // Zero or fewer lamps opens the out-of-lamps dialog instead of starting a fetch.
        if (this.cachedScore.lamp_count <= 0) {
            this.requireNewLife();
            return;
        }
        this.playTransitionAndLoadPoem();
    }


    private void requireNewLife() {
        // Shows the empty verse state and a dialog. The buy button opens the store, and cancel
        // only closes the dialog.
        this.soundPlayer.playNoLifeLeft();
        this.disableVerse();
        this.hideVerseAndAnswerAnimation();
        this.ShowVerse();

        var buttons = Arrays.asList(new CustomDialogHelper.DialogButton(getString(R.string.buy_life_button), R.drawable.ic_cart_plus, 24, R.drawable.bg_dialog_button, this.getColor(R.color.btnTextColor), this::launcherStore), new CustomDialogHelper.DialogButton(getString(R.string.cancel_button), R.drawable.ic_cancel, 24, R.drawable.bg_dialog_button_cancel, this.getColor(R.color.btnCancelTextColor), () -> {
        }));

        CustomDialogHelper.show(this, R.drawable.heart_pulse, getString(R.string.out_of_life_message), getString(R.string.out_of_life_title), buttons, true, 0);

    }

    private void scheduleAutoLoadAfterAnswerIfEnabled() {
        // The setting is checked both when scheduling and when the delay ends. Turning it off
        // during the 1 s wait skips the load, though the answer overlay is still hidden.
        if (!this.appSettingsManager.getAutoLoadRandomVerseAfterAnswer()) {
            return;
        }

        // Any reload still pending from an earlier answer is removed, so only the latest one runs.
        if (this.autoLoadRunnable != null) {
            this.autoLoadHandler.removeCallbacks(this.autoLoadRunnable);
        }

        this.autoLoadRunnable = () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            this.hideAnswerAnimation();
            if (this.appSettingsManager.getAutoLoadRandomVerseAfterAnswer()) {
                this.loadNewVerse();
            }
        };

        this.autoLoadHandler.postDelayed(this.autoLoadRunnable, AUTO_LOAD_AFTER_ANSWER_DELAY_MS);
    }

    void resetPasswordVerify(String to, String code) {
        // Checks the reset code. A 200 reply shows the new password from the server in the copy
        // area and reopens the login dialog. Any other 2xx reply counts as an unexpected error.
        // 429 gets the too-many-requests text, and other errors use the server's message.
        this.showFullScreenLoading(this.getString(R.string.loading));
        var myReq = new EmailLoginRequest.ResetPasswordVerifyRequest(to, code);
        this.api.resetPasswordVerify(myReq).enqueue(new Callback<>() {

            @Override
            public void onResponse(@NonNull Call<LoginResponse.ResetPassword> call, @NonNull Response<LoginResponse.ResetPassword> response) {

                MainActivity.this.hideFullScreenLoading();
                if (response.body() != null && response.isSuccessful()) {
                    if (response.code() == 200) {
                        var msg = response.body().message;
                        Toast.makeText(MainActivity.this.activityContext, msg, Toast.LENGTH_SHORT).show();

                        MainActivity.this.hideAllLoginObj();

                        MainActivity.this.loginDialogView.findViewById(R.id.copy_code_area).setVisibility(View.VISIBLE);
                        ((TextView) MainActivity.this.loginDialogView.findViewById(R.id.new_pass)).setText(response.body().new_pass);
                        MainActivity.this.loginDialog.show();

                    } else {
                        MainActivity.this.setLoginWithEmailError(MainActivity.this.getString(R.string.unexpected_error), response.code());
                    }
                } else {
                    String errorMsg;
                    if (response.code() == 429) {
                        errorMsg = MainActivity.this.getString(R.string.error_server_too_many);
                    } else {
                        errorMsg = UtilityMethods.getErrorMsgFromResponse(response, MainActivity.this.activityContext);
                    }
                    MainActivity.this.setLoginWithEmailError(errorMsg, response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse.ResetPassword> call, @NonNull Throwable throwable) {
                // A network failure goes through the email error path, which shows a toast and
                // reopens the login dialog.
                MainActivity.this.setLoginWithEmailError(MainActivity.this.getString(R.string.error_server_conn), 0);
            }
        });
    }

    public void resetPassword(String to) {
        // Asks the server to reset the password for an email or mobile number. A mobile reply
        // shows the code field and the verify button. Any other type just reopens the dialog.
        // Error codes 500, 503 and 429 get fixed texts, and other errors use the server's message.
        // All of them go through setGoogleLoginError, which shows a retry dialog.
        this.showFullScreenLoading(this.getString(R.string.loading));
        var myReq = new EmailLoginRequest.ResetPasswordRequest(to);
        this.api.resetPassword(myReq).enqueue(new Callback<>() {

            @Override
            public void onResponse(@NonNull Call<LoginResponse.ResetPassword> call, @NonNull Response<LoginResponse.ResetPassword> response) {

                MainActivity.this.hideFullScreenLoading();
                if (response.body() != null && response.isSuccessful()) {
                    if (response.code() == 200) {
                        var msg = response.body().message;
                        Toast.makeText(MainActivity.this.activityContext, msg, Toast.LENGTH_SHORT).show();
                        if (response.body().type.equals("mobile")) {
                            MainActivity.this.hideAllLoginObj();

                            MainActivity.this.loginDialogView.findViewById(R.id.btnSelectCheckOTP).setVisibility(View.VISIBLE);
                            MainActivity.this.loginDialogView.findViewById(R.id.otp_code).setVisibility(View.VISIBLE);
                            MainActivity.this.loginDialogView.findViewById(R.id.otp_code).requestFocus();
                        }

                        MainActivity.this.loginDialog.show();
                    } else {
                        MainActivity.this.setGoogleLoginError(MainActivity.this.getString(R.string.unexpected_error), "", response.code());
                    }
                } else {
                    if (response.code() == 500) {
                        MainActivity.this.setGoogleLoginError("ارسال ایمیل با خطا مواجه شد. لطفاً کمی بعد دوباره سعی کنید.", "", response.code());
                    } else if (response.code() == 503) {
                        MainActivity.this.setGoogleLoginError("در حال حاضر به دلیل مشکلات زیر ساختی امکان بازیابی رمز عبور وجود ندارد.", "", response.code());
                    } else if (response.code() == 429) {
                        MainActivity.this.setGoogleLoginError(MainActivity.this.getString(R.string.error_server_too_many), "", response.code());
                    } else {
                        var errorMsg = UtilityMethods.getErrorMsgFromResponse(response, MainActivity.this.activityContext);
                        MainActivity.this.setGoogleLoginError(errorMsg, "", response.code());
                    }


                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse.ResetPassword> call, @NonNull Throwable throwable) {
                MainActivity.this.setLoginWithEmailError(MainActivity.this.getString(R.string.error_server_conn), 0);
            }
        });

    }

    private void hideAllLoginObj() {
        // Hides every control in the login dialog. Callers then show only what the current tab or
        // step needs.
        if (this.loginDialogView != null) {
            this.loginDialogView.findViewById(R.id.btnSelectGoogleLogin).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.btnSelectUserLogin).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.btnSelectSignup).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.btnResetPass).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.login_email).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.login_full_name).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.ref_code).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.login_pass).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.login_repeat_pass).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.btnSelectCheckOTP).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.otp_code).setVisibility(View.GONE);
            this.loginDialogView.findViewById(R.id.copy_code_area).setVisibility(View.GONE);
        }
    }

    public void showAppLoginDialog(Context context, Runnable callback) {

        // A new map drops any credentials entered before, so login() finds it empty until a button
        // in this dialog fills it.
        this.loginObj = new ArrayMap<>();
        // إذا لم يتم إنشاء الحوار من قبل، قم بإنشائه
        if (this.loginDialog == null) {
            // Runs only after dismissLoginDlg has set loginDialog to null. The new view then
            // replaces the one whose controls are looked up below.
            this.loginDialogView =
                    LayoutInflater.from(this).inflate(R.layout.dialog_first_login, null);
            this.loginDialog =
                    new AlertDialog.Builder(this)
                            .setView(this.loginDialogView)
                            .setCancelable(false) // لا يمكن إغلاق الحوار بالنقر خارجه
                            .create();

        }

        Button loginGoogle = this.loginDialogView.findViewById(R.id.btnSelectGoogleLogin);
        Button loginUser = this.loginDialogView.findViewById(R.id.btnSelectUserLogin);
        Button loginSignUp = this.loginDialogView.findViewById(R.id.btnSelectSignup);
        Button loginResetPass = this.loginDialogView.findViewById(R.id.btnResetPass);
        Button myPassCopy = this.loginDialogView.findViewById(R.id.btnSelectPassCopy);
        Button verifyCode = this.loginDialogView.findViewById(R.id.btnSelectCheckOTP);
        ImageButton exitBtn = this.loginDialogView.findViewById(R.id.imgCloseButton);
        EditText email = this.loginDialogView.findViewById(R.id.login_email);
        EditText fullName = this.loginDialogView.findViewById(R.id.login_full_name);
        EditText refCode = this.loginDialogView.findViewById(R.id.ref_code);
        EditText passWord = this.loginDialogView.findViewById(R.id.login_pass);
        EditText repeatPass = this.loginDialogView.findViewById(R.id.login_repeat_pass);
        EditText otpCode = this.loginDialogView.findViewById(R.id.otp_code);
        TextView myNewPass = this.loginDialogView.findViewById(R.id.new_pass);

        // Tab layout
        var loginTab = this.loginDialogView.<TabLayout>findViewById(R.id.tabs);
        // Tab 0 shows email login with the Google option, tab 1 shows signup with name, repeated
        // password and referral code, and tab 2 shows password reset.
        loginTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MainActivity.this.hideAllLoginObj();
                switch (tab.getPosition()) {
                    case 0:
                        email.setVisibility(View.VISIBLE);
                        passWord.setVisibility(View.VISIBLE);
                        loginGoogle.setVisibility(View.VISIBLE);
                        loginUser.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        break;
                    case 1:
                        email.setVisibility(View.VISIBLE);
                        passWord.setVisibility(View.VISIBLE);
                        fullName.setVisibility(View.VISIBLE);
                        passWord.setVisibility(View.VISIBLE);
                        repeatPass.setVisibility(View.VISIBLE);
                        refCode.setVisibility(View.VISIBLE);
                        loginSignUp.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        break;
                    case 2:
                        email.setVisibility(View.VISIBLE);
                        loginResetPass.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        verifyCode.setOnClickListener(v -> {

            String emailAddr = email.getText().toString();

            // The field takes either an email address or a mobile number. Anything that is neither
            // is refused before the code is checked.
            if (!ContactValidator.isEmail(emailAddr) &&
                    !ContactValidator.isMobile(emailAddr)
            ) {
                Toast.makeText(v.getContext(), "آدرس ایمیل یا شماره همراه نادرست است!", Toast.LENGTH_LONG).show();
                return;
            }
            // التحقق من صحة رمز التحقق

            String otp = otpCode.getText().toString().trim();

            // The OTP must be a six-digit number from 100000 to 999999. Other lengths and
            // non-digit input are refused before parseInt, which would throw on them.
            if (
                    otp.isEmpty()
                            || otp.length() != 6 || !TextUtils.isDigitsOnly(otp)
                            || (Integer.parseInt(otp) < 100000 || Integer.parseInt(otp) > 999999)
            ) {
                Toast.makeText(v.getContext(), "کد یکبار مصرف نادرست است!", Toast.LENGTH_LONG).show();
            } else {
                // إذا كان صحيحًا، أغلق الحوار

                this.loginDialog.hide();
                // hide keeps the dialog instance, so resetPasswordVerify can show it again with
                // the new password.
                this.resetPasswordVerify(emailAddr, otp);
            }

        });
        // copy new pass
        myPassCopy.setOnClickListener(v -> UtilityMethods.copyText(myNewPass.getText().toString(), v.getContext()));

        // Reset pass
        loginResetPass.setOnClickListener(v -> {
            // Reset only needs a valid email or mobile number. The dialog is hidden while the
            // server handles the request.
            String emailAddr = email.getText().toString();

            if (!ContactValidator.isEmail(emailAddr) &&
                    !ContactValidator.isMobile(emailAddr)) {
                Toast.makeText(this, "آدرس ایمیل یا شماره همراه نادرست است!", Toast.LENGTH_LONG).show();
            } else {

                this.loginDialog.hide();
                this.resetPassword(emailAddr);
            }
        });


        // SignUp
        loginSignUp.setOnClickListener(v -> {
            // The values are stored before validation, so loginObj holds the latest input even
            // when a check fails. The checks are a valid contact, a trimmed name of at least 2
            // characters, a password of at least 6 characters and a matching repeat. For example,
            // "ab" passes the name check and "a " fails it.
            this.loginObj.put("email", email.getText().toString());
            this.loginObj.put("pass", passWord.getText().toString());
            this.loginObj.put("repeat_pass", repeatPass.getText().toString());
            this.loginObj.put("full_name", fullName.getText().toString());
            this.loginObj.put("ref_Code", refCode.getText().toString());
            String emailAddr = email.getText().toString();

            if (!ContactValidator.isEmail(emailAddr) &&
                    !ContactValidator.isMobile(emailAddr)
            ) {
                Toast.makeText(this, "آدرس ایمیل یا شماره همراه نادرست است!", Toast.LENGTH_LONG).show();
            } else if (fullName.getText().toString().trim().length() < 2) {
                Toast.makeText(this, "نام را به درستی وارد کنید!", Toast.LENGTH_LONG).show();

            } else if (passWord.getText().toString().length() < 6) {
                Toast.makeText(this, "رمز عبور نباید کمتر از 6 کاراکتر باشد!", Toast.LENGTH_LONG).show();

            } else if (!passWord.getText().toString().equals(repeatPass.getText().toString())) {
                Toast.makeText(this, "رمزهای عبور با همدیگر مطابقت ندارند!", Toast.LENGTH_LONG).show();
            } else {

                this.loginDialog.hide();
                this.appLoginContinue("signup_email", callback);
            }
        });

        // login
        loginUser.setOnClickListener(v -> {
            // Login applies the same contact check and the same 6-character minimum for the
            // password as signup.
            this.loginObj.put("email", email.getText().toString());
            this.loginObj.put("pass", passWord.getText().toString());
            String emailAddr = email.getText().toString();
            if (!ContactValidator.isEmail(emailAddr) &&
                    !ContactValidator.isMobile(emailAddr)
            ) {
                Toast.makeText(this, "آدرس ایمیل یا شماره همراه نادرست است!", Toast.LENGTH_LONG).show();
            } else if (passWord.getText().toString().length() < 6) {
                Toast.makeText(this, "رمز عبور نباید کمتر از 6 کاراکتر باشد!", Toast.LENGTH_LONG).show();
            } else {
                this.loginDialog.hide();
                this.appLoginContinue("login_email", callback);
            }
        });

        // login google
        loginGoogle.setOnClickListener(v -> {
            // Google login needs no fields. The account picker supplies the identity when login()
            // runs.
            this.loginDialog.hide();
            this.appLoginContinue("login_google", callback);
        });

        exitBtn.setOnClickListener(v -> {
            // Closing the dialog ends the screen, because the game cannot go on without a login.
            this.dismissLoginDlg();
            this.finish();
        });

        // prepare dialog and show
        this.isSetLoginDialog = true;
        // Starts on the login tab's layout and selects tab 0, so the controls shown match the tab.
        this.hideAllLoginObj();
        email.setVisibility(View.VISIBLE);
        passWord.setVisibility(View.VISIBLE);
        loginGoogle.setVisibility(View.VISIBLE);
        loginUser.setVisibility(View.VISIBLE);
        Objects.requireNonNull(loginTab.getTabAt(0)).select();
        this.loginDialog.show();
        email.requestFocus();
    }

    private void dismissLoginDlg() {
        // Setting the dialog to null makes the next showAppLoginDialog build a new one, and
        // clearing the flag sends later errors through loadStep2.
        if (this.loginDialog != null) {
            this.loginDialog.dismiss();
            this.loginDialog = null;
            this.isSetLoginDialog = false;
        }
    }

    public void appLoginContinue(String which, Runnable callback) {

        // Records the chosen method for login() and marks the dialog as shown in the settings
        // before running the callback, which is login or definOnlineMode.
        this.loginAction = which;

        this.appSettingsManager.setDialogShown(true);
        callback.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running question is stopped and locked, so time spent away cannot be used. A reveal
        // still waiting on the handler is removed and marked cancelled, so onResume fetches again.
        this.checkTimerAndDisableAnswers();
        if (this.isLoadingPoem && this.currentShowPoemRunnable != null) {
            this.cancelShowPoem = true;
            this.mainHandler.removeCallbacks(this.currentShowPoemRunnable); // حذف اجرای بعدی
            this.currentShowPoemRunnable = null;
            this.isLoadingPoem = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app-wide count is shown at once, since the poll listener may not report again soon.
        this.updateMatchBadge(MyApplication.getInstance().getOnlineUsersCount());

        if (this.cachedScore != null) {
            // A question interrupted by onPause is replaced, not resumed: a one-time notice
            // appears and a new verse loads, or the manual prompt shows. This happens only when
            // lamps remain.
            if (this.wasPaused && this.cachedScore.lamp_count > 0) {
                if (!this.hasShownFairnessMessage) {
                    Toast.makeText(this, this.getString(R.string.on_resume_msg), Toast.LENGTH_LONG).show();
                    this.hasShownFairnessMessage = true;
                }

                this.checkAndEnableNewVerseBtn();

                if (this.appSettingsManager.getAutoLoadRandomVerseOnStart()) {
                    this.loadNewVerse();
                } else {
                    this.showManualRandomVersePrompt();
                }
            }
        }
        // A reveal cancelled by onPause is fetched again, unless another load is already waiting
        // to be revealed.
        if (this.cancelShowPoem) {
            this.cancelShowPoem = false;
            // دوباره تلاش برای لود شعر جدید
            if (!this.isLoadingPoem) {
                this.playTransitionAndLoadPoem();
            }
        }
        // Cleared after the checks above, so only one resume responds to each interruption.
        this.wasPaused = false; // بازنشانی حالت
    }

    private void showManualRandomVersePrompt() {
        // Puts the screen into the waiting state: no timer, no animations, locked and hidden
        // options, and the prompt text in place of the verse. The new verse button stays enabled
        // so the user can start.
        this.stopCountdown();
        this.hideAnswerAnimation();
        this.poemEffect.setVisibility(View.GONE);
        this.poemEffect.pauseAnimation();
        this.frame1.setVisibility(View.GONE);
        this.frame2.setVisibility(View.GONE);
        this.frame3.setVisibility(View.GONE);
        this.frame1.setEnabled(false);
        this.frame2.setEnabled(false);
        this.frame3.setEnabled(false);
        this.textViewPoemtree.setText("");
        this.textViewPoemtree.setVisibility(View.GONE);
        this.textViewFirstLine.setText(this.getString(R.string.manual_random_verse_prompt));
        this.textViewFirstLine.setVisibility(View.VISIBLE);
        this.timer_text.setText("00:00");
        this.newPoemButton.setEnabled(true);
        if (this.optionsLayout != null) {
            this.optionsLayout.setVisibility(View.GONE);
        }

    }

    private void animateWaitingBadge() {
        // Pulses only a visible badge, scaling from 1.0 to 1.25 and back. The 300 ms duration is
        // set on the outer set, which applies it to each half, so the pulse takes about 600 ms.
        if (this.matchWaitingBadge != null && this.matchWaitingBadge.getVisibility() == View.VISIBLE) {
            var scaleUpX = ObjectAnimator.ofFloat(this.matchWaitingBadge, "scaleX", 1.0f, 1.25f);
            var scaleUpY = ObjectAnimator.ofFloat(this.matchWaitingBadge, "scaleY", 1.0f, 1.25f);

            var scaleDownX = ObjectAnimator.ofFloat(this.matchWaitingBadge, "scaleX", 1.25f, 1.0f);
            var scaleDownY = ObjectAnimator.ofFloat(this.matchWaitingBadge, "scaleY", 1.25f, 1.0f);

            var upSet = new AnimatorSet();
            upSet.play(scaleUpX).with(scaleUpY);

            var downSet = new AnimatorSet();
            downSet.play(scaleDownX).with(scaleDownY);

            var animatorSet = new AnimatorSet();
            animatorSet.playSequentially(upSet, downSet);
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.start();
        }
    }
}
