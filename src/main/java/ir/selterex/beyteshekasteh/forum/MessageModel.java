/*
 * Holds one forum message as received, plus a depth used to indent replies. MessageViewModel
 * normalizes the reply fields and sets depth before the list is shown.
 */
package ir.selterex.beyteshekasteh.forum;

public class MessageModel {
    public int id;
    public int user_id;
    public String name;
    public String title;
    public String content;
    public String avatar;
    public String created_at;
    public int likes_count;
    public boolean is_liked;
    public int replies_count;
    public boolean is_sent_by_me;
    public boolean show_in_mahfel;
    // پاسخ‌گویی (رشته‌بندی)
    public Integer reply_to_message_id;
    /**
     * MessageViewModel copies this id into reply_to_message_id when that is null and the id is
     * above 0; a reply_to_message_id of 0 is treated as no parent.
     */
    public ReplyTo reply_to;
    // پریمیوم
    public boolean isPremiumUser;

    // عمق رشته
    public int depth = 0;

    public MessageModel(
            int id,
            String name,
            String content,
            String avatar,
            String created_at,
            int likes_count,
            boolean is_liked,
            int replies_count,
            boolean is_sent_by_me,
            boolean show_in_mahfel
    ) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.avatar = avatar;
        this.created_at = created_at;
        this.likes_count = likes_count;
        this.is_liked = is_liked;
        this.replies_count = replies_count;
        this.is_sent_by_me = is_sent_by_me;
        this.show_in_mahfel = show_in_mahfel;
    }

    /**
     * Local message with id 0, no likes or replies, and every flag false.
     */
    public MessageModel(String name, String content, String avatar, String created_at) {
        this(0, name, content, avatar, created_at, 0, false, 0, false, false);
    }

    public static class ReplyTo {
        public int id;
        public String name;
        public String title;
        public String content;
    }
}
