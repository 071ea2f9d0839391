/*
 * Checks the notices list and the push handler. The first two tests open the notices screen,
 * logged in through the profile button or logged out with saved credentials, and wait on the
 * list's adapter or on the empty label. The third test feeds RemoteMessage objects straight to the
 * messaging service. It then reads the notification posted under id 0 from the shadow
 * NotificationManager and checks its title, text and picture, and the activity its content intent
 * starts. CustomApplication.loggedIn is set for each case because the target screen depends on it.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.MyFirebaseMessagingService;
import es.ixvibex.brisca.activities.NotificationsActivity;
import es.ixvibex.brisca.activities.RoomsActivity;
import es.ixvibex.brisca.activities.TournamentsActivity;
import es.ixvibex.brisca.ui.WebImageView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The notifications list and push notices. */
public class NoticesTest extends ServerTest {

  @Test
  public void profileListsTheNoticesWithAvatarsAndATapOpensHome() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.getActionBar().getCustomView().findViewById(R.id.profileButton).performClick();
    NotificationsActivity notices = next(home, NotificationsActivity.class);
    ListView list = notices.findViewById(R.id.notificationList);
    // The adapter is filled by a network call, so its count is polled rather than read at once;
    // two notices are expected.
    await("the notices", () -> list.getAdapter().getCount() == 2);
    assertEquals(notices.getString(R.string.notification_help), help(notices));
    assertEquals(View.VISIBLE, list.getVisibility());
    // Lays out the list's rows so that getChildAt(1) finds the second notice.
    shadowOf(list).populateItems();
    View row = list.getChildAt(1);
    assertEquals("Empieza el Torneo de Primavera", ((TextView) row.findViewById(R.id.text)).getText().toString());
    assertEquals("13/05/2024 09:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
    WebImageView icon = row.findViewById(R.id.icon);
    assertEquals(CustomApplication.host + "/media/avatars/torneo.png", icon.url);
    // The URL is set at once but the image loads in the background; a BitmapDrawable 16 pixels
    // wide shows the avatar file arrived and was decoded.
    await("the avatar", () -> icon.getDrawable() instanceof BitmapDrawable
        && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 16);

    // Tapping position 1 opens home with the notice's game and group ids as string extras.
    list.performItemClick(row, 1, 1);
    Intent open = started(notices, HomeActivity.class);
    assertEquals("9001", open.getStringExtra("game_id"));
    assertEquals("3", open.getStringExtra("group_id"));
  }

  @Test
  public void loggedOutTheScreenLogsInOnceAndShowsTheEmptyLabel() {
    saveLogin("ana", "ana123");
    // Built directly rather than from home, so no login has happened yet; the loggedIn check below
    // shows the screen logged in with the credentials saved above.
    NotificationsActivity notices = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    View empty = notices.findViewById(R.id.emptyListLabel);
    await("the empty label", () -> empty.getVisibility() == View.VISIBLE);
    assertTrue(CustomApplication.loggedIn);
    assertEquals(View.GONE, notices.findViewById(R.id.notificationList).getVisibility());
  }

  @Test
  public void pushNoticesTellTheTypeAndOpenTheirScreen() {
    MyFirebaseMessagingService service =
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // Each row holds loggedIn, notification_type, message, expected text and expected screen.
    // Logged in, user_playing and tournament_game open rooms and tournament_notification opens
    // tournaments; logged out, every type opens home. A tournament_notification message has two
    // parts around a comma, so "Otoño,lunes" reads "Nuevo torneo: Otoño - lunes".
    Object[][] cases = {
        {true, "user_playing", "ana", "ana está jugando", RoomsActivity.class},
        {true, "tournament_notification", "Torneo de Primavera,sábado", "Nuevo torneo: Torneo de Primavera - sábado", TournamentsActivity.class},
        {true, "tournament_game", "", "Tienes una partida de torneo pendiente.", RoomsActivity.class},
        {false, "user_playing", "ana", "ana está jugando", HomeActivity.class},
        {false, "tournament_notification", "Otoño,lunes", "Nuevo torneo: Otoño - lunes", HomeActivity.class},
        {false, "tournament_game", "", "Tienes una partida de torneo pendiente.", HomeActivity.class}};
    for (Object[] c : cases) {
      CustomApplication.loggedIn = (Boolean) c[0];
      service.onMessageReceived(new RemoteMessage(
          Map.of("notification_type", (String) c[1], "message", (String) c[2], "title", "Briscas"), null));
      // Id 0 is read after every message, so each new notice has to replace the one before it
      // under the same id.
      Notification posted = shadowOf(manager).getNotification(0);
      assertEquals("Briscas", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertEquals(c[3], posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals(((Class<?>) c[4]).getName(),
          shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // With picture_url the notice carries a picture, and the second constructor argument comes
    // back as its summary text.
    service.onMessageReceived(new RemoteMessage(Map.of("notification_type", "user_playing", "message", "ana",
        "title", "Briscas", "picture_url", CustomApplication.host + "/media/avatars/ana.png"), "Mira"));
    Notification pictured = shadowOf(manager).getNotification(0);
    assertNotNull(pictured.extras.getParcelable(Notification.EXTRA_PICTURE));
    assertEquals("Mira", pictured.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

    service.onMessageReceived(new RemoteMessage(Map.of("title", "Briscas",     // data only: no type, no body
        "picture_url", CustomApplication.host + "/media/avatars/ana.png"), null));
    // With no notification_type and no message, the text falls back to the pending tournament game
    // line, and the picture is still attached.
    Notification plain = shadowOf(manager).getNotification(0);
    assertEquals("Tienes una partida de torneo pendiente.", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(plain.extras.getParcelable(Notification.EXTRA_PICTURE));
  }
}
