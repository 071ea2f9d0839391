/*
 * Shows a live list of four-seat game rooms, lets the user take an empty seat, chat in a shared
 * room, and earn coins by watching a rewarded ad. Room data arrives in two ways: a repeating HTTP
 * poll (mStatusChecker → reloadRooms → loadRooms) replaces whole room objects, and a WebSocket
 * pushes seat-only updates and chat lines. Both paths edit the shared rooms list in place and then
 * notify RoomsAdapter, which draws each room from that list. A server reply or socket message
 * saying the user is already playing stops the poll and opens PlayActivity; a pending tournament
 * game opens the tournament waiting screen instead. Seat joins, chat sends, coin rewards and promo
 * updates are one-shot GET calls, each answered by its own response handler field.
 */
package es.ixvibex.brisca.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;
import es.ixvibex.brisca.network.BriscaApiClient;
import es.ixvibex.brisca.network.BriscaResponseHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is shared between the UI thread, the polling Handler and the socket callbacks,
 * which touch views only through runOnUiThread.
 */
public class RoomsActivity extends BriscaActivity {

    EditText chatText;
    TextView coins;
    Button helpButton;
    private AdView listAd;

    private Handler mHandler;
    /**
     * Delay in milliseconds between room polls; it starts at 5 s and switches to 60 s after the
     * first socket seat update is applied.
     */
    private int mInterval = 5000;

    /**
     * Holds the rewarded ad only while one is loaded and unshown; it is null after a load failure,
     * a show failure or a dismissal, and createCoinsNeededDialog checks for null before showing
     * it.
     */
    private RewardedAd mRewardedVideoAd;


    /**
     * Created by update_promo and cancelled by update_promo_response on success and on failure.
     */
    ProgressDialog progressDialog;


    private WebSocketClient mWebSocketClient;

    Button sendButton;

    /**
     * The same list object is handed to RoomsAdapter, so edits made here by index show up after
     * notifyDataSetChanged with no copying; its index i matches room id i + 1 in join requests.
     */
    ArrayList<JSONObject> rooms =  new ArrayList<>();
    RoomsAdapter roomAdapter;

    ListView roomList;

    /**
     * Stays false through the first poll that fills an empty list, which lets that first reply
     * trigger the auto-scroll; any later poll or socket seat update sets it to true.
     */
    Boolean roomsLoaded = false;

    private TextView mlaunchCount;

    /**
     * AdView for showing a banner ad.
     */
    private AdView adView;

    /**
     * Stored from every successful room load.
     */
    String partner = "";

    /**
     * Compared against the space-separated player ids in socket start messages to decide whether
     * this user's game has begun.
     */
    String user_id = "";

    int promo_remaining = 0;

    String userName = "";

    /**
     * Default bounds for the star rating; each successful room load replaces them with the
     * server's max_p and min_p.
     */
    private int max_p = 1700;
    private int min_p = 1100;

    /**
     * Only reports problems: a non-OK status or an unreadable reply shows a toast, and success
     * does nothing visible.
     */
    JsonHttpResponseHandler message_response = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                if (!response.getString("status").equals("OK")) {
                    Toast.makeText(RoomsActivity.this, "Error al enviar mensaje", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On OK, the server's coin total is saved to AppPreferences first and the label is then read
     * back from there, so the saved and shown values agree.
     */
    JsonHttpResponseHandler reward_response = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                if (!response.getString("status").equals("OK")) {
                    Toast.makeText(RoomsActivity.this, "Error al cargar monedas", Toast.LENGTH_LONG).show();
                } else {

                    AppPreferences.getInstance(getApplicationContext()).setCoins(response.getInt("coins"));
                    coins.setText(String.valueOf(AppPreferences.getInstance(getApplicationContext()).getCoins()) + " monedas");

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Each run polls the rooms unless the activity is finishing, then queues itself again after
     * mInterval, so one chain keeps running until stopRepeatingTask removes the queued post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isFinishing()) {
                    reloadRooms();
                }
            } finally {
                // 100% guarantee that this always happens, even if an exception
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Asks whether the user has a tournament game; a non-OK status means none and is ignored on
     * purpose.
     */
    JsonHttpResponseHandler tournamentGameResponse = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                if (!response.getString("status").equals("OK")) {
                    //mostrar nada
                } else {
                    // Polling stops before leaving this screen, so the room list is not reloaded
                    // in the background while the tournament screen is shown.
                    stopRepeatingTask();
                    JSONObject data = (JSONObject) response.get("data");
                    JSONObject tournament = (JSONObject) data.get("tournament");
                    String rounds = data.getString("rounds");
                    String gameId = data.getString("game_id");
                    String registered = getString(R.string.registered) + ": " + tournament.getString("registered");
                    String participants = getString(R.string.participants) + ": " + tournament.getString("participants");
                    String tournamentDate = getString(R.string.start_date) + ": " + transformDate(tournament.getString("start_date"));
                    String tournamentInscription = getString(R.string.deadline) + ": " + transformDate(tournament.getString("inscription_date"));
                    String tournamentName = tournament.getString("name");
                    String tournamentHour = getString(R.string.schedule) + ": " + transformDate(tournament.getString("hour")) + " - 23:30";
                    // Round-tripping through Integer.parseInt drops leading zeros (for example
                    // "05" becomes "5"), and a value that is not an integer throws and is reported
                    // through the catch below.
                    String tournamentMatches = getString(R.string.points_per_game) + ": " + String.valueOf(Integer.parseInt(tournament.getString("points")));

                    Intent intent = new Intent(RoomsActivity.this, WaitingTournamentGameActivity.class);
                    intent.putExtra("tournament_start",tournamentDate);
                    intent.putExtra("rounds",rounds);
                    intent.putExtra("game_id",gameId);
                    intent.putExtra("tournament_registered",registered);
                    intent.putExtra("tournament_participants",participants);
                    intent.putExtra("tournament_name",tournamentName);
                    intent.putExtra("tournament_inscription",tournamentInscription);
                    intent.putExtra("tournament_hours",tournamentHour);
                    intent.putExtra("tournament_matches",tournamentMatches);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Merges a room-list reply into rooms, or leaves the screen if the server says the user is
     * already in a game.
     */
    JsonHttpResponseHandler loadRooms = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                if (!response.getString("status").equals("OK")) {
                    Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
                } else {
                    // A true playing flag means the user is already seated in a running game, so
                    // the poll stops and the game screen opens in place of the list.
                    if (response.getBoolean("playing")) {
                        stopRepeatingTask();
                        Intent goback = new Intent(RoomsActivity.this, PlayActivity.class);
                        startActivity(goback);
                    } else {
                        JSONArray data = (JSONArray) response.get("data");
                        partner = response.getString("partner");
                        user_id = response.getString("user_id");

                        max_p = response.getInt("max_p");
                        min_p = response.getInt("min_p");

                        // When rooms already has entries, each one is replaced by position and
                        // extra rooms are added after them; entries beyond the length of the new
                        // data are kept as they were.
                        if (rooms.size() != 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject room = (JSONObject) data.get(i);
                                // Rooms that are new since the last load are added at the end.
                                if (i < rooms.size()) {
                                    rooms.set(i, room);
                                } else {
                                    rooms.add(room);
                                }
                            }
                            roomsLoaded = true;

                        } else {
                            // First fill of an empty list; roomsLoaded is left false so the scroll
                            // below runs once.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject room = (JSONObject) data.get(i);
                                rooms.add(i, room);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

            }

            ((RoomsAdapter)roomList.getAdapter()).notifyDataSetChanged();

            // For the first few launches, the first load scrolls the list toward its middle over
            // 2000 ms; for example, 10 rooms gives position 10/2-1 = 4.
            if (!roomsLoaded && AppPreferences.getInstance(getApplicationContext()).getLaunchCount() < 4) {
                roomList.smoothScrollToPositionFromTop(roomList.getAdapter().getCount()/2-1, 0, 2000);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reply to a seat join: an error mentioning "monedas" opens the offer to earn coins with an
     * ad, any other error is shown as a toast, and success reloads the rooms at once so the taken
     * seat appears.
     */
    JsonHttpResponseHandler joinRoomHandler = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                if (!response.getString("status").equals("OK")) {
                    if (response.getString("error_message").contains("monedas")) {
                        AlertDialog noCoins = createCoinsNeededDialog(
                                getString(R.string.no_coins_title),
                                getString(R.string.no_coins_message));
                        noCoins.show();

                    } else {
                        Toast.makeText(RoomsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    reloadRooms();
                    Toast.makeText(RoomsActivity.this, getString(R.string.please_wait), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Cancels the progress dialog first so it is gone whatever the reply says; on success only a
     * log line is written.
     */
    JsonHttpResponseHandler update_promo_response = new BriscaResponseHandler() {

        @Override
        public void onSuccess(int status_code, Header[] headers, JSONObject response) {
            try {
                progressDialog.cancel();

                if (!response.getString("status").equals("OK")) {

                    Toast.makeText(RoomsActivity.this, "No se ha podido activar la promoción.", Toast.LENGTH_LONG).show();

                } else {

                    Log.d("DEBUG","");

                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
            progressDialog.cancel();
            Toast.makeText(RoomsActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Wires the views, loads a rewarded ad, attaches the adapter to the shared rooms list and
     * starts the poll.
     */
    @Override
    protected void onCreate(Bundle b) {

        super.onCreate(b);
        setContentView(R.layout.rooms);

        sendButton = findViewById(R.id.sendButton);

        chatText = findViewById(R.id.sendText);

        roomList = findViewById(R.id.roomList);

        coins = findViewById(R.id.coins);

        helpButton = findViewById(R.id.helpButton);


        // This single request object is reused by the reload inside onAdDismissedFullScreenContent
        // below.
        AdRequest adRequest = new AdRequest.Builder().build();

        // The coin label is first filled from the locally stored count, before any server reply.
        coins.setText(String.valueOf(AppPreferences.getInstance(getApplicationContext()).getCoins())+ " " + getString(R.string.coins));

        RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d("brisca GCM", loadAdError.toString());
                        mRewardedVideoAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedVideoAd = rewardedAd;
                        // Kept so the reload after a dismissal can pass this same callback, which
                        // attaches the full-screen callbacks again to each new ad.
                        final RewardedAdLoadCallback loadCallback = this;
                        Log.d("brisca GCM", "Ad was loaded.");
                        mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                Log.d("brisca GCM", "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Set the ad reference to null so you don't show the ad a second time.
                                Log.d("brisca GCM", "Ad dismissed fullscreen content.");
                                mRewardedVideoAd = null;
                                // A fresh ad, so that the next time the coins run out there is one to show.
                                RewardedAd.load(RoomsActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, loadCallback);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.e("brisca GCM", "Ad failed to show fullscreen content.");
                                // Unlike a dismissal, a failed show does not load a new ad, so the
                                // coin offer reports "not possible" until a later load succeeds.
                                mRewardedVideoAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                Log.d("brisca GCM", "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("brisca GCM", "Ad showed fullscreen content.");
                            }
                        });
                    }
                });

        // Rows are not clickable as a whole; taking a seat works only through the per-seat buttons
        // set up in getView.
        roomList.setClickable(false);
        roomList.setItemsCanFocus(false);

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(RoomsActivity.this)
                        .setTitle(R.string.briscas)
                        .setMessage(R.string.rooms_help)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        // The count is incremented before anything reads it, so the first launch already counts as
        // 1 when loadRooms compares it with 4.
        AppPreferences.getInstance(getApplicationContext()).incrementLaunchCount();

        showRateAppDialogIfNeeded();


        roomAdapter = new RoomsAdapter(this,R.layout.team_cell,rooms);

        roomList.setAdapter(roomAdapter);


        // Must exist before startRepeatingTask, because the first run of mStatusChecker posts
        // through it.
        mHandler = new Handler();


        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendMessage();
            }

        });

        // Runs one poll at once on the UI thread and queues the next one.
        startRepeatingTask();

        // Roughly one create in five shows the share dialog, based on Math.random().
        showShareAppDialogIfNeeded();

    }

    /**
     * Sends the typed chat text to the server; the text reaches other users through the socket,
     * which appends incoming lines to the chat view.
     */
    public void sendMessage() {

        RequestParams params = new RequestParams();
        // Appending "" turns the field's Editable into a plain String.
        params.put("message",chatText.getText() + "");

        // The field is cleared before the request completes, so a failed send leaves the text lost
        // and only a toast shown.
        chatText.setText("");
        BriscaApiClient.getInstance().get("/send_message/", params, message_response);
    }

    /**
     * Loads the banner, opens the socket once, checks for a tournament game and restarts the poll.
     */
    @Override
    public void initComponents() {

        super.initComponents();

        adView = this.findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // The null check keeps later calls from opening a second socket.
        if (mWebSocketClient == null) {
            connectWebSocket();
        }

        RequestParams params = new RequestParams();

        BriscaApiClient.getInstance().get("/api/is_there_tournament_game/", params, tournamentGameResponse);

        // Removing the queued post before starting again keeps exactly one poll chain; calling
        // startRepeatingTask alone would add a second chain next to the first.
        stopRepeatingTask();
        startRepeatingTask();



    }

    /**
     * Runs the checker directly, so the first poll is immediate and later ones follow every
     * mInterval ms.
     */
    void startRepeatingTask()
    {
        mStatusChecker.run();
    }

    /**
     * Removes only the queued next run; a run already in progress still finishes and re-queues
     * itself in its finally block.
     */
    void stopRepeatingTask()
    {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Starts an asynchronous load; the notify here redraws the current data at once, and loadRooms
     * notifies again once the reply has been merged.
     */
    public void reloadRooms() {

        RequestParams params = new RequestParams();
        BriscaApiClient.getInstance().get("/api/get_user_rooms_new/", params, loadRooms);
        RoomsAdapter adapter = (RoomsAdapter)roomList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    private void showRateAppDialogIfNeeded() {
        AppPreferences.getInstance(getApplicationContext()).getAppRate();
        AppPreferences.getInstance(getApplicationContext()).getLaunchCount();
    }

    /**
     * Draws one room per row with four seats, each showing either a player (name and star rating)
     * or a join button.
     */
    private class RoomsAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> items;

        public RoomsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Both branches return the size of the shared list, which is 0 when the list is empty.
         */
        @Override
        public int getCount() {
            if (items.size()>0) {
                return items.size();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Rows are reused by the ListView, so every field below is reset before the room's
            // data is applied.
            if (position <= items.size()) {

                // A recycled row that contains listAdRooms has a different layout, so a fresh
                // room_cell is inflated in its place.
                if (v == null || v.findViewById(R.id.listAdRooms) != null) {

                    LayoutInflater vi = (LayoutInflater) RoomsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.room_cell, parent, false);

                }

                // Captured for the click listeners; list position 0 sends room_id 1, position 1
                // sends room_id 2, and so on.
                final int finalPos = position;

                TextView user1 = v.findViewById(R.id.user_1);
                TextView user2 = v.findViewById(R.id.user_2);
                TextView user3 = v.findViewById(R.id.user_3);
                TextView user4 = v.findViewById(R.id.user_4);

                TextView roomName = v.findViewById(R.id.room_name);

                RatingBar ratingBar1 = v.findViewById(R.id.ratingBar1);
                RatingBar ratingBar2 = v.findViewById(R.id.ratingBar2);
                RatingBar ratingBar3 = v.findViewById(R.id.ratingBar3);
                RatingBar ratingBar4 = v.findViewById(R.id.ratingBar4);

                LinearLayout user1_container = v.findViewById(R.id.user_1_container);
                LinearLayout user2_container = v.findViewById(R.id.user_2_container);
                LinearLayout user3_container = v.findViewById(R.id.user_3_container);
                LinearLayout user4_container = v.findViewById(R.id.user_4_container);

                user1.setText("");
                user2.setText("");
                user3.setText("");
                user4.setText("");

                user1_container.setVisibility(View.VISIBLE);
                user2_container.setVisibility(View.VISIBLE);
                user3_container.setVisibility(View.VISIBLE);
                user4_container.setVisibility(View.VISIBLE);

                final Button button = v.findViewById(R.id.button1);
                button.setVisibility(View.GONE);

                // Marks which of the four seats the server reported as taken; seats still false
                // afterwards get a join button.
                boolean seats[] = {false, false, false, false};

                final JSONObject room = items.get(position);
                // Each button sends the same join request for this row's room with its own seat
                // number, 1 to 4; the server reply is handled by joinRoomHandler.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        RequestParams params = new RequestParams();
                        params.put("room_id", finalPos + 1);
                        params.put("position", 1);

                        BriscaApiClient.getInstance().get("/api/join/", params, joinRoomHandler);

                    }
                });
                final Button button2 = v.findViewById(R.id.button2);
                button2.setVisibility(View.GONE);

                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        RequestParams params = new RequestParams();
                        params.put("room_id", finalPos + 1);
                        params.put("position", 2);

                        BriscaApiClient.getInstance().get("/api/join/", params, joinRoomHandler);
                    }
                });
                final Button button3 = v.findViewById(R.id.button3);
                button3.setVisibility(View.GONE);
                button3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        RequestParams params = new RequestParams();
                        params.put("room_id", finalPos + 1);
                        params.put("position", 3);

                        BriscaApiClient.getInstance().get("/api/join/", params, joinRoomHandler);
                    }
                });
                final Button button4 = v.findViewById(R.id.button4);
                button4.setVisibility(View.GONE);
                button4.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        RequestParams params = new RequestParams();
                        params.put("room_id", finalPos + 1);
                        params.put("position", 4);

                        BriscaApiClient.getInstance().get("/api/join/", params, joinRoomHandler);
                    }
                });

                try {
                    roomName.setText(room.getString("name"));
                    JSONArray users = (JSONArray) room.get("users");

                    // A user whose position is 1, 2 or 3 fills that seat; any other position value
                    // falls through to seat 4.
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = (JSONObject) users.get(i);
                        int position_user = user.getInt("position");

                        // Scale the player's points between min_p and max_p onto five stars
                        float percentage = (float) (5.0 * ((user.getDouble("p") - min_p) / (max_p - min_p)));


                        if (position_user == 1) {
                            seats[0] = true;
                            user1.setText(user.getString("user_name"));
                            ratingBar1.setRating(percentage);
                        } else if (position_user == 2) {
                            seats[1] = true;
                            user2.setText(user.getString("user_name"));
                            ratingBar2.setRating(percentage);
                        } else if (position_user == 3) {
                            seats[2] = true;
                            user3.setText(user.getString("user_name"));
                            ratingBar3.setRating(percentage);
                        } else {
                            seats[3] = true;
                            user4.setText(user.getString("user_name"));
                            ratingBar4.setRating(percentage);
                        }
                    }

                    // Empty seats swap the player area for the join button; taken seats keep the
                    // player area and the button stays hidden from the reset above.
                    if (!seats[0]) {
                        button.setVisibility(View.VISIBLE);

                        user1_container.setVisibility(View.GONE);
                    }

                    if (!seats[1]) {
                        button2.setVisibility(View.VISIBLE);

                        user2_container.setVisibility(View.GONE);
                    }
                    if (!seats[2]) {
                        button3.setVisibility(View.VISIBLE);

                        user3_container.setVisibility(View.GONE);
                    }
                    if (!seats[3]) {
                        button4.setVisibility(View.VISIBLE);

                        user4_container.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RoomsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
                }

            }
            return v;
        }

    }

    /**
     * Opens the shared chat socket; the same socket also carries seat updates and game-start
     * notices, which are told apart by markers in the message text.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(CustomApplication.ws_host + "brisca_global_chat?subscribe-broadcast&publish-broadcast&echo");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // With a bad URI no client is created and mWebSocketClient stays null.
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Da igual lo que venga.
            }

            @Override
            public void onMessage(final String msg) {

                // Socket callbacks arrive on the client's own thread, so all list and view work is
                // moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // A keep-alive message with nothing to show.
                        if (msg.equals("briscabeat")) {
                            return;
                        }

                        // Seat update: the part after " & " holds a JSON array with one array of
                        // users per room, written with single quotes that are changed to double
                        // quotes before parsing.
                        if (msg.contains("###<<>>###@@@#< & ")) { //Es una sala

                            String string_rooms = msg.split(" & ")[1];


                            string_rooms = string_rooms.replace("\'","\"");

                            try {
                                JSONArray data = new JSONArray(string_rooms);

                                // Seat updates only patch the users of rooms already loaded by a
                                // poll; an empty list ignores them, since names and other room
                                // fields come only from polls.
                                if (rooms.size() != 0) {
                                    // Seats of rooms not loaded yet wait for the next poll.
                                    for (int i = 0; i < Math.min(data.length(), rooms.size()); i++) {
                                        JSONObject room = rooms.get(i);
                                        JSONArray users = (JSONArray) data.get(i);
                                        room.put("users", users);
                                        rooms.set(i, room);
                                    }
                                    roomsLoaded = true;

                                    // Once the socket delivers seat data, polls drop to once a
                                    // minute; the restart puts the new delay into effect now
                                    // instead of after the 5 s wait already queued.
                                    if (mInterval != 60000){
                                        mInterval = 60000;
                                        stopRepeatingTask();
                                        startRepeatingTask();
                                    }

                                    ((RoomsAdapter) roomList.getAdapter()).notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (msg.contains("<<<>>><<<>>> & ")) {

                            String players = msg.split(" & ")[1];

                            List<String> playerList = Arrays.asList(players.split(" "));

                            if (playerList.contains(user_id)) {
                                stopRepeatingTask();
                                Intent goback = new Intent(RoomsActivity.this, PlayActivity.class);
                                startActivity(goback);
                            }
                        } else {

                            TextView chatText = findViewById(R.id.chatText);
                            chatText.setMovementMethod(new ScrollingMovementMethod());
                            chatText.setText(chatText.getText() + "\n" + msg);
                        }
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // connect() returns without waiting for the handshake; onOpen is called later on the
        // socket thread.
        mWebSocketClient.connect();

        // The Java-WebSocket library takes this timeout in seconds, so the connection is treated
        // as lost after 600 s without a reply to its pings.
        mWebSocketClient.setConnectionLostTimeout(10*60);
    }


    /**
     * Releases the banner, closes the socket and removes the queued poll, so none of them act on
     * the screen after it is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        mWebSocketClient.close();
        stopRepeatingTask();
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
    }

    /**
     * Called once per onCreate, so the odds apply to each creation of this screen.
     */
    private void showShareAppDialogIfNeeded() {
        if (Math.random() < 0.20 ) {
            createAppRatingDialog(
                    getString(R.string.share_app_title),
                    getString(R.string.share_app_message)).show();
        }
    }

    /**
     * Its positive button opens the share chooser by calling openAppInPlayStore.
     */
    private AlertDialog createAppRatingDialog(String title, String message) {
        return new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.dialog_share), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        openAppInPlayStore(RoomsActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
    }


    /**
     * Opens a share chooser with a fixed subject and link, then calls update_promo about 10 s
     * later (1000 × 10 ms); the delay is counted from when the chooser is started, not from when
     * sharing finishes.
     */
    public void openAppInPlayStore(Context context) {

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Juega a brisca Online");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.example");
        startActivity(Intent.createChooser(sendIntent, "Compartir en"));

        Log.d("DEBUG", "y ahora");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                update_promo();
            }
        }, 1000*10);

    }

    /**
     * Builds a feedback email prefilled with OS version, app version and device details, and lets
     * the user pick an email client; any failure, such as the package lookup, is only logged.
     */
    public static void openFeedback(Context context) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String emailaddress[] = {"support@app.example"};
        String emailcc = "";

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailaddress);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, emailcc);

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback de las 40");
            emailIntent
                    .putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            "\n\n----------------------------------\n "+"Device OS: Android \n "
                                    +"Device OS version: " + Build.VERSION.RELEASE +"\n "
                                    +"App Version: "+ version +"\n "
                                    +"Device Brand: " + Build.BRAND +"\n "
                                    +"Device Model: " + Build.MODEL +"\n "
                                    +"Device Manufacturer: " + Build.MANUFACTURER
                    );
            emailIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(emailIntent, "Elige un cliente de email :"));}
        catch (Exception e) {
            Log.d("OpenFeedback", e.getMessage());
        }
    }

    /**
     * Offers a rewarded ad after a join fails for lack of coins; the coins are requested only from
     * onUserEarnedReward, so closing the ad early grants nothing.
     */
    private AlertDialog createCoinsNeededDialog(String title, String message) {
        return new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        if (mRewardedVideoAd != null) {
                            mRewardedVideoAd.show(RoomsActivity.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {

                                    RequestParams params = new RequestParams();
                                    // Math.max(1, …) keeps the divisor at least 1, so a user with
                                    // 0 coins does not trigger a division by zero; with 10 coins
                                    // the sent code is 104729 % 10 = 9.
                                    params.put("code", String.valueOf(104729 % Math.max(1, AppPreferences.getInstance(getApplicationContext()).getCoins())));
                                    BriscaApiClient.getInstance().get("/api/reward_user/", params, reward_response);
                                }
                            });
                        } else {
                            Toast.makeText(RoomsActivity.this, "No ha sido posible en estos momentos", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
    }

    /**
     * Reached from the delayed share callback; the isFinishing check stops it from showing a
     * dialog on a screen that is closing.
     */
    public void update_promo() {
        if (!isFinishing()) {
            Log.d("DEBUG","activar promo");
            // Shown before the request and cancelled by update_promo_response whether the reply
            // succeeds or fails.
            progressDialog = ProgressDialog.show(this, "", "Cargando", true);
            RequestParams params = new RequestParams();
            BriscaApiClient.getInstance().get("/api/update_promo/", params, update_promo_response);
        }
    }

}
