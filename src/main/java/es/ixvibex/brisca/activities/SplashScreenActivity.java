/*
 * Shows a portrait splash screen while it fetches the Firebase messaging token, registers the
 * device with the backend, and tries to log in again with saved credentials. onCreate starts two
 * paths that run at the same time. The device path goes from startGCMServices to
 * registerInBackground, then sendRegistrationIdToBackend, then registerAndroidDevice. The login
 * path goes from tryAutomaticLogin either to the automaticLogin handler or to a delayed timer, and
 * both end in startHomeActivity. The regid and old_reg_id fields are shared by these steps and are
 * overwritten as the token and Android ID arrive.
 */
package es.ixvibex.brisca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

  /**
   * Delay in milliseconds (two seconds) before the home screen opens when no saved login exists.
   */
  private static final long SPLASH_SCREEN_DELAY = 2000;
  String SENDER_ID = "YOUR_SENDER_ID";

  /**
   * Tag used on log messages.
   */
  static final String TAG = "brisca GCM";

  public static final String EXTRA_MESSAGE = "message";
  public static final String PROPERTY_REG_ID = "registration_id";
  public static final String PROPERTY_OLD_REG_ID = "old_registration_id";
  private static final String PROPERTY_APP_VERSION = "appVersion";
  /**
   * Request code passed to the Play Services error dialog when the problem can be fixed by the
   * user.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * Device's Android ID.
   */
  String regid;
  /**
   * FCM registration token.
   */
  String old_reg_id;
  /**
   * Declared here but not read or written by any method of this class.
   */
  String regType;

  AtomicInteger msgId = new AtomicInteger();
  Context context;

  String accessToken;
  String accessTokenSecret;

  String screenName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash_screen);
    // getToken is asynchronous, so this listener only fills old_reg_id later, and a failed fetch
    // is only logged.
    FirebaseMessaging.getInstance().getToken() .addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(@NonNull Task<String> task) {
        if (!task.isSuccessful()) {
          Log.d("DEBUG", "Fetching FCM registration token failed", task.getException());
          return;
        }

        String token = task.getResult();
        old_reg_id=token;
      }
    });
    String msg = "Device registered, registration ID=" + old_reg_id;
    Log.d("DEBUG", msg );
    // Device registration and the login attempt both start here and do not wait for each other.
    startGCMServices();
    tryAutomaticLogin();
  }

  /**
   * Reads the "LoggedUser" preferences. Only a stored type of "email" posts the saved username and
   * password to the login endpoint. Any other non-null type sends no request and sets no timer. A
   * null type opens the home screen after SPLASH_SCREEN_DELAY.
   */
  protected void tryAutomaticLogin(){
    SharedPreferences mSharedPreferences = getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
    String type = mSharedPreferences.getString("regType",null);
    if(type != null){
      if(type.equals("email")){
        RequestParams params = new RequestParams();
        params.put("username",mSharedPreferences.getString("username",""));
        // The stored password goes through StoredPassword.open before it is sent; a missing entry
        // is passed in as an empty string.
        params.put("password",StoredPassword.open(mSharedPreferences.getString("password","")));
        BriscaApiClient.getInstance().post("/api/login/", params, automaticLogin);
      }
    } else {
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          startHomeActivity();
        }
      };
      // The Timer fires startHomeActivity on its own thread, two seconds after scheduling.
      Timer timer = new Timer();
      timer.schedule(task, SPLASH_SCREEN_DELAY);
    }
  }

  /**
   * Every outcome (OK status, other status, parse exception, HTTP failure) sets
   * CustomApplication.loggedIn and then opens the home screen, so the splash never stays open
   * after a reply.
   */
  JsonHttpResponseHandler automaticLogin = new BriscaResponseHandler(){
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      try {
        if(response.getString("status").equals("OK")){
          CustomApplication.loggedIn = true;
          startHomeActivity();
        }
        else{
          CustomApplication.loggedIn = false;
          Toast.makeText(SplashScreenActivity.this,"No se ha podido hacer login con las credenciales guardadas.",Toast.LENGTH_LONG).show();
          startHomeActivity();
        }
      } catch (Exception e){
        e.printStackTrace();
        CustomApplication.loggedIn = false;
        Toast.makeText(SplashScreenActivity.this,"No se ha podido hacer login con las credenciales guardadas.",Toast.LENGTH_LONG).show();
        startHomeActivity();
      }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
      CustomApplication.loggedIn = false;
      t.printStackTrace();
      Toast.makeText(SplashScreenActivity.this,"No se ha podido hacer login con las credenciales guardadas.",Toast.LENGTH_LONG).show();
      startHomeActivity();
    }
  };

  /**
   * Stores the size of the "notifications" array in CustomApplication.numNotifications when the
   * status is OK. Both success and failure then call startGCMServices again.
   */
  JsonHttpResponseHandler loadNotifications = new BriscaResponseHandler(){
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      startGCMServices();
      try {
        if(response.getString("status").equals("OK")){
          JSONArray notifications = (JSONArray) response.get("notifications");
          CustomApplication.numNotifications = notifications.length();
        }
      } catch (Exception e){
      }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
      startGCMServices();
    }
  };

  public void getNotifications(){
    RequestParams params = new RequestParams();
    BriscaApiClient.getInstance().get("/api/get_notifications/", params, loadNotifications);
  }

  /**
   * Does nothing beyond logging when Play Services is unavailable. Otherwise it loads the stored
   * IDs into the fields and starts the background registration, which replaces them.
   */
  public void startGCMServices(){
    if(this.checkPlayServices()){
      regid = this.getRegistrationId(context);
      old_reg_id = this.getOldRegistrationId(context);
      this.registerInBackground();
    } else {
      Log.i(TAG, "No valid Google Play Services APK found.");
    }
  }

  /**
   * Google Play Services availability.
   */
  private boolean checkPlayServices() {
    // Returns true only for ConnectionResult.SUCCESS; any other code returns false, after showing
    // a fix-up dialog when the error is recoverable.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, this,
            PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  /**
   * Stores the registration ID and the old registration ID in the application's
   * {@code SharedPreferences}.
   *
   * @param context application's context.
   * @param regId registration ID
   * @param oldRegId old registration ID
   */
  private void storeRegistrationId(Context context, String regId, String oldRegId) {
    final SharedPreferences prefs = getGcmPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putString(PROPERTY_OLD_REG_ID, oldRegId);
    // commit writes to disk synchronously, which is acceptable here because the caller runs in
    // doInBackground.
    editor.commit();
  }

  /**
   * Gets the stored registration ID, if there is one.
   *
   * @return registration ID, or empty string if there is no existing
   *         registration ID.
   */
  private String getRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);

    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.equals("")) {
      Log.i(TAG, "Registration not found.");
      // An absent key and a stored empty value both give the empty string.
      return "";
    }
    return registrationId;
  }

  /**
   * Works like getRegistrationId but reads the saved token under PROPERTY_OLD_REG_ID, returning ""
   * when none is saved.
   */
  private String getOldRegistrationId(Context context) {
    final SharedPreferences prefs = getGcmPreferences(context);

    String oldRegistrationId = prefs.getString(PROPERTY_OLD_REG_ID, "");
    if (oldRegistrationId.equals("")) {
      Log.i(TAG, "Registration not found.");
      return "";
    }
    return oldRegistrationId;
  }

  /**
   * Reads the Android ID in the background, stores it with the FCM token
   * and then sends both to the backend.
   */
  private void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        // The listener below runs on the main thread and sets the same field that Tasks.await sets
        // here.
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken() .addOnCompleteListener(new OnCompleteListener<String>() {
          @Override
          public void onComplete(@NonNull Task<String> task) {
            if (!task.isSuccessful()) {
              Log.d("DEBUG", "Fetching FCM registration token failed", task.getException());
              return;
            }

            String token = task.getResult();
            old_reg_id=token;
          }
        });
        // The listener may run later on the main thread; the token is sent only once it is here.
        try {
          // Tasks.await blocks this worker thread until the token task ends. If it fails, the
          // exception is caught and old_reg_id keeps its earlier value, which may be the stored
          // token or "".
          old_reg_id = Tasks.await(tokenTask);
        } catch (Exception e) {
          e.printStackTrace();
        }
        String msg = "Device registered, registration ID=" + old_reg_id;
        // regid is overwritten with the Android ID, replacing the value read from preferences in
        // startGCMServices.
        regid = Secure.getString(getContentResolver(),
            Secure.ANDROID_ID);
        Log.d("DEBUG", msg );

        storeRegistrationId(context, regid, old_reg_id);
        return msg;
      }

      @Override
      protected void onPostExecute(String msg) {
        // onPostExecute runs on the main thread only after both IDs have been stored, so the
        // request always sends the values just saved.
        sendRegistrationIdToBackend();
      }
    }.execute(null, null, null);
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    // Returns the versionCode of this app's own package; a missing package is rethrown as an
    // unchecked RuntimeException.
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (NameNotFoundException e) {
      // Should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * @return Application's {@code SharedPreferences}.
   */
  private SharedPreferences getGcmPreferences(Context context) {
    // The context argument is not used: the file is opened through this activity and named after
    // LoginActivity's simple class name.
    return getSharedPreferences(LoginActivity.class.getSimpleName(),
        Context.MODE_PRIVATE);
  }

  /**
   * Sends the registration ID and the FCM token to the backend.
   */
  private void sendRegistrationIdToBackend() {
    RequestParams params = new RequestParams();
    params.put("registration_id",regid);
    // The token is sent under the "timestamp" parameter name, next to the Android ID as
    // "registration_id".
    params.put("timestamp",old_reg_id);
    BriscaApiClient.getInstance().get("/api/register_android_device/", params, registerAndroidDevice);
  }

  /**
   * On an OK status it subscribes to the "news" and "tournaments" topics and saves the returned
   * coin count. The inner try means a missing "coins" field does not undo the topic subscriptions.
   */
  JsonHttpResponseHandler registerAndroidDevice = new JsonHttpResponseHandler(){
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      try {
        if(response.getString("status").equals("OK")){
          Log.d("DEBUG","Success registration");
          FirebaseMessaging.getInstance().subscribeToTopic("news");
          FirebaseMessaging.getInstance().subscribeToTopic("tournaments");
          try{
            Log.d("DEBUG",String.valueOf(response.getInt("coins")));
            AppPreferences.getInstance(getApplicationContext()).setCoins(response.getInt("coins"));
          } catch (Exception e){
            e.printStackTrace();
          }
        }
      } catch (Exception e){
        e.printStackTrace();
      }
    }
  };

  public void startHomeActivity(){
    Intent i = new Intent().setClass(
      SplashScreenActivity.this, HomeActivity.class);
    startActivity(i);
    // finish removes the splash from the back stack, so pressing back from the home screen does
    // not return here.
    finish();
  }

}
