/*
 * Checks the settings screen's list of poets and their collections. A filled list must match the
 * server's catalogue, and a checked collection must be saved and must decide where the next verse
 * on the main screen comes from. When the server is stopped, the list must be built from the local
 * poems database, which holds one more collection than the server. picker opens the settings from
 * the main menu and waits for the list, and rows flattens it into text: a poet row gives the bare
 * name, and a collection row gives its title followed by its poet in parentheses.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.utility.AppSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoetPickerTest extends StandInHarness {

    /** Settings opened from the main menu, once its poet/collection list is filled. */
    private SettingsActivity picker(MainActivity main) {
        SettingsActivity settings = openFromMenu(main, R.id.btn_settings);
        RecyclerView list = settings.findViewById(R.id.poetCategoryRecyclerView);
        // Both checks are needed, because the list can be visible before any row has been laid
        // out.
        waitFor("the poets and collections", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return settings;
    }

    /** Each row's poet name or collection title with its path. */
    private static List<String> rows(SettingsActivity settings) {
        RecyclerView list = settings.findViewById(R.id.poetCategoryRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Poet rows are plain TextViews and collection rows are layouts; the instanceof check
            // picks which ids to read.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(row instanceof TextView ? text(row, R.id.poetName)
                    : text(row, R.id.categoryTitle) + " (" + text(row, R.id.parentPath) + ")");
        }
        return rows;
    }

    @Test
    public void theServersCollectionsAreListedAndTheChosenOneIsWhereNewVersesComeFrom() {
        MainActivity main = signedInMain(server.newUser("reader@example.com", "secret12", "رضا"));
        TextView tree = main.findViewById(R.id.textViewPoemtree);
        // Advancing the clock 500 ms on each poll lets the main screen's delayed work run until
        // the first verse and its poet path appear.
        waitFor("the first verse", () -> {
            advance(500);
            return tree.getVisibility() == View.VISIBLE;
        });
        SettingsActivity settings = picker(main);
        assertEquals(Arrays.asList("حافظ", "غزلیات (حافظ)", "سعدی", "گلستان (سعدی)", "غزلیات (سعدی)",
                "فردوسی", "شاهنامه (فردوسی)", "مولوی", "مثنوی معنوی (مولوی)"), rows(settings));

        RecyclerView list = settings.findViewById(R.id.poetCategoryRecyclerView);
        // Position 6 is the Shahnameh row in the list checked above.
        list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.categoryCheckBox).performClick();
        advance(300);
        // Checking a collection stores its id as the only selected one, "41" for this row.
        assertEquals(Collections.singleton("41"), new AppSettingsManager(context).getSelectedCatIds());
        settings.getOnBackPressedDispatcher().onBackPressed();
        // Hands the settings result back to the main screen, which then uses the new selection.
        returnResult(main, settings);

        click(main.getWindow().getDecorView(), R.id.newPoemButton);
        waitFor("a verse of the Shahnameh", () -> {
            advance(500);
            // The poet path of the new verse must begin with Ferdowsi and the Shahnameh, proving
            // the choice took effect.
            return tree.getVisibility() == View.VISIBLE && tree.getText().toString().startsWith("فردوسی › شاهنامه");
        });
    }

    @Test
    public void withoutTheServerTheListComesFromTheLocalDatabase() {
        MainActivity main = signedInMain(server.newUser("reader@example.com", "secret12", "رضا"));
        // Signing in has already left the local database on disk; without it the list below could
        // not be built offline.
        assertTrue(context.getDatabasePath("poems.s3db").exists());
        server.stop();
        // Unlike the server's list, this one includes Bustan under Saadi, so the rows can only
        // have come from the local database.
        assertEquals(Arrays.asList("حافظ", "غزلیات (حافظ)", "سعدی", "گلستان (سعدی)", "غزلیات (سعدی)", "بوستان (سعدی)",
                "فردوسی", "شاهنامه (فردوسی)", "مولوی", "مثنوی معنوی (مولوی)"), rows(picker(main)));
    }
}
