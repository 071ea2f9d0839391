/*
 * Checks the launch path and the shared action bar. Each test goes from SplashScreenActivity to
 * Home through startApp, with or without credentials saved in the LoggedUser preferences first. It
 * then reads the outcome from CustomApplication.loggedIn, from which Home buttons are visible, and
 * from the latest toast. The bar test goes on to RulesActivity, whose back button finishes it and
 * whose login button opens LoginActivity.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import es.ixvibex.brisca.activities.AppPreferences;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.LoginActivity;
import es.ixvibex.brisca.activities.NotificationsActivity;
import es.ixvibex.brisca.activities.RulesActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start and the action bar. */
public class StartTest extends ServerTest {

  @Test
  public void withoutSavedLoginHomeOffersLoginAndTheDeviceIsRegistered() {
    // Nothing was saved for this test, so startApp reaches Home logged out; the topic subscription
    // is polled with await because it may come after Home is shown.
    HomeActivity home = startApp();
    assertFalse(CustomApplication.loggedIn);
    assertEquals(View.VISIBLE, home.findViewById(R.id.loginButton).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.registerButton).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.roomsButton).getVisibility());
    await("device registration", () -> FirebaseMessaging.getInstance().getSubscribedTopics()
        .contains("tournaments"));
  }

  @Test
  public void savedCredentialsLogInAndKeepTheCoins() {
    saveLogin("pepe", "pepe123");
    // The device id is put in secure settings before startApp, so it is already in place when the
    // app starts up and registers the device.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "device-pepe");
    HomeActivity home = startApp();
    assertTrue(CustomApplication.loggedIn);
    assertEquals(View.VISIBLE, home.findViewById(R.id.roomsButton).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.fastMatchButton).getVisibility());
    await("coins from the device registration",
        () -> AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getCoins() == 500);
  }

  @Test
  public void refusedCredentialsToastAndStayLoggedOut() {
    saveLogin("pepe", "wrong");
    HomeActivity home = startApp();
    assertFalse(CustomApplication.loggedIn);
    assertEquals("No se ha podido hacer login con las credenciales guardadas.", lastToast());
    assertEquals(View.VISIBLE, home.findViewById(R.id.loginButton).getVisibility());

    saveLogin("pepe", "pepe123");
    // The credentials are right now, but CustomApplication.host still names the stopped server, so
    // this login gets no answer at all.
    serverGone();
    // Cleared so that lastToast cannot return the toast from the first start, which has the same
    // text.
    ShadowToast.reset();
    startApp();
    assertFalse(CustomApplication.loggedIn);
    assertEquals("No se ha podido hacer login con las credenciales guardadas.", lastToast());
  }

  @Test
  public void actionBarOpensProfileWebAndLoginAndBackClosesTheScreen() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    View bar = home.getActionBar().getCustomView();
    assertEquals(View.GONE, bar.findViewById(R.id.backButton).getVisibility());
    assertEquals(View.GONE, bar.findViewById(R.id.login).getVisibility());
    bar.findViewById(R.id.profileButton).performClick();
    started(home, NotificationsActivity.class);
    bar.findViewById(R.id.webButton).performClick();
    // A view intent names no component, so it is read directly instead of through started, which
    // asserts one.
    Intent web = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals(CustomApplication.host, web.getDataString());

    home.findViewById(R.id.rulesButton).performClick();
    RulesActivity rules = next(home, RulesActivity.class);
    View rulesBar = rules.getActionBar().getCustomView();
    rulesBar.findViewById(R.id.backButton).performClick();
    assertTrue(rules.isFinishing());

    // Cleared before the new RulesActivity is built, so its bar is set up for a logged-out user
    // and offers login.
    CustomApplication.loggedIn = false;
    rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
    rules.getActionBar().getCustomView().findViewById(R.id.login).performClick();
    started(rules, LoginActivity.class);
  }
}
