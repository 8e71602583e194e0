/*
 * Login result carrying status, token, user identity and contact fields, nested ScoreResponse
 * data, a message, a code and an avatar. The nested ResetPassword class holds a password-reset
 * reply with an expiry ttl.
 */
package ir.selterex.beyteshekasteh.model;

public class LoginResponse {
    public boolean status;
    public String token;
    public int user_id;
    public String user_full_name;
    public String user_mid_name;
    public String phone;
    public String user_email;
    public ScoreResponse score_data;
    public String message;
    public int code;
    public String avatar;

    public static class ResetPassword{
        public String new_pass;
        public boolean status;
        public String message;
        public int expire_ttl;
        public String type;

    }
}
