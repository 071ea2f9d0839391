/*
 * Shows the player's incoming partner requests and a search for other players as two lists, with
 * follow and unfollow buttons on each row. initComponents binds the views, sends a search once the
 * query has at least three characters, attaches the adapters and starts loading with getPartner.
 * Each response handler refills one of the shared lists in place and then notifies its adapter.
 * Follow and unfollow responses go through loadPartnerInfo, so every button press reloads the
 * request list and clears the search. Both adapters add an ad row at position 48, and onDestroy
 * destroys every ad collected in listAds.
 */
package es.ixvibex.brisca.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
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

public class CoupleActivity extends BriscaActivity{
	TextView user_1;
	TextView user_2;
	TextView user_points;
	TextView user_played;
	TextView user_won;
	LinearLayout requestText;
	Button break_couple;
	SearchView searchView;
	RequestsAdapter requestAdapter;
	UsersAdapter userAdapter;
	ListView requestList;
	ListView userList;
	TextView title;
	/**
	 * requests and users are the same list objects that the adapters wrap, so the handlers clear
	 * and refill them in place rather than replacing them; a new list would not reach the adapter.
	 */
	ArrayList<JSONObject> requests = new ArrayList<JSONObject>();
	ArrayList<JSONObject> propositions = new ArrayList<JSONObject>();
	ArrayList<JSONObject> users = new ArrayList<JSONObject>();
	TextView propositionText;
	boolean requestsLoaded;
	boolean propositionsLoaded;
	boolean usersLoaded;
	ListView propositionList;
	RequestsAdapter propositionAdapter;
	String tournament_id = "";
	private AdView listAd;
	/**
	 * Every AdView inflated by either adapter is added here so that onDestroy can release all of
	 * them, not only the one in listAd.
	 */
	private ArrayList<AdView> listAds = new ArrayList<AdView>();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.couple);
		
	}
	
	@Override
	public void initComponents(){
		super.initComponents();
		user_1 = findViewById(R.id.user_1);
		user_2 = findViewById(R.id.user_2);
		user_points = findViewById(R.id.user_points);
		user_played = findViewById(R.id.user_played);
		user_won = findViewById(R.id.user_won);
		requestText = findViewById(R.id.requestText);
		searchView = findViewById(R.id.searchView);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        	// Submitting only echoes the query in a toast; the search itself is already sent as
        	// the text changes.
        	public boolean onQueryTextSubmit(String query) {
        		Toast.makeText(getBaseContext(), query, Toast.LENGTH_SHORT ).show();
        		return false;
        	}

        	// A search is sent only from three characters on: "ab" sends nothing, "abc" sends one
        	// request, and each further keystroke sends another. Returning false leaves
        	// SearchView's default handling in place.
        	public boolean onQueryTextChange(String newText) {
        		if(newText.length() > 2){
        			search(newText);
        		}
        		return false;
        	}

        });
		requestList = findViewById(R.id.requestList);
		userList = findViewById(R.id.userList);
		// Both lists are made non-clickable; rows are acted on only through the buttons inside
		// each cell.
		userList.setClickable(false);
		userList.setItemsCanFocus(false);
		requestList.setClickable(false);
		requestList.setItemsCanFocus(false);
		requestAdapter = new RequestsAdapter(this,R.layout.request_cell,requests);
		requestList.setAdapter(requestAdapter);
		userAdapter = new UsersAdapter(this,R.layout.user_search_cell,users);
		userList.setAdapter(userAdapter);
		// Loads the partner requests as soon as the views exist.
		getPartner();
	}

	/**
	 * Sends no parameters; the server's reply is handled by break_response.
	 */
	public void break_couple() {
		RequestParams params = new RequestParams();
		BriscaApiClient.getInstance().get("/api/break_couple/", params, break_response);
	}
	/**
	 * On status "OK", user_1 shows the no-partner text and the other partner views are hidden. Any
	 * other status shows the server's msg. A missing field lands in the catch block and shows the
	 * generic error toast.
	 */
	JsonHttpResponseHandler break_response = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject objectResponse) {
			try {
				if (objectResponse.getString("status").equals("OK")) {
					Toast.makeText(CoupleActivity.this, objectResponse.getString("msg"), Toast.LENGTH_LONG).show();
					user_1.setText("No tienes pareja de juego");
					break_couple.setVisibility(View.GONE);
					user_2.setVisibility(View.GONE);
					user_points.setVisibility(View.GONE);
					user_played.setVisibility(View.GONE);
					user_won.setVisibility(View.GONE);
					
				} else {
					Toast.makeText(CoupleActivity.this, objectResponse.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
			Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
		}
	};


	/**
	 * The typed text is sent as "query"; loadSearchInfo fills users from the reply.
	 */
	public void search(String query){
		RequestParams params = new RequestParams();
		params.put("query",query);
		BriscaApiClient.getInstance().get("/api/search/",params, loadSearchInfo);
	}

	/**
	 * Replaces the contents of users with the "data" array. The notify call sits outside the try,
	 * so the list is redrawn even when the status is not OK; in that case it keeps its previous
	 * rows.
	 */
	JsonHttpResponseHandler loadSearchInfo = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject objectResponse) {
			try {
				if (objectResponse.getString("status").equals("OK")) {
					JSONArray  data = (JSONArray) objectResponse.get("data");
					users.clear();
					for(int i = 0; i < data.length();i++){
						users.add((JSONObject)data.get(i));
					}
					usersLoaded = true;
				}
				else {
					Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
			}
			((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Asks the server for the requests; loadPartnerInfo handles the reply, and it also handles the
	 * replies to follow and unfollow.
	 */
	public void getPartner(){
		RequestParams params = new RequestParams();
		BriscaApiClient.getInstance().get("/api/get_followed/",params, loadPartnerInfo);
	}

	/**
	 * Runs after the initial load and after every follow or unfollow. It first empties the search
	 * results and resets the search box, then rebuilds requests from "user_data". An empty array
	 * hides the list and shows requestText, leaving the old contents of requests in place.
	 */
	JsonHttpResponseHandler loadPartnerInfo = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject objectResponse) {
			try {
				users.clear();
				// The empty text is not submitted, and its length of zero stays below the
				// three-character threshold, so clearing it sends no search.
				searchView.setQuery("", false);
				searchView.setQueryHint(getString(R.string.search_hint));
				searchView.clearFocus();
				if (objectResponse.getString("status").equals("OK")) {
					JSONArray data = (JSONArray) objectResponse.get("user_data");
					if(data.length()==0){
						requestList.setVisibility(View.GONE);
						requestText.setVisibility(View.VISIBLE);
					}
					else{
						requestList.setVisibility(View.VISIBLE);
						requestText.setVisibility(View.GONE);
						requests.clear();
						for(int i = 0; i < data.length();i++){
							requests.add((JSONObject)data.get(i));
						}
						requestsLoaded = true;
					}
				}
				else {
					Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
			}
			((RequestsAdapter) requestList.getAdapter()).notifyDataSetChanged();
			((UsersAdapter) userList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
		}
	};


	/**
	 * On status "OK", shows data.success_message and calls getPartner so that the request list
	 * reflects the change; any other status shows a fixed error toast.
	 */
	JsonHttpResponseHandler requestResponse = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject objectResponse) {
			try {
				if (objectResponse.getString("status").equals("OK")) {
					JSONObject data = (JSONObject) objectResponse.get("data");
					String success_message = data.getString("success_message");
					Toast.makeText(CoupleActivity.this, success_message, Toast.LENGTH_LONG).show();
					getPartner();		
				} else {
					Toast.makeText(CoupleActivity.this, "Error en la propuesta", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, String arg2,
				Throwable arg3) {
			Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
		}
	};


	/**
	 * Draws requests rows from user_search_cell, with an ad cell at row 48; rows after the ad map
	 * to the item one before their position.
	 */
	private class RequestsAdapter extends ArrayAdapter<JSONObject> {

		private ArrayList<JSONObject> items;

		public RequestsAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			// Examples: 48 items give 48 rows with no ad, and 49 items give 50 rows, with the ad
			// at row 48 and item 48 at row 49.
			if(items.size()>0){
				// One more row for the ad at position 48 once the list reaches it
				return items.size()>48 ? items.size()+1 : items.size();
			}else{
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Row 48 holds an ad; rows after it are shifted by one
			if(items.size()!=0 && position==48){
				// A recycled view is reused here only if it is already an ad cell; otherwise a new
				// ad cell is inflated and a new ad is loaded.
				if (v == null || v.findViewById(R.id.listAdUsers)==null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.ad_cell_table, null);
					// listAd keeps only the most recently inflated ad, and both adapters write to
					// it; listAds keeps them all for onDestroy.
					listAd = v.findViewById(R.id.listAdUsers);
					listAds.add(listAd);
					AdRequest adRequest = new AdRequest.Builder().build();
					listAd.loadAd(adRequest);
				}

			}else if(position<=items.size()){
				// A recycled ad cell is never reused for a data row, because it lacks the data
				// views looked up below.
				if (v == null || v.findViewById(R.id.listAdUsers)!=null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.user_search_cell, null);
				}
				TextView user_name = v.findViewById(R.id.user_name);
				TextView user_points = v.findViewById(R.id.user_points);
				TextView user_played = v.findViewById(R.id.user_played);
				TextView user_won = v.findViewById(R.id.user_won);
				TextView acceptText = v.findViewById(R.id.acceptText);
				TextView rejectText = v.findViewById(R.id.rejectText);
				TextView request_status = v.findViewById(R.id.request_status);
				Button followButton = v.findViewById(R.id.followButton);
				Button unfollowButton = v.findViewById(R.id.unfollowButton);
				LinearLayout cell = v.findViewById(R.id.cell);
				cell.setBackgroundColor(Color.WHITE);
				JSONObject o;
				// Skips over the ad row: row 50 shows items[49], while row 47 shows items[47].
				if(position>48){
					o = items.get(position-1);
				}else{
					o = items.get(position);
				}
				try{
					user_name.setText(o.getString("name"));
					// Points are shown with one decimal, for example 12.345 as 12.3, and the
					// device's default locale picks the decimal separator.
					user_points.setText(String.format("%.1f",o.getDouble("points")));
					user_played.setText(o.getString("played"));
					user_won.setText(o.getString("won"));
					// The id is copied into a final local so that each row's click listeners send
					// the id of the user shown in that row.
					final String request_id= o.getString("id");
					followButton.setVisibility(View.VISIBLE);
					unfollowButton.setVisibility(View.VISIBLE);
					// The reply is handled by loadPartnerInfo, which rebuilds the request list and
					// clears the search.
					followButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RequestParams params = new RequestParams();
							params.put("user_id",request_id);
							BriscaApiClient.getInstance().get("/api/follow/", params,loadPartnerInfo);
						}

					});
					unfollowButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RequestParams params = new RequestParams();
							params.put("user_id",request_id);
							BriscaApiClient.getInstance().get("/api/unfollow/", params,loadPartnerInfo);
						}

					});
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(CoupleActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
				}

			}
			return v;
		}
	}
	/**
	 * Draws the search results in users with the same ad-row layout and index mapping as
	 * RequestsAdapter. It does not touch the accept, reject or status views, and it leaves the
	 * buttons' visibility as the layout sets it.
	 */
	private class UsersAdapter extends ArrayAdapter<JSONObject> {

		private ArrayList<JSONObject> items;

		public UsersAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			if(items.size()>0){
				// One more row for the ad at position 48 once the list reaches it
				return items.size()>48 ? items.size()+1 : items.size();
			}else{
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Row 48 holds an ad; rows after it are shifted by one
			if(items.size()!=0 && position==48){
				if (v == null || v.findViewById(R.id.listAdUsers)==null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.ad_cell_table, null);
					listAd = v.findViewById(R.id.listAdUsers);
					listAds.add(listAd);
					AdRequest adRequest = new AdRequest.Builder().build();
					listAd.loadAd(adRequest);
				}

			}else if(position<=items.size()){
				// As in RequestsAdapter, an ad cell is not recycled as a user row.
				if (v == null || v.findViewById(R.id.listAdUsers)!=null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.user_search_cell, null);
				}
				TextView user_name = v.findViewById(R.id.user_name);
				TextView user_points = v.findViewById(R.id.user_points);
				TextView user_played = v.findViewById(R.id.user_played);
				TextView user_won = v.findViewById(R.id.user_won);
				Button followButton = v.findViewById(R.id.followButton);
				Button unfollowButton = v.findViewById(R.id.unfollowButton);
				LinearLayout cell = v.findViewById(R.id.cell);
				cell.setBackgroundColor(Color.WHITE);
				JSONObject o;
				if(position>48){
					o = items.get(position-1);
				}else{
					o = items.get(position);
				}
				try{
					user_name.setText(o.getString("name"));
					user_points.setText(String.format("%.1f",o.getDouble("points")));
					user_played.setText(o.getString("played"));
					user_won.setText(o.getString("won"));
					final String request_id= o.getString("id");
					// Following or unfollowing from a search result also reloads through
					// loadPartnerInfo, which empties these results.
					followButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RequestParams params = new RequestParams();
							params.put("user_id",request_id);
							BriscaApiClient.getInstance().get("/api/follow/", params,loadPartnerInfo);
						}

					});
					unfollowButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RequestParams params = new RequestParams();
							params.put("user_id",request_id);
							BriscaApiClient.getInstance().get("/api/unfollow/", params,loadPartnerInfo);
						}

					});
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(CoupleActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
				}

			}
			return v;
		}
	}
	@Override
	public void onDestroy() {
		// Every ad that either list inflated is destroyed, before the activity itself is torn down.
		for (AdView ad : listAds) {
			ad.destroy();
		}
		super.onDestroy();
	}
	@Override
	public void setupActionBar() {
		// Adds nothing to BriscaActivity's action bar setup.
		super.setupActionBar();
	}
}
