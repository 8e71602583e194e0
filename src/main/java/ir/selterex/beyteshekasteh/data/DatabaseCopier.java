package ir.selterex.beyteshekasteh.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseCopier {

    public static boolean isExist(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }
    /**
     * یک بار پایگاه داده را از assets به مسیر داخلی داده‌های برنامه کپی کند.
     *
     * @param context زمینه (Context) برنامه.
     * @param dbName نام پایگاه داده (مثلاً "poems.s3db").
     *
     */
    public static void copyIfNeeded(Context context, String dbName) {
        // The path is under the app's databases directory, and the asset must have the same name.
        File dbFile = context.getDatabasePath(dbName);
        // فقط اگر فایل وجود ندارد، کپی کنید
        if (!dbFile.exists()) {
            // اطمینان از وجود دایرکتوری والد
            dbFile.getParentFile().mkdirs();

            try (InputStream is = context.getAssets().open(dbName);
                 OutputStream os = new FileOutputStream(dbFile)) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();

            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is removed, so the next call copies again.
                dbFile.delete();
            }
        }
    }
}
