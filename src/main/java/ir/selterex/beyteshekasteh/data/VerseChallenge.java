/*
 * Immutable holder for one verse challenge; every field is public and final and is set once in the
 * constructor.
 */
package ir.selterex.beyteshekasteh.data;

import java.util.List;

public class VerseChallenge {
    public final int challenge_id;
    public final String masked_verse;
    public final List<String> options;
    public final String poem_tree;
    public final int poem_id;
    public final int verse_id;
    public final String poem_url;
    public final int resp_time;
    public final boolean can_skip_verse;
    public final int res_meta;
    public final Boolean is_reported;

    /**
     * Parameter order differs from field order: poem_url comes after res_meta. is_reported is a
     * boxed Boolean and may be null, and the options list is stored as given, not copied.
     */
    public VerseChallenge(int challenge_id, String masked_verse, List<String> options, String poem_tree, int poem_id, int verse_id, int resp_time, boolean can_skip_verse, int res_meta, String poem_url, Boolean is_reported) {
        this.challenge_id = challenge_id;
        this.masked_verse = masked_verse;
        this.options = options;
        this.poem_tree = poem_tree;
        this.poem_id = poem_id;
        this.poem_url = poem_url;
        this.verse_id = verse_id;
        this.resp_time = resp_time;
        this.can_skip_verse = can_skip_verse;
        this.res_meta = res_meta;
        this.is_reported = is_reported;
    }
}
