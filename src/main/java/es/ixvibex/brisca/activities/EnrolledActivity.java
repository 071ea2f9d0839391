/*
 * Shows one tournament's details and the couples enrolled in it. onCreate reads the tournament id
 * from the intent. initComponents then binds the views, attaches CouplesAdapter to the shared
 * couples list and calls getTournament, which queries /api/tournament_registered/. The
 * loadTournamentInfo handler fills the header views and refills couples in server order. The
 * adapter inserts one ad row at position 48 once there are more than 48 couples, and each ad view
 * it inflates is collected so onDestroy can release it.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class EnrolledActivity extends BriscaActivity {
	TextView tournament_duration,tournament_participants,tournament_registered,tournament_start,
			tournament_inscription,tournament_champions,tournament_name,tournament_hours,tournament_matches,
			hour,title;
	ProgressDialog progressDialog;
	ListView coupleList;
	CouplesAdapter coupleAdapter;
	ArrayList<JSONObject> couples = new ArrayList<JSONObject>();
	Boolean couplesLoaded = false;
	/**
	 * Holds only the most recently inflated ad view; listAds holds all of them.
	 */
	private AdView listAd;
	private ArrayList<AdView> listAds = new ArrayList<AdView>();
    String tournament_id = "";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enrolled);
        tournament_id = getIntent().getStringExtra("tournament_id");
	}

    @Override
	public void initComponents(){
		super.initComponents();

		hour = findViewById(R.id.hour);
		tournament_inscription = findViewById(R.id.tournament_inscription);
		tournament_registered = findViewById(R.id.tournament_registered);
		tournament_duration = findViewById(R.id.tournament_duration);
		tournament_start = findViewById(R.id.tournament_start);
		tournament_participants = findViewById(R.id.tournament_participants);
		tournament_name = findViewById(R.id.tournament_name);
		tournament_champions = findViewById(R.id.tournament_champions);
		tournament_hours = findViewById(R.id.hours);
		tournament_matches = findViewById(R.id.matches);

		// The enrolled layout names its list gameList; here it shows couples.
		coupleList = findViewById(R.id.gameList);
		coupleList.setClickable(false);
		coupleList.setItemsCanFocus(false);
		coupleAdapter = new CouplesAdapter(this, R.layout.couple_cell, couples);
		coupleList.setAdapter(coupleAdapter);
        getTournament(tournament_id);
	}

    public void getTournament (String Id_tournament) {
		// Cancelable, so the user can dismiss it early; the handler still cancels it when the
		// reply arrives.
		progressDialog = ProgressDialog.show(this, "", "Cargando", true);
		progressDialog.setCancelable(true);

		RequestParams params = new RequestParams();
		params.put("tournament_id", Id_tournament);

		BriscaApiClient.getInstance().get("/api/tournament_registered/", params, loadTournamentInfo);
	}

    JsonHttpResponseHandler loadTournamentInfo = new BriscaResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				progressDialog.cancel();
			    if (response.getString("status").equals("OK")){
					JSONObject data = (JSONObject) response.get("data");
					JSONObject tournament = (JSONObject) data.get("tournament");

					tournament_duration.setText(getString(R.string.duration) + ": " + tournament.getString("date_str"));
					tournament_participants.setText(getString(R.string.participants) + ": " + tournament.getString("participants"));
					tournament_registered.setText(getString(R.string.registered) + ": " + tournament.getString("registered"));
					tournament_start.setText(getString(R.string.start_date) + ": " + transformDate(tournament.getString("start_date")));
					tournament_inscription.setText(getString(R.string.deadline) + ": "+transformDate(tournament.getString("inscription_date")));
					tournament_name.setText(tournament.getString("name"));
					tournament_hours.setText(getString(R.string.schedule) + ": " +transformDate(tournament.getString("hour"))+" - 23:30");
					// Parsing and reprinting normalizes the points, e.g. "05" becomes "5"; a
					// non-integer value throws into the catch below, and the fields set before it
					// keep their new text.
					tournament_matches.setText(getString(R.string.points_per_game) + ": " + String.valueOf(Integer.parseInt(tournament.getString("points"))));
					// org.json returns the text "null" for a JSON null, so a tournament without
					// champions leaves this view untouched.
					if (!tournament.getString("champions").equals("null"))
						tournament_champions.setText(getString(R.string.champion) + ": " + tournament.getString("champions"));

					JSONArray couple_array=(JSONArray)data.get("couples");
					// Cleared only on an OK reply; on an error status or exception the previous
					// couples stay and are redrawn.
					couples.clear();
                    // Kept in server order, unlike the draw screen's reversed game list.
                    for(int i=0;i<couple_array.length();i++){
						couples.add((JSONObject)couple_array.get(i));
					}
					couplesLoaded = true;
				}  else {
					Toast.makeText(EnrolledActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(EnrolledActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
			}
			((CouplesAdapter)coupleList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
			// Only dismisses the dialog and warns; the list keeps its previous contents.
			progressDialog.cancel();
			Toast.makeText(EnrolledActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
		}
	};

	private class CouplesAdapter extends ArrayAdapter<JSONObject> {
		private ArrayList<JSONObject> items;
		public CouplesAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> objects) {
			super(context, textViewResourceId,objects);
			this.items = objects;
		}

		@Override
		public int getCount() {
			// One extra row for the ad cell once the list reaches it
			if(items.size()>48){
				// e.g. 50 couples give 51 rows: position 48 is the ad, and positions 49 and 50
				// show couples 48 and 49. With 48 couples or fewer there is no ad row.
				return items.size()+1;
			}
			if(items.size()>0){
				return items.size();
			}
			return 0;
		}

		// Position 48 holds an ad cell; later rows are shifted by one
		public View getView(int position, View convertView, ViewGroup parent) {
			if (items.size() != 0 && (position == 48)) {
				// Only a recycled ad cell is reused; listAds keeps every ad view, for onDestroy.
				if (convertView == null || convertView.findViewById(R.id.listAdUsers) == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.ad_cell_table, null);

					listAd = convertView.findViewById(R.id.listAdUsers);
					listAds.add(listAd);
					AdRequest adRequest = new AdRequest.Builder().build();
					listAd.loadAd(adRequest);
				}
			} else {
				if(position<=items.size()){
					// A recycled ad cell has none of the couple views, so it is replaced by a
					// fresh couple_cell.
					if (convertView == null || convertView.findViewById(R.id.listAdUsers) != null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.couple_cell, null);
					}
					TextView textUser1 = convertView.findViewById(R.id.user_1);
					TextView textPoints = convertView.findViewById(R.id.couple_points);
					JSONObject o;
					if(position>48){
						o = items.get(position-1);
					}else{
						o = items.get(position);
					}
					try {
						textUser1.setText(o.getString("user"));
						// Two decimals in the default locale, e.g. 3.456 becomes "3.46", or "3,46"
						// where a comma is the decimal mark; a missing or non-numeric value throws
						// into the catch.
						textPoints.setText(String.format("%.2f", o.getDouble("points")));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(EnrolledActivity.this,"No se han podido mostrar los datos por pantalla.",Toast.LENGTH_LONG).show();
					}
				}
			}
			return convertView;
		}
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
	}

	@Override
	public void onDestroy() {
		// Every ad row inflated so far, none until the ad row has been drawn at least once.
		for (AdView ad : listAds) {
			ad.destroy();
		}
		super.onDestroy();
	}
}
