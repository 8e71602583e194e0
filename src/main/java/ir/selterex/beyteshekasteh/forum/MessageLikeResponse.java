/*
 * Result of a like request: success flag, new like count, liked state.
 */
package ir.selterex.beyteshekasteh.forum;

public class MessageLikeResponse {
    public boolean status;
    public int likes_count;
    public boolean is_liked;
}
