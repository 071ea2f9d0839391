package es.ixvibex.brisca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Base of every screen but the splash: puts the custom action bar in place and, on every resume,
 * sets it up and then builds the screen's components.
 */
public class BriscaActivity extends AppCompatActivity {

  /** The form of the server's dates, in UTC. */
  static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";

  Button backButton;
  Button helpButton;
  Button profileButton;
  Button webButton;
  Button loginButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    View bar = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(bar, new ActionBar.LayoutParams(
        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    backButton = bar.findViewById(R.id.backButton);
    helpButton = bar.findViewById(R.id.helpButton);
    profileButton = bar.findViewById(R.id.profileButton);
    webButton = bar.findViewById(R.id.webButton);
    loginButton = bar.findViewById(R.id.login);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setupActionBar();
    initComponents();
  }

  /** Wires the action bar's buttons; screens change what they need after calling this. */
  public void setupActionBar() {
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    helpButton.setVisibility(View.GONE);
    profileButton.setVisibility(CustomApplication.loggedIn ? View.VISIBLE : View.GONE);
    profileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(BriscaActivity.this, NotificationsActivity.class));
      }
    });
    loginButton.setVisibility(CustomApplication.loggedIn ? View.GONE : View.VISIBLE);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(BriscaActivity.this, LoginActivity.class));
      }
    });
    webButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CustomApplication.host)));
      }
    });
  }

  /** Builds the screen's components; runs after onCreate and on every resume. */
  public void initComponents() {
  }

  /** Logs in with the saved credentials, as the splash screen does. */
  protected void tryAutomaticLogin() {
    SharedPreferences saved = getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
    if ("email".equals(saved.getString("regType", null))) {
      RequestParams params = new RequestParams();
      params.put("username", saved.getString("username", ""));
      params.put("password", StoredPassword.open(saved.getString("password", "")));
      BriscaApiClient.getInstance().post("/api/login/", params, automaticLogin);
    }
  }

  JsonHttpResponseHandler automaticLogin = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      if ("OK".equals(response.optString("status"))) {
        CustomApplication.loggedIn = true;
        setupActionBar();
        initComponents();
      }
    }
  };

  /** A server date (UTC) in the device's time zone; text that is no such date comes back as is. */
  public String transformDate(String date) {
    SimpleDateFormat server = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    server.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      Date parsed = server.parse(date);
      return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(parsed);
    } catch (ParseException e) {
      return date;
    }
  }
}
