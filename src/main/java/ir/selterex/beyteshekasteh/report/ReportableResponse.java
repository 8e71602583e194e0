/*
 * Result of a user or message report: a status flag, a server message and a code.
 */
package ir.selterex.beyteshekasteh.report;

public class ReportableResponse {
    public boolean status;
    public String message;
    public int code;
}
