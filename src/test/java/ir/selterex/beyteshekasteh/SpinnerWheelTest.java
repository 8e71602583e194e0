/*
 * Robolectric tests of the daily spinner wheel opened from the main menu. The server's reward list
 * and spin limit drive what the wheel shows. openWheel waits until loading is hidden and the
 * remaining-spins text matches. A spin must stop on the slot for the lamps the server granted, and
 * once no spins are left the button is disabled and counts down to the reset. The other tests
 * check that the countdown stops with the activity, that an offline load does not keep retrying,
 * and that the wheel is measured square. A spin the server refuses must change nothing locally.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import ir.selterex.beyteshekasteh.model.SpinnerReward;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.ui.SpinnerWheelView;
import ir.selterex.beyteshekasteh.utility.SpinnerWheelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SpinnerWheelTest extends StandInHarness {

    /** The wheel opened from the main menu, once the server's rewards and spins are on it. */
    private SpinnerWheelActivity openWheel(MainActivity main, int spinsLeft) {
        SpinnerWheelActivity wheel = openFromMenu(main, R.id.btn_spinner);
        View screen = wheel.getWindow().getDecorView();
        waitFor("the wheel's rewards", () -> wheel.findViewById(R.id.spinnerLoading).getVisibility() == View.GONE
                && text(screen, R.id.remainingSpinsText).equals(wheel.getString(R.string.spinner_remaining, spinsLeft)));
        return wheel;
    }

    private static String countdown(SpinnerWheelActivity wheel, long seconds) {
        // The seconds are split into hours, minutes and seconds: 3725 gives 1, 2 and 5.
        return wheel.getString(R.string.spinner_timer, seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    @Test
    public void spinStopsOnTheServersSlotAndTheLampsWonReachTheMainScreen() {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        server.store.maxDailySpins = 1;
        server.store.rewards.get(0).probability = 0;   // no empty slot: this spin wins lamps
        MainActivity main = signedInMain(user);
        SpinnerWheelActivity wheel = openWheel(main, 1);
        View screen = wheel.getWindow().getDecorView();
        SpinnerWheelView wheelView = wheel.findViewById(R.id.spinnerWheel);
        assertEquals(wheel.getString(R.string.spinner_daily_info, 1), text(screen, R.id.dailyInfoText));
        // This reads the view's private rewards field by name, so renaming that field breaks the
        // test.
        List<SpinnerReward> slots = ReflectionHelpers.getField(wheelView, "rewards");
        assertEquals(6, slots.size());
        assertEquals("۲ چراغ", slots.get(2).getName());
        assertEquals(2, slots.get(2).getLampCount());
        assertEquals(Color.parseColor("#C9A227"), slots.get(2).getColor());

        click(screen, R.id.spinButton);
        waitFor("the wheel to stop", () -> {
            advance(100);
            return screen.findViewById(R.id.resultCard).getVisibility() == View.VISIBLE;
        });

        // The lamps won are taken as the user's count above 10. Index then becomes the first slot
        // whose lamp count equals that amount.
        int won = user.lampCount - 10;
        int index = 0;
        while (slots.get(index).getLampCount() != won) index++;
        float rotation = ReflectionHelpers.getField(wheelView, "rotation");
        // Java's % keeps the sign of the dividend, so the extra +360 and second % bring the angle
        // into 0–360. For rotation 300: 270−300 = −30, then 330, which with 6 slots of 60° each is
        // slot 5.
        float underPointer = ((270 - rotation) % 360 + 360) % 360;   // the pointer is at the top
        assertEquals(index, (int) (underPointer / (360f / slots.size())));
        assertEquals(wheel.getString(R.string.spinner_congrats), text(screen, R.id.resultTitle));
        assertEquals(wheel.getString(R.string.spinner_win_message, won, user.lampCount), text(screen, R.id.resultMessage));

        // No spins left: the button is off and counts down to the reset.
        SpinnerWheelManager spins = new SpinnerWheelManager(context);
        long left = spins.getNextResetSeconds();
        // The next reset is expected within one day.
        assertTrue(left > 0 && left <= 24 * 3600);
        assertFalse(screen.findViewById(R.id.spinButton).isEnabled());
        assertEquals(countdown(wheel, left), text(screen, R.id.spinButton));
        advance(5000);
        // Five seconds of clock must move the button's countdown down by five. This shows a
        // ticking timer is driving it.
        assertEquals(countdown(wheel, left - 5), text(screen, R.id.spinButton));

        wheel.getOnBackPressedDispatcher().onBackPressed();
        returnResult(main, wheel);
        assertEquals(String.format(Locale.getDefault(), "%,d", user.lampCount),
                text(main.getWindow().getDecorView(), R.id.textViewHeartCount));
    }

    @Test
    public void closedWheelStopsItsCountdown() {
        // With a daily limit of 0, the wheel has no spins and shows the countdown right away.
        server.store.maxDailySpins = 0;   // none left today: the wheel counts down to the reset
        signIn(server.newUser("reader@example.com", "secret12", "رضا"));
        ActivityController<SpinnerWheelActivity> wheel = Robolectric.buildActivity(SpinnerWheelActivity.class).setup();
        waitFor("the countdown", () -> wheel.get().findViewById(R.id.spinnerLoading).getVisibility() == View.GONE);
        SpinnerWheelManager spins = new SpinnerWheelManager(context);

        wheel.pause().stop().destroy();
        long left = spins.getNextResetSeconds();
        advance(5000);
        // After destroy, the value the manager reports must not move across 5 s of clock, which it
        // would if the countdown kept running.
        assertEquals(left, spins.getNextResetSeconds());
    }

    @Test
    public void withoutTheServerTheWheelAsksOnceAndWaits() throws InterruptedException {
        signIn(server.newUser("reader@example.com", "secret12", "رضا"));
        server.stop();   // offline: no spins and no reset time are known
        SpinnerWheelActivity wheel = Robolectric.buildActivity(SpinnerWheelActivity.class).setup().get();
        View loading = wheel.findViewById(R.id.spinnerLoading);
        waitFor("the failed load", () -> loading.getVisibility() == View.GONE);

        // The real-time sleep and the looper idle give any retry a chance to run. Loading staying
        // hidden shows the wheel asked only once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(wheel.findViewById(R.id.spinButton).isEnabled());
    }

    @Test
    public void wheelIsMeasuredSquareFromItsNarrowerSide() {
        SpinnerWheelView wheel = new SpinnerWheelView(context);
        // The width is fixed at 300 and the height may reach 1000, so the square size comes from
        // the narrower side.
        wheel.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, wheel.getMeasuredWidth());
        assertEquals(300, wheel.getMeasuredHeight());
    }

    @Test
    public void spinRefusedWhenNoneAreLeftIsNotCounted() throws Exception {
        GameServer.User user = server.newUser("reader@example.com", "secret12", "رضا");
        server.store.maxDailySpins = 1;
        MainActivity main = signedInMain(user);
        SpinnerWheelActivity wheel = openWheel(main, 1);
        View screen = wheel.getWindow().getDecorView();

        // The day's last spin is used elsewhere (another device of the same account).
        assertTrue(RetrofitClient.getClient(context).create(ApiService.class).addSpinnerReward().execute().isSuccessful());
        int lamps = user.lampCount;

        click(screen, R.id.spinButton);
        waitFor("the refusal", () -> wheel.getString(R.string.error_conn).equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the lamps, the locally stored remaining spins and the text all stay as they
        // were. The button stays enabled and no result card appears.
        assertEquals(lamps, user.lampCount);
        assertEquals(1, new SpinnerWheelManager(context).getRemainingSpins());
        assertEquals(wheel.getString(R.string.spinner_remaining, 1), text(screen, R.id.remainingSpinsText));
        assertTrue(screen.findViewById(R.id.spinButton).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.resultCard).getVisibility());
    }
}
