// Part of the stand-in for the game's server (stubs/standin): the game of one four-seat table,
// as PlayActivity sees it (shared/server-contract.md §3.7, §4.2, §5).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hand of 13 tricks on four seats. Round 1 is the pass (each seat's discard goes to the next
 * seat), rounds 2..14 are the tricks, 15 is the end. Seats play in the order 1, 2, 3, 4. Seen from
 * a seat, the next seat is "right", the opposite "up" and the previous "left" (PlayActivity names
 * the full-state hand fields of seats 2, 3, 4 derecha, independiente, izquierda). All state is
 * guarded by {@code lock}; every message and stand-in move runs on one scheduler thread, in order.
 */
public final class Game {

    public interface Listener {
        /** Sent to every subscriber of WS channel "brisca_" + id. */
        void broadcast(String message);

        /** Seat order; 0 ids are stand-in players. */
        void finished(long[] userIds, int[] coinsWon, double[] newRatings);
    }

    private static final String DICT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,";
    private static final String SUITS = "cdpt";
    private static final long STAND_IN_DELAY_MS = 1000;
    private static final long BEAT_MS = 3000;
    private static final int TURN_SECONDS = 11;
    private static final int[] COINS_BY_PLACE = {40, 20, 10, 0};

    private final Object lock = new Object();
    private final String id;
    private final Listener listener;
    private final String[] names = new String[5];   // index = seat 1..4
    private final long[] userIds = new long[5];
    private final double[] ratings = new double[5];
    private final String[] keys = new String[5];
    private final List<List<String>> hands = new ArrayList<>();
    private final List<List<String>> passed = new ArrayList<>();
    private final int[] points = new int[5];        // points taken in tricks
    private final int[] totals = new int[5];        // game points (moon applied at the end)
    private final List<String> trick = new ArrayList<>();
    private final List<Integer> trickSeats = new ArrayList<>();
    private final ScheduledThreadPoolExecutor exec;
    private int round = 1;
    private int turn = 0;
    private boolean broken;
    private boolean finished;
    private boolean stopped;
    private boolean standInPending;

    public Game(String id, String[] names, long[] userIds, double[] ratings, Listener listener) {
        this.id = id;
        this.listener = listener;
        Random random = new Random();
        List<String> deck = new ArrayList<>();
        for (char s : SUITS.toCharArray()) {
            for (int n = 1; n <= 13; n++) {
                deck.add(n + "" + s);
            }
        }
        Collections.shuffle(deck, random);
        hands.add(null);
        passed.add(null);
        for (int seat = 1; seat <= 4; seat++) {
            String name = names[seat - 1] == null ? "" : names[seat - 1].replace(',', ' ').replaceAll(" +", " ").trim();
            this.names[seat] = name.isEmpty() ? "Jugador " + seat : name;
            this.userIds[seat] = userIds[seat - 1];
            this.ratings[seat] = ratings[seat - 1];
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                key.append(DICT.charAt(random.nextInt(DICT.length())));
            }
            keys[seat] = key.toString();
            List<String> hand = new ArrayList<>(deck.subList(13 * (seat - 1), 13 * seat));
            sort(hand);
            hands.add(hand);
            passed.add(null);
        }
        exec = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "game-" + id);
            t.setDaemon(true);
            return t;
        });
        exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        exec.scheduleAtFixedRate(() -> deliver("briscabeat"), 0, BEAT_MS, TimeUnit.MILLISECONDS);
        synchronized (lock) {
            for (int seat = 1; seat <= 4; seat++) {
                if (this.userIds[seat] == 0) {
                    pass(seat, new ArrayList<>(hands.get(seat).subList(0, 3)));
                }
            }
        }
    }

    public String id() {
        return id;
    }

    public boolean hasUser(long userId) {
        return seatOf(userId) != 0;
    }

    public boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    /** Ends the beat and pending stand-in moves; messages already queued are still delivered. */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            exec.shutdown();
        }
    }

    public JSONObject getData(long userId) {
        int seat = seatOf(userId);
        if (seat == 0) {
            return error("No estás en esta partida");
        }
        synchronized (lock) {
            JSONObject places = new JSONObject();
            put(places, String.valueOf(seat), "down");
            put(places, String.valueOf(seat % 4 + 1), "right");
            put(places, String.valueOf((seat + 1) % 4 + 1), "up");
            put(places, String.valueOf((seat + 2) % 4 + 1), "left");
            JSONObject o = new JSONObject();
            put(o, "status", "OK");
            put(o, "turn", turn);
            put(o, "my_election", "");
            put(o, "home_games", totals[1]);
            put(o, "away_games", totals[2]);
            put(o, "home_score", totals[3]);
            put(o, "away_score", totals[4]);
            put(o, "game_points", 26);
            put(o, "match", 1);
            put(o, "finished", finished);
            put(o, "phase", 0);
            put(o, "game", id);
            put(o, "triumph", "");
            put(o, "my_position", seat);
            put(o, "current_round", round);
            put(o, "position_places", places);
            put(o, "key", keys[seat]);
            put(o, "my_cards", new JSONArray(hands.get(seat)));
            return o;
        }
    }

    /** promoAndPlayed gives a user's "promo_remaining,played"; stand-in players have 0,0. */
    public JSONObject gameUsers(long userId, LongFunction<String> promoAndPlayed) {
        if (seatOf(userId) == 0) {
            return error("No estás en esta partida");
        }
        String[] counts = new String[5];
        for (int seat = 1; seat <= 4; seat++) {
            counts[seat] = userIds[seat] == 0 ? "0,0" : promoAndPlayed.apply(userIds[seat]);
        }
        synchronized (lock) {
            JSONArray users = new JSONArray();
            for (int seat = 1; seat <= 4; seat++) {
                users.put(names[seat] + ",," + seat + "," + counts[seat] + "," + totals[seat]);
            }
            JSONObject o = new JSONObject();
            put(o, "status", "OK");
            put(o, "user_data", users);
            return o;
        }
    }

    /** A seat that has already passed (or a discard after the pass) gets OK and changes nothing. */
    public JSONObject discard(long userId, String cards) {
        int seat = seatOf(userId);
        if (seat == 0) {
            return error("No estás en esta partida");
        }
        synchronized (lock) {
            if (round != 1 || passed.get(seat) != null) {
                return ok();
            }
            List<String> list = new ArrayList<>();
            for (String c : (cards == null ? "" : cards).split(",")) {
                if (!c.trim().isEmpty()) {
                    list.add(c.trim());
                }
            }
            if (list.size() > 3 || !hands.get(seat).containsAll(list)
                    || list.stream().distinct().count() != list.size()) {
                return error("Cartas no válidas");
            }
            pass(seat, list);
            return ok();
        }
    }

    public JSONObject play(long userId, String card) {
        int seat = seatOf(userId);
        if (seat == 0) {
            return error("No estás en esta partida");
        }
        synchronized (lock) {
            if (finished || stopped || round < 2) {
                return error("No se puede jugar ahora");
            }
            if (turn != seat) {
                return error("No es tu turno");
            }
            if (card == null || !hands.get(seat).contains(card)) {
                return error("No tienes esa carta");
            }
            if (!playable(seat).contains(card)) {
                return error("Esa carta no se puede jugar ahora");
            }
            throwCard(seat, card);
            return ok();
        }
    }

    // ---- game flow (all under lock) ----

    private void pass(int seat, List<String> cards) {
        hands.get(seat).removeAll(cards);
        passed.set(seat, cards);
        for (int s = 1; s <= 4; s++) {
            if (passed.get(s) == null) {
                return;
            }
        }
        for (int s = 1; s <= 4; s++) {
            hands.get(s % 4 + 1).addAll(passed.get(s));
        }
        for (int s = 1; s <= 4; s++) {
            sort(hands.get(s));
            if (hands.get(s).contains("2t")) {
                turn = s;
            }
        }
        round = 2;
        send("::::::");
        send(fullState());
        scheduleStandIn();
    }

    private void throwCard(int seat, String card) {
        hands.get(seat).remove(card);
        trick.add(card);
        trickSeats.add(seat);
        if (suit(card) == 'c') {
            broken = true;
        }
        int next = seat % 4 + 1;
        send("###@@@ " + round + " " + card + " " + seat + " " + next);
        if (trick.size() < 4) {
            turn = next;
        } else {
            endTrick();
        }
        scheduleStandIn();
    }

    private void endTrick() {
        char lead = suit(trick.get(0));
        int winner = trickSeats.get(0);
        int best = rank(trick.get(0));
        int won = 0;
        for (int i = 0; i < 4; i++) {
            String c = trick.get(i);
            won += suit(c) == 'c' ? 1 : c.equals("12p") ? 13 : 0;
            if (suit(c) == lead && rank(c) > best) {
                best = rank(c);
                winner = trickSeats.get(i);
            }
        }
        trick.clear();
        trickSeats.clear();
        points[winner] += won;
        totals[winner] += won;
        round++;
        if (round > 14) {
            finish(winner);
            return;
        }
        turn = winner;
        send(":::::: " + names[winner]);
        send(fullState());
    }

    private void finish(int lastWinner) {
        finished = true;
        turn = 0;
        int moon = 0;
        for (int s = 1; s <= 4; s++) {
            if (points[s] == 26) {
                moon = s;
            }
        }
        for (int s = 1; s <= 4; s++) {
            totals[s] = moon == 0 ? points[s] : s == moon ? 0 : 26;
        }
        Integer[] order = {1, 2, 3, 4};
        Arrays.sort(order, Comparator.comparingInt((Integer s) -> totals[s]).thenComparingInt(s -> s));
        long[] ids = new long[4];
        int[] coins = new int[4];
        double[] newRatings = new double[4];
        double[] change = new double[5];
        for (int s = 1; s <= 4; s++) {
            double sum = 0;
            for (int o = 1; o <= 4; o++) {
                if (o != s) {
                    double expected = 1 / (1 + Math.pow(10, (ratings[o] - ratings[s]) / 400));
                    double score = totals[s] < totals[o] ? 1 : totals[s] == totals[o] ? 0.5 : 0;
                    sum += 16 * (score - expected) / 3;
                }
            }
            change[s] = Math.round(sum * 100) / 100.0;
            ids[s - 1] = userIds[s];
            newRatings[s - 1] = ratings[s] + change[s];
        }
        StringBuilder scores = new StringBuilder("<><><>");
        for (int place = 0; place < 4; place++) {
            int s = order[place];
            coins[s - 1] = COINS_BY_PLACE[place];
            scores.append(',').append(names[s]).append(',').append(totals[s])
                    .append(',').append(String.format(Locale.US, "%.2f", change[s]))
                    .append(',').append(String.format(Locale.US, "%.2f", newRatings[s - 1]))
                    .append(',').append(coins[s - 1]);
        }
        if (!stopped) {
            exec.execute(() -> {
                try {
                    listener.finished(ids, coins, newRatings);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }
        send(":::::: " + names[lastWinner]);
        send(fullState());
        if (moon != 0) {
            send("@@@@@@ " + names[moon] + " ha tocado la luna");
        }
        send(scores.toString());
    }

    /**
     * A stand-in whose turn it is plays its first playable card about a second later, as a player
     * would, so that the fetch after a trick result is answered first. Runs on the scheduler thread.
     */
    private void scheduleStandIn() {
        if (finished || stopped || round < 2 || standInPending || userIds[turn] != 0) {
            return;
        }
        standInPending = true;
        exec.schedule(() -> {
            synchronized (lock) {
                standInPending = false;
                if (finished || stopped || userIds[turn] != 0) {
                    return;
                }
                throwCard(turn, playable(turn).get(0));
            }
        }, STAND_IN_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The cards of a seat's hand that the rules allow now (server-contract §6): no c lead before c
     * is broken; follow the suit led when held; no c nor 12p on the first trick. Each rule gives
     * way when it would leave nothing to play.
     */
    private List<String> playable(int seat) {
        List<String> cards = hands.get(seat);
        if (trick.isEmpty()) {
            return broken ? cards : allowed(cards, c -> suit(c) != 'c');
        }
        cards = allowed(cards, c -> suit(c) == suit(trick.get(0)));
        return round == 2 ? allowed(cards, c -> suit(c) != 'c' && !c.equals("12p")) : cards;
    }

    private static List<String> allowed(List<String> cards, Predicate<String> rule) {
        List<String> kept = new ArrayList<>();
        for (String c : cards) {
            if (rule.test(c)) {
                kept.add(c);
            }
        }
        return kept.isEmpty() ? cards : kept;
    }

    /** Message format: PlayActivity.getSocketData; each hand encoded with its owner's key. */
    private String fullState() {
        StringBuilder b = new StringBuilder().append(round).append(" 0 0 0");
        for (int s = 1; s <= 4; s++) {
            b.append(' ').append(totals[s]);
        }
        b.append(broken ? " True" : " False");
        for (int s = 1; s <= 4; s++) {
            b.append(' ').append(s).append(',').append(encode(String.join(",", hands.get(s)), keys[s]));
        }
        b.append(' ').append(turn);
        for (int s = 1; s <= 4; s++) {
            b.append(' ').append(points[s]);
        }
        return b.append(' ').append(TURN_SECONDS).toString();
    }

    /** The reverse of PlayActivity.decode_v. */
    private static String encode(String plain, String key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            int shifted = DICT.indexOf(plain.charAt(i)) + DICT.indexOf(key.charAt(i % key.length()));
            b.append(DICT.charAt(shifted % DICT.length()));
        }
        return b.toString();
    }

    private void send(String message) {
        if (!stopped) {
            exec.execute(() -> deliver(message));
        }
    }

    private void deliver(String message) {
        try {
            listener.broadcast(message);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- helpers ----

    private int seatOf(long userId) {
        for (int seat = 1; userId != 0 && seat <= 4; seat++) {
            if (userIds[seat] == userId) {
                return seat;
            }
        }
        return 0;
    }

    private static char suit(String card) {
        return card.charAt(card.length() - 1);
    }

    private static int rank(String card) {
        return Integer.parseInt(card.substring(0, card.length() - 1));
    }

    private static void sort(List<String> hand) {
        hand.sort(Comparator.comparingInt((String c) -> SUITS.indexOf(suit(c)) * 100 + rank(c)));
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject();
        put(o, "status", "OK");
        return o;
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        put(o, "status", "error");
        put(o, "error_message", message);
        put(o, "message", message);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
