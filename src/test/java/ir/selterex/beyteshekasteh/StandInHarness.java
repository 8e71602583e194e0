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

import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.PostLoginTaskManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Starts the game-server stand-in for each test, points the app at it, and drives the main
 * looper while the app waits for the network.
 */
public abstract class StandInHarness {
    protected GameServer server;
    protected Context context;
    private final List<ActivityScenario<?>> scenarios = new ArrayList<>();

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
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityScenario<Activity> scenario = ActivityScenario.launch(intent);
        scenarios.add(scenario);
        Activity[] holder = new Activity[1];
        scenario.onActivity(activity -> holder[0] = activity);
        return holder[0];
    }

    /** Runs the main looper, in real time, until the condition holds (10 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the app's clock on, running what falls due. */
    protected void advance(long millis) {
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
        if (!view.performClick()) fail("nothing happened on click of " + view);
    }
}
