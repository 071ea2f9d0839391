/*
 * Creates an account. btnSaveOnClick rejects blank fields, then posts the username, the password
 * and the registration_id saved in the LoginActivity preferences to /api/register/. On an OK
 * reply, register stores the credentials in the LoggedUser preferences, marks the app as logged
 * in, logs a login analytics event and opens HomeActivity. On a failed reply, it maps the server's
 * error text to a localized toast.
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends BriscaActivity {
	EditText username, password;
	FirebaseAnalytics mFirebaseAnalytics ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		this.username = this.findViewById(R.id.nickname);
		this.password = this.findViewById(R.id.password);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		Button btn_save = findViewById(R.id.btn_save);
		btn_save.setOnClickListener(btnSaveOnClick);
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
		// Both buttons are created by BriscaActivity's setupActionBar, so super must run first.
		this.profileButton.setVisibility(View.GONE);
		this.webButton.setVisibility(View.GONE);
	}

	View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Fields are trimmed only for this emptiness check. The values sent below keep any
			// surrounding spaces.
			if (username.getText().toString().trim().equals("") || password.getText().toString().trim().equals(""))
				Toast.makeText(RegisterActivity.this, R.string.fill_fields, Toast.LENGTH_LONG).show();
			else {
				RequestParams params = new RequestParams();
				params.put("username", username.getText().toString());
				params.put("password", password.getText().toString());
				// Falls back to an empty string when no registration_id was saved in that
				// preferences file.
				params.put("registration_id", getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("registration_id", ""));
				
				BriscaApiClient.getInstance().post("/api/register/", params, register);
			}
		}
	};

	JsonHttpResponseHandler register = new BriscaResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				if (response.getString("status").equals("OK")) {
					SharedPreferences pref = RegisterActivity.this.getSharedPreferences("LoggedUser", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();

					editor.putString("username", username.getText().toString());
					// The password is stored only after passing through StoredPassword.seal.
					// regType records "email" as the account's registration type.
					editor.putString("password", StoredPassword.seal(password.getText().toString()));
					editor.putString("regType", "email");

					// commit writes synchronously, so the saved login is in place before
					// HomeActivity starts.
					editor.commit(); // commit changes

					CustomApplication.loggedIn = true;

					Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
					// With CLEAR_TOP, any activities above an existing HomeActivity in the task
					// are finished when it is brought forward.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
			        // The analytics "method" parameter carries the entered username.
			        bundle.putString("method", String.valueOf(username.getText()));
			        mFirebaseAnalytics.logEvent("login", bundle);
					
					RegisterActivity.this.startActivity(intent);

				}
				else {
					Log.d("DEBUG", response.getString("error_message"));
					// The substring checks run in this order, and multiple_accounts is the
					// default. For example, "User already exists" matches "exist" and shows
					// user_duplicated, while any text containing "inact" shows user_inactive
					// before the other checks run.
					int errorMessage = R.string.multiple_accounts;
					if (response.getString("error_message").contains("inact")) {
						errorMessage = R.string.user_inactive;
					}
					else if (response.getString("error_message").contains("exist") || response.getString("error_message").contains("already"))
						errorMessage = R.string.user_duplicated;
					else if (response.getString("error_message").contains("dos") || response.getString("error_message").contains("two"))
						errorMessage = R.string.two_accounts;
					Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RegisterActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
			}
		}

		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error){
			error.printStackTrace();
			Toast.makeText(RegisterActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
		}
	};
}
