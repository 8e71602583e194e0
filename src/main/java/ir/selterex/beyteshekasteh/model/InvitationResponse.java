/*
 * Wraps a polling result: an app version code, online-user and waiting-game counts, a status flag,
 * and optional invitation and sponsor objects. All fields are private and reached through getters
 * and setters.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * مدل پاسخ دعوت‌نامه
 */
public class InvitationResponse {
    private int app_ver_code;
    private int total_online_users;
    private boolean status;
    private Invitation invitation;
    private SponsorModel sponsor;
    private int total_waiting_game;

    public boolean isStatus() {
        return status;
    }

    /**
     * The plural accessor name wraps the singular field total_waiting_game; this getter and the
     * setter below read and write that one field.
     */
    public int getTotalWaitingGames() {
        return total_waiting_game;
    }

    public void setTotalWaitingGames(int total_waiting_game) {
        this.total_waiting_game = total_waiting_game;
    }
    public int getTotalOnlineUsers() {
        return total_online_users;
    }

    public void setTotalOnlineUsers(int total_online_users) {
        this.total_online_users = total_online_users;
    }

    public int getApp_ver_code() {
        return app_ver_code;
    }

    public void setApp_ver_code(int app_ver_code) {
        this.app_ver_code = app_ver_code;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Returns null when no invitation has been set, so callers check for null before use.
     */
    public Invitation getInvitation() {
        return invitation;
    }

    public SponsorModel getSponsor() {
        return sponsor;
    }

    public void setSponsor(SponsorModel sponsor) {
        this.sponsor = sponsor;
    }

    public void setInvitation(Invitation invitation) {
        this.invitation = invitation;
    }

    /**
     * Builds a debug text from status, app_ver_code, total_online_users and invitation only;
     * sponsor and total_waiting_game do not appear in it.
     */
    @Override
    public String toString() {
        return "InvitationResponse{" +
                "status=" + status +
                "app_ver_code=" + app_ver_code +
                "total_online_users=" + total_online_users +
                ", invitation=" + invitation +
                '}';
    }
}
