/*
 * One page of poem history items with the top-level CurrentUserScore and paging counts.
 */
package ir.selterex.beyteshekasteh.model;

import java.util.List;

public class PoemHistoryResponse {
    public boolean status;
    public CurrentUserScore current_user_score;
    public List<PoemHistoryItem> data;
    public int total_count;
    public int current_page;
}
