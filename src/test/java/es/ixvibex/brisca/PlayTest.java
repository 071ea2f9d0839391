/*
 * Plays games on the game screen against the server, which the tests steer through
 * server.broadcast, server.drop and HTTP calls. enterGame must run first: it walks from home
 * through quick match and the waiting room, and leaves the game screen in play once thirteen cards
 * show. readGame then fills channel, key and me from /get_data/, which state and awaitSocket
 * depend on. awaitSocket confirms the screen is listening before any hand states are broadcast.
 * The screen is read only through drawable resource names and the shared shade colour filter.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.activities.AppPreferences;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.PlayActivity;
import es.ixvibex.brisca.activities.RankingActivity;
import es.ixvibex.brisca.activities.WaitingGameActivity;
import es.ixvibex.brisca.network.BriscaApiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A quick match played on the game screen, and the rules it rests on. */
public class PlayTest extends ServerTest {

  /**
   * The thirteen hand slots in screen order; hand, shading and every tap index cards through this
   * array.
   */
  static final int[] SLOTS = {R.id.my_card_1, R.id.my_card_2, R.id.my_card_3, R.id.my_card_4,
      R.id.my_card_5, R.id.my_card_6, R.id.my_card_7, R.id.my_card_8, R.id.my_card_9,
      R.id.my_card_10, R.id.my_card_11, R.id.my_card_12, R.id.my_card_13};
  /**
   * The filter the screen puts over a card slot: black at alpha 155 drawn over the image. shaded
   * compares against it with equals, so a slot counts as shaded only when both the colour and the
   * mode match.
   */
  static final PorterDuffColorFilter SHADE =
      new PorterDuffColorFilter(Color.argb(155, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
  /**
   * The 63-symbol alphabet of the hand encoding: letters, digits and the comma, so the comma
   * between cards is encoded like any other character.
   */
  static final String DICT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,";

  PlayActivity play;
  String channel;
  String key;
  int me;

  /** Home, quick match, waiting room, then the game screen with the dealt hand. */
  void enterGame() {
    enterGame(startAppAs("pepe", "pepe123"));
  }

  void enterGame(HomeActivity home) {
    home.findViewById(R.id.fastMatchButton).performClick();
    WaitingGameActivity waiting = next(home, WaitingGameActivity.class);
    play = next(waiting, PlayActivity.class);
    await("the dealt hand", () -> hand().size() == 13);
  }

  /** A call through the app's own client and session. */
  static JSONObject ask(String path) {
    JSONObject[] got = new JSONObject[1];
    BriscaApiClient.getInstance().get(path, new RequestParams(), new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int status, Header[] headers, JSONObject response) {
        got[0] = response;
      }
    });
    await(path, () -> got[0] != null);
    return got[0];
  }

  /** What the game knows of this player. */
  void readGame() {
    JSONObject game = ask("/get_data/");
    // The game id with the brisca_ prefix; awaitSocket and every broadcast in these tests use it.
    channel = "brisca_" + game.optString("game");
    key = game.optString("key");
    me = game.optInt("my_position");
  }

  /** Waits until the screen's game socket gets what the server sends on the channel. */
  void awaitSocket() {
    // The line is broadcast again on each poll, so one sent before the socket has joined the
    // channel does not leave the wait stuck.
    await("the game socket", () -> {
      server.broadcast(channel, "-.-.-. listo");
      return "listo".equals(lastToast());
    });
  }

  /** A full state with this player's hand encoded by its key (server-contract §4.2, §5). */
  String state(int round, boolean broken, int turn, String hand) {
    StringBuilder enc = new StringBuilder();
    for (int i = 0; i < hand.length(); i++) {
      // Each character is moved forward by the alphabet index of the key character at the same
      // position, cycling through the key, modulo 63. With a key starting "b" (index 1), a hand
      // starting "3" (index 55) gives index 56, "4"; a comma (62) gives 63 % 63 = 0, "a".
      enc.append(DICT.charAt((DICT.indexOf(hand.charAt(i)) + DICT.indexOf(key.charAt(i % key.length()))) % 63));
    }
    // Only the round, the broken flag, this player's seat and encoded hand, and the turn vary;
    // every other field is fixed.
    return round + " 0 0 0 0 0 0 0 " + (broken ? "True " : "False ") + me + "," + enc
        + " 0, 0, 0, " + turn + " 0 0 0 0 11";
  }

  /** The drawable an image shows, by name: "d5t", "blank", "circle_turn", or "" for none. */
  String shows(int id) {
    Drawable d = ((ImageView) play.findViewById(id)).getDrawable();
    // A drawable that is missing, or that was not created from a resource, gives an id of 0 or
    // less and reads as "", which no card pattern matches.
    int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
    return res <= 0 ? "" : play.getResources().getResourceEntryName(res);
  }

  List<String> hand() {
    List<String> cards = new ArrayList<>();
    for (int slot : SLOTS) {
      // Card drawables are named d, a number and a suit letter, such as d12p; blank slots and turn
      // circles are skipped, and the leading d is dropped.
      if (shows(slot).matches("d\\d+[cdpt]")) {
        cards.add(shows(slot).substring(1));
      }
    }
    return cards;
  }

  boolean shaded(int slot) {
    return SHADE.equals(((ImageView) play.findViewById(slot)).getColorFilter());
  }

  List<Boolean> shading(int count) {
    List<Boolean> shaded = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      shaded.add(shaded(SLOTS[i]));
    }
    return shaded;
  }

  String text(int id) {
    return ((TextView) play.findViewById(id)).getText().toString();
  }

  /** Pumps the main looper for about ms of real time, or until the condition holds. */
  static boolean pump(long ms, BooleanSupplier until) {
    // Bounded by wall-clock time rather than the looper's clock, so replies handled on network
    // threads can arrive between idles.
    long end = System.currentTimeMillis() + ms;
    do {
      // idle runs only the tasks already due without moving the paused clock; the 20 ms sleep then
      // gives background work time to post more.
      shadowOf(Looper.getMainLooper()).idle();
      if (until.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (System.currentTimeMillis() < end);
    // Reached only when the time has run out, so pump(700, () -> false) always spends about 700
    // ms.
    return false;
  }

  boolean myTurn() {
    // The turn circle on the down seat is not enough on its own, because with an empty hand there
    // is nothing to tap.
    return shows(R.id.down).equals("circle_turn") && !hand().isEmpty();
  }

  @Test
  public void aQuickMatchIsPlayedFromThePassToTheFinalTable() {
    AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    prefs.setName("pepe");                       // as the login screen saved it
    enterGame();
    View finalTable = play.findViewById(R.id.finalTable);
    await("the players", () -> text(R.id.user_left).equals("Robot4"));
    assertEquals("pepe", text(R.id.user_down));
    assertEquals("Robot2", text(R.id.user_right));
    assertEquals("Robot3", text(R.id.user_up));
    assertEquals("Partida a 26 puntos", text(R.id.games));
    assertEquals("circle_turn", shows(R.id.down));
    // Coins are set to a known 500 after entering the game, so the points on the final table can
    // be checked against the change.
    prefs.setCoins(500);
    // Collects every text the triumph label takes, so the trick results can be counted at the end.
    List<String> results = new ArrayList<>();
    ((TextView) play.findViewById(R.id.triumph)).addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      public void onTextChanged(CharSequence s, int a, int b, int c) { }
      public void afterTextChanged(Editable s) {
        results.add(s.toString());
      }
    });

    // Round 1: three cards picked, sent by the discard clock. The clock runs on the looper's
    // clock; it moves no faster than the real heartbeats come, so the watchdog stays quiet.
    List<String> passed = hand().subList(0, 3);
    // hand() builds a new list on each call, so passed keeps the three cards picked before the
    // pass.
    for (int i = 0; i < 3; i++) {
      play.findViewById(SLOTS[i]).performClick();
    }
    // The fourth slot stays clear because only three cards were tapped.
    assertEquals(Arrays.asList(true, true, true, false), shading(4));
    // Ends when the hand is back to thirteen cards and none of the passed ones remain. Each step
    // moves the looper clock by one second and then pumps 700 ms of real time, for at most 25
    // steps.
    for (int step = 0; hand().size() != 13 || !Collections.disjoint(hand(), passed); step++) {
      assertTrue("the pass", step < 25);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      pump(700, () -> false);
    }

    // Rounds 2 to 14: on each turn the first card not shaded is tapped.
    int followed = 0;
    int ownOnTable = 0;
    long end = System.currentTimeMillis() + 90000;
    while (finalTable.getVisibility() != View.VISIBLE) {
      assertTrue("the game to end", System.currentTimeMillis() < end);
      // Skips the turn when it did not come within 3 s, when the game ended, or when the turn
      // circle left again within 100 ms.
      if (!pump(3000, () -> myTurn() || finalTable.getVisibility() == View.VISIBLE)
          || finalTable.getVisibility() == View.VISIBLE || pump(100, () -> !myTurn())) {
        continue;
      }
      // A card showing in the left seat means this turn follows a lead, so the following rule
      // decided the shading.
      if (shows(R.id.left).matches("d\\d+[cdpt]")) {
        followed++;
      }
      int tap = -1;
      // Keeps the first card slot unless it is shaded, in which case the first unshaded slot is
      // taken. With shading false, true, false the first slot stays; with true, false, false the
      // second is taken.
      for (int i = 0; i < 13; i++) {
        if (shows(SLOTS[i]).startsWith("d") && (tap < 0 || shaded(SLOTS[tap]) && !shaded(SLOTS[i]))) {
          tap = i;
        }
      }
      String card = shows(SLOTS[tap]).substring(1);
      play.findViewById(SLOTS[tap]).performClick();
      // Counts the tap only if the card left the hand within 3 s and the down seat then shows that
      // same card.
      if (pump(3000, () -> !hand().contains(card)) && shows(R.id.down).equals("d" + card)) {
        ownOnTable++;
      }
    }
    // Counts above zero show the loop both followed at least one lead and saw one of its own cards
    // on the table.
    assertTrue(followed > 0);
    assertTrue(ownOnTable > 0);
    // One trick result a trick; the stand-in names the winner, which reads as the up seat's text.
    assertEquals(13, results.stream().filter(play.getString(R.string.up_string)::equals).count());

    int[][] rows = {{R.id.tu1name, R.id.tu1points}, {R.id.tu2name, R.id.tu2points},
        {R.id.tu3name, R.id.tu3points}, {R.id.tu4name, R.id.tu4points}};
    // Stays -1 when no row names pepe; the name set check below then fails before coins is used.
    int coins = -1;
    HashSet<String> names = new HashSet<>();
    for (int[] row : rows) {
      names.add(text(row[0]));
      if (text(row[0]).equals("pepe")) {
        coins = Integer.parseInt(text(row[1]));
      }
    }
    assertEquals(new HashSet<>(Arrays.asList("pepe", "Robot2", "Robot3", "Robot4")), names);
    // The points in pepe's row are the coins the game added to the 500 set before play.
    assertEquals(500 + coins, prefs.getCoins());
    started(play, RankingActivity.class);
  }

  @Test
  public void theInterstitialComesBeforeRankingsOnlyWithPromoGamesLeft() {
    HomeActivity home = startAppAs("pepe", "pepe123");    // 40 games played, no promo games
    enterGame(home);
    await("the players", () -> text(R.id.user_down).equals("pepe"));
    play.findViewById(R.id.buttonRanking).performClick();
    started(play, RankingActivity.class);
    assertFalse(play.isFinishing());                     // straight to Rankings

    // update_promo gives this account promo games, the case in which the interstitial comes before
    // Rankings.
    assertEquals("OK", ask("/api/update_promo/").optString("status"));
    home.findViewById(R.id.fastMatchButton).performClick();     // still playing: the same game
    play = next(home, PlayActivity.class);
    await("the players", () -> text(R.id.user_down).equals("pepe"));
    play.findViewById(R.id.buttonRanking).performClick();
    started(play, RankingActivity.class);
    assertTrue(play.isFinishing());                      // the interstitial's dismissal left Play
  }

  @Test
  public void playableCardsAreShadedByTheRules() {
    enterGame();
    readGame();
    awaitSocket();
    // The seat before this one on a ring of 1 to 4: me 1 gives 4, me 3 gives 2.
    int left = (me + 2) % 4 + 1;

    // Leading before the briscas are broken: c cards are shaded, unless the hand holds only c.
    server.broadcast(channel, state(3, false, me, "3c,5d,7t"));
    await("a hand to lead", () -> hand().equals(Arrays.asList("3c", "5d", "7t")));
    assertEquals(Arrays.asList(true, false, false), shading(3));
    server.broadcast(channel, state(4, false, me, "3c,9c"));
    await("a hand of c", () -> hand().equals(Arrays.asList("3c", "9c")));
    assertEquals(Arrays.asList(false, false), shading(2));
    // Leading once they are broken.
    server.broadcast(channel, state(5, true, me, "3c,5d"));
    await("broken briscas", () -> hand().equals(Arrays.asList("3c", "5d")));
    assertEquals(Arrays.asList(false, false), shading(2));
    assertEquals("Se han roto las briscas", text(R.id.triumph));

    // Following: the suit led by the left seat's card, when held.
    String[][] cases = {{"6", "3c,5d,9d,7t", "true,false,false,true"}, {"7", "3c,7t", "false,false"},
        {"2", "3c,12p,5t", "true,true,false"}};       // round 2, the first trick: no c, no 12p
    for (String[] c : cases) {
      server.broadcast(channel, state(Integer.parseInt(c[0]), false, left, c[1]));
      // Tells the screen that the left seat played 2d in this round and passes the turn to this
      // seat; the await below checks both.
      server.broadcast(channel, "###@@@ " + c[0] + " 2d " + left + " " + me);
      await("the card led", () -> hand().equals(Arrays.asList(c[1].split(",")))
          && shows(R.id.left).equals("d2d") && shows(R.id.down).equals("circle_turn"));
      // The hand serves as the assertion message, so a failing case names its cards.
      assertEquals(c[1], Arrays.toString(c[2].split(",")), shading(hand().size()).toString());
    }
  }

  @Test
  public void roundOneSelectsAtMostThreeCards() {
    enterGame();
    // Four taps in round one; the fourth is refused while three cards are selected.
    for (int i = 0; i < 4; i++) {
      play.findViewById(SLOTS[i]).performClick();
    }
    assertEquals(Arrays.asList(true, true, true, false), shading(4));
    // Tapping a selected card clears it, which frees a place for the fourth.
    play.findViewById(SLOTS[1]).performClick();
    play.findViewById(SLOTS[3]).performClick();
    assertEquals(Arrays.asList(true, false, true, true), shading(4));
  }

  @Test
  public void toastsAndTheMoonComeOnTheGameChannel() {
    enterGame();
    readGame();
    awaitSocket();
    server.broadcast(channel, "-.-.-. Robot2 se ha desconectado");
    await("the toast", () -> "Robot2 se ha desconectado".equals(lastToast()));
    // Counted after the first toast, so an equal count below shows that neither the "ok" line nor
    // the moon line made a toast.
    int toasts = ShadowToast.shownToastCount();
    server.broadcast(channel, "-.-.-. ok");
    server.broadcast(channel, "@@@@@@ Robot3 ha tocado la luna");
    await("the moon", () -> text(R.id.triumph).equals("Robot3 ha tocado la luna"));
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  @Test
  public void aLostHeartbeatReconnectsAndReloads() {
    enterGame();
    List<String> dealt = hand();
    readGame();
    awaitSocket();
    // A state with an empty hand field, so the hand empties and a reload can be told apart by the
    // dealt cards coming back.
    server.broadcast(channel, "3 0 0 0 0 0 0 0 False 0, 0, 0, 0, 0 0 0 0 0 11");
    await("a state without this hand", () -> hand().isEmpty());
    // Drops the channel on the server; nine seconds of looper clock then give the screen time to
    // notice the lost heartbeat.
    server.drop(channel);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    await("the state reloaded", () -> hand().equals(dealt));
    // The broadcast repeats on every poll, since the new socket may not have joined the channel
    // yet.
    await("the socket back", () -> {
      server.broadcast(channel, "-.-.-. de nuevo");
      return "de nuevo".equals(lastToast());
    });
  }
}
