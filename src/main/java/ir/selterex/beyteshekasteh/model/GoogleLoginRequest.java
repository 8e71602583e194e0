/*
 * Carries a Google account's id, email, name and avatar as a login request, all set together by
 * its one constructor.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * درخواست ورود با گوگل
 */
public class GoogleLoginRequest {
    public String google_id;
    public String email;
    public String name;
    public String avatar;

    public GoogleLoginRequest(String google_id, String email, String name, String avatar) {
        this.google_id = google_id;
        this.email = email;
        this.name = name;
        this.avatar = avatar;
    }
}
