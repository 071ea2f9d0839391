/*
 * Tests the rooms screen, its lobby socket, and the wait for a tournament game. rooms() stores
 * launch_count before building the activity, and openRooms logs in first and waits for the four
 * rooms to fill the list. OtherPlayer logs a second account in over plain HTTP and keeps its
 * session cookie. Its joins, chat lines and polls therefore reach the app only through the server,
 * by the lobby socket or by the next poll. Coins, seats and the promo are read back from the
 * screen's views, toasts and dialogs.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import es.ixvibex.brisca.activities.AppPreferences;
import es.ixvibex.brisca.activities.PlayActivity;
import es.ixvibex.brisca.activities.RoomsActivity;
import es.ixvibex.brisca.activities.WaitingTournamentGameActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rooms and the wait for a tournament game. */
public class RoomsTest extends ServerTest {

  /**
   * Opens the rooms screen as a returning player. The first three openings scroll the list with a
   * 2 s animation whose frames, with the paused clock, would keep the main looper busy for ever.
   */
  static RoomsActivity rooms() {
    // commit writes synchronously, so the count is stored before the activity reads it during
    // setup; a count of 3 is past the three openings that animate.
    RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit()
        .putInt("launch_count", 3).commit();
    return Robolectric.buildActivity(RoomsActivity.class).setup().get();
  }

  /** Opens the rooms screen logged in as the user and waits for the four seeded rooms. */
  RoomsActivity openRooms(String user, String password) {
    startAppAs(user, password);
    RoomsActivity rooms = rooms();
    ListView list = rooms.findViewById(R.id.roomList);
    await("the rooms", () -> list.getAdapter().getCount() == 4);
    return rooms;
  }

  static String chat(RoomsActivity rooms) {
    return text(rooms.getWindow().getDecorView(), R.id.chatText);
  }

  static void say(RoomsActivity rooms, String line) {
    ((EditText) rooms.findViewById(R.id.sendText)).setText(line);
    rooms.findViewById(R.id.sendButton).performClick();
  }

  /** Another player's session on the server, outside the app: GET calls with its cookie. */
  class OtherPlayer {
    String cookie;

    OtherPlayer(String user, String password) throws Exception {
      // cookie is still null here, so the login request goes out without one.
      HttpURLConnection c = open("/api/login/?username=" + user + "&password=" + password);
      // Keeps only the name=value part before the first semicolon, dropping attributes such as the
      // path.
      cookie = c.getHeaderField("Set-Cookie").split(";")[0];
      // Closing the body stream releases the connection once the cookie has been read.
      c.getInputStream().close();
    }

    HttpURLConnection open(String path) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL(CustomApplication.host + path).openConnection();
      if (cookie != null) {
        c.setRequestProperty("Cookie", cookie);
      }
      return c;
    }

    String get(String path) throws Exception {
      // Reads the whole reply body as UTF-8; an HTTP error status makes getInputStream throw,
      // which fails the test.
      try (InputStream in = open(path).getInputStream()) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
  }

  @Test
  public void roomsShowSeatsAndStarsChatAndAFullRoomOpensPlay() {
    RoomsActivity rooms = openRooms("pepe", "pepe123");
    ListView list = rooms.findViewById(R.id.roomList);
    View sala1 = row(list, 0);
    assertEquals("Sala 1", text(sala1, R.id.room_name));
    assertEquals("Luis", text(sala1, R.id.user_1));
    // 1480 points between the lowest (1003) and the highest (1620) rating: almost four stars.
    assertEquals(3.9f, ((RatingBar) sala1.findViewById(R.id.ratingBar1)).getRating(), 0.1f);
    // Seat 1 is taken by Luis, so its join button is hidden; seat 4 is free, so its button shows
    // and its player container is hidden.
    assertEquals(View.GONE, sala1.findViewById(R.id.button1).getVisibility());
    assertEquals(View.VISIBLE, sala1.findViewById(R.id.button4).getVisibility());
    assertEquals(View.GONE, sala1.findViewById(R.id.user_4_container).getVisibility());
    assertEquals("carla", text(row(list, 2), R.id.user_2));

    say(rooms, "hola a todos");
    await("the chat line from the lobby socket", () -> chat(rooms).contains("pepe: hola a todos"));

    // Joining the last free seat fills the room, and a full room starts Play.
    sala1.findViewById(R.id.button4).performClick();
    started(rooms, PlayActivity.class);
  }

  @Test
  public void pendingTournamentGameWaitsForEveryPlayerThenOpensPlay() throws Exception {
    startAppAs("rosa", "rosa123");
    RoomsActivity rooms = rooms();
    WaitingTournamentGameActivity waiting = next(rooms, WaitingTournamentGameActivity.class);
    assertEquals("Torneo de Otoño", text(waiting.getWindow().getDecorView(), R.id.tournament_name));
    assertEquals("Puntos por partida: 50", text(waiting.getWindow().getDecorView(), R.id.matches));
    ListView users = waiting.findViewById(R.id.userList);
    await("the game's players", () -> users.getAdapter().getCount() == 4);
    assertEquals("rosa", text(row(users, 0), R.id.user_name));
    assertTrue(text(row(users, 0), R.id.user_active).startsWith("Última conexión: "));
    assertEquals("marta", text(row(users, 1), R.id.user_name));
    assertEquals("Inactivo", text(row(users, 1), R.id.user_active));
    assertEquals("0 minutos para empezar", text(waiting.getWindow().getDecorView(), R.id.timediff_text));
    assertEquals(100, ((ProgressBar) waiting.findViewById(R.id.progressBar)).getProgress());

    // Not started while marta has not polled; her first poll lets the next one start it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // Ten seconds of looper clock let the poll run; its progress dialog closing marks the end of
    // the poll.
    await("the next poll", () -> !ShadowDialog.getLatestDialog().isShowing());
    assertEquals(null, shadowOf(waiting).getNextStartedActivity());
    // marta polls as herself over HTTP, outside the app.
    new OtherPlayer("marta", "marta123").get("/has_game_started/?game_id=9001");
    // Another ten seconds let the app's next poll see that every player has polled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    started(waiting, PlayActivity.class);
  }

  @Test
  public void joinRefusalsAndTheNoCoinsDialogRewardingCoins() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "device-pobre");
    saveLogin("pobre", "pobre123");
    startApp();
    AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    // The device id set above is what brings the balance to zero.
    await("the device's coins", () -> prefs.getCoins() == 0);
    RoomsActivity rooms = rooms();
    ListView list = rooms.findViewById(R.id.roomList);
    await("the rooms", () -> list.getAdapter().getCount() == 4);
    assertEquals("0 monedas", text(rooms.getWindow().getDecorView(), R.id.coins));

    row(list, 0).findViewById(R.id.button4).performClick();        // 10 coins a game
    // Checked for null first, since no alert dialog may have been shown yet.
    await("the no-coins dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && "Sin monedas".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    AlertDialog noCoins = ShadowAlertDialog.getLatestAlertDialog();
    noCoins.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Checked first on the coins label, which the screen redraws after the reward, and then in the
    // preferences.
    await("the reward", () -> "100 monedas".equals(text(rooms.getWindow().getDecorView(), R.id.coins)));
    assertEquals(100, prefs.getCoins());

    View sala2 = row(list, 1);
    sala2.findViewById(R.id.button1).performClick();
    await("the seat", () -> "Esperando a los demás jugadores…".equals(lastToast()));
    sala2.findViewById(R.id.button1).performClick();              // the row not yet redrawn
    // The seat won by the first tap is refused to the second.
    await("the refusal", () -> "Ese asiento ya está ocupado".equals(lastToast()));
  }

  @Test
  public void lobbySocketBringsOthersSeatsAndChatAndSharingRecordsThePromo() throws Exception {
    RoomsActivity rooms = openRooms("pepe", "pepe123");
    ListView list = rooms.findViewById(R.id.roomList);
    say(rooms, "hola");
    await("the socket", () -> chat(rooms).contains("pepe: hola"));

    OtherPlayer ana = new OtherPlayer("ana", "ana123");
    // ana joins room 2 at seat 3 and chats through direct calls; the screen learns of both only
    // from the lobby socket.
    ana.get("/api/join/?room_id=2&position=3");
    ana.get("/send_message/?message=buenas");
    await("ana's seat without a poll", () -> "ana".equals(text(row(list, 1), R.id.user_3)));
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.button3).getVisibility());
    await("ana's chat line", () -> chat(rooms).contains("ana: buenas"));
    server.broadcast("brisca_global_chat",                 // one room more than the screen has
        "###<<>>###@@@#< & [[{'position': 1, 'p': 1500, 'user_name': 'eva'}],[],[],[],[]]");
    await("the seats of the rooms it has", () -> "eva".equals(text(row(list, 0), R.id.user_1)));
    assertEquals(4, list.getAdapter().getCount());

    // Sharing starts a chooser; the promo is recorded later behind a dialog that ten seconds of
    // looper clock let finish.
    rooms.openAppInPlayStore(rooms);
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(rooms).getNextStartedActivity().getAction());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    Dialog promo = ShadowDialog.getLatestDialog();
    await("the promo", () -> !promo.isShowing());
    // Success is read as the absence of the failure toast.
    assertFalse("No se ha podido activar la promoción.".equals(lastToast()));
  }
}
