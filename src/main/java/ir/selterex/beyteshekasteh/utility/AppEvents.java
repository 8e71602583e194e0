/*
 * Holds two constant action strings, each prefixed with the app's package name.
 */
package ir.selterex.beyteshekasteh.utility;

public class AppEvents {
    public static final String ACTION_SCORE_CHANGED = "ir.selterex.beyteshekasteh.ACTION_SCORE_CHANGED";
    public static final String ACTION_INVITE_RECEIVED = "ir.selterex.beyteshekasteh.ACTION_INVITE_RECEIVED";
}
