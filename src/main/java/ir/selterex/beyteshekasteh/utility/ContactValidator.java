package ir.selterex.beyteshekasteh.utility;

import java.util.regex.Pattern;

/**
 * Tells an email address from an Iranian mobile number, as typed in the login dialog.
 */
public class ContactValidator {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    // 09xxxxxxxxx, also written as +989xxxxxxxxx or 00989xxxxxxxxx.
    private static final Pattern MOBILE = Pattern.compile("^(\\+98|0098|0)9\\d{9}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isMobile(String text) {
        return text != null && MOBILE.matcher(text.trim()).matches();
    }
}
