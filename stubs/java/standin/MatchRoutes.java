/*
 * Part of the game-server stand-in (see GameServer.java): head-to-head matches, from its own
 * in-memory polls, invitations and matches. The poll tells the app how many players are online,
 * how many games wait for an opponent, the newest app version, the sponsor, and an invitation
 * waiting for the user. A join pairs the user with another player's waiting game or opens one; an
 * accepted invitation opens a game for both. Each match serves its verses masked, checks every
 * answer against the verse it served and the time allowed, and once both players have finished
 * names the winner (more correct answers; equal is a draw) and counts up the players' "wins",
 * "losses" and "draws" (LeaderboardRoutes), which match-stats and the match leaderboard read.
 */
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MatchRoutes {
    static final long ONLINE_WINDOW_MS = 30_000L;
    /** An invitation that is not answered within this time has expired. */
    static final long INVITE_TTL_MS = 60_000L;
    public static final int VERSES_PER_MATCH = 3;
    /** Experience (added to the score) for a win, a draw and a loss. */
    static final int XP_WIN = 20, XP_DRAW = 5, XP_LOSS = -10;

    /** One verse of a match, with one word masked and three options. */
    public static final class MatchVerse {
        public final int id;
        public final String answer;
        final String masked;
        final List<String> options;

        MatchVerse(int id, String answer, String masked, List<String> options) {
            this.id = id;
            this.answer = answer;
            this.masked = masked;
            this.options = options;
        }
    }

    /** One player's answer to a match verse. */
    public static final class Answer {
        public final String text;
        public final boolean correct;
        public final int seconds;

        Answer(String text, boolean correct, int seconds) {
            this.text = text;
            this.correct = correct;
            this.seconds = seconds;
        }
    }

    public static final class Match {
        public final int id;
        public final GameServer.User player1;
        public GameServer.User player2;
        /** waiting, matched, in_progress, completed or cancelled. */
        public String status;
        public final List<MatchVerse> verses = new ArrayList<>();
        /** User id → match verse id → answer. */
        public final Map<Integer, Map<Integer, Answer>> answers = new HashMap<>();
        final Set<Integer> finished = new HashSet<>();
        public Integer winnerId;
        final Map<Integer, Integer> xp = new HashMap<>();
        String completedAt;

        Match(int id, GameServer.User player1) {
            this.id = id;
            this.player1 = player1;
        }

        GameServer.User opponentOf(GameServer.User user) {
            return user == player1 ? player2 : player1;
        }

        Map<Integer, Answer> answersOf(GameServer.User user) {
            return answers.computeIfAbsent(user.id, k -> new HashMap<>());
        }

        int correct(GameServer.User user) {
            int correct = 0;
            for (Answer answer : answersOf(user).values()) if (answer.correct) correct++;
            return correct;
        }
    }

    public static final class Invitation {
        public final int id;
        final GameServer.User from;
        final GameServer.User to;
        final Integer catId;
        final long sentAt = System.currentTimeMillis();
        /** pending, accepted, declined, cancelled or expired. */
        public String status = "pending";
        public Integer matchId;

        Invitation(int id, GameServer.User from, GameServer.User to, Integer catId) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.catId = catId;
        }
    }

    private final GameServer server;
    /** When each user last polled; a recent poll counts as online. */
    private final Map<Integer, Long> lastPoll = new HashMap<>();
    /** The version code of the newest app release, which the poll reports. */
    public int appVersionCode = 38;
    private final Map<Integer, Match> matches = new LinkedHashMap<>();
    private final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    /** Completed matches, in the order they ended. */
    private final List<Match> completed = new ArrayList<>();
    private int nextMatchId = 1;
    private int nextMatchVerseId = 1;
    private int nextInvitationId = 1;

    MatchRoutes(GameServer server) {
        this.server = server;
        server.on("GET", "matches/invites/poll", this::poll);
        server.on("GET", "matches/user/match-stats", this::stats);
        server.on("POST", "matches/join", this::join);
        server.on("GET", "matches/history", this::history);
        server.on("GET", "matches/invites/users", this::inviteUsers);
        server.on("POST", "matches/invites/send", this::sendInvite);
        server.on("GET", "matches/invites/{id}/status", this::inviteStatus);
        server.on("POST", "matches/invites/{id}/cancel", this::cancelInvite);
        server.on("POST", "matches/invites/{id}/respond", this::respond);
        server.on("GET", "matches/{id}/status", this::status);
        server.on("POST", "matches/{id}/cancel", this::cancel);
        server.on("GET", "matches/{id}/verses", this::verses);
        server.on("POST", "matches/{id}/answer", this::answer);
        server.on("POST", "matches/{id}/finish", this::finish);
        server.on("GET", "matches/{id}/result", this::result);
    }

    public Match match(int id) {
        synchronized (server) {
            return matches.get(id);
        }
    }

    public Invitation invitation(int id) {
        synchronized (server) {
            return invitations.get(id);
        }
    }

    int onlineCount() {
        long now = System.currentTimeMillis();
        int online = 0;
        for (long at : lastPoll.values()) {
            if (now - at <= ONLINE_WINDOW_MS) online++;
        }
        return online;
    }

    private boolean isOnline(GameServer.User user) {
        Long at = lastPoll.get(user.id);
        return at != null && System.currentTimeMillis() - at <= ONLINE_WINDOW_MS;
    }

    private boolean isBusy(GameServer.User user) {
        for (Match match : matches.values()) {
            boolean open = match.status.equals("waiting") || match.status.equals("matched") || match.status.equals("in_progress");
            if (open && (match.player1 == user || match.player2 == user) && !match.finished.contains(user.id)) return true;
        }
        return false;
    }

    private static Map<String, Object> player(GameServer.User user) {
        return user == null ? null : GameServer.obj("id", user.id, "name", user.name, "avatar", user.avatar,
                "badge", AccountRoutes.badgeFor(user.score));
    }

    private void expireInvitations() {
        long now = System.currentTimeMillis();
        for (Invitation invitation : invitations.values()) {
            if (invitation.status.equals("pending") && now - invitation.sentAt > INVITE_TTL_MS) invitation.status = "expired";
        }
    }

    // ---------------------------------------------------------------- poll and stats

    private Object poll(GameServer.Request request) {
        GameServer.User user = request.user();
        lastPoll.put(user.id, System.currentTimeMillis());
        expireInvitations();
        Map<String, Object> invitation = null;
        for (Invitation sent : invitations.values()) {
            if (sent.to == user && sent.status.equals("pending")) {
                invitation = GameServer.obj("id", sent.id, "from", GameServer.obj("id", sent.from.id, "name", sent.from.name));
                break;
            }
        }
        int waiting = 0;
        for (Match match : matches.values()) {
            if (match.status.equals("waiting") && match.player1 != user) waiting++;
        }
        return GameServer.obj("status", true, "app_ver_code", appVersionCode,
                "total_online_users", onlineCount(), "total_waiting_game", waiting,
                "invitation", invitation,
                "sponsor", server.profiles.sponsor());
    }

    private Object stats(GameServer.Request request) {
        GameServer.User user = request.user();
        int streak = 0, best = 0;
        for (Match match : completed) {
            if (match.player1 != user && match.player2 != user) continue;
            streak = match.winnerId != null && match.winnerId == user.id ? streak + 1 : 0;
            best = Math.max(best, streak);
        }
        int wins = LeaderboardRoutes.matchCount(user, LeaderboardRoutes.WINS);
        int losses = LeaderboardRoutes.matchCount(user, LeaderboardRoutes.LOSSES);
        int draws = LeaderboardRoutes.matchCount(user, LeaderboardRoutes.DRAWS);
        return GameServer.obj("status", true, "total_matches", wins + losses + draws, "wins", wins, "losses", losses,
                "draws", draws, "current_streak", streak, "best_streak", best, "win_rate", LeaderboardRoutes.winRate(user));
    }

    // ---------------------------------------------------------------- pairing

    /** A new match of the player's, with its verses: from the collection asked for first, then any. */
    private Match newMatch(GameServer.User player1, Integer catId) {
        Match match = new Match(nextMatchId++, player1);
        List<VerseRoutes.Verse> inCollection = new ArrayList<>(), others = new ArrayList<>();
        for (VerseRoutes.Verse verse : VerseRoutes.VERSES) {
            (catId != null && VerseRoutes.inCollection(verse, catId) ? inCollection : others).add(verse);
        }
        Collections.shuffle(inCollection, server.random());
        Collections.shuffle(others, server.random());
        inCollection.addAll(others);
        for (VerseRoutes.Verse verse : inCollection.subList(0, VERSES_PER_MATCH)) {
            match.verses.add(masked(verse));
        }
        matches.put(match.id, match);
        return match;
    }

    private MatchVerse masked(VerseRoutes.Verse verse) {
        List<String> words = Arrays.asList(verse.text.split("\\s+"));
        String answer;
        do {
            answer = words.get(server.random().nextInt(words.size()));
        } while (answer.length() < 2);
        List<String> options = new ArrayList<>(Collections.singletonList(answer));
        while (options.size() < 3) {
            String[] other = VerseRoutes.VERSES.get(server.random().nextInt(VerseRoutes.VERSES.size())).text.split("\\s+");
            String decoy = other[server.random().nextInt(other.length)];
            if (!options.contains(decoy) && !words.contains(decoy)) options.add(decoy);
        }
        Collections.shuffle(options, server.random());
        String masked = verse.text.replaceFirst("(?<=^|\\s)" + java.util.regex.Pattern.quote(answer) + "(?=\\s|$)", "…");
        return new MatchVerse(nextMatchVerseId++, answer, masked, options);
    }

    private Object join(GameServer.Request request) {
        GameServer.User user = request.user();
        JsonObject body = request.json();
        Integer catId = body.has("cat_id") ? GameServer.num(body, "cat_id", 0) : null;
        Match found = null;
        for (Match match : matches.values()) {
            if (match.status.equals("waiting") && match.player1 == user) {
                return GameServer.obj("status", "waiting", "message", "در انتظار حریف", "match_id", match.id, "opponent", null);
            }
            if (found == null && match.status.equals("waiting")) found = match;
        }
        if (found == null) {
            Match match = newMatch(user, catId);
            match.status = "waiting";
            return GameServer.obj("status", "waiting", "message", "در انتظار حریف", "match_id", match.id, "opponent", null);
        }
        found.player2 = user;
        found.status = "matched";
        return GameServer.obj("status", "matched", "message", "حریف پیدا شد", "match_id", found.id, "opponent", player(found.player1));
    }

    private Match matchOf(GameServer.Request request) {
        Match match = matches.get(request.intParam("id"));
        GameServer.User user = request.user();
        if (match == null || (match.player1 != user && match.player2 != user)) {
            throw GameServer.error(404, "مسابقه پیدا نشد");
        }
        return match;
    }

    private Object status(GameServer.Request request) {
        Match match = matchOf(request);
        GameServer.User user = request.user();
        return GameServer.obj("status", match.status,
                "player1_finished", match.finished.contains(match.player1.id),
                "player2_finished", match.player2 != null && match.finished.contains(match.player2.id),
                "player1_score", match.correct(match.player1),
                "player2_score", match.player2 == null ? 0 : match.correct(match.player2),
                "winner_id", match.winnerId, "match_id", match.id, "opponent", player(match.opponentOf(user)));
    }

    /** Only a game still waiting for an opponent is called off; a cancel of a paired game is ignored. */
    private Object cancel(GameServer.Request request) {
        Match match = matchOf(request);
        if (match.status.equals("waiting")) {
            match.status = "cancelled";
            return GameServer.obj("status", "cancelled", "message", "جستجو لغو شد");
        }
        return GameServer.obj("status", match.status, "message", "مسابقه پیش‌تر آغاز شده است");
    }

    // ---------------------------------------------------------------- playing

    private Match playing(GameServer.Request request) {
        Match match = matchOf(request);
        if (!match.status.equals("matched") && !match.status.equals("in_progress")) {
            throw GameServer.error(409, match.status.equals("waiting") ? "هنوز حریفی پیدا نشده است" : "این مسابقه دیگر برقرار نیست");
        }
        return match;
    }

    private Object verses(GameServer.Request request) {
        Match match = playing(request);
        GameServer.User user = request.user();
        match.status = "in_progress";
        List<Map<String, Object>> verses = new ArrayList<>();
        for (int i = 0; i < match.verses.size(); i++) {
            MatchVerse verse = match.verses.get(i);
            verses.add(GameServer.obj("id", verse.id, "order", i + 1, "resp_time", VerseRoutes.RESPONSE_SECONDS,
                    "masked_text", verse.masked, "options", verse.options,
                    "answered", match.answersOf(user).containsKey(verse.id)));
        }
        return GameServer.obj("status", true, "current_user", player(user), "opponent", player(match.opponentOf(user)),
                "verses", verses);
    }

    /** Right only when it is the masked word and came within the verse's time; "" is no answer. */
    private Object answer(GameServer.Request request) {
        Match match = playing(request);
        GameServer.User user = request.user();
        JsonObject body = request.json();
        int verseId = GameServer.num(body, "match_verse_id", -1);
        MatchVerse verse = null;
        for (MatchVerse candidate : match.verses) if (candidate.id == verseId) verse = candidate;
        if (verse == null) {
            throw GameServer.error(404, "این بیت در این مسابقه نیست");
        }
        if (match.finished.contains(user.id) || match.answersOf(user).containsKey(verseId)) {
            throw GameServer.error(409, "به این بیت پیش‌تر پاسخ داده‌اید");
        }
        String text = GameServer.str(body, "answer");
        int seconds = GameServer.num(body, "response_time", 0);
        boolean correct = verse.answer.equals(text) && seconds >= 0 && seconds <= VerseRoutes.RESPONSE_SECONDS;
        match.answersOf(user).put(verseId, new Answer(text, correct, seconds));
        match.status = "in_progress";
        GameServer.User opponent = match.opponentOf(user);
        return GameServer.obj("status", true, "is_correct", correct, "correct_answer", verse.answer,
                "your_correct_answers", match.correct(user), "opponent_correct_answers", match.correct(opponent));
    }

    private Object finish(GameServer.Request request) {
        Match match = matchOf(request);
        GameServer.User user = request.user();
        if (!match.status.equals("completed")) {
            playing(request);
            match.finished.add(user.id);
            if (match.finished.contains(match.opponentOf(user).id)) complete(match);
        }
        boolean done = match.status.equals("completed");
        return GameServer.obj("status", done ? "completed" : "finished",
                "message", done ? "مسابقه به پایان رسید" : "در انتظار پایان بازی حریف",
                "opponent_finished", done);
    }

    private void complete(Match match) {
        int first = match.correct(match.player1), second = match.correct(match.player2);
        match.winnerId = first == second ? null : first > second ? match.player1.id : match.player2.id;
        match.status = "completed";
        match.completedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        completed.add(match);
        for (GameServer.User player : Arrays.asList(match.player1, match.player2)) {
            String key = match.winnerId == null ? LeaderboardRoutes.DRAWS
                    : match.winnerId == player.id ? LeaderboardRoutes.WINS : LeaderboardRoutes.LOSSES;
            player.extra.put(key, LeaderboardRoutes.matchCount(player, key) + 1);
            int xp = match.winnerId == null ? XP_DRAW : match.winnerId == player.id ? XP_WIN : XP_LOSS;
            match.xp.put(player.id, xp);
            player.score = Math.max(0, player.score + xp);
        }
    }

    private Map<String, Object> statsOf(Match match, GameServer.User user) {
        Map<Integer, Answer> answers = match.answersOf(user);
        int seconds = 0;
        for (Answer answer : answers.values()) seconds += answer.seconds;
        return GameServer.obj("total_answers", answers.size(), "correct_answers", match.correct(user),
                "accuracy", match.correct(user) * 100 / match.verses.size(),
                "avg_time", answers.isEmpty() ? 0 : seconds / answers.size());
    }

    private Object result(GameServer.Request request) {
        Match match = matchOf(request);
        GameServer.User user = request.user();
        if (!match.status.equals("completed")) {
            throw GameServer.error(409, "مسابقه هنوز به پایان نرسیده است");
        }
        GameServer.User opponent = match.opponentOf(user);
        return GameServer.obj("status", true, "match_id", match.id, "your_score", match.correct(user),
                "opponent_score", match.correct(opponent), "winner_id", match.winnerId,
                "xp_earned", match.xp.get(user.id), "new_score", user.score, "opponent", player(opponent),
                "your_stats", statsOf(match, user), "opponent_stats", statsOf(match, opponent));
    }

    /** The user's finished matches, newest first. */
    private Object history(GameServer.Request request) {
        GameServer.User user = request.user();
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Match match : completed) {
            if (match.player1 != user && match.player2 != user) continue;
            GameServer.User opponent = match.opponentOf(user);
            rows.add(0, GameServer.obj("match_id", match.id, "opponent", player(opponent),
                    "your_score", match.correct(user), "opponent_score", match.correct(opponent),
                    "winner_id", match.winnerId, "is_winner", match.winnerId != null && match.winnerId == user.id,
                    "completed_at", match.completedAt));
        }
        int from = Math.min(rows.size(), (page - 1) * limit);
        return GameServer.obj("status", true, "current_page", page, "last_page", Math.max(1, (rows.size() + limit - 1) / limit),
                "total", rows.size(), "matches", rows.subList(from, Math.min(rows.size(), from + limit)));
    }

    // ---------------------------------------------------------------- invitations

    /** The other players whose name holds the search, ranked by score. */
    private Object inviteUsers(GameServer.Request request) {
        GameServer.User me = request.user();
        String search = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, request.intQuery("page", 1));
        int limit = Math.max(1, request.intQuery("limit", 20));
        List<GameServer.User> ranked = server.users();
        ranked.sort(Comparator.comparingInt((GameServer.User u) -> -u.score).thenComparingInt(u -> u.id));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            GameServer.User user = ranked.get(i);
            if (user == me || !user.name.toLowerCase(Locale.ROOT).contains(search)) continue;
            items.add(GameServer.obj("id", user.id, "name", user.name, "avatar", user.avatar,
                    "is_online", isOnline(user), "is_busy", isBusy(user), "rank", i + 1));
        }
        int from = Math.min(items.size(), (page - 1) * limit);
        return GameServer.obj("status", true, "items", items.subList(from, Math.min(items.size(), from + limit)));
    }

    private Object sendInvite(GameServer.Request request) {
        GameServer.User from = request.user();
        JsonObject body = request.json();
        GameServer.User to = server.user(GameServer.num(body, "to_user_id", -1));
        if (to == null) {
            throw GameServer.error(404, "بازیکن پیدا نشد");
        }
        if (to == from) {
            throw GameServer.error(422, "نمی‌توانید خودتان را دعوت کنید");
        }
        Integer catId = body.has("cat_id") ? GameServer.num(body, "cat_id", 0) : null;
        Invitation invitation = new Invitation(nextInvitationId++, from, to, catId);
        invitations.put(invitation.id, invitation);
        return GameServer.obj("status", true, "invitation_id", invitation.id, "message", "دعوت فرستاده شد");
    }

    private Invitation invitationOf(GameServer.Request request) {
        expireInvitations();
        Invitation invitation = invitations.get(request.intParam("id"));
        if (invitation == null || (invitation.from != request.user() && invitation.to != request.user())) {
            throw GameServer.error(404, "دعوت پیدا نشد");
        }
        return invitation;
    }

    private Object inviteStatus(GameServer.Request request) {
        Invitation invitation = invitationOf(request);
        return GameServer.obj("status", true, "message", "", "invitation_status", invitation.status,
                "match_id", invitation.matchId);
    }

    private Object cancelInvite(GameServer.Request request) {
        Invitation invitation = invitationOf(request);
        if (invitation.from != request.user()) {
            throw GameServer.error(403, "فقط فرستندهٔ دعوت می‌تواند آن را لغو کند");
        }
        if (invitation.status.equals("pending")) invitation.status = "cancelled";
        return GameServer.obj("status", true, "message", "دعوت لغو شد", "invitation_status", invitation.status);
    }

    private Object respond(GameServer.Request request) {
        Invitation invitation = invitationOf(request);
        if (invitation.to != request.user()) {
            throw GameServer.error(403, "این دعوت برای شما نیست");
        }
        if (!invitation.status.equals("pending")) {
            throw GameServer.error(409, "این دعوت دیگر برقرار نیست");
        }
        String action = GameServer.str(request.json(), "action");
        if ("decline".equals(action)) {
            invitation.status = "declined";
            return GameServer.obj("status", true, "message", "دعوت رد شد");
        }
        if (!"accept".equals(action)) {
            throw GameServer.error(422, "پاسخ دعوت نادرست است");
        }
        Match match = newMatch(invitation.from, invitation.catId);
        match.player2 = invitation.to;
        match.status = "matched";
        invitation.status = "accepted";
        invitation.matchId = match.id;
        return GameServer.obj("status", true, "message", "دعوت پذیرفته شد", "match_id", match.id);
    }
}
