/*
 * Purchase reply: a success flag, updated score data and a message.
 */
package ir.selterex.beyteshekasteh.model;

public class PurchaseResponse {
    public boolean success;
    public ScoreResponse score_data;
    public String message;
}
