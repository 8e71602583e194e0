/*
 * Result of sending a message: a success flag and a text message.
 */
package ir.selterex.beyteshekasteh.forum;

// مدل Response
public class MessageSendResult {
    public boolean status;
    public String message;
}
