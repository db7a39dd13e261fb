// Part of the stand-in game server (stubs/server); see the class comment below.
package com.ixvimex.popcorntrivia.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static com.ixvimex.popcorntrivia.stub.StubServer.obj;
import static com.ixvimex.popcorntrivia.stub.StubServer.parse;

/**
 * Stand-in for the game server's API behind every POST .../v1|v2/index-tv.php (users, movies,
 * avatar parts, settings, multiplayer games, polls, leaderboard, Facebook pyramid and movie
 * sponsoring). Routes on the form field "request" only and keeps all state in memory; the data it
 * starts from is in stubs/server/data.
 */
@SuppressWarnings("unchecked")
final class Backend {
    static final String DATA_HOST = "https://api.trivia-data.example";

    final Map<String, Object> settings;
    final List<Object> movies, parts, questions;
    final Map<String, Object> sponsorData;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Map<String, List<Integer>> queue = new HashMap<>();
    final Map<String, Integer> polls = new HashMap<>();
    final Map<String, int[]> dilemmas = new HashMap<>();
    final List<Sponsored> sponsored = new ArrayList<>();
    final long epoch = System.currentTimeMillis();
    int nextUid = 1, nextGid = 1, nextSid = 1, sponsorPeriod = 1;
    User robot;

    static final class User {
        int uid, nameUpdated, popcorn, sp, mp, games, wins, draws, inviter, pyramidEarned, pyramidGiven;
        String uuid = "", name = "", fbid = "", token;
        boolean robot;
        int[] avatar = {169, 1, 0, 0, 0, 106, 107, 0};
        List<Object> bodyparts = new ArrayList<>(), mymovies = new ArrayList<>();
        Map<String, Object> completed = new LinkedHashMap<>(), gifts = new LinkedHashMap<>();
        Set<Integer> favorites = new LinkedHashSet<>();
        List<Object> expired = new ArrayList<>();
    }

    static final class Game {
        int gid, a, b, challenge;
        String cat;
        boolean robot, challengeGame;
        int[] status = new int[2];
        Integer[] score = new Integer[2];
        boolean[] viewed = new boolean[2];
        long created = System.currentTimeMillis();
        List<Object> questions;

        int idx(int uid) { return uid == a ? 0 : uid == b && b != 0 ? 1 : -1; }
    }

    static final class Sponsored {
        int sid, uid, supporters, period;
        String itunesid, title, boxart, status, ourpick = "0";
        long timestamp, timestampStatus;
        Map<Integer, String[]> votes = new HashMap<>();
    }

    Backend(Map<String, Object> settings, List<Object> movies, List<Object> parts, List<Object> questions,
            List<Object> seedUsers, Map<String, Object> sponsorData) {
        this.settings = settings;
        this.movies = movies;
        this.parts = parts;
        this.questions = questions;
        this.sponsorData = sponsorData;
        for (Object o : seedUsers) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.uid = num(m.get("uid"));
            u.name = str(m.get("name"));
            u.nameUpdated = 1;
            u.fbid = str(m.get("fbid"));
            u.popcorn = num(m.get("popcorn"));
            u.sp = num(m.get("sp_points"));
            u.mp = num(m.get("mp_points"));
            u.games = num(m.get("mp_games"));
            u.wins = num(m.get("mp_wins"));
            u.draws = num(m.get("mp_draws"));
            List<Object> av = (List<Object>) m.get("avatar");
            for (int k = 0; k < 8; k++) u.avatar[k] = num(av.get(k));
            u.robot = Boolean.TRUE.equals(m.get("robot"));
            u.uuid = "seed-" + u.uid;
            u.token = token(u.uid);
            users.put(u.uid, u);
            if (u.robot) robot = u;
            nextUid = Math.max(nextUid, u.uid + 1);
        }
        long now = System.currentTimeMillis() / 1000;
        for (Object o : (List<Object>) sponsorData.get("movies")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Sponsored s = new Sponsored();
            s.sid = nextSid++;
            s.itunesid = str(m.get("itunesid"));
            s.title = str(m.get("title"));
            s.boxart = DATA_HOST + "/boxart/s" + s.itunesid + ".jpg";
            s.uid = num(m.get("uid"));
            s.status = str(m.get("status"));
            s.supporters = num(m.get("supporters"));
            s.ourpick = str(m.get("ourpick"));
            s.timestamp = now - 3600L * (10 - s.sid);
            s.timestampStatus = s.timestamp;
            sponsored.add(s);
        }
    }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try { return o == null ? 0 : Integer.parseInt(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static String token(int uid) { return Long.toHexString(new Random(uid * 7919L).nextLong() & Long.MAX_VALUE); }

    static Map<String, Object> ok() { return obj("status", "success"); }

    static Map<String, Object> fail(String error) { return obj("status", "fail", "error", error); }

    synchronized Object handle(Map<String, String> f) {
        String r = str(f.get("request"));
        User u = users.get(num(f.get("uid")));
        switch (r) {
            case "getUserInfo": return getUserInfo(str(f.get("uuid")));
            case "getMovies": return movieList();
            case "getBodyParts": return bodyParts();
            case "getSettings": return obj("rewards", settings.get("rewards"), "popcounts", settings.get("popcounts"),
                    "usersettings", settings.get("usersettings"));
            case "saveUserInfo": return saveUserInfo(u, f);
            case "updateUsername": return updateUsername(u, str(f.get("name")));
            case "logEventWithLifelines": return logAct(u, f);
            case "logEventLogs": case "androidUserdataSave": return ok();
            case "userChoice":
                polls.merge(pollKey(f) + str(f.get("hash")), 1, Integer::sum);
                return ok();
            case "audienceHelp": return audienceHelp(pollKey(f));
            case "dilemmaRecap": return dilemmaRecap(f);
            case "multiGameUserLookup": return u == null ? fail("Unknown user") : obj("name", u.name);
            case "multiGameList": return gameList(u);
            case "multiGameStartV2": return startGame(u, str(f.get("category")));
            case "multiGameRobot": return playRobot(u, num(f.get("gid")));
            case "multiGameChallengeRequest": return challenge(u, str(f.get("category")), users.get(num(f.get("opponent"))));
            case "multiGameChallengeAccept": return accept(u, games.get(num(f.get("gid"))));
            case "multiGameChallengeDecline": return decline(u, games.get(num(f.get("gid"))));
            case "multiGamePlay": return canPlay(u, games.get(num(f.get("gid"))));
            case "multiGameData": {
                Game g = games.get(num(f.get("gameid")));
                return g == null ? new ArrayList<>() : g.questions;
            }
            case "multiGameScore": return score(u, games.get(num(f.get("gid"))), num(f.get("score")));
            case "userFavoritesAdd":
                if (u == null || !users.containsKey(num(f.get("faveid")))) return fail("Unknown user");
                u.favorites.add(num(f.get("faveid")));
                return ok();
            case "userFavorites": return favorites(u, f);
            case "userFriends": return friends(u, f);
            case "userSearch": return search(u, f);
            case "getLeaderboard": return leaderboard(u, f);
            case "userFacebook":
                if (u == null) return fail("Unknown user");
                u.fbid = str(f.get("fbid"));
                return ok();
            case "userUpdateFacebookInvites": return invited(u, str(f.get("inviter")));
            case "userPyramidStats": return pyramidStats(u);
            case "userPyramidPopcorn": return pyramidPopcorn(u);
            case "movieSponsor": return sponsorState(u);
            case "movieSponsorAdd": return sponsorAdd(u, f);
            case "movieSponsorVoteV2": return sponsorVote(u, f);
            default:
                System.out.println("StubServer: unknown request " + f);
                return ok();
        }
    }

    // ---- users ----

    Map<String, Object> getUserInfo(String uuid) {
        if (uuid.isEmpty()) return fail("No device id");
        User u = null;
        for (User x : users.values()) if (x.uuid.equals(uuid)) u = x;
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            u.uuid = uuid;
            u.name = "Pop" + u.uid;
            u.popcorn = 100;
            u.token = token(u.uid);
            users.put(u.uid, u);
        }
        Map<String, Object> m = obj("uid", u.uid, "name", u.name, "name_updated", u.nameUpdated, "fbid", u.fbid,
                "popcorn", u.popcorn, "points", u.sp + u.mp, "sp_points", u.sp, "mp_points", u.mp,
                "mp_games", u.games, "mp_wins", u.wins, "mp_draws", u.draws, "avatar", avatar(u),
                "mybodyparts", u.bodyparts, "mymovies", u.mymovies, "completed", u.completed, "gifts", u.gifts);
        m.put("token", u.token);
        return m;
    }

    static Map<String, Object> avatar(User u) {
        int[] a = u.avatar;
        return obj("Backdrop", a[0], "Body", a[1], "Eyes", a[2], "Mouth", a[3], "Hat", a[4],
                "Left Arm", a[5], "Right Arm", a[6], "Weapon", a[7]);
    }

    static final String[] POPS = {"pops_backdrop", "pops_body", "pops_eyes", "pops_mouth", "pops_hat",
            "pops_left_arm", "pops_right_arm", "pops_weapon"};

    Map<String, Object> saveUserInfo(User u, Map<String, String> f) {
        if (u == null) return fail("Unknown user, please restart the app.");
        int popcorn = num(f.get("popcorn"));
        if (popcorn < 0) return fail("Sorry, you don't have enough popcorn.");
        if (popcorn > u.popcorn && u.inviter != 0 && users.containsKey(u.inviter)) {
            int share = (popcorn - u.popcorn) * num(userSetting("pyramidshare")) / 100;
            users.get(u.inviter).pyramidEarned += share;
            u.pyramidGiven += share;
        }
        u.popcorn = popcorn;
        u.sp = num(f.get("sp_points"));
        u.mp = num(f.get("mp_points"));
        u.games = num(f.get("mp_games"));
        u.wins = num(f.get("mp_wins"));
        u.draws = num(f.get("mp_draws"));
        for (int k = 0; k < 8; k++) if (f.containsKey(POPS[k])) u.avatar[k] = num(f.get(POPS[k]));
        if (f.containsKey("mybodyparts")) {
            List<Object> sent = (List<Object>) parse(f.get("mybodyparts"));
            for (Object id : sent) if (!u.bodyparts.contains(id)) u.bodyparts.add(id);
        }
        switch (str(f.get("action"))) {
            case "giftsUpdate": u.gifts = (Map<String, Object>) parse(f.get("gifts")); break;
            case "newPremiumContent": u.mymovies = (List<Object>) parse(f.get("mymovies")); break;
            case "movieReplay": u.completed.remove(str(f.get("movieid"))); break;
            case "multiGameViewed": {
                Game g = games.get(num(f.get("gid")));
                if (g != null && g.idx(u.uid) >= 0) g.viewed[g.idx(u.uid)] = true;
                break;
            }
            default:
        }
        return ok();
    }

    Map<String, Object> updateUsername(User u, String name) {
        if (u == null) return fail("Unknown user, please restart the app.");
        if (name.trim().isEmpty()) return fail("Please enter a name.");
        if (name.length() > 20) return fail("Please use at most 20 characters.");
        for (User x : users.values())
            if (x != u && x.name.trim().equalsIgnoreCase(name.trim())) return fail("Sorry, the name " + name + " is already taken.");
        u.name = name;
        u.nameUpdated = 1;
        return ok();
    }

    /** The only request that carries an act's result: it fills the user's "completed" record. */
    Map<String, Object> logAct(User u, Map<String, String> f) {
        String movie = str(f.get("movieid")), act = str(f.get("act"));
        if (u != null && !movie.isEmpty() && num(act) > 0) {
            Map<String, Object> acts = (Map<String, Object>) u.completed.computeIfAbsent(movie, k -> new LinkedHashMap<>());
            acts.put("act" + num(act), Math.max(num(acts.get("act" + num(act))), num(f.get("score"))));
        }
        return ok();
    }

    Object userSetting(String key) { return ((Map<String, Object>) settings.get("usersettings")).get(key); }

    // ---- catalogues ----

    List<Object> movieList() {
        List<Object> out = new ArrayList<>();
        for (Object o : movies) {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
            String id = str(m.get("id"));
            m.put("boxart", DATA_HOST + "/boxart/" + id + ".jpg");
            m.put("background", DATA_HOST + "/data-tv/" + id + "/BG.jpg");
            m.put("background_portrait", DATA_HOST + "/data-tv/" + id + "/BG_Portrait.jpg");
            m.put("datapack", m.get("episodes") == null ? DATA_HOST + "/datapacks/" + id + ".zip" : "");
            Map<String, Object> eps = new LinkedHashMap<>();
            if (m.get("episodes") != null)
                for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("episodes")).entrySet()) {
                    Map<String, Object> ep = new LinkedHashMap<>((Map<String, Object>) e.getValue());
                    ep.put("datapack", DATA_HOST + "/datapacks/" + ep.get("id") + ".zip");
                    eps.put(e.getKey(), ep);
                }
            m.put("episodes", eps);
            out.add(m);
        }
        return out;
    }

    List<Object> bodyParts() {
        List<Object> out = new ArrayList<>();
        for (Object o : parts) {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            p.putIfAbsent("version", 1);
            p.putIfAbsent("display", 1);
            out.add(p);
        }
        return out;
    }

    /** Pack id (movie, or episode of a series) to its title and act number. */
    Map<String, String[]> packs() {
        Map<String, String[]> out = new LinkedHashMap<>();
        for (Object o : movies) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (m.get("episodes") == null) out.put(str(m.get("id")), new String[]{str(m.get("title")), ""});
            else for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("episodes")).entrySet())
                out.put(str(((Map<String, Object>) e.getValue()).get("id")), new String[]{str(m.get("title")), e.getKey()});
        }
        return out;
    }

    /** A question of the data in the form multiGameData sends (and the data pack stores). */
    Map<String, Object> question(Map<String, Object> q, int playOrder) {
        List<Object> choices = new ArrayList<>();
        List<Object> answers = (List<Object>) q.get("choices");
        for (int k = 0; k < answers.size(); k++)
            choices.add(obj("Answer", answers.get(k), "IsCorrect", k == num(q.get("correct")) ? "1" : "0"));
        Map<String, Object> fu = new LinkedHashMap<>((Map<String, Object>) q.get("followup"));
        if (fu.get("ShoppingLinks") instanceof List) fu.put("ShoppingLinks", serialized((List<Object>) fu.get("ShoppingLinks")));
        String movie = str(q.get("movie"));
        Map<String, Object> m = obj("FK_GameTypeID", str(q.get("type")), "FK_WhoLUID", str(q.get("whoId")),
                "LinkID", str(q.get("linkId")), "SnapShotFrame", str(q.get("frame")), "SnapShotFrame2", str(q.get("frame2")),
                "Question", str(q.get("question")), "PlayOrder", Integer.toString(playOrder), "movieid", movie,
                "MovieTitle", packs().containsKey(movie) ? packs().get(movie)[0] : "", "Followup", fu, "Choices", choices);
        if (num(q.get("type")) == 7)
            for (String k : new String[]{"QuoteID", "LineTop", "LineBottom", "Font", "FontSize", "QuoteRating"}) m.put(k, str(fu.get(k)));
        return m;
    }

    /** A recipe's shop links as the app stores lists: Java serialization of ArrayList<HashMap<String,String>>, in Base64. */
    static String serialized(List<Object> links) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (Object o : links) {
            HashMap<String, String> m = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) m.put(e.getKey(), str(e.getValue()));
            list.add(m);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(list);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // ---- polls ----

    static String pollKey(Map<String, String> f) { return f.get("movie") + "|" + f.get("type") + "|" + f.get("linkID") + "|"; }

    Map<String, Object> audienceHelp(String key) {
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, Integer> e : polls.entrySet())
            if (e.getKey().startsWith(key))
                data.add(obj("hash", e.getKey().substring(key.length()), "count", Integer.toString(e.getValue())));
        return obj("data", data);
    }

    Map<String, Object> dilemmaRecap(Map<String, String> f) {
        int[] c = dilemmas.computeIfAbsent(f.get("movieid") + "|" + f.get("itemid"), k -> new int[2]);
        c["3".equals(f.get("choice")) ? 1 : 0]++;
        int fmr = Math.round(100f * c[0] / (c[0] + c[1]));
        return obj("FMR", fmr, "SMR", 100 - fmr);
    }

    // ---- multiplayer ----

    long gameMillis() { return num(settings.get("gameHours")) * 3600_000L; }

    String catName(String id) {
        for (Object o : (List<Object>) settings.get("categories"))
            if (str(((Map<String, Object>) o).get("id")).equals(id)) return str(((Map<String, Object>) o).get("category"));
        return null;
    }

    Game newGame(User a, String cat) {
        Game g = new Game();
        g.gid = nextGid++;
        g.a = a.uid;
        g.cat = cat;
        g.questions = pickQuestions(g.gid, catName(cat));
        games.put(g.gid, g);
        return g;
    }

    /** Questions of the category's movies in an order fixed by the gid, within the image-download budget. */
    List<Object> pickQuestions(int gid, String catName) {
        List<Map<String, Object>> pool = new ArrayList<>();
        Map<String, String> movieOf = new HashMap<>();
        for (Object o : movies) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (!"ALL".equals(catName) && !((List<Object>) m.get("genres")).contains(catName)) continue;
            movieOf.put(str(m.get("id")), "");
            if (m.get("episodes") != null)
                for (Object e : ((Map<String, Object>) m.get("episodes")).values()) movieOf.put(str(((Map<String, Object>) e).get("id")), "");
        }
        for (Object o : questions) if (movieOf.containsKey(str(((Map<String, Object>) o).get("movie")))) pool.add((Map<String, Object>) o);
        java.util.Collections.shuffle(pool, new Random(gid));
        List<Object> out = new ArrayList<>();
        int budget = num(settings.get("gameDownloads"));
        for (Map<String, Object> q : pool) {
            int cost = Assets.downloads(question(q, 0));
            if (out.size() >= num(settings.get("gameQuestions")) || cost > budget) continue;
            budget -= cost;
            out.add(question(q, out.size() + 1));
        }
        return out;
    }

    String timer(Game g, long now) {
        if (g.status[0] > 0 && g.status[1] > 0) return "";
        long left = g.created + gameMillis() - now;
        if (left <= 0) return "Expired";
        return left >= 3600_000L ? left / 3600_000L + "h" : Math.max(1, left / 60_000L) + "m";
    }

    String statusText(Game g, int i) {
        User op = users.get(i == 0 ? g.b : g.a);
        if (op == null) return "Looking for an opponent...";
        if (g.challenge != 0) return g.challenge == op.uid ? "Waiting for " + op.name + " to accept" : op.name + " challenged you!";
        if (g.status[i] == 0) return "Your turn!";
        if (g.status[1 - i] == 0) return "Waiting for " + op.name;
        int d = g.score[i] - g.score[1 - i];
        return d > 0 ? "You won!" : d < 0 ? "You lost" : "It's a tie";
    }

    Map<String, Object> view(Game g, int uid, long now) {
        int i = g.idx(uid), o = 1 - i;
        int op = i == 0 ? g.b : g.a;
        Map<String, Object> m = obj("gid", Integer.toString(g.gid), "statustext", statusText(g, i), "timer", timer(g, now),
                "op_uid", op, "challenge_game", g.challengeGame ? 1 : 0, "challenge", g.challenge,
                "my_status", g.status[i], "op_status", g.status[o],
                "my_score", g.score[i] == null ? "" : g.score[i].toString(), "op_score", g.score[o] == null ? "" : g.score[o].toString(),
                "my_message", "", "op_message", "", "categoryid", num(g.cat), "categoryname", catName(g.cat));
        User opp = users.get(op);
        if (opp != null)
            m.put("opponent", obj("name", opp.name, "robot", opp.robot ? "1" : "0", "mp_games", Integer.toString(opp.games),
                    "mp_wins", Integer.toString(opp.wins), "mp_points", Integer.toString(opp.mp), "avatar", avatar(opp)));
        return m;
    }

    Map<String, Object> gameList(User u) {
        if (u == null) return fail("Unknown user");
        long now = System.currentTimeMillis();
        for (Game g : new ArrayList<>(games.values())) {
            if (g.created + gameMillis() > now) continue;
            if (g.challenge != 0) {               // an unanswered challenge expires: tell the challenger
                games.remove(g.gid);
                if (users.containsKey(g.a)) users.get(g.a).expired.add(users.get(g.b).name);
            } else if (g.b == 0) {                // nobody came: drop it from the queue
                games.remove(g.gid);
                queue.getOrDefault(g.cat, new ArrayList<>()).remove((Integer) g.gid);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Game g : games.values()) if (g.idx(u.uid) >= 0 && !g.viewed[g.idx(u.uid)]) list.add(view(g, u.uid, now));
        List<Object> expired = new ArrayList<>(u.expired);
        u.expired.clear();
        return obj("expired", expired, "categories", settings.get("categories"), "games", list);
    }

    Map<String, Object> startGame(User u, String cat) {
        if (u == null || catName(cat) == null) return obj("status", "error", "gid", "0", "message", "Sorry, that game can't be created.");
        List<Integer> q = queue.computeIfAbsent(cat, k -> new ArrayList<>());
        for (Integer gid : q) {
            Game g = games.get(gid);
            if (g != null && g.a != u.uid && g.b == 0) {
                g.b = u.uid;
                q.remove(gid);
                return obj("status", "game", "gid", Integer.toString(g.gid));
            }
        }
        Game g = newGame(u, cat);
        q.add(g.gid);
        return obj("status", "waiting", "gid", Integer.toString(g.gid),
                "message", "Looking for an opponent in the " + catName(cat) + " category...");
    }

    Map<String, Object> playRobot(User u, int gid) {
        Game g = games.get(gid);
        if (u == null || g == null || g.a != u.uid || robot == null) return obj("status", "error");
        if (g.b != 0) return obj("status", "matched");
        g.b = robot.uid;
        g.robot = true;
        queue.getOrDefault(g.cat, new ArrayList<>()).remove((Integer) gid);
        return obj("status", "robot");
    }

    Map<String, Object> challenge(User u, String cat, User op) {
        if (u == null || op == null || op == u || op.robot || catName(cat) == null)
            return obj("status", "fail", "gid", "0", "message", "Sorry, that player can't be challenged.");
        Game g = newGame(u, cat);
        g.b = op.uid;
        g.challenge = op.uid;
        g.challengeGame = true;
        return obj("status", "success", "gid", Integer.toString(g.gid));
    }

    Map<String, Object> accept(User u, Game g) {
        if (u == null || g == null || g.challenge != u.uid) return fail("This challenge is no longer open.");
        g.challenge = 0;
        return ok();
    }

    Map<String, Object> decline(User u, Game g) {
        if (u == null || g == null || g.challenge != u.uid) return fail("This challenge is no longer open.");
        games.remove(g.gid);
        if (users.containsKey(g.a)) users.get(g.a).expired.add(users.get(g.challenge).name);
        return ok();
    }

    Map<String, Object> canPlay(User u, Game g) {
        String msg = null;
        if (g == null) msg = "This game is no longer available.";
        else if (u == null || g.idx(u.uid) < 0) msg = "You are not a player in this game.";
        else if (g.challenge != 0) msg = "The challenge has not been accepted yet.";
        else if (g.b == 0) msg = "There is no opponent yet.";
        else if (g.status[g.idx(u.uid)] > 0) msg = "You have already played this game.";
        else if ("Expired".equals(timer(g, System.currentTimeMillis()))) msg = "This game has expired.";
        return msg == null ? ok() : obj("status", "error", "message", msg);
    }

    Map<String, Object> score(User u, Game g, int score) {
        if (u == null || g == null || g.idx(u.uid) < 0) return fail("Unknown game.");
        int i = g.idx(u.uid);
        if (g.status[i] > 0) return fail("The score for this game is already in.");
        g.status[i] = 1;
        g.score[i] = score;
        if (g.robot && g.status[1] == 0) {
            // The robot answers each question at its first, second or third try, or not at all.
            Random rnd = new Random(g.gid * 31L + 7);
            int s = 0;
            for (int k = 0; k < g.questions.size(); k++) {
                int r = rnd.nextInt(100);
                s += r < 50 ? 10 : r < 70 ? 6 : r < 85 ? 2 : 0;
            }
            g.status[1] = 1;
            g.score[1] = s;
            robot.games++;
            robot.mp += s;
            if (s > score) robot.wins++;
            else if (s == score) robot.draws++;
        }
        return ok();
    }

    // ---- people ----

    static Map<String, Object> row(User x) {
        Map<String, Object> m = obj("uid", x.uid, "name", x.name, "mp_points", x.mp, "mp_games", x.games, "mp_wins", x.wins);
        for (int k = 0; k < 8; k++) m.put(POPS[k], x.avatar[k]);
        return m;
    }

    static List<Object> page(List<Object> all, Map<String, String> f) {
        int start = Math.max(0, num(f.get("start"))), step = f.containsKey("step") ? num(f.get("step")) : 10;
        return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + Math.max(step, 0))));
    }

    Object favorites(User u, Map<String, String> f) {
        List<Object> all = new ArrayList<>();
        if (u != null) for (int id : u.favorites) if (users.containsKey(id)) all.add(row(users.get(id)));
        return page(all, f);
    }

    Object friends(User u, Map<String, String> f) {
        if (u != null && !str(f.get("fbid")).isEmpty()) u.fbid = f.get("fbid");
        List<Object> fb = f.containsKey("friends") ? (List<Object>) parse(f.get("friends")) : new ArrayList<>();
        List<Object> all = new ArrayList<>();
        for (User x : users.values())
            if (x != u && !x.fbid.isEmpty() && fb.contains(x.fbid)) {
                Map<String, Object> m = row(x);
                m.put("fbid", x.fbid);
                all.add(m);
            }
        return page(all, f);
    }

    Object search(User u, Map<String, String> f) {
        String name = str(f.get("name")).trim().toLowerCase();
        List<User> hits = new ArrayList<>();
        for (User x : users.values()) if (x != u && !x.robot && x.name.toLowerCase().contains(name)) hits.add(x);
        hits.sort(Comparator.comparingInt((User x) -> -x.mp).thenComparing(x -> x.name));
        List<Object> all = new ArrayList<>();
        for (User x : hits) all.add(row(x));
        return page(all, f);
    }

    Map<String, Object> leaderboard(User u, Map<String, String> f) {
        if (u != null) {   // the caller sends its own totals
            u.sp = num(f.get("sp_points"));
            u.mp = num(f.get("mp_points"));
        }
        String order = str(f.get("order"));
        List<User> all = new ArrayList<>();
        for (User x : users.values()) if (!x.robot) all.add(x);
        all.sort(Comparator.comparingInt((User x) -> -("sp_points".equals(order) ? x.sp : "mp_points".equals(order) ? x.mp : x.sp + x.mp))
                .thenComparingInt(x -> x.uid));
        List<Object> rows = new ArrayList<>();
        for (int k = 0; k < all.size(); k++) {
            User x = all.get(k);
            Map<String, Object> m = obj("uid", Integer.toString(x.uid), "position", k + 1, "name", x.name, "points", x.sp + x.mp,
                    "sp_points", x.sp, "mp_points", x.mp, "mp_wins", x.wins, "mp_draws", x.draws, "mp_games", x.games);
            for (int p = 0; p < 8; p++) m.put(POPS[p], x.avatar[p]);
            rows.add(m);
        }
        return obj("myposition", all.indexOf(u) + 1, "users", page(rows, f));
    }

    // ---- Facebook pyramid ----

    Map<String, Object> invited(User u, String inviterFbid) {
        if (u == null) return fail("Unknown user");
        for (User x : users.values())
            if (x != u && u.inviter == 0 && !inviterFbid.isEmpty() && inviterFbid.equals(x.fbid)) {
                int join = num(userSetting("pyramidjoin"));
                u.inviter = x.uid;
                x.pyramidEarned += join;
                u.pyramidGiven += join;
            }
        return ok();
    }

    Map<String, Object> pyramidStats(User u) {
        if (u == null) return fail("Unknown user");
        List<Object> friends = new ArrayList<>();
        for (User x : users.values())
            if (x.inviter == u.uid) friends.add(obj("fbid", x.fbid, "name", x.name, "popcorn", Integer.toString(x.pyramidGiven)));
        return obj("popcorn_earned", Integer.toString(u.pyramidEarned), "friends_joined", Integer.toString(friends.size()), "users", friends);
    }

    Map<String, Object> pyramidPopcorn(User u) {
        if (u == null) return fail("Unknown user");
        int award = Math.min(u.pyramidEarned, num(userSetting("pyramidbucket")));
        u.pyramidEarned -= award;
        u.popcorn += award;
        return obj("popaward", Integer.toString(award));
    }

    // ---- movie sponsoring ----

    /** A voting period ends every periodDays; the open movie with the most votes is then "coming soon". */
    void rollPeriod() {
        long len = num(sponsorData.get("periodDays")) * 86_400_000L;
        int current = (int) ((System.currentTimeMillis() - epoch) / len) + 1;
        for (; sponsorPeriod < current; sponsorPeriod++) {
            Sponsored best = null;
            for (Sponsored s : sponsored) if ("0".equals(s.status) && (best == null || s.supporters > best.supporters)) best = s;
            if (best != null) {
                best.status = "1";
                best.timestampStatus = System.currentTimeMillis() / 1000;
            }
        }
    }

    Map<String, Object> sponsorState(User u) {
        if (u == null) return fail("Unknown user");
        rollPeriod();
        long len = num(sponsorData.get("periodDays")) * 86_400L;
        long left = len - ((System.currentTimeMillis() - epoch) / 1000) % len;
        List<Object> prod = new ArrayList<>(), vote = new ArrayList<>(), active = new ArrayList<>(), list = new ArrayList<>();
        for (Sponsored s : sponsored) {
            ("0".equals(s.status) ? vote : "1".equals(s.status) ? prod : active).add(s.itunesid);
            list.add(sponsoredView(s, u));
        }
        Map<String, Object> set = new LinkedHashMap<>((Map<String, Object>) sponsorData.get("settings"));
        set.put("period", Integer.toString(sponsorPeriod));
        return obj("status", "success", "text", sponsorData.get("text"), "endtime", (int) left, "exclude_prod", prod,
                "exclude_vote", vote, "exclude_active", active, "settings", set, "movies", list);
    }

    Map<String, Object> sponsoredView(Sponsored s, User viewer) {
        User o = users.containsKey(s.uid) ? users.get(s.uid) : viewer;
        String[] d = s.votes.getOrDefault(viewer.uid, new String[]{"", "", ""});
        return obj("sid", Integer.toString(s.sid), "itunesid", s.itunesid, "title", s.title, "boxart", s.boxart,
                "status", s.status, "uid", Integer.toString(s.uid), "name", o.name, "supporters", Integer.toString(s.supporters),
                "supporters_sort", Integer.toString(s.supporters), "timestamp", Long.toString(s.timestamp),
                "timestamp_status", Long.toString(s.timestampStatus), "date_pop", d[0], "date_social", d[1], "date_ad", d[2],
                "ourpick", s.ourpick, "avatar", avatar(o),
                "stats", obj("name", o.name, "points", o.sp + o.mp, "sp_points", o.sp, "mp_points", o.mp,
                        "mp_wins", o.wins, "mp_draws", o.draws, "mp_games", o.games));
    }

    Map<String, Object> sponsorAdd(User u, Map<String, String> f) {
        if (u == null) return fail("Unknown user");
        rollPeriod();
        String id = str(f.get("itunesid"));
        for (Sponsored s : sponsored) {
            if (s.itunesid.equals(id)) return fail("This movie is already on the list.");
            if (s.uid == u.uid && s.period == sponsorPeriod) return fail(str(((Map<String, Object>) sponsorData.get("settings")).get("sponsor_no_message")));
        }
        Sponsored s = new Sponsored();
        s.sid = nextSid++;
        s.uid = u.uid;
        s.itunesid = id;
        s.title = str(f.get("title"));
        s.boxart = str(f.get("boxart"));
        s.status = "0";
        s.period = sponsorPeriod;
        u.popcorn -= num(((Map<String, Object>) sponsorData.get("settings")).get("price_sponsor"));
        s.timestamp = s.timestampStatus = System.currentTimeMillis() / 1000;
        sponsored.add(s);
        return obj("status", "success", "movies", sponsorState(u).get("movies"));
    }

    Map<String, Object> sponsorVote(User u, Map<String, String> f) {
        if (u == null) return fail("Unknown user");
        Sponsored s = null;
        for (Sponsored x : sponsored) if (Integer.toString(x.sid).equals(f.get("sid"))) s = x;
        if (s == null || !"0".equals(s.status)) return fail("Voting for this movie is closed.");
        int type = "1".equals(f.get("vote_pop")) ? 0 : "1".equals(f.get("vote_social")) ? 1 : "1".equals(f.get("vote_ad")) ? 2 : -1;
        if (type < 0) return fail("No vote was sent.");
        String[] d = s.votes.computeIfAbsent(u.uid, k -> new String[]{"", "", ""});
        String today = str(f.get("today"));
        if (d[type].equals(today)) return fail("You have already voted this way today.");
        d[type] = today;
        s.supporters++;
        return obj("status", "success", "movies", sponsorState(u).get("movies"));
    }
}
