// Stand-in for the game's server (a plain stand-in, not the real server): its in-memory state,
// read from the seed file (stubs/seed.json by default).
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /** The one date form the app parses: UTC, minutes. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final double DEFAULT_RATING = 1500;

    static final class User {
        long id;
        String name, password, device = "";
        int coins, played, won, promoRemaining;
        double rating = DEFAULT_RATING;
        boolean active = true, sharedDevice;
        String sanction;            // detail of a sanction, or null
        final Set<Long> follows = new LinkedHashSet<>();
    }

    /** Someone in a seat: a user (userId > 0) or a stand-in player (userId 0). */
    static final class Seat {
        final String name;
        final long userId;
        final double rating;

        Seat(String name, long userId, double rating) {
            this.name = name;
            this.userId = userId;
            this.rating = rating;
        }
    }

    /** A room of the lobby or a quick-match room: four seats, positions 1..4. */
    static final class Room {
        int id, price;
        String name;
        Seat[] seats = new Seat[4];
        Seat[] seeded = new Seat[4];     // stand-in players the room gets back after each game
        boolean filled;                  // quick match: empty seats already given to stand-ins
        boolean starting;                // its game is being created
        String gameId;                   // quick match: the game once started

        boolean full() {
            for (Seat s : seats) {
                if (s == null) {
                    return false;
                }
            }
            return true;
        }
    }

    static final class Couple {
        final String user;
        final double points;

        Couple(String user, double points) {
            this.user = user;
            this.points = points;
        }
    }

    static final class Tournament {
        int id, participants, points, rounds, minRating, minGames;
        String name, dateStr, champions;
        Instant start, inscription;
        final List<Couple> couples = new ArrayList<>();
        final List<JSONObject> games = new ArrayList<>();   // draw games as the app reads them
    }

    /** A seeded tournament game: its players (users or stand-ins) and its start time. */
    static final class TournamentGame {
        String id;
        Tournament tournament;
        Seat[] players;
        Instant start;
        final Map<Long, Instant> beats = new LinkedHashMap<>();   // user id -> last poll
        boolean starting, done;
        String gameId;
    }

    static final class Notice {
        long userId;
        String text, date, avatar, gameId, groupId;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final List<Room> rooms = new ArrayList<>();
    final List<Tournament> tournaments = new ArrayList<>();
    final List<TournamentGame> tournamentGames = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    long nextUserId = 1;

    static String format(Instant t) {
        return DATE.format(t.atOffset(ZoneOffset.UTC));
    }

    /**
      * A seed date: "dd/MM/yyyy HH:mm" (UTC) as it is, or "+N HH:mm" / "-N HH:mm", N days from
      * today at that UTC time (the time may be left out: now's time).
      */
    static Instant when(String spec, Instant now) {
        spec = spec.trim();
        if (spec.startsWith("+") || spec.startsWith("-")) {
            String[] parts = spec.split("\\s+");
            LocalDate day = now.atOffset(ZoneOffset.UTC).toLocalDate().plusDays(Long.parseLong(parts[0]));
            LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1])
                    : now.atOffset(ZoneOffset.UTC).toLocalTime().truncatedTo(ChronoUnit.MINUTES);
            return day.atTime(time).toInstant(ZoneOffset.UTC);
        }
        return LocalDateTime.parse(spec, DATE).toInstant(ZoneOffset.UTC);
    }

    User user(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    User addUser(String name, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.password = password;
        users.put(u.id, u);
        return u;
    }

    Seat seatFor(String name, double standInRating) {
        User u = user(name);
        return u != null ? new Seat(u.name, u.id, u.rating) : new Seat(name, 0, standInRating);
    }

    static Store load(Path file) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Instant now = Instant.now();
        Store st = new Store();

        JSONArray users = seed.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i);
            User u = st.addUser(o.getString("name"), o.getString("password"));
            u.coins = o.optInt("coins", 100);
            u.rating = o.optDouble("rating", DEFAULT_RATING);
            u.played = o.optInt("played", 0);
            u.won = o.optInt("won", 0);
            u.device = o.optString("device", "");
            u.active = o.optBoolean("active", true);
            u.sharedDevice = o.optBoolean("shared_device", false);
            u.sanction = o.has("sanction") ? o.getString("sanction") : null;
            u.promoRemaining = o.optInt("promo_remaining", 0);
        }
        // "filler_users": N adds jugador1..jugadorN (password = name), enough for a second ranking page.
        int filler = seed.optInt("filler_users", 0);
        for (int i = 1; i <= filler; i++) {
            User u = st.addUser("jugador" + i, "jugador" + i);
            u.coins = 100;
            u.rating = 1000 + 3 * i;
            u.played = i;
            u.won = i / 3;
        }
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONArray follows = users.getJSONObject(i).optJSONArray("follows");
            User u = st.user(users.getJSONObject(i).getString("name"));
            for (int j = 0; follows != null && j < follows.length(); j++) {
                User f = st.user(follows.getString(j));
                if (f != null) {
                    u.follows.add(f.id);
                }
            }
        }

        JSONArray rooms = seed.optJSONArray("rooms");
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            JSONObject o = rooms.getJSONObject(i);
            Room r = new Room();
            r.id = i + 1;
            r.name = o.getString("name");
            r.price = o.optInt("price", 10);
            JSONArray seats = o.optJSONArray("seats");
            for (int j = 0; seats != null && j < seats.length(); j++) {
                JSONObject s = seats.getJSONObject(j);
                Seat seat = st.seatFor(s.getString("name"), s.optDouble("rating", DEFAULT_RATING));
                r.seats[s.getInt("position") - 1] = seat;
                if (seat.userId == 0) {
                    r.seeded[s.getInt("position") - 1] = seat;
                }
            }
            st.rooms.add(r);
        }

        JSONArray tournaments = seed.optJSONArray("tournaments");
        for (int i = 0; tournaments != null && i < tournaments.length(); i++) {
            JSONObject o = tournaments.getJSONObject(i);
            Tournament t = new Tournament();
            t.id = o.getInt("id");
            t.name = o.getString("name");
            t.participants = o.optInt("participants", 16);
            t.points = o.optInt("points", 100);
            t.rounds = o.optInt("rounds", 1);
            t.minRating = o.optInt("min_rating", 0);
            t.minGames = o.optInt("min_games", 0);
            t.dateStr = o.optString("date_str", "");
            t.champions = o.isNull("champions") ? null : o.getString("champions");
            t.start = when(o.getString("start_date"), now);
            t.inscription = when(o.getString("inscription_date"), now);
            JSONArray couples = o.optJSONArray("couples");
            for (int j = 0; couples != null && j < couples.length(); j++) {
                JSONObject c = couples.getJSONObject(j);
                t.couples.add(new Couple(c.getString("user"), c.getDouble("points")));
            }
            JSONArray games = o.optJSONArray("games");
            for (int j = 0; games != null && j < games.length(); j++) {
                JSONObject g = games.getJSONObject(j);
                t.games.add(new JSONObject()
                        .put("tournament_round", g.getInt("tournament_round"))
                        .put("names", g.getJSONArray("names"))
                        .put("points", g.getJSONArray("points"))
                        .put("launch_date", format(when(g.getString("launch_date"), now))));
            }
            st.tournaments.add(t);
        }

        JSONArray tgames = seed.optJSONArray("tournament_games");
        for (int i = 0; tgames != null && i < tgames.length(); i++) {
            JSONObject o = tgames.getJSONObject(i);
            TournamentGame g = new TournamentGame();
            g.id = o.getString("id");
            for (Tournament t : st.tournaments) {
                if (t.id == o.getInt("tournament")) {
                    g.tournament = t;
                }
            }
            JSONArray players = o.getJSONArray("players");
            g.players = new Seat[4];
            for (int j = 0; j < 4; j++) {
                g.players[j] = st.seatFor(players.getString(j), DEFAULT_RATING);
            }
            g.start = now.plus(o.optLong("start_in_minutes", 0), ChronoUnit.MINUTES)
                    .truncatedTo(ChronoUnit.MINUTES);
            st.tournamentGames.add(g);
        }

        JSONArray notices = seed.optJSONArray("notifications");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject o = notices.getJSONObject(i);
            Notice n = new Notice();
            n.userId = st.user(o.getString("user")).id;
            n.text = o.getString("text");
            n.date = o.getString("date");
            n.avatar = o.getString("user_avatar");
            n.gameId = o.optString("game_id", "0");
            n.groupId = o.optString("group_id", "0");
            st.notices.add(n);
        }
        return st;
    }
}
