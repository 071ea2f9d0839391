/*
 * Drives the home menu: onCreate binds the menu buttons, starts the welcome-card press animation,
 * preloads a rewarded video ad and wires each button to a screen or action, while initComponents
 * and setupActionBar show or hide controls based on CustomApplication.loggedIn. The fast-match
 * button opens a progress dialog and sends a GET to /api/fast_match/, whose handler sends the user
 * to a waiting room or the play screen, or, when the server reports missing coins, offers the
 * rewarded ad through createCoinsNeededDialog. A watched ad reports back through
 * /api/reward_user/, whose handler stores the returned coin total. The rooms button plays the two
 * welcome views off screen before opening the rooms list, and the friends button slides the
 * welcome card onto a random menu button before opening the couple screen.
 */
package es.ixvibex.brisca.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONObject;

public class HomeActivity extends BriscaActivity {

	/**
	 * Menu buttons are bound in onCreate, and initComponents and the click listeners rely on them
	 * being set there.
	 */
	Button loginButton;
	Button registerButton;
	Button roomsButton;
	Button rankingsButton;
	Button friendsButton;
	Button rulesButton;
	Button tournamentsButton;
	Button fastMatchButton;

	private AdView adView;


	/**
	 * Created by the fast-match click just before the request and cancelled by both
	 * fastMatchHandler callbacks, so those callbacks assume the click has already run.
	 */
	ProgressDialog progressDialog;
	Boolean hasTriedLogin = false;
	/**
	 * Holds the preloaded rewarded ad. It is null while no ad is loaded, after a failed load or
	 * show, and after the ad is dismissed, and createCoinsNeededDialog checks it for null before
	 * showing.
	 */
	private RewardedAd mRewardedVideoAd;

	// *** Start Animation variables

	/**
	 * Dimensions of the screen
	 */
	private int screenSizeWidth, screenSizeHeight;

	/**
	 * Pixel conversion used by floats
	 */
	private float dipScalar;


	/**
	 * Amount of time a press of the menu takes
	 */
	private long menuPressDuration = 300;


	private long menuCardAppearDuration = 400;

	/**
	 * Amount of time for the card contents to appear
	 */
	private long menuCardAlphaDuration = 100;

	/**
	 * Set to 25 dp in pixels by pushDownMenuCard and read by animateMenuCardDisappear, so the
	 * push-down must run first or the disappear offsets are zero.
	 */
	private float menuShadowOffset;

  	private long menuCardDisappearDuration = 400;
  	private long menuCardDisappearAlphaDuration = 400;
  	
  	//Scale amount of the menu when user presses down
  	private float menuPressDownScale = 0.9f;

  	/**
  	 * Candidate targets for getRandomButton, filled in onCreate with seven of the eight menu
  	 * buttons.
  	 */
  	List<Button> buttons=new ArrayList<>();

	/**
	 * Handles the fast-match reply. With status OK, finished true opens WaitingGameActivity with
	 * the room_id extra and finished false opens PlayActivity. Otherwise an error_message
	 * mentioning "monedas" opens the coins dialog, and any other message picks a toast by
	 * substring, with unmatched text falling back to the generic server error. A missing key
	 * throws and lands in the catch with the same generic toast.
	 */
	JsonHttpResponseHandler fastMatchHandler = new BriscaResponseHandler() {
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Cancelled first so the spinner closes on every outcome, including the exception
			// path.
			progressDialog.cancel();
			try {
				if (response.getString("status").equals("OK")) {
					Log.i("DEBUG", String.valueOf(response.getBoolean("finished")));
					if (response.getBoolean("finished")) {
						Log.i("DEBUG", response.getString("room_id"));
						Intent intent = new Intent(HomeActivity.this, WaitingGameActivity.class);
						intent.putExtra("room_id", response.getString("room_id"));
						startActivity(intent);
					} else {
						Intent intent = new Intent(HomeActivity.this, PlayActivity.class);
						startActivity(intent);
					}

				} else {
					Log.d("DEBUG", response.getString("error_message"));
					String message="";

					if (response.getString("error_message").contains("monedas")) {
						createCoinsNeededDialog(getString(R.string.no_coins_title),getString(R.string.no_coins_message)).show();
					}else{
						if (response.getString("error_message").contains("torneo")){
							message=getString(R.string.tournament_game);
						}else if(response.getString("error_message").contains("registrarse")){
							message=getString(R.string.registration_required);
						}else if(response.getString("error_message").contains("Error")){
							message=getString(R.string.data_server_error);
						}else{
							message=getString(R.string.data_server_error);
						}
						// Each branch above assigns a resource string, so the toast appears
						// whenever that string is longer than one character.
						if(message.length()>1)
							Toast.makeText(HomeActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(HomeActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
			}
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
	    	progressDialog.cancel();
			Toast.makeText(HomeActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
	    }
	};

	/**
	 * Handles the reward report. With status OK the server's coins value replaces the stored coin
	 * count, while any other status, a missing key or a network failure only shows a toast and
	 * leaves the count unchanged.
	 */
	JsonHttpResponseHandler reward_response = new BriscaResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				if (response.getString("status").equals("OK")) {
					AppPreferences.getInstance(getApplicationContext()).setCoins(response.getInt("coins"));
				} else {
					Toast.makeText(HomeActivity.this, "Error al cargar monedas", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(HomeActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
			Toast.makeText(HomeActivity.this, getString(R.string.data_server_error), Toast.LENGTH_LONG).show();
		}
	};

	public float centerX;
	public float centerY;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.home);

			
		// Pixels per dp, for example 2.0 on a 320 dpi screen; pushDownMenuCard multiplies it into
		// the shadow offset.
		dipScalar = getApplicationContext().getResources().getDisplayMetrics().density; 
		 
		loginButton = findViewById(R.id.loginButton);
		registerButton = findViewById(R.id.registerButton);
		roomsButton = findViewById(R.id.roomsButton);
		rankingsButton = findViewById(R.id.rankingsButton);
		tournamentsButton = findViewById(R.id.tournamentsButton);
		friendsButton = findViewById(R.id.friendsButton);
		rulesButton = findViewById(R.id.rulesButton);
		fastMatchButton = findViewById(R.id.fastMatchButton);
		buttons.add(loginButton);
		buttons.add(registerButton);
		buttons.add(roomsButton);
		buttons.add(rankingsButton);
		buttons.add(tournamentsButton);
		buttons.add(rulesButton);
		buttons.add(fastMatchButton);


		// One request object is built here and reused both for the first rewarded-ad load and for
		// each reload after dismissal.
		AdRequest adRequest = new AdRequest.Builder().build();

		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel size. Only the height is used, to send the welcome views half a screen up in
		// animateMenuCardDisappear.
		screenSizeWidth = display.getWidth();
		screenSizeHeight = display.getHeight();

		// *** Retrieve the welcome views
		View welcomeQuestion = findViewById(R.id.welcome_q);
		View welcomeAnswer = findViewById(R.id.welcome_a);

		// *** Set the ClipChildren property of the layout holding the views to false
		((ViewGroup)welcomeQuestion.getParent()).setClipChildren(false);

		// *** Push down the menu
		pushDownMenuCard(welcomeQuestion, welcomeAnswer);

		// Preloads a rewarded ad so the coins dialog can show one at once. On success the ad is
		// kept in mRewardedVideoAd and given a full-screen callback; on failure the field is
		// cleared.
		RewardedAd.load(HomeActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						mRewardedVideoAd = ad;
						// The callback keeps a reference to itself so the dismissal handler can
						// reload with this same callback, giving every later ad the same
						// full-screen handling.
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
								RewardedAd.load(HomeActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, loadCallback);
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when ad fails to show.
								Log.e("brisca GCM", "Ad failed to show fullscreen content.");
								// Cleared so the dialog's Yes button shows its toast instead of
								// reusing this ad.
								mRewardedVideoAd = null;
							}

							@Override
							public void onAdImpression() {
								// Called when an impression is recorded for an ad
								Log.d("brisca GCM", "Ad recorded an impression.");
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when ad is shown.
								Log.d("brisca GCM", "Ad showed fullscreen content.");
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.d("brisca GCM", loadAdError.toString());
						mRewardedVideoAd = null;
					}

				});

		roomsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes false, so neither disappear set gets the extra pressed-scale step;
				// RoomsActivity opens when the question card's animation ends.
				animateMenuCardDisappear(welcomeQuestion, welcomeAnswer, false);
			}

		});

	   	rulesButton.setOnClickListener(new Button.OnClickListener() {				
				
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeActivity.this,
						RulesActivity.class);
				startActivity(intent);
			}
		});

	   	loginButton.setOnClickListener(new Button.OnClickListener() {				
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});
	   	
	   	registerButton.setOnClickListener(new Button.OnClickListener() {				
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		});

	   	rankingsButton.setOnClickListener(new Button.OnClickListener() {				
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeActivity.this,
						RankingActivity.class);
				startActivity(intent);
			}
		});
	   	
	   	friendsButton.setOnClickListener(new Button.OnClickListener() {				
			
			@Override
			public void onClick(View arg0) {
				Button b=getRandomButton(buttons);
				// Slides the welcome question card onto a randomly chosen menu button, then opens
				// CoupleActivity once the slide ends.
				moveCard(welcomeQuestion,b);
			}
		});

	   	tournamentsButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(HomeActivity.this,
						TournamentsActivity.class);
				startActivity(i);
			}
		});


		fastMatchButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancelable, so the user can close the spinner while waiting; the request keeps
				// going and its handler cancels the dialog again.
				progressDialog = ProgressDialog.show(HomeActivity.this, "", "Cargando", true);
				progressDialog.setCancelable(true);
				RequestParams params = new RequestParams();
				// Sends no parameters; fastMatchHandler decides the next screen from the reply.
				BriscaApiClient.getInstance().get("/api/fast_match/",params, fastMatchHandler);
			}
		});



	}

	/**
	 * Picks a uniform index from a fresh Random. An empty list makes nextInt(0) throw
	 * IllegalArgumentException, so callers pass the filled buttons list.
	 */
	private Button getRandomButton(List<Button> buttons) {
    	return buttons.get(new Random().nextInt(buttons.size()));
	}


	/**
	 * Converts the target's screen position into the card parent's coordinates. With the parent at
	 * screen (0, 200) and the button at (100, 800), the card animates to x 100, y 600 over 300 ms.
	 */
	private void moveCard(final View card, final View to) {
		ViewGroup parent = (ViewGroup) card.getParent();
		int parent_location[]=new int[2];
		parent.getLocationOnScreen(parent_location);
		int to_location[]=new int[2];
		to.getLocationOnScreen(to_location);
		int x=to_location[0]-parent_location[0];
		int y=to_location[1]-parent_location[1];
		card.animate().x(x).y(y).setDuration(300)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// At the end the card is placed at the target's own x and y, which are
						// relative to the target's parent, and then CoupleActivity is started.
						card.setX(to.getX());
						card.setY(to.getY());
						startActivity(new Intent(HomeActivity.this, CoupleActivity.class));
					}
				});

	}



	/**
	 * Builds, without showing, the dialog offered when fast match fails for lack of coins. Yes
	 * shows the loaded rewarded ad, or a toast when none is loaded, and Cancel just dismisses.
	 */
	private AlertDialog createCoinsNeededDialog(String title,String message){
		return new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (mRewardedVideoAd != null) {
							mRewardedVideoAd.show(HomeActivity.this, new OnUserEarnedRewardListener() {
								@Override
								public void onUserEarnedReward(RewardItem rewardItem) {
									// Reports the reward with a code computed from the stored
									// coins. Math.max keeps the divisor at least 1, so 0 coins
									// gives 104729 % 1 = 0 and 10 coins gives 104729 % 10 = 9.
									RequestParams params = new RequestParams();
									params.put("code", String.valueOf(
											104729 % Math.max(1, AppPreferences.getInstance(getApplicationContext()).getCoins())));

									BriscaApiClient.getInstance().get("/api/reward_user/", params, reward_response);

								}
							});
						} else {
							Toast.makeText(HomeActivity.this, "No ha sido posible en estos momentos", Toast.LENGTH_LONG).show();
						}

					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).setMessage(message).setTitle(title)
				.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initComponents() {
		super.initComponents();

		// The banner is loaded with a fresh request each time the components are set up.
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Logged-in users see rooms, fast match and rules but not login and register; guests get
		// the reverse. Rankings, tournaments and friends keep their layout visibility in both
		// cases.
		if (CustomApplication.loggedIn){
			loginButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
			roomsButton.setVisibility(View.VISIBLE);
			fastMatchButton.setVisibility(View.VISIBLE);
			rulesButton.setVisibility(View.VISIBLE);
		}else{
			loginButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);
			roomsButton.setVisibility(View.GONE);
			rulesButton.setVisibility(View.GONE);
			fastMatchButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
		// Help opens a dialog built from the briscas title and briscas_online message. Back is
		// hidden on this screen, and profile is shown only to logged-in users.
		helpButton.setVisibility(View.VISIBLE);
		helpButton.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View v) {
	    		new AlertDialog.Builder(HomeActivity.this)
    			.setTitle(R.string.briscas)
    			.setMessage(R.string.briscas_online)
    			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int which) {
    			        dialog.dismiss();
    			    }
    			})
    			.create().show();
			}
		});
		backButton.setVisibility(View.GONE);

		 if (CustomApplication.loggedIn){
		    	profileButton.setVisibility(View.VISIBLE);
		  }else{
		    	profileButton.setVisibility(View.GONE);
		  }
	}

	/** Animation stuff **/

	
	/**
	 * Push down the menu
	 *
	 */
	private void pushDownMenuCard(View welcomeQuestion, View welcomeAnswer) {

		// *** Push down the question view
		ScaleAnimation scaleDownWelcomeQuestion = new ScaleAnimation(1, menuPressDownScale, 1, menuPressDownScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Both views shrink to 90% about their centres over 300 ms, and setFillAfter keeps them
		// shrunk after the animation ends.
		scaleDownWelcomeQuestion.setDuration(menuPressDuration);
		scaleDownWelcomeQuestion.setFillAfter(true);

		welcomeQuestion.startAnimation(scaleDownWelcomeQuestion);

		// With the set's shared interpolator (true), the answer view scales and slides from the
		// shadow offset back to its layout position at the same time.
		AnimationSet imageDownSet = new AnimationSet(true);

		ScaleAnimation scaleDownWelcomeAnswer = new ScaleAnimation(1, menuPressDownScale, 1, menuPressDownScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleDownWelcomeAnswer.setDuration(menuPressDuration);
		scaleDownWelcomeAnswer.setFillAfter(true);
		imageDownSet.addAnimation(scaleDownWelcomeAnswer);

		// 25 dp in pixels, for example 50 px at density 2.0, stored for the disappear animation as
		// well.
		menuShadowOffset = dipScalar * 25;
		TranslateAnimation translateDown = new TranslateAnimation(menuShadowOffset, 0, menuShadowOffset, 0);
		translateDown.setDuration(menuPressDuration);
		translateDown.setFillAfter(true);
		imageDownSet.addAnimation(translateDown);
		imageDownSet.setFillAfter(true);

		welcomeAnswer.startAnimation(imageDownSet);

		Log.d("DEBUG", "HE TERMINADO DE ANIMA$");

	}
	
	/**
	 * Do the animation for the menu disappearing
	 */
	private void animateMenuCardDisappear(View welcomeQuestion, final View welcomeAnswer, boolean pressedLogin) {
		
		// Each child keeps its own interpolator (false). The answer view moves up by half the
		// screen height from its shadow offset: on a 1920 px screen with a 50 px offset its y goes
		// from 50 to -910 while it fades out over 400 ms.
		AnimationSet otherDisappearSet = new AnimationSet(false);
		
		TranslateAnimation translateUp = new TranslateAnimation(menuShadowOffset, menuShadowOffset, menuShadowOffset, -screenSizeHeight/2 + menuShadowOffset);
		translateUp.setDuration(menuCardDisappearDuration);
		translateUp.setFillAfter(true);
		otherDisappearSet.addAnimation(translateUp);
		
		// *** Add fade animation as well
		AlphaAnimation otherDisappearAlpha = new AlphaAnimation(1, 0);
		otherDisappearAlpha.setFillAfter(true);
		otherDisappearAlpha.setDuration(menuCardDisappearAlphaDuration);
		otherDisappearSet.addAnimation(otherDisappearAlpha);
				
		// *** Set the listener for the animation
		otherDisappearSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Set to GONE after the fade so the view no longer takes layout space; fillAfter
				// alone would only keep it invisible.
				welcomeAnswer.setVisibility(View.GONE);				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				// Do nothing				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// Do nothing				
			}
			
		});
		
		if (pressedLogin){
			
			// *** Scale down the pressed button so it looks like it is being 'pushed'
			ScaleAnimation pressedDisappearAnimation = new ScaleAnimation(menuPressDownScale, menuPressDownScale, menuPressDownScale, menuPressDownScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Zero duration with equal start and end scales just holds the 0.9 press scale for the
			// whole set.
			pressedDisappearAnimation.setDuration(0);
			pressedDisappearAnimation.setFillAfter(true);
			otherDisappearSet.addAnimation(pressedDisappearAnimation);
		
		}
					
		welcomeAnswer.startAnimation(otherDisappearSet);
		
		AnimationSet pressedDisappearSet = new AnimationSet(false);
		
		// The question view travels half a screen up on an accelerate-decelerate curve and fades
		// out. Its end listener hides it and opens RoomsActivity, so the rooms screen appears only
		// after this animation completes.
		TranslateAnimation translateDown = new TranslateAnimation(0, 0, 0, -screenSizeHeight/2);
		translateDown.setDuration(menuCardDisappearDuration);						
		translateDown.setInterpolator(new AccelerateDecelerateInterpolator());		
		translateDown.setFillAfter(true);
		pressedDisappearSet.addAnimation(translateDown);
		
		// *** Add fade animation as well
		AlphaAnimation pressedDisappearAlpha = new AlphaAnimation(1, 0);
		pressedDisappearAlpha.setDuration(menuCardDisappearAlphaDuration);
		pressedDisappearSet.addAnimation(pressedDisappearAlpha);
		
		// *** Set the listener for the animation
		pressedDisappearSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				welcomeQuestion.setVisibility(View.GONE);				
				startActivity(new Intent(HomeActivity.this, RoomsActivity.class));
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				// Do nothing				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// Do nothing				
			}
			
		});
		
		if (pressedLogin){
			
			// *** Scale down the pressed button so it looks like it is being 'pushed'
			ScaleAnimation pressedDisappearAnimation = new ScaleAnimation(menuPressDownScale, menuPressDownScale, menuPressDownScale, menuPressDownScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			pressedDisappearAnimation.setDuration(0);
			pressedDisappearAnimation.setFillAfter(true);
			pressedDisappearSet.addAnimation(pressedDisappearAnimation);
		
		}
		
		welcomeQuestion.startAnimation(pressedDisappearSet);				
		
	}

	private void move (long duration, long delay, float startX, float endY) {


	}

}
