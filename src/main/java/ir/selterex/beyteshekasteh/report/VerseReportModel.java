/*
 * Request body for the verse report call, naming the verse and its poem plus the user's free-text
 * description.
 */
package ir.selterex.beyteshekasteh.report;

public class VerseReportModel {

    public int verse_id;
    public int poem_id;
    public String description;

    public VerseReportModel(int verse_id, int poem_id, String description) {
        this.verse_id = verse_id;
        this.poem_id = poem_id;
        this.description = description;
    }

}
