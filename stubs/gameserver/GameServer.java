/*
 * Stand-in for the QR hunt game server, which is not part of this project: a small HTTP server on
 * 127.0.0.1 that answers the app's form posts to /qrhunter/php/NAME.php with the XML its parsers
 * read, keeping one game and the sample game in memory. The app reaches it through the JVM's
 * http.proxyHost and http.proxyPort settings. Its settings (passwords, the game's place) come from
 * a properties file; tests may move its clock on with passTime.
 * Run alone: java -cp target/classes gameserver.GameServer [port] [settings file]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnoza.qrhunter.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class GameServer {

    static final String ZERO_TIME = "0000-00-00 00:00:00";
    static final long MINUTE = 60000;
    static final long BONUS = 50000;
    static final String SAMPLE_SECRET = "treasure";
    static final String SAMPLE_QR_CODE = "xam";

    final Properties settings;
    final HttpServer http;
    long offset;
    int counter;
    Game game;
    Game sample;

    public GameServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        game = new Game("S" + UUID.randomUUID().toString().substring(0, 8));
        sample = new Game(SAMPLE_SECRET);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/qrhunter/php/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = new java.io.InputStreamReader(new FileInputStream(
                args.length > 1 ? args[1] : "stubs/game-server.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, settings);
        System.out.println("game server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Moves the server's clock on, as time passing would. */
    public synchronized void passTime(long millis) {
        offset += millis;
    }

    long now() {
        return System.currentTimeMillis() + offset;
    }

    static String time(long millis) {
        return millis == 0 ? ZERO_TIME : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static class Player {
        String unique, name, qrCode, team;
        int number;

        Player(String unique, String name, String qrCode, int number) {
            this.unique = unique;
            this.name = name;
            this.qrCode = qrCode;
            this.team = Constants.QR_USER_HASH_MAP.get(qrCode);
            this.number = number;
        }
    }

    static class Team {
        String code;
        long money;
        int status;
        int found;
    }

    class Game {
        final String secret;
        String eventCode = "";
        int status = -1;
        long reward;
        int[] minutes = {0, 0, 0};
        long start, r1t, r1, r2t, r2, r3t, r3;
        final Map<String, Integer> treasures = new HashMap<>();
        final Set<String> found = new HashSet<>();
        final List<Player> players = new ArrayList<>();
        final Map<String, Team> teams = new LinkedHashMap<>();
        final List<String[]> news = new ArrayList<>();
        final Set<Integer> events = new HashSet<>();

        Game(String secret) {
            this.secret = secret;
        }

        void startRounds() {
            start = now();
            r1t = start + Constants.TIME_READY * 1000L;
            r1 = r1t + minutes[0] * MINUTE;
            r2t = r1 + Constants.TIME_READY * 1000L;
            r2 = r2t + minutes[1] * MINUTE;
            r3t = r2 + Constants.TIME_READY * 1000L;
            r3 = r3t + minutes[2] * MINUTE;
            events.clear();
            status = 1;
        }

        void setTreasures() {
            treasures.clear();
            for (Map.Entry<String, String> e : Constants.QR_TRESURE_HASH_MAP.entrySet()) {
                long value = "s".equals(e.getValue()) ? 3 * reward : "a".equals(e.getValue()) ? 2 * reward
                        : "b".equals(e.getValue()) ? reward : "c".equals(e.getValue()) ? 0 : -reward;
                treasures.put(e.getKey(), (int) value);
            }
        }

        /** 1, 2 or 3 while that round is under way, else 0. */
        int round() {
            long now = now();
            if (status != 1) return 0;
            if (now >= r1t && now < r1) return 1;
            if (now >= r2t && now < r2) return 2;
            if (now >= r3t && now < r3) return 3;
            return 0;
        }

        Player player(String unique) {
            for (Player p : players) if (p.unique.equals(unique)) return p;
            return null;
        }

        Player holder(String qrCode) {
            for (Player p : players) if (p.qrCode.equals(qrCode)) return p;
            return null;
        }

        int rank(Team team) {
            int rank = 1;
            for (Team t : teams.values()) if (t.money > team.money) rank++;
            return rank;
        }

        List<Team> ranking() {
            List<Team> list = new ArrayList<>(teams.values());
            list.sort((a, b) -> a.money != b.money ? Long.compare(b.money, a.money)
                    : Integer.compare(Integer.parseInt(a.code), Integer.parseInt(b.code)));
            return list;
        }

        Team team(String code) {
            return teams.computeIfAbsent(code, c -> {
                Team t = new Team();
                t.code = c;
                return t;
            });
        }

        void register(Player p) {
            players.add(p);
            team(p.team);
        }

        void remove(Player p) {
            players.remove(p);
            if (players.stream().noneMatch(q -> q.team.equals(p.team))) teams.remove(p.team);
        }

        /** Adds a news item; fields c to i as given, the rest from the state. */
        void news(int code, String... fields) {
            String[] item = new String[20];
            item[0] = String.valueOf(news.size() + 1);
            item[1] = String.valueOf(code);
            for (int i = 0; i < 7; i++) item[2 + i] = i < fields.length ? fields[i] : "";
            item[9] = "";
            int left = 0;
            long leftValue = 0;
            for (Map.Entry<String, Integer> t : treasures.entrySet()) {
                if (!found.contains(t.getKey())) {
                    left++;
                    leftValue += t.getValue();
                }
            }
            item[10] = String.valueOf(left);
            item[11] = String.valueOf(leftValue);
            List<Team> ranking = ranking();
            Team top = ranking.isEmpty() ? null : ranking.get(0);
            Team last = ranking.isEmpty() ? null : ranking.get(ranking.size() - 1);
            item[12] = top == null ? "" : top.code;
            item[13] = top == null ? "" : String.valueOf(top.money);
            item[14] = top == null ? "" : top.code + "팀";
            item[15] = last == null ? "" : last.code;
            item[16] = last == null ? "" : String.valueOf(last.money);
            item[17] = last == null ? "" : last.code + "팀";
            item[18] = time(now());
            item[19] = "";
            news.add(item);
        }

        /** The round clock's news: 3 bonus after round 1, 4 and 5 double treasure in round 2, 6 and 7 round 3. */
        void roundNews() {
            if (status != 1) return;
            long[] at = {r1, r2t, r2, r3t, r3};
            for (int i = 0; i < at.length; i++) {
                if (now() >= at[i] && events.add(3 + i)) {
                    if (i == 0) for (Team t : teams.values()) t.money += BONUS;
                    news(3 + i);
                }
            }
        }
    }

    Game bySecret(String secret) {
        return SAMPLE_SECRET.equals(secret) ? sample : game;
    }

    Game byEvent(String eventCode) {
        return !sample.eventCode.isEmpty() && sample.eventCode.equals(eventCode) ? sample : game;
    }

    String newUnique() {
        return "U" + (++counter) + UUID.randomUUID().toString().substring(0, 6);
    }

    static String el(String name, Object value) {
        String text = String.valueOf(value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        String xml;
        synchronized (this) {
            xml = answer(name, form);
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WELNOZA>" + xml + "</WELNOZA>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(xml == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    String answer(String name, Map<String, String> form) {
        String secret = form.getOrDefault("SECRET_CODE", "");
        Game g = bySecret(secret);
        Player me = g.player(form.getOrDefault("USER_UNIQUE_CODE", ""));
        switch (name) {
            case "qrh_certification":
                return certification(form.getOrDefault("PASSWORD", ""));
            case "qrh_user_get_id":
                return el("USER_UNIQUE_CODE", newUnique());
            case "qrh_admin_game_reset":
                if (!secret.equals(game.secret)) return el("UPDATE", "FAIL_RESET");
                game = new Game(game.secret);
                return el("UPDATE", "SUCCESS_RESET");
            case "qrh_admin_regist_event":
                return registEvent(form);
            case "qrh_admin_set_tresure":
                if (g.status != 0) return el("UPDATE", "FAIL_SET_TRESURE");
                g.setTreasures();
                return el("UPDATE", "SUCCESS_SET_TRESURE");
            case "qrh_admin_get_event_code":
                return el("EVENT_CODE", settings.getProperty("admin.password").equals(form.get("ADMIN_PW")) ? game.eventCode : "");
            case "qrh_admin_start_event":
                if (game.status != 0 || !game.eventCode.equals(form.get("EVENT_CODE"))) return el("UPDATE", "FAIL_UPDATE_STATUS");
                game.startRounds();
                return el("UPDATE", "SUCCESS_UPDATE_STATUS_STEAL");
            case "qrh_admin_get_round_time_info":
                return "<ROUNDTIME>" + el("R1_TIME", time(g.r1)) + el("R2_TIME", time(g.r2)) + el("R3_TIME", time(g.r3))
                        + el("R1_INTERVAL_TIME", g.minutes[0]) + el("R2_INTERVAL_TIME", g.minutes[1])
                        + el("R3_INTERVAL_TIME", g.minutes[2]) + el("CUR_TIME", time(now())) + "</ROUNDTIME>";
            case "qrh_user_get_cur_time":
                return el("CUR_TIME", time(now()));
            case "qrh_admin_user_regi_check": {
                Game e = byEvent(form.get("EVENT_CODE"));
                boolean known = e.eventCode.equals(form.get("EVENT_CODE"));
                boolean over = e.status == 3 || (e.status == 1 && now() >= e.r3);
                return el("TEAM_NUM", known ? e.teams.size() : 0) + el("USER_NUM", known ? e.players.size() : 0)
                        + el("EVENT_STATUS", known && e.status >= 0 ? e.status : "") + el("ISFINISH", known && over ? 1 : 0);
            }
            case "qrh_admin_monitor_players": {
                StringBuilder sb = new StringBuilder();
                for (Player p : g.players) {
                    Team t = g.team(p.team);
                    sb.append("<PLAYERS>").append(el("team_have_money", t.money)).append(el("team_status", t.status))
                            .append(el("user_unique_code", p.unique)).append(el("user_team_code", p.team))
                            .append(el("user_name", p.name)).append(el("user_team_number", p.number)).append("</PLAYERS>");
                }
                return sb.toString();
            }
            case "qrh_admin_game_finish":
                if (!secret.equals(game.secret) || game.status < 0) return el("UPDATE", "FAIL_FINISH");
                game.status = 3;
                return el("UPDATE", "SUCCESS_FINISH");
            case "qrh_user_regist_qr_name":
                return registQrName(g, secret, me, form);
            case "qrh_user_regist_check_already":
                return el("UPDATE", me != null && me.qrCode.equals(form.get("USER_QR_CODE")) ? 1 : 0);
            case "qrh_user_regist_delete_me":
                if (!secret.equals(g.secret)) return el("UPDATE", "FAIL_DELETE_USER_INFO");
                if (me != null) g.remove(me);
                return el("UPDATE", "SUCCESS_DELETE_USER_INFO");
            case "qrh_user_get_regi": {
                String team = me != null ? me.team : Constants.QR_USER_HASH_MAP.get(form.get("USER_QR_CODE"));
                StringBuilder sb = new StringBuilder();
                for (Player p : g.players) {
                    if (p.team.equals(team)) sb.append("<DATA>").append(el("a", p.team)).append(el("b", p.number)).append(el("c", p.name)).append("</DATA>");
                }
                return sb + "<EVENT_STATUS>" + el("a", g.status == 1 ? 1 : 0) + "</EVENT_STATUS>";
            }
            case "qrh_user_regist_money":
                return el("EVENT_CODE", me != null ? g.eventCode : "");
            case "qrh_user_get_round_info":
                return el("START_TIME", time(g.start)) + el("R1T_TIME", time(g.r1t)) + el("R1_TIME", time(g.r1))
                        + el("R2T_TIME", time(g.r2t)) + el("R2_TIME", time(g.r2)) + el("R3T_TIME", time(g.r3t))
                        + el("R3_TIME", time(g.r3)) + el("TOTAL_TRE", g.treasures.size());
            case "qrh_user_capture_tresure":
                return "<TRESURE>" + el("VALUE", captureTreasure(g, me, form.get("TRESURE_CODE"))) + "</TRESURE>";
            case "qrh_user_capture_people":
            case "qrh_user_capture_people_upper_rank":
                return "<CAPTURE>" + el("VALUE", capturePeople(g, me, form.get("PEOPLE_CODE"), name.endsWith("upper_rank"))) + "</CAPTURE>";
            case "qrh_user_release_freeze": {
                if (me == null || g.team(me.team).status != 1) return "<FREEZE>" + el("RESULT", 0) + "</FREEZE>";
                g.team(me.team).status = 0;
                g.news(0, "", "", me.unique, me.team);
                return "<FREEZE>" + el("RESULT", 1) + "</FREEZE>";
            }
            case "qrh_user_get_rank": {
                StringBuilder sb = new StringBuilder();
                for (Team t : g.ranking()) sb.append("<DATA>").append(el("RANK", g.rank(t) + "위 " + t.code + "팀 " + t.money)).append("</DATA>");
                return sb.toString();
            }
            case "qrh_user_get_news":
                return news(g, me, form.get("LAST_NEWS_ID"));
            case "qrh_user_location_check":
                return el("LOC_LAT", settings.getProperty("place.latitude")) + el("LOC_LNG", settings.getProperty("place.longitude"));
            case "qrh_user_event_status_check":
                return el("EVENT_STATUS", g.status >= 0 ? g.status : "");
            case "qrh_sample_game_finish":
                if (!SAMPLE_SECRET.equals(secret)) return el("UPDATE", "FAIL_FINISH");
                sample = new Game(SAMPLE_SECRET);
                return el("UPDATE", "SUCCESS_FINISH");
            default:
                return null;
        }
    }

    String certification(String password) {
        String lat = settings.getProperty("place.latitude"), lng = settings.getProperty("place.longitude");
        String[] state = {"NOT_EXIST_GAME", "CREATE_GAME_NOT_START", "CREATE_GAME_ALREADY_START", "FINISH_GAME"};
        String[] playerState = {"NOT_EXIST_GAME", "EXIST_GAME_NOT_START", "EXIST_GAME_ALREADY_START", "FINISH_GAME"};
        int index = game.status < 0 ? 0 : game.status == 3 ? 3 : game.status + 1;
        if (password.isEmpty()) {
            return el("SECRET_CODE", "") + el("IS_PLAY", "") + el("LAT", "") + el("LNG", "") + el("WHO", "");
        } else if (password.equals(settings.getProperty("admin.password"))) {
            return el("SECRET_CODE", game.secret) + el("IS_PLAY", "ADMIN_" + state[index]) + el("LAT", lat) + el("LNG", lng) + el("WHO", "admin");
        } else if (password.equals(settings.getProperty("player.password"))) {
            return el("SECRET_CODE", game.secret) + el("IS_PLAY", "PLAYER_" + playerState[index]) + el("LAT", lat) + el("LNG", lng) + el("WHO", "player");
        } else if (password.equals(settings.getProperty("sample.password"))) {
            if (sample.eventCode.isEmpty()) {
                sample.eventCode = "E" + (++counter);
                sample.reward = 100;
                sample.minutes = new int[]{1, 1, 1};
                sample.setTreasures();
            }
            Player p = new Player(newUnique(), "보물찾기", SAMPLE_QR_CODE, 1);
            sample.register(p);
            sample.startRounds();
            return el("SECRET_CODE", SAMPLE_SECRET) + el("IS_PLAY", sample.eventCode) + el("LAT", p.unique) + el("LNG", lng) + el("WHO", "sample");
        }
        return el("SECRET_CODE", "FAIL_LOGIN") + el("IS_PLAY", "") + el("LAT", "") + el("LNG", "") + el("WHO", "");
    }

    String registEvent(Map<String, String> form) {
        if (!settings.getProperty("admin.password").equals(form.get("ADMIN_PW")) || !game.secret.equals(form.get("SECRET_CODE"))) {
            return el("UPDATE", "FAIL_UPDATE");
        }
        try {
            game.reward = Long.parseLong(form.get("MONEY_GAME_REWARD"));
            game.minutes = new int[]{Integer.parseInt(form.get("ROUND_ONE_INTERVAL_TIME")),
                    Integer.parseInt(form.get("ROUND_TWO_INTERVAL_TIME")), Integer.parseInt(form.get("ROUND_THREE_INTERVAL_TIME"))};
        } catch (RuntimeException e) {
            return el("UPDATE", "FAIL_UPDATE");
        }
        game.status = 0;
        game.eventCode = "E" + (++counter);
        return el("UPDATE", "1".equals(form.get("GAME_KINDS")) ? "SUCCESS_UPDATE_MONEY_GAME" : "SUCCESS_UPDATE_COIN_GAME");
    }

    String registQrName(Game g, String secret, Player me, Map<String, String> form) {
        String qrCode = form.getOrDefault("USER_QR_CODE", ""), name = form.getOrDefault("USER_NAME", "");
        String team = Constants.QR_USER_HASH_MAP.get(qrCode);
        Player holder = g.holder(qrCode);
        if (!secret.equals(g.secret) || g.status < 0 || g.status == 3 || team == null) {
            return el("UPDATE", 0) + el("NAME", "");
        } else if (me != null) {
            return el("UPDATE", 3) + el("NAME", me.name);
        } else if (holder != null) {
            return el("UPDATE", 2) + el("NAME", holder.name);
        } else if (g.players.stream().anyMatch(p -> p.name.equals(name))) {
            return el("UPDATE", 4) + el("NAME", name);
        }
        Player p = new Player(form.getOrDefault("USER_UNIQUE_CODE", ""), name, qrCode,
                1 + g.players.stream().filter(q -> q.team.equals(team)).mapToInt(q -> q.number).max().orElse(0));
        g.register(p);
        return el("UPDATE", 1) + el("NAME", p.number);
    }

    String captureTreasure(Game g, Player me, String code) {
        Integer value = g.treasures.get(code);
        if (me == null || value == null || g.round() == 0 || g.team(me.team).status == 1) return "c";
        if (!g.found.add(code)) return "d";
        if (g.round() == 2) value *= 2;
        Team t = g.team(me.team);
        t.money += value;
        t.found++;
        g.news(1, "", "", "", "", "", me.name, String.valueOf(value));
        return String.valueOf(value);
    }

    String capturePeople(Game g, Player me, String qrCode, boolean upperRank) {
        String team = Constants.QR_USER_HASH_MAP.get(qrCode);
        if (me == null || team == null || g.round() < 2 || g.team(me.team).status == 1) return "c";
        if (team.equals(me.team)) return "s";
        Player caught = g.holder(qrCode);
        if (caught == null) return "0";
        Team mine = g.team(me.team), theirs = g.team(team);
        if (theirs.status == 1) return "d";
        if (upperRank && g.rank(theirs) >= g.rank(mine)) return "m";
        long taken = Math.max(theirs.money / 2, 0);
        theirs.money -= taken;
        mine.money += taken;
        theirs.status = 1;
        g.news(2, me.unique, me.team, caught.unique, team, String.valueOf(taken));
        return String.valueOf(taken);
    }

    String news(Game g, Player me, String lastId) {
        g.roundNews();
        int last;
        try {
            last = Integer.parseInt(lastId);
        } catch (RuntimeException e) {
            last = 0;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] item : g.news) {
            if (Integer.parseInt(item[0]) <= last) continue;
            sb.append("<DATA>");
            for (int i = 0; i < item.length; i++) sb.append(el(String.valueOf((char) ('a' + i)), item[i]));
            sb.append("</DATA>");
        }
        Team t = me == null ? null : g.team(me.team);
        sb.append("<CUR>").append(el("a", t == null ? "" : g.rank(t))).append(el("b", t == null ? "" : t.money))
                .append(el("c", t == null ? "" : t.found)).append(el("d", g.status >= 0 ? g.status : "")).append("</CUR>");
        return sb.toString();
    }
}
