/*
 * Referral count reply with a status, a numeric code and a message.
 */
package ir.selterex.beyteshekasteh.model;

public class ReferralCountResponse {
    public boolean status;
    public int ref_counts;
    public int code;
    public String message;
}
