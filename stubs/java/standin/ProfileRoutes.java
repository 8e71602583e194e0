/*
 * Part of the game-server stand-in (see GameServer.java): the player's profile, photo, sign-out, referral count and player reports.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileRoutes {
    /** One player's report of another (users/report). */
    public static final class Report {
        public final int reporterId;
        public final int userId;
        public final String reason;
        public final String description;

        Report(int reporterId, int userId, String reason, String description) {
            this.reporterId = reporterId;
            this.userId = userId;
            this.reason = reason;
            this.description = description;
        }
    }

    static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;

    private final GameServer server;
    private final List<Report> reports = new ArrayList<>();
    /** Uploaded photos by file name, served at avatars/{file}. */
    private final Map<String, byte[]> avatars = new HashMap<>();
    private int nextAvatar = 1;
    /** The sponsor banner that get-profile and the match poll carry; hidden until someone sets it. */
    public String sponsorLogoUrl = "";
    public String sponsorUrl = "";
    public boolean sponsorShown = false;

    ProfileRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "get-profile", this::profile);
        server.on("POST", "update-profile", this::update);
        server.on("POST", "update-profile-image", this::updateImage);
        server.onOpen("GET", "avatars/{file}", this::avatar);
        server.on("POST", "logout", this::logout);
        server.on("GET", "get-ref-count", this::refCount);
        server.on("POST", "users/report", this::report);
    }

    static String phoneOf(GameServer.User user) {
        if (!user.phone.isEmpty()) return user.phone;
        return AccountRoutes.isMobile(user.login) ? user.login : "";
    }

    public Map<String, Object> sponsor() {
        return GameServer.obj("logoUrl", sponsorLogoUrl, "Url", sponsorUrl, "isShow", sponsorShown);
    }

    private Object profile(GameServer.Request request) {
        GameServer.User user = request.user();
        return GameServer.obj("status", true, "user_id", user.id, "name", user.name, "middle_name", user.middleName,
                "avatar", user.avatar, "email", user.email(), "phone", phoneOf(user),
                "is_premium", user.isPremium, "premium_due_date", user.premiumDueDate, "sponsor", sponsor());
    }

    /** Name and middle name are replaced; a null phone leaves the phone as it is. */
    private Object update(GameServer.Request request) {
        GameServer.User user = request.user();
        JsonObject body = request.json();
        String name = GameServer.str(body, "name");
        String middleName = GameServer.str(body, "middle_name");
        String phone = GameServer.str(body, "phone");
        if (name == null || name.trim().length() < 2 || name.trim().length() > 50) {
            throw GameServer.error(422, "نام باید میان ۲ تا ۵۰ حرف باشد");
        }
        if (middleName != null && middleName.trim().length() > 50) {
            throw GameServer.error(422, "نام میانی بیش از ۵۰ حرف است");
        }
        if (phone != null) {
            phone = phone.trim();
            if (!AccountRoutes.isMobile(phone)) {
                throw GameServer.error(422, "شماره همراه نادرست است");
            }
            for (GameServer.User other : server.users()) {
                if (other != user && (phone.equals(other.login) || phone.equals(other.phone))) {
                    throw GameServer.error(409, "این شماره همراه از آنِ حساب دیگری است");
                }
            }
            user.phone = phone;
        }
        user.name = name.trim();
        user.middleName = middleName == null ? "" : middleName.trim();
        return GameServer.obj("status", true, "message", "اطلاعات حساب ذخیره شد", "code", 200,
                "name", user.name, "middle_name", user.middleName, "phone", phoneOf(user));
    }

    /** The multipart part "profile_image" must hold a JPEG or PNG file of at most 2 MB. */
    private Object updateImage(GameServer.Request request) {
        byte[] image = multipartPart(request, "profile_image");
        if (image == null || image.length == 0) {
            throw GameServer.error(422, "تصویری فرستاده نشد");
        }
        if (image.length > MAX_IMAGE_BYTES) {
            throw GameServer.error(422, "حجم تصویر بیش از ۲ مگابایت است");
        }
        boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8;
        boolean png = image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        if (!jpeg && !png) {
            throw GameServer.error(422, "فایل فرستاده‌شده تصویر نیست");
        }
        String file = request.user().id + "-" + nextAvatar++ + ".jpg";
        avatars.put(file, image);
        request.user().avatar = server.url() + "/avatars/" + file;
        return GameServer.obj("status", true, "message", "تصویر حساب به‌روز شد", "code", 200,
                "avatar", request.user().avatar);
    }

    private Object avatar(GameServer.Request request) {
        byte[] image = avatars.get(request.pathParams.get("file"));
        if (image == null) {
            throw GameServer.error(404, "تصویر پیدا نشد");
        }
        return image;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    static byte[] multipartPart(GameServer.Request request, String name) {
        String type = request.contentType == null ? "" : request.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw GameServer.error(422, "درخواست باید multipart باشد");
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the file comes back unchanged.
        String body = new String(request.rawBody, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            if (!headers.contains("name=\"" + name + "\"")) continue;
            String data = part.substring(headersEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private Object logout(GameServer.Request request) {
        server.revoke(request.token());
        return GameServer.obj("status", true, "message", "از حساب خارج شدید");
    }

    private Object refCount(GameServer.Request request) {
        int count = 0;
        for (GameServer.User user : server.users()) {
            if (Integer.valueOf(request.user().id).equals(user.referrerId)) count++;
        }
        return GameServer.obj("status", true, "ref_counts", count, "code", 200, "message", "");
    }

    private Object report(GameServer.Request request) {
        JsonObject body = request.json();
        int userId = GameServer.num(body, "reportable_id", -1);
        String description = GameServer.str(body, "description");
        if (!"user".equals(GameServer.str(body, "reportable_type"))) {
            throw GameServer.error(422, "نوع گزارش نادرست است");
        }
        if (server.user(userId) == null) {
            throw GameServer.error(404, "کاربر پیدا نشد");
        }
        if (userId == request.user().id) {
            throw GameServer.error(422, "نمی‌توانید خودتان را گزارش کنید");
        }
        if (description == null || description.trim().isEmpty()) {
            throw GameServer.error(422, "توضیح گزارش را بنویسید");
        }
        for (Report report : reports) {
            if (report.reporterId == request.user().id && report.userId == userId) {
                throw GameServer.error(409, "این کاربر را پیش‌تر گزارش کرده‌اید");
            }
        }
        reports.add(new Report(request.user().id, userId, GameServer.str(body, "reason"), description.trim()));
        return GameServer.obj("status", true, "message", "گزارش شما ثبت شد", "code", 200);
    }

    public List<Report> reports() {
        synchronized (server) {
            return new ArrayList<>(reports);
        }
    }

    /** An uploaded photo by its avatar address, or null. */
    public byte[] avatarAt(String url) {
        synchronized (server) {
            return url == null ? null : avatars.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }
}
