/*
 * Shows the rules screen. onCreate inflates the rules layout, and the other overrides only call
 * through to BriscaActivity, so any further behaviour comes from the base class.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import es.ixvibex.brisca.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RulesActivity extends BriscaActivity {
	ListView tournamentList;
	ArrayList<JSONObject> tournaments = new ArrayList<JSONObject>();
	Boolean tournamentsLoaded = false;
	Button helpButton;
	TextView title;
	ProgressDialog progressDialog;
	String now = "";
	private AdView listAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's content comes entirely from the rules layout; nothing is fetched here.
		this.setContentView(R.layout.rules);
	}

	@Override
	public void initComponents() {
		super.initComponents();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void setupActionBar() {
		super.setupActionBar();
	}

}
