package ir.selterex.beyteshekasteh.privatemessage;

/**
 * Reply to block, unblock and the delete actions.
 */
public class BlockUserResponse {
    /**
     * Only the status flag of the reply is kept.
     */
    public boolean status;
}
