package ir.selterex.beyteshekasteh.privatemessage;

/**
 * One conversation in the list; last_message arrives encrypted and is decrypted in place by the
 * list screen.
 */
public class PrivateConversationModel {
    public int id;
    public int other_user_id;
    public String other_user_name;
    public String other_user_avatar;
    public String subject;
    /**
     * Ciphertext until the list screen replaces it with the decrypted text.
     */
    public String last_message;
}
