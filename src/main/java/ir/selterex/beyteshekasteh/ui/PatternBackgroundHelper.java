package ir.selterex.beyteshekasteh.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class PatternBackgroundHelper {

    // Apply a repeating bitmap background to any View
    public static void applyToView(View view, Bitmap bitmap) {
        // Create BitmapDrawable with repeat mode
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        // Both axes repeat, so a small bitmap tiles across the whole view instead of being
        // stretched to fit its bounds.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Apply to view
        view.setBackground(drawable);
    }

    // Overload to apply directly from drawable resource
    public static void applyToView(View view, int drawableResId) {
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), drawableResId);
        applyToView(view, bitmap);
    }

    // Optional: automatically apply to activity root layout
    public static void applyToActivity(Activity activity, int drawableResId) {
        // The decor view spans the whole window, so the pattern sits behind every child of the
        // activity, not just the content layout.
        View rootView = activity.getWindow().getDecorView();
        applyToView(rootView, drawableResId);
    }
}
