/*
 * One history entry for a played verse: the poem and poet, masked and full verse text, options,
 * the correct and user answers, an integer correctness status, a challenge count and report
 * details.
 */
package ir.selterex.beyteshekasteh.model;

import java.util.List;

public class PoemHistoryItem {
    public int poem_id;
    public String poem_text;
    public String poem_url;
    public String poet_name;
    public String used_date;
    public String masked_text;
    public String verse_full_text;
    public int verse_id;
    public List<String> options;
    public String correct_answer;
    public String user_answer;
    public int correct_status;
    public int challengeCount;
    public String description;
    public String report_status;
    public boolean is_reported;
}
