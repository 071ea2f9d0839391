/*
 * Waits for a tournament game to start, showing its details, the minutes left and each registered
 * player's last activity. initComponents fills the detail views from Intent extras, and
 * mStatusChecker polls /has_game_started/ every 10 seconds with the game_id extra read in
 * onCreate. loadUsers stops polling and opens PlayActivity once started is no longer null; until
 * then it updates the countdown text and progress bar and merges the gameusers array into users,
 * which backs UsersAdapter. onDestroy stops the polling and dismisses the last poll's dialog.
 */
package es.ixvibex.brisca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WaitingTournamentGameActivity extends BriscaActivity{
    ProgressDialog progressDialog;
    UsersAdapter userAdapter;
    ListView userList;
    ProgressBar progressBar;
    TextView timediff_text;
    TextView tournament_name;
    TextView tournament_participants;
    TextView tournament_start;
    TextView tournament_inscription;
    TextView tournament_matches;
    TextView tournament_hours;
    TextView tournament_registered;
    
    /**
     * Delay in milliseconds before mStatusChecker runs again, counted from when the previous
     * request was sent.
     */
    private int mInterval = 10000;
    private Handler mHandler;
    
    ArrayList<JSONObject> users = new ArrayList<JSONObject>();
    Boolean usersLoaded = false;
    Button sendButton;
    
    /**
     * Sent as the game_id parameter on every poll; onCreate replaces this default with the Intent
     * extra.
     */
    String game_id = "0";
    /**
     * Minutes left as last reported by the server; drives both the countdown text and the progress
     * bar.
     */
    int timediff = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.waiting_game);
        
        userList = findViewById(R.id.userList);
        userList.setClickable(false);
        userList.setItemsCanFocus(false);
        
        game_id = getIntent().getStringExtra("game_id");
                
        userAdapter = new UsersAdapter(this, R.layout.waiting_user_cell, users);
        userList.setAdapter(userAdapter); 
        
        mHandler = new Handler();
	// mHandler is created first because the check reposts itself on it; the first request goes out
	// immediately.
	startRepeatingTask();
    }
    
    public void initComponents(){            
        super.initComponents();
        
        // Every detail view is filled once from an extra of the launching Intent; polling never
        // updates these views.
        Intent intent = getIntent();		
		progressDialog.cancel();
        
        tournament_start = findViewById(R.id.tournament_start);
        tournament_inscription = findViewById(R.id.tournament_inscription);
        tournament_participants = findViewById(R.id.tournament_participants);
        tournament_registered = findViewById(R.id.tournament_registered);
        tournament_name = findViewById(R.id.tournament_name);
        tournament_hours = findViewById(R.id.hours);
        tournament_matches = findViewById(R.id.matches);
        progressBar = findViewById(R.id.progressBar);
        timediff_text = findViewById(R.id.timediff_text);
        
        tournament_start.setText(intent.getStringExtra("tournament_start"));
        tournament_inscription.setText(intent.getStringExtra("tournament_inscription"));
        tournament_participants.setText(intent.getStringExtra("tournament_participants"));
        tournament_registered.setText(intent.getStringExtra("tournament_registered"));
        tournament_name.setText(intent.getStringExtra("tournament_name"));
        tournament_hours.setText(intent.getStringExtra("tournament_hours"));
        tournament_matches.setText(intent.getStringExtra("tournament_matches"));
        
        // Restarting removes the pending callback before running a new check, so only one chain of
        // posts stays scheduled.
        stopRepeatingTask();
        startRepeatingTask();	
    }
    
    /**
     * Calls hasGameStarted on every run, without checking whether the activity is finishing; the
     * chain ends only when stopRepeatingTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override 
        public void run() {
          try {
            hasGameStarted();  
          } finally {
            // 100% guarantee that this always happens, even if
            // your update method throws an exception
            mHandler.postDelayed(mStatusChecker, mInterval);
          }
        }
      };

      void startRepeatingTask() {
        // Runs the first check synchronously; the finally block in run() then schedules the rest.
        mStatusChecker.run(); 
      }

      void stopRepeatingTask() {
        // A request already in flight is not cancelled and still reaches loadUsers.
        mHandler.removeCallbacks(mStatusChecker);
      }
        
    /**
     * Sends one poll; the notify at the end only redraws the current list, and new data arrives
     * later in loadUsers.
     */
    public void hasGameStarted(){            
        // An earlier poll still unanswered has its dialog closed; this poll shows its own.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = ProgressDialog.show(this, "", "Cargando", true);
        progressDialog.setCancelable(true);        
        
        RequestParams params = new RequestParams();  
        params.put("game_id", game_id);
        BriscaApiClient.getInstance().get("/has_game_started/", params, loadUsers);
        ((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();        
    }
    
    @Override
    public void onDestroy(){   
        stopRepeatingTask();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        
        super.onDestroy();
    }   
    
    @Override
	public void setupActionBar() {	
		super.setupActionBar();
	}	
    
    /**
     * Binds each entry of the shared users list to a waiting_user_cell row; positions map one to
     * one, with no ad slot.
     */
    private class UsersAdapter extends ArrayAdapter<JSONObject> {        
        private ArrayList<JSONObject> items;

        public UsersAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public int getCount(){
            if(items.size() > 0){
                return items.size();
            }else{
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if(position <= items.size()){
                // A view holding listAdRooms is not a user cell, so a new one is inflated.
                if (v == null || v.findViewById(R.id.listAdRooms) != null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.waiting_user_cell, parent, false);
                }

                TextView t_name = v.findViewById(R.id.user_name);
                TextView t_active = v.findViewById(R.id.user_active);                 
                
                // Both texts are cleared before reading the JSON, so a failed read leaves the row
                // blank instead of showing a recycled row's data.
                t_name.setText("");   
                t_active.setText("");                
                              
                        
                JSONObject user = items.get(position);
                        
                try{
                    t_name.setText(user.getString("name"));
                    
                    // A briscabeat of "0" shows the inactive label; any other value is passed
                    // through transformDate and placed after the last_briscabeat label.
                    if(user.getString("briscabeat").equals("0")){
                        t_active.setText(R.string.inactive);                            
                    }else{                        
                        t_active.setText(WaitingTournamentGameActivity.this.getString(R.string.last_briscabeat) 
                            + " " 
                            + transformDate(user.getString("briscabeat")));
                    }
                }catch (Exception e) {
                    e.printStackTrace();                                                
                    
                    Toast.makeText(WaitingTournamentGameActivity.this, R.string.data_server_error, 
                        Toast.LENGTH_LONG).show();
                }
            }
            
            return v;
        }
    }
    
    /**
     * Both callbacks cancel the poll's dialog. started is read as a string, so any value other
     * than JSON null (which getString returns as "null") counts as started. Otherwise the
     * countdown, progress bar and player list are refreshed; errors show a toast, and the adapter
     * is notified after every success callback.
     */
    JsonHttpResponseHandler loadUsers = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {            
            Intent intent;            
            
            try{
                progressDialog.cancel();
                if(response.getString("status").equals("OK")){                    
                    if(!response.getString("started").equals("null")){
                        stopRepeatingTask();
                        intent = new Intent(WaitingTournamentGameActivity.this, PlayActivity.class); 
                        startActivity(intent);
                    }else{
                        JSONArray user_array = (JSONArray) response.get("gameusers");                        
                        timediff = response.getInt("timediff");                        
                        
                        timediff_text.setText(String.valueOf(timediff) + " " + WaitingTournamentGameActivity.this.getString(R.string.minutes_left));                        
                        // Each minute left takes 5 points off a full bar: timediff 4 gives 80,
                        // timediff 20 gives 0 and timediff 0 gives 100.
                        progressBar.setProgress(100 - timediff*5);
                        
                        // The first load fills the list. Later polls overwrite entries by index,
                        // append newcomers and drop the rest.
                        if(users.size() == 0){
                            for (int i = 0; i < user_array.length(); i++) {
                                users.add(i, (JSONObject) user_array.get(i));
                            }
                        }else{
                            // Entries beyond the new response's length are dropped, so players who
                            // left disappear.
                            for (int i = 0; i < user_array.length(); i++) {
                                // New players may have joined since the last poll
                                if(i < users.size()){
                                    users.set(i, (JSONObject) user_array.get(i));
                                }else{
                                    users.add(i, (JSONObject) user_array.get(i));
                                }
                            }
                            // Example: 5 stored players and a 3-entry response overwrite indices
                            // 0-2, then this loop removes index 4 and then index 3; an empty
                            // response removes every entry.
                            while (users.size() > user_array.length()) {
                                users.remove(users.size() - 1);
                            }
                            usersLoaded = true;
                        }                       
                   }
                }else{
                    Toast.makeText(WaitingTournamentGameActivity.this, R.string.data_server_error, Toast.LENGTH_LONG).show();
                }                
            }catch (Exception e) {
                e.printStackTrace();                                                
                    
                Toast.makeText(WaitingTournamentGameActivity.this, R.string.data_server_error, Toast.LENGTH_LONG).show();
            }

            ((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();           
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {            
            // Polling carries on after a failure because the next check was already posted, and
            // the list keeps its previous contents.
            progressDialog.cancel();
            
            Toast.makeText(WaitingTournamentGameActivity.this, R.string.data_server_error, Toast.LENGTH_LONG).show();
        }    
    };
}
