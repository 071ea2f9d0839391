/*
 * Shows a list of tournaments fetched from the server, with one ad row inserted after the first
 * three entries. initComponents builds the adapter over the tournaments list and calls
 * getTournament, which empties the list, shows a progress dialog and sends a GET to
 * /api/tournaments/. The loadTournaments handler refills the list from the response, stores the
 * server's current time in now and asks the adapter to redraw. TournamentsAdapter maps list
 * positions to tournaments around the ad slot, colours each row by comparing its inscription date
 * with now, and opens TournamentActivity on tap; every ad view it inflates is kept in listAds so
 * onDestroy can release it.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentsActivity extends BriscaActivity{
    
    /**
     * The same list instance backs TournamentsAdapter, since ArrayAdapter keeps the list it is
     * given. tournamentAdapter.clear() in getTournament therefore empties this list too.
     */
    ArrayList<JSONObject> tournaments = new ArrayList<JSONObject>();
    Boolean tournamentsLoaded = false;
    /**
     * Server time from the last successful response, in DATE_FORMAT; getView compares each
     * tournament's inscription date against it, so row colours follow the server's clock rather
     * than the device's.
     */
    String now = "";
    TournamentsAdapter tournamentAdapter;
    ListView tournamentList;
    Button helpButton;
    TextView title;
    ProgressDialog progressDialog;
    
    /**
     * Ad view most recently inflated by getView; each one is also added to listAds for release in
     * onDestroy.
     */
    private AdView listAd; 
    private ArrayList<AdView> listAds = new ArrayList<AdView>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tournaments);
    }
    
    public void initComponents(){
        super.initComponents();
        
        tournamentList = findViewById(R.id.tournamentList);
        tournamentList.setClickable(false);
        tournamentList.setItemsCanFocus(false);
        // The adapter is built over the tournaments field itself, so the response handler fills
        // that list directly and then only needs notifyDataSetChanged to redraw.
        tournamentAdapter = new TournamentsAdapter(this, R.layout.tournament_cell, tournaments);
        tournamentList.setAdapter(tournamentAdapter); 
        title = findViewById(R.id.title);
        
        // Page 0 sends no page parameter, so the first request asks for the server's default page.
        this.getTournament(0);
    }
   
    /**
     * Both callbacks cancel the dialog that getTournament opened. A status other than "OK", a
     * missing key or a wrong JSON type (the casts throw and are caught) shows a toast and leaves
     * the list as getTournament emptied it; the adapter is notified after every success callback
     * either way.
     */
    JsonHttpResponseHandler loadTournaments = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                progressDialog.cancel();
                if(response.getString("status").equals("OK")){                    
                    title.setText("Torneos");
                    
                    JSONObject data = (JSONObject) response.get("data");                    
                    JSONArray tournament_array = (JSONArray) data.get("tournaments");
                    // Stored with the list because getView parses it for every row; an unparsable
                    // value sends each row into the catch there.
                    now = (String) data.get("now");
					
                    // Cleared again so the response replaces the current rows rather than
                    // extending them.
                    tournaments.clear();
                    for (int i = 0; i < tournament_array.length(); i++) {
                        tournaments.add((JSONObject) tournament_array.get(i));
                    }
                    
                    tournamentsLoaded = true;                    
                }else{
                    Toast.makeText(TournamentsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();                    
                }                
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(TournamentsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }                        
            ((TournamentsAdapter) tournamentList.getAdapter()).notifyDataSetChanged();
        }
        // No notify here: getTournament already cleared the list and notified, so the screen stays
        // empty after a failed request.
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            progressDialog.cancel();
            Toast.makeText(TournamentsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }            
    };
    
    /**
     * Starts a load for one page. Clearing through the adapter also empties the shared tournaments
     * list, and the notify at the end redraws the list empty while the request is in flight; the
     * rows arrive later through loadTournaments.
     */
    public void getTournament(int page){
        this.tournamentAdapter.clear();
        
		// Kept in a field so that loadTournaments can close it when the response comes back.
		progressDialog = ProgressDialog.show(this, "", "Cargando", true);
		progressDialog.setCancelable(true);
        
        RequestParams params = new RequestParams();
        if (page != 0){
            params.put("page", page);   
        }
        BriscaApiClient.getInstance().get("/api/tournaments/", params, loadTournaments);
        ((TournamentsAdapter) tournamentList.getAdapter()).notifyDataSetChanged();
    }
    
    /** 
	 * Destroy variables
	 */
	@Override
	public void onDestroy(){
		// listAds holds every ad cell that getView inflated.
		for (AdView ad : listAds) {
			ad.destroy();
		}
		
		super.onDestroy();
	}   
    
    @Override
	public void setupActionBar() {	
		super.setupActionBar();
	}	

    /**
     * Keeps its own reference to the list it was given so getCount and getView can index the
     * tournaments directly.
     */
    private class TournamentsAdapter extends ArrayAdapter<JSONObject> {
        private ArrayList<JSONObject> items;

        public TournamentsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        /**
         * Adds one row for the ad slot only when there are at least three tournaments, so position
         * 3 exists. Example: 5 tournaments give 6 rows (0-2 tournaments 0-2, 3 the ad, 4-5
         * tournaments 3-4); 2 tournaments give 2 rows and no ad; an empty list gives 0.
         */
        @Override
        public int getCount(){
            if(items.size() > 0 && items.size() >= 3){
                return items.size() + 1;
            }else if(items.size() > 0){
                return items.size();
            }else{
                return 0;
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Position 3 is the ad slot; with fewer than three tournaments getCount never reaches
            // it.
            if(items.size() != 0 && position == 3){
                // A recycled view is reused only if it already holds the ad view, and then no new
                // ad request is made; a recycled tournament cell is replaced by a fresh ad cell,
                // which loads its ad once here.
                if (v == null || v.findViewById(R.id.listAdUsers) == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.ad_cell_table, null);

                    // Lookup the ad view as a resource and load a request.    
                    listAd = v.findViewById(R.id.listAdUsers);
                    listAds.add(listAd);

                    // Request for Ads
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Load ads into Banner Ads
                    listAd.loadAd(adRequest);
                }
                
            }else if(position <= items.size()){
                // Reinflates when there is no view or the recycled one is the ad cell, because the
                // text views below are looked up in tournament_cell.
                if (v == null || v.findViewById(R.id.listAdUsers) != null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.tournament_cell, null);
                }
                TextView t_name = v.findViewById(R.id.tournament_name);
                TextView t_participants = v.findViewById(R.id.tournament_participants);
                TextView t_start = v.findViewById(R.id.tournament_start); 
                TextView t_champions = v.findViewById(R.id.tournament_champions);
                TextView t_inscription = v.findViewById(R.id.tournament_inscription);
                LinearLayout cell = v.findViewById(R.id.cell);
                // Reset first, so a row that fails to parse below does not keep a recycled row's
                // colour or click target.
                cell.setBackgroundColor(Color.WHITE);                
                cell.setOnClickListener(null);

                JSONObject tournament;
                // Positions after the ad slot are shifted back by one: position 4 shows
                // items.get(3), and with 5 tournaments the last position, 5, shows items.get(4).
                if(position > 3){
                    tournament = items.get(position - 1);
                }else{
                    tournament = items.get(position);
                }

                try{
                    t_name.setText(tournament.getString("name"));
                    t_participants.setText(tournament.getString("participants"));
                    t_start.setText(transformDate(tournament.getString("start_date")));
                    t_inscription.setText(transformDate(tournament.getString("inscription_date")));

                    // Held in a final local so the click listener keeps this row's id; the
                    // listener itself is replaced each time the row is bound.
                    final String tournament_id = tournament.getString("id");

                    // A new SimpleDateFormat is made for each parse; a ParseException here ends
                    // the try after the text fields have already been filled.
                    Date now = new SimpleDateFormat(DATE_FORMAT).parse(TournamentsActivity.this.now);
                    Date inscription = new SimpleDateFormat(DATE_FORMAT).parse(tournament.getString("inscription_date"));                        

                    // getString returns the text "null" for a JSON null, so only a real champions
                    // value takes the first colour and shows the names; otherwise the colour
                    // depends on whether inscription_date is still after now.
                    if(!tournament.getString("champions").equals("null")){
                        cell.setBackgroundColor(0xFFFAEBCC);
                        t_champions.setText(tournament.getString("champions"));
                    }else if(inscription.after(now)){                            
                        t_champions.setText("");

                        cell.setBackgroundColor(0xFFBCE8F1);
                    }else{
                        t_champions.setText("");
                        
                        cell.setBackgroundColor(0xFFD6E9C6);
                    }

                    cell.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {  
                            Intent intent = new Intent(TournamentsActivity.this, TournamentActivity.class);
                            intent.putExtra("tournament_id", tournament_id);
                            startActivity(intent);
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();      
                    Toast.makeText(TournamentsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
                }
            }
            
            return v;
        }
    }
}
