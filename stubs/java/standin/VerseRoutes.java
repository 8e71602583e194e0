/*
 * Part of the game-server stand-in (see GameServer.java): the poets and collections it knows, the
 * verses it serves masked, the answer check, the score, and the verse reports. It checks an answer
 * against the verse it served and the time the app reports.
 */
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VerseRoutes {

    public static final class Poet {
        public final int id;
        public final String name;
        public final int catId;

        Poet(int id, String name, int catId) {
            this.id = id;
            this.name = name;
            this.catId = catId;
        }
    }

    public static final class Collection {
        public final int id;
        public final int poetId;
        public final String text;
        public final Integer parentId;

        Collection(int id, int poetId, String text, Integer parentId) {
            this.id = id;
            this.poetId = poetId;
            this.text = text;
            this.parentId = parentId;
        }
    }

    public static final class Verse {
        public final int id;
        public final int poemId;
        public final int catId;
        public final String poemTitle;
        public final String text;

        Verse(int id, int poemId, int catId, String poemTitle, String text) {
            this.id = id;
            this.poemId = poemId;
            this.catId = catId;
            this.poemTitle = poemTitle;
            this.text = text;
        }
    }

    /** A verse served to one user, waiting for its answer. */
    static final class Challenge {
        final int id;
        final Verse verse;
        final String answer;
        final int resMeta;
        final int respTime;

        Challenge(int id, Verse verse, String answer, int resMeta, int respTime) {
            this.id = id;
            this.verse = verse;
            this.answer = answer;
            this.resMeta = resMeta;
            this.respTime = respTime;
        }
    }

    public static final List<Poet> POETS = Arrays.asList(
            new Poet(2, "حافظ", 24),
            new Poet(7, "سعدی", 30),
            new Poet(4, "فردوسی", 40),
            new Poet(5, "مولوی", 50));

    public static final List<Collection> COLLECTIONS = Arrays.asList(
            new Collection(24, 2, "حافظ", null),
            new Collection(25, 2, "غزلیات", 24),
            new Collection(30, 7, "سعدی", null),
            new Collection(31, 7, "گلستان", 30),
            new Collection(32, 7, "غزلیات", 30),
            new Collection(40, 4, "فردوسی", null),
            new Collection(41, 4, "شاهنامه", 40),
            new Collection(50, 5, "مولوی", null),
            new Collection(51, 5, "مثنوی معنوی", 50));

    public static final List<Verse> VERSES = Arrays.asList(
            new Verse(101, 1001, 25, "غزل شمارهٔ ۱", "الا یا ایها الساقی ادر کاسا و ناولها\nکه عشق آسان نمود اول ولی افتاد مشکل‌ها"),
            new Verse(102, 1003, 25, "غزل شمارهٔ ۳", "اگر آن ترک شیرازی به دست آرد دل ما را\nبه خال هندویش بخشم سمرقند و بخارا را"),
            new Verse(103, 2010, 31, "حکایت شمارهٔ ۱۰", "بنی آدم اعضای یک پیکرند\nکه در آفرینش ز یک گوهرند"),
            new Verse(104, 2208, 32, "غزل شمارهٔ ۸", "به جهان خرم از آنم که جهان خرم از اوست\nعاشقم بر همه عالم که همه عالم از اوست"),
            new Verse(105, 3001, 41, "آغاز کتاب", "توانا بود هر که دانا بود\nز دانش دل پیر برنا بود"),
            new Verse(106, 3002, 41, "آغاز کتاب", "به نام خداوند جان و خرد\nکزین برتر اندیشه برنگذرد"),
            new Verse(107, 4001, 51, "دفتر اول", "بشنو این نی چون شکایت می‌کند\nاز جدایی‌ها حکایت می‌کند"),
            new Verse(108, 4001, 51, "دفتر اول", "هر کسی کو دور ماند از اصل خویش\nباز جوید روزگار وصل خویش"));

    public static final int RESPONSE_SECONDS = 30;
    public static final int SCORE_PER_WORD = 10;

    private final GameServer server;
    private final Map<Integer, Challenge> open = new HashMap<>();
    private final Map<Integer, Set<Integer>> reported = new HashMap<>();
    /** Each user's answered challenges, newest last, as get-my-challenges lists them. */
    private final Map<Integer, List<Map<String, Object>>> history = new HashMap<>();
    private int nextChallengeId = 1;

    VerseRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "get-new-verse", this::newVerse);
        server.on("GET", "get-score", request -> AccountRoutes.scoreData(request.user()));
        server.on("POST", "score/check-answer", this::checkAnswer);
        server.on("POST", "verse/report", this::report);
    }

    public static Poet poetOf(Verse verse) {
        Collection collection = collection(verse.catId);
        while (collection.parentId != null) collection = collection(collection.parentId);
        for (Poet poet : POETS) {
            if (poet.catId == collection.id) return poet;
        }
        throw new IllegalStateException("no poet for " + verse.id);
    }

    static Collection collection(int id) {
        for (Collection collection : COLLECTIONS) {
            if (collection.id == id) return collection;
        }
        return null;
    }

    /** True when the collection is the verse's own or one it lies in. */
    static boolean inCollection(Verse verse, int catId) {
        for (Collection c = collection(verse.catId); c != null; c = c.parentId == null ? null : collection(c.parentId)) {
            if (c.id == catId) return true;
        }
        return false;
    }

    public String poemUrl(Verse verse) {
        return server.url() + "/poem/" + verse.poemId;
    }

    private Object newVerse(GameServer.Request request) {
        GameServer.User user = request.user();
        if (user.lampCount <= 0) {
            throw GameServer.error(402, "چراغ شما تمام شده است");
        }
        int catId = request.intQuery("cat_id", 0);
        List<Verse> pool = new ArrayList<>();
        for (Verse verse : VERSES) {
            if (inCollection(verse, catId)) pool.add(verse);
        }
        if (pool.isEmpty()) pool.addAll(VERSES);
        Verse verse = pool.get(server.random().nextInt(pool.size()));

        List<String> words = new ArrayList<>(Arrays.asList(verse.text.split("\\s+")));
        int masks = Math.max(1, Math.min(user.maskCount, 3));
        List<Integer> maskedAt = new ArrayList<>();
        while (maskedAt.size() < masks) {
            int index = server.random().nextInt(words.size());
            if (!maskedAt.contains(index) && words.get(index).length() > 1) maskedAt.add(index);
        }
        maskedAt.sort(null);
        List<String> answerWords = new ArrayList<>();
        for (int index : maskedAt) answerWords.add(words.get(index));
        String answer = String.join(" - ", answerWords);

        StringBuilder masked = new StringBuilder();
        String[] lines = verse.text.split("\n");
        int wordIndex = 0;
        for (int l = 0; l < lines.length; l++) {
            String[] lineWords = lines[l].split("\\s+");
            for (int w = 0; w < lineWords.length; w++, wordIndex++) {
                masked.append(maskedAt.contains(wordIndex) ? "…" : lineWords[w]);
                if (w < lineWords.length - 1) masked.append(' ');
            }
            if (l < lines.length - 1) masked.append('\n');
        }

        List<String> options = new ArrayList<>();
        options.add(answer);
        while (options.size() < 3) {
            List<String> decoy = new ArrayList<>();
            for (int i = 0; i < masks; i++) {
                Verse other = VERSES.get(server.random().nextInt(VERSES.size()));
                String[] otherWords = other.text.split("\\s+");
                decoy.add(otherWords[server.random().nextInt(otherWords.length)]);
            }
            String option = String.join(" - ", decoy);
            if (!options.contains(option)) options.add(option);
        }
        java.util.Collections.shuffle(options, server.random());

        Challenge challenge = new Challenge(nextChallengeId++, verse, answer, server.random().nextInt(1 << 16), RESPONSE_SECONDS);
        open.put(challenge.id, challenge);
        Poet poet = poetOf(verse);
        return GameServer.obj("challenge_id", challenge.id, "masked_verse", masked.toString(), "options", options,
                "poem_tree", poet.name + " › " + collection(verse.catId).text + " › " + verse.poemTitle,
                "poem_id", verse.poemId, "verse_id", verse.id, "poem_url", poemUrl(verse),
                "resp_time", challenge.respTime, "can_skip_verse", true, "res_meta", challenge.resMeta,
                "is_reported", reported.getOrDefault(user.id, new HashSet<>()).contains(verse.id));
    }

    /**
     * The app sends the seconds it took as (seconds * 7 + 13) XOR res_meta; an answer later than the
     * verse's time, or the time-out answer "-", is wrong and costs a lamp.
     */
    private Object checkAnswer(GameServer.Request request) {
        GameServer.User user = request.user();
        JsonObject body = request.json();
        Challenge challenge = open.get(GameServer.num(body, "challenge_id", -1));
        if (challenge == null || challenge.verse.id != GameServer.num(body, "verse_id", -1)) {
            throw GameServer.error(422, "این بیت برای شما فرستاده نشده یا پیش‌تر پاسخ داده شده است");
        }
        open.remove(challenge.id);
        String userAnswer = GameServer.str(body, "user_answer");
        int decoded = GameServer.num(body, "response_meta", 0) ^ challenge.resMeta;
        boolean onTime = (decoded - 13) % 7 == 0 && (decoded - 13) / 7 >= 0 && (decoded - 13) / 7 <= challenge.respTime;
        boolean correct = onTime && challenge.answer.equals(userAnswer);
        int earned = 0;
        if (correct) {
            earned = SCORE_PER_WORD * challenge.answer.split(" - ").length;
            user.score += earned;
        } else {
            user.lampCount = Math.max(0, user.lampCount - 1);
        }

        Poet poet = poetOf(challenge.verse);
        history.computeIfAbsent(user.id, k -> new ArrayList<>()).add(GameServer.obj(
                "poet_name", poet.name, "verse_full_text", challenge.verse.text,
                "used_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                "correct_status", correct ? 1 : "-".equals(userAnswer) ? 2 : 0,
                "verse_id", challenge.verse.id, "poem_id", challenge.verse.poemId, "poem_url", poemUrl(challenge.verse)));

        Map<String, Object> answer = AccountRoutes.scoreData(user);
        answer.put("status", correct);
        answer.put("correct_answer", challenge.answer);
        answer.put("earned_score", earned);
        answer.put("message", correct ? "آفرین!" : "پاسخ درست نبود");
        return answer;
    }

    private Object report(GameServer.Request request) {
        JsonObject body = request.json();
        int verseId = GameServer.num(body, "verse_id", -1);
        boolean known = false;
        for (Verse verse : VERSES) known |= verse.id == verseId;
        if (!known) {
            throw GameServer.error(404, "بیت پیدا نشد");
        }
        String description = GameServer.str(body, "description");
        if (description == null || description.trim().isEmpty()) {
            throw GameServer.error(422, "توضیح گزارش را بنویسید");
        }
        if (!reported.computeIfAbsent(request.user().id, k -> new HashSet<>()).add(verseId)) {
            throw GameServer.error(409, "این بیت را پیش‌تر گزارش کرده‌اید");
        }
        return GameServer.obj("status", true, "message", "گزارش شما ثبت شد", "code", 200);
    }

    /** Whether this user reported the verse. */
    public boolean isReported(int userId, int verseId) {
        synchronized (server) {
            return reported.getOrDefault(userId, new HashSet<>()).contains(verseId);
        }
    }

    /** This user's answered challenges, oldest first. */
    public List<Map<String, Object>> history(int userId) {
        synchronized (server) {
            return new ArrayList<>(history.getOrDefault(userId, new ArrayList<>()));
        }
    }
}
