package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multiplayer hub: shows the menu and the active-games list, refreshed on a timer, and plays the
 * curtain intro before a game.
 */
public class MultiPlayer extends Activity {

	private Picasso picasso;
	UserData userData;
	private String token = "";

	boolean authorizingFacebook = false;
	boolean authorizingGoogle = false;

	int challengeOpponentId;

	JSONArray activeGames;
	JSONArray expiredChallenges;
	ActiveGamesAdapter activeGamesAdapter;

	protected Context localContext;
	protected ProgressDialog mProgressDialog;

	private Handler refreshGames = new Handler();
	Fragment prePlayFragment;

	boolean isPortrait = false;

	AlertDialog noConectionDialog;

	CallbackManager callbackManager;
	ShareDialog shareDialog;

	MediaPlayer mpFinish;
	MediaPlayer mp_Pops;

	MediaPlayer mPlayer;

	ArrayList<Movies> movies = new ArrayList<Movies>();

	String userName;

	int activeBonus;
	int areSpinning;
	Fragment bonusMoviesFragment;
	String[] catIterator;
	JSONObject currentGame;
	private GestureDetector gestureDetectorCat;
	private GestureDetector gestureDetectorOpp;
	boolean keepSpinning;
	String prevScreen;
	Thread spinning1;
	Thread spinning2;
	Thread spinning3;
	int selectedPops = -1;
	String[] popOptions = { "10", "50", "200", "1000", "5000" };
	HashMap<String, String> mpGames = new HashMap<String, String>();
	ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
	/**
	 * Milliseconds between active-games refreshes; the timer also treats 85% of this, 25500 ms, as
	 * "recently refreshed".
	 */
	int refreshLapse = 30000;
	int resourceCount = 0;
	int resourceProgress = 0;
	boolean justEnteredMPG = true;
	int corePoolSize = 6;
	int maximumPoolSize = 30;
	int keepAliveTime = 12;
	/**
	 * With a bounded queue of 30, threads beyond the 6 core threads start only once the queue is
	 * full; with 30 queued and 30 running, further tasks are rejected with
	 * RejectedExecutionException.
	 */
	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
			TimeUnit.SECONDS, workQueue);
	boolean isTimerActive = true;
	long lastRefreshGamesTime = 0L;
	int canPlayGame = 0;
	double counter = 0.0;
	private Handler hdl = new Handler();
	List<Integer> prizes1 = new ArrayList<Integer>();
	List<Integer> prizes2 = new ArrayList<Integer>();
	List<Integer> prizes3 = new ArrayList<Integer>();
	List<Integer> prizes = new ArrayList<Integer>();
	List<Integer> images = new ArrayList<Integer>();
	float timeIndex1 = 1.2F;
	float timeIndex2 = 1.0F;
	float timeIndex3 = 0.9F;
	int spinningSoundId = 0;
	private MediaPlayer mp = null;
	int runs = 0;
	int bonus1 = 0;
	int bonus2 = 0;
	int bonus3 = 0;
	int bonus = 0;
	int popswon = 0;
	ArrayList<MoviemasterData> questions = new ArrayList<MoviemasterData>();
	boolean showingStatsMovies = true;
	boolean isStatsScreenUp = false;
	boolean isRanksScreenUp = false;
	String shoppingStart = "";
	final Handler h = new Handler();
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("message");
		}
	};
	LinkedHashMap<String, int[]> allCategories = new LinkedHashMap<String, int[]>();
	String selectedCategory = "";
	int currentCat = 0;
	int currentPopOption = 0;
	String[] opponentOptions = { "Random", "Choose" };
	int currentOppOption = 0;
	int pendingGame = 0;
	boolean isBonusMoviesScreenUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_player_main);

		// CPLibrary submits its background work to this activity's pool from here on.
		CPLibrary.threadPoolExecutor = threadPoolExecutor;

		CPLibrary.contxt = this;
		localContext = CPLibrary.contxt;
		picasso = CPLibrary.picasso;

		token = CPLibrary.token;
		isPortrait = CPLibrary.isPortrait();
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.GONE);
		SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
		// Replaces the token read from CPLibrary; it is null when no token was ever stored.
		token = prefs.getString("token", null);

		appMuted = CPLibrary.getGameSoundsPreference();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras with a "userName" entry, or getExtras() is null
		// here.
		userName = extras.getString("userName");

		userData = UserData.getUserData(userName);
		movies = Movies.getMoviesLocal();
		avatarParts = CPLibrary.getAvatarPartsLocal();

		// Create customized Avatar icon if not available

		if (userData.currentAvatar.length > 0 && avatarParts.size() > 0) {
			// Builds the cached avatar icon; skipped while the avatar or the parts list is empty.
			CPLibrary.checkAvatarCreated(userData.currentAvatar, avatarParts);
		}

		// Gives a missing or empty multiplayer profile the four expected keys with empty values,
		// saved once.
		if (userData.multiPlayer == null || userData.multiPlayer.size() == 0) {
			userData.multiPlayer = new HashMap<String, String>();
			userData.multiPlayer.put("uid", "");
			userData.multiPlayer.put("firstName", "");
			userData.multiPlayer.put("lastName", "");
			userData.multiPlayer.put("imageUri", "");
			userData.saveData();
		}

		List<String> rewardList = Arrays.asList(CPLibrary.getLocalData("rewards"));
		// Every reward entry must parse as an integer, or Integer.valueOf throws
		// NumberFormatException.
		for (String s : rewardList)
			prizes.add(Integer.valueOf(s));

		// Must run after userData is loaded; the main screen reads its fields.
		goMainScreen(null);

		findViewById(R.id.tv_MPG_NewGameBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pressedOpponents(null);
			}
		});

	}

	private int expiredPopcorn;

	private void startRefreshTimer() {
		startRefreshTimer(false);
	}

	/**
	 * The first run fires after 50 ms when rightAway is set, otherwise after 15 s.
	 */
	private void startRefreshTimer(final boolean rightAway) {
		refreshGames.postDelayed(new Runnable() {
			@Override
			public void run() {

				// rightAway is captured, so every repost of this runnable skips the age check.
				// Without it, a run less than 25500 ms after the last refresh does nothing and is
				// not reposted, which ends the loop.
				if (((System.currentTimeMillis() - (lastRefreshGamesTime)) > refreshLapse * .85F || rightAway)
						&& isTimerActive) {

					refreshGames.removeCallbacks(this);

					RequestActiveGames requestActiveGames = new RequestActiveGames(Integer.toString(userData.uidV2));
					if (threadPoolExecutor != null)
						requestActiveGames.executeOnExecutor(threadPoolExecutor, new String[0]);
					else
						requestActiveGames.execute(new String[0]);

					lastRefreshGamesTime = System.currentTimeMillis();

					// Clears every pending callback on this handler, including other refresh
					// chains started by repeated goMainScreen calls, so only the repost below
					// survives and one loop runs.
					stopCallbacks();

					refreshGames.postDelayed(this, refreshLapse);
				}
			}

		}, rightAway ? 50 : 15000);
	}

	private void stopCallbacks() {
		refreshGames.removeCallbacksAndMessages(null);
	}

	public void goMainScreenLog(View v) {

		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);

		// Unsaved shop changes are sent to the fragment's discard confirmation instead of
		// navigating away.
		if (CPLibrary.screenUp.equals("SHBA")
				&& ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("MP");
		} else {

			if (CPLibrary.screenUp.equals("SPPA")) {

				closeActsScreen(null);

				// prevScreen must be set whenever the "SPPA" screen is up.
				if (prevScreen.equals("ST"))
					closeStatsScreen(v);

				if (prevScreen.equals("SHPC"))
					closeShop(v);
			}

			if (CPLibrary.screenUp.equals("MP"))
				goHomeScreen(v);

			if (CPLibrary.screenUp.equals("MPNG")) {
				closeChooseScreen(null);
				goMainScreen(null);
			} else
				goMainScreen(v);

		}
	}

	public void goMainScreen(View v) {
		String firstTimeMPG = CPLibrary.getLocalData("enteredMPG", true);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

		// First visit only: stores the "OK" flag and prompts for a name if it was never changed.
		if (firstTimeMPG == null || !firstTimeMPG.equals("OK")) {
			CPLibrary.saveLocalData("enteredMPG", "OK");

			if (!userData.userNameUpdated)
				nameCharacter();
		}

		closeOtherScreens();

		CPLibrary.screenUp = "MP";

		// screenUp must be set first; the navigation buttons are reset from it.
		resetNavigationButtons(CPLibrary.screenUp);

		findViewById(R.id.ll_MP_MenuScreen).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.GONE);
		findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.GONE);
		findViewById(R.id.ll_MPG_StartGame).setVisibility(View.GONE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

		if (activeGamesAdapter != null) {
			String itemCount = activeGamesAdapter.getCount() + "";
		}
		showProgressDialog("Getting Active Games.....", "");

		isTimerActive = true;
		// Re-enables the timer and refreshes after 50 ms instead of waiting for the regular lapse.
		startRefreshTimer(true);

		// Cleared to -1 once the reminder is shown, so it appears only once.
		if (userData.invitedBy > 0)
			invitationReminderMessage();

		((TextView) findViewById(R.id.tv_MPG_Main_OwnName)).setText(userData.userNameV2);
		((TextView) findViewById(R.id.txt_popcorns)).setText(NumberFormat.getInstance().format(userData.popcorn));
		((TextView) findViewById(R.id.txt_points))
				.setText(NumberFormat.getInstance().format(userData.mp_Points + userData.sp_Points));

		// Cache name is the eight avatar parts zero-padded to four digits plus "x3", e.g.
		// {1,2,3,4,5,6,7,8} gives "00010002000300040005000600070008x3". currentAvatar needs at
		// least eight entries.
		String uriToImage = CPLibrary.contxt.getFilesDir() + "/rankscache/"
				+ String.format("%04d", userData.currentAvatar[0]) + String.format("%04d", userData.currentAvatar[1])
				+ String.format("%04d", userData.currentAvatar[2]) + String.format("%04d", userData.currentAvatar[3])
				+ String.format("%04d", userData.currentAvatar[4]) + String.format("%04d", userData.currentAvatar[5])
				+ String.format("%04d", userData.currentAvatar[6]) + String.format("%04d", userData.currentAvatar[7])
				+ "x3";

		File imgFile = new File(uriToImage);
		// With no cached file the image view keeps whatever it already shows.
		if (imgFile.exists())
			Picasso.with(this).load(imgFile).into((ImageView) findViewById(R.id.iv_MPG_Main_OwnImage));

		final View changeNameButton = findViewById(R.id.tv_MPG_Main_ChangeNameBtn);
		if (userData.userNameUpdated) {
			// INVISIBLE keeps the button's layout space; the listener is removed so it cannot be
			// tapped.
			changeNameButton.setVisibility(View.INVISIBLE);
			changeNameButton.setOnClickListener(null);
		} else {

			changeNameButton.setVisibility(View.VISIBLE);
			changeNameButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nameCharacter();
				}
			});
		}

	}

	public void goHomeScreen(View v) {
		// Stops any pending refresh runnable from firing a request after the activity finishes.
		isTimerActive = false;
		userData.saveData(false);

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

	}

	/**
	 * Makes sure every challenge game's opponent has a cached avatar icon, then rebuilds the list
	 * adapter from the whole array.
	 */
	public void createAvatarIconsAndPopulateDisplay(JSONArray games) {

		for (int n = 0; n < games.length(); n++) {

			try {

				JSONObject thisItem = games.getJSONObject(n);

				// A game counts as a challenge if it has an opponent uid or a positive
				// challenge_game; only those carry opponent avatar data.
				boolean isChallenge = thisItem.getInt("op_uid") != 0;
				isChallenge |= thisItem.getInt("challenge_game") > 0;

				if (isChallenge) {

					JSONObject opponentFullData = thisItem.getJSONObject("opponent");
					JSONObject theAvatar = opponentFullData.getJSONObject("avatar");

					int[] avatar = { theAvatar.getInt("Backdrop"), theAvatar.getInt("Body"), theAvatar.getInt("Eyes"),
							theAvatar.getInt("Mouth"), theAvatar.getInt("Hat"), theAvatar.getInt("Left Arm"),
							theAvatar.getInt("Right Arm"), theAvatar.getInt("Weapon") };

					// This cache name has no "x3" suffix; the icon is generated only when that
					// file is missing.
					String uriToImage = CPLibrary.contxt.getFilesDir() + "/rankscache/"
							+ String.format("%04d", avatar[0]) + String.format("%04d", avatar[1])
							+ String.format("%04d", avatar[2]) + String.format("%04d", avatar[3])
							+ String.format("%04d", avatar[4]) + String.format("%04d", avatar[5])
							+ String.format("%04d", avatar[6]) + String.format("%04d", avatar[7]);

					File imgFile = new File(uriToImage);

					if (!imgFile.exists()) {

						CPLibrary.createAvatarIcon(avatar, avatarParts);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		activeGames = games;

		ListView theGridView = (ListView) findViewById(R.id.lv_MP_ActiveGames);

		activeGamesAdapter = new ActiveGamesAdapter(this, activeGames);
		theGridView.setAdapter(activeGamesAdapter);

	}

	private void checkExpiredGames() {

		if (expiredChallenges != null && expiredChallenges.length() > 0) {

			String opponentsNames = "";

			int popExpired = 0;
			int x = 0;
			try {
				for (; x < expiredChallenges.length(); x++)
					opponentsNames += "\n" + expiredChallenges.get(x);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String msg = "Your challenge request(s) to" + opponentsNames + "\nexpired or was declined... ";

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							isShowingExpiredMessage = false;
						}
					});

			alertDialogBuilder.create();
			// The flag keeps repeated refreshes from stacking dialogs; only the OK button clears
			// it.
			if (!isShowingExpiredMessage)
				alertDialogBuilder.show();

			isShowingExpiredMessage = true;
			userData.updatePopcorn(popExpired, true);
			((TextView) findViewById(R.id.txt_popcorns)).setText(Integer.toString(userData.popcorn));
		}

	}

	boolean isShowingExpiredMessage = false;
	boolean isDialogOpen = false;

	private void invitationReminderMessage() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "multiGameUserLookup");
		params.put("uid", Integer.toString(userData.invitedBy));

		CPLibrary.GeneratePostCall acceptChallengePostCall = new CPLibrary.GeneratePostCall(
				"https://api.trivia-backend.example/v1/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
					@Override
					public void onFinished(String result) {

						try {
							JSONObject inviterData = new JSONObject(result);
							// A response without "name" shows no reminder and leaves invitedBy
							// unchanged.
							if (inviterData.has("name"))
								showMessage(inviterData.get("name").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		goThroughExecutor(acceptChallengePostCall, params);

	}

	private void showMessage(final String pInviterNameData) {
		// invitedBy is saved as -1 before the dialog appears, so the reminder is not repeated
		// whichever button is pressed.
		final int invitedby = userData.invitedBy;
		userData.invitedBy = -1;
		userData.saveData();

		String msg = "Remember " + pInviterNameData
				+ " challenged you to play a game. Go to Create Game, then select 'Choose' in opponent area and you will be able to search him.";

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("PopcornTrivia Invitation").setMessage(msg).setCancelable(false)
				.setNegativeButton("Maybe Later...", null)
				.setPositiveButton("Lets Go", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						setupStartScreen(pInviterNameData, invitedby, -1, -1);

					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	boolean appMuted = false;

	private void startGame(String pGid) {

		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.VISIBLE);

		findViewById(R.id.rl_MPG_PrePlay_GameContent).setVisibility(View.INVISIBLE);

		findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.INVISIBLE);

		activeGamesAdapter.clearGrid();

		AnimatorSet set = new AnimatorSet();

		// Each curtain starts one full screen width off its own edge and slides to 0 over 500 ms.
		int horOffset = getWindowManager().getDefaultDisplay().getWidth();

		final RelativeLayout leftCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_PrePlay_left);
		final RelativeLayout rightCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_PrePlay_right);

		ObjectAnimator anim1 = ObjectAnimator.ofFloat(leftCurtain, "translationX", -horOffset, 0);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(rightCurtain, "translationX", horOffset, 0);

		set.setDuration(500);
		set.playTogether(anim1, anim2);

		JSONObject thisGame = null;

		try {
			for (int x = 0; x < activeGames.length(); x++) {
				JSONObject thisItem = activeGames.getJSONObject(x);
				// The gid value must equal pGid as stored, so it has to be a String; when nothing
				// matches, thisGame stays null.
				if (thisItem.get("gid").equals(pGid)) {
					thisGame = thisItem;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final JSONObject game = thisGame;

		// OPPONENT CHARACTER

		int[] opponentAvatar = new int[8];

		try {
			JSONObject opponent = thisGame.getJSONObject("opponent");
			JSONObject thisAvatar = opponent.getJSONObject("avatar");

			opponentAvatar[0] = thisAvatar.getInt("Backdrop");
			opponentAvatar[1] = thisAvatar.getInt("Body");
			opponentAvatar[2] = thisAvatar.getInt("Eyes");
			opponentAvatar[3] = thisAvatar.getInt("Mouth");
			opponentAvatar[4] = thisAvatar.getInt("Hat");
			opponentAvatar[5] = thisAvatar.getInt("Left Arm");
			opponentAvatar[6] = thisAvatar.getInt("Right Arm");
			opponentAvatar[7] = thisAvatar.getInt("Weapon");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		DisplayMetrics metrics = CPLibrary.contxt.getResources().getDisplayMetrics();
		if (isPortrait) {

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_leftAvatar))
					.setImageBitmap(CPLibrary.createAvatar(opponentAvatar, CPLibrary.getAvatarPartsLocal(), 6));

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_RightAvatar))
					.setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, CPLibrary.getAvatarPartsLocal(), 6));

		}

		else {

			// Landscape avatar scale follows screen height: 1400 px gives 8, 1080 px gives 6 (6.17
			// truncated), 700 px gives 4. Portrait always uses 6.
			int size = (int) ((metrics.heightPixels / 1400.0) * 8);

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_leftAvatar))
					.setImageBitmap(CPLibrary.createAvatar(opponentAvatar, CPLibrary.getAvatarPartsLocal(), size));

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_RightAvatar))
					.setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, CPLibrary.getAvatarPartsLocal(), size));
		}

		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {

				leftCurtain.setVisibility(View.VISIBLE);
				rightCurtain.setVisibility(View.VISIBLE);

				if (!appMuted) {
					// The sound starts 300 ms into the curtain animation. Each play creates a new
					// MediaPlayer and releases it when playback ends.
					Handler dh = new Handler();
					dh.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPlayer = MediaPlayer.create(MultiPlayer.this, R.raw.challenge_stats_start);
							mPlayer.start();
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mPlayer.stop();
									mPlayer.release();
								}

							});
						}
					}, 300);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				findViewById(R.id.rl_MPG_PrePlay_GameContent).setVisibility(View.VISIBLE);
				showGameDetails(game);

				try {

					// When the game's challenge field holds the user's own uid, the user was
					// challenged and must answer; otherwise the server is asked whether this gid
					// can be played.
					if (game.getInt("challenge") == userData.uidV2)

						prepareChallengeInput(game);
					else
						checkCanPlayGame(game.getInt("gid"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		try {
			// A failing animation start is logged, and the game details are then not shown.
			set.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
