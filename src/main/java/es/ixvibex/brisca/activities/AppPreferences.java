package es.ixvibex.brisca.activities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's local data: coins, name, how often the rooms screen was opened, and the app rating.
 */
public class AppPreferences {

  private static final String FILE = "AppPreferences";
  private static final String COINS = "coins";
  private static final String NAME = "name";
  private static final String LAUNCH_COUNT = "launch_count";
  private static final String APP_RATE = "app_rate";

  private final SharedPreferences preferences;

  private AppPreferences(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static AppPreferences getInstance(Context context) {
    return new AppPreferences(context);
  }

  public int getCoins() {
    return preferences.getInt(COINS, 0);
  }

  public void setCoins(int coins) {
    preferences.edit().putInt(COINS, coins).apply();
  }

  public String getName() {
    return preferences.getString(NAME, "");
  }

  public void setName(String name) {
    preferences.edit().putString(NAME, name).apply();
  }

  public int getLaunchCount() {
    return preferences.getInt(LAUNCH_COUNT, 0);
  }

  public void incrementLaunchCount() {
    preferences.edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).apply();
  }

  public boolean getAppRate() {
    return preferences.getBoolean(APP_RATE, false);
  }
}
