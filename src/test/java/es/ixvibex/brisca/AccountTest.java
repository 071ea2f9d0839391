package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.ixvibex.brisca.activities.AppPreferences;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.LoginActivity;
import es.ixvibex.brisca.activities.RecoverPassActivity;
import es.ixvibex.brisca.activities.RegisterActivity;
import es.ixvibex.brisca.activities.StoredPassword;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, log in and recover the password. */
public class AccountTest extends ServerTest {

  /** Starts the app on a device with this Android ID, once the launcher screen has stored it. */
  private static HomeActivity startOnDevice(String androidId) {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, androidId);
    HomeActivity home = startApp();
    await("the device id stored", () -> androidId.equals(RuntimeEnvironment.getApplication()
        .getSharedPreferences("LoginActivity", 0).getString("registration_id", "")));
    return home;
  }

  private static void fill(Activity screen, int id, String text) {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  /** Types the fields (user and, if given, password), presses the button and waits for a toast. */
  private static String submit(Activity screen, int userField, String user, String password, int button) {
    ShadowToast.reset();
    fill(screen, userField, user);
    if (password != null) {
      fill(screen, R.id.password, password);
    }
    screen.findViewById(button).performClick();
    await("a toast", () -> lastToast() != null);
    return lastToast();
  }

  @Test
  public void registerLogsTheNewUserInAndSavesTheCredentials() {
    HomeActivity home = startOnDevice("device-new");
    home.findViewById(R.id.registerButton).performClick();
    RegisterActivity register = next(home, RegisterActivity.class);
    assertEquals(register.getString(R.string.fill_fields),
        submit(register, R.id.nickname, "nuevo", " ", R.id.btn_save));

    fill(register, R.id.password, "clave1");
    register.findViewById(R.id.btn_save).performClick();
    started(register, HomeActivity.class);
    assertTrue(CustomApplication.loggedIn);
    SharedPreferences saved = register.getSharedPreferences("LoggedUser", 0);
    assertEquals("nuevo", saved.getString("username", null));
    assertFalse(saved.getString("password", "").contains("clave1"));   // not in clear text
    assertEquals("email", saved.getString("regType", null));
    CustomApplication.loggedIn = false;
    startApp();                                       // the next start logs in with them
    assertTrue(CustomApplication.loggedIn);
  }

  @Test
  public void registerRefusalsShowTheirMessages() {
    HomeActivity home = startOnDevice("device-shared");
    home.findViewById(R.id.registerButton).performClick();
    RegisterActivity register = next(home, RegisterActivity.class);
    assertEquals(register.getString(R.string.two_accounts),
        submit(register, R.id.nickname, "gemelo3", "clave", R.id.btn_save));
    assertEquals(register.getString(R.string.user_duplicated),
        submit(register, R.id.nickname, "pepe", "clave", R.id.btn_save));
    assertEquals(register.getString(R.string.multiple_accounts),
        submit(register, R.id.nickname, "con espacio", "clave", R.id.btn_save));
    register.getSharedPreferences("LoginActivity", 0).edit()
        .putString("registration_id", "device-dormido").commit();
    assertEquals(register.getString(R.string.user_inactive),
        submit(register, R.id.nickname, "despierto", "clave", R.id.btn_save));
    assertFalse(CustomApplication.loggedIn);
  }

  @Test
  public void loginSavesCoinsAndNameAndOpensHome() {
    HomeActivity home = startApp();
    home.findViewById(R.id.loginButton).performClick();
    LoginActivity login = next(home, LoginActivity.class);
    fill(login, R.id.username, "ana");
    fill(login, R.id.password, "ana123");
    login.findViewById(R.id.btn_enter).performClick();
    HomeActivity after = next(login, HomeActivity.class);
    assertTrue(CustomApplication.loggedIn);
    assertEquals(View.VISIBLE, after.findViewById(R.id.roomsButton).getVisibility());
    AppPreferences prefs = AppPreferences.getInstance(login);
    assertEquals(300, prefs.getCoins());
    assertEquals("ana", prefs.getName());
    String saved = login.getSharedPreferences("LoggedUser", 0).getString("password", "");
    assertFalse(saved.contains("ana123"));                            // not in clear text
    assertEquals("ana123", StoredPassword.open(saved));
  }

  @Test
  public void loginRefusalsAndItsLinksToRegisterAndRecover() {
    HomeActivity home = startApp();
    home.findViewById(R.id.loginButton).performClick();
    LoginActivity login = next(home, LoginActivity.class);
    assertEquals(login.getString(R.string.wrong_username),
        submit(login, R.id.username, "nadie", "x", R.id.btn_enter));
    assertEquals(login.getString(R.string.incorrect_login),
        submit(login, R.id.username, "pepe", "mala", R.id.btn_enter));
    assertEquals(login.getString(R.string.user_inactive),
        submit(login, R.id.username, "dormido", "dormido123", R.id.btn_enter));
    assertFalse(CustomApplication.loggedIn);

    login.findViewById(R.id.btn_register).performClick();
    started(login, RegisterActivity.class);
    login.findViewById(R.id.forgot_pass).performClick();
    started(login, RecoverPassActivity.class);
  }

  @Test
  public void recoverGivesANewPasswordThatLogsIn() {
    HomeActivity home = startOnDevice("device-carla");
    home.findViewById(R.id.loginButton).performClick();
    LoginActivity login = next(home, LoginActivity.class);
    login.findViewById(R.id.forgot_pass).performClick();
    RecoverPassActivity recover = next(login, RecoverPassActivity.class);
    fill(recover, R.id.username, "carla");
    recover.findViewById(R.id.btn_enter).performClick();
    View button = recover.findViewById(R.id.btn_login);
    await("the new password", () -> button.getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, recover.findViewById(R.id.login_form).getVisibility());
    String[] lines = ((TextView) recover.findViewById(R.id.alert)).getText().toString().split("\n");
    assertEquals(recover.getString(R.string.new_password_is) + " ", lines[0]);
    assertEquals(recover.getString(R.string.login_pass_exp), lines[2]);

    button.performClick();
    LoginActivity again = next(recover, LoginActivity.class);
    fill(again, R.id.username, "carla");
    fill(again, R.id.password, lines[1]);
    again.findViewById(R.id.btn_enter).performClick();
    started(again, HomeActivity.class);
    assertTrue(CustomApplication.loggedIn);
  }

  @Test
  public void recoverRefusalsExplainWhy() {
    HomeActivity home = startOnDevice("device-carla");
    home.findViewById(R.id.loginButton).performClick();
    LoginActivity login = next(home, LoginActivity.class);
    login.findViewById(R.id.forgot_pass).performClick();
    RecoverPassActivity recover = next(login, RecoverPassActivity.class);
    TextView alert = recover.findViewById(R.id.alert);
    for (String[] c : new String[][] {{"webuser", recover.getString(R.string.logged_in)},
        {"pepe", recover.getString(R.string.cant_assoc)}}) {
      alert.setText("");
      fill(recover, R.id.username, c[0]);
      recover.findViewById(R.id.btn_enter).performClick();
      await("the refusal", () -> alert.getText().length() > 0);
      assertEquals(c[1], alert.getText().toString());
      assertEquals(View.VISIBLE, recover.findViewById(R.id.alert_container).getVisibility());
      assertEquals(View.GONE, recover.findViewById(R.id.btn_login).getVisibility());
    }
  }
}
