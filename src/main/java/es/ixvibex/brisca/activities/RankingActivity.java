/*
 * Shows a paged leaderboard fetched from the server and, after a won game, asks the Play review
 * API for an in-app review. initComponents wires up the list, the help dialog and the page
 * buttons, then calls getRanking. getRanking clears the rows, shows a blocking progress dialog and
 * sends a GET whose reply goes to loadRanking. loadRanking stores the page numbers the server
 * reports, enables prev and next for that page and refills the users list that UsersAdapter
 * renders. The adapter inserts one ad cell at row 8 and keeps each AdView it creates so that
 * onDestroy can destroy it.
 */
package es.ixvibex.brisca.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends BriscaActivity {
	Spinner spinner1;
	ListView userList;
	Button helpButton;
	UsersAdapter userAdapter;
	/**
	 * UsersAdapter uses this same list as its data. getRanking empties it through the adapter and
	 * loadRanking refills it in place, so the adapter is never given a new list.
	 */
	ArrayList<JSONObject> users = new ArrayList<JSONObject>();
	ReviewInfo reviewInfo;
	ReviewManager manager;
	Boolean usersLoaded = false;
	private AdView listAd;
	/**
	 * Each ad cell the adapter inflates is added here so that onDestroy can release it.
	 */
	private ArrayList<AdView> listAds = new ArrayList<AdView>();
	/**
	 * Rows per server page. It is used only to turn a row index into an absolute rank.
	 */
	int resultsPerPage = 50;
	/**
	 * Stays zero until the first reply arrives. For zero, getRanking sends no page parameter, so
	 * the server picks the page, and the page number it reports then replaces this value.
	 */
	int pageNumber = 0;
	int pageNumberCouple = 0;
	int totalPages = 0;
	int totalPagesCouple = 0;
	/**
	 * Name the last reply reported as the current user. Rows with this name get a highlighted
	 * background.
	 */
	String userName = "";
	ProgressDialog progressDialog;

	Button nextButton, prevButton;
	TextView title;
	int promo_remaining = 0;
	int per = 0;
	String selection = "ind";
	boolean user_has_won = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ranking);
		try {
			// getExtras returns null when the activity is started without extras. The catch then
			// leaves user_has_won false.
			user_has_won = getIntent().getExtras().getBoolean("user_has_won");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void initComponents() {
		super.initComponents();

		userList = findViewById(R.id.userList);
		userList.setClickable(false);
		userList.setItemsCanFocus(false);
		userAdapter = new UsersAdapter(this, R.layout.team_cell, users);
		userList.setAdapter(userAdapter);

		title = findViewById(R.id.title);
		prevButton = findViewById(R.id.prev);
		nextButton = findViewById(R.id.next);

		helpButton = findViewById(R.id.helpButton);

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(RankingActivity.this)
						.setTitle(R.string.rankings_question)
						.setMessage(R.string.rankings_explanation)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create().show();
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selection.equals("ind")) {
					// The counter moves before the request is sent. The reply's own page number
					// then overwrites it in loadRanking.
					pageNumber = pageNumber-1;
					getRanking(pageNumber, "ind");
				}
				else {
					pageNumberCouple = pageNumberCouple-1;
					getRanking(pageNumberCouple, "couple");
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selection.equals("ind")) {
					pageNumber = pageNumber+1;
					getRanking(pageNumber, "ind");
				}
				else {
					pageNumberCouple = pageNumberCouple+1;
					getRanking(pageNumberCouple, "couple");
				}
			}
		});
		// Loads the first page and asks for a review only while no review info is held.
		if (this.reviewInfo == null) {
			getRanking(pageNumber, "ind");
			Log.d("DEBUG","USER_HAS_WON "+String.valueOf(user_has_won));
			if (user_has_won){
				this.manager = ReviewManagerFactory.create(this);
				// The review request completes asynchronously. launchRating needs both manager and
				// reviewInfo, so it is called only after a successful completion.
				manager.requestReviewFlow().addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						this.reviewInfo = task.getResult();
						launchRating();
						Log.d("DEBUG","launch rating");
					}
					else {
						Log.d("DEBUG","ERROR SHOWING REVIEW");
					}
				});
			}
		}
	}
	public void getRanking(int number, String type){
		Log.d("DEBUG", "ENTRO EN CARTA" + type);
		// Clearing through the adapter empties the shared users list, so the old page disappears
		// while the new one loads.
		userAdapter.clear();
		// loadRanking cancels this dialog in both its success and failure callbacks.
		progressDialog = ProgressDialog.show(RankingActivity.this, "", "Cargando", true);
		RequestParams params = new RequestParams();
		// A page number of zero sends no page parameter at all, which leaves the choice of page to
		// the server.
		if (number != 0)
			params.put("page", number);
		// "ind" uses /api/ranking/ and any other type uses /api/ranking_multi/. Both replies are
		// parsed by loadRanking.
		if (type.equals("ind"))
			BriscaApiClient.getInstance().get("/api/ranking/", params, loadRanking);
		else
			BriscaApiClient.getInstance().get("/api/ranking_multi/", params, loadRanking);
		((UsersAdapter)userList.getAdapter()).notifyDataSetChanged();
	}

	JsonHttpResponseHandler loadRanking = new BriscaResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				progressDialog.cancel();
				// A status other than OK, or any missing or mistyped field, ends in the same
				// generic server-error toast.
				if (response.getString("status").equals("OK")){
					if (selection == "ind") {
						pageNumber = response.getInt("number");
						totalPages = response.getInt("num_pages");
						promo_remaining = Integer.parseInt(response.getString("promo_remaining"));
					}
					else {
						pageNumberCouple = response.getInt("number");
						totalPagesCouple = response.getInt("num_pages");
					}

					int page = response.getInt("number");
					int num_pages = response.getInt("num_pages");
					userName = response.getString("user");
					title.setText("Página "+String.valueOf(page)+" de "+String.valueOf(num_pages));
					// Button states by page: page 1 of 1 disables both, page 1 of 5 enables only
					// next, page 5 of 5 enables only prev, and page 3 of 5 enables both.
					if (page == 1) {
						prevButton.setEnabled(false);
						nextButton.setEnabled(page != num_pages);
					}
					else if (page == num_pages) {
						nextButton.setEnabled(false);
						prevButton.setEnabled(true);
					}
					else {
						prevButton.setEnabled(true);
						nextButton.setEnabled(true);
					}
					JSONArray user_array = (JSONArray) response.get("user_data");
					// The list is refilled in place rather than replaced, because the adapter
					// holds a reference to this same ArrayList.
					users.clear();
					for (int i = 0; i < user_array.length(); i++) {
						users.add((JSONObject) user_array.get(i));
					}
					usersLoaded = true;
				}
				else
					Toast.makeText(RankingActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RankingActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
			}
			((UsersAdapter)userList.getAdapter()).notifyDataSetChanged();

		}

		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
			progressDialog.cancel();
			Toast.makeText(RankingActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onDestroy(){
		// Releases each AdView the adapter inflated before the activity goes away.
		for (AdView ad : this.listAds)
			ad.destroy();
		super.onDestroy();
	}

	JsonHttpResponseHandler joinRoomHandler = new BriscaResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			progressDialog.cancel();
			try {
				if (response.getString("status").equals("OK"))
				{
				}
				else {
					Toast.makeText(RankingActivity.this, "No puedes cantar", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RankingActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
			}

		}


		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			progressDialog.cancel();
			Toast.makeText(RankingActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Renders the users list as ranking rows. When a page has eight or more users, it adds one
	 * extra ad row at position 8.
	 */
	private class UsersAdapter extends ArrayAdapter<JSONObject> {
		private ArrayList<JSONObject> items;

		public UsersAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			// With 50 users this gives 51 rows, ad included. With 5 users it gives 5 rows, and an
			// empty list gives none.
			if (items.size() > 0) {
				if (items.size() >= 8) {
					return items.size()+1;
				}
				else
					return items.size();
			}
			else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (items.size() != 0) {
				// Position 8 exists only when getCount added the extra row, that is, when there
				// are eight or more users.
				if (position == 8) { // Mostrar ADMOB
					// A recycled view is reused only if it is already an ad cell. Otherwise a new
					// ad cell is inflated and its ad is requested.
					if (v != null && v.findViewById(R.id.listAdUsers) != null) {
					} else {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.ad_cell_table, null);

						listAd = v.findViewById(R.id.listAdUsers);
						listAds.add(listAd);
						AdRequest adRequest = new AdRequest.Builder().build();
						listAd.loadAd(adRequest);
					}
				} else if (position <= items.size()) {
					// A recycled view is reused only if it is not an ad cell, because the ad
					// layout lacks the user fields looked up below.
					if (v != null && v.findViewById(R.id.listAdUsers) == null) {
					} else {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.user_cell, null);
					}
					TextView text_pos = v.findViewById(R.id.user_pos);
					TextView text_played = v.findViewById(R.id.user_played);
					TextView text_won = v.findViewById(R.id.user_won);
					TextView text_per = v.findViewById(R.id.user_percentage);
					TextView text_points = v.findViewById(R.id.user_points);
					TextView text_name = v.findViewById(R.id.user_name);
					LinearLayout cell = v.findViewById(R.id.cell);
					// The background is reset first because a recycled view may still carry the
					// highlight from another row.
					cell.setBackgroundColor(Color.WHITE);
					JSONObject user = null;
					// With 50 users, row 9 shows item 8 and the last row, 50, shows item 49.
					if (position > 8) {
						// Rows after the ad cell are shifted by one
						position = position - 1;
						user = this.items.get(position);
					} else {
						user = this.items.get(position);
					}
					try {
						if (selection == "ind") {
							// Absolute rank is the row index plus one plus the rows of earlier
							// pages. For example, position 0 on page 2 gives 0 + 1 + 50 = 51.
							text_pos.setText(String.valueOf(position + 1 + ((pageNumber - 1) * resultsPerPage)));
						}
						else
							text_pos.setText(String.valueOf(position + 1 + ((pageNumberCouple - 1) * resultsPerPage)));
						text_name.setText(user.getString("name"));
						text_points.setText(String.format("%.2f",user.getDouble("points")));
						text_played.setText(user.getString("coins"));
						text_won.setText(user.getString("played"));
						text_per.setText(String.format("%.2f",user.getDouble("per")));

						// Matches the row's display name against userName from the last reply.
						if (user.getString("name").equals(userName)){
							cell.setBackgroundColor(0xffdff0d8);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(RankingActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
					}
				}
			}
			return v;
		}
	}
	@Override
	public void setupActionBar() {
		super.setupActionBar();
	}
	private void launchRating() {

		// Relies on manager and reviewInfo set by the successful request in initComponents. The
		// completion listener only logs.
		Task<Void> flow = manager.launchReviewFlow(RankingActivity.this, this.reviewInfo);
		flow.addOnCompleteListener(task -> {
			// The flow has finished.
			Log.d("DEBUG","task completed");
		});
	}

}
