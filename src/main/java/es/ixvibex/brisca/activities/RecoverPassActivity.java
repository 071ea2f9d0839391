/*
 * Requests a new password for a username. btnEnterOnClick sends the entered name, with the
 * device's ANDROID_ID as the key, to /recover_password/, and recover_response updates the screen
 * from the reply. On an OK status, the server's message is shown as the new password, the form is
 * hidden and a login button appears. Otherwise an alert is shown and the login button is hidden.
 * The login button opens LoginActivity.
 */
package es.ixvibex.brisca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecoverPassActivity extends BriscaActivity {
	EditText username;
	LinearLayout alert_container,login_form;
	TextView alert;
	Button btn_login;
	Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recover_form);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		this.username = this.findViewById(R.id.username);
		Button btn_enter = this.findViewById(R.id.btn_enter);
		this.btn_login = this.findViewById(R.id.btn_login);
		this.alert = this.findViewById(R.id.alert);
		this.alert_container = this.findViewById(R.id.alert_container);
		this.login_form = this.findViewById(R.id.login_form);
		btn_enter.setOnClickListener(btnEnterOnClick);
		loginButton = findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecoverPassActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
		// profileButton is set up by BriscaActivity's setupActionBar, so super must run before it
		// is hidden here.
		this.profileButton.setVisibility(View.GONE);
	}

	View.OnClickListener btnEnterOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			RequestParams params = new RequestParams();
			
			params.put("username", username.getText().toString());
			// The key is the device's Settings.Secure.ANDROID_ID, read again on each tap.
			params.put("key", Settings.Secure.getString(RecoverPassActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
			BriscaApiClient.getInstance().get("/recover_password/", params, recover_response);
		}
	};

	/**
	 * Any field missing from the reply throws inside onSuccess, and the catch turns that into the
	 * generic server-error toast.
	 */
	JsonHttpResponseHandler recover_response = new JsonHttpResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				if (response.getString("status").equals("OK")) {
					alert.setText(RecoverPassActivity.this.getString(R.string.new_password_is)+" \n"+response.getString("message")+"\n"+RecoverPassActivity.this.getString(R.string.login_pass_exp));
					login_form.setVisibility(View.GONE);
					btn_login.setVisibility(View.VISIBLE);
					alert_container.setVisibility(View.VISIBLE);
				}
				else {
					Log.d("DEBUG", response.getString("message"));
					alert_container.setVisibility(View.VISIBLE);
					// A failure message containing "web" shows the logged_in text. Any other
					// failure shows cant_assoc.
					if (response.getString("message").contains("web")) 
						alert.setText(R.string.logged_in);
					else
						alert.setText(R.string.cant_assoc);
					btn_login.setVisibility(View.GONE);
				}
			}
			catch (Exception e) { 
				Log.d("DEBUG", e.toString());
				Toast.makeText(RecoverPassActivity.this, R.string.data_server_error, Toast.LENGTH_LONG).show();
			}
		}

		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error){
			Toast.makeText(RecoverPassActivity.this, R.string.data_server_error, Toast.LENGTH_LONG).show();
		}
	};

	View.OnClickListener btnRegisterOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(RecoverPassActivity.this, RegisterActivity.class);
			startActivityForResult(intent, 0);
		}
	};
}
