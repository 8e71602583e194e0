/*
 * Bundles a verse id, a challenge id, the user's answer text and an integer response_meta into one
 * request. The fields are package-private and set only by the constructor.
 */
package ir.selterex.beyteshekasteh.model;

public class AnswerCheckRequest {

    int verse_id;
    int challenge_id;
    String user_answer;
    int response_meta;

    public AnswerCheckRequest(int verse_id, int challenge_id, String user_answer, int response_meta) {
        this.verse_id = verse_id;
        this.challenge_id = challenge_id;
        this.user_answer = user_answer;
        this.response_meta = response_meta;
    }
}
