/*
 * Logs a user in with the typed username and password. The enter button posts both to /api/login/,
 * and on status OK the login handler sets CustomApplication.loggedIn, saves the username, sealed
 * password and registration type in the LoggedUser preferences, stores coins and name in
 * AppPreferences, and opens HomeActivity. Error replies become toasts chosen by substrings of
 * error_message, and malformed replies or network failures show the generic server error. The
 * register button and forgotPassOnClick open their own screens.
 */
package es.ixvibex.brisca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BriscaActivity {

	/**
	 * Bound in initComponents. Both the click handler and the login handler read their text, so
	 * they must be set before either runs.
	 */
	EditText username, password;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login);

	}

	View.OnClickListener btnEnterOnClick = new View.OnClickListener() {
		public void onClick(View v) {

			RequestParams params = new RequestParams();
			params.put("username", username.getText().toString());
			params.put("password", password.getText().toString());

			// Reads the fields at click time; the reply is handled asynchronously by login.
			BriscaApiClient.getInstance().post("/api/login/",
					params, login);
		}
	};
	
	JsonHttpResponseHandler login = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject res) {
				try {
					if (res.getString("status").equals(
							"OK")) {
						CustomApplication.loggedIn = true;
				    	SharedPreferences settings = getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor editor = settings.edit();
						// The username is read from the field again when the reply arrives, so it
						// reflects the field at that moment, not at click time.
						editor.putString("username",username.getText().toString());
						// Stored as returned by StoredPassword.seal, not as typed.
						editor.putString("password",StoredPassword.seal(password.getText().toString()));	
						editor.putString("regType", "email");
						AppPreferences.getInstance(getApplicationContext()).setCoins(res.getInt("coins"));
						AppPreferences.getInstance(getApplicationContext()).setName(username.getText().toString());
						// commit writes synchronously, so the saved login exists before
						// HomeActivity starts.
						editor.commit();

						CustomApplication.loggedIn = true;
						Intent intent = new Intent(LoginActivity.this,
								HomeActivity.class);
						startActivityForResult(intent, 0);
					} else {
						Log.d("DEBUG", res.getString("error_message"));
						
						// wrong_username is the default. "inac" is tested before "lid", so a
						// message containing both maps to user_inactive.
						int res_message=R.string.wrong_username;
						if(res.getString("error_message").contains("inac")){
							res_message=R.string.user_inactive;
						}else if(res.getString("error_message").contains("lid")){
							res_message=R.string.incorrect_login;
						}
						
						Toast.makeText(
								LoginActivity.this,
								res_message,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Any missing key, such as status, coins or error_message, lands here with the
					// generic server-error toast.
					Toast.makeText(
							LoginActivity.this,
							getString(R.string.data_server_error),
							Toast.LENGTH_LONG).show();
				}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
			 Toast.makeText( LoginActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
		}
	};

	View.OnClickListener btnRegisterOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent, 0);
		}
	};

	@Override
	public void initComponents() {
		super.initComponents();

		username = findViewById(R.id.username);
		password = findViewById(R.id.password);

		Button enter = findViewById(R.id.btn_enter);
		enter.setOnClickListener(btnEnterOnClick);
		
		Button register = findViewById(R.id.btn_register);
		register.setOnClickListener(btnRegisterOnClick);		
	}

	/**
	 * Opens RecoverPassActivity with request code 0, as the other navigation in this class does.
	 */
	public void forgotPassOnClick(View view) {
		Intent intent = new Intent(LoginActivity.this, RecoverPassActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
		// The profile button is hidden on the login screen.
		profileButton.setVisibility(View.GONE);
	}
}
