/*
 * Result of an email login or registration: status, token, user details and an error message.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * پاسخ ورود/ثبت‌نام
 */
public class EmailLoginResponse {
    public boolean status;
    public String token;
    public int user_id;
    public String user_email;
    public String user_full_name;
    public String phone;
    public String message; // برای پیام‌های خطا
}
