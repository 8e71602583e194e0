/*
 * Part of the game-server stand-in (see GameServer.java): signing up, signing in (email or mobile
 * with a password, or a Google account), resetting a password, and the score data that every
 * login answer carries.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountRoutes {
    private final GameServer server;
    /** What the stand-in "sent" by SMS or email: one-time codes and new passwords, newest last. */
    private final List<String[]> outbox = new ArrayList<>();

    AccountRoutes(GameServer server) {
        this.server = server;
        server.onOpen("POST", "auth/email-signup", this::signup);
        server.onOpen("POST", "auth/email", this::login);
        server.onOpen("POST", "auth/google", this::google);
        server.onOpen("POST", "auth/reset-password", this::resetPassword);
        server.onOpen("POST", "auth/reset-password-verify", this::resetPasswordVerify);
    }

    static boolean isMobile(String login) {
        return login != null && login.matches("^(\\+98|0098|0)9\\d{9}$");
    }

    static boolean isEmail(String login) {
        return login != null && login.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    public static String badgeFor(int score) {
        if (score < 50) return "نوآموز";
        if (score < 150) return "شاعرک";
        if (score < 400) return "سخن‌سنج";
        if (score < 1000) return "ادیب";
        return "استاد سخن";
    }

    /** The score block of login, get-score and purchase answers. */
    public static Map<String, Object> scoreData(GameServer.User user) {
        return GameServer.obj("status", true, "score", user.score, "lamp_count", user.lampCount,
                "badge", badgeFor(user.score), "mask_count", user.maskCount, "resp_time", 60,
                "is_premium", user.isPremium, "premium_due_date", user.premiumDueDate);
    }

    private Map<String, Object> loginAnswer(GameServer.User user) {
        return GameServer.obj("status", true, "token", server.tokenFor(user), "user_id", user.id,
                "user_full_name", user.name, "user_mid_name", user.middleName,
                "phone", isMobile(user.login) ? user.login : user.phone,
                "user_email", user.login, "avatar", user.avatar,
                "score_data", scoreData(user), "message", "خوش آمدید", "code", 200);
    }

    private Object signup(GameServer.Request request) {
        JsonObject body = request.json();
        String login = GameServer.str(body, "email");
        String password = GameServer.str(body, "password");
        String fullName = GameServer.str(body, "full_name");
        String refCode = GameServer.str(body, "ref_code");
        if (!isEmail(login) && !isMobile(login)) {
            throw GameServer.error(422, "ایمیل یا شماره همراه نادرست است");
        }
        if (password == null || password.length() < 6 || !password.equals(GameServer.str(body, "password_confirmation"))) {
            throw GameServer.error(422, "رمز عبور نادرست است");
        }
        if (fullName == null || fullName.trim().length() < 2) {
            throw GameServer.error(422, "نام را وارد کنید");
        }
        if (server.userByLogin(login) != null) {
            throw GameServer.error(401, "این حساب قبلاً ثبت شده است");
        }
        GameServer.User referrer = null;
        if (refCode != null && !refCode.trim().isEmpty()) {
            try {
                referrer = server.user(Integer.parseInt(refCode.trim()) - 1000);
            } catch (NumberFormatException ignored) {
                // an unreadable code is refused below
            }
            if (referrer == null) {
                throw GameServer.error(422, "کد معرف نامعتبر است");
            }
        }
        GameServer.User user = server.newUser(login.trim(), password, fullName.trim());
        if (referrer != null) {
            user.referrerId = referrer.id;
        }
        return loginAnswer(user);
    }

    private Object login(GameServer.Request request) {
        JsonObject body = request.json();
        GameServer.User user = server.userByLogin(GameServer.str(body, "email"));
        if (user == null || user.password == null || !user.password.equals(GameServer.str(body, "password"))) {
            throw GameServer.error(422, "اطلاعات ورود نامعتبر است");
        }
        return loginAnswer(user);
    }

    private Object google(GameServer.Request request) {
        JsonObject body = request.json();
        String googleId = GameServer.str(body, "google_id");
        String email = GameServer.str(body, "email");
        if (googleId == null || googleId.isEmpty() || !isEmail(email)) {
            throw GameServer.error(422, "حساب گوگل نامعتبر است");
        }
        GameServer.User user = null;
        for (GameServer.User candidate : server.users()) {
            if (googleId.equals(candidate.googleId)) user = candidate;
        }
        if (user == null) user = server.userByLogin(email);
        if (user == null) {
            String name = GameServer.str(body, "name");
            user = server.newUser(email, null, name == null || name.isEmpty() ? email : name);
            String avatar = GameServer.str(body, "avatar");
            user.avatar = avatar == null ? "" : avatar;
        }
        user.googleId = googleId;
        return loginAnswer(user);
    }

    private Object resetPassword(GameServer.Request request) {
        String login = GameServer.str(request.json(), "email");
        GameServer.User user = server.userByLogin(login);
        if (user == null) {
            throw GameServer.error(404, "حسابی با این مشخصات پیدا نشد");
        }
        if (isMobile(user.login)) {
            String otp = String.valueOf(100000 + server.random().nextInt(900000));
            user.extra.put("otp", otp);
            outbox.add(new String[]{user.login, otp});
            return GameServer.obj("status", true, "type", "mobile", "expire_ttl", 120,
                    "message", "کد تأیید به شماره همراه شما پیامک شد");
        }
        user.password = newPassword();
        outbox.add(new String[]{user.login, user.password});
        return GameServer.obj("status", true, "type", "email", "expire_ttl", 0,
                "message", "رمز عبور تازه به ایمیل شما فرستاده شد");
    }

    private Object resetPasswordVerify(GameServer.Request request) {
        JsonObject body = request.json();
        GameServer.User user = server.userByLogin(GameServer.str(body, "email"));
        if (user == null) {
            throw GameServer.error(404, "حسابی با این مشخصات پیدا نشد");
        }
        Object otp = user.extra.get("otp");
        if (otp == null || !otp.equals(GameServer.str(body, "otp"))) {
            throw GameServer.error(422, "کد تأیید نادرست است");
        }
        user.extra.remove("otp");
        user.password = newPassword();
        return GameServer.obj("status", true, "new_pass", user.password, "expire_ttl", 0,
                "message", "رمز عبور شما تغییر کرد");
    }

    private String newPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(letters.charAt(server.random().nextInt(letters.length())));
        }
        return password.toString();
    }

    /** The last code or password "sent" to this email or mobile, as a user would read it. */
    public String lastSentTo(String login) {
        synchronized (server) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (outbox.get(i)[0].equalsIgnoreCase(login)) return outbox.get(i)[1];
            }
            return null;
        }
    }
}
