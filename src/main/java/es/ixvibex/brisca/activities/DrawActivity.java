/*
 * Shows one tournament's details and its list of games. onCreate reads the tournament id from the
 * launching intent. initComponents then binds the views, attaches GamesAdapter to the shared games
 * list and calls getTournament, which asks /api/draw/ for the data. The loadTournamentInfo handler
 * fills the header views, refills games in reverse order and stores rounds, which the adapter uses
 * to label each game's round. The adapter inserts one ad row at position 8 once there are more
 * than eight games, and each ad view it inflates is collected so onDestroy can release it.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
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

public class DrawActivity extends BriscaActivity {
	TextView tournament_duration,tournament_participants,tournament_registered,tournament_start,
			tournament_inscription,tournament_champions,tournament_name,tournament_hours,tournament_matches,
			hour,users,points,couple_1,couple_2,title,result,room;
	ProgressDialog progressDialog;
	ListView gameList;
    /**
     * Total number of rounds from the response; getView compares each game's round against it to
     * pick the Final, Semifinal or Cuartos de final label.
     */
    int rounds;
	GamesAdapter gameAdapter;
	ArrayList<JSONObject> games = new ArrayList<JSONObject>();
	Boolean gamesLoaded = false;
	/**
	 * Holds only the most recently inflated ad view; listAds holds all of them.
	 */
	private AdView listAd;
	private ArrayList<AdView> listAds = new ArrayList<AdView>();
    String tournament_id = "";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw);
        // Read here so that initComponents can request this tournament.
        tournament_id = getIntent().getStringExtra("tournament_id");
	}

    @Override
	public void initComponents(){
		super.initComponents();

		hour = findViewById(R.id.hour);
		tournament_inscription = findViewById(R.id.tournament_inscription);
		users = findViewById(R.id.users);
		tournament_registered = findViewById(R.id.tournament_registered);
		points = findViewById(R.id.points);
		tournament_duration = findViewById(R.id.tournament_duration);
		tournament_start = findViewById(R.id.tournament_start);
		tournament_participants = findViewById(R.id.tournament_participants);
		tournament_name = findViewById(R.id.tournament_name);
		tournament_champions = findViewById(R.id.tournament_champions);
		tournament_hours = findViewById(R.id.hours);
		tournament_matches = findViewById(R.id.matches);

		gameList = findViewById(R.id.gameList);
		gameList.setClickable(false);
		gameList.setItemsCanFocus(false);
		gameAdapter = new GamesAdapter(this, R.layout.game_cell, games);
		gameList.setAdapter(gameAdapter);
        getTournament(tournament_id);
	}

    public void getTournament (String Id_tournament) {
		// The dialog is cancelable, so the user can dismiss it early; the handler still runs and
		// cancels it again when the reply arrives.
		progressDialog = ProgressDialog.show(this, "", "Cargando", true);
		progressDialog.setCancelable(true);

		RequestParams params = new RequestParams();
		params.put("tournament_id", Id_tournament);

		BriscaApiClient.getInstance().get("/api/draw/", params, loadTournamentInfo);
	}

    JsonHttpResponseHandler loadTournamentInfo = new BriscaResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				progressDialog.cancel();
			    if (response.getString("status").equals("OK")){
					JSONObject data = (JSONObject) response.get("data");
					JSONObject tournament = (JSONObject) data.get("tournament");

                    rounds = data.getInt("rounds");

					tournament_duration.setText(getString(R.string.duration) + ": " + tournament.getString("date_str"));
					tournament_participants.setText(getString(R.string.participants) + ": " + tournament.getString("participants"));
					tournament_registered.setText(getString(R.string.registered) + ": " + tournament.getString("registered"));
					tournament_start.setText(getString(R.string.start_date) + ": " + transformDate(tournament.getString("start_date")));
					tournament_inscription.setText(getString(R.string.deadline) + ": "+transformDate(tournament.getString("inscription_date")));
					tournament_name.setText(tournament.getString("name"));
					tournament_hours.setText(getString(R.string.schedule) + ": " +transformDate(tournament.getString("hour"))+" - 23:30");
					// Parsing and reprinting the points normalizes the text, e.g. "05" becomes
					// "5". A non-integer value throws and lands in the catch below, and the fields
					// set before it keep their new text.
					tournament_matches.setText(getString(R.string.points_per_game) + ": " + String.valueOf(Integer.parseInt(tournament.getString("points"))));
					// org.json returns the text "null" for a JSON null, so a tournament without
					// champions leaves this view untouched.
					if (!tournament.getString("champions").equals("null"))
						tournament_champions.setText(getString(R.string.champion) + ": " + tournament.getString("champions"));

					JSONArray game_array=(JSONArray)data.get("games");
					// Cleared only on an OK reply; on an error status or exception the previous
					// games stay and are redrawn by notifyDataSetChanged.
					games.clear();
                    // Walks the array backwards, so the server's last game becomes row 0; e.g.
                    // [g1, g2, g3] is shown as g3, g2, g1.
                    for(int i=game_array.length()-1;i>=0;i--){
						games.add((JSONObject)game_array.get(i));
					}
					gamesLoaded = true;
				}  else {
					Toast.makeText(DrawActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(DrawActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
			}
			((GamesAdapter)gameList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
			progressDialog.cancel();
			Toast.makeText(DrawActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			// A reply whose top level is an array is handled as a failure; onFailure here only
			// cancels the dialog and shows the toast.
			onFailure(statusCode, headers, response.toString(), null);
		}
	};

	private class GamesAdapter extends ArrayAdapter<JSONObject> {
		private ArrayList<JSONObject> items;
		public GamesAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> objects) {
			super(context, textViewResourceId,objects);
			this.items = objects;
		}

		@Override
		public int getCount() {
			// One extra row for the ad cell once the list reaches it
			if(items.size()>8){
				// e.g. 10 games give 11 rows: position 8 is the ad, and positions 9 and 10 show
				// games 8 and 9. With exactly 8 games there are 8 rows and no ad.
				return items.size()+1;
			} else{
				if(items.size()>0){
					return items.size();
				}
			}
			return 0;
		}

		// Position 8 holds an ad cell; later rows are shifted by one
		public View getView(int position, View convertView, ViewGroup parent) {
			if (items.size() != 0 && (position == 8)) {
				// A recycled row is reused only if it is already an ad cell; listAds keeps every
				// ad view, for onDestroy.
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
					// A recycled ad cell has none of the game views, so it is replaced by a fresh
					// game_cell.
					if (convertView == null || convertView.findViewById(R.id.listAdUsers) != null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.game_cell, null);
					}
					TextView textUser = convertView.findViewById(R.id.users);
					TextView textPoint = convertView.findViewById(R.id.points);
					TextView textHour = convertView.findViewById(R.id.hour);
					TextView textRound = convertView.findViewById(R.id.round);
					LinearLayout cell = convertView.findViewById(R.id.cell);
					cell.setBackgroundColor(Color.WHITE);
					JSONObject o;
					if(position>8){
						o = items.get(position-1);
					}else{
						o = items.get(position);
					}
					try {
						int round = o.getInt("tournament_round");
                        // Labels count back from the last round: with rounds = 4, round 4 is
                        // Final, 3 Semifinal, 2 Cuartos de final and 1 uses the generic round
                        // string.
                        if(round==rounds){
                            textRound.setText("Final");
                        } else if(round==rounds-1){
                            textRound.setText("Semifinal");
                        } else if(round==rounds-2){
                            textRound.setText("Cuartos de final");
                        } else {
                            textRound.setText(getString(R.string.round)+" "+String.valueOf(round));
                        }

						JSONArray names = o.getJSONArray("names");
						JSONArray points = o.getJSONArray("points");

						// Each game is read as four names and four points, one per line; a shorter
						// array throws, a toast is shown and the row keeps the text set so far.
						textUser.setText(names.get(0)+"\n"+names.get(1)+"\n"+names.get(2)+"\n"+names.get(3));
						textPoint.setText(points.get(0)+"\n"+points.get(1)+"\n"+points.get(2)+"\n"+points.get(3));
						textHour.setText(transformDate(o.getString("launch_date")));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(DrawActivity.this,"No se han podido mostrar los datos por pantalla.",Toast.LENGTH_LONG).show();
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
