/*
 * User profile reply with name, contact details, premium state and due date, user id and an
 * optional sponsor block.
 */
package ir.selterex.beyteshekasteh.model;

public class ProfileResponse {
    public String name;
    public String avatar;
    public String email;
    public String message;
    public Boolean status;
    public Boolean is_premium;
    public String middle_name;
    public String premium_due_date;
    public int user_id;
    public String phone;
    public SponsorModel sponsor;
}
