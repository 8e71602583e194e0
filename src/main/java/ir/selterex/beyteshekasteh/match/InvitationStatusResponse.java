/*
 * Fields of an invitation status reply, holding a match id.
 */
package ir.selterex.beyteshekasteh.match;

public class InvitationStatusResponse {
    public boolean status;
    public String message;
    public String invitation_status;
    public int match_id;
}
