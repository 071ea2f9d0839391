/*
 * Runs the client side of a four-seat card game table: it loads the game state over HTTP, keeps it
 * live through a broadcast WebSocket, and draws the hand, the four table slots, the turn clocks
 * and the score rows. At startup it times one HTTP request, uses that time to size the discard
 * clock, and then fetches /get_data/. The loadData handler stores the seat map, the key and the
 * game id, requests the user list once and opens the socket once. Socket messages are sorted by
 * marker text on the UI thread; they update the table directly or go through getSocketData, which
 * decodes the local hand and redraws via update_info. Each hand slot carries its card code in the
 * view tag, and play, discard, dimming and lookup all read that tag. A heartbeat check every 3 s
 * reconnects and reloads when the server's beats stop, and a finished game leads to
 * RankingActivity, after an interstitial ad for a qualifying player.
 */
package es.ixvibex.brisca.activities;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all game state in fields that the HTTP handlers, the socket handler and the redraw methods
 * below share; the socket handler moves its work onto the UI thread with runOnUiThread before
 * touching any of it.
 */
public class PlayActivity extends BriscaActivity {

    Button button_ranking;
    TextView arrastre;
    TextView game_status;
    TextView user_up;
    TextView user_down;
    TextView user_left;
    TextView user_right;
    /**
     * Scoreboard rows. sort_players_by_points fills them in ascending order of points, so row 1
     * holds the lowest total and row 4 the highest.
     */
    TextView u1name;
    TextView u2name;
    TextView u3name;
    TextView u4name;
    TextView u1points;
    TextView u2points;
    TextView u3points;
    TextView u4points;
    /**
     * Current-trick point labels beside each scoreboard row; a value of 0 is shown as blank text.
     */
    TextView u1crpoints;
    TextView u2crpoints;
    TextView u3crpoints;
    TextView u4crpoints;
    TextView games;
    LinearLayout final_table;
    /**
     * Final-table rows. Only the "<><><>" socket message writes them, and it makes final_table
     * visible at the same time.
     */
    TextView tu1name;
    TextView tu2name;
    TextView tu3name;
    TextView tu4name;
    TextView tu1coins;
    TextView tu2coins;
    TextView tu3coins;
    TextView tu4coins;
    TextView tu1diffElo;
    TextView tu2diffElo;
    TextView tu3diffElo;
    TextView tu4diffElo;
    TextView tu1Elo;
    TextView tu2Elo;
    TextView tu3Elo;
    TextView tu4Elo;
    TextView tu1points;
    TextView tu2points;
    TextView tu3points;
    TextView tu4points;
    /**
     * Shared message line. The broken-briscas notice, the trick-winner text, the moon text and the
     * take-rest text all land here, so a later writer overwrites an earlier one.
     */
    TextView triumph_text;
    /**
     * Per-seat countdown labels. aux_timer and the clock_* timers write the whole seconds left
     * here, and code that cancels the clocks resets the labels to empty text.
     */
    TextView user_left_timer;
    TextView user_up_timer;
    TextView user_down_timer;
    TextView user_right_timer;
    JSONObject data;
    String triumph;
    /**
     * Table slots for the four seats. An empty tag means that seat has not played in the current
     * trick; the socket handler sets the tag "c" when a card lands, and update_info resets it to
     * "" when the round changes.
     */
    ImageView up;
    ImageView left;
    ImageView right;
    ImageView down;
    /**
     * The single countdown made by createCountDownTimer. Code that cancels the clocks calls
     * aux_timer.cancel() without a null check, so it relies on onCreate having created it.
     */
    CountDownTimer aux_timer;
    /**
     * Per-seat totals and current-trick points for seats 1 to 4. loadData or getSocketData writes
     * them, and they are copied into users before each scoreboard sort.
     */
    int user_1_current_round_points;
    int user_1_points;
    int user_2_current_round_points;
    int user_2_points;
    int user_3_current_round_points;
    int user_3_points;
    int user_4_current_round_points;
    int user_4_points;
    /**
     * Both come from the local seat's user entry in loadUsers. The interstitial paths need played
     * > 5 and promo_remaining > 0, so both values stay 0 and no ad is shown until the users are
     * loaded.
     */
    int promo_remaining;
    int played;
    Boolean hasTriedLogin = false;
    int phase;
    LinearLayout triumph_container;
    /**
     * Decoding key from /get_data/. It is stored doubled, so decode_v can read key.charAt(i) for
     * encoded strings up to twice the served length.
     */
    String key;
    boolean finished = false;
    /**
     * Set by a trick-result message that has no winner text. The next loadData fades in newly
     * dealt cards, reinstalls the play listeners and then clears this flag.
     */
    boolean highlight = false;
    /**
     * Alphabet of 63 symbols (26 lower-case letters, 26 upper-case letters, 10 digits and a comma)
     * that decode_v indexes; its length is the 63 used for wrap-around.
     */
    private String dict = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,";
    /**
     * Seat number whose turn it is. It is looked up as a string key in position_places to find
     * that seat's screen side.
     */
    int turn = 0;
    /**
     * Round number from /get_data/. Round 1 puts the hand into discard-selection mode; any other
     * value puts it into play mode.
     */
    int current_round = 0;

    /**
     * Start and end times of the startup request, used only to shorten the discard clock.
     */
    long latency_start;
    long latency_end;
    int latency = 0;
    /**
     * Set on the first finished state, so update_info opens the ranking, or shows the
     * interstitial, at most once.
     */
    boolean rankingScheduled;

    /**
     * Set when the first final-table row names the stored player; it is passed to RankingActivity
     * as the "user_has_won" extra.
     */
    boolean user_has_won = false;

    private WebSocketClient mWebSocketClient;
    /**
     * Card codes of the local hand in slot order; slot n shows my_cards.get(n-1).
     */
    ArrayList<String> my_cards = new ArrayList<String>();
    /**
     * Hand from the previous loadData. It is compared with the new hand to pick which cards fade
     * in.
     */
    ArrayList<String> my_old_cards = new ArrayList<String>();
    JSONObject triumph_dict;
    String my_election = "";
    /**
     * Seat number of the local player. It is compared with the seat numbers in state messages to
     * find the local hand and the local player's own throws.
     */
    int my_position;
    /**
     * One JSON object per player, holding name, seat position, points and current_round_points;
     * sorting reorders this list in place.
     */
    ArrayList<JSONObject> users = new ArrayList<JSONObject>();
    String game;
    /**
     * Maps seat numbers, as string keys, to the screen sides "up", "down", "left" and "right"; the
     * code treats "down" as the local player.
     */
    JSONObject position_places;
    /**
     * Card codes thrown since the last round change. Element 0 is the card whose final letter the
     * local player must follow.
     */
    ArrayList<String> thrown_cards = new ArrayList<String>();
    /**
     * Fixed 11 s clocks, one per seat. onCreate builds them, and they are cancelled whenever the
     * turn display is reset.
     */
    CountDownTimer clock_up;
    CountDownTimer clock_down;
    /**
     * Discard clock for round 1. It is built once the startup latency is known, and update_info
     * starts it while round is 1.
     */
    CountDownTimer clock_down_discard;
    CountDownTimer clock_left;
    CountDownTimer clock_right;
    /**
     * Last round drawn by update_info; a different incoming round triggers the table and clock
     * reset.
     */
    int round = 0;
    /**
     * Hand slots 1 to 13. Each tag holds the slot's card code, "" for an empty slot, or the code
     * followed by ",selected" while the card is marked for discard.
     */
    ImageView card_1;
    ImageView card_2;
    ImageView card_3;
    ImageView card_4;
    ImageView card_5;
    ImageView card_6;
    ImageView card_7;
    ImageView card_8;
    ImageView card_9;
    ImageView card_10;
    ImageView card_11;
    ImageView card_12;
    ImageView card_13;
    /**
     * Target shown in the games label as the points needed for the match.
     */
    int game_points = 0;
    /**
     * Match counter from /get_data/; when it is a multiple of 4, the fade-in after a trick is
     * skipped.
     */
    int game_match = 1;
    private AdView adView;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Null until an ad loads, and set back to null if loading fails; the ad paths then skip the
     * ad.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Back never closes this screen, because super.onBackPressed() is not called. It only shows
     * the interstitial, once, for a qualifying player, and dismissing that ad opens the ranking.
     */
    @Override
    public void onBackPressed() {
        if (this.mInterstitialAd != null && !interstitialLoaded) {
            if (played > 5 && promo_remaining > 0) {
                this.mInterstitialAd.show(this);
                interstitialLoaded = true;
            }
        }

    }

    /**
     * Startup order: load the banner, time a request to /robots.txt/, start the ad load, bind the
     * views, build the clocks and start the heartbeat check. The latency handler then builds
     * clock_down_discard and requests /get_data/, whose handler opens the socket, so on the
     * startup path the game state is fetched only after the timing request finishes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);
        RequestParams params = new RequestParams();

        // Banner ad, loaded once here and destroyed in onDestroy.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Log.d("DEBUG", "GET DATA DESDE INITI COMPONENTS");
        // The start time is taken just before the request, so measure_latency_response can compute
        // the round trip in milliseconds.
        latency_start = System.currentTimeMillis();
        BriscaApiClient.getInstance().get("/robots.txt/", params, this.measure_latency_response);
        this.triumph_dict = new JSONObject();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Maps each one-letter code to its full name.
        try {
            this.triumph_dict.put("b", "bastos");
            this.triumph_dict.put("c", "copas");
            this.triumph_dict.put("o", "oros");
            this.triumph_dict.put("e", "espadas");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Load the InterstitialAd and set the adUnitId.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", // Especifica tu ID de unidad de anuncio
                adRequest, new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        PlayActivity.this.mInterstitialAd = interstitialAd;
                        Log.i("DEBUG", "onAdLoaded");

                        // The full-screen callback is installed at once, so any later show() leads
                        // to startRankingActivity when the ad is dismissed.
                        onInterstitialAdLoaded(PlayActivity.this.mInterstitialAd);
                    }


                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("DEBUG", loadAdError.toString());
                        PlayActivity.this.mInterstitialAd = null;
                    }
                });



        button_ranking = findViewById(R.id.buttonRanking);
        arrastre = findViewById(R.id.arrastre);
        game_status = findViewById(R.id.game_status);
        u1name = findViewById(R.id.u1name);
        u2name = findViewById(R.id.u2name);
        u3name = findViewById(R.id.u3name);
        u4name = findViewById(R.id.u4name);

        u1points = findViewById(R.id.u1points);
        u2points = findViewById(R.id.u2points);
        u3points = findViewById(R.id.u3points);
        u4points = findViewById(R.id.u4points);

        u1crpoints = findViewById(R.id.u1crpoints);
        u2crpoints = findViewById(R.id.u2crpoints);
        u3crpoints = findViewById(R.id.u3crpoints);
        u4crpoints = findViewById(R.id.u4crpoints);

        triumph_container = findViewById(R.id.triumph_container);
        games = findViewById(R.id.games);

        user_up = findViewById(R.id.user_up);
        user_left = findViewById(R.id.user_left);
        user_right = findViewById(R.id.user_right);
        user_down = findViewById(R.id.user_down);

        user_up_timer = findViewById(R.id.user_up_timer);
        user_left_timer = findViewById(R.id.user_left_timer);
        user_right_timer = findViewById(R.id.user_right_timer);
        user_down_timer = findViewById(R.id.user_down_timer);

        // Creates aux_timer before any game data arrives, because update_info and the socket
        // handler cancel aux_timer without null checks. This 15 s countdown on the local label is
        // replaced as soon as a turn is drawn.
        createCountDownTimer(15, user_down_timer);

        final_table = findViewById(R.id.finalTable);


        card_1 = findViewById(R.id.my_card_1);
        card_2 = findViewById(R.id.my_card_2);
        card_3 = findViewById(R.id.my_card_3);
        card_4 = findViewById(R.id.my_card_4);
        card_5 = findViewById(R.id.my_card_5);
        card_6 = findViewById(R.id.my_card_6);
        card_7 = findViewById(R.id.my_card_7);
        card_8 = findViewById(R.id.my_card_8);
        card_9 = findViewById(R.id.my_card_9);
        card_10 = findViewById(R.id.my_card_10);
        card_11 = findViewById(R.id.my_card_11);
        card_12 = findViewById(R.id.my_card_12);
        card_13 = findViewById(R.id.my_card_13);

        // A long press on any hand slot starts a drag of that slot's view; see listenClick.
        card_1.setOnLongClickListener(listenClick);
        card_2.setOnLongClickListener(listenClick);
        card_3.setOnLongClickListener(listenClick);
        card_4.setOnLongClickListener(listenClick);
        card_5.setOnLongClickListener(listenClick);
        card_6.setOnLongClickListener(listenClick);
        card_7.setOnLongClickListener(listenClick);
        card_8.setOnLongClickListener(listenClick);
        card_9.setOnLongClickListener(listenClick);
        card_10.setOnLongClickListener(listenClick);
        card_11.setOnLongClickListener(listenClick);
        card_12.setOnLongClickListener(listenClick);
        card_13.setOnLongClickListener(listenClick);

        tu1name = findViewById(R.id.tu1name);
        tu2name = findViewById(R.id.tu2name);
        tu3name = findViewById(R.id.tu3name);
        tu4name = findViewById(R.id.tu4name);

        // The coin labels bind to the tu*points ids, the rating-change labels to tu*newpoints, the
        // rating labels to tu*ranking and the game-point labels to tu*gamepoints; the final-table
        // code writes through these fields.
        tu1coins = findViewById(R.id.tu1points);
        tu2coins = findViewById(R.id.tu2points);
        tu3coins = findViewById(R.id.tu3points);
        tu4coins = findViewById(R.id.tu4points);

        tu1diffElo = findViewById(R.id.tu1newpoints);
        tu2diffElo = findViewById(R.id.tu2newpoints);
        tu3diffElo = findViewById(R.id.tu3newpoints);
        tu4diffElo = findViewById(R.id.tu4newpoints);

        tu1Elo = findViewById(R.id.tu1ranking);
        tu2Elo = findViewById(R.id.tu2ranking);
        tu3Elo = findViewById(R.id.tu3ranking);
        tu4Elo = findViewById(R.id.tu4ranking);

        tu1points = findViewById(R.id.tu1gamepoints);
        tu2points = findViewById(R.id.tu2gamepoints);
        tu3points = findViewById(R.id.tu3gamepoints);
        tu4points = findViewById(R.id.tu4gamepoints);

        up = findViewById(R.id.up);
        down = findViewById(R.id.down);
        left = findViewById(R.id.left);
        right = findViewById(R.id.right);
        triumph_text = findViewById(R.id.triumph);

        // Uses the same ad rule as onBackPressed: a qualifying player first sees the interstitial
        // and reaches the ranking when it is dismissed. Anyone else goes straight to
        // RankingActivity, which, unlike startRankingActivity, leaves this activity open and the
        // heartbeat check running.
        button_ranking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button

                if (PlayActivity.this.mInterstitialAd != null && !interstitialLoaded) {
                    if (played > 5 && promo_remaining > 0) {
                        PlayActivity.this.mInterstitialAd.show(PlayActivity.this);
                        interstitialLoaded = true;
                    } else {

                        Intent intent = new Intent(PlayActivity.this, RankingActivity.class);
                        intent.putExtra("user_has_won", user_has_won);
                        startActivity(intent);
                    }
                } else {

                    Intent intent = new Intent(PlayActivity.this, RankingActivity.class);
                    intent.putExtra("user_has_won", user_has_won);
                    startActivity(intent);
                }
            }
        });



        // Each label shows the whole seconds left by integer division, e.g. 10,999 ms left shows
        // 10; the finish handler writes 0.
        clock_up = new CountDownTimer(11000, 1000) {
            public void onTick(long millisUntilFinished) {
                PlayActivity.this.user_up_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                PlayActivity.this.user_up_timer.setText("0");
            }
        };

        clock_down = new CountDownTimer(11000, 1000) {
            public void onTick(long millisUntilFinished) {
                PlayActivity.this.user_down_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                PlayActivity.this.user_down_timer.setText("0");
            }
        };

        clock_left = new CountDownTimer(11000, 1000) {
            public void onTick(long millisUntilFinished) {
                PlayActivity.this.user_left_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                PlayActivity.this.user_left_timer.setText("0");
            }
        };



        clock_right = new CountDownTimer(11000, 1000) {
            public void onTick(long millisUntilFinished) {
                PlayActivity.this.user_right_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                PlayActivity.this.user_right_timer.setText("0");
            }
        };
        // stopRepeatingTask before startRepeatingTask drops any pending check. startRepeatingTask
        // then runs the first check at once, so the missed-beat count is already 1 before the
        // socket exists.
        mHandler = new Handler();
        stopRepeatingTask();
        startRepeatingTask();

    }

    /**
     * Replaces aux_timer with a new countdown of time seconds on the given label. The earlier one
     * is cancelled first, so only one countdown writes to the labels.
     */
    void createCountDownTimer(int time, TextView timer_position) {
        if (aux_timer != null) {
            aux_timer.cancel();
        }
        aux_timer = new CountDownTimer(time * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                timer_position.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                timer_position.setText("0");
            }
        };
        aux_timer.start();
    }

    /**
     * Main-thread handler that reposts mStatusChecker every mInterval ms.
     */
    private Handler mHandler;
    /**
     * Heartbeat check period in milliseconds. With the threshold below, a silence of about three
     * periods (roughly 9 s) triggers a reconnect.
     */
    static int mInterval = 3000;

    /**
     * Counts the checks since the last "briscabeat" socket message, which resets the count to 0,
     * so only three checks in a row without a beat get past the test. The count then restarts, the
     * socket reconnects on a worker thread and the state is reloaded over HTTP, so the screen is
     * rebuilt from /get_data/ rather than from broadcasts that may have been missed.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                missed_briscabeats = missed_briscabeats + 1;
                if (missed_briscabeats > 2) {
                    missed_briscabeats = 0;
                    if (PlayActivity.this.mWebSocketClient != null) {
                        // reconnect() runs off the main thread because the client closes and
                        // reopens its connection inside that call.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    PlayActivity.this.mWebSocketClient.reconnect();
                                } catch (Exception e) {
                                    Log.d("DEBUG", "FALLO AL RECONECTAR");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    RequestParams params = new RequestParams();
                    Log.d("DEBUG", "ESTO TENDRIA QUE ESTAR PARADO");
                    // Runs even when mWebSocketClient is null; in that case loadData opens the
                    // socket.
                    BriscaApiClient.getInstance().get("/get_data/", params, loadData);

                }
            } finally {
                // Always reschedule, even if the check above throws
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Runs the first check synchronously; later checks come from the postDelayed in the finally
     * block.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Removes the pending repost, which stops the check cycle.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Stops the three live sources of work tied to this screen: the banner ad, the socket, and the
     * heartbeat check that would otherwise reconnect it.
     */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (this.adView != null) {
            this.adView.destroy();
        }

        if (this.mWebSocketClient != null) {
            this.mWebSocketClient.close();

        }
        stopRepeatingTask();
        super.onDestroy();
    }

    /**
     * Delegates to BriscaActivity; this class binds its own views in onCreate.
     */
    @Override
    public void initComponents() {
        super.initComponents();
    }

    /**
     * Measures one HTTP round trip, then builds the discard clock and requests the game state. The
     * clock runs 14 s minus twice the latency, e.g. a 120 ms round trip gives 14,000 - 240 =
     * 13,760 ms.
     */
    AsyncHttpResponseHandler measure_latency_response = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            latency_end = System.currentTimeMillis();
            latency = (int) (latency_end - latency_start);
            Log.d("DEBUG", "LAtency" + String.valueOf(latency * 2));
            clock_down_discard = new CountDownTimer(14000 - latency * 2, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The first tick under 2.7 s sends the marked cards, and user_discard_cards
                    // cancels this clock, which stops the remaining ticks. With 13,760 ms, ticks
                    // fall near 13.76 s, 12.76 s and so on down to 2.76 s and 1.76 s, so the send
                    // happens at about 1.76 s left.
                    if (millisUntilFinished < 2700) {
                        user_discard_cards();
                    }
                    user_down_timer.setText("" + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    user_down_timer.setText("0");
                }
            };
            RequestParams params = new RequestParams();
            // Requested here rather than in onCreate, so clock_down_discard exists before loadData
            // reaches update_info, which cancels it when the round changes.
            BriscaApiClient.getInstance().get("/get_data/", params, loadData);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers,
                              final byte[] responseBody, final Throwable error) {
            // Without a measurement the discard clock is not shortened; the state still loads.
            latency_start = System.currentTimeMillis();
            onSuccess(statusCode, headers, responseBody);
        }
    };


    /**
     * On OK, removes the dimming from every hand card. The card itself leaves the hand when the
     * socket broadcasts the throw.
     */
    JsonHttpResponseHandler user_play_result = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    setAllCardsPlayable();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers,
                              final String errorResponse, final Throwable e) {

            Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

        }
    };


    /**
     * Builds users from the comma-separated entries in user_data and labels the four seats. Each
     * entry holds name, a second field, seat number, promo count, games played and points.
     * Example: "n,x,3,0,8,12", with "3" mapped to "down", labels the local seat "n", sets
     * promo_remaining to 0 and played to 8, and stores points "12".
     */
    JsonHttpResponseHandler loadUsers = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    JSONArray user_data = response.getJSONArray("user_data");
                    for (int i = 0; i < user_data.length(); i++) {
                        JSONObject current_user = new JSONObject();
                        String[] user_data_entries = ((String) user_data.get(i)).split(",");
                        String name = user_data_entries[0];
                        current_user.put("name", name);
                        String last_name = user_data_entries[1];
                        // The seat number is looked up in position_places, which loadData sets
                        // before requesting this. A seat number missing from it throws
                        // JSONException, and the catch turns that into the server-error toast.
                        String position_place = (String) position_places.get(user_data_entries[2]);
                        current_user.put("position", user_data_entries[2]);
                        current_user.put("points", user_data_entries[5]);
                        users.add(current_user);
                        if (position_place.equals("up")) {
                            user_up.setText(name);
                        }
                        if (position_place.equals("down")) {
                            user_down.setText(name);
                            // Only the local seat's promo and played counts are kept; they decide
                            // whether the interstitial is shown.
                            promo_remaining = Integer.parseInt(user_data_entries[3]);
                            played = Integer.parseInt(user_data_entries[4]);


                        }
                        if (position_place.equals("left")) {
                            user_left.setText(name);
                        }
                        if (position_place.equals("right")) {
                            user_right.setText(name);
                        }
                    }
                    // From here on sort_players_by_points fills the scoreboard; before this it
                    // does nothing.
                    players_loaded = true;

                    // Logs a LEVEL_UP event, with the local seat's name as the character and the
                    // games-played count as the level.
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.CHARACTER, String.valueOf(user_down.getText()));
                    params.putString(FirebaseAnalytics.Param.LEVEL, String.valueOf(played));

                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
                    sort_players_by_points();
                } else {
                    Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers,
                              final String errorResponse, final Throwable e) {

            Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Sends the slot's card code to /user_play/. An empty slot carries the tag "" and sends
     * nothing. The hand is not changed here; the broadcast throw message blanks the slot.
     */
    public void user_play(ImageView play_card) {
        RequestParams params = new RequestParams();
        String card_value = (String) play_card.getTag();
        if (!card_value.equals("")) {
            params.put("game_id", this.game);
            params.put("card_value", card_value);
            BriscaApiClient.getInstance().get("/user_play/", params, this.user_play_result);
        }

    }

    boolean players_loaded = false;
    boolean interstitialLoaded = false;

    /**
     * Every callback only logs, except dismissal, which opens the ranking and finishes this
     * activity; each path that calls show() depends on that.
     */
    private void onInterstitialAdLoaded(InterstitialAd interstitialAd) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.d("brisca GCM", "onAdFailedToShowFullScreenContent: ");
                Log.d("brisca GCM", String.format(
                        "onAdFailedToLoad code=%d",
                        1));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                super.onAdShowedFullScreenContent();
                Log.d("brisca GCM", "onAdOpened");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("brisca GCM", "onAdClosed");
                PlayActivity.this.startRankingActivity();
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                super.onAdClicked();
                Log.d("brisca GCM", "onAdClicked");
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                super.onAdImpression();
            }
        });
    }

    /**
     * Returns the first hand slot whose tag equals card_value, or card_1 when no tag matches, so a
     * miss still returns a view and never null.
     */
    private ImageView findImgByTag(String card_value) {
        if (card_value.equals(card_1.getTag())) {
            return card_1;

        }
        if (card_value.equals(card_2.getTag())) {
            return card_2;

        }
        if (card_value.equals(card_3.getTag())) {
            return card_3;

        }
        if (card_value.equals(card_4.getTag())) {
            return card_4;

        }
        if (card_value.equals(card_5.getTag())) {
            return card_5;

        }
        if (card_value.equals(card_6.getTag())) {
            return card_6;

        }
        if (card_value.equals(card_7.getTag())) {
            return card_7;

        }
        if (card_value.equals(card_8.getTag())) {
            return card_8;

        }
        if (card_value.equals(card_9.getTag())) {
            return card_9;

        }
        if (card_value.equals(card_10.getTag())) {
            return card_10;

        }
        if (card_value.equals(card_11.getTag())) {
            return card_11;

        }
        if (card_value.equals(card_12.getTag())) {
            return card_12;

        }
        if (card_value.equals(card_13.getTag())) {
            return card_13;

        }
        return card_1;

    }


    /**
     * Copies the seat totals into users by seat number, sorts them in ascending order and writes
     * the four scoreboard rows. It does nothing until loadUsers has run, and it reads indexes 0 to
     * 3, so it expects four users. Example: totals 12, 30, 5 and 20 fill rows 1 to 4 with 5, 12,
     * 20 and 30.
     */
    private void sort_players_by_points() {
        if (this.players_loaded) {
            try {
                for (int i = 0; i < users.size(); i++) {

                    if (users.get(i).getString("position").equals("1")) {
                        users.get(i).put("points", user_1_points);
                        users.get(i).put("current_round_points", user_1_current_round_points);
                    } else if (users.get(i).getString("position").equals("2")) {
                        users.get(i).put("points", user_2_points);
                        users.get(i).put("current_round_points", user_2_current_round_points);
                    } else if (users.get(i).getString("position").equals("3")) {
                        users.get(i).put("points", user_3_points);
                        users.get(i).put("current_round_points", user_3_current_round_points);
                    } else {
                        users.get(i).put("points", user_4_points);
                        users.get(i).put("current_round_points", user_4_current_round_points);
                    }
                }
                Collections.sort(users, new CustomComparator());

                u1name.setText(users.get(0).getString("name"));
                u2name.setText(users.get(1).getString("name"));
                u3name.setText(users.get(2).getString("name"));
                u4name.setText(users.get(3).getString("name"));

                u1points.setText(users.get(0).getString("points"));
                u2points.setText(users.get(1).getString("points"));
                u3points.setText(users.get(2).getString("points"));
                u4points.setText(users.get(3).getString("points"));

                // A current-trick value of "0" shows as blank. A changed non-zero value fades in
                // and shrinks from 18 to 14 sp before the new text is set.
                if (!users.get(0).getString("current_round_points").equals("0")) {
                    if (!users.get(0).getString("current_round_points").equals(u1crpoints.getText())) {
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                        u1crpoints.startAnimation(myFadeInAnimation);
                        animateScore(u1crpoints);
                    }
                    u1crpoints.setText(users.get(0).getString("current_round_points"));
                } else {
                    u1crpoints.setText("");
                }

                if (!users.get(1).getString("current_round_points").equals("0")) {
                    if (!users.get(1).getString("current_round_points").equals(u2crpoints.getText())) {
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                        u2crpoints.startAnimation(myFadeInAnimation);
                        animateScore(u2crpoints);
                    }
                    u2crpoints.setText(users.get(1).getString("current_round_points"));
                } else {
                    u2crpoints.setText("");
                }

                if (!users.get(2).getString("current_round_points").equals("0")) {
                    if (!users.get(2).getString("current_round_points").equals(u3crpoints.getText())) {
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                        u3crpoints.startAnimation(myFadeInAnimation);
                        animateScore(u3crpoints);
                    }
                    u3crpoints.setText(users.get(2).getString("current_round_points"));
                } else {
                    u3crpoints.setText("");
                }

                if (!users.get(3).getString("current_round_points").equals("0")) {
                    if (!users.get(3).getString("current_round_points").equals(u4crpoints.getText())) {
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
                        u4crpoints.startAnimation(myFadeInAnimation);
                        animateScore(u4crpoints);
                    }
                    u4crpoints.setText(users.get(3).getString("current_round_points"));
                } else {
                    u4crpoints.setText("");
                }


            } catch (JSONException e) {
                Log.d("DEBUG", "exceptcion con set Text");
                e.printStackTrace();
            }


        }
    }


    /**
     * Orders players by their "points" value. getInt reads it whether loadUsers stored it as a
     * string or the sort stored it as an int. If reading fails, any value not yet read stays 0.
     */
    public class CustomComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            int a_points = 0;
            int b_points = 0;
            try {
                a_points = a.getInt("points");
                b_points = b.getInt("points");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Never returns 0: equal points give 1, so a sorts after b. Larger totals therefore
            // end up later, which makes the list ascending.
            return a_points >= b_points ? 1 : -1;
        }
    }

    /**
     * Starts a drag with an empty plain-text clip, using the slot's own view as both the shadow
     * and the local state; returning false leaves the long press unconsumed.
     */
    View.OnLongClickListener listenClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(v);

            v.startDrag(data, dragshadow, v, 0);
            return false;
        }
    };

    /**
     * Plays the fadein animation on one slot; used for newly dealt cards after a trick.
     */
    private void card_fadein(ImageView card) {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        card.startAnimation(myFadeInAnimation);
    }


    /**
     * Removes the dark filter from every view in card_container. The container must hold
     * LinearLayout rows of ImageViews, because the casts fail on any other child type.
     */
    private void setAllCardsPlayable() {
        LinearLayout player_cards = findViewById(R.id.card_container);
        for (int i = 0; i < player_cards.getChildCount(); ++i) {
            LinearLayout card_row = (LinearLayout) player_cards.getChildAt(i);
            for (int j = 0; j < card_row.getChildCount(); ++j) {
                ImageView tv = (ImageView) card_row.getChildAt(j);
                tv.setColorFilter(0);
            }
        }
    }



    /**
     * Dims the hand cards the local player should not play, using the same dark filter as discard
     * selection. The filter is only visual, since activate_user_play sends any card that is
     * tapped. The rules use the final letter of each card code. With a lead card, in round 2 cards
     * ending in "c" are dimmed unless every slot holds one, and "12p" is dimmed; then, if the hand
     * holds any card matching the lead's final letter, every other card is dimmed.
     */
    private void disableNonPlayableCards(String last_thrown_card) {
        Integer golds = 0;
        Integer leads = 0;
        ArrayList<ImageView> cards = new ArrayList<ImageView>();
        if (!last_thrown_card.equals("")) {
            // The lead is the final letter of the first card in the trick, e.g. "7b" gives "b".
            String lead = last_thrown_card.substring(last_thrown_card.length() - 1);

            LinearLayout player_cards = findViewById(R.id.card_container);
            for (int i = 0; i < player_cards.getChildCount(); ++i) {
                LinearLayout card_row = (LinearLayout) player_cards.getChildAt(i);
                for (int j = 0; j < card_row.getChildCount(); ++j) {
                    ImageView tv = (ImageView) card_row.getChildAt(j);
                    cards.add(tv);
                }
            }

            // Tags shorter than two characters, such as the empty-slot tag, are not counted.
            for (int i = 0; i < cards.size(); ++i) {
                String tag = (String) cards.get(i).getTag();
                if (tag.length() > 1) {
                    if (tag.substring(tag.length() - 1).equals("c")) {
                        golds = golds + 1;
                    }
                    if (tag.substring(tag.length() - 1).equals(lead)) {
                        leads = leads + 1;

                    }


                }


            }
            // Here cards holds every slot view, empty ones included, so golds is compared with the
            // number of slots rather than with the hand size.
            if (round == 2) {

                for (int i = 0; i < cards.size(); ++i) {
                    ImageView card = cards.get(i);
                    String tag = (String) card.getTag();
                    if (tag.length() > 1) {
                        if ((tag.substring(tag.length() - 1).equals("c") && golds < cards.size()) || tag.equals("12p")) {

                            cards.get(i).setColorFilter(Color.argb(155, 0, 0, 0));
                        }
                    }


                }
            }
            // Follow rule: with lead "b" and a hand of 3b, 5o and 1c, only 3b stays undimmed; with
            // no "b" card in the hand, nothing more is dimmed.
            if (leads > 0) {
                for (int i = 0; i < cards.size(); ++i) {
                    ImageView card = cards.get(i);
                    String tag = (String) card.getTag();
                    if (tag.length() > 1) {
                        if (tag.substring(tag.length() - 1).equals(lead) == false) {
                            card.setColorFilter(Color.argb(155, 0, 0, 0));

                        }
                    }
                }
            }


        } else {
            // When the local player leads and broken_briscas is not "True", only slots holding a
            // card are collected, so golds is compared with the real hand size. A hand of 3b, 5o
            // and 1c gives 1 < 3 and dims 1c, while a hand made only of "c" cards stays undimmed.
            if (!broken_briscas.equals("True")) {

                LinearLayout player_cards = findViewById(R.id.card_container);
                for (int i = 0; i < player_cards.getChildCount(); ++i) {
                    LinearLayout card_row = (LinearLayout) player_cards.getChildAt(i);
                    for (int j = 0; j < card_row.getChildCount(); ++j) {
                        ImageView tv = (ImageView) card_row.getChildAt(j);
                        String tag = (String) tv.getTag();
                        if (tag.length() > 1) {

                            cards.add(tv);
                            if (tag.substring(tag.length() - 1).equals("c")) {
                                golds = golds + 1;
                            }

                        }

                    }

                }
                if (golds < cards.size()) {
                    for (int i = 0; i < cards.size(); ++i) {
                        ImageView card = cards.get(i);
                        String tag = (String) card.getTag();
                        if (tag.length() > 1) {

                            if (tag.substring(tag.length() - 1).equals("c")) {

                                cards.get(i).setColorFilter(Color.argb(155, 0, 0, 0));
                            }
                        }


                    }
                }

            }



        }


    }


    /**
     * Counts the hand slots whose tag contains "selected", i.e. the cards marked for discard.
     */
    private Integer cards_highlighted() {
        Integer cards = 0;

        LinearLayout player_cards = findViewById(R.id.card_container);
        for (int i = 0; i < player_cards.getChildCount(); ++i) {
            LinearLayout card_row = (LinearLayout) player_cards.getChildAt(i);
            for (int j = 0; j < card_row.getChildCount(); ++j) {
                ImageView tv = (ImageView) card_row.getChildAt(j);
                String tag = String.valueOf(tv.getTag());
                if (tag.contains("selected")) {
                    cards = cards + 1;
                }

            }
        }

        return cards;

    }

    /**
     * Replaces the slot's click listener with a toggle for discard marking. A marked card is
     * undimmed and loses ",selected"; an unmarked card is dimmed and gains it, e.g. "5o" becomes
     * "5o,selected". Marking stops at three cards and works only while current_round is 1.
     */
    private void activate_highlight(ImageView element) {
        element.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                String tag = String.valueOf(element.getTag());
                if (tag.contains("selected")) {
                    element.setColorFilter(0);
                    element.setTag(tag.replace(",selected", ""));
                } else {
                    if (cards_highlighted() < 3 && current_round == 1) {
                        element.setColorFilter(Color.argb(155, 0, 0, 0));
                        element.setTag(element.getTag() + ",selected");
                    }
                }
            }
        });

    }

    /**
     * Replaces the slot's click listener so that a tap plays the card. loadData and update_info
     * switch slots between this mode and activate_highlight by reinstalling listeners.
     */
    private void activate_user_play(ImageView element) {
        element.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                user_play(element);
            }
        });


    }

    /**
     * Stops the heartbeat check, opens RankingActivity with the win flag and finishes this
     * activity, whose onDestroy then closes the socket.
     */
    public void startRankingActivity() {
        stopRepeatingTask();
        Intent intent = new Intent().setClass(this, RankingActivity.class);
        intent.putExtra("user_has_won", user_has_won);
        startActivity(intent);
        finish();
    }

    /**
     * Redraws the table from a state snapshot; loadData and getSocketData both end here. It
     * refreshes the scoreboard, handles the finished state once and resets the table when the
     * round changes. It then redraws all 13 hand slots from my_cards, and either starts discard
     * mode (round 1) or marks the turn seat, starts its countdown and enables play on every slot.
     */
    private void update_info(int round, int phase, boolean finished, int user_1_points, int user_2_points, int user_3_points, int user_4_points, ArrayList<String> my_cards, int timer_time) {
        this.arrastre.setText(R.string.match);

        sort_players_by_points();

        // On a finished game, the interstitial is shown if it qualifies, and its dismissal opens
        // the ranking. Otherwise the ranking opens 4 s later from a java.util.Timer thread. Only
        // the first finished state does this.
        if (finished && !rankingScheduled) {
            rankingScheduled = true;
            if (this.mInterstitialAd != null && !interstitialLoaded) {
                if (played > 5 && promo_remaining > 0) {
                    this.mInterstitialAd.show(this);
                    interstitialLoaded = true;
                } else {
                    TimerTask task = new TimerTask() {
                        public void run() {
                            startRankingActivity();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 4000);
                }
            } else {
                TimerTask task = new TimerTask() {
                    public void run() {
                        startRankingActivity();
                    }
                };
                Timer timer = new Timer();
                timer.schedule(task, 4000);
            }

        }


        // On a round change, the table slots are emptied and their tags cleared, so the socket
        // handler's trick-open test sees no seat as played. Every clock stops, the dimming is
        // removed, and thrown_cards is emptied so the next thrown card becomes the lead.
        if (this.round != round) {
            this.round = round;

            PlayActivity.this.up.setImageDrawable(null);
            PlayActivity.this.right.setImageDrawable(null);
            PlayActivity.this.left.setImageDrawable(null);
            PlayActivity.this.down.setImageDrawable(null);
            PlayActivity.this.down.setImageResource(R.drawable.blank);
            PlayActivity.this.up.setImageResource(R.drawable.blank);
            PlayActivity.this.left.setImageResource(R.drawable.blank);
            PlayActivity.this.right.setImageResource(R.drawable.blank);

            PlayActivity.this.up.setTag("");
            PlayActivity.this.down.setTag("");
            PlayActivity.this.left.setTag("");
            PlayActivity.this.right.setTag("");

            this.clock_down.cancel();
            this.clock_left.cancel();
            this.clock_right.cancel();
            this.clock_down_discard.cancel();
            this.clock_up.cancel();
            this.aux_timer.cancel();

            this.user_left_timer.setText("");
            this.user_up_timer.setText("");
            this.user_down_timer.setText("");
            this.user_right_timer.setText("");
            setAllCardsPlayable();
            this.thrown_cards.clear();
        }
        // turn_position stays "" when this.turn has no entry in position_places; no seat is marked
        // then.
        String turn_position = "";
        try {
            turn_position = this.position_places.getString(String.valueOf(this.turn));
        } catch (JSONException e) {
        }


        // Every slot is blanked and given an empty tag first, so slots beyond the hand size stay
        // empty; e.g. a hand of 3 fills slots 1 to 3 and leaves 4 to 13 blank.
        card_1.setImageDrawable(null);
        card_2.setImageDrawable(null);
        card_3.setImageDrawable(null);
        card_4.setImageDrawable(null);
        card_5.setImageDrawable(null);
        card_6.setImageDrawable(null);
        card_7.setImageDrawable(null);
        card_8.setImageDrawable(null);
        card_9.setImageDrawable(null);
        card_10.setImageDrawable(null);
        card_11.setImageDrawable(null);
        card_12.setImageDrawable(null);
        card_13.setImageDrawable(null);

        card_1.setImageResource(R.drawable.blank);
        card_2.setImageResource(R.drawable.blank);
        card_3.setImageResource(R.drawable.blank);
        card_4.setImageResource(R.drawable.blank);
        card_5.setImageResource(R.drawable.blank);
        card_6.setImageResource(R.drawable.blank);
        card_7.setImageResource(R.drawable.blank);
        card_8.setImageResource(R.drawable.blank);
        card_9.setImageResource(R.drawable.blank);
        card_10.setImageResource(R.drawable.blank);
        card_11.setImageResource(R.drawable.blank);
        card_12.setImageResource(R.drawable.blank);
        card_13.setImageResource(R.drawable.blank);

        card_13.setTag("");
        card_1.setTag("");
        card_2.setTag("");
        card_3.setTag("");
        card_4.setTag("");
        card_5.setTag("");
        card_6.setTag("");
        card_7.setTag("");
        card_8.setTag("");
        card_9.setTag("");
        card_10.setTag("");
        card_11.setTag("");
        card_12.setTag("");

        if (my_cards.size() > 0) {
            // getIdentifier looks up the drawable named "d" plus the card code in package
            // "brisca.ixvibex.es". It returns 0 when no drawable has that name.
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(0), "drawable", "brisca.ixvibex.es");
            card_1.setImageDrawable(null);
            card_1.setImageResource(resourceId);
            card_1.setTag(my_cards.get(0));


        }


        if (my_cards.size() > 1) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(1), "drawable", "brisca.ixvibex.es");
            card_2.setImageDrawable(null);
            card_2.setImageResource(resourceId);
            card_2.setTag(my_cards.get(1));

        }
        if (my_cards.size() > 2) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(2), "drawable", "brisca.ixvibex.es");
            card_3.setImageDrawable(null);
            card_3.setImageResource(resourceId);
            card_3.setTag(my_cards.get(2));

        }
        if (my_cards.size() > 3) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(3), "drawable", "brisca.ixvibex.es");
            card_4.setImageDrawable(null);
            card_4.setImageResource(resourceId);
            card_4.setTag(my_cards.get(3));

        }
        if (my_cards.size() > 4) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(4), "drawable", "brisca.ixvibex.es");
            card_5.setImageDrawable(null);
            card_5.setImageResource(resourceId);
            card_5.setTag(my_cards.get(4));

        }

        if (my_cards.size() > 5) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(5), "drawable", "brisca.ixvibex.es");
            card_6.setImageDrawable(null);
            card_6.setImageResource(resourceId);
            card_6.setTag(my_cards.get(5));

        }
        if (my_cards.size() > 6) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(6), "drawable", "brisca.ixvibex.es");
            card_7.setImageDrawable(null);
            card_7.setImageResource(resourceId);
            card_7.setTag(my_cards.get(6));

        }
        if (my_cards.size() > 7) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(7), "drawable", "brisca.ixvibex.es");
            card_8.setImageDrawable(null);
            card_8.setImageResource(resourceId);
            card_8.setTag(my_cards.get(7));

        }

        if (my_cards.size() > 8) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(8), "drawable", "brisca.ixvibex.es");
            card_9.setImageDrawable(null);
            card_9.setImageResource(resourceId);
            card_9.setTag(my_cards.get(8));

        }

        if (my_cards.size() > 9) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(9), "drawable", "brisca.ixvibex.es");
            card_10.setImageDrawable(null);
            card_10.setImageResource(resourceId);
            card_10.setTag(my_cards.get(9));

        }

        if (my_cards.size() > 10) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(10), "drawable", "brisca.ixvibex.es");
            card_11.setImageDrawable(null);
            card_11.setImageResource(resourceId);
            card_11.setTag(my_cards.get(10));

        }

        if (my_cards.size() > 11) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(11), "drawable", "brisca.ixvibex.es");
            card_12.setImageDrawable(null);
            card_12.setImageResource(resourceId);
            card_12.setTag(my_cards.get(11));

        }

        if (my_cards.size() > 12) {
            int resourceId = this.getResources().getIdentifier("d" + my_cards.get(12), "drawable", "brisca.ixvibex.es");
            card_13.setImageDrawable(null);
            card_13.setImageResource(resourceId);
            card_13.setTag(my_cards.get(12));

        }

        // Round 1 is discard selection: the local seat is marked and the discard clock runs; no
        // play listeners are installed here.
        if (round == 1) {
            down.setImageDrawable(null);
            down.setImageResource(R.drawable.circle_turn);
            if (this.clock_down_discard != null) {
                this.clock_down_discard.start();
            }

        } else {

            // The broken-briscas notice stays in rounds other than 2; otherwise the message line
            // is cleared only while broken_briscas is "False".
            if (triumph_text.getText().equals(getString(R.string.broken_briscas)) && round != 2) {


            } else {
                if (broken_briscas.equals("False")) {
                    PlayActivity.this.triumph_text.setText("");
                }

            }
            // En la fase de juego se marca el jugador que tiene el turno
            if (turn_position.equals("up")) {
                PlayActivity.this.up.setImageDrawable(null);
                PlayActivity.this.up.setImageResource(R.drawable.circle_turn);

                // Each turn countdown replaces aux_timer, which stops the previous seat's
                // countdown.
                createCountDownTimer(timer_time, user_up_timer);
            } else if (turn_position.equals("down")) {
                PlayActivity.this.down.setImageDrawable(null);
                PlayActivity.this.down.setImageResource(R.drawable.circle_turn);
                // Called with no lead card, so only the rule for leading applies.
                disableNonPlayableCards("");

                createCountDownTimer(timer_time, user_down_timer);
            } else if (turn_position.equals("left")) {
                PlayActivity.this.left.setImageDrawable(null);
                PlayActivity.this.left.setImageResource(R.drawable.circle_turn);

                createCountDownTimer(timer_time, user_left_timer);
            } else if (turn_position.equals("right")) {
                PlayActivity.this.right.setImageDrawable(null);
                PlayActivity.this.right.setImageResource(R.drawable.circle_turn);

                createCountDownTimer(timer_time, user_right_timer);
            }

            // Play listeners go on all 13 slots, empty ones included; their "" tag makes user_play
            // send nothing.
            activate_user_play(card_1);
            activate_user_play(card_2);
            activate_user_play(card_3);
            activate_user_play(card_4);
            activate_user_play(card_5);
            activate_user_play(card_6);
            activate_user_play(card_7);
            activate_user_play(card_8);
            activate_user_play(card_9);
            activate_user_play(card_10);
            activate_user_play(card_11);
            activate_user_play(card_12);
            activate_user_play(card_13);
        }
    }

    /**
     * Animates the text size from 18 to 14 sp over 600 ms, so the label ends at 14 sp.
     */
    private void animateScore(TextView tv) {
        ValueAnimator animator = ValueAnimator.ofFloat(18, 14);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float updatedValue = (float) animation.getAnimatedValue();
                tv.setTextSize(updatedValue);
            }
        });
        animator.start();
    }

    /**
     * For each position, subtracts the dict index of the key character from the dict index of the
     * encoded character, adds 63 when the result is negative, and appends the dict character at
     * that index. With dict, "d" (3) under key "b" (1) gives index 2, "c"; "a" (0) under key "c"
     * (2) gives -2 + 63 = 61, "9". key must be at least as long as decode_s.
     */
    private String decode_v(String decode_s, String key) {

        String decoded_string = "";
        for (int i = 0; i < decode_s.length(); i++) {
            char c = decode_s.charAt(i);
            int index_c = this.dict.indexOf(c);
            int index_k = this.dict.indexOf(key.charAt(i));
            int dif = index_c - index_k;
            if (index_c - index_k < 0) {
                dif += 63;

            }
            char decoded_character = this.dict.charAt(dif);
            decoded_string += decoded_character;
        }

        return decoded_string;

    }

    /**
     * Text flag from state messages, compared with "True" and "False"; update_info and
     * disableNonPlayableCards read it.
     */
    String broken_briscas = "False";


    /**
     * Parses a space-separated state message: field 0 is the round, 3 the phase, 4 to 7 the seat
     * totals, 8 the broken-briscas flag, 9 to 12 one hand entry per seat, 13 the turn, 14 to 17
     * the current-trick points and 18 the turn time in seconds. It decodes the local hand, updates
     * the notice and redraws through update_info.
     */
    private void getSocketData(String msg) {
        String[] split = msg.split(" ");
        int round = Integer.parseInt(split[0]);
        int phase = Integer.parseInt(split[3]);
        boolean finished = split[0] == null;
        user_1_points = Integer.parseInt(split[4]);
        user_2_points = Integer.parseInt(split[5]);
        user_3_points = Integer.parseInt(split[6]);
        user_4_points = Integer.parseInt(split[7]);
        broken_briscas = split[8];
        this.turn = Integer.parseInt(split[13]);
        this.user_1_current_round_points = Integer.parseInt(split[14]);
        this.user_2_current_round_points = Integer.parseInt(split[15]);
        this.user_3_current_round_points = Integer.parseInt(split[16]);
        this.user_4_current_round_points = Integer.parseInt(split[17]);
        int timer_time = Integer.parseInt(split[18]);

        String boca = split[9];
        if (boca != null) {

            // Each hand entry is a seat number, a comma and the encoded cards. substring(2) drops
            // the first two characters, which covers a one-digit seat number and its comma, e.g.
            // "2,abc" yields seat 2 and "abc".
            String[] boca_content = split[9].split(",");

            String[] derecha_content = split[10].split(",");
            String[] independiente_content = split[11].split(",");
            String[] izquierda_content = split[12].split(",");

            String my_cards = "";

            if (Integer.parseInt(boca_content[0]) == this.my_position) {

                my_cards = decode_v(split[9].substring(2), key);
            } else if (Integer.parseInt(derecha_content[0]) == this.my_position) {

                my_cards = decode_v(split[10].substring(2), key);
            } else if (Integer.parseInt(independiente_content[0]) == this.my_position) {
                my_cards = decode_v(split[11].substring(2), key);
            } else if (Integer.parseInt(izquierda_content[0]) == this.my_position) {
                my_cards = decode_v(split[12].substring(2), key);
            }

            // The decoded string lists card codes separated by commas. When no entry matches
            // my_position, the string is "" and the list is [""], so card_1 gets an empty tag.
            this.my_cards = new ArrayList<String>(Arrays.asList(my_cards.split(",")));

        } else {
            this.my_cards = new ArrayList<String>();
        }

        // Shows the notice once the flag turns "True", unless the message line already holds other
        // text.
        if (broken_briscas.equals("True") && triumph_text.getText().equals("")) {
            triumph_text.setText(R.string.broken_briscas);
        }

        this.sort_players_by_points();
        this.update_info(round, phase, finished, user_1_points, user_2_points, user_3_points, user_4_points, this.my_cards, timer_time);
    }

    /**
     * Checks since the last heartbeat; mStatusChecker increments it and a "briscabeat" message
     * resets it.
     */
    int missed_briscabeats = 0;

    /**
     * Opens one broadcast socket for the current game, so loadData must already have set game.
     * Every message is handled on the UI thread and sorted by marker text in a fixed order, so a
     * message goes to the first branch whose marker it contains.
     */
    private void connectWebSocket() {

        URI uri;
        try {
            // A malformed URI leaves mWebSocketClient null, so the next loadData tries to connect
            // again.
            uri = new URI(CustomApplication.ws_host + "brisca_" + game + "?subscribe-broadcast");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
            }

            @Override
            public void onMessage(String s) {
                final String msg = s;
                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A heartbeat only resets the missed-beat count, which keeps
                        // mStatusChecker from reconnecting.
                        if (msg.equals("briscabeat")) {
                            missed_briscabeats = 0;

                        } else {
                            Log.d("DEBUG", msg);
                            // Shows the text between "-.-.-. " and "result" when it is longer than
                            // two characters. split takes a regular expression, so each "." in
                            // "-.-.-. " matches any character.
                            if (msg.contains("-.-.-.")) {
                                String toast = msg.split("result")[0].split("-.-.-. ")[1];
                                if (toast.length() > 2) {
                                    Toast.makeText(PlayActivity.this, toast, Toast.LENGTH_LONG).show();

                                }

                            } else if (msg.contains("###@@@")) {
                                // Throw message, split on spaces: field 2 is the card, 3 the
                                // thrower's seat and 4 the seat whose turn is next. Optional field
                                // 5 is a take-rest code, and optional field 6 is the turn time, 11
                                // s when absent or not a number. E.g. fields "7b", "1" and "2"
                                // with nothing after them place 7b on seat 1's side and, while the
                                // trick is open, give seat 2 an 11 s countdown.
                                String[] data = msg.split(" ");
                                String thrown_card = data[2];
                                int previous_turn = Integer.parseInt(data[3]);

                                int time;

                                String toast = "";

                                if (data.length > 5) {
                                    toast = data[5];
                                }

                                if (data.length > 6) {
                                    try {

                                        time = Integer.parseInt(data[6]);
                                    } catch (Exception e) {
                                        time = 11;
                                    }
                                } else {
                                    time = 11;
                                }
                                // turn is updated before the checks below, so "turn" in them
                                // already means the next seat.
                                PlayActivity.this.turn = Integer.parseInt(data[4]);
                                // The card is recorded even when it is empty; element 0 stays the
                                // lead until the next round change.
                                PlayActivity.this.thrown_cards.add(thrown_card);

                                String position_turn = "";

                                if (!thrown_card.equals("")) {
                                    try {

                                        // The card is drawn unless the thrower still holds the
                                        // turn, and is always drawn when the thrower is the local
                                        // player; the clocks and labels are cleared first.
                                        if (previous_turn != turn || previous_turn == PlayActivity.this.my_position) {
                                            PlayActivity.this.clock_down.cancel();
                                            PlayActivity.this.clock_left.cancel();
                                            PlayActivity.this.clock_right.cancel();
                                            PlayActivity.this.clock_down_discard.cancel();
                                            PlayActivity.this.aux_timer.cancel();
                                            PlayActivity.this.clock_up.cancel();

                                            PlayActivity.this.user_left_timer.setText("");
                                            PlayActivity.this.user_up_timer.setText("");
                                            PlayActivity.this.user_down_timer.setText("");
                                            PlayActivity.this.user_right_timer.setText("");

                                            // The thrower's seat number selects the side; a seat
                                            // missing from position_places throws JSONException,
                                            // which the catch below handles, so the card is not
                                            // drawn.
                                            position_turn = PlayActivity.this.position_places.getString(String.valueOf(previous_turn));
                                            int resourceId = getResources().getIdentifier("d" + thrown_card, "drawable", "brisca.ixvibex.es");
                                            if (position_turn.equals("up")) {

                                                PlayActivity.this.up.setImageDrawable(null);
                                                PlayActivity.this.up.setImageResource(R.drawable.blank);
                                                PlayActivity.this.up.setImageResource(resourceId);
                                                // A non-empty tag marks the side as played for the
                                                // trick-open test below.
                                                PlayActivity.this.up.setTag("c");
                                            }
                                            if (position_turn.equals("down")) {
                                                PlayActivity.this.down.setImageDrawable(null);
                                                PlayActivity.this.down.setImageResource(R.drawable.blank);
                                                PlayActivity.this.down.setImageResource(resourceId);
                                                PlayActivity.this.down.setTag("c");

                                                // A throw by the local player also empties the hand
                                                // slot that holds that card code.
                                                String tag = (String) card_1.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_1.setImageDrawable(null);
                                                    card_1.setImageResource(R.drawable.blank);
                                                    card_1.setTag("");
                                                }
                                                tag = (String) card_2.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_2.setImageDrawable(null);
                                                    card_2.setImageResource(R.drawable.blank);
                                                    card_2.setTag("");
                                                }
                                                tag = (String) card_3.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_3.setImageDrawable(null);
                                                    card_3.setImageResource(R.drawable.blank);
                                                    card_3.setTag("");
                                                }
                                                tag = (String) card_4.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_4.setImageDrawable(null);
                                                    card_4.setImageResource(R.drawable.blank);
                                                    card_4.setTag("");
                                                }
                                                tag = (String) card_5.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_5.setImageDrawable(null);
                                                    card_5.setImageResource(R.drawable.blank);
                                                    card_5.setTag("");
                                                }
                                                tag = (String) card_6.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_6.setImageDrawable(null);
                                                    card_6.setImageResource(R.drawable.blank);
                                                    card_6.setTag("");
                                                }

                                                tag = (String) card_7.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_7.setImageDrawable(null);
                                                    card_7.setImageResource(R.drawable.blank);
                                                    card_7.setTag("");
                                                }
                                                tag = (String) card_8.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_8.setImageDrawable(null);
                                                    card_8.setImageResource(R.drawable.blank);
                                                    card_8.setTag("");
                                                }

                                                tag = (String) card_9.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_9.setImageDrawable(null);
                                                    card_9.setImageResource(R.drawable.blank);
                                                    card_9.setTag("");
                                                }

                                                tag = (String) card_10.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_10.setImageDrawable(null);
                                                    card_10.setImageResource(R.drawable.blank);
                                                    card_10.setTag("");
                                                }

                                                tag = (String) card_11.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_11.setImageDrawable(null);
                                                    card_11.setImageResource(R.drawable.blank);
                                                    card_11.setTag("");
                                                }

                                                tag = (String) card_12.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_12.setImageDrawable(null);
                                                    card_12.setImageResource(R.drawable.blank);
                                                    card_12.setTag("");
                                                }

                                                tag = (String) card_13.getTag();
                                                if (tag.equals(thrown_card)) {
                                                    card_13.setImageDrawable(null);
                                                    card_13.setImageResource(R.drawable.blank);
                                                    card_13.setTag("");
                                                }
                                            }
                                            if (position_turn.equals("left")) {
                                                PlayActivity.this.left.setImageDrawable(null);
                                                PlayActivity.this.left.setImageResource(R.drawable.blank);
                                                PlayActivity.this.left.setImageResource(resourceId);
                                                PlayActivity.this.left.setTag("c");
                                            }
                                            if (position_turn.equals("right")) {
                                                PlayActivity.this.right.setImageDrawable(null);
                                                PlayActivity.this.right.setImageResource(R.drawable.blank);
                                                PlayActivity.this.right.setImageResource(resourceId);
                                                PlayActivity.this.right.setTag("c");
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }


                                // Take-rest code: "1" shows the all-points text, and any other
                                // value is shown followed by the take-rest text.
                                if (toast.equals("1")) {

                                    PlayActivity.this.triumph_text.setText(PlayActivity.this.getString(R.string.all_points_played));
                                } else if (!toast.equals("")) {
                                    PlayActivity.this.triumph_text.setText(toast + " " + PlayActivity.this.getString(R.string.take_rest));
                                }

                                // Marks the next seat only when the turn moved and at least one
                                // side is still empty. After the fourth card every side carries
                                // "c", so no seat is marked until the trick result arrives.
                                if (previous_turn != turn && (String.valueOf(up.getTag()).equals("") || String.valueOf(down.getTag()).equals("") || String.valueOf(left.getTag()).equals("") || String.valueOf(right.getTag()).equals(""))) {
                                    position_turn = "";
                                    try {
                                        position_turn = PlayActivity.this.position_places.getString(String.valueOf(PlayActivity.this.turn));
                                    } catch (JSONException e) {

                                    }
                                    PlayActivity.this.clock_down.cancel();
                                    PlayActivity.this.clock_down_discard.cancel();
                                    PlayActivity.this.clock_left.cancel();
                                    PlayActivity.this.clock_right.cancel();
                                    PlayActivity.this.clock_up.cancel();
                                    PlayActivity.this.aux_timer.cancel();


                                    PlayActivity.this.user_left_timer.setText("");
                                    PlayActivity.this.user_up_timer.setText("");
                                    PlayActivity.this.user_down_timer.setText("");
                                    PlayActivity.this.user_right_timer.setText("");


                                    if (position_turn.equals("up")) {
                                        PlayActivity.this.up.setImageDrawable(null);
                                        PlayActivity.this.up.setImageResource(R.drawable.circle_turn);
                                        PlayActivity.this.createCountDownTimer(time, PlayActivity.this.user_up_timer);

                                    } else if (position_turn.equals("down")) {
                                        PlayActivity.this.down.setImageDrawable(null);
                                        PlayActivity.this.down.setImageResource(R.drawable.circle_turn);
                                        // The local player follows the first card of the trick.
                                        disableNonPlayableCards(PlayActivity.this.thrown_cards.get(0));


                                        PlayActivity.this.createCountDownTimer(time, PlayActivity.this.user_down_timer);
                                    } else if (position_turn.equals("left")) {
                                        PlayActivity.this.left.setImageDrawable(null);
                                        PlayActivity.this.left.setImageResource(R.drawable.circle_turn);


                                        PlayActivity.this.createCountDownTimer(time, PlayActivity.this.user_left_timer);
                                    } else if (position_turn.equals("right")) {
                                        PlayActivity.this.right.setImageDrawable(null);
                                        PlayActivity.this.right.setImageResource(R.drawable.circle_turn);


                                        PlayActivity.this.createCountDownTimer(time, PlayActivity.this.user_right_timer);
                                    }

                                }

                            } else if (msg.contains("::::::")) {
                                Log.d("DEBUG", msg);
                                String winner = "";
                                RequestParams params = new RequestParams();

                                // Trick result: the side seats are hidden and the message line is
                                // widened to weight 0.52; the next long state message restores
                                // them, with the line at 0.18.
                                left.setVisibility(View.GONE);
                                right.setVisibility(View.GONE);
                                LinearLayout.LayoutParams triumphParams = new LinearLayout.LayoutParams(0,
                                        ViewGroup.LayoutParams.MATCH_PARENT, .52f);
                                triumph_text.setLayoutParams(triumphParams);

                                // When text follows ":::::: ", the winner wording picks the left,
                                // right or up string and highlight is cleared. A bare marker sets
                                // highlight, so the reload below fades in the new cards.
                                if (msg.length() > 7) {
                                    winner = msg.split(":::::: ")[1];
                                    if (winner.contains("jugador de la izquierda")) {
                                        triumph_text.setText(R.string.left_string);
                                    } else {
                                        if (winner.contains("jugador de la derecha")) {
                                            triumph_text.setText(R.string.right_string);
                                        } else {
                                            triumph_text.setText(R.string.up_string);
                                        }

                                    }
                                    highlight = false;

                                } else {
                                    highlight = true;

                                }

                                // Reloads the full state over HTTP after every trick result.
                                BriscaApiClient.getInstance().get("/get_data/", params, loadData);
                            } else if (msg.contains("@@@@@@")) {
                                // Moon message: the text before "ha tocado la luna" is joined with
                                // the local moon_string.
                                String moon = msg.split("@@@@@@ ")[1];
                                triumph_text.setText(moon.split("ha tocado la luna")[0] + PlayActivity.this.getString(R.string.moon_string));


                            } else if (msg.contains("<><><>")) {
                                // Final scores, separated by commas. Field 0 is whatever precedes
                                // the first comma; then each row has five fields, for name, game
                                // points, rating change, rating and coins, in fields 1-5, 6-10,
                                // 11-15 and 16-20.
                                String[] scores = msg.split(",");

                                // The stored coins are read once, so each row naming the stored
                                // player writes old_coins plus that row's coins; only a match in
                                // the first row sets user_has_won.
                                Integer old_coins = AppPreferences.getInstance(getApplicationContext()).getCoins();
                                String name = AppPreferences.getInstance(getApplicationContext()).getName();

                                tu1name.setText(scores[1]);
                                tu1points.setText(scores[2]);
                                // Formats with two decimals and Locale.US, so the separator is a
                                // dot whatever the device locale, e.g. "3.456" shows 3.46.
                                tu1diffElo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[3])));
                                tu1Elo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[4])));
                                tu1coins.setText(scores[5]);
                                if (scores[1].equals(name)) {
                                    user_has_won = true;
                                    AppPreferences.getInstance(getApplicationContext()).setCoins(old_coins + Integer.parseInt(scores[5]));

                                }
                                tu2name.setText(scores[6]);
                                tu2points.setText(scores[7]);
                                tu2diffElo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[8])));
                                tu2Elo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[9])));
                                tu2coins.setText(scores[10]);
                                if (scores[6].equals(name)) {
                                    AppPreferences.getInstance(getApplicationContext()).setCoins(old_coins + Integer.parseInt(scores[10]));

                                }
                                tu3name.setText(scores[11]);
                                tu3points.setText(scores[12]);
                                tu3diffElo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[13])));
                                tu3Elo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[14])));
                                tu3coins.setText(scores[15]);
                                if (scores[11].equals(name)) {
                                    AppPreferences.getInstance(getApplicationContext()).setCoins(old_coins + Integer.parseInt(scores[15]));

                                }
                                tu4name.setText(scores[16]);
                                tu4points.setText(scores[17]);
                                tu4diffElo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[18])));
                                tu4Elo.setText(String.format(Locale.US, "%.2f", Float.parseFloat(scores[19])));
                                tu4coins.setText(scores[20]);
                                if (scores[16].equals(name)) {
                                    AppPreferences.getInstance(getApplicationContext()).setCoins(old_coins + Integer.parseInt(scores[20]));

                                }

                                // Stops the heartbeat check, so a quiet socket after the game no
                                // longer triggers reconnects and reloads.
                                stopRepeatingTask();
                                final_table.setVisibility(View.VISIBLE);


                            } else {
                                // Remaining messages: "Created" and anything of 10 characters or
                                // fewer are only logged; longer ones are full state lines.
                                if (msg.equals("Created")) {
                                    Log.d("DEBUG", "siEMPRE ENTOR AAUIII" + msg);
                                } else {
                                    // Restores the side seats and the narrower message line before
                                    // parsing the state.
                                    if (msg.length() > 10) {
                                        left.setVisibility(View.VISIBLE);
                                        right.setVisibility(View.VISIBLE);
                                        LinearLayout.LayoutParams triumphParams = new LinearLayout.LayoutParams(0,
                                                ViewGroup.LayoutParams.MATCH_PARENT, .18f);
                                        triumph_text.setLayoutParams(triumphParams);


                                        getSocketData(msg);

                                    } else {
                                        Log.d("DEBUG", "siEMPRE ENTOR AAUIII" + msg);
                                    }


                                }

                            }
                        }

                    }
                });
            }

            // Close and error events are ignored; recovery comes from the reconnect in
            // mStatusChecker.
            @Override
            public void onClose(int i, String s, boolean b) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // A value of 0 turns off the library's own lost-connection check, so liveness is judged
        // only by the heartbeat counter.
        mWebSocketClient.setConnectionLostTimeout(0);
        mWebSocketClient.connect();

    }


    /**
     * Collects every slot marked ",selected", blanks its image and sends the card codes, joined by
     * commas, to /api/user_discard_cards/. The tags keep ",selected" until message_response
     * removes it. The discard clock calls this near the end of round 1.
     */
    public void user_discard_cards() {


        RequestParams params = new RequestParams();
        String tag = String.valueOf(card_1.getTag());
        String total_cards = "";
        if (tag.contains("selected")) {
            // Turns "1o,selected" into "1o,", so two marked cards build "1o,7c,", which the trim
            // below cuts to "1o,7c". With no card marked, the list is "" and is sent as it is.
            total_cards += tag.replace(",selected", ",");
            card_1.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_2.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_2.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_3.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_3.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_4.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_4.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_5.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_5.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_6.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_6.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_7.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_7.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_8.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_8.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_9.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_9.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_10.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_10.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_11.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_11.setImageResource(R.drawable.blank);

        }
        tag = String.valueOf(card_12.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_12.setImageResource(R.drawable.blank);
        }
        tag = String.valueOf(card_13.getTag());
        if (tag.contains("selected")) {
            total_cards += tag.replace(",selected", ",");
            card_13.setImageResource(R.drawable.blank);
        }

        if (total_cards.length() > 1) {
            total_cards = total_cards.substring(0, total_cards.length() - 1);
        }

        params.put("cards", total_cards);
        BriscaApiClient.getInstance().get("/api/user_discard_cards/", params, message_response);
        // Stops the discard clock, so later ticks under 2.7 s do not send again.
        this.clock_down_discard.cancel();

    }

    /**
     * Main state load, used at startup, after each trick result and on reconnect. It removes all
     * dimming, stores the state fields, installs discard or play listeners, draws the hand and
     * hands off to update_info with an 11 s turn time. On success it also requests the user list
     * and opens the socket if these have not been done yet.
     */
    JsonHttpResponseHandler loadData = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            card_1.setColorFilter(0);
            card_2.setColorFilter(0);
            card_3.setColorFilter(0);
            card_4.setColorFilter(0);
            card_5.setColorFilter(0);
            card_6.setColorFilter(0);
            card_7.setColorFilter(0);
            card_8.setColorFilter(0);
            card_9.setColorFilter(0);
            card_10.setColorFilter(0);
            card_11.setColorFilter(0);
            card_12.setColorFilter(0);
            card_13.setColorFilter(0);
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {

                    // These fields must be set before update_info runs, because it reads turn and
                    // position_places.
                    PlayActivity.this.turn = response.getInt("turn");

                    PlayActivity.this.my_election = response.getString("my_election");
                    // The four seat totals come from home_games, away_games, home_score and
                    // away_score, in seat order 1 to 4.
                    PlayActivity.this.user_1_points = response.getInt("home_games");
                    PlayActivity.this.user_2_points = response.getInt("away_games");
                    PlayActivity.this.user_3_points = response.getInt("home_score");
                    PlayActivity.this.user_4_points = response.getInt("away_score");
                    PlayActivity.this.sort_players_by_points();
                    PlayActivity.this.game_points = response.getInt("game_points");
                    PlayActivity.this.game_match = response.getInt("match");
                    PlayActivity.this.finished = response.getBoolean("finished");
                    PlayActivity.this.phase = response.getInt("phase");
                    PlayActivity.this.game = response.getString("game");
                    PlayActivity.this.triumph = response.getString("triumph");

                    PlayActivity.this.my_position = response.getInt("my_position");

                    PlayActivity.this.current_round = response.getInt("current_round");
                    // position_places and game are needed by loadUsers and connectWebSocket, which
                    // are both triggered at the end of this handler.
                    PlayActivity.this.position_places = (JSONObject) response.get("position_places");
                    PlayActivity.this.key = response.getString("key");
                    // Doubles the key, e.g. "k1" becomes "k1k1", so decode_v can read up to twice
                    // as many characters.
                    PlayActivity.this.key += PlayActivity.this.key;


                    int resourceId = PlayActivity.this.getResources().getIdentifier("d" + PlayActivity.this.triumph, "drawable", "brisca.ixvibex.es");
                    PlayActivity.this.games.setText(PlayActivity.this.getString(R.string.match_to) + " " + String.valueOf(PlayActivity.this.game_points) + " " + PlayActivity.this.getString(R.string.points));

                    JSONArray my_cards = response.getJSONArray("my_cards");

                    // In round 1 a tap marks a card for discard; in other rounds a tap plays it.
                    if (PlayActivity.this.current_round == 1) {
                        activate_highlight(card_1);
                        activate_highlight(card_2);
                        activate_highlight(card_3);
                        activate_highlight(card_4);
                        activate_highlight(card_5);
                        activate_highlight(card_6);
                        activate_highlight(card_7);
                        activate_highlight(card_8);
                        activate_highlight(card_9);
                        activate_highlight(card_10);
                        activate_highlight(card_11);
                        activate_highlight(card_12);
                        activate_highlight(card_13);
                    } else {

                        activate_user_play(card_1);
                        activate_user_play(card_2);
                        activate_user_play(card_3);
                        activate_user_play(card_4);
                        activate_user_play(card_5);
                        activate_user_play(card_6);
                        activate_user_play(card_7);
                        activate_user_play(card_8);
                        activate_user_play(card_9);
                        activate_user_play(card_10);
                        activate_user_play(card_11);
                        activate_user_play(card_12);
                        activate_user_play(card_13);
                    }
                    // These images carry no tags. update_info below blanks every slot and redraws
                    // the same cards with tags, so its drawing is the one that stays.
                    if (my_cards.length() > 0) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(0), "drawable", "brisca.ixvibex.es");
                        card_1.setImageDrawable(null);
                        card_1.setImageResource(resourceId);

                    }
                    if (my_cards.length() > 1) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(1), "drawable", "brisca.ixvibex.es");
                        card_2.setImageDrawable(null);
                        card_2.setImageResource(resourceId);
                    }
                    if (my_cards.length() > 2) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(2), "drawable", "brisca.ixvibex.es");
                        card_3.setImageDrawable(null);
                        card_3.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 3) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(3), "drawable", "brisca.ixvibex.es");
                        card_4.setImageDrawable(null);
                        card_4.setImageResource(resourceId);
                    }
                    if (my_cards.length() > 4) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(4), "drawable", "brisca.ixvibex.es");
                        card_5.setImageDrawable(null);
                        card_5.setImageResource(resourceId);
                    }
                    if (my_cards.length() > 5) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(5), "drawable", "brisca.ixvibex.es");
                        card_6.setImageDrawable(null);
                        card_6.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 6) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(6), "drawable", "brisca.ixvibex.es");
                        card_7.setImageDrawable(null);
                        card_7.setImageResource(resourceId);

                    }

                    if (my_cards.length() > 7) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(7), "drawable", "brisca.ixvibex.es");
                        card_8.setImageDrawable(null);
                        card_8.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 8) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(8), "drawable", "brisca.ixvibex.es");
                        card_9.setImageDrawable(null);
                        card_9.setImageResource(resourceId);
                    }
                    if (my_cards.length() > 9) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(9), "drawable", "brisca.ixvibex.es");
                        card_10.setImageDrawable(null);
                        card_10.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 10) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(10), "drawable", "brisca.ixvibex.es");
                        card_11.setImageDrawable(null);
                        card_11.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 11) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(11), "drawable", "brisca.ixvibex.es");
                        card_12.setImageDrawable(null);
                        card_12.setImageResource(resourceId);
                    }

                    if (my_cards.length() > 12) {
                        resourceId = PlayActivity.this.getResources().getIdentifier("d" + my_cards.get(12), "drawable", "brisca.ixvibex.es");
                        card_13.setImageDrawable(null);
                        card_13.setImageResource(resourceId);
                    }

                    // The JSON hand is copied into a list of strings for update_info, which
                    // redraws the hand and tags each slot.
                    ArrayList<String> my_cards_temporal = new ArrayList<String>();
                    if (my_cards != null) {
                        int len = my_cards.length();
                        for (int i = 0; i < len; i++) {

                            my_cards_temporal.add(my_cards.get(i).toString());
                        }
                    }
                    // 11 s is the turn time for redraws from HTTP; socket state lines carry their
                    // own in field 18.
                    update_info(PlayActivity.this.current_round, PlayActivity.this.phase, PlayActivity.this.finished, PlayActivity.this.user_1_points, PlayActivity.this.user_2_points, PlayActivity.this.user_3_points, PlayActivity.this.user_4_points, my_cards_temporal, 11);

                    // After a bare trick-result marker, each slot whose card was not in the
                    // previous hand fades in, except when game_match is a multiple of 4 (e.g. 4 or
                    // 8). The play listeners are then reinstalled and the flag is cleared.
                    if (highlight) {
                        if (game_match % 4 != 0) {
                            for (int i = 0; i < my_cards_temporal.size(); i++) {
                                if (!my_old_cards.contains(my_cards_temporal.get(i))) {
                                    card_fadein(PlayActivity.this.findImgByTag(my_cards_temporal.get(i)));
                                }


                            }

                        }
                        activate_user_play(card_1);
                        activate_user_play(card_2);
                        activate_user_play(card_3);
                        activate_user_play(card_4);
                        activate_user_play(card_5);
                        activate_user_play(card_6);
                        activate_user_play(card_7);
                        activate_user_play(card_8);
                        activate_user_play(card_9);
                        activate_user_play(card_10);
                        activate_user_play(card_11);
                        activate_user_play(card_12);
                        activate_user_play(card_13);
                        highlight = false;

                    }
                    // Remembers this hand for the next comparison.
                    my_old_cards = my_cards_temporal;

                    // players_loaded turns true only after loadUsers succeeds, so a failed user
                    // load is retried on the next state load.
                    if (!players_loaded) {
                        RequestParams params = new RequestParams();
                        BriscaApiClient.getInstance().get("/api/get_game_users/", params, loadUsers);
                    }

                    // The socket is opened once; later reloads reuse it, and mStatusChecker
                    // reconnects it.
                    if (PlayActivity.this.mWebSocketClient == null) {

                        connectWebSocket();
                    }


                } else {
                    Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers,
                              final String errorResponse, final Throwable e) {

            Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Discard reply: on OK, removes all dimming and strips ",selected" from every slot tag so the
     * cards become plain again; on a status other than OK, shows the discard error.
     */
    JsonHttpResponseHandler message_response = new BriscaResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    PlayActivity.this.card_1.setColorFilter(0);
                    PlayActivity.this.card_2.setColorFilter(0);
                    PlayActivity.this.card_3.setColorFilter(0);
                    PlayActivity.this.card_4.setColorFilter(0);
                    PlayActivity.this.card_5.setColorFilter(0);
                    PlayActivity.this.card_6.setColorFilter(0);
                    PlayActivity.this.card_7.setColorFilter(0);
                    PlayActivity.this.card_8.setColorFilter(0);
                    PlayActivity.this.card_9.setColorFilter(0);
                    PlayActivity.this.card_10.setColorFilter(0);
                    PlayActivity.this.card_11.setColorFilter(0);
                    PlayActivity.this.card_12.setColorFilter(0);
                    PlayActivity.this.card_13.setColorFilter(0);
                    String tag = String.valueOf(PlayActivity.this.card_1.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_1.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_2.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_2.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_3.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_3.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_4.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_4.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_5.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_5.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_6.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_6.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_7.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_7.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_8.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_8.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_9.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_9.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_10.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_10.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_11.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_11.setTag(tag.replace(",selected", ""));

                    }
                    tag = String.valueOf(PlayActivity.this.card_12.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_12.setTag(tag.replace(",selected", ""));
                    }
                    tag = String.valueOf(PlayActivity.this.card_13.getTag());
                    if (tag.contains("selected")) {
                        PlayActivity.this.card_13.setTag(tag.replace(",selected", ""));
                    }


                } else {
                    Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.discard_error), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers,
                              final String errorResponse, final Throwable e) {

            Toast.makeText(PlayActivity.this, PlayActivity.this.getString(R.string.data_server_error), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Hides the action bar, shows the help button, which opens the play explanation dialog, and
     * shows the profile button only when the user is logged in.
     */
    @Override
    public void setupActionBar() {
        super.setupActionBar();
        getSupportActionBar().hide();
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PlayActivity.this).setTitle(R.string.briscas).setMessage(R.string.play_explanation)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            }
        });

        if (CustomApplication.loggedIn) {
            profileButton.setVisibility(View.VISIBLE);

        } else {
            profileButton.setVisibility(View.GONE);
        }

    }
}
