package ir.selterex.beyteshekasteh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import ir.selterex.beyteshekasteh.auth.TokenManager;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.PostLoginTaskManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import standin.GameServer;

/**
 * Starts the game-server stand-in for each test, points the app at it, and drives the main
 * looper while the app waits for the network.
 */
public abstract class StandInHarness {
    protected GameServer server;
    protected Context context;
    private final List<ActivityScenario<?>> scenarios = new ArrayList<>();
    private final Map<Activity, Intent> startedWith = new HashMap<>();
    private final Map<Activity, ActivityScenario<?>> scenarioOf = new HashMap<>();

    @Before
    public void startStandIn() {
        server = new GameServer().start();
        RetrofitClient.BASE_URL = server.url();
        context = ApplicationProvider.getApplicationContext();
        // Static state of the app outlives an activity; a test starts from an empty queue.
        PostLoginTaskManager.clear();
    }

    @After
    public void stopStandIn() {
        for (ActivityScenario<?> scenario : scenarios) scenario.close();
        server.stop();
    }

    /** The launcher activity, started from the intent that the manifest declares. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launchApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (A) launch(intent);
    }

    protected Activity launch(Intent intent) {
        // A copy of the intent as the caller built it, taken before the flag below is added;
        // returnResult hands this copy back as the request.
        Intent original = new Intent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityScenario<Activity> scenario = ActivityScenario.launch(intent);
        scenarios.add(scenario);
        // onActivity runs its callback before it returns; the one-slot array carries the activity
        // out of the lambda.
        Activity[] holder = new Activity[1];
        scenario.onActivity(activity -> holder[0] = activity);
        startedWith.put(holder[0], original);
        scenarioOf.put(holder[0], scenario);
        return holder[0];
    }

    /**
     * Leaves the app in the state that a server login leaves it in (the same preferences and
     * token that MainActivity stores), so a screen's test starts signed in.
     */
    protected GameServer.User signIn(GameServer.User user) {
        context.getSharedPreferences("GoogleAuthPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_signed_in", true).putString("user_email", user.login)
                .putString("user_name", user.name).putString("uid", "").putString("login_type", "email").apply();
        AppSettingsManager settings = new AppSettingsManager(context);
        settings.saveUserEmail(user.login);
        settings.saveUserID(user.id);
        new TokenManager(context).saveToken(server.tokenFor(user));
        return user;
    }

    /** A new signed-in user, and the main screen showing that user's score from the server. */
    protected MainActivity signedInMain(GameServer.User user) {
        signIn(user);
        MainActivity main = launchApp();
        // The same grouped, locale-formatted number the screen shows; a score of 1234 reads
        // "1,234" in an English locale.
        waitFor("the signed-in main screen", () -> text(main.getWindow().getDecorView(), R.id.textViewScore)
                .equals(String.format(Locale.getDefault(), "%,d", user.score)));
        return main;
    }

    /** Opens the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A openStartedFrom(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's list, so each started activity
        // can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail(from + " started no activity");
        return (A) launch(intent);
    }

    /** The main screen's bottom sheet → {@code item}, and the screen that it starts. */
    protected <A extends Activity> A openFromMenu(MainActivity main, int item) {
        click(main.getWindow().getDecorView(), R.id.btn_show_bottom_sheet);
        click(main.bottomSheetView, item);
        return openStartedFrom(main);
    }

    /** Closes {@code activity} for good, through its stop to its destroy. */
    protected void close(Activity activity) {
        scenarioOf.get(activity).moveToState(Lifecycle.State.DESTROYED);
    }

    /** Hands the result that {@code finished} set back to {@code caller}, which started it. */
    protected void returnResult(Activity caller, Activity finished) {
        // The result code and intent are read only after finish, since setResult may still change
        // them until then.
        waitFor("the finish of " + finished, finished::isFinishing);
        shadowOf(caller).receiveResult(startedWith.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper, in real time, until the condition holds (10 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // 10 s in nanoseconds. nanoTime does not follow changes to the wall clock, so the limit
        // cannot shrink or grow.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Runs only what is already due on the main looper; the app's clock does not move
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Real time for OkHttp's threads to finish and post their answers back to the main
                // looper.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app's requests to {@code path} that OkHttp holds queued or running. */
    protected long requestsTo(String path) {
        // Only calls still queued or running count; a finished request gives 0.
        Dispatcher dispatcher = ((OkHttpClient) RetrofitClient.getClient(context).callFactory()).dispatcher();
        return Stream.concat(dispatcher.queuedCalls().stream(), dispatcher.runningCalls().stream())
                .filter(call -> call.request().url().encodedPath().endsWith(path)).count();
    }

    /** Moves the app's clock on, running what falls due. */
    protected void advance(long millis) {
        // No real time passes: the looper's clock jumps ahead and the tasks that fall due run in
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        // performClick gives false when the view has no click listener, which fails the test.
        if (!view.performClick()) fail("nothing happened on click of " + view);
    }
}
