/*
 * Request body for posting a message: either a titled new thread or an untitled reply naming its
 * parent message id.
 */
package ir.selterex.beyteshekasteh.forum;

// مدل Request
public class MessageRequest {
    public String title;
    public String content;
    public Integer reply_to_message_id;

    public MessageRequest(String title, String content) {
        this.title = title;
        this.content = content;
        this.reply_to_message_id=null;
    }

    public MessageRequest(String content, Integer reply_to_message_id) {
        this.title = null;
        this.content = content;
        this.reply_to_message_id = reply_to_message_id;
    }
}
