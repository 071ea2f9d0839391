/*
 * Polls the server every 5 seconds for the state of a waiting room and lists its players until a
 * game starts. onCreate reads room_id from the launching Intent, binds UsersAdapter to the users
 * list and starts mStatusChecker, which calls hasGameStarted and reposts itself on mHandler. Each
 * poll sends a GET to /room_status/ behind a fresh progress dialog; loadUsers either stops polling
 * and opens PlayActivity when started is true, or replaces the users list and redraws. onDestroy
 * stops the polling and dismisses the last dialog.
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
import android.widget.ListView;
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

public class WaitingGameActivity extends BriscaActivity{
    ProgressDialog progressDialog;
    UsersAdapter userAdapter;
    ListView userList;
    
    /**
     * Delay in milliseconds before mStatusChecker runs again; the wait starts once a request has
     * been sent, not when it is answered.
     */
    private int mInterval = 5000;
    private Handler mHandler;
    
    ArrayList<JSONObject> users = new ArrayList<JSONObject>();
    Boolean usersLoaded = false;
    
    /**
     * Sent as the room_id parameter on every poll; onCreate overwrites this default with the
     * Intent extra.
     */
    String room_id = "0";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.waiting_fast_game);
        
        userList = findViewById(R.id.userList);
        userList.setClickable(false);
        userList.setItemsCanFocus(false);
        
        room_id = getIntent().getStringExtra("room_id");
                
        userAdapter = new UsersAdapter(this, R.layout.waiting_user_cell, users);
        userList.setAdapter(userAdapter); 
        
        mHandler = new Handler();
	// Runs the first check straight away and schedules the next; mHandler must exist before this
	// because run() posts to it.
	startRepeatingTask();
    }
    
    /**
     * Stopping before starting drops the callback already pending, so a single chain of checks
     * keeps running and its first check fires at once.
     */
    public void initComponents(){            
        super.initComponents();
        
        getIntent();		
		progressDialog.cancel();
        stopRepeatingTask();
        startRepeatingTask();	
    }
    
    /**
     * Reposts itself after each run, so it keeps running until removeCallbacks cancels the pending
     * post. While the activity is finishing it skips the request but still reschedules.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override 
        public void run() {
          try {
            if(!WaitingGameActivity.this.isFinishing()){
                hasGameStarted();  
            }
          } finally {
            // 100% guarantee that this always happens, even if
            // your update method throws an exception
            mHandler.postDelayed(mStatusChecker, mInterval);
          }
        }
      };

      void startRepeatingTask() {
        // Calls run() directly rather than posting, so the first request is sent synchronously
        // from the caller.
        mStatusChecker.run(); 
      }

      void stopRepeatingTask() {
        // Only removes a post that is still pending; a request already sent still reaches
        // loadUsers.
        mHandler.removeCallbacks(mStatusChecker);
      }
        
    /**
     * Each poll shows its own dialog, closing one that an earlier poll left open, and the response
     * handler cancels it.
     */
    public void hasGameStarted(){            
        // An earlier poll still unanswered has its dialog closed; this poll shows its own.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = ProgressDialog.show(this, "", "Cargando", true);
        progressDialog.setCancelable(true);        
        
        RequestParams params = new RequestParams();  
        params.put("room_id", room_id);
        // The response goes to loadUsers, which cancels the dialog shown above.
        BriscaApiClient.getInstance().get("/room_status/", params, loadUsers);
        ((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();        
    }
    
    @Override
    public void onDestroy(){   
        // Polling stops before the dialog is dismissed, so no later check can open a new dialog on
        // this activity.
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
     * Shows one row per user in the shared users list, with no ad slot.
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
            
            // True for every position getCount hands out, which run from 0 to size - 1.
            if(position <= items.size()){
                // A recycled view holding listAdRooms is replaced with a fresh waiting_user_cell,
                // because the text views below are looked up there.
                if (v == null || v.findViewById(R.id.listAdRooms) != null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.waiting_user_cell, parent, false);
                }

                TextView t_name = v.findViewById(R.id.user_name);
                TextView t_active = v.findViewById(R.id.user_active);                 
                
                // Blanked first so a failure reading "name" does not leave a recycled row's name
                // on screen.
                t_name.setText("");                         
                        
                JSONObject user = items.get(position);
                        
                try{
                    t_name.setText(user.getString("name"));
                    
                    // A points value of "0" shows the inactive label instead of the number; any
                    // other value is shown as sent.
                    if(user.getString("points").equals("0")){
                        t_active.setText(R.string.inactive);                            
                    }else{
                        t_active.setText(user.getString("points"));
                    }
                    
                }catch (Exception e) {
                    e.printStackTrace();                                                
                    
                    Toast.makeText(WaitingGameActivity.this, 
                        WaitingGameActivity.this.getString(R.string.data_server_error), 
                        Toast.LENGTH_LONG).show();
                }
            }
            
            return v;
        }
    }
    
    /**
     * Both callbacks cancel the current poll's dialog. With status "OK" and started true, polling
     * stops and PlayActivity opens; otherwise the users array replaces the list. A missing key or
     * wrong cast shows the server-error toast, and the adapter is notified after every success
     * callback.
     */
    JsonHttpResponseHandler loadUsers = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {            
            Intent intent;            
            
            try{
                progressDialog.cancel();
                if(response.getString("status").equals("OK")){                    
                    // getBoolean throws if started is absent, which sends the response to the
                    // catch below.
                    if(response.getBoolean("started")){
                        stopRepeatingTask();
                        intent = new Intent(WaitingGameActivity.this, PlayActivity.class); 
                        startActivity(intent);
                    }else{
                        JSONArray user_array = (JSONArray) response.get("users");                        

                        // Each response fully replaces the list: after the clear, the add loop
                        // rebuilds it in response order.
                        users.clear();
                        if(users.size() == 0){
                            for (int i = 0; i < user_array.length(); i++) {
                                users.add(i, (JSONObject) user_array.get(i));
                            }
                        }else{
                            for (int i = 0; i < user_array.length(); i++) {
                                users.set(i, (JSONObject) user_array.get(i));
                            }
                            usersLoaded = true;
                        }
                   }
                }else{
                    Toast.makeText(WaitingGameActivity.this, 
                        WaitingGameActivity.this.getString(R.string.data_server_error), 
                        Toast.LENGTH_LONG).show();
                }                
            }catch (Exception e) {
                e.printStackTrace();                                                
                    
                Toast.makeText(WaitingGameActivity.this, 
                    WaitingGameActivity.this.getString(R.string.data_server_error), 
                    Toast.LENGTH_LONG).show();
            }

            ((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();           
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {            
            // The list keeps its last contents on failure, and polling goes on because
            // mStatusChecker has already reposted itself.
            progressDialog.cancel();
            
            Toast.makeText(WaitingGameActivity.this, 
                WaitingGameActivity.this.getString(R.string.data_server_error), 
                Toast.LENGTH_LONG).show();
        }    
    };
}
