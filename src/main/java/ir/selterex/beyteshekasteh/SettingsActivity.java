/*
 * Builds the settings screen, where every change is written at once to the shared
 * AppSettingsManager. The checkboxes and the dark mode switch are set from stored values and then
 * write back on change; the dark mode switch also recreates the screen. A seek bar changes the
 * verse font size and shows it on a preview text. A list of poets and their categories is
 * requested from the server and built from the local SQLite database whenever that request fails
 * or is incomplete; ticking categories schedules a delayed save of the selected ids.
 */
package ir.selterex.beyteshekasteh;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.data.Cat;
import ir.selterex.beyteshekasteh.data.GanjoorDatabaseHelper;
import ir.selterex.beyteshekasteh.data.Poet;
import ir.selterex.beyteshekasteh.data.PoetCategoryAdapter;
import ir.selterex.beyteshekasteh.model.PoetCategoriesResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.MyApplication;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SettingsActivity extends BaseActivity {

    AppSettingsManager appSettingsManager;
    GanjoorDatabaseHelper dbHelper;
    TextView previewFontSize;
    private SeekBar fontSizeSeekBar;
    RecyclerView recyclerView;
    /**
     * Stays null until one of the two loaders builds the list, which is why saveSelectedCats
     * checks it first.
     */
    PoetCategoryAdapter adapter;
    CheckBox enable_audio_feedback;
    CheckBox enable_auto_random_verse;
    CheckBox enable_auto_random_verse_after_answer;
    CheckBox enable_private_message_notifications;
    CheckBox enable_match_notifications;
    ProgressBar poetCategoriesLoading;

    /**
     * Together with saveRunnable this delays saving: every selection change removes the pending
     * save and posts it again 300 ms later, so a burst of taps writes the selection once, 300 ms
     * after the last tap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable saveRunnable = this::saveSelectedCats;
    private SwitchCompat darkModeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        UtilityMethods.setupEdgeToEdge(this, ContextCompat.getColor(this, R.color.navigation_bar_color), UtilityMethods.getLightModeStatus(this));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String title = getString(R.string.settings);
            getSupportActionBar().setTitle(title);
        }
        appSettingsManager = ((MyApplication) getApplication()).getSettingsManager();
        dbHelper = new GanjoorDatabaseHelper(this);

        previewFontSize = findViewById(R.id.previewFontSize);
        fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar);
        // The 16 to 50 range is only set on API 26 and above; on older versions the bar starts at
        // 0 and onProgressChanged raises low values to 16.
        fontSizeSeekBar.setMax(50);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fontSizeSeekBar.setMin(16);
        }
        enable_audio_feedback = findViewById(R.id.enable_audio_feedback);
        enable_auto_random_verse = findViewById(R.id.enable_auto_random_verse);
        enable_auto_random_verse_after_answer = findViewById(R.id.enable_auto_random_verse_after_answer);
        // Each checkbox gets its stored value before its listener is attached, so this first
        // setChecked does not write the value back.
        enable_audio_feedback.setChecked(appSettingsManager.getAudioFeedbackStatus());
        enable_auto_random_verse.setChecked(appSettingsManager.getAutoLoadRandomVerseOnStart());
        enable_auto_random_verse_after_answer.setChecked(appSettingsManager.getAutoLoadRandomVerseAfterAnswer());
        enable_audio_feedback.setOnCheckedChangeListener((buttonView, isChecked) -> appSettingsManager.setAudioFeedbackStatus(isChecked));
        enable_auto_random_verse.setOnCheckedChangeListener((buttonView, isChecked) -> appSettingsManager.setAutoLoadRandomVerseOnStart(isChecked));
        enable_auto_random_verse_after_answer.setOnCheckedChangeListener((buttonView, isChecked) -> appSettingsManager.setAutoLoadRandomVerseAfterAnswer(isChecked));

         // Initialize checkboxes
         enable_private_message_notifications = findViewById(R.id.enable_private_message_notifications);
         enable_private_message_notifications.setChecked(appSettingsManager.getPrivateMessageNotificationsEnabled());
         enable_private_message_notifications.setOnCheckedChangeListener((buttonView, isChecked) -> 
             appSettingsManager.setPrivateMessageNotificationsEnabled(isChecked));

         enable_match_notifications = findViewById(R.id.enable_match_notifications);
         enable_match_notifications.setChecked(appSettingsManager.getMatchNotificationsEnabled());
         enable_match_notifications.setOnCheckedChangeListener((buttonView, isChecked) ->
             appSettingsManager.setMatchNotificationsEnabled(isChecked));

        recyclerView = findViewById(R.id.poetCategoryRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The progress bar and list must be bound before loadCategoriesFromApi, which toggles both
        // at once and whose callbacks install the adapter.
        poetCategoriesLoading = findViewById(R.id.poetCategoriesLoading);

        // Load categories from the API, falling back to the local db
        loadCategoriesFromApi();

        setupFontSize();
        setupDarkMode();
    }

    private void setupDarkMode() {
        darkModeSwitch = findViewById(R.id.darkModeSwitch);
        
        // Set initial state
        boolean isDarkMode = appSettingsManager.isDarkMode();
        // The stored state is set before the listener is added; otherwise this setChecked would
        // fire the listener and recreate the activity during onCreate.
        darkModeSwitch.setChecked(isDarkMode);

        // Listen for changes
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            appSettingsManager.setDarkMode(isChecked);
            appSettingsManager.applyDarkMode();
            // recreate runs onCreate again, so the category list is requested again as well.
            recreate(); // Recreate activity to apply changes immediately
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCategoriesFromApi() {
        Context context = this;
        // Read once here; the callback compares every category against this set of stored id
        // strings.
        Set<String> selectedIds = appSettingsManager.getSelectedCatIds();
        // Create Retrofit instance
        Retrofit retrofit = RetrofitClient.getClient(context);
        // Create ApiService
        ApiService apiService = retrofit.create(ApiService.class);

        // Make the API call
        Call<PoetCategoriesResponse> call = apiService.getPoetsCategories();

        // The spinner stays up and the list hidden until an adapter exists; success, missing
        // fields, HTTP errors and failures all end by showing the list, either here or in
        // loadCategoriesFromDb.
        poetCategoriesLoading.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        call.enqueue(new Callback<PoetCategoriesResponse>() {
            @Override
            public void onResponse(Call<PoetCategoriesResponse> call, Response<PoetCategoriesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Poet> poets = response.body().poets;
                    List<Cat> cats = response.body().categories;

                    // Missing poets or categories fall back to the local database; empty lists are
                    // not null and give a list with only poet rows or no rows at all.
                    if (poets == null || cats == null) {
                        Log.e("PoetsCategories", "Empty API response");
                        loadCategoriesFromDb();
                        return;
                    }

                    // Group cats by poet_id
                    Map<Integer, List<Cat>> poetCatMap = new HashMap<>();
                    for (Cat cat : cats) {
                        // Stored ids are strings, so a category with id 7 is marked selected when
                        // the set holds "7".
                        cat.isSelected = selectedIds.contains(String.valueOf(cat.id));

                        if (cat.parentPath == null) {
                            cat.parentPath = "";
                        }

                        // Categories are grouped by poetId; a category whose poetId matches no
                        // poet in the poets list is never shown.
                        poetCatMap
                                .computeIfAbsent(cat.poetId, k -> new ArrayList<>())
                                .add(cat);
                    }

                    // The adapter receives a mixed list: each Poet followed directly by its
                    // categories, in the order the server sent them.
                    List<Object> uiItems = new ArrayList<>();

                    // Build UI list: Poet → Cats
                    for (Poet poet : poets) {
                        uiItems.add(poet);

                        List<Cat> poetCats = poetCatMap.get(poet.id);
                        if (poetCats != null) {
                            for (Cat cat : poetCats) {
                                // The category whose id equals the poet's own cat_id gets a fixed
                                // label and the poet's name as its path.
                                if (cat.id == poet.cat_id) {
                                    cat.text = "متفرقه";
                                    cat.parentPath = poet.name;
                                }
                                uiItems.add(cat);
                            }
                        }
                    }

                    adapter = new PoetCategoryAdapter(uiItems);
                    recyclerView.setAdapter(adapter);
                    poetCategoriesLoading.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Every selection change reschedules the same delayed save instead of writing
                    // at once.
                    adapter.setOnSelectionChangedListener(selectedCat -> {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 300);
                    });

                } else {
                    // Any non-2xx code or an empty body is logged with its status code and the
                    // list is built from the local database instead.
                    Log.e("PoetsCategories", "API error: " + response.code());
                    loadCategoriesFromDb();
                }
            }

            @Override
            public void onFailure(Call<PoetCategoriesResponse> call, Throwable t) {
                Log.e("PoetsCategories", "API failure", t);
                loadCategoriesFromDb(); // Load from local DB if call fails
            }
        });

    }

    private void loadCategoriesFromDb() {
        Set<String> selectedCatIds = appSettingsManager.getSelectedCatIds();
        // These queries run synchronously on the calling thread; here that is the thread the
        // Retrofit callback runs on, which on Android is the main thread.
        SQLiteDatabase db = dbHelper.getDatabase();
        List<Object> uiItems = new ArrayList<>();

        // Loop through poets and their relevant categories
        Cursor poetCursor = db.rawQuery("SELECT id, name, cat_id FROM poet ORDER BY name", null);
        while (poetCursor.moveToNext()) {
            int poetId = poetCursor.getInt(0);
            String poetName = poetCursor.getString(1);
            int poetCatId = poetCursor.getInt(2);
            Poet poet = new Poet(poetId, poetName, poetCatId);
            uiItems.add(poet);

            // Get cats that have poems
            Cursor catCursor = db.rawQuery(
                    "SELECT c.id, c.text, c.parent_id FROM cat c " +
                            "JOIN (SELECT cat_id FROM poem GROUP BY cat_id) p ON c.id = p.cat_id " +
                            "WHERE c.poet_id = ?",
                    new String[]{String.valueOf(poetId)});

            while (catCursor.moveToNext()) {
                int catId = catCursor.getInt(0);
                String catText = catCursor.getString(1);
                // The NULL check is needed because getInt returns 0 for NULL, which would be
                // treated as a real parent id.
                Integer parentId = catCursor.isNull(2) ? null : catCursor.getInt(2);

                // build hierarchical path
                String parentPath = buildParentPath(db, parentId);

                Cat cat = new Cat();
                cat.id = catId;
                cat.text = catText;
                cat.poetId = poetId;
                cat.parentId = parentId;
                cat.parentPath = parentPath;

                // Same relabeling as in the API path, so both sources show the poet's own category
                // alike.
                if(catId == poet.cat_id){
                   cat.text = "متفرقه";
                   cat.parentPath = poet.name;
                }
                cat.isSelected = selectedCatIds.contains(String.valueOf(catId));

                uiItems.add(cat);
            }
            // Each category cursor is closed inside the poet loop, so only one is open at a time.
            catCursor.close();
        }
        poetCursor.close();

        adapter = new PoetCategoryAdapter(uiItems);
        recyclerView.setAdapter(adapter);
        poetCategoriesLoading.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Save selected cats with delay
        adapter.setOnSelectionChangedListener(selectedCat -> {
            handler.removeCallbacks(saveRunnable);
            handler.postDelayed(saveRunnable, 300);
        });
    }

    /**
     * Walks up the parent_id chain one query at a time, adding each name at the front. E.g. parent
     * 5 named "A", whose parent 2 is named "B" with a NULL parent, gives "B > A". The category's
     * own name is not included.
     */
    private String buildParentPath(SQLiteDatabase db, Integer catId) {
        // Top-level categories have no parent and get an empty path.
        if (catId == null) return "";
        List<String> parentChain = new ArrayList<>();
        while (catId != null) {
            Cursor c = db.rawQuery("SELECT text, parent_id FROM cat WHERE id = ?", new String[]{String.valueOf(catId)});
            if (c.moveToFirst()) {
                parentChain.add(0, c.getString(0));
                catId = c.isNull(1) ? null : c.getInt(1);
            } else catId = null;
            c.close();
        }
        return android.text.TextUtils.join(" > ", parentChain);
    }

    private void setupFontSize() {
        int currentFontSize = appSettingsManager.getVerseFontSize();
        // The one-argument setTextSize uses sp, the same unit as the listener below, so the
        // preview does not jump on the first change.
        previewFontSize.setTextSize(currentFontSize); // initial size
        fontSizeSeekBar.setProgress(currentFontSize);

        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Raises low values on older devices, e.g. progress 10 stores and shows 16, while
                // progress 30 is kept as is.
                int min = Math.max(progress, 16);
                appSettingsManager.setVerseFontSize(min);
                previewFontSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, min); // Set sp
                // Tells the launching activity, if it started this one for a result, that the font
                // size changed.
                setResult(RESULT_OK);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No action
            }
        });
    }

    private void saveSelectedCats() {
        if(adapter == null){
            return;
        }
        // Ids are turned back into strings to match the format read by getSelectedCatIds, and the
        // whole stored set is replaced by the current selection.
        List<Cat> selectedCats = adapter.getSelectedCategories();
        Set<String> idStrings = new HashSet<>();
        for (Cat cat : selectedCats) idStrings.add(String.valueOf(cat.id));
        appSettingsManager.setSelectedCatIds(idStrings);
    }

}
