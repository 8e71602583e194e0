package ir.selterex.beyteshekasteh.privatemessage;

/**
 * One private message. message arrives encrypted and is decrypted in place; is_system marks a
 * row the client adds itself.
 */
public class PrivateMessageModel {
    public int id;
    public int sender_id;
    public String sender_name;
    public String sender_avatar;
    public int receiver_id;
    public String receiver_name;
    public String subject;
    public String message;
    public boolean is_read;
    public boolean is_sent_by_me;
    public String created_at;
    public boolean is_system;

    public PrivateMessageModel() {
    }
}
