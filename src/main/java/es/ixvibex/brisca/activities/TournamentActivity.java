/*
 * Shows one tournament's details and lets the user join it, view the registered players, or open
 * the draw. onCreate reads the tournament id from the launching Intent. initComponents binds the
 * views, attaches the three button listeners and starts the first request to "/api/tournament/".
 * Each request opens a cancellable "Cargando" progress dialog, and its JSON handler closes the
 * dialog and then fills the text views or shows a toast. The progressDialog field is shared
 * between the load and join requests, so each handler cancels whichever dialog was opened last.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class TournamentActivity extends BriscaActivity{

  TextView tournament_duration;
  TextView tournament_participants;
  TextView tournament_registered;
  TextView tournament_start;
  TextView tournament_inscription;
  TextView tournament_name;
  TextView tournament_matches;
  TextView tournament_hours;
  TextView tournament_champions;

  TextView title;

  Button joinTournamentButton;
  Button registeredButton;
  Button drawButton;

  /**
   * Replaced in onCreate by the Intent extra, which is null if the launcher did not supply
   * "tournament_id".
   */
  String tournament_id = "";
  /**
   * Set to true only after every field of a successful response has been parsed and shown.
   */
  Boolean tournamentLoaded = false;

  ProgressDialog progressDialog;
  private AdView listAd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.tournament);

    this.tournament_id = getIntent().getStringExtra("tournament_id");
  }

  @Override
  public void initComponents() {
    super.initComponents();
    tournament_duration = this.findViewById(R.id.tournament_duration);
    tournament_start = this.findViewById(R.id.tournament_start);
    tournament_inscription = this.findViewById(R.id.tournament_inscription);
    tournament_participants = this.findViewById(R.id.tournament_participants);
    tournament_registered = this.findViewById(R.id.tournament_registered);
    tournament_name = this.findViewById(R.id.tournament_name);
    tournament_champions = this.findViewById(R.id.tournament_champions);
    tournament_hours = this.findViewById(R.id.hours);
    tournament_matches= this.findViewById(R.id.matches);

    registeredButton = this.findViewById(R.id.registeredButton);
    joinTournamentButton = this.findViewById(R.id.joinTournamentButton);
    drawButton = this.findViewById(R.id.drawButton);

    // The draw and registered-players buttons both pass the same tournament_id on to the next
    // screen.
    drawButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(TournamentActivity.this, DrawActivity.class);
        intent.putExtra("tournament_id",tournament_id);
        TournamentActivity.this.startActivity(intent);
      }
    });

    registeredButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(TournamentActivity.this, EnrolledActivity.class);
        intent.putExtra("tournament_id",tournament_id);
        TournamentActivity.this.startActivity(intent);
      }
    });

    // Joining needs no data loaded first; the server's reply alone decides the message the user
    // sees.
    joinTournamentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        progressDialog = ProgressDialog.show(TournamentActivity.this, "", "Cargando", true);
        progressDialog.setCancelable(true);
        RequestParams params = new RequestParams();
        params.put("tournament_id",tournament_id);
        BriscaApiClient.getInstance().get("/api/join_tournament/", params, joinTournamentResponse);
      }
    });

    // Loading starts only after all views are bound, because loadTournamentInfo writes straight
    // into them.
    getTournament(tournament_id);
  }

  public void getTournament(final String tournament_id){
    progressDialog = ProgressDialog.show(TournamentActivity.this, "", "Cargando", true);
    progressDialog.setCancelable(true);
    RequestParams params = new RequestParams();
    params.put("tournament_id",tournament_id);
    BriscaApiClient.getInstance().get("/api/tournament/", params, loadTournamentInfo);
  }

  JsonHttpResponseHandler loadTournamentInfo = new JsonHttpResponseHandler(){
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      try {
        progressDialog.cancel();
        // A status other than "OK", a missing key or a wrong JSON type all end in the same "could
        // not get data" toast.
        if(response.getString("status").equals("OK")){
          JSONObject data = (JSONObject) response.get("data");
          JSONObject tournament = (JSONObject) data.get("tournament");

          tournament_duration.setText(getString(R.string.duration)+": "+data.getString("date_str"));
          tournament_participants.setText(getString(R.string.participants)+": "+tournament.getString("participants"));
          tournament_registered.setText(getString(R.string.registered)+": "+tournament.getString("registered"));
          tournament_start.setText(getString(R.string.start_date)+": "+transformDate(tournament.getString("start_date")));
          tournament_inscription.setText(getString(R.string.deadline)+": "+transformDate(tournament.getString("inscription_date")));
          tournament_name.setText(tournament.getString("name"));
          // The end time " - 23:30" is fixed text added after the transformed start hour.
          tournament_hours.setText(getString(R.string.schedule)+": "+transformDate(tournament.getString("hour"))+" - 23:30");
          // The points value goes through Integer.parseInt, so "07" is shown as "7". A non-numeric
          // value throws, and the catch below shows the error toast.
          tournament_matches.setText(getString(R.string.points_per_game)+": "+String.valueOf(Integer.parseInt(tournament.getString("points"))));
          // getString returns the text "null" for a JSON null, so the champion line is left
          // unchanged when there is no champion.
          if(!tournament.getString("champions").equals("null")){
            tournament_champions.setText(getString(R.string.champion)+": "+tournament.getString("champions"));
          }

          tournamentLoaded = true;
        } else{
          Toast.makeText(TournamentActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
        }
      } catch (Exception e){
        e.printStackTrace();
        Toast.makeText(TournamentActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
      }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
      progressDialog.cancel();
      Toast.makeText(TournamentActivity.this,"No se han podido obtener los datos del servidor.",Toast.LENGTH_LONG).show();
    }
  };
  
  JsonHttpResponseHandler joinTournamentResponse = new JsonHttpResponseHandler(){
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      try {
        progressDialog.cancel();
        if(response.getString("status").equals("OK")){
          Toast.makeText(TournamentActivity.this,R.string.tournament_success,Toast.LENGTH_LONG).show();
        } else{
          String message = "";
          // The keywords are checked in order and the first match wins. A ranking message is split
          // on commas and uses parts 1 and 2. For example, "ranking,1200,10" gives ranking_minimum
          // 1200 points_minimum 10 games. Fewer parts throw, and the catch shows
          // data_server_error.
          if(response.getString("message").contains("ranking")){
            String[] messages = response.getString("message").split(",");
            message = getString(R.string.ranking_minimum)+" "+messages[1]+" "+getString(R.string.points_minimum)+" "+messages[2]+" "+getString(R.string.games);
          } else if(response.getString("message").contains("no existe")){
            message = getString(R.string.no_tournament);
          } else if(response.getString("message").contains("dispositivos")){
            message = getString(R.string.tournament_devices);
          } else if(response.getString("message").contains("inscripc")){
            message = getString(R.string.tournament_closed_deadline);
          } else if(response.getString("message").contains("sancionado")){
            String[] messages = response.getString("message").split(",");
            // Only the second comma-separated part of the sanction message is shown after the
            // sanctioned text.
            message = getString(R.string.sanctioned)+" "+messages[1];
          } else if(response.getString("message").contains("apuntado")){
            message = getString(R.string.already_signed);
          } else if(response.getString("message").contains("registrarse")){
            message = getString(R.string.registration_required);
          }
          // If no keyword matches, message is still "", and an empty toast is shown.
          Toast.makeText(TournamentActivity.this,message,Toast.LENGTH_LONG).show();
        }
      } catch (Exception e){
        e.printStackTrace();
        Toast.makeText(TournamentActivity.this,getString(R.string.data_server_error),Toast.LENGTH_LONG).show();
      }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t){
      progressDialog.cancel();
      Toast.makeText(TournamentActivity.this,getString(R.string.data_server_error),Toast.LENGTH_LONG).show();
    }
  };

  @Override
  public void onDestroy(){
    // The ad view is released before super.onDestroy, and skipped when it was never created.
    if(listAd != null){
      listAd.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void setupActionBar() {
    // No changes beyond the BriscaActivity action bar setup.
    super.setupActionBar();

  }

}
