/*
 * Reply to sending a private message: status, text, and the new message's id and subject.
 */
package ir.selterex.beyteshekasteh.privatemessage;

// مدل برای ارسال پیام
public class SendPrivateMessageResult {
    public boolean status;
    public String message;
    public SendData data;

    public static class SendData {
        public int id;
        public String subject;
    }
}
