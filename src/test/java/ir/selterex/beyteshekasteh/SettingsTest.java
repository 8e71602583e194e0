/*
 * Robolectric tests of the settings screen opened from the main menu. Each toggle and the
 * font-size seek bar is read back through a new AppSettingsManager, so they check what was saved
 * and not just the views. The font size is also checked on the main screen after returning from
 * settings. Dark mode must be both saved and applied as the AppCompat default night mode.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import ir.selterex.beyteshekasteh.utility.AppSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInHarness {

    private SettingsActivity openSettings(MainActivity main) {
        return openFromMenu(main, R.id.btn_settings);
    }

    @Test
    public void eachSettingIsSavedAndTheNewFontSizeIsAppliedOnTheMainScreen() {
        MainActivity main = signedInMain(server.newUser("reader@example.com", "secret12", "رضا"));
        SettingsActivity settings = openSettings(main);
        View screen = settings.getWindow().getDecorView();
        AppSettingsManager saved = new AppSettingsManager(context);

        for (int id : new int[]{R.id.enable_audio_feedback, R.id.enable_auto_random_verse, R.id.enable_auto_random_verse_after_answer,
                R.id.enable_private_message_notifications, R.id.enable_match_notifications}) {
            // One click flips each switch, so each assertion below expects the opposite of that
            // setting's state before the click.
            screen.findViewById(id).performClick();
        }
        assertFalse(saved.getAudioFeedbackStatus());
        assertFalse(saved.getAutoLoadRandomVerseOnStart());
        assertTrue(saved.getAutoLoadRandomVerseAfterAnswer());
        assertFalse(saved.getPrivateMessageNotificationsEnabled());
        assertFalse(saved.getMatchNotificationsEnabled());

        ((SeekBar) screen.findViewById(R.id.fontSizeSeekBar)).setProgress(32);
        // getTextSize returns pixels, so 32 sp is converted using the device's scaled density. At
        // a scale of 1.5, for example, it would be 48 px.
        float px32 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, settings.getResources().getDisplayMetrics());
        assertEquals(32, saved.getVerseFontSize());
        assertEquals(px32, ((TextView) screen.findViewById(R.id.previewFontSize)).getTextSize(), 0.01);

        settings.getOnBackPressedDispatcher().onBackPressed();
        // The main screen takes the new size only once the settings result comes back, so the
        // verse line is measured after returnResult.
        returnResult(main, settings);
        assertEquals(px32, ((TextView) main.findViewById(R.id.textViewFirstLine)).getTextSize(), 0.01);
    }

    @Test
    public void darkModeIsSavedAndApplied() {
        SettingsActivity settings = openSettings(signedInMain(server.newUser("reader@example.com", "secret12", "رضا")));
        settings.findViewById(R.id.darkModeSwitch).performClick();
        assertTrue(new AppSettingsManager(context).isDarkMode());
        // Applying dark mode changes the process-wide default night mode, not only the stored
        // flag.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
