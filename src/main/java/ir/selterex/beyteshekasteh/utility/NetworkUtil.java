/*
 * Reports whether the device has an active, connected network, based on the ConnectivityManager's
 * active network info.
 */
package ir.selterex.beyteshekasteh.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when no network is active; a null context or a missing service also gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
