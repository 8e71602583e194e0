/*
 * Report body shared by the user, private-message and forum report calls; reportable_type ("user",
 * "message" or "mahfel") says what reportable_id names.
 */
package ir.selterex.beyteshekasteh.report;

public class ReportableRequest {
    public int reportable_id;
    public String reason;
    public String reportable_type;
    public String description;

    public ReportableRequest(int reportable_id, String reason, String reportable_type, String description) {
        this.reportable_id = reportable_id;
        this.reason = reason;
        this.reportable_type = reportable_type;
        this.description = description;
    }
}
