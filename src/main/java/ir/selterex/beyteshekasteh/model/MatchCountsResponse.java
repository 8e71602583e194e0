/*
 * Online, waiting and active match counts with a status and a message.
 */
package ir.selterex.beyteshekasteh.model;

public class MatchCountsResponse {
    public boolean status;
    public int online_count;
    public int waiting_count;
    public int active_count;
    public String message;
}
