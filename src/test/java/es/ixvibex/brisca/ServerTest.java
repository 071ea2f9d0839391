package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.SplashScreenActivity;
import es.ixvibex.brisca.activities.StoredPassword;
import es.ixvibex.brisca.network.BriscaApiClient;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.keystore.AndroidKeyStoreStandIn;
import standin.server.StandInServer;

/** Runs the app's screens under Robolectric against the stand-in game server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

  protected StandInServer server;

  @Before
  public void startServer() throws ReflectiveOperationException {
    // Each test is a new run of the app: its one HTTP client starts anew, without old cookies
    // or connections to an earlier test's server.
    Field client = BriscaApiClient.class.getDeclaredField("instance");
    client.setAccessible(true);
    client.set(null, null);
    server = StandInServer.start(0, 0, null);
    CustomApplication.host = "http://127.0.0.1:" + server.httpPort();
    CustomApplication.ws_host = "ws://127.0.0.1:" + server.wsPort() + "/";
    CustomApplication.loggedIn = false;
    // The phone's Android Keystore, which keeps the saved password's key; Robolectric has none.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Moves the server to another address: the app's calls then get no answer at all. */
  protected void serverGone() {
    server.stop();
    server = StandInServer.start(0, 0, null);
  }

  /** Runs the main looper until the condition holds: the server answers on other threads. */
  protected static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out waiting for " + what);
  }

  /** Waits for the screen that the activity starts and checks which it is. */
  protected static Intent started(Activity from, Class<? extends Activity> type) {
    Intent[] started = new Intent[1];
    await(type.getSimpleName() + " to start",
        () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
    assertNotNull(started[0].getComponent());
    assertEquals(type.getName(), started[0].getComponent().getClassName());
    return started[0];
  }

  /** Waits for the screen that the activity starts and opens it as the system would. */
  protected static <T extends Activity> T next(Activity from, Class<T> type) {
    return Robolectric.buildActivity(type, started(from, type)).setup().get();
  }

  /** Starts the app from its launcher screen and returns the Home screen it reaches. */
  protected static HomeActivity startApp() {
    SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    return next(splash, HomeActivity.class);
  }

  /** Starts the app with the user's credentials saved, so that it logs in on the way to Home. */
  protected static HomeActivity startAppAs(String username, String password) {
    saveLogin(username, password);
    HomeActivity home = startApp();
    assertTrue(CustomApplication.loggedIn);
    return home;
  }

  /** Saves e-mail credentials as the login screen does. */
  protected static void saveLogin(String username, String password) {
    SharedPreferences.Editor saved =
        RuntimeEnvironment.getApplication().getSharedPreferences("LoggedUser", 0).edit();
    try {
      saved.putString("regType", "email").putString("username", username)
          .putString("password", StoredPassword.seal(password)).commit();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The view of a list's row, as the list would show it. */
  protected static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  protected static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Taps the screen's own "?" and returns the help that it shows. */
  protected static String help(Activity screen) {
    View button = screen.findViewById(R.id.helpButton);
    assertTrue(button.isShown());
    button.performClick();
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  protected static String lastToast() {
    return ShadowToast.getTextOfLatestToast();
  }
}
