package es.ixvibex.brisca;

import android.app.Application;

/**
 * The application: holds the session state shared by every screen and the game server's addresses.
 */
public class CustomApplication extends Application {

  /** Whether the server accepted this install's credentials in this run. */
  public static boolean loggedIn = false;

  public static int numNotifications = 0;

  /** Base URL of the game server, without a trailing slash. */
  public static String host = "http://localhost:8000";

  /** Base URL of the game server's WebSocket channels, ending in "/". */
  public static String ws_host = "ws://localhost:8001/";
}
