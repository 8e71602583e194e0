/*
 * Result of a verse report, with the same three fields as ReportableResponse.
 */
package ir.selterex.beyteshekasteh.report;

public class VerseReportResponse {
    public String message;
    public boolean status;
    public int code;
}
