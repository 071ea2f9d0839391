// Stand-in for the game's server (a plain stand-in, not the real server): HTTP on 127.0.0.1 answering
// JSON objects (always HTTP 200), a "sessionid" cookie set by login and register, WebSocket channels
// beside it, state in memory from a seed file. Run: StandInServer --http 8000 --ws 8001 --seed FILE
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public final class StandInServer {
    private interface Endpoint {
        JSONObject handle(Api.Call call) throws Exception;
    }

    private final HttpServer http;
    private final Channels ws;
    private final Api api;
    private final ExecutorService pool;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final byte[] avatar = placeholderPng();

    private StandInServer(int httpPort, int wsPort, Path seed) throws Exception {
        Store store = Store.load(seed == null ? Paths.get("stubs", "seed.json") : seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        ws = new Channels(wsPort);
        try {
            ws.open();
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
        api = new Api(store, ws);
        route("/api/login", api::login);
        route("/api/register", api::register);
        route("/recover_password", api::recoverPassword);
        route("/api/register_android_device", api::registerDevice);
        route("/api/get_notifications", api::notifications);
        route("/api/update_activity", api::updateActivity);
        route("/api/fast_match", api::fastMatch);
        route("/api/reward_user", api::reward);
        route("/api/get_user_rooms_new", api::rooms);
        route("/api/join", api::join);
        route("/send_message", api::sendMessage);
        route("/api/is_there_tournament_game", api::isThereTournamentGame);
        route("/api/update_promo", api::updatePromo);
        route("/room_status", api::roomStatus);
        route("/has_game_started", api::hasGameStarted);
        route("/api/tournaments", api::tournaments);
        route("/api/tournament", api::tournamentInfo);
        route("/api/join_tournament", api::joinTournament);
        route("/api/draw", api::draw);
        route("/api/tournament_registered", api::tournamentRegistered);
        route("/api/ranking", api::ranking);
        route("/api/get_followed", api::getFollowed);
        route("/api/search", api::search);
        route("/api/follow", c -> api.follow(c, true));
        route("/api/unfollow", c -> api.follow(c, false));
        route("/get_data", c -> api.inGame(c, Game::getData));
        route("/api/get_game_users", c -> api.inGame(c, (g, u) -> g.gameUsers(u, api::promoAndPlayed)));
        route("/api/user_discard_cards", c -> api.inGame(c, (g, u) -> g.discard(u, c.get("cards"))));
        route("/user_play", c -> api.inGame(c, (g, u) -> g.play(u, c.get("card_value"))));

        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in; port 0 takes a free port; seed null reads stubs/seed.json. */
    public static StandInServer start(int httpPort, int wsPort, Path seed) {
        try {
            return new StandInServer(httpPort, wsPort, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    /** Test hook: sends a message to every connection on a WebSocket channel. */
    public void broadcast(String channel, String message) {
        ws.send(channel, message);
    }

    /** Test hook: closes every connection on a WebSocket channel. */
    public void drop(String channel) {
        ws.drop(channel);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        api.stop();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int httpPort = 8000;
        int wsPort = 8001;
        Path seed = Paths.get("stubs", "seed.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--http": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--ws": wsPort = Integer.parseInt(args[i + 1]); break;
                case "--seed": seed = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = start(httpPort, wsPort, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in game server: http://127.0.0.1:" + server.httpPort()
                + "  ws://127.0.0.1:" + server.wsPort() + "/  seed " + seed);
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing

    private void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.equals("/robots.txt")) {
                reply(ex, 200, "text/plain", "User-agent: *\nDisallow:\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/media/")) {     // notification avatars: one placeholder image
                reply(ex, 200, "image/png", avatar);
                return;
            }
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                json(ex, Api.refuse("No existe " + path));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
            Api.Call call = new Api.Call(params, cookie(ex, "sessionid"));
            JSONObject answer;
            try {
                answer = endpoint.handle(call);
            } catch (Exception e) {
                e.printStackTrace();
                answer = Api.refuse("Error del servidor: " + e);
            }
            if (call.newSession != null) {
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + call.newSession + "; Path=/");
            }
            json(ex, answer);
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** A 16x16 PNG in one colour, written by hand (signature, IHDR, IDAT, IEND). */
    private static byte[] placeholderPng() {
        int size = 16;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;                                   // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) 0x3F;
                raw[i++] = (byte) 0x7F;
                raw[i++] = (byte) 0xBF;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
        deflater.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
