/*
 * One page of user search results, with the total count and current page number.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import java.util.List;

public class UsersResponse {
    public boolean status;
    public List<UserItem> items;
    public int total_count;
    public int current_page;
}
