/*
 * Groups the request bodies for email authentication. The outer class carries login credentials.
 * Nested static classes carry the email and OTP for verifying a reset, the email alone for asking
 * for a reset, and the registration fields. Because they are static, each nested class is built on
 * its own, without an outer instance.
 */
package ir.selterex.beyteshekasteh.model;

/**
 * درخواست ورود با ایمیل
 */
public class EmailLoginRequest {
    public String email;
    public String password;

    public EmailLoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * درخواست تأیید OTP برای بازنشانی رمز عبور
     */
    public static class ResetPasswordVerifyRequest {
        public String email;
        public String otp;

        public ResetPasswordVerifyRequest(String email, String otp) {
            this.email = email;
            this.otp = otp;
        }
    }

    /**
     * درخواست بازنشانی رمز عبور
     */
    public static class ResetPasswordRequest {
        public String email;

        public ResetPasswordRequest(String email) {
            this.email = email;
        }
    }

    /**
     * درخواست ثبت‌نام با ایمیل
     */
    public static class EmailRegisterRequest {
        public String email;
        public String password;
        /**
         * The confirmation is stored beside the password exactly as given; nothing here compares
         * the two.
         */
        public String password_confirmation;
        public String full_name;
        public String ref_code;

        public EmailRegisterRequest(String email, String password, String password_confirmation, String full_name, String ref_code) {
            this.email = email;
            this.password = password;
            this.password_confirmation = password_confirmation;
            this.full_name = full_name;
            this.ref_code = ref_code;
        }
    }
}
