// Stand-in for the game's server (a plain stand-in, not the real server): the calls the app makes,
// as shared/server-contract.md describes them. Game.java plays each table's game.
// Locking: this object guards the state; Game methods are never called while holding it.
package standin.server;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.Store.Room;
import standin.server.Store.Seat;
import standin.server.Store.Tournament;
import standin.server.Store.TournamentGame;
import standin.server.Store.User;

/**
 * Answers the app's HTTP calls with JSON objects whose status is "OK" or "error", keeping logins
 * as random hex session ids mapped to user ids and reading any missing parameter as an empty
 * string. Lobby rooms start a game once their fourth seat is taken and then refill from their
 * seeded seats. Quick-match rooms get robot players (user id 0) on their first status poll and
 * start on the next poll. A tournament game starts once its start time has passed and each human
 * player has polled. Each started game broadcasts on its own "brisca_" channel, and when it
 * finishes it credits coins, ratings and played and won counts, marks its tournament game done and
 * is stopped 60 seconds later.
 */
final class Api {
    static final String LOBBY = "brisca_global_chat";
    static final int START_COINS = 100;
    static final int REWARD_COINS = 100;
    static final int QUICK_PRICE = 10;
    static final int PROMO_GAMES = 5;
    static final int PAGE_SIZE = 50;
    static final String NO_SESSION = "Es necesario registrarse";

    /** One HTTP call: its parameters and session; newSession is set when the call logs in. */
    static final class Call {
        final Map<String, String> params;
        final String session;
        String newSession;

        Call(Map<String, String> params, String session) {
            this.params = params;
            this.session = session;
        }

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    private final Store st;
    private final Channels ws;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Game> games = new HashMap<>();
    private final Map<Long, String> gameOf = new HashMap<>();       // user id -> current game id
    private final Set<String> finishedGames = new HashSet<>();
    private final List<Room> quickRooms = new ArrayList<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-later");
        t.setDaemon(true);
        return t;
    });
    private int nextGameId = 100;
    private int nextQuickRoom = 1001;

    Api(Store st, Channels ws) {
        this.st = st;
        this.ws = ws;
    }

    // ---- JSON helpers

    static JSONObject obj(Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject ok(Object... keyValues) {
        JSONObject o = obj(keyValues);
        put(o, "status", "OK");
        return o;
    }

    /** A refusal: most handlers read error_message, recover_password and join_tournament message. */
    static JSONObject refuse(String text) {
        return obj("status", "error", "error_message", text, "message", text);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private User me(Call c) {
        Long id = c.session == null ? null : sessions.get(c.session);
        return id == null ? null : st.users.get(id);
    }

    private String newSession(long userId) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, userId);
        return sid;
    }

    private static int intParam(Call c, String key, int fallback) {
        try {
            return Integer.parseInt(c.get(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean playing(long userId) {
        String id = gameOf.get(userId);
        return id != null && !finishedGames.contains(id);
    }

    // ---- account

    synchronized JSONObject login(Call c) {
        User u = st.user(c.get("username"));
        if (u == null) {
            return refuse("El usuario no existe");
        }
        if (!u.password.equals(c.get("password"))) {
            return refuse("Usuario o contraseña no válidos");
        }
        if (!u.active) {
            return refuse("Usuario inactivo");
        }
        c.newSession = newSession(u.id);
        return ok("coins", u.coins);
    }

    synchronized JSONObject register(Call c) {
        String name = c.get("username").trim();
        String device = c.get("registration_id").trim();
        if (!name.matches("[^\\s,&'\"]{1,30}") || c.get("password").isBlank()) {
            return refuse("Nombre de usuario no permitido");
        }
        if (st.user(name) != null) {
            return refuse("El usuario ya existe");
        }
        if (!device.isEmpty()) {
            int onDevice = 0;
            for (User u : st.users.values()) {
                if (device.equals(u.device)) {
                    if (!u.active) {
                        return refuse("Usuario inactivo en este dispositivo");
                    }
                    onDevice++;
                }
            }
            if (onDevice >= 2) {
                return refuse("Ya hay dos cuentas en este dispositivo");
            }
        }
        User u = st.addUser(name, c.get("password"));
        u.coins = START_COINS;
        u.device = device;
        c.newSession = newSession(u.id);
        return ok("coins", u.coins);
    }

    synchronized JSONObject recoverPassword(Call c) {
        User u = st.user(c.get("username"));
        if (u != null && u.device.isEmpty()) {
            return refuse("Cuenta creada en la web: recupera la contraseña allí");
        }
        if (u == null || !u.device.equals(c.get("key"))) {
            return refuse("No se puede asociar la cuenta a este dispositivo");
        }
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pw.append(chars.charAt(random.nextInt(chars.length())));
        }
        u.password = pw.toString();
        return ok("message", u.password);
    }

    synchronized JSONObject registerDevice(Call c) {
        User u = me(c);
        for (User d : st.users.values()) {
            if (u == null && !d.device.isEmpty() && d.device.equals(c.get("registration_id"))) {
                u = d;
            }
        }
        return u == null ? ok() : ok("coins", u.coins);
    }

    synchronized JSONObject notifications(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        JSONArray list = new JSONArray();
        for (Store.Notice n : st.notices) {
            if (n.userId == u.id) {
                list.put(obj("text", n.text, "date", n.date, "user_avatar", n.avatar,
                        "game_id", n.gameId, "group_id", n.groupId));
            }
        }
        return ok("notifications", list);
    }

    synchronized JSONObject updateActivity(Call c) {
        return me(c) == null ? refuse(NO_SESSION) : ok();
    }

    synchronized JSONObject reward(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        if (intParam(c, "code", -1) != 104729 % Math.max(1, u.coins)) {
            return refuse("Código no válido");
        }
        u.coins += REWARD_COINS;
        return ok("coins", u.coins);
    }

    synchronized JSONObject updatePromo(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        u.promoRemaining += PROMO_GAMES;
        return ok("promo_remaining", u.promoRemaining);
    }

    // ---- rooms (lobby)

    private static JSONArray seatsJson(Room r) {
        JSONArray users = new JSONArray();
        for (int i = 0; i < 4; i++) {
            Seat s = r.seats[i];
            if (s != null) {
                users.put(obj("position", i + 1, "p", s.rating, "user_name", s.name));
            }
        }
        return users;
    }

    private String seatsMessage() {
        JSONArray all = new JSONArray();
        for (Room r : st.rooms) {
            all.put(seatsJson(r));
        }
        return "###<<>>###@@@#< & " + all;
    }

    synchronized JSONObject rooms(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        if (playing(u.id)) {
            return ok("playing", true);
        }
        JSONArray data = new JSONArray();
        for (Room r : st.rooms) {
            data.put(obj("id", r.id, "name", r.name, "price", r.price, "users", seatsJson(r)));
        }
        double max = 0;
        double min = Double.MAX_VALUE;
        for (User x : st.users.values()) {
            max = Math.max(max, x.rating);
            min = Math.min(min, x.rating);
        }
        int minP = (int) Math.floor(Math.min(min, max));
        int maxP = Math.max((int) Math.ceil(max), minP + 1);
        return ok("playing", false, "data", data, "partner", "", "user_id", u.id,
                "max_p", maxP, "min_p", minP);
    }

    JSONObject join(Call c) {
        Seat[] players = null;
        String seatsMsg;
        String afterMsg = null;
        synchronized (this) {
            User u = me(c);
            if (u == null) {
                return refuse(NO_SESSION);
            }
            int roomId = intParam(c, "room_id", 0);
            int pos = intParam(c, "position", 0);
            if (roomId < 1 || roomId > st.rooms.size() || pos < 1 || pos > 4) {
                return refuse("Sala o asiento no válido");
            }
            Room room = st.rooms.get(roomId - 1);
            if (room.seats[pos - 1] != null) {
                return refuse("Ese asiento ya está ocupado");
            }
            if (u.coins < room.price) {
                return refuse("No tienes suficientes monedas para esta sala");
            }
            if (playing(u.id)) {
                return refuse("Ya estás jugando una partida");
            }
            for (Room r : st.rooms) {
                for (int i = 0; i < 4; i++) {
                    if (r.seats[i] != null && r.seats[i].userId == u.id) {
                        r.seats[i] = null;
                    }
                }
            }
            room.seats[pos - 1] = new Seat(u.name, u.id, u.rating);
            seatsMsg = seatsMessage();
            if (room.full()) {
                players = room.seats;
                room.seats = room.seeded.clone();
                afterMsg = seatsMessage();
            }
        }
        ws.send(LOBBY, seatsMsg);
        if (players != null) {
            launch(null, players);
            StringBuilder ids = new StringBuilder("<<<>>><<<>>> &");
            for (Seat s : players) {
                ids.append(' ').append(s.userId);
            }
            ws.send(LOBBY, ids.toString());
            ws.send(LOBBY, afterMsg);
        }
        return ok();
    }

    JSONObject sendMessage(Call c) {
        String line;
        synchronized (this) {
            User u = me(c);
            if (u == null) {
                return refuse(NO_SESSION);
            }
            String text = c.get("message").trim();
            if (text.isEmpty()) {
                return refuse("Mensaje vacío");
            }
            line = u.name + ": " + text;
        }
        ws.send(LOBBY, line);
        return ok();
    }

    // ---- quick match

    private Room quickRoom(String id) {
        for (Room r : quickRooms) {
            if (String.valueOf(r.id).equals(id)) {
                return r;
            }
        }
        return null;
    }

    private TournamentGame pendingTournamentGame(long userId) {
        for (TournamentGame g : st.tournamentGames) {
            if (!g.done) {
                for (Seat s : g.players) {
                    if (s.userId == userId) {
                        return g;
                    }
                }
            }
        }
        return null;
    }

    synchronized JSONObject fastMatch(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        if (pendingTournamentGame(u.id) != null) {
            return refuse("Tienes una partida de torneo pendiente");
        }
        if (playing(u.id)) {
            return ok("finished", false);
        }
        Room open = null;
        for (Room r : quickRooms) {
            if (r.gameId == null && !r.starting) {
                for (Seat s : r.seats) {
                    if (s != null && s.userId == u.id) {
                        return ok("finished", true, "room_id", String.valueOf(r.id));
                    }
                }
                if (open == null && !r.filled && !r.full()) {
                    open = r;
                }
            }
        }
        if (u.coins < QUICK_PRICE) {
            return refuse("No tienes suficientes monedas");
        }
        if (open == null) {
            open = new Room();
            open.id = nextQuickRoom++;
            open.name = "Partida rápida";
            open.price = QUICK_PRICE;
            quickRooms.add(open);
        }
        for (int i = 0; i < 4; i++) {
            if (open.seats[i] == null) {
                open.seats[i] = new Seat(u.name, u.id, u.rating);
                break;
            }
        }
        return ok("finished", true, "room_id", String.valueOf(open.id));
    }

    private static JSONObject waiting(Room room) {
        JSONArray users = new JSONArray();
        for (Seat s : room.seats) {
            if (s != null) {
                String points = s.userId == 0 ? "0" : String.valueOf(Math.round(s.rating));
                users.put(obj("name", s.name, "points", points));
            }
        }
        return ok("started", false, "users", users);
    }

    JSONObject roomStatus(Call c) {
        Room room;
        synchronized (this) {
            room = quickRoom(c.get("room_id"));
            if (room == null) {
                return refuse("La sala no existe");
            }
            if (room.gameId != null) {
                return ok("started", true);
            }
            if (!room.filled) {           // first poll: stand-in players take the empty seats
                String[] names = {"Robot1", "Robot2", "Robot3", "Robot4"};
                for (int i = 0; i < 4; i++) {
                    if (room.seats[i] == null) {
                        room.seats[i] = new Seat(names[i], 0, Store.DEFAULT_RATING);
                    }
                }
                room.filled = true;
                return waiting(room);
            }
            if (room.starting) {
                return waiting(room);
            }
            room.starting = true;
        }
        String id = launch(null, room.seats);         // the next poll starts the game
        synchronized (this) {
            room.gameId = id;
            room.starting = false;
        }
        return ok("started", true);
    }

    // ---- tournaments

    private static JSONObject tournamentJson(Tournament t) {
        return obj("id", t.id, "name", t.name, "participants", t.participants,
                "registered", t.couples.size(), "start_date", Store.format(t.start),
                "inscription_date", Store.format(t.inscription), "hour", Store.format(t.start),
                "points", t.points, "champions", t.champions == null ? JSONObject.NULL : t.champions,
                "date_str", t.dateStr);
    }

    private Tournament tournament(Call c) {
        for (Tournament t : st.tournaments) {
            if (String.valueOf(t.id).equals(c.get("tournament_id").trim())) {
                return t;
            }
        }
        return null;
    }

    synchronized JSONObject tournaments(Call c) {
        JSONArray list = new JSONArray();
        for (Tournament t : st.tournaments) {
            list.put(tournamentJson(t));
        }
        return ok("data", obj("tournaments", list, "now", Store.format(Instant.now())));
    }

    synchronized JSONObject tournamentInfo(Call c) {
        Tournament t = tournament(c);
        if (t == null) {
            return refuse("El torneo no existe");
        }
        return ok("data", obj("tournament", tournamentJson(t), "date_str", t.dateStr));
    }

    synchronized JSONObject joinTournament(Call c) {
        User u = me(c);
        if (u == null) {
            return refuse(NO_SESSION);
        }
        Tournament t = tournament(c);
        if (t == null) {
            return refuse("El torneo no existe");
        }
        if (!Instant.now().isBefore(t.inscription)) {
            return refuse("El plazo de inscripción ha terminado");
        }
        if (u.sanction != null) {
            return refuse("sancionado," + u.sanction);
        }
        if (u.sharedDevice) {
            return refuse("Hay varias cuentas inscritas desde tus dispositivos");
        }
        if (u.rating < t.minRating || u.played < t.minGames) {
            return refuse("ranking," + t.minRating + "," + t.minGames);
        }
        for (Store.Couple couple : t.couples) {
            if (couple.user.equals(u.name)) {
                return refuse("Ya estás apuntado a este torneo");
            }
        }
        t.couples.add(new Store.Couple(u.name, u.rating));
        return ok();
    }

    synchronized JSONObject draw(Call c) {
        Tournament t = tournament(c);
        if (t == null) {
            return refuse("El torneo no existe");
        }
        return ok("data", obj("rounds", t.rounds, "tournament", tournamentJson(t),
                "games", new JSONArray(t.games), "date_str", t.dateStr));
    }

    synchronized JSONObject tournamentRegistered(Call c) {
        Tournament t = tournament(c);
        if (t == null) {
            return refuse("El torneo no existe");
        }
        JSONArray couples = new JSONArray();
        for (Store.Couple couple : t.couples) {
            couples.put(obj("user", couple.user, "points", couple.points));
        }
        return ok("data", obj("tournament", tournamentJson(t), "couples", couples, "date_str", t.dateStr));
    }

    synchronized JSONObject isThereTournamentGame(Call c) {
        User u = me(c);
        TournamentGame g = u == null ? null : pendingTournamentGame(u.id);
        if (g == null) {
            return refuse("No hay partida de torneo");
        }
        return ok("data", obj("tournament", tournamentJson(g.tournament),
                "rounds", g.tournament.rounds, "game_id", g.id));
    }

    JSONObject hasGameStarted(Call c) {
        TournamentGame g = null;
        synchronized (this) {
            for (TournamentGame x : st.tournamentGames) {
                if (x.id.equals(c.get("game_id").trim())) {
                    g = x;
                }
            }
            if (g == null) {
                return refuse("La partida no existe");
            }
            if (g.gameId != null) {
                return ok("started", true);
            }
            Instant now = Instant.now();
            User u = me(c);
            boolean allPolled = true;
            JSONArray users = new JSONArray();
            for (Seat s : g.players) {
                if (u != null && s.userId == u.id) {
                    g.beats.put(u.id, now);
                }
                Instant beat = g.beats.get(s.userId);
                allPolled &= s.userId == 0 || beat != null;
                users.put(obj("name", s.name, "briscabeat", beat == null ? "0" : Store.format(beat)));
            }
            if (g.starting || now.isBefore(g.start) || !allPolled) {
                long minutes = Math.max(0, (Duration.between(now, g.start).getSeconds() + 59) / 60);
                return ok("started", JSONObject.NULL, "gameusers", users, "timediff", (int) minutes);
            }
            g.starting = true;
        }
        String id = launch(g.id, g.players);
        synchronized (this) {
            g.gameId = id;
            g.starting = false;
        }
        return ok("started", true);
    }

    // ---- ranking and friends

    synchronized JSONObject ranking(Call c) {
        User me = me(c);
        List<User> all = new ArrayList<>(st.users.values());
        all.sort(Comparator.comparingDouble((User u) -> -u.rating).thenComparing(u -> u.name));
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(intParam(c, "page", 1), 1), pages);
        JSONArray rows = new JSONArray();
        for (User u : all.subList((page - 1) * PAGE_SIZE, Math.min(all.size(), page * PAGE_SIZE))) {
            rows.put(obj("name", u.name, "points", u.rating, "coins", u.coins, "played", u.played,
                    "per", u.played == 0 ? 0.0 : 100.0 * u.won / u.played));
        }
        return ok("number", page, "num_pages", pages, "user", me == null ? "" : me.name,
                "promo_remaining", me == null ? 0 : me.promoRemaining, "user_data", rows);
    }

    private static JSONObject friendJson(User u) {
        return obj("name", u.name, "points", u.rating, "played", u.played, "won", u.won, "id", u.id);
    }

    private JSONObject followed(User me) {
        JSONArray list = new JSONArray();
        for (long id : me.follows) {
            list.put(friendJson(st.users.get(id)));
        }
        return ok("user_data", list);
    }

    synchronized JSONObject getFollowed(Call c) {
        User u = me(c);
        return u == null ? refuse(NO_SESSION) : followed(u);
    }

    synchronized JSONObject search(Call c) {
        User me = me(c);
        if (me == null) {
            return refuse(NO_SESSION);
        }
        String q = c.get("query").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (User u : st.users.values()) {
            boolean match = !q.isEmpty() && u.name.toLowerCase().contains(q);
            if (match && u.id != me.id && list.length() < PAGE_SIZE) {
                list.put(friendJson(u));
            }
        }
        return ok("data", list);
    }

    synchronized JSONObject follow(Call c, boolean follow) {
        User me = me(c);
        if (me == null) {
            return refuse(NO_SESSION);
        }
        long id;
        try {
            id = Long.parseLong(c.get("user_id").trim());
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (!st.users.containsKey(id) || id == me.id) {
            return refuse("El usuario no existe");
        }
        if (follow) {
            me.follows.add(id);
        } else {
            me.follows.remove(id);
        }
        return followed(me);
    }

    // ---- games

    interface GameCall {
        JSONObject apply(Game game, long userId);
    }

    /** Runs a call on the game the session user sits in (outside the lock). */
    JSONObject inGame(Call c, GameCall call) {
        Game game;
        long userId;
        synchronized (this) {
            User u = me(c);
            if (u == null) {
                return refuse(NO_SESSION);
            }
            userId = u.id;
            String id = gameOf.get(u.id);
            game = id == null ? null : games.get(id);
        }
        if (game == null) {
            return refuse("No estás en ninguna partida");
        }
        return call.apply(game, userId);
    }

    /** A user's "promo_remaining,played", as the game's player list gives them. */
    synchronized String promoAndPlayed(long userId) {
        User u = st.users.get(userId);
        return u == null ? "0,0" : u.promoRemaining + "," + u.played;
    }

    /** Starts a game for four seats (id null: a new one); called without the lock. */
    private String launch(String gameId, Seat[] seats) {
        String id = gameId;
        synchronized (this) {
            if (id == null) {
                id = String.valueOf(nextGameId++);
            }
        }
        String[] names = new String[4];
        long[] ids = new long[4];
        double[] ratings = new double[4];
        for (int i = 0; i < 4; i++) {
            names[i] = seats[i].name;
            ids[i] = seats[i].userId;
            ratings[i] = seats[i].rating;
        }
        final String channel = "brisca_" + id;
        final String finalId = id;
        Game game = new Game(id, names, ids, ratings, new Game.Listener() {
            @Override
            public void broadcast(String message) {
                ws.send(channel, message);
            }

            @Override
            public void finished(long[] userIds, int[] coinsWon, double[] newRatings) {
                gameFinished(finalId, userIds, coinsWon, newRatings);
            }
        });
        synchronized (this) {
            games.put(id, game);
            for (long u : ids) {
                if (u != 0) {
                    gameOf.put(u, id);
                }
            }
        }
        return id;
    }

    private synchronized void gameFinished(String id, long[] userIds, int[] coinsWon, double[] newRatings) {
        finishedGames.add(id);
        int best = Integer.MIN_VALUE;
        int worst = Integer.MAX_VALUE;
        for (int w : coinsWon) {
            best = Math.max(best, w);
            worst = Math.min(worst, w);
        }
        for (int i = 0; i < userIds.length; i++) {
            User u = st.users.get(userIds[i]);
            if (userIds[i] != 0 && u != null) {
                u.coins += coinsWon[i];
                u.rating = newRatings[i];
                u.played++;
                if (coinsWon[i] == best && best > worst) {
                    u.won++;
                }
            }
        }
        for (TournamentGame g : st.tournamentGames) {
            if (id.equals(g.gameId)) {
                g.done = true;
            }
        }
        Game game = games.get(id);
        if (game != null && !later.isShutdown()) {
            later.schedule(game::stop, 60, TimeUnit.SECONDS);   // the last fetches still see it finished
        }
    }

    void stop() {
        List<Game> all;
        synchronized (this) {
            all = new ArrayList<>(games.values());
        }
        later.shutdownNow();
        for (Game g : all) {
            g.stop();
        }
    }
}
