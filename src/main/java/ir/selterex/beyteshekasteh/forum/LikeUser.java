/*
 * Plain holder for one user in a message's likes list.
 */
package ir.selterex.beyteshekasteh.forum;

public class LikeUser {
    public int user_id;
    public String name;
    public String avatar;
    public String liked_at;
}
