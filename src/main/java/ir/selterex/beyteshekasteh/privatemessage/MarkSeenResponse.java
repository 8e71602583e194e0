package ir.selterex.beyteshekasteh.privatemessage;

/**
 * Reply after marking private messages as read.
 */
public class MarkSeenResponse {
    /**
     * Only the status flag of the reply is kept.
     */
    public boolean status;
}
