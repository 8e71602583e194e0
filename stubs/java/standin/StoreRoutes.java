/*
 * Part of the game-server stand-in (see GameServer.java): the lamp packages, purchases and the daily prize wheel.
 */
package standin;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreRoutes {
    private static final ZoneId ZONE = ZoneId.of("Asia/Tehran");

    /** A package of the store; inactive ones and those of another store are not listed. */
    public static class LampPackage {
        public final int id;
        public final String sku, title, description, store;
        public final int lampCount, price;
        public boolean active = true;

        LampPackage(int id, String sku, String title, String description, int lampCount, int price, String store) {
            this.id = id;
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.lampCount = lampCount;
            this.price = price;
            this.store = store;
        }
    }

    /** One slot of the wheel. */
    public static class Reward {
        public final String name, color;
        public final int lampCount;
        public double probability;

        Reward(String name, int lampCount, String color, double probability) {
            this.name = name;
            this.lampCount = lampCount;
            this.color = color;
            this.probability = probability;
        }
    }

    public final List<LampPackage> packages = new ArrayList<>();
    public final List<Reward> rewards = new ArrayList<>();
    public int maxDailySpins = 3;
    /** Purchase tokens already saved, with the id of the user who saved each. */
    public final Map<String, Integer> savedPurchases = new HashMap<>();
    private final Map<Integer, LocalDate> spinDay = new HashMap<>();
    private final Map<Integer, Integer> spinsUsed = new HashMap<>();
    private final GameServer server;

    StoreRoutes(GameServer server) {
        this.server = server;
        packages.add(new LampPackage(1, "lamp_10", "بستهٔ کوچک", "ده چراغ برای چند بیت تازه", 10, 20000, "bazaar"));
        packages.add(new LampPackage(2, "lamp_50", "بستهٔ میانه", "پنجاه چراغ، با تخفیف", 50, 80000, "bazaar"));
        packages.add(new LampPackage(3, "lamp_200", "بستهٔ بزرگ", "دویست چراغ برای شب‌های دراز", 200, 250000, "bazaar"));
        packages.add(new LampPackage(4, "lamp_10_myket", "بستهٔ کوچک", "ده چراغ", 10, 20000, "myket"));
        LampPackage old = new LampPackage(5, "lamp_25_old", "بستهٔ پیشین", "دیگر فروخته نمی‌شود", 25, 50000, "bazaar");
        old.active = false;
        packages.add(old);

        rewards.add(new Reward("پوچ", 0, "#9E9E9E", 0.30));
        rewards.add(new Reward("۱ چراغ", 1, "#1E6B5C", 0.30));
        rewards.add(new Reward("۲ چراغ", 2, "#C9A227", 0.20));
        rewards.add(new Reward("۳ چراغ", 3, "#B8620F", 0.12));
        rewards.add(new Reward("۵ چراغ", 5, "#6A1B9A", 0.06));
        rewards.add(new Reward("۱۰ چراغ", 10, "#C62828", 0.02));

        server.on("GET", "lamp-packages", this::lampPackages);
        server.on("POST", "purchase/save", this::savePurchase);
        server.on("GET", "score/spinner-rewards", this::spinnerRewards);
        server.on("POST", "score/spinner-reward", this::spin);
    }

    private Object lampPackages(GameServer.Request request) {
        String store = request.query.get("store");
        if (store == null || store.isEmpty()) {
            throw GameServer.error(422, "فروشگاه مشخص نشده است");
        }
        List<Object> list = new ArrayList<>();
        for (LampPackage p : packages) {
            if (p.active && p.store.equals(store)) {
                list.add(GameServer.obj("id", p.id, "title", p.title, "description", p.description,
                        "lamp_count", p.lampCount, "price", p.price, "store", p.store, "is_active", 1, "sku", p.sku));
            }
        }
        return list;
    }

    /** The store's purchase is trusted as paid; a token counts once, and the lamps are the package's own. */
    private Object savePurchase(GameServer.Request request) {
        JsonObject body = request.json();
        String sku = GameServer.str(body, "sku");
        String token = GameServer.str(body, "token");
        if (token == null || token.isEmpty() || GameServer.str(body, "orderId") == null) {
            throw GameServer.error(422, "اطلاعات خرید ناقص است");
        }
        LampPackage bought = null;
        for (LampPackage p : packages) {
            if (p.active && p.sku.equals(sku)) bought = p;
        }
        if (bought == null) {
            throw GameServer.error(404, "بسته پیدا نشد");
        }
        if (savedPurchases.containsKey(token)) {
            throw GameServer.error(409, "این خرید پیش‌تر ثبت شده است");
        }
        GameServer.User user = request.user();
        savedPurchases.put(token, user.id);
        user.lampCount += bought.lampCount;
        return GameServer.obj("success", true, "message", "خرید ثبت شد", "score_data", AccountRoutes.scoreData(user));
    }

    private int remainingSpins(GameServer.User user) {
        LocalDate today = LocalDate.now(ZONE);
        if (!today.equals(spinDay.get(user.id))) {
            spinDay.put(user.id, today);
            spinsUsed.put(user.id, 0);
        }
        return Math.max(0, maxDailySpins - spinsUsed.get(user.id));
    }

    /** Seconds until the spins reset, at the next midnight. */
    private static long nextResetSeconds() {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        return Math.max(1, Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZONE)).getSeconds());
    }

    private Object spinnerRewards(GameServer.Request request) {
        List<Object> list = new ArrayList<>();
        for (Reward r : rewards) {
            list.add(GameServer.obj("name", r.name, "lamp_count", r.lampCount, "color", r.color, "probability", r.probability));
        }
        return GameServer.obj("rewards", list, "remaining_spins", remainingSpins(request.user()),
                "next_reset_seconds", nextResetSeconds(), "max_daily_spins", maxDailySpins);
    }

    private Object spin(GameServer.Request request) {
        GameServer.User user = request.user();
        if (remainingSpins(user) <= 0) {
            throw GameServer.error(429, "چرخش‌های امروز شما تمام شده است");
        }
        double total = 0;
        for (Reward r : rewards) total += r.probability;
        double pick = server.random().nextDouble() * total;
        int index = 0;
        while (index < rewards.size() - 1 && (pick -= rewards.get(index).probability) >= 0) index++;
        Reward won = rewards.get(index);
        spinsUsed.merge(user.id, 1, Integer::sum);
        user.lampCount += won.lampCount;
        return GameServer.obj("selected_index", index, "lamp_count", won.lampCount, "score", user.score,
                "total_lamp_count", user.lampCount, "badge", AccountRoutes.badgeFor(user.score),
                "mask_count", user.maskCount, "resp_time", 60, "updated_at", ZonedDateTime.now(ZONE).toString(),
                "next_reset_seconds", nextResetSeconds(), "remaining_spins", remainingSpins(user));
    }
}
