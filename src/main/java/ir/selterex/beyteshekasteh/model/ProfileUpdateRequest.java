/*
 * Profile update body. The three constructors fill name alone, name and phone, or all three, and
 * leave any field not passed null, so the caller chooses how many fields to fill.
 */
package ir.selterex.beyteshekasteh.model;

public class ProfileUpdateRequest {
    public String name;
    public String phone;
    public String middle_name;

    public ProfileUpdateRequest(String name) {
        this.name = name;
    }

    public ProfileUpdateRequest(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public ProfileUpdateRequest(String name, String phone, String middle_name) {
        this.name = name;
        this.phone = phone;
        this.middle_name = middle_name;
    }
}
