/*
 * Reply with a status and the count of unseen forum items.
 */
package ir.selterex.beyteshekasteh.model;

public class UnseenForumResponse {
    public boolean status;
    public int unseen_count;
}
