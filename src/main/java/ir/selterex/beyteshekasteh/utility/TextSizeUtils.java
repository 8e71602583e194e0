package ir.selterex.beyteshekasteh.utility;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Keeps a secondary text a fixed number of sp smaller than the main text.
 */
public class TextSizeUtils {

    public static void setTextSizeSmaller(TextView mainText, TextView smallerText, int differenceSp) {
        float mainSp = mainText.getTextSize() / mainText.getResources().getDisplayMetrics().scaledDensity;
        smallerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(1, mainSp - differenceSp));
    }
}
