package com.welnoza.qrhunter;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Starts the stand-in game server for each test, and posts to it as another phone would. */
public final class Server {

    public static final String ADMIN = "admin-pw";
    public static final String PLAYERS = "player-pw";
    public static final String SAMPLE = "sample-pw";
    public static final String NO_NETWORK = "네트워크 상태가 이상합니다. 다시 시도해주세요.";
    public static final double LAT = 37.5, LNG = 127.0;

    /**
     * Read once at class load, so reachable() can restore it after unreachable() replaces the
     * property. The phone's HTTP goes through the proxy on http.proxyPort, so the JVM must set it.
     */
    static final int PORT = Integer.getInteger("http.proxyPort");
    static GameServer server;
    static Properties settings;

    private Server() {
    }

    /**
     * Stops the old server first so the port is free, and builds new settings so that a change
     * made in one test never reaches the next. It also undoes any earlier unreachable().
     */
    public static GameServer fresh() throws Exception {
        if (server != null) {
            server.stop();
        }
        settings = new Properties();
        settings.setProperty("admin.password", ADMIN);
        settings.setProperty("player.password", PLAYERS);
        settings.setProperty("sample.password", SAMPLE);
        settings.setProperty("place.latitude", String.valueOf(LAT));
        settings.setProperty("place.longitude", String.valueOf(LNG));
        server = new GameServer(PORT, settings);
        reachable();
        return server;
    }

    /** The phone loses its network: its requests go to a port where nothing listens. */
    public static void unreachable() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves nothing listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** The phone's network is back. */
    public static void reachable() {
        System.setProperty("http.proxyPort", String.valueOf(PORT));
    }

    /** Posts a form as a phone does and returns the answer. */
    public static String post(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.game-server.example/qrhunter/php/" + name + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, so such an answer fails the calling test.
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                answer.write(b);
            }
        }
        // Decoded as UTF-8 so Korean names survive.
        return answer.toString("UTF-8");
    }

    /** The text of the first element of that name in an answer. */
    public static String value(String xml, String tag) {
        // For tag UPDATE and "<UPDATE>0</UPDATE>", start is 0 + 6 + 2 = 8 and the closing tag sits
        // at 9, giving "0".
        int start = xml.indexOf("<" + tag + ">") + tag.length() + 2;
        return xml.substring(start, xml.indexOf("</" + tag + ">", start));
    }
}
