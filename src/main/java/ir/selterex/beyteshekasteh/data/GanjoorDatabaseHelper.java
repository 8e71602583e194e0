/*
 * Opens poems.s3db from the app's database directory for read-write access and runs the queries
 * built on it. These record verse ids in used_verses, list them back, and build a poem's category
 * path. The connection opens on the first getDatabase call and is then reused by every query
 * method. getIsConnected reports only whether that has happened. The file must already exist at
 * that path, since openDatabase is called without a create flag.
 */
package ir.selterex.beyteshekasteh.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GanjoorDatabaseHelper {

    private final Context context;
    private final String dbName = "poems.s3db";
    /**
     * Opened lazily by getDatabase; nothing in this class closes it.
     */
    private SQLiteDatabase _db = null;
    final int totalOptionCount = 3;

    public GanjoorDatabaseHelper(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDatabase() {
        if (_db == null) {
            _db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return _db;
    }


    public boolean markVerseAsUsed(int verseId) {
        SQLiteDatabase db = getDatabase();

        long result;
        try {
            ContentValues values = new ContentValues();
            values.put("verse_id", verseId);
            // CONFLICT_IGNORE skips a conflicting row instead of throwing. The call returns -1
            // when no row is inserted, so false covers both a skipped conflict and a failed
            // insert.
            result = db.insertWithOnConflict("used_verses", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            Log.e("VerseChallenge", "خطا در ثبت بیت استفاده‌شده: " + e.getMessage());
            return false;
        }

        return result != -1;
    }

    /**
     * Each id goes through markVerseAsUsed, which catches its own failures, so one failed insert
     * does not stop the rest. A null element throws on unboxing; the outer catch logs it and the
     * remaining ids are skipped.
     */
    public void markGroupVerseAsUsed(List<Integer> usedVerses) {
        if (usedVerses == null || usedVerses.isEmpty()) {
            return;
        }
        try {
            for (Integer verseId : usedVerses) {
                markVerseAsUsed(verseId);
            }
        } catch (Exception e) {
            Log.e("markGroupVerseAsUsed", "خطا در ثبت بیتاهای استفاده‌شده: " + e.getMessage());
        }
    }

    public List<Integer> getUsedVerseIds() {
        List<Integer> used = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        // Returns every stored id in query order; an empty table gives an empty list.
        Cursor usedCursor = db.rawQuery("SELECT verse_id FROM used_verses", null);
        if (usedCursor.moveToFirst()) {
            do {
                used.add(usedCursor.getInt(0));
            } while (usedCursor.moveToNext());
        }
        usedCursor.close();
        return used;
    }

    public Boolean getIsConnected() {
        return _db != null;
    }

    public String getPoemTree(int poemId) {
        // دریافت مسیر دسته‌بندی‌های شعر
        SQLiteDatabase db = getDatabase();

        // The recursive CTE starts at the poem's category and follows parent_id upward, stopping
        // at a row that is its own parent. It then sorts the chain by ascending id and joins the
        // texts with ' » '. For example, ids 1, 5 and 12 give 'text1 » text5 » text12'.
        String sql = "SELECT " +
                "pm.id, pm.cat_id, pm.title, " +
                "pt.name AS poetName, " +
                "(with parent_tree AS " +
                "(Select id, parent_id, text From cat Where id = pm.cat_id " +
                "union All " +
                "Select c.id, c.parent_id, c.text From cat c " +
                "JOIN parent_tree parent ON c.id = parent.parent_id AND c.id != c.parent_id )" +
                "Select group_concat(cate_tree.text, ' » ') AS commaTree From (SELECT * From parent_tree ORDER BY id ASC) cate_tree) cate_tree " +
                "From poem pm " +
                "INNER JOIN [cat] c2 ON c2.id = pm.cat_id " +
                "INNER JOIN [poet] pt ON pt.id = c2.poet_id " +
                "Where pm.id=" + poemId;

        Cursor poemCursor = db.rawQuery(sql, null);
        String tree = null;
        if (poemCursor.moveToFirst()) {
            // Index 4 is the cate_tree column after id, cat_id, title and poetName; the result
            // stays null when no poem matches.
            tree = poemCursor.getString(4);
        }
        poemCursor.close();

        return tree;
    }

    /**
     * Picks one of the thirty fixed words uniformly, using a new Random on each call.
     */
    private String getRandomPoeticWord() {
        String[] poeticWords = {
                "نسیم", "افق", "پرواز", "راز", "مهتاب",
                "نغمه", "سایه", "چشمه", "رؤیا", "آفتاب",
                "نسترن", "پگاه", "سپیده", "باران", "گلستان", "طلوع",
                "آغوش", "باده", "غزل", "لبخند", "ماه", "نگاه",
                "نقش", "لاله", "عطر", "پر", "فصل", "سرو",
                "دریا", "موج"
        };

        Random random = new Random();
        int index = random.nextInt(poeticWords.length);
        return poeticWords[index];
    }

    /**
     * Both ends are inclusive: min 2 and max 5 give nextInt(4) + 2, which ranges over 2..5. If max
     * - min + 1 exceeds Integer.MAX_VALUE, the sum wraps negative and nextInt throws.
     */
    public static int getRandomBetween(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("min باید کوچکتر یا مساوی max باشد");
        }
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Splits on runs of whitespace, replaces each token that exactly equals a listed word with an
     * ellipsis, and rejoins with single spaces. For example, "a b c" with [b] becomes "a … c". A
     * word with punctuation attached does not match.
     */
    private String maskSpecificWords(String verseText, List<String> wordsToMask) {
        String[] words = verseText.split("\\s+");

        for (int i = 0; i < words.length; i++) {
            if (wordsToMask.contains(words[i])) {
                words[i] = "…";
            }
        }

        return String.join(" ", words);
    }
}
