/*
 * Runs the quick-match button from home. A logged-in player with coins waits in a room that lists
 * four players before Play opens, and a second click while that game is on goes straight to Play.
 * The second test walks through the refusals. A device with no coins gets a dialog whose positive
 * button grants 100 coins per ad, a player with a pending tournament game gets a toast, and a
 * session the server no longer knows gets another toast.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.ListView;

import es.ixvibex.brisca.activities.AppPreferences;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.PlayActivity;
import es.ixvibex.brisca.activities.WaitingGameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** The quick match and its waiting room. */
public class QuickMatchTest extends ServerTest {

  @Test
  public void quickMatchWaitsWithStandInPlayersThenOpensPlay() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.findViewById(R.id.fastMatchButton).performClick();
    WaitingGameActivity waiting = next(home, WaitingGameActivity.class);
    ListView users = waiting.findViewById(R.id.userList);
    await("the room's players", () -> users.getAdapter().getCount() == 4);
    assertEquals("pepe", text(row(users, 0), R.id.user_name));
    assertEquals("1550", text(row(users, 0), R.id.user_active));
    assertEquals("Robot2", text(row(users, 1), R.id.user_name));
    assertEquals("Inactivo", text(row(users, 1), R.id.user_active));
    started(waiting, PlayActivity.class);

    home.findViewById(R.id.fastMatchButton).performClick();      // already playing: straight in
    started(home, PlayActivity.class);
  }

  @Test
  public void noCoinsDialogRewardsAnAdAndOtherRefusalsAreMapped() {
    // Set before login, so the server sees this device id, and the coins it reports for it are
    // zero.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "device-pobre");
    HomeActivity home = startAppAs("pobre", "pobre123");
    AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    await("the device's coins", () -> prefs.getCoins() == 0);
    home.findViewById(R.id.fastMatchButton).performClick();
    await("the no-coins dialog", () -> "Sin monedas".equals(
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));  // after the progress one
    AlertDialog noCoins = ShadowAlertDialog.getLatestAlertDialog();
    noCoins.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await("the reward", () -> prefs.getCoins() == 100);
    // The dialog stays open after the first reward, so the same button is pressed again.
    noCoins.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // another ad is ready
    await("a second reward", () -> prefs.getCoins() == 200);
    // With 200 coins the same button now opens the waiting room.
    home.findViewById(R.id.fastMatchButton).performClick();
    started(home, WaitingGameActivity.class);

    home = startAppAs("rosa", "rosa123");
    home.findViewById(R.id.fastMatchButton).performClick();
    await("the tournament refusal",
        () -> "Tienes una partida de torneo pendiente.".equals(lastToast()));

    server.stop();                                   // a restarted server has lost the session
    server = StandInServer.start(0, 0, null);
    // The new server listens on its own port, so host is rebuilt; otherwise the app would keep
    // calling the stopped one.
    CustomApplication.host = "http://127.0.0.1:" + server.httpPort();
    home.findViewById(R.id.fastMatchButton).performClick();
    await("the session refusal", () -> "Tienes que registrarte para jugar.".equals(lastToast()));
  }
}
