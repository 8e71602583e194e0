/*
 * One page of like users, with total count and current and last page.
 */
package ir.selterex.beyteshekasteh.forum;

import java.util.List;

public class LikesListResponse {
    public boolean status;
    public List<LikeUser> items;
    public int total_count;
    public int current_page;
    public int last_page;
}
