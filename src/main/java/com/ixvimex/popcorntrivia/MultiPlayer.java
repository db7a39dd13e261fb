/*
 * Runs the multiplayer hub of a movie trivia game. It lists the player's games from the server,
 * opens a game's pre-play screen, downloads that game's question images and launches the game
 * activity, shows finished results with a three-wheel popcorn prize, and creates new games through
 * a category and opponent picker. A Handler-driven timer starts RequestActiveGames on the shared
 * thread pool; its result fills allCategories once, caches opponent avatar icons, rebuilds
 * ActiveGamesAdapter and checks expired and pending games. Row taps route to startGame, viewGame
 * or the challenge screen, and startGame continues through checkCanPlayGame, RequestGameData and
 * parseMultiPlayerQuestions, whose downloads are counted in resourceCount and resourceProgress
 * until play becomes tappable. CPLibrary.screenUp holds a short code for the visible screen, and
 * navigation, back handling and result routing all branch on it, while bonusMoviesFragment holds
 * whichever fragment fills the screensfragment container.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.ixvimex.popcorntrivia.Utilities.MyLog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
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
 * <p>
 * Multiplayer screen: bottom navigation, fragment-hosted secondary screens, and the new-game
 * picker, where swipes choose a category and an opponent.
 */
@SuppressWarnings("deprecation")
public class MultiPlayer extends Activity {

	/**
	 * Copied from CPLibrary.picasso in onCreate. onResume writes it back into CPLibrary when the
	 * library's copy is null, and startSpinning hands it to SpinIt before any wheel starts.
	 */
	private Picasso picasso;
	/**
	 * Loaded by userName in onCreate and replaced by closeBonusMovies, backFromChangeName and
	 * request code 7 in onActivityResult. Server calls read uidV2 from it, and its saveData
	 * methods persist local changes.
	 */
	UserData userData;
	/**
	 * Set from CPLibrary.token and then overwritten by the stored 'token' preference, which is
	 * null when none was saved. onResume copies it back into CPLibrary when the library's value is
	 * null.
	 */
	private String token = "";

	/**
	 * Only while this is true does onActivityResult pass a result on to callbackManager, and the
	 * flag is cleared right after that.
	 */
	boolean authorizingFacebook = false;
	boolean authorizingGoogle = false;

	/**
	 * Opponent uid preset by setupStartScreen when a positive id arrives. createGame sends it as
	 * 'opponent' only for a challenge request.
	 */
	int challengeOpponentId;

	/**
	 * Last 'games' array from the server, replaced by each list refresh. startGame, viewGame,
	 * actualStart and checkWaitingScreen each find a game in it by gid.
	 */
	JSONArray activeGames;
	/**
	 * Entries of the 'expired' array from the latest refresh; checkExpiredGames lists them one per
	 * line.
	 */
	JSONArray expiredChallenges;
	/**
	 * A new adapter is built on every list refresh. clearGrid blanks it when a game screen opens
	 * or a refresh fails, and it leaves activeGames untouched.
	 */
	ActiveGamesAdapter activeGamesAdapter;

	/**
	 * Kept so onResume can restore CPLibrary.contxt if the library's copy has been cleared.
	 */
	protected Context localContext;
	/**
	 * One dialog reused by showProgressDialog. The RequestActiveGames result dismisses it while
	 * the timer is active.
	 */
	protected ProgressDialog mProgressDialog;

	/**
	 * Owns the refresh runnable. stopCallbacks removes everything posted to this handler, so any
	 * other work posted here would be cancelled at the next refresh.
	 */
	private Handler refreshGames = new Handler();
	/**
	 * Acts fragment shown in the prePlayFragment container. closeActsScreen removes it, and
	 * onBackPressed asks it whether an act is being prepared.
	 */
	Fragment prePlayFragment;

	/**
	 * Read from CPLibrary.isPortrait in onCreate and onResume. It picks the orientation lock, the
	 * avatar bitmap sizes and which background image a question downloads.
	 */
	boolean isPortrait = false;

	/**
	 * Held so that a failed refresh opens at most one 'No connection' dialog at a time and the
	 * next successful refresh can dismiss it.
	 */
	AlertDialog noConectionDialog;

	/**
	 * Created in onCreate. shareFacebook registers its share callback on it, and onActivityResult
	 * forwards results to it while authorizingFacebook is set.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	/**
	 * Win or lose sound, created for each result and released when playback completes.
	 */
	MediaPlayer mpFinish;
	MediaPlayer mp_Pops;

	/**
	 * Curtain intro and bonus sounds; each play creates a new player that releases itself on
	 * completion.
	 */
	MediaPlayer mPlayer;

	ArrayList<Movies> movies = new ArrayList<Movies>();

	/**
	 * Taken from the launching intent's 'userName' extra. It keys UserData.getUserData and is
	 * passed to the fragments and to the game activity.
	 */
	String userName;

	/**
	 * Number of bonus tiles, 0 to 3, from the last finished spin.
	 */
	int activeBonus;
	/**
	 * Wheels still spinning. startSpinning sets it to 3, each finishedSpinning call subtracts one,
	 * and the round is scored when it reaches 0. While it is above 0 on the 'MP' screen,
	 * onBackPressed ignores back.
	 */
	int areSpinning;
	/**
	 * Whichever fragment was last put in the screensfragment container: stats, ranks, shop, gifts,
	 * share or opponent chooser. Handlers cast it according to CPLibrary.screenUp, so the screen
	 * code and this reference must agree.
	 */
	Fragment bonusMoviesFragment;
	/**
	 * Category names in allCategories order, rebuilt by setupStartScreen. While it is still null,
	 * each refresh reloads the categories from the server; after the first picker opens, the
	 * loaded categories are kept.
	 */
	String[] catIterator;
	/**
	 * Game shown on the results screen, set by viewGame. saveGameViewed and both rematch buttons
	 * read it.
	 */
	JSONObject currentGame;
	private GestureDetector gestureDetectorCat;
	private GestureDetector gestureDetectorOpp;
	boolean keepSpinning;
	/**
	 * Screen code saved before the acts screen or the name fragment opens. Back handling and
	 * goMainScreenLog use it to decide what to close or reopen.
	 */
	String prevScreen;
	/**
	 * Threads that run the three SpinIt wheels started by startSpinning.
	 */
	Thread spinning1;
	Thread spinning2;
	Thread spinning3;
	/**
	 * Passed to the opponent chooser as 'pops'; nothing in this class changes it from -1.
	 */
	int selectedPops = -1;
	/**
	 * Labels indexed by currentPopOption. setupStartScreen resets that index to 0 and nothing here
	 * moves it, so the chooser receives '10'.
	 */
	String[] popOptions = { "10", "50", "200", "1000", "5000" };
	HashMap<String, String> mpGames = new HashMap<String, String>();
	/**
	 * Loaded from local storage in onCreate. It is used to draw avatars, to sum the bonus
	 * percentages of worn parts, and it is passed to the fragments.
	 */
	ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
	/**
	 * Milliseconds between active-games refreshes; the timer also treats 85% of this, 25500 ms, as
	 * "recently refreshed".
	 * Milliseconds: 30 s normally, 10 s while the waiting screen is up.
	 */
	int refreshLapse = 30000;
	/**
	 * Number of image downloads expected for the game being prepared. parseMultiPlayerQuestions
	 * adds one per download, and fireDownloadTask takes one back for each skipped path.
	 */
	int resourceCount = 0;
	/**
	 * Successful downloads so far. When it equals resourceCount the pre-play card becomes
	 * tappable; a failed download does not advance it.
	 */
	int resourceProgress = 0;
	/**
	 * True until the first successful refresh. If that refresh has no games, the new-game picker
	 * opens by itself.
	 */
	boolean justEnteredMPG = true;
	/**
	 * Pool settings: 6 core threads, at most 30 threads, and threads above the core count end
	 * after 12 idle seconds. ThreadPoolExecutor adds threads beyond the core only once the 30-slot
	 * queue is full, and it rejects tasks with RejectedExecutionException when both are full.
	 */
	int corePoolSize = 6;
	int maximumPoolSize = 30;
	int keepAliveTime = 12;
	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
	/**
	 * onCreate also stores this pool in CPLibrary.threadPoolExecutor, so library calls and this
	 * class share the same pool.
	 */
	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
			TimeUnit.SECONDS, workQueue);
	/**
	 * Set false by onPause and goHomeScreen, which makes the refresh runnable stop rescheduling
	 * and list results get ignored. goMainScreen and onResume set it back to true.
	 */
	boolean isTimerActive = true;
	/**
	 * Time of the last list request. The refresh runnable compares the time since then with 85% of
	 * refreshLapse.
	 */
	long lastRefreshGamesTime = 0L;
	/**
	 * 0 while the play check is pending, 1 when the server allowed the game, -1 when it refused.
	 */
	int canPlayGame = 0;
	double counter = 0.0;
	private Handler hdl = new Handler();
	/**
	 * Tiles of wheel one as drawable ids, built by setSpinnerData and passed to that wheel's
	 * SpinIt; prizes2 and prizes3 serve wheels two and three.
	 */
	List<Integer> prizes1 = new ArrayList<Integer>();
	List<Integer> prizes2 = new ArrayList<Integer>();
	List<Integer> prizes3 = new ArrayList<Integer>();
	/**
	 * Reward values from the local data 'rewards', parsed in onCreate. setSpinnerData adds a
	 * drawable to images for each value it recognises.
	 */
	List<Integer> prizes = new ArrayList<Integer>();
	/**
	 * Drawable ids of the reward tiles in ascending value order; setSpinnerData picks the wheel
	 * tiles from this list.
	 */
	List<Integer> images = new ArrayList<Integer>();
	/**
	 * Per-wheel values handed to SpinIt for wheels one, two and three.
	 */
	float timeIndex1 = 1.2F;
	float timeIndex2 = 1.0F;
	float timeIndex3 = 0.9F;
	int spinningSoundId = 0;
	/**
	 * Finished spin rounds, incremented in finishedSpinning.
	 */
	int runs = 0;
	/**
	 * How many rounds ended with one, two or three bonus tiles, respectively.
	 */
	int bonus1 = 0;
	int bonus2 = 0;
	int bonus3 = 0;
	/**
	 * Bonus tiles landed in the current round; reset to 0 at the start of a spin and again after
	 * scoring.
	 */
	int bonus = 0;
	/**
	 * Popcorn from the landed tiles in the current round, before the bonus multiplier and the
	 * avatar bonus.
	 */
	int popswon = 0;
	// FOR PARSING MULTIPLAYER QUESTIONS
	ArrayList<MoviemasterData> questions = new ArrayList<MoviemasterData>();
	boolean showingStatsMovies = true;
	/**
	 * Set while the stats fragment is open; closeStatsScreen clears it.
	 */
	boolean isStatsScreenUp = false;
	boolean isRanksScreenUp = false;
	/**
	 * Passed once to the shop fragment as 'startAt', then cleared by pressedShopButton.
	 */
	String shoppingStart = "";
	/**
	 * Main-thread handler for delayed UI steps: hiding the acts container and opening a matched
	 * game.
	 */
	final Handler h = new Handler();
	/**
	 * Registered for 'pushnotifrcvd' in onResume and unregistered in onPause. It reads the message
	 * extra and does nothing with it.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("message");
		}
	};
	/**
	 * Maps a category name to {id, 0}, filled from the server. The linked map keeps the server's
	 * order, so index 0 is shown as the featured category.
	 */
	LinkedHashMap<String, int[]> allCategories = new LinkedHashMap<String, int[]>();
	/**
	 * Name of the category shown in the picker. createGame and pressedChooseBtn look up its id in
	 * allCategories.
	 */
	String selectedCategory = "";
	int currentCat = 0;
	int currentPopOption = 0;
	/**
	 * Picker choices: index 0 pairs a random opponent and index 1 opens the chooser. A preset
	 * opponent replaces both with a single entry.
	 */
	String[] opponentOptions = { "Random", "Choose" };
	int currentOppOption = 0;
	/**
	 * gid of the game created from the waiting screen, or 0 for none. checkWaitingScreen matches
	 * refreshed games against it.
	 */
	int pendingGame = 0;
	boolean isBonusMoviesScreenUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_player_main);

		// Shared first, so every CPLibrary task started below and later runs on this pool.
		CPLibrary.threadPoolExecutor = threadPoolExecutor;

		// The library keeps this activity as its context, so dialogs built from CPLibrary.contxt
		// in the callbacks show over this screen.
		CPLibrary.contxt = this;
		localContext = CPLibrary.contxt;
		picasso = CPLibrary.picasso;
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		token = CPLibrary.token;
		isPortrait = CPLibrary.isPortrait();
		// Locks to the sensor variant of the current orientation: the device may flip 180 degrees
		// but does not switch between portrait and landscape.
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.GONE);
		SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
		// Overrides the value just copied from CPLibrary; the result is null if no token was
		// stored.
		token = prefs.getString("token", null);

		// When true, every sound in this class is skipped.
		appMuted = CPLibrary.getGameSoundsPreference();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras containing 'userName'. getExtras returns null
		// otherwise, and this line then throws.
		userName = extras.getString("userName");

		userData = UserData.getUserData(userName);
		movies = Movies.getMoviesLocal();
		avatarParts = CPLibrary.getAvatarPartsLocal();

		// Create customized Avatar icon if not available

		if (userData.currentAvatar.length > 0 && avatarParts.size() > 0) {
			// Makes sure the player's own avatar image exists before goMainScreen loads it from
			// rankscache.
			CPLibrary.checkAvatarCreated(userData.currentAvatar, avatarParts);
		}

		// A missing or empty multiPlayer map is replaced by one with empty uid, name and image
		// entries and then saved, so later reads find those keys.
		if (userData.multiPlayer == null || userData.multiPlayer.size() == 0) {
			userData.multiPlayer = new HashMap<String, String>();
			userData.multiPlayer.put("uid", "");
			userData.multiPlayer.put("firstName", "");
			userData.multiPlayer.put("lastName", "");
			userData.multiPlayer.put("imageUri", "");
			userData.saveData();
		}

		// Every stored reward must parse as an integer, or Integer.valueOf throws here and
		// onCreate fails.
		List<String> rewardList = Arrays.asList(CPLibrary.getLocalData("rewards"));
		for (String s : rewardList)
			prizes.add(Integer.valueOf(s));

		// Shows the main screen and its progress dialog, and starts an immediate refresh.
		goMainScreen(null);

		// The new-game button opens the picker with no preset opponent, category or wager.
		findViewById(R.id.tv_MPG_NewGameBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pressedOpponents(null);
			}
		});

	}

	private int expiredPopcorn;

	/**
	 * Delayed start: the first check runs after 15 seconds.
	 */
	private void startRefreshTimer() {
		startRefreshTimer(false);
	}

	/**
	 * Posts a runnable after 50 ms or 15 s. The runnable requests the list when more than 85% of
	 * refreshLapse has passed since the last request, or when rightAway is set, and the timer is
	 * active. Otherwise it returns without reposting, which ends that loop. For example, with a
	 * 30000 ms lapse and a request 10 s ago, 10000 is below 25500 and nothing happens.
	 */
	private void startRefreshTimer(final boolean rightAway) {
		refreshGames.postDelayed(new Runnable() {
			@Override
			public void run() {

				// rightAway is captured, so a loop started with true makes a request on every run
				// while the timer is active, whatever the elapsed time.
				if (((System.currentTimeMillis() - (lastRefreshGamesTime)) > refreshLapse * .85F || rightAway)
						&& isTimerActive) {

					refreshGames.removeCallbacks(this);

					RequestActiveGames requestActiveGames = new RequestActiveGames(Integer.toString(userData.uidV2));
					if (threadPoolExecutor != null)
						requestActiveGames.executeOnExecutor(threadPoolExecutor, new String[0]);
					else
						requestActiveGames.execute(new String[0]);

					// Recorded before stopCallbacks, so any timer started later measures its
					// interval against this request.
					lastRefreshGamesTime = System.currentTimeMillis();

					// Clears every callback on refreshGames, including loops started by earlier
					// startRefreshTimer calls. Only the repost below survives, so one loop keeps
					// running.
					stopCallbacks();

					// refreshLapse is read at each repost, so a change made by the waiting screen
					// takes effect from the next cycle.
					refreshGames.postDelayed(this, refreshLapse);
				}
			}

		}, rightAway ? 50 : 15000);
	}

	private void stopCallbacks() {
		refreshGames.removeCallbacksAndMessages(null);
	}

	/**
	 * Navigation handler for the home button. If the shop holds unsaved avatar changes, the shop
	 * asks to discard them and is told to go to 'MP' afterwards. Otherwise open sub-screens close
	 * and the current screen code decides where to go.
	 */
	public void goMainScreenLog(View v) {

		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);

		if (CPLibrary.screenUp.equals("SHBA")
				&& ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("MP");
		} else {

			// The acts screen is closed together with the stats or shop screen it was opened from,
			// as recorded in prevScreen.
			if (CPLibrary.screenUp.equals("SPPA")) {

				closeActsScreen(null);

				if (prevScreen.equals("ST"))
					closeStatsScreen(v);

				if (prevScreen.equals("SHPC"))
					closeShop(v);
			}

			// From the hub, home leaves the activity. From the picker, the chooser layer closes
			// before the hub is shown again.
			if (CPLibrary.screenUp.equals("MP"))
				goHomeScreen(v);
			else if (CPLibrary.screenUp.equals("MPNG")) {
				closeChooseScreen(null);
				goMainScreen(null);
			} else
				goMainScreen(v);

		}
	}

	/**
	 * Shows the hub: it closes fragment screens, sets screenUp to 'MP', fills the player's name,
	 * popcorn and points, and starts an immediate list refresh behind a progress dialog.
	 */
	public void goMainScreen(View v) {
		String firstTimeMPG = CPLibrary.getLocalData("enteredMPG", true);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

		// Runs once per install: the local flag is stored as 'OK', and the naming fragment opens
		// if the player has not chosen a name yet.
		if (firstTimeMPG == null || !firstTimeMPG.equals("OK")) {
			CPLibrary.saveLocalData("enteredMPG", "OK");

			if (!userData.userNameUpdated)
				nameCharacter();
		}

		// Runs before screenUp changes, because closeOtherScreens picks what to close from the old
		// screen code.
		closeOtherScreens();

		CPLibrary.screenUp = "MP";

		resetNavigationButtons(CPLibrary.screenUp);

		findViewById(R.id.ll_MP_MenuScreen).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.GONE);
		findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.GONE);
		findViewById(R.id.ll_MPG_StartGame).setVisibility(View.GONE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

		if (activeGamesAdapter != null) {
			String itemCount = activeGamesAdapter.getCount() + "";
		}
		// The dialog closes when the list result arrives, in RequestActiveGames.onPostExecute.
		showProgressDialog("Getting Active Games.....", "");

		isTimerActive = true;
		startRefreshTimer(true);

		// A positive invitedBy triggers one inviter lookup. showMessage sets the value to -1, so
		// the reminder does not repeat.
		if (userData.invitedBy > 0)
			invitationReminderMessage();

		((TextView) findViewById(R.id.tv_MPG_Main_OwnName)).setText(userData.userNameV2);
		((TextView) findViewById(R.id.txt_popcorns)).setText(NumberFormat.getInstance().format(userData.popcorn));
		((TextView) findViewById(R.id.txt_points))
				.setText(NumberFormat.getInstance().format(userData.mp_Points + userData.sp_Points));

		// The player's cached avatar file name is the eight part ids, each zero-padded to four
		// digits, followed by 'x3'; parts 1 to 8 give '00010002000300040005000600070008x3'.
		String uriToImage = CPLibrary.contxt.getFilesDir() + "/rankscache/"
				+ String.format("%04d", userData.currentAvatar[0]) + String.format("%04d", userData.currentAvatar[1])
				+ String.format("%04d", userData.currentAvatar[2]) + String.format("%04d", userData.currentAvatar[3])
				+ String.format("%04d", userData.currentAvatar[4]) + String.format("%04d", userData.currentAvatar[5])
				+ String.format("%04d", userData.currentAvatar[6]) + String.format("%04d", userData.currentAvatar[7])
				+ "x3";

		File imgFile = new File(uriToImage);
		// Nothing is loaded when the cached file is missing, so the view keeps its previous image.
		if (imgFile.exists())
			Picasso.with(this).load(imgFile).into((ImageView) findViewById(R.id.iv_MPG_Main_OwnImage));

		final View changeNameButton = findViewById(R.id.tv_MPG_Main_ChangeNameBtn);
		// Once a name has been chosen, the rename button is hidden and loses its click listener.
		if (userData.userNameUpdated) {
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

	/**
	 * Stops the refresh loop first, so a pending runnable or list result does nothing after the
	 * activity finishes; then it saves and slides out to the left.
	 */
	public void goHomeScreen(View v) {
		isTimerActive = false;
		userData.saveData(false);

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

	}

	/**
	 * For each game with an opponent, creates the cached avatar icon if it is missing; then it
	 * replaces activeGames and binds a new adapter to the list.
	 */
	public void createAvatarIconsAndPopulateDisplay(JSONArray games) {

		for (int n = 0; n < games.length(); n++) {

			try {

				JSONObject thisItem = games.getJSONObject(n);

				// A game has an opponent when op_uid is non-zero or challenge_game is positive.
				// The adapter uses the same test to decide whether to draw this icon.
				boolean isChallenge = thisItem.getInt("op_uid") != 0;
				isChallenge |= thisItem.getInt("challenge_game") > 0;

				if (isChallenge) {

					JSONObject opponentFullData = thisItem.getJSONObject("opponent");
					JSONObject theAvatar = opponentFullData.getJSONObject("avatar");

					int[] avatar = { theAvatar.getInt("Backdrop"), theAvatar.getInt("Body"), theAvatar.getInt("Eyes"),
							theAvatar.getInt("Mouth"), theAvatar.getInt("Hat"), theAvatar.getInt("Left Arm"),
							theAvatar.getInt("Right Arm"), theAvatar.getInt("Weapon") };

					// Opponent icons use the same eight zero-padded ids with no suffix, which is
					// the name ActiveGamesAdapter.getView reads.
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
				// A malformed game only loses its icon; the loop continues and the game still goes
				// into the list.
				e.printStackTrace();
			}
		}

		activeGames = games;

		ListView theGridView = (ListView) findViewById(R.id.lv_MP_ActiveGames);

		activeGamesAdapter = new ActiveGamesAdapter(this, activeGames);
		theGridView.setAdapter(activeGamesAdapter);

	}

	/**
	 * Lists the names of expired or declined challenges from the last refresh in a single dialog.
	 */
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
			// isShowingExpiredMessage keeps a second dialog from stacking while one is open. OK
			// clears it, so a later refresh that still reports entries shows the dialog again.
			if (!isShowingExpiredMessage)
				alertDialogBuilder.show();

			isShowingExpiredMessage = true;
			userData.updatePopcorn(popExpired, true);
			((TextView) findViewById(R.id.txt_popcorns)).setText(Integer.toString(userData.popcorn));
		}

	}

	boolean isShowingExpiredMessage = false;
	boolean isDialogOpen = false;

	/**
	 * Looks up the inviter's record on the server by invitedBy, and shows a reminder only when the
	 * reply has a 'name'.
	 */
	private void invitationReminderMessage() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "multiGameUserLookup");
		params.put("uid", Integer.toString(userData.invitedBy));

		CPLibrary.GeneratePostCall userLookupPostCall = new CPLibrary.GeneratePostCall(
				"https://api.trivia-backend.example/v1/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
					@Override
					public void onFinished(String result) {

						try {
							JSONObject inviterData = new JSONObject(result);
							if (inviterData.has("name"))
								showMessage(inviterData.get("name").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		goThroughExecutor(userLookupPostCall, params);

	}

	/**
	 * Clears invitedBy and saves before showing the reminder, keeping the old id for 'Lets Go'.
	 * That button opens the picker with the inviter preset as a challenge opponent and no category
	 * or wager preset.
	 */
	private void showMessage(final String pInviterNameData) {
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

	/**
	 * Opens the pre-play screen for a playable game. Curtains slide in from both screen edges over
	 * 500 ms and the avatars are drawn. When the slide ends, the game details show, followed
	 * either by the challenge buttons or by the server play check.
	 */
	private void startGame(String pGid) {

		findViewById(R.id.rl_MPG_preScreen).setVisibility(View.VISIBLE);

		findViewById(R.id.rl_MPG_PrePlay_GameContent).setVisibility(View.INVISIBLE);

		findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.INVISIBLE);

		// Empties the rows so the list cannot be tapped behind the pre-play layer. activeGames
		// itself is kept for the lookups below.
		activeGamesAdapter.clearGrid();

		AnimatorSet set = new AnimatorSet();

		int horOffset = getWindowManager().getDefaultDisplay().getWidth();

		final RelativeLayout leftCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_PrePlay_left);
		final RelativeLayout rightCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_PrePlay_right);

		ObjectAnimator anim1 = ObjectAnimator.ofFloat(leftCurtain, "translationX", -horOffset, 0);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(rightCurtain, "translationX", horOffset, 0);

		set.setDuration(500);
		set.playTogether(anim1, anim2);

		JSONObject thisGame = null;

		try {
			// The match compares the raw 'gid' value with a String, so it needs the server to send
			// gid as a JSON string; JSONObject.get does not convert types. With no match, thisGame
			// stays null.
			for (int x = 0; x < activeGames.length(); x++) {
				JSONObject thisItem = activeGames.getJSONObject(x);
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

			// In landscape the avatar size scales with screen height: 1080 px gives 1080/1400*8 =
			// 6.17, truncated to 6, and 1400 px gives 8. Portrait uses a fixed 6.
			int size = (int) ((metrics.heightPixels / 1400.0) * 8);

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_leftAvatar))
					.setImageBitmap(CPLibrary.createAvatar(opponentAvatar, CPLibrary.getAvatarPartsLocal(), size));

			((ImageView) findViewById(R.id.iv_MPG_PrePlay_RightAvatar))
					.setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, CPLibrary.getAvatarPartsLocal(), size));
		}

		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {

				// The curtains are made visible as the slide begins, when they already sit at
				// their off-screen start offsets.
				leftCurtain.setVisibility(View.VISIBLE);
				rightCurtain.setVisibility(View.VISIBLE);

				if (!appMuted) {
					// The intro sound starts 300 ms into the 500 ms slide, and the player releases
					// itself on completion.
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

					// A challenge addressed to this player shows accept and decline; any other
					// game asks the server whether it can be played.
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
			set.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Fills the pre-play card with the opponent's name and stats, the player's own stats and the
     * category, plus either the challenge buttons or the loading image.
     */
    private void showGameDetails(JSONObject pThisgame) {
        if (!isPortrait) {
            findViewById(R.id.iv_MPG_PopcornTriviaLogo).setVisibility(View.GONE);
        }

        findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.GONE);
        findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.GONE);

        JSONObject thisGame = pThisgame;

        View areaDetalleJuego = findViewById(R.id.rl_MPG_PrePlay_GameContent);
        // With its click listener removed, the card cannot start a game until the downloads finish
        // and MultiplayerImageDownloaderToFile sets a new listener.
        areaDetalleJuego.setOnClickListener(null);

        try {
            if (thisGame != null) {
                CPLibrary.loadImage(R.drawable.challenge_loading_text, (ImageView) findViewById(R.id.iv_MPG_PrePlay_loading), 240);

                //Opponent
                JSONObject opponent = thisGame.getJSONObject("opponent");
                TextView opName = (TextView) findViewById(R.id.tv_MPG_PrePlay_OpponentName);
                TextView opStats = (TextView) findViewById(R.id.tv_MPG_PrePlay_OpponentStats);
                // Server fields that arrive as empty strings are left out of the card.
                if (opponent.get("name").toString().length() > 0)
                    opName.setText(opponent.get("name").toString());
                String statsTxt = "";
                if (opponent.get("mp_games").toString().length() > 0)
                    statsTxt += "Games : " + opponent.get("mp_games").toString() + "\n";
                if (opponent.get("mp_wins").toString().length() > 0)
                    statsTxt += "Wins: " + opponent.get("mp_wins").toString() + "\n";

                // Double division means zero games does not throw. 0/0 gives NaN, which casts to
                // 0, and points over zero games gives Infinity, which casts to Integer.MAX_VALUE.
                // An empty field reads as NaN, so the average shows 0.
                // For example, 750 points over 4 games gives 187.5, truncated to 187.
                int avgPoints = (int) (opponent.optDouble("mp_points") / opponent.optDouble("mp_games"));
                statsTxt += "Avg Points: " + avgPoints + "\n";
                opStats.setText(statsTxt);

                //myself
                TextView myName = (TextView) findViewById(R.id.tv_MPG_PrePlay_MyName);
                TextView myStats = (TextView) findViewById(R.id.tv_MPG_PrePlay_MyStats);
                if (userData.userNameV2.length() > 0)
                    myName.setText(userData.userNameV2);
                statsTxt = "";
                statsTxt += "Games : " + userData.mp_Games + "\n";
                statsTxt += "Wins: " + userData.mp_Wins + "\n";
                // The player's own average appears only after at least one game; for example, 900
                // points over 4 games shows 225.
                if (userData.mp_Games > 0)
                    statsTxt += "Avg. Points: " + Integer.toString((int) ((double) userData.mp_Points / (double) userData.mp_Games)) + "\n";
                myStats.setText(statsTxt);

                if (thisGame.getInt("challenge") == userData.uidV2) {
                    findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.tv_MPG_PrePlay_Cat).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_MPG_PrePlay_Cat)).setText(pThisgame.getString("categoryname") + " Category");
            }
        } catch (JSONException e) {
            // A missing field restores the navigation bar and the new-game button, so the hub
            // stays reachable.
            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Launches the question activity for a prepared game. The robot flag is set when the game's
     * opponent has 'robot' equal to '1'; a game missing from activeGames counts as not robot.
     */
    private void actualStart(int pGameId) {
        Boolean robot=false;
        try {
            String gid=pGameId+"";
            for(int i=0;i<activeGames.length();i++){
                if(activeGames.getJSONObject(i).getString("gid").equals(gid)){
                    if(activeGames.getJSONObject(i).getJSONObject("opponent").getString("robot").equals("1")) robot=true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This local hides the field of the same name, so the game activity receives '0' as
        // activeBonus.
        int activeBonus=0;
        userData.saveData();

        findViewById(R.id.rl_MPG_PrePlay_GameContent).setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this.getBaseContext(), GamesMovieMasterMain.class);
        intent.putExtra("movie", "-1");
        intent.putExtra("act", "1");
        intent.putExtra("userName", userName);
        intent.putExtra("activeBonus", Integer.toString(activeBonus));
        intent.putExtra("gameType", "MPG");
        intent.putExtra("robot", robot);
        // The questions parsed by parseMultiPlayerQuestions go along as an extra; their images
        // were saved under files/MultiGame<gid>.
        intent.putExtra("questions", questions);
        intent.putExtra("gid", pGameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 999 makes onActivityResult return to the hub and refresh the list when the
        // game ends.
        startActivityForResult(intent, 999);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Asks the server whether this device may play the game. 'success' loads the questions;
     * 'error' shows the server's message and returns to the hub on OK; any other status leaves
     * canPlayGame at 0 and the screen waiting.
     */
    private void checkCanPlayGame(final int pGameId) {
        canPlayGame = 0;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("request", "multiGamePlay");
        params.put("uid", Integer.toString(userData.uidV2));
        params.put("gid", Integer.toString(pGameId));
        // The device id is sent along with the uid and gid.
        params.put("uuid", CPLibrary.android_id);

        CPLibrary.GeneratePostCall checkPlayGame = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String resultStatus = resultJSON.getString("status");
                    if (resultStatus.equals("success")) {
                        canPlayGame = 1;
                        loadMultiPlayerData(Integer.toString(pGameId));
                    } else if (resultStatus.equals("error")) {
                        canPlayGame = -1;
                        String msg = resultJSON.getString("message");
                        // CPLibrary.contxt is this activity, set in onCreate, so the dialog
                        // attaches to this screen.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
                        alertDialogBuilder.setTitle("PopcornTrivia")
                                .setMessage(msg)
                                .setCancelable(false)
                                .setNegativeButton("OK... :(", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        goMainScreen(null);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        goThroughExecutor(checkPlayGame, params);
    }

    /**
     * Challenge rows open the same pre-play screen; startGame shows accept and decline when the
     * challenge targets this player.
     */
    private void openChallengeScreen(String pGid) {
        startGame(pGid);
    }

    /**
     * Wires the accept and decline buttons for a challenge sent to this player.
     */
    private void prepareChallengeInput(final JSONObject pGame) {
        try {
            final String _gid = pGame.getString("gid");
            findViewById(R.id.tv_MPG_ChallengeAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("request", "multiGameChallengeAccept");
                    params.put("uid", Integer.toString(userData.uidV2));
                    params.put("gid", _gid);

                    // Once the accept call returns, whatever its reply, the list is fetched again
                    // and the play check runs.
                    CPLibrary.GeneratePostCall acceptChallengePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            // Refresh the game list
                            String requestURL = "https://api.trivia-backend.example/v2/index-tv.php";
                            HashMap<String, String> post = new HashMap<String, String>();
                            post.put("request", "multiGameList");
                            post.put("uid", Integer.toString(userData.uidV2));

                            CPLibrary.GeneratePostCall updateListGames = new CPLibrary.GeneratePostCall(requestURL, new CPLibrary.GeneratePostCall.TaskListener() {
                                @Override
                                public void onFinished(String result) {
                                    try {
                                        // An 'ERR' reply skips the list update, but the play check
                                        // below still runs.
                                        if (!result.startsWith("ERR")) {
                                            try {
                                                JSONObject listReply = new JSONObject(result);
                                                activeGames = listReply.getJSONArray("games");
                                                expiredChallenges = listReply.getJSONArray("expired");

                                                ListView theGridView = (ListView) findViewById(R.id.lv_MP_ActiveGames);
                                                activeGamesAdapter = new ActiveGamesAdapter(MultiPlayer.this, activeGames);
                                                theGridView.setAdapter(activeGamesAdapter);
                                                // Swaps the challenge buttons for the loading image,
                                                // since the accepted game now goes through the play
                                                // check and downloads.
                                                findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.VISIBLE);
                                                findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.INVISIBLE);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // gid must be numeric here, or getInt throws and the play
                                        // check is skipped.
                                        checkCanPlayGame(pGame.getInt("gid"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            goThroughExecutor(updateListGames, post);
                        }
                    });
                    goThroughExecutor(acceptChallengePostCall, params);
                }
            });

            findViewById(R.id.tv_MPG_ChallengeDecline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("request", "multiGameChallengeDecline");
                    params.put("uid", Integer.toString(userData.uidV2));
                    params.put("gid", _gid);
                    CPLibrary.GeneratePostCall declineChallengePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            // Declining returns to the hub whatever the server answered.
                            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
                            goMainScreen(null);
                        }
                    });
                    goThroughExecutor(declineChallengePostCall, params);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the results screen for a finished or expired game with the same curtain slide as
     * startGame, then shows the scores, messages and outcome.
     */
    private void viewGame(String pGid) {
        findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.GONE);
        findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);

        JSONObject opponent = null;
        JSONObject thisGame = null;

        // Prep animation
        int[] opponentAvatar = new int[8];
        AnimatorSet set = new AnimatorSet();

        int horOffset = getWindowManager().getDefaultDisplay().getWidth();
        // Get Sections
        final RelativeLayout leftCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_ViewResults_left);
        final RelativeLayout rightCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_ViewResults_right);
        // Set Curtains Offset for INIT
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(leftCurtain, "translationX", -horOffset, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(rightCurtain, "translationX", horOffset, 0);
        set.setDuration(500);
        set.playTogether(anim1, anim2);

        try {
            findViewById(R.id.rl_MPG_preScreen).setVisibility(View.INVISIBLE);
            findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_MPG_ViewResults_Content).setVisibility(View.INVISIBLE);

            activeGamesAdapter.clearGrid();
            try {
                for (int x = 0; x < activeGames.length(); x++) {
                    JSONObject thisItem = activeGames.getJSONObject(x);
                    // Same string comparison on gid as startGame. If no game matches, the method
                    // returns before the curtains start, leaving the results layer shown and
                    // empty.
                    if (thisItem.get("gid").equals(pGid)) {
                        thisGame = thisItem;
                        break;
                    }
                }
                if (thisGame == null) return;
                // Kept for saveGameViewed and the rematch buttons.
                currentGame = thisGame;

                // Opponent Avatar
                opponent = thisGame.getJSONObject("opponent");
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
            // Portrait uses size 5. Landscape scales with screen height: 1080 px gives 6 and 1400
            // px gives 8.
            int avatarFormat = 8;
            if (isPortrait) avatarFormat = 5;

            DisplayMetrics metrics = CPLibrary.contxt.getResources().getDisplayMetrics();
            if (!isPortrait) {
                avatarFormat = (int) (((double) metrics.heightPixels / 1400.0) * 8);
            }

            // Opponent Div
            ImageView iv_opponent = (ImageView) findViewById(R.id.iv_MPG_ViewResults_leftAvatar);
            iv_opponent.setImageBitmap(CPLibrary.createAvatar(opponentAvatar, CPLibrary.getAvatarPartsLocal(), avatarFormat));
            TextView tv_MPG_ViewResults_OpponentName = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentName);
            tv_MPG_ViewResults_OpponentName.setText(opponent.getString("name"));
            TextView tv_MPG_ViewResults_OpponentScore = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentScore);
            tv_MPG_ViewResults_OpponentScore.setText(thisGame.getString("op_score"));

            //My Div
            ImageView iv_MPG_ViewResults_RightAvatar = (ImageView) findViewById(R.id.iv_MPG_ViewResults_RightAvatar);
            iv_MPG_ViewResults_RightAvatar.setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, CPLibrary.getAvatarPartsLocal(), avatarFormat));
            TextView tv_MPG_ViewResults_MyName = (TextView) findViewById(R.id.tv_MPG_ViewResults_MyName);
            tv_MPG_ViewResults_MyName.setText(userData.userNameV2);

            TextView tv_MPG_ViewResults_MyScore = (TextView) findViewById(R.id.tv_MPG_ViewResult_MyScore);
            tv_MPG_ViewResults_MyScore.setText(thisGame.getString("my_score"));

            //Category
            findViewById(R.id.tv_MPG_ViewResults_Cat).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_MPG_ViewResults_Cat)).setText(thisGame.getString("categoryname") + " Category");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject game = thisGame;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Make Curtains Visible
                leftCurtain.setVisibility(View.VISIBLE);
                rightCurtain.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Make contents visible and show the results
                findViewById(R.id.rl_MPG_ViewResults_Content).setVisibility(View.VISIBLE);
                showViewGameDetails(game);
            }
        });
        set.start();
    }

    /**
     * Plays the win sound, or the shared lose-or-tie sound, unless muted.
     */
    private void playFinishSound(boolean pWon) {
        if (!appMuted) {
            if (pWon) {
                mpFinish = MediaPlayer.create(this, R.raw.you_win);
            } else {
                mpFinish = MediaPlayer.create(this, R.raw.you_lose_tie);
            }

            mpFinish.start();
            mpFinish.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mpFinish.stop();
                    mpFinish.release();
                }
            });
        }
    }

    /**
     * Shows the outcome once both scores are present. A win saves nothing yet and offers the prize
     * wheel, which later saves the game with its popcorn total. A loss or tie saves the game at
     * once with 0 popcorn and shows the exit and rematch buttons.
     */
    private void showViewGameDetails(JSONObject pThisgame) {
        if (!isPortrait) {
            findViewById(R.id.iv_MPG_PopcornTriviaLogo).setVisibility(View.GONE);
        }

        JSONObject thisGame = pThisgame;
        if (thisGame != null) {
            try {
                // Results Div
                int _popswon = 0;
                TextView tv_MPG_ViewResults_OpponentScore = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentScore);
                TextView tv_MPG_ViewResult_MyScore = (TextView) findViewById(R.id.tv_MPG_ViewResult_MyScore);
                final TextView tv_MPG_ViewResults_OpponentMessage = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentMessage);
                final TextView tv_MPG_ViewResults_MyMessage = (TextView) findViewById(R.id.tv_MPG_ViewResults_MyMessage);
                ImageView iv_MPG_ViewResults_add_favorite = (ImageView) findViewById(R.id.iv_MPG_ViewResults_add_favorite);

                final Boolean isRobotFinal;
                // Are we playing with a friend or a robot?
                Boolean isRobot=false;
                // Games against a robot get no favorite star and no rematch.
                if(thisGame.getJSONObject("opponent").getString("robot").equals("1")) isRobot=true;
                isRobotFinal=isRobot;

                if(isRobotFinal) iv_MPG_ViewResults_add_favorite.setVisibility(View.INVISIBLE);
                else iv_MPG_ViewResults_add_favorite.setVisibility(View.VISIBLE);

                // Get favorites collection from our local storage
                List<String> favorites;
                // Favorites are stored locally as an array of uid strings and compared with op_uid
                // as text.
                favorites = Arrays.asList(CPLibrary.getLocalData("favorites"));

                //
                // Get opponent info
                //
                final String opUID = thisGame.get("op_uid").toString();
                final String opName = thisGame.getJSONObject("opponent").getString("name");

                //
                // Do we have scores set?
                //
                boolean scoresSet = thisGame.get("op_score").toString().length() > 0;
                scoresSet = scoresSet & ((thisGame.get("my_score").toString().length() > 0));
                if (scoresSet) {
                    //top Messages
                    tv_MPG_ViewResults_OpponentMessage.setText(thisGame.getString("op_message"));
                    tv_MPG_ViewResults_MyMessage.setText(thisGame.getString("my_message"));

                    boolean isFavorite = false;
                    for (int x = 0; x < favorites.size(); x++) {
                        if (opUID.equals(favorites.get(x))) isFavorite = true;
                    }
                    if (isFavorite) {
                        iv_MPG_ViewResults_add_favorite.setImageResource(R.drawable.btn_favorite_on);
                    } else {
                        iv_MPG_ViewResults_add_favorite.setImageResource(R.drawable.btn_favorite_off);

                        //
                        // Set Listener for add to favorite
                        //
                        iv_MPG_ViewResults_add_favorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String message = " Would you like to add " + opName + " to your favorite players?";
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiPlayer.this);
                                alertDialogBuilder.setTitle("PopcornTrivia")
                                        .setMessage(message)
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ((ImageView) findViewById(R.id.iv_MPG_ViewResults_add_favorite)).setImageResource(R.drawable.btn_favorite_on);
                                                addToFavorites(opUID);
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });

                    }

                    boolean ContinueToNextScreen = true;
                    // Scores are compared as integers: 7 for the opponent against 5 is a loss, 5
                    // against 7 is a win, and equal scores are a tie.
                    if (Integer.parseInt(thisGame.get("op_score").toString()) > Integer.parseInt(thisGame.get("my_score").toString())) {
                        tv_MPG_ViewResults_OpponentScore.setTextColor(Color.rgb(26, 187, 17));
                        tv_MPG_ViewResult_MyScore.setTextColor(Color.rgb(187, 17, 18));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_lose);
                        playFinishSound(false);
                    } else if (Integer.parseInt(thisGame.get("op_score").toString()) < Integer.parseInt(thisGame.get("my_score").toString())) {
                        tv_MPG_ViewResult_MyScore.setTextColor(Color.rgb(26, 187, 17));
                        tv_MPG_ViewResults_OpponentScore.setTextColor(Color.rgb(187, 17, 18));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_win);
                        animateAddingPopcorns(_popswon);  // <---- INIT adding popcorns
                        ContinueToNextScreen = false;

                        // Show Prize Section
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setVisibility(View.VISIBLE);
                        findViewById(R.id.ll_MPG_ViewResults_finishOptions).setVisibility(View.INVISIBLE);

                        //setup Listener for going to next screen
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goPrizeScreen(isRobotFinal);
                            }
                        });
                        playFinishSound(true);
                    } else {
                        tv_MPG_ViewResult_MyScore.setTextColor(getResources().getColor(R.color.CPblue));
                        tv_MPG_ViewResults_OpponentScore.setTextColor(getResources().getColor(R.color.CPblue));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_tie);
                        playFinishSound(false);
                    }

                    // Only a loss or tie reaches here; a win is saved later, from
                    // finishedSpinning.
                    if (ContinueToNextScreen) {
                        // Save the game as viewed with no popcorns won
                        saveGameViewed(0);

                        //Hide Prize Div
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setVisibility(View.INVISIBLE);

                        //Show Exit Options
                        findViewById(R.id.ll_MPG_ViewResults_finishOptions).setVisibility(View.VISIBLE);

                        // Handle Buttons
                        findViewById(R.id.iv_MPG_ViewResults_Exit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
                                findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
                                goMainScreen(null);
                            }
                        });

                        findViewById(R.id.iv_MPG_ViewResults_Rematch).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    JSONObject opponent = currentGame.getJSONObject("opponent");
                                    setupStartScreen(opponent.getString("name"), currentGame.getInt("op_uid"), currentGame.getInt("categoryid"), 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if(isRobotFinal) findViewById(R.id.iv_MPG_ViewResults_Rematch).setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Adds the uid to the local favorites list first and then tells the server. The local entry
	 * stays whatever the reply, which is only logged.
	 */
	public void addToFavorites (String opUID) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("request","userFavoritesAdd");
		params.put("uid", Integer.toString(userData.uidV2));
		params.put("faveid", opUID);
		ArrayList<String> favorites = new ArrayList<String>(Arrays.asList(CPLibrary.getLocalData("favorites")));
		favorites.add(opUID);
		CPLibrary.saveLocalData("favorites", favorites.toArray(new String[0]));
		CPLibrary.GeneratePostCall addFavoritePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
            	Log.v("PT", "FAVE UPDATE DONE " + result);
            						}
        });				 
		// The check reads CPLibrary's pool but runs the call on this activity's pool; onCreate
		// makes them the same object.
		if (CPLibrary.threadPoolExecutor != null) {
		    addFavoritePostCall.executeOnExecutor(threadPoolExecutor, params);
		} else {
		    addFavoritePostCall.execute(params);
		}
	}		

    private void animateAddingPopcorns (int pPops) {
    }
    private void playAddingPopcorns() {
    }
	/**
	 * Stops and releases the popping sound if one exists; any error from the player is ignored.
	 */
	private void stopPlayingPop () {
		if (mp_Pops != null) {
			try {
				mp_Pops.stop();
				mp_Pops.release();
			} catch (Exception e) {
				
			}
		}		
	}    
	/**
	 * Opens the prize wheel with only the spin button showing, the totals blank and rematch hidden
	 * for robot games, then fills the wheels.
	 */
	private void goPrizeScreen (Boolean isRobot) {
		findViewById(R.id.rl_MPG_prizeWheel).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_MPG_Prize_TotalPopsContainer).setVisibility(View.GONE);
		findViewById(R.id.ll_MPG_Prize_Buttons).setVisibility(View.INVISIBLE);
		findViewById(R.id.rl_MPG_Prize_PopsDetailContainer).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_MPG_Prize_SpinBtn).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText("");
		((TextView)findViewById(R.id.tv_MPG_Prize_STValue)).setText("");
		((TextView)findViewById(R.id.tv_MPG_Prize_PopsTotal)).setText("");
		if (isRobot) {
			findViewById(R.id.iv_MPG_Prize_Rematch).setVisibility(View.GONE);
			findViewById(R.id.iv_MPG_Prize_Rematch_Space).setVisibility(View.GONE);
		} else {
			findViewById(R.id.iv_MPG_Prize_Rematch).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_MPG_Prize_Rematch_Space).setVisibility(View.VISIBLE);
		}
		setSpinnerData(false);	
	}		
	/**
	 * Hides the wheel, clears its tile lists, and restores the hub's navigation bar and new-game
	 * button.
	 */
	private void closePrizeScreen() {
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
		prizes1.clear();
		prizes2.clear();
		prizes3.clear();	
		images.clear();
		findViewById(R.id.rl_MPG_prizeWheel).setVisibility(View.INVISIBLE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
	}
  	
	/**
	 * Rebuilds the three wheels from scratch: 120 tiles are spread randomly over them, and the
	 * first four tiles of each wheel load into its visible image views.
	 */
	public void setSpinnerData (boolean pDownloadBoxart) {
		prizes1.clear();
		prizes2.clear();
		prizes3.clear();	
		images.clear();
		
		// images follows the fixed order 25 to 500, so it lines up with prizes only when the
		// reward list holds just these values, each once; a random index into prizes is used on
		// images below.
		if (prizes.contains(25)) 	{images.add(R.drawable.popcorn_spin_25);}
		if (prizes.contains(50)) 	{images.add(R.drawable.popcorn_spin_50);}
		if (prizes.contains(75)) 	{images.add(R.drawable.popcorn_spin_75);}
		if (prizes.contains(100)) 	{images.add(R.drawable.popcorn_spin_100);}
		if (prizes.contains(250)) 	{images.add(R.drawable.popcorn_spin_250);}
		if (prizes.contains(500)) 	{images.add(R.drawable.popcorn_spin_500);}
    
		// Scatter 120 random prize tiles over the three wheels at random positions.
		for (int ct = 0; ct < 120; ct++) {
			// nextFloat returns a value in [0,1), so multiplying by 3, adding 1 and truncating
			// gives wheel 1, 2 or 3.
			int _wheel = (int) (1 + new Random().nextFloat() * 3);
			int _which = (int) (new Random().nextFloat() * prizes.size());
			if (_wheel == 1) {
				// The insert position is in 0 to size-1, so a tile goes in front of an existing
				// one; into an empty list it goes at 0.
				int _pos = (int) (new Random().nextFloat() * prizes1.size());
				prizes1.add(_pos, images.get(_which));
			} else {
				if (_wheel == 2) {
					int _pos = (int) (new Random().nextFloat() * prizes2.size());
					prizes2.add(_pos, images.get(_which));
				} else {
					int _pos = (int) (new Random().nextFloat() * prizes3.size());
					prizes3.add(_pos, images.get(_which));					
				}
			}
		}

		// Each wheel needs at least four tiles here. With 120 tiles spread over three wheels, each
		// wheel gets about 40.
		Picasso.with(this).load(prizes1.get(0)).into((ImageView)findViewById(R.id.irl1)); 
		Picasso.with(this).load(prizes1.get(1)).into((ImageView)findViewById(R.id.irl2)); 
		Picasso.with(this).load(prizes1.get(2)).into((ImageView)findViewById(R.id.irl3)); 
		Picasso.with(this).load(prizes1.get(3)).into((ImageView)findViewById(R.id.irl4)); 
		
		Picasso.with(this).load(prizes2.get(0)).into((ImageView)findViewById(R.id.w2iv1)); 
		Picasso.with(this).load(prizes2.get(1)).into((ImageView)findViewById(R.id.w2iv2)); 
		Picasso.with(this).load(prizes2.get(2)).into((ImageView)findViewById(R.id.w2iv3)); 
		Picasso.with(this).load(prizes2.get(3)).into((ImageView)findViewById(R.id.w2iv4)); 
		
		Picasso.with(this).load(prizes3.get(0)).into((ImageView)findViewById(R.id.w3iv1)); 
		Picasso.with(this).load(prizes3.get(1)).into((ImageView)findViewById(R.id.w3iv2)); 
		Picasso.with(this).load(prizes3.get(2)).into((ImageView)findViewById(R.id.w3iv3)); 
		Picasso.with(this).load(prizes3.get(3)).into((ImageView)findViewById(R.id.w3iv4));			

		findViewById(R.id.w1_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.w2_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.w3_highlight).setVisibility(View.INVISIBLE);			
		
    	// Clears any listeners left on each wheel's third view by an earlier round.
    	findViewById(R.id.irl3).setOnClickListener(null);				
    	findViewById(R.id.w2iv3).setOnClickListener(null);	
    	findViewById(R.id.w3iv3).setOnClickListener(null);
	}
	/**
	 * Builds the SpinIt for one wheel from its four tile views, its highlight view, its per-wheel
	 * value and its tile list. A number other than 1, 2 or 3 returns null.
	 */
	private SpinIt newSpin (int pWhich) {
		List<ImageView> pViews = new ArrayList<ImageView>();
		SpinIt it = null;
		
		switch (pWhich) {
			case 1:
				pViews.add((ImageView)findViewById(R.id.irl1));
				pViews.add((ImageView)findViewById(R.id.irl2));
				pViews.add((ImageView)findViewById(R.id.irl3));
				pViews.add((ImageView)findViewById(R.id.irl4));
				pViews.add((ImageView)findViewById(R.id.w1_highlight));
				it = new SpinIt (pViews, timeIndex1,0, false, prizes1);
				break;
			case 2:
				pViews.add((ImageView)findViewById(R.id.w2iv1));
				pViews.add((ImageView)findViewById(R.id.w2iv2));
				pViews.add((ImageView)findViewById(R.id.w2iv3));
				pViews.add((ImageView)findViewById(R.id.w2iv4));
				pViews.add((ImageView)findViewById(R.id.w2_highlight));
				it = new SpinIt (pViews, timeIndex2,0, false, prizes2);
				break;
			case 3:
				pViews.add((ImageView)findViewById(R.id.w3iv1));
				pViews.add((ImageView)findViewById(R.id.w3iv2));
				pViews.add((ImageView)findViewById(R.id.w3iv3));
				pViews.add((ImageView)findViewById(R.id.w3iv4));
				pViews.add((ImageView)findViewById(R.id.w3_highlight));
				it = new SpinIt (pViews, timeIndex3,0, false, prizes3);
				break;
		}
		return it;

	}	
	/** The projector clip for either host's spin. */
	static void playProjector(final Context pContext) {
		// The clip is created and started on a new thread, and the player resets and releases
		// itself when the clip ends.
		Thread t = new Thread() {
	          public void run() {
	            try {
	            	MediaPlayer mp = MediaPlayer.create(pContext, R.raw.projector);  
	    			mp.setLooping(false);
	    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					});
	            	mp.start();
	            } catch (Exception e) {
	              e.printStackTrace();
	            } 
	          }
	        };
	        t.start();
	}

	/**
	 * Spin button handler. Taps while wheels are still turning only hide the buttons. Otherwise
	 * the round state resets, the wheels are reshuffled, and three threads each run one wheel.
	 */
	public void startSpinning (View pview) {
		findViewById(R.id.ll_MPG_Prize_Buttons).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_MPG_Prize_SpinBtn).setVisibility(View.INVISIBLE);
		if (areSpinning <= 0) {
			bonus = 0;
			popswon = 0;
			keepSpinning = true;
			if (!appMuted) {
				playProjector(getApplicationContext());
				
			}
			// SpinIt reads its context and image loader from static fields, so both are set before
			// any wheel starts.
			SpinIt.contxt = this;
			SpinIt.picasso = this.picasso;
			setSpinnerData(false);
			
	    	final SpinIt pSpin1 = newSpin(1);
	    	spinning1 = new Thread(
	    		new Runnable() {
	    			public void run() {
	    				pSpin1.run();
	    	    	}
	    	    }
	    	);
	    	spinning1.start();
	    	
	    	final SpinIt pSpin2 = newSpin(2);
	
	    	spinning2 = new Thread(
	    		new Runnable() {
	    			public void run() {
	    				pSpin2.run();
	    			}
	    		}
	    	);		
	    	spinning2.start();
	    	
	    	final SpinIt pSpin3 = newSpin(3);
	    	spinning3 = new Thread(
	    		new Runnable() {
	    			public void run() {
	    				pSpin3.run();
	    			}
	    		}
	    	);		
	    	spinning3.start();	    	
	    	
	    	areSpinning = 3;
		}
	}
	
	/**
	 * Called once per wheel with what that wheel landed on: 'BONUS' or a tile's drawable id in
	 * decimal. When the third call arrives, the round is scored, shown, rewarded and saved.
	 */
	public void finishedSpinning (String pBoxart) {
		areSpinning--;
		ImageView bonusImage = (ImageView) findViewById(R.id.iv_mpg_PrizeBonusImg);
		if ("BONUS".equals(pBoxart))  {
			bonus++;
		} else {
			// A value that is neither 'BONUS' nor a number makes parseInt throw here.
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_25) { popswon += 25; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_50) { popswon += 50; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_75) { popswon += 75; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_100) { popswon += 100; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_250) { popswon += 250; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_500) { popswon += 500; }
		}		
		if (areSpinning == 0) {
			findViewById(R.id.iv_MPG_Prize_SpinBtn).setVisibility(View.GONE);
			findViewById(R.id.ll_MPG_Prize_TotalPopsContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_MPG_Prize_Buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_MPG_Prize_PopsDetailContainer).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText("");
			((TextView)findViewById(R.id.tv_MPG_Prize_STValue)).setText("");
			((TextView)findViewById(R.id.tv_MPG_Prize_PopsTotal)).setText("");
			// One, two or three bonus tiles give 2x, 5x or a flat 5000 popcorn.
			if (bonus == 0) { bonusImage.setImageResource(0); bonusImage.setVisibility(View.INVISIBLE);}
			// For example, 50, 100 and one BONUS give 150, doubled to 300; two BONUS tiles with
			// 250 give 1250; three BONUS tiles give 5000 whatever else landed.
			if (bonus == 1) {
				bonus1++;
				popswon = popswon*2;
				bonusImage.setImageResource(R.drawable.bonus_2x_mpspin);
				bonusImage.setVisibility(View.VISIBLE);
			}
			if (bonus == 2) {
				bonus2++;
				popswon = popswon * 5;
				bonusImage.setImageResource(R.drawable.bonus_5x_mpspin);
				bonusImage.setVisibility(View.VISIBLE);
			}
			if (bonus == 3) {
				bonus3++;
				bonusImage.setImageResource(R.drawable.bonus_5000);
				popswon = 5000;
				bonusImage.setVisibility(View.VISIBLE);
			}
			if (bonus > 0) { 
				if (!appMuted) {
					MediaPlayer mPlayer = MediaPlayer.create(CPLibrary.contxt, R.raw.bonus_unlock); 
	        	    mPlayer.start(); 
	    	    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.stop();
		        	    	mp.release();
						}

					});
				}
			}
			activeBonus = bonus;
			((TextView)findViewById(R.id.tv_MPG_Prize_STValue)).setText(NumberFormat.getInstance().format(popswon));
			bonus = 0;
			runs++;
			// Worn avatar parts add a percentage bonus on top of the spin result.
			double avatarBonusExist = 0;
			int avatarPops = 0;
			// Sums the bonus percentage of each worn part; a part id of 0 counts as not worn.
			for (int ct = 0; ct < 8; ct++) {
				if (userData.currentAvatar[ct] > 0) {
					avatarBonusExist += AvatarPart.getPartPlacementFromId(userData.currentAvatar[ct], avatarParts).bonus;
				}
			}
			if (avatarBonusExist > 0) {
				// Rounded up: 300 popcorn with a 15% bonus gives 45, and 150 with 7% gives
				// ceil(10.5) = 11.
				avatarPops = (int) Math.ceil(popswon * avatarBonusExist / 100);
				((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText(NumberFormat.getInstance().format(avatarPops));
			} else {
				((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText("0");
			}
			int totPops = popswon + avatarPops;
			((TextView)findViewById(R.id.tv_MPG_Prize_PopsTotal)).setText("Total: " + NumberFormat.getInstance().format(totPops));
		    playBonusCollectedSound();
		    // Counts wins up to 5. Reaching 5 unlocks gift '5' once, marks it '0' as pending, and
		    // syncs it through saveGifts.
		    if (userData.winsSincev3 < 5) {
		    	userData.winsSincev3++;
		    	CPLibrary.saveLocalData("winsV3", Long.toString(userData.winsSincev3));
		    	if (!userData.bonusStatus.containsKey("5") && userData.winsSincev3 >= 5) {
		    		userData.bonusStatus.put("5","0");
		    		saveGifts();
		    	}
		    	    	
		    }
	       
			findViewById(R.id.ll_MPG_Prize_Buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_MPG_Prize_Exit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closePrizeScreen();
					goMainScreen(null);
				}				
			});
			findViewById(R.id.iv_MPG_Prize_Rematch).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closePrizeScreen();
					try {
						JSONObject opponent = currentGame.getJSONObject("opponent");
						setupStartScreen(opponent.getString("name"), currentGame.getInt("op_uid"), currentGame.getInt("categoryid"), 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			});
			// Saves the game with the total, avatar bonus included; this is where a win gets
			// recorded.
			saveGameViewed(totPops);
		}
	}
	/**
	 * Records a viewed game. It updates the local wins, draws, points, games and popcorn, may
	 * unlock gift '20', then posts the sync data with the gid and the popcorn won. Local data is
	 * saved only on a 'success' reply, and 'fail' shows the server's error.
	 */
	private void saveGameViewed (int pPopsWon) {
		try {
			// Wins and draws are counted only when both scores are present; a loss changes neither
			// counter.
			boolean isCompleted = ((currentGame.get("op_score").toString().length() > 0) & (currentGame.get("my_score").toString().length() > 0) );
			if (isCompleted) {
				if (Integer.parseInt(currentGame.get("op_score").toString()) > Integer.parseInt(currentGame.get("my_score").toString())) {
				} else if (Integer.parseInt(currentGame.get("op_score").toString()) < Integer.parseInt(currentGame.get("my_score").toString())) {
					userData.mp_Wins++;
				} else if (Integer.parseInt(currentGame.get("op_score").toString()) == Integer.parseInt(currentGame.get("my_score").toString())) {
					userData.mp_Draws++;
				}
			}
			// An empty my_score makes getInt throw, so the catch below skips the remaining updates
			// and the post.
			userData.mp_Points += currentGame.getInt("my_score");
			userData.popcorn += pPopsWon;
			userData.mp_Games++;
			// Award 20 once the points reach the Visual Effects Genius rank.
			if (!userData.bonusStatus.containsKey("20") && userData.sp_Points + userData.mp_Points >= Ranks.limits[15]) {
				userData.bonusStatus.put("20", "0");
				saveGifts();
			}
			
			// The sync data is built after the updates above, so it carries the new totals.
			HashMap<String,String> post = userData.saveSyncDataV2("VG"); 
			post.put("request", "saveUserInfo");
			post.put("action", "multiGameViewed");
			post.put("gid", currentGame.getString("gid"));
			post.put("thispopcorn", Integer.toString(pPopsWon));
			
			CPLibrary.GeneratePostCall savePlayed = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
	            @Override
	            public void onFinished(String result) {
						JSONObject resultJSON;
						try {
							resultJSON = new JSONObject(result);
							String resultStatus = resultJSON.getString("status");
							if (resultStatus.equals("success")) {
								userData.saveData();
							} else if (resultStatus.equals("fail")) {
								String msg = resultJSON.getString("error");
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);        
						        alertDialogBuilder.setTitle("PopcornTrivia");
						        alertDialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton("OK... :(",null);
						        AlertDialog alertDialog = alertDialogBuilder.create();
						        alertDialog.show();
							}
						} catch (Exception e1) { 
							e1.printStackTrace();
						}
	            }
	        });				 
			goThroughExecutor(savePlayed, post);		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Plays the bonus sound into the mPlayer field unless muted; the player releases itself on
	 * completion.
	 */
	private void playBonusCollectedSound() {
		if (!appMuted) {
			mPlayer = MediaPlayer.create(CPLibrary.contxt, R.raw.bonus_unlock); 
    	    mPlayer.start(); 
	    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
				}
			});	    
		}	
	}	
	/**
	 * Saves locally, then posts the sync data without 'mybodyparts'. A 'success' reply refreshes
	 * the pending-gift badge, and 'fail' shows the server's error.
	 */
	private void saveGifts () {
		userData.saveData(); 
		HashMap<String,String> params = userData.saveSyncDataV2("GI");
		params.remove("mybodyparts");
		CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
					JSONObject resultJSON;
					try {
						resultJSON = new JSONObject(result);
						String resultStatus = resultJSON.getString("status"); 
						if (resultStatus.equals("success")) {
							updatePendingGifts();
						} else if (resultStatus.equals("fail")) {
							String msg = resultJSON.getString("error");
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);        
					        alertDialogBuilder.setTitle("PopcornTrivia");
					        alertDialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton("OK... :(",null);
					        AlertDialog alertDialog = alertDialogBuilder.create();
					        alertDialog.show();
						}
					} catch (Exception e1) { 
						e1.printStackTrace();
					}
            }
        });				 
		goThroughExecutor(saveUserData, params);		
	}	
	/**
	 * Starts RequestGameData for a positive game id. An id of 0 or less is ignored, and
	 * non-numeric text throws NumberFormatException.
	 */
	private void loadMultiPlayerData (String pGame) {
    	int gameid = Integer.parseInt(pGame);
    	if (gameid > 0 ) { 
			RequestGameData requestGameData = new RequestGameData(gameid);
			if (threadPoolExecutor != null) {
				requestGameData.executeOnExecutor(threadPoolExecutor);
			} else {
				requestGameData.execute();
			}
		} 
	}

    /**
     * Turns the game's question array into MoviemasterData entries in order, and starts a download
     * for each image the question type needs, under files/MultiGame<gid>/<movieid>. This runs on
     * the main thread inside RequestGameData.onPostExecute, as does each download's onPostExecute,
     * so all counting is finished before any completion is counted.
     */
    private void parseMultiPlayerQuestions(JSONArray pJA, int pGameId) {
        // EMPTY QUESTIONS LIST FIRST  AND RESOURCES COUNT
        questions.clear();
        resourceCount = 0;
        resourceProgress = 0;
        // SETUP MULTIGAME DIRECTORY
        String dir = getApplicationContext().getFilesDir() + "/MultiGame" + pGameId;
        File folder = new File(dir);
        if (!folder.exists()) {
            // mkdir creates a single level, which is enough because the files directory already
            // exists.
            folder.mkdir();
        }
        for (int i=0; i< pJA.length() ; i++) {
            // LOADING UP MOVIEMASTERDATA OBJECTS
            JSONObject j = pJA.optJSONObject(i);
            MoviemasterData item = new MoviemasterData();
            try {
                item.FK_GameTypeID = j.get("FK_GameTypeID").toString();
                item.FK_WhoLUID = j.get("FK_WhoLUID").toString();
                item.LinkID = j.get("LinkID").toString();
                item.SnapShotFrame = j.get("SnapShotFrame").toString();
                item.SnapShotFrame2 = j.get("SnapShotFrame2").toString();
                item.Question = j.get("Question").toString();
                item.PlayOrder = j.get("PlayOrder").toString();
                item.movieId = j.get("movieid").toString();
                item.movieTitle = j.get("MovieTitle").toString();
                // LOGIC TO PARSE THE FOLLOW UP BLOCK
                // FOLLOWUP IS A HASHMAP OF <String, String>
                JSONObject _FollowUp = j.getJSONObject("Followup");
                HashMap<String, String> _FU = new HashMap<String, String>();
                // Every Followup entry is copied as a string.
                Iterator it =_FollowUp.keys();
                while (it.hasNext()) {
                    String n = it.next().toString();
                    _FU.put(n, _FollowUp.getString(n));
                }
                // Type '7' also stores its quote fields in the followup map, alongside the copied
                // Followup entries.
                if (item.FK_GameTypeID.equals("7")) {
                    _FU.put("QuoteID", j.get("QuoteID").toString());
                    _FU.put("LineTop", j.get("LineTop").toString());
                    _FU.put("LineBottom", j.get("LineBottom").toString());
                    _FU.put("Font", j.get("Font").toString());
                    _FU.put("FontSize", j.get("FontSize").toString());
                    _FU.put("QuoteRating", j.get("QuoteRating").toString());
                    _FU.put("SnapShotFrame", j.get("SnapShotFrame").toString());
                }
                item.followup = _FU;
                // LOGIC TO PARSE THE CHOICES BLOCK
                // Choices is a ARRAYLIST of HASHMAP <String,String>
                // NEED ARRAY [4] FOR EACH CHOICE
                JSONArray _Choices = j.getJSONArray("Choices");
                ArrayList<HashMap<String, String>> _ChL = new ArrayList<HashMap<String, String>>();
                // Exactly four choices are read, and each becomes a map from its keys to string
                // values.
                for (int choice = 0; choice < 4; choice++) {
                    JSONObject _thischoice = _Choices.optJSONObject(choice);
                    HashMap<String, String> _Ch = new HashMap<String, String>();
                    Iterator itc =_thischoice.keys();
                    while (itc.hasNext()) {
                        String n = itc.next().toString();
                        _Ch.put(n, _thischoice.getString(n));
                    }
                    _ChL.add(_Ch);
                }
                item.choices=_ChL;
                // A movieid that resolves outside the game folder, such as '../x', throws here.
                // The catch then skips this question, so it is not added and nothing is downloaded
                // for it.
                if (!isInsideFolder(folder, new File(folder, item.movieId))) {
                    throw new JSONException("Invalid movieid: " + item.movieId);
                }
                // LOADING THE QUESTION OBJECT TO ARRAYLIST
                questions.add(item);
                // NEXT BLOCK HANDLES DOWNLOADING IMAGES
                // THIS VERSION GETS ALL IMAGES ASSOCIATED WITH EACH QUESTION
                String gameIdString = pGameId + "";
                // SETUP MOVIE DIRECTORY
                String mdir = dir + "/" + item.movieId;
                File mfolder = new File(mdir);
                if (!mfolder.exists()) {
                    mfolder.mkdir();
                }
                // SETUP URL FOR BACKGROUND IMAGES
                String mUrl = "http://api.trivia-data.example/data-tv/" + item.movieId;
                String bgUrl;
                String bgFile;
                // The background image matches the orientation: BG_Portrait.jpg in portrait,
                // BG.jpg in landscape.
                if (isPortrait) {
                    bgUrl = mUrl + "/BG_Portrait.jpg";
                    bgFile = "/BG_Portrait.jpg";
                } else {
                    bgUrl = mUrl + "/BG.jpg";
                    bgFile = "/BG.jpg";
                }
                String destFileName = mfolder + bgFile;
                // Counted before the download starts, so resourceCount already includes this
                // download when its completion is checked.
                resourceCount++;
                fireDownloadTask(bgUrl, destFileName, gameIdString);

                // SETUP ASSETS FOR QUESTION
                mdir = dir + "/" + item.movieId + "/AppleTVAssets";
                File mfolder1 = new File(mdir);
                if (!mfolder1.exists()) {
                    mfolder1.mkdir();
                }
                mUrl = mUrl + "/AppleTVAssets";
                // GET ALL STUFF
                // STEP 1. FIRST DETERMINE GAME TYPE
                // CONDITION FOR WHO#_ASSETS
                if (item.FK_GameTypeID.equals("1") ||
                        item.FK_GameTypeID.equals("12")){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR FRAME_#_ASSETS
                if (item.FK_GameTypeID.equals("2") ||
                        item.FK_GameTypeID.equals("3") ||
                        item.FK_GameTypeID.equals("6")){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR TRIVIA FRAME_#_ASSETS
                if (item.FK_GameTypeID.equals("4")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR SONGS
                if (item.FK_GameTypeID.equals("5")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.followup.get("AlbumCover") + ".jpg",
                            mfolder1 + "/" + item.followup.get("AlbumCover") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR QUOTES
                if (item.FK_GameTypeID.equals("7")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR MARATHON
                if (item.FK_GameTypeID.equals("8")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR SPONSORS
                if (item.FK_GameTypeID.equals("9")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                    // SHOPPING IMAGES, ONLY WHEN A BUY LINK EXISTS
                    if (item.followup.get("BuyLinkActual").length() > 0) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/" + item.followup.get("ImageFileNameActual") + ".jpg",
                                mfolder1 + "/" + item.followup.get("ImageFileNameActual") + ".jpg",
                                gameIdString);
                    }
                    if (item.followup.get("BuyLinkSubstitute").length() > 0) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/" + item.followup.get("ImageFileNameSubstitute") + ".jpg",
                                mfolder1 + "/" + item.followup.get("ImageFileNameSubstitute") + ".jpg",
                                gameIdString);
                    }

                }
                // PLOT POINTS
                if (item.FK_GameTypeID.equals("10")  ){
                    // With WhoLUID '0' the character image is skipped, so a type '10' question
                    // needs 2 or 3 downloads.
                    if(!item.FK_WhoLUID.equals("0")) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/WhoLUID_" + item.FK_WhoLUID + ".jpg",
                                mfolder1 + "/WhoLUID_" + item.FK_WhoLUID + ".jpg",
                                gameIdString);
                    }
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // QUOTE CHAIN
                if (item.FK_GameTypeID.equals("11")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                }

                Log.v("PT", "QUESTION ORDER:  " + item.FK_GameTypeID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // LOGIC TO DOWNLOAD AND SAVE IMAGES
    // PASS THE URL OF THE IMAGE
    // AND ALSO THE DESTINATION FILE AND THE GAME ID

    public void fireDownloadTask (String url, String filename, String gameid) {
        File gameFolder = new File(getApplicationContext().getFilesDir(), "MultiGame" + gameid);
        if (!isInsideFolder(gameFolder, new File(filename))) {
            Log.w("PT", "Skipping download outside game folder: " + filename);
            resourceCount--;
            return;
        }
        MultiplayerImageDownloaderToFile imagedownload = new MultiplayerImageDownloaderToFile();
        if (threadPoolExecutor != null) {
            imagedownload.executeOnExecutor(threadPoolExecutor, url, filename, gameid);
        } else {
            imagedownload.execute(url, filename, gameid);
        }

    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The target passes when it
     * equals the base or lies under the base plus a separator, so '/f/MultiGame12' does not accept
     * '/f/MultiGame123/x'. An I/O error counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recurses through every subdirectory of root. root must be an existing directory, since
     * listFiles returns null otherwise.
     */
    public void walk( File root ) {
        File[] list = root.listFiles();
        for (File f : list) {
            if (f.isDirectory()) {
                walk(f);
            }
        }
    }

    /**
     * Opens the stats fragment in the shared container, unless the shop must first confirm
     * discarding avatar changes; in that case the shop is told to go to 'ST'.
     */
    public void pressedStatsButton(View pView) {

        // HIDE THE SORT BUTTON FROM THE NAV BAR
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()) {
            ((shoppingFragment)bonusMoviesFragment).confirmDiscard("ST");
        } else {
            // Called before screenUp changes, so the vote-history check inside still sees the
            // previous screen.
            resetNavigationButtons("ST");
            isStatsScreenUp = true;
            CPLibrary.screenUp = "ST";
            // BLOCK TO DEPLOY STATS PAGE
            bonusMoviesFragment = new Stats_fragment();
            userData.saveData();
            Bundle bundle = new Bundle();                   // CONSTRUCT BUNDLE TO PASS TO FRAGMENT
            bundle.putString("userName", userName);         // PUSH CURRENT USERNAME
            bundle.putSerializable("avatarparts", avatarParts); // LOAD AVATAR ARRAY FROM USER DATA STORE
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hides and empties the container and removes the stats fragment, while bonusMoviesFragment
     * keeps its reference.
     */
    public void closeStatsScreen(View v) {
        isStatsScreenUp = false;
        RelativeLayout pScreens = (RelativeLayout)findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        if (bonusMoviesFragment != null) {
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
        }
        pScreens.removeAllViews();
    }

    protected void movieSelectedFromStats(Movies pMovie, String pOrigin) {
        openActsScreen(pMovie,pOrigin);
    }

    /**
     * Opens the acts fragment for a movie over the current screen. It saves the current code in
     * prevScreen and marks the origin in CPLibrary.prevScreen: 'ST' from stats, 'SHPC' from
     * anywhere else.
     */
    protected void openActsScreen(Movies pMovie, String pOrigin) {
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()) {
            ((shoppingFragment)bonusMoviesFragment).confirmDiscard("ST");
        } else {
            resetNavigationButtons("SH");
            prevScreen = CPLibrary.screenUp;
            CPLibrary.screenUp = "SHPC";
            prePlayFragment = new PlayActsFragment();
            userData.saveData();
            Bundle bundle = new Bundle();                   // CONSTRUCT BUNDLE TO PASS TO FRAGMENT
            bundle.putString("userName", userName);         // PUSH CURRENT USERNAME
            bundle.putSerializable("avatarparts", avatarParts); // LOAD AVATAR ARRAY FROM USER DATA STORE
            bundle.putBoolean("wasMoviePicked", true);      // PARAMETERS TO CONTROL THE PLAYACTSFRAGMENT
            bundle.putBoolean("hasPlayedBonus", false);
            bundle.putInt("activeBonus", 0);
            bundle.putString("bonusMovie", "");
            bundle.putSerializable("selectedMovie", pMovie);
            prePlayFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
            findViewById(R.id.prePlayFragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.prePlayFragment, prePlayFragment);
            fragmentTransaction.commit();
            CPLibrary.prevScreen = pOrigin.equals("ST") ? "ST" : "SHPC";
        }
    }

    /**
     * prePlayFragment must already have been set by openActsScreen.
     */
    public void closeActsScreen(View v) {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // REMOVE THE ACTIVE FRAGMENT FIRST, THEN HIDE ITS CONTAINER AFTER THE ANIMATION
        fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
        fragmentTransaction.remove(prePlayFragment);
        fragmentTransaction.commit();
        // The 500 ms delay gives the removal animation time to play before the container is hidden
        // and emptied.
        h.postDelayed(new Runnable() {
            public void run() {
                RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.prePlayFragment);
                pScreens.setVisibility(View.INVISIBLE);
                pScreens.removeAllViews();
            }
        }, 500);
    }

    /**
     * Lights the navigation icon for one screen code and dims the others. Home is lit for 'MP' or
     * 'MM', and the new-game button shows only for 'MP'. The vote-history button is left untouched
     * only when the current screen is 'SHSM' or 'SHVH' and the target is a shop code; otherwise it
     * is hidden.
     */
    private void resetNavigationButtons(String pWhichOn) {
        if (!CPLibrary.screenUp.equals("SHSM") && !CPLibrary.screenUp.equals("SHVH")) {
            findViewById(R.id.tv_SPG_Vote_History).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_SPG_Vote_History).setOnClickListener(null);
        }
        if (!pWhichOn.startsWith("SH")) {
            findViewById(R.id.tv_SPG_Vote_History).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_SPG_Vote_History).setOnClickListener(null);
        }
        if (pWhichOn.equals("MP") | pWhichOn.equals("MM"))
            ((ImageView) findViewById(R.id.iv_Home_btn)).setImageResource(R.drawable.btn_home_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Home_btn)).setImageResource(R.drawable.btn_home_android);
        if (pWhichOn.equals("ST"))
            ((ImageView) findViewById(R.id.iv_Stats_btn)).setImageResource(R.drawable.btn_stats_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Stats_btn)).setImageResource(R.drawable.btn_stats_android);
        if (pWhichOn.equals("RN"))
            ((ImageView) findViewById(R.id.iv_Rank_btn)).setImageResource(R.drawable.btn_rank_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Rank_btn)).setImageResource(R.drawable.btn_rank_android);
        if (pWhichOn.equals("GI"))
            ((ImageView) findViewById(R.id.iv_Bonus_Btn)).setImageResource(R.drawable.btn_gifts_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Bonus_Btn)).setImageResource(R.drawable.btn_gifts_android);
        if (pWhichOn.equals("SH"))
            ((ImageView) findViewById(R.id.iv_Shop_btn)).setImageResource(R.drawable.btn_extras_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Shop_btn)).setImageResource(R.drawable.btn_extras_android);
        if (!pWhichOn.equals("MP"))
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
    }
    /**
     * Opens the ranks fragment with 'lbType' set to 'sp', after closing an acts screen. Pending
     * shop avatar changes get the same discard check as for stats.
     */
    public void pressedRankButton(View pView) {
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
            ((shoppingFragment) bonusMoviesFragment).confirmDiscard("RN");
        else {
            if (CPLibrary.screenUp.equals("SPPA")) closeActsScreen(null);
            prevScreen = CPLibrary.screenUp;
            CPLibrary.screenUp = "RN";
            resetNavigationButtons(CPLibrary.screenUp);
            bonusMoviesFragment = new RanksFragment();
            userData.saveData();
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putString("lbType", "sp");
            bundle.putSerializable("avatarparts", avatarParts);
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();

        }
    }

    /**
     * Unlike closeStatsScreen and closeShop, this also drops the fragment reference.
     */
    public void closeRanksScreen(View pView) {
        isRanksScreenUp = false;
        RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        pScreens.removeAllViews();
        if (bonusMoviesFragment != null)
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
        bonusMoviesFragment = null;
    }

    /**
     * Opens the shop fragment, closing its avatar screen or an acts screen first, and uses up
     * shoppingStart.
     */
    public void pressedShopButton(View v) {
        /*If changes pending*/
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
            ((shoppingFragment) bonusMoviesFragment).confirmDiscard("SH");
        else { /*No pending changes; close the Avatar screen if it is open*/
            // Reached only when there are no pending changes, so the avatar screen closes without
            // a prompt.
            if (CPLibrary.screenUp.equals("SHBA")) ((shoppingFragment) bonusMoviesFragment).closeAvatarScreen();
            if (CPLibrary.screenUp.equals("SPPA")) closeActsScreen(null);
            CPLibrary.screenUp = "SH";
            resetNavigationButtons(CPLibrary.screenUp);
            bonusMoviesFragment = new shoppingFragment();
            userData.saveData();
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putSerializable("avatarparts", avatarParts);
            bundle.putString("startAt", shoppingStart);
            bundle.putString("startMovie", "0");
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();
            shoppingStart = "";
        }
    }
    /**
     * Hides and empties the container and removes the shop fragment.
     */
    public void closeShop(View v) {
        RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        pScreens.removeAllViews();
        if (bonusMoviesFragment != null)
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
    }
    /**
     * Plain OK dialog. The one-argument showMessage is the separate invitation reminder.
     */
    protected void showMessage(String pTitle, String pMsg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(pTitle).setMessage(pMsg).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Reuses one indeterminate, non-cancelable dialog, sized 260 by 120 dp with a transparent
     * window; at density 2.0 that is 520 by 240 px.
     */
    protected void showProgressDialog(String msg, String pUnderlyingProcess) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.setCancelable(false);
        Window window = mProgressDialog.getWindow();
        if (!isPortrait) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setAttributes(params);
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int)(260 * outMetrics.density), (int)(120 * outMetrics.density));
        mProgressDialog.setMessage(msg);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            }
        );
        mProgressDialog.show();
    }
    /**
     * Opens the picker with no preset opponent, category or wager.
     */
    public void pressedOpponents(View v) {
        setupStartScreen("", -1, -1, -1);
    }
    /**
     * Opens the new-game picker and resets its state. It needs categories loaded by a refresh;
     * with none loaded it only sets screenUp. A pCatDefault id selects its category, and a
     * positive pOpponentID replaces the opponent choices with that single name, which makes the
     * game a challenge.
     */
    private void setupStartScreen(String pOpponentName, int pOpponentID, int pCatDefault, int pWagerDefault) {
        CPLibrary.screenUp = "MPNG";
        currentPopOption = 0;
        currentCat = 0;
        currentOppOption = 0;
        selectedCategory = "";
        catIterator = allCategories.keySet().toArray(new String[allCategories.size()]);
        if (catIterator.length != 0) {
            findViewById(R.id.ll_MPG_StartGame).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_MPG_StartGame_CatSelAlt).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

            // Finds the index whose stored id equals pCatDefault; with no match, the first
            // category stays selected.
            if (pCatDefault > -1)
                for (int y = 0; y < catIterator.length; y++)
                    if (allCategories.get(catIterator[y])[0] == pCatDefault) {
                        currentCat = y;
                        break;
                    }
            if (currentCat > catIterator.length) currentCat = 0;
            if (selectedCategory.length() == 0) selectedCategory = catIterator[currentCat];
            ((TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt)).setText(selectedCategory);
            setGestureDetector();
            ((TextView) findViewById(R.id.tv_MPG_StartGame_FeaturedCategory)).setText("Featured Category: " + catIterator[0]);

            findViewById(R.id.tv_MPG_StartGame_OppSelAlt).setVisibility(View.INVISIBLE);

            // With a preset opponent no new swipe listener is set. Any listener set by an earlier
            // opening stays attached and wraps to the same single option.
            if (pOpponentID > 0) {
                ((TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).setText(pOpponentName);
                opponentOptions = new String[]{pOpponentName};
                currentOppOption = 0;
                challengeOpponentId = pOpponentID;
            } else {
                opponentOptions = new String[]{"Random", "Choose"};
                ((TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).setText(opponentOptions[currentOppOption]);
                gestureDetectorOpp = new GestureDetector(this, new MyGestureDetector("OPP"));
                LinearLayout motiondetectorOpp = (LinearLayout) findViewById(R.id.fl_MPG_NewGame_OpponentSelector);
                motiondetectorOpp.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetectorOpp.onTouchEvent(event);
                    }
                });
            }
            checkCatArrows();
            checkOppArrows();
            findViewById(R.id.iv_MPG_StartGame_Continue).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    createGame(null);
                }
            });
        }
    }
    /**
     * Moves to the next category, wrapping around: with 5 categories, index 4 moves to 0. The new
     * name starts off the right edge; the current text slides left over 300 ms while the new one
     * slides to the center. Then the main text takes the new name and is re-centered.
     */
    private void leftSwipeCat() {
        if (currentCat + 1 < catIterator.length) {
            currentCat++;
        } else {
            currentCat = 0;
        }
        selectedCategory = catIterator[currentCat];
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(selectedCategory);
        textIn.animate().x(width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        checkCatArrows();

        textOut.animate().x(-width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                        textIn.setVisibility(View.VISIBLE);
                        // The centered x is half the parent width minus half the text width:
                        // widths of 600 and 200 give 200.
                        textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2 );
                textOut.setText(selectedCategory);
                textOut.setX(width / 2  - textOut.getWidth() / 2);
            }
        }).start();
    }
    private void checkCatArrows() {
    }
    /**
     * Moves to the previous category, wrapping from 0 to the last index. It mirrors leftSwipeCat,
     * with the new name entering from the left.
     */
    private void rightSwipeCat() {
        if (currentCat > 0) {
            currentCat--;
        } else {
            currentCat = catIterator.length - 1;
        }
        selectedCategory = catIterator[currentCat];

        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();
        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(selectedCategory);
        textIn.animate().x(-width).setDuration(0).start();

        final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        checkCatArrows();

        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                        textIn.setVisibility(View.VISIBLE);
                        textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2 );
                textOut.setText(selectedCategory);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();

    }
    /**
     * Moves to the next opponent option with the same wraparound and slide as leftSwipeCat; with
     * one preset opponent it stays on index 0.
     */
    private void leftSwipeOpp() {
        if (currentOppOption + 1 < opponentOptions.length) currentOppOption++;
        else currentOppOption = 0;
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(opponentOptions[currentOppOption]);
        textIn.animate().x(width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt);
        checkOppArrows();

        textOut.animate().x(-width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                textIn.setVisibility(View.VISIBLE);
                textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2);
                textOut.setText(opponentOptions[currentOppOption]);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();
    }
    private void checkOppArrows() {
    }
    /**
     * Moves to the previous opponent option, with the new text entering from the left.
     */
    private void rightSwipeOpp() {
        if (currentOppOption > 0) currentOppOption--;
        else currentOppOption = opponentOptions.length - 1;
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(opponentOptions[currentOppOption]);
        textIn.animate().x(-width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt);
        checkOppArrows();

        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                textIn.setVisibility(View.VISIBLE);
                textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2);
                textOut.setText(opponentOptions[currentOppOption]);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();
    }

    /**
     * Routes touches on the category area through a detector built for 'CAT'.
     */
    private void setGestureDetector(){
        gestureDetectorCat = new GestureDetector(this, new MyGestureDetector("CAT"));
        LinearLayout motiondetector = (LinearLayout) findViewById(R.id.fl_MPG_NewGame_CatSelector);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorCat.onTouchEvent(event);
            }
        });
    }
    /**
     * Continue button. With 'Choose' selected, the opponent chooser opens. Otherwise a
     * confirmation dialog starts either a random game or, when the options were replaced by a
     * preset opponent, a challenge. A category with no id does nothing.
     */
    public void createGame(View v) {
        String _category = "";
        if (allCategories.get(selectedCategory) != null)
            _category = Integer.toString(allCategories.get(selectedCategory)[0]);
        if (currentOppOption == 1) {

            pressedChooseBtn(null);
        } else if (_category.length() > 0) {
            final String _cat = _category;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Play a game in " + selectedCategory + " category.").setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setPositiveButton("Play!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A single option means setupStartScreen was given an opponent.
                    boolean isChallenge = opponentOptions.length == 1;
                    if (currentOppOption == 0) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        if (isChallenge) params.put("request", "multiGameChallengeRequest");
                        else params.put("request", "multiGameStartV2");

                        params.put("uid", Integer.toString(userData.uidV2));
                        params.put("category", _cat);

                        if (isChallenge)
                            params.put("opponent", Integer.toString(challengeOpponentId));

                        final boolean isChallengeFinal = isChallenge;
                        CPLibrary.GeneratePostCall createGamePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-host.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                            @Override
                            public void onFinished(String result) {
                                try {
                                    JSONObject _reply = new JSONObject(result);
                                    // Only a successful challenge returns to the hub. A random
                                    // game, or a challenge reply without 'success', goes to the
                                    // waiting screen with the reply.
                                    if (isChallengeFinal & _reply.getString("status").equals("success")) {
                                        closePrizeScreen();
                                        userData.confirmedChallenges++;
                                        CPLibrary.saveLocalData("confirmedChallenges", Integer.toString(userData.confirmedChallenges));
                                        // Unlock bonus "9" on the first confirmed challenge
                                        if (!userData.bonusStatus.containsKey("9") & userData.confirmedChallenges > 0) {
                                            userData.bonusStatus.put("9", "0");
                                        }
                                        goMainScreen(null);
                                    } else {
                                        goWaitingScreen(_reply);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        goThroughExecutor(createGamePostCall,params);

                    }
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

	/**
	 * Shows the waiting layer in the shared container with a looping animation, and shortens
	 * refreshLapse. Status 'game' requests the list at once so checkWaitingScreen can spot the new
	 * game. Status 'waiting' shows the server's message and offers leaving the game queued or
	 * playing a robot. A reply without 'gid' skips all of this once the layer shows.
	 */
	private void goWaitingScreen(JSONObject result) {
		CPLibrary.screenUp = "GCWS";
		RelativeLayout screensFrag = (RelativeLayout) findViewById(R.id.screensfragment);
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.waiting_screen,
				screensFrag, false);
		screensFrag.addView(popupView);
		screensFrag.setVisibility(View.VISIBLE);
		refreshLapse = (10 * 1000);
		ImageView waitingImage = (ImageView) findViewById(R.id.iv_MPG_CreateGame_WaitingScreen_Pops);
		waitingImage.setVisibility(View.VISIBLE);
		waitingImage.setImageResource(R.drawable.animatedload);

		AnimationDrawable anim = (AnimationDrawable) waitingImage.getDrawable();
		anim.setOneShot(false);
		anim.start();
		try {
			pendingGame = result.getInt("gid");
			if(result.getString("status").equals("game")) {
				((TextView) findViewById(R.id.tv_MPG_CreateGame_WaitingTxt))
						.setText("Creating Game....");
				RequestActiveGames requestActiveGames = new RequestActiveGames(
						Integer.toString(userData.uidV2));
				if (threadPoolExecutor != null) {
					requestActiveGames
							.executeOnExecutor(threadPoolExecutor);
				} else {
					requestActiveGames.execute();
				}
			}else if(result.getString("status").equals("waiting")){
				findViewById(R.id.tv_MPG_WaitingScreen_AddToQueue).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeWaitingScreen();
						goMainScreen(null);
					}
				});

				findViewById(R.id.tv_MPG_WaitingScreen_PlayRobot).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playRobotNow();
					}

				});
				((TextView) findViewById(R.id.tv_MPG_CreateGame_WaitingTxt)).setText(result.getString("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks the server to pair the pending game with a robot. 'robot' and 'matched' both trigger an
	 * immediate refresh, through which checkWaitingScreen opens the game; 'matched' also tells the
	 * player that a real opponent was found. Any other status, or an unreadable reply, shows a
	 * connection message.
	 */
	private void playRobotNow() {
		final String gid = ""+pendingGame;
		HashMap<String, String> params = new HashMap<>();
		params.put("request", "multiGameRobot");
		params.put("uid", Integer.toString(userData.uidV2));
		params.put("gid", gid);

		CPLibrary.GeneratePostCall httpPostCall = new CPLibrary.GeneratePostCall(
				"https://api.gamevendor.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
			@Override
			public void onFinished(String result) {
				Log.v("PT","START GAME WITH ROBOT "+result);
				JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(result);
					AlertDialog alertDialog;
					String message;
					AlertDialog.Builder alertDialogBuilder;
					String status = jsonResult.getString("status");
					Log.v("PT","PENDING GAMEL: "+gid);
					if(status.equals("robot")){
						startRefreshTimer(true);
					}else if(status.equals("matched")){
						startRefreshTimer(true);
						message = "Hey, we did find you a non-robot opponent! Yay....";
						alertDialogBuilder = new AlertDialog.Builder(
								MultiPlayer.this);
						alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message)
								.setNegativeButton("OK", null);
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}else {
						message = "Sorry, there was an error connecting to server. Please make sure you're connected to internet...";
						alertDialogBuilder = new AlertDialog.Builder(
								MultiPlayer.this);
						alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message)
								.setNegativeButton("OK", null);
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					String message = "Sorry, there was an error connecting to server. Please make sure you're connected to internet...";
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							MultiPlayer.this);
					alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message)
							.setNegativeButton("OK", null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
		if (CPLibrary.threadPoolExecutor != null) {
			httpPostCall
					.executeOnExecutor(threadPoolExecutor, params);
		} else {
			httpPostCall.execute(params);
		}
	}

	/**
	 * Looks for the pending game with my_status 0 in the refreshed list. On a match it names the
	 * opponent, restores the 30 s refresh, and opens the game 2 s later. pendingGame is cleared at
	 * once, so refreshes within those 2 s do not schedule the game twice.
	 */
	private void checkWaitingScreen(){
		JSONObject game;
		try{
			boolean matched = false;
			for(int ct=0 ;ct<activeGames.length(); ct++){
				game = activeGames.getJSONObject(ct);

				if(game.getInt("gid") == pendingGame && game.getInt("my_status")==0){
					JSONObject opponent = game.getJSONObject("opponent");
					((TextView) findViewById(R.id.tv_MPG_CreateGame_WaitingTxt))
							.setText("You have been matched against "+opponent.getString("name"));
					matched = true;
					break;
				}
			}
			if(matched){
				refreshLapse = (30*1000);
				final String gameId = Integer.toString(pendingGame);
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						closeWaitingScreen();
						startGame(gameId);
					}
				}, 2000);
				pendingGame = 0;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes the waiting layer, sets screenUp to 'WS' and restores the 30 s refresh.
	 */
	private void closeWaitingScreen() {
		findViewById(R.id.ll_MPG_StartGame).setVisibility(View.INVISIBLE);
		CPLibrary.screenUp = "WS";
		RelativeLayout screensFrag = (RelativeLayout) findViewById(R.id.screensfragment);
		screensFrag.removeAllViews();
		screensFrag.setVisibility(View.INVISIBLE);
		refreshLapse = (30 * 1000);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
	}

	//GO TO MAIN SCREEN
	public void closeNewGameScreen(View v) {
		// Requests the list at once. goMainScreen below starts its own immediate loop as well, and
		// whichever runs first clears the other through stopCallbacks.
		startRefreshTimer(true);
		goMainScreen(v);
	}

	//GO TO CHOOSE OPPONENT SCREEN
	public void pressedChooseBtn(View v) {
		// Opens the opponent chooser with the user data, wager and category. selectedCategory must
		// be a key of allCategories, or the id lookup throws.
		bonusMoviesFragment = new MPG_ChooseOpponent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("userData", userData);
		bundle.putInt("pops", selectedPops);
		bundle.putString("popsText", popOptions[currentPopOption]);//Amount of pops
		bundle.putInt("cat", allCategories.get(selectedCategory)[0]);
		bundle.putString("catText", selectedCategory);
		bonusMoviesFragment .setArguments(bundle);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
		fragmentTransaction.replace(R.id.screensfragment,
				bonusMoviesFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Called by the chooser after it creates a game: closes its layer and reloads the hub.
	 */
	protected void chooseGameCreated() {
		closeChooseScreen(null);
		goMainScreen(null);
	}

	public void closeChooseScreen(View v) {
		RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment) ;
		pScreens.setVisibility(View.INVISIBLE);
		pScreens.removeAllViews();
	}

	//HELP SCREEN
	@SuppressLint("SetJavaScriptEnabled")
	public void pressedHelpBtn(View v) {
		// Shows the in-app help page in a WebView with JavaScript, a wide viewport, overview zoom
		// and zoom controls.
		findViewById(R.id.helpScreen).setVisibility(View.VISIBLE);
		WebView hswb = (WebView) findViewById(R.id.wv_HelpScreen);
		hswb.setInitialScale(1);
		hswb.getSettings().setJavaScriptEnabled(true);
		hswb.getSettings().setLoadWithOverviewMode(true);
		hswb.getSettings().setUseWideViewPort(true);
		hswb.getSettings().setBuiltInZoomControls(true);
		hswb.getSettings().setAllowContentAccess(true);
		hswb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		hswb.setScrollbarFadingEnabled(false);
		hswb.setWebViewClient(new CPLibrary.myWebViewClient());
		hswb.setWebChromeClient(new CPLibrary.MyWebChromeClient());
		findViewById(R.id.iv_HelpScreenClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeHelpScreen(null);
			}
		});
		hswb.loadUrl("https://moviequiz.example/app-help.php?section=multi");
	}

	private void closeHelpScreen(View v) {
		// Stops loading and swaps in a blank page, so the help page stops running while hidden.
		findViewById(R.id.helpScreen).setVisibility(View.GONE);
		WebView hswb = (WebView) findViewById(R.id.wv_HelpScreen);
		hswb.stopLoading();
		hswb.loadUrl("about:blank");

	}

	//PROCESS 'SHARE'
	public void pressedShareButton(View pView) {
		// Opens the share fragment; shareFacebook and sharePosted reach it through
		// bonusMoviesFragment.
		bonusMoviesFragment = new Share();
		Bundle bundle = new Bundle();
		bundle.putString("userName",userName);
		bonusMoviesFragment .setArguments(bundle);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
		fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
		fragmentTransaction.commit();
	}

	public void closeShareScreen()
	{
		RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment) ;
		pScreens.setVisibility(View.INVISIBLE);
		pScreens.removeAllViews();
	}

	public void unlockShareFacebook(View v){
		// Share button: passes this activity's dialog, callbacks and current fragment to the
		// static helper.
		shareFacebook(shareDialog, callbackManager, bonusMoviesFragment);
	}

	/**
	 * The share and follow actions of both hosts, this hub and MainActivity: each host's
	 * onClick methods hand over itself (or its dialog, callbacks and current screen).
	 */
	static void shareFacebook(ShareDialog shareDialog, CallbackManager callbackManager, final Fragment bonusMoviesFragment) {

		// Builds the link post. The callback is registered again on each call, just before the
		// dialog shows.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://www.moviequiz.example/app.php"))
				.setContentDescription("The Ultimate Movie Trivia Game.")
				.setContentTitle("PopcornTrivia")
				.setImageUrl(Uri.parse("https://api.gamevendor.example/images/img_share_facebook.jpg"))
				.build();
		if (shareDialog != null) {
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					Log.v("CP","SHARE DONE");
					// A fragment whose simple class name is not 'BonusMovies' is cast to Share, so
					// only those two kinds may be passed.
					if(bonusMoviesFragment.getClass().getSimpleName().equals("BonusMovies")){
						((BonusMovies) bonusMoviesFragment).unlockShareFacebookPost();
					}else{
						((Share) bonusMoviesFragment).unlockShareFacebookPost();
					}
				}

				@Override
				public void onCancel() {
					Log.v("CP","SHARE CANCEL");
				}

				@Override
				public void onError(FacebookException error) {
					MyLog.d("CP", "Share error"+error);
				}
			});
			shareDialog.show(content);
		}
	}

	public void actionShareTwitter(View v) {
		shareTwitter(this);
	}

	/**
	 * Sends a text share, attaching files/movies/img_share.jpg through FileProvider when that file
	 * exists. Request code 5 routes the result to sharePosted. The authority string must match the
	 * provider declared for this package.
	 */
	static void shareTwitter(Activity pHost) {

		File rootSdDirectory = new File(pHost.getFilesDir()+"/movies");
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, "@MovieQuizApp - The Ultimate Movie Trivia.\n http://www.moviequiz.example/app.php");
		File image=new File(rootSdDirectory, "/img_share.jpg");
		if(image.exists()){
			Uri contentUri = FileProvider.getUriForFile(pHost.getApplicationContext(), "com.ixvimex.popcorntrivia", image);
			tweetIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		}
		tweetIntent.setType("text/plain");
		pHost.startActivityForResult(tweetIntent, 5);

	}

	public void actionShareInstagram(View v) {
		shareInstagram(this);
	}

	/**
	 * Shares the image directly to the Instagram app. When the package is missing or no activity
	 * takes the intent, a dialog explains instead. Request code 6 routes the result to
	 * sharePosted.
	 */
	static void shareInstagram(Activity pHost) {
		File rootSdDirectory = new File(pHost.getFilesDir()+"/movies");
		boolean showMessage = false;
		String type = "image/*";
		if(!verifyInstagram(pHost)){
			showMessage = true;
		}
		if (!showMessage) {
			File image=new File(rootSdDirectory, "/img_share.jpg");
			try {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(type);
				Uri uri = FileProvider.getUriForFile(pHost.getApplicationContext(), "com.ixvimex.popcorntrivia", image);
				share.putExtra(Intent.EXTRA_STREAM,uri);
				share.setPackage("com.instagram.android");
				pHost.startActivityForResult(share, 6);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showMessage = true;
			}
		}

		if (showMessage) {
			String msg = "Sorry, it appears you do not have Instagram on your device!\n Make sure you have the app and at least one Instagram account set up and try again.";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					pHost);

			alertDialogBuilder.setTitle("Could not find Instagram!!")
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// if this button is clicked, just
									// close
									// the dialog box and do nothing
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}

	}

	/**
	 * Instagram counts as installed when the package manager knows its package name.
	 */
	private static boolean verifyInstagram(Activity pHost) {
		boolean installed = false;
		try {
			pHost.getPackageManager().getApplicationInfo("com.instagram.android", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public void openFollowFacebook(View v){
		followFacebook(this);
	}

	/**
	 * Opens the page in its app through the app's URI; when no activity handles it,
	 * ActivityNotFoundException sends the web address instead. Request code 7 reloads userData
	 * and, on the gifts screen, unlocks the follow post.
	 */
	static void followFacebook(Activity pHost) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			pHost.startActivityForResult(intent,7);
		}catch(Exception e) {
			pHost.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/moviequizapp/")),7);
		}
	}

	public void openFollowTwitter(View v){
		followTwitter(this);
	}

	/**
	 * Same app-then-web fallback, with request code 7.
	 */
	static void followTwitter(Activity pHost) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=moviequizapp"));
			pHost.startActivityForResult(intent,7);
		}catch(Exception e) {
			pHost.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/moviequizapp")),7);
		}
	}

	public void openFollowInstagram(View v){
		followInstagram(this);
	}

	/**
	 * Same app-then-web fallback, with request code 7.
	 */
	static void followInstagram(Activity pHost) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=moviequizapp"));
			pHost.startActivityForResult(intent,7);
		}catch(Exception e) {
			pHost.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/moviequizapp")),7);
		}
	}
	/**
	 * After a rename, the ranks fragment refreshes with the current user data; from anywhere else,
	 * the container is cleared and the hub reloads.
	 */
	protected void backFromUpdateName() {
		if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("RanksFragment")){
			((RanksFragment) bonusMoviesFragment).backFromChangeName(userData);
		}else {
			((RelativeLayout) findViewById(R.id.screensfragment)).removeAllViews();
			findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
			goMainScreen(null);
		}
	}

	/**
	 * Opens the gifts fragment, after the same discard check and acts-screen close as the other
	 * navigation buttons.
	 */
	public void pressedBonusButton(View pView)
	{
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		if(CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()){
			((shoppingFragment)bonusMoviesFragment).confirmDiscard("GI");
		}else {

			if (CPLibrary.screenUp.equals("SPPA")) {
				closeActsScreen(null);
			}

			resetNavigationButtons("GI");
			CPLibrary.screenUp = "GI";
			isBonusMoviesScreenUp = true;
			bonusMoviesFragment = new BonusMovies();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("avatarParts", avatarParts);
			bonusMoviesFragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
			fragmentTransaction.replace(R.id.screensfragment,
					bonusMoviesFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Closes the gifts container and drops the fragment reference.
	 */
	public void selectedBonusMovie(Movies pMovie) {
		RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment) ;
		pScreens.removeAllViews();
		pScreens.setVisibility(View.GONE);
		bonusMoviesFragment = null;
	}

	/**
	 * Closes the gifts screen and reloads userData from storage by userName, replacing the copy
	 * held here.
	 */
	public void closeBonusMovies()
	{
		isBonusMoviesScreenUp = false;
		RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment) ;
		pScreens.setVisibility(View.INVISIBLE);
		pScreens.removeAllViews();
		if(bonusMoviesFragment != null)
			getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();

		userData = UserData.getUserData(userName);

	}

	/**
	 * Adds the naming fragment over the container on the back stack, so back can pop it;
	 * prevScreen records the hub.
	 */
	private void nameCharacter() {
		prevScreen = "MP";
		NameCharacter_fragment nextFrag = new NameCharacter_fragment();
		Bundle args = new Bundle();
		args.putInt("uid", userData.uidV2);
		args.putString("currentName", userData.userNameV2);
		args.putSerializable("userData", userData);
		nextFrag.setArguments(args);
		getFragmentManager().beginTransaction()
				.add(R.id.screensfragment, nextFrag, "NAMECHAR")
				.addToBackStack(null).commit();
		findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
	}

	/**
	 * Takes the renamed user data, hides the container and returns to the hub.
	 */
	protected void backFromChangeName(UserData pUserData) {
		userData = pUserData;
		findViewById(R.id.screensfragment).setVisibility(View.GONE);
		goMainScreen(null);
	}

	/***** Close all the other screens *****/
	public void closeOtherScreens() {
		// Closes whichever fragment screen the current code belongs to by its prefix: for example,
		// 'SHBA' closes the shop and 'RNSA' closes the ranks.
		if (CPLibrary.screenUp.startsWith("ST")) {
			closeStatsScreen(null);
		}
		if (CPLibrary.screenUp.startsWith("RN")) {
			closeRanksScreen(null);
		}
		if (CPLibrary.screenUp.startsWith("GI")) {
			closeBonusMovies();
		}
		if (CPLibrary.screenUp.startsWith("SH")) {
			closeShop(null);
		}
	}

	public void pressedInviteFriend(View pView) {
		inviteFriend();
	}

	public void pressedInviteButton(View pView) {
		inviteFriend();
	}

	protected void inviteFriend() {
		// Marks the invite layer as the current screen and shows it.
		CPLibrary.screenUp = "IF";
		messageDialogInvite("PopcornTrivia", "", getApplicationContext());
	}

	public void messageDialogInvite(String title, String message,
			Context activity) {
		// Inflates the invite options into the shared container. The app invite dialog is used
		// when the platform can show it, an SMS draft when some app can open it, and there is a
		// close button; each option first removes the layer. The links carry the player's uidV2.
		final RelativeLayout theHost = (RelativeLayout) findViewById(R.id.screensfragment);
		theHost.setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		@SuppressWarnings("static-access")
		View content = inflater.inflate(R.layout.dialog_invite_friend, theHost,
				false);
		Button inv_Facebook = (Button) content
				.findViewById(R.id.bt_InviteFriend_facebook);
		inv_Facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				theHost.setVisibility(View.GONE);
				theHost.removeAllViews();
				String appLinkUrl = "https://moviequiz.example/applink/index.php?i="+userData.uidV2,
						previewImageUrl = "https://www.moviequiz.example/images/Facebook_Share_Photo.jpg";

				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder()
							.setApplinkUrl(appLinkUrl)
							.setPreviewImageUrl(previewImageUrl)
							.build();
					AppInviteDialog.show(MultiPlayer.this, content);
				}
			}
		});
		Button invSMS = (Button) content.findViewById(R.id.bt_InviteFriend_sms);
		invSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				theHost.setVisibility(View.GONE);
				theHost.removeAllViews();
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent
						.putExtra(
								"sms_body",
								"Hey! Let's play a game of PopcornTrivia! https://moviequiz.example/invite/?i="+userData.uidV2);
				sendIntent.setType("vnd.android-dir/mms-sms");
				PackageManager packageManager = getPackageManager();
				if (sendIntent.resolveActivity(packageManager) != null) {
					startActivity(sendIntent);
				}
			}
		});
		ImageView invClose = (ImageView) content.findViewById(R.id.iv_MPG_ChooseOpponent_Invite_Close);
		invClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				theHost.setVisibility(View.GONE);
				theHost.removeAllViews();
			}
		});

		theHost.addView(content);
	}

    /**
     * Counts gifts whose status is '0' and shows the count on the gifts badge, or hides the badge
     * at 0; {'5':'0','9':'1','20':'0'} shows 2.
     */
    private void updatePendingGifts(){
    	int countPendingBonus = 0;
    	for(String value : userData.bonusStatus.values()) {   		
   		  if (value.equals("0")){
   			countPendingBonus++;
   		  }
    	}
        if (countPendingBonus > 0){
        	((TextView) findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
        	findViewById(R.id.tv_BonusReady).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.tv_BonusReady).setVisibility(View.GONE);
        }

    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////
	// ANDROID LIFE CYCLE & RESULTS
	/////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void unlockFollow(){
    	// Reveals the follow options on the gifts screen.
    	findViewById(R.id.ll_Bonus_Follow).setVisibility(View.VISIBLE);
    }
    
    /**
     * Marks gift '13' as pending in memory; nothing is saved here.
     */
    public void unlockFollowingPost(){
    	userData.bonusStatus.put("13", "0");
    }
	
    /**
     * Shop purchase buttons; bonusMoviesFragment must be the shop fragment.
     */
    public void purchaseOneProduct(View v) {
        ((shoppingFragment) bonusMoviesFragment).purchaseOneProduct(v);
    }
	
  	protected void majorIssueRestartApp()
  	{
  		// Finishes with RESULT_OK and 'reset' set to 'true', for the activity that started this
  		// one.
  		Intent resultIntent = new Intent();
        resultIntent.putExtra("reset", "true");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
  	}
  	
  	/**
  	 * Runs a post call with no parameters.
  	 */
  	private void goThroughExecutor(CPLibrary.GeneratePostCall call){
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		goThroughExecutor(call, postDataParams);
	}
	
    /**
     * Runs a post call on the pool when there is one. Null or empty params start it with no
     * arguments.
     */
    private void goThroughExecutor(CPLibrary.GeneratePostCall call, HashMap<String, String> postDataParams){
		if(threadPoolExecutor != null){
			if(postDataParams != null && postDataParams.size() > 0){
				call.executeOnExecutor(threadPoolExecutor, postDataParams);
			}
			else{
				call.executeOnExecutor(threadPoolExecutor);
			}
		}
		else{
			if(postDataParams != null && postDataParams.size() > 0){
				call.execute(postDataParams);
			}
			else{
				call.execute();
			}
		}
	}
 
	/** After a share (5, 6) or follow (7) that either host started: the gifts or share screen unlocks it. */
	static void sharePosted(int requestCode, Fragment bonusMoviesFragment) {
	    // The fragment is matched by its simple class name. Request 7 has no action for Share.
	    if (requestCode == 5){
	    	if (bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("BonusMovies")){
	    		((BonusMovies) bonusMoviesFragment).unlockShareTwitterPost();
	    	} else if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("Share")){
	    		((Share) bonusMoviesFragment).unlockShareTwitterPost();
	    	}
	    }
	    if (requestCode == 6){
	    	if (bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("BonusMovies")){
	    		((BonusMovies) bonusMoviesFragment).unlockShareInstagramPost();
	    	} else if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("Share")){
	    		((Share) bonusMoviesFragment).unlockShareInstagramPost();
	    	}
	    }
	    if (requestCode == 7){
	    	if (bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("BonusMovies")){
	    		((BonusMovies) bonusMoviesFragment).unlockFollowingPost();
	    	} else if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("Share")){

	    	}
	    }
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles returns from the game (999), share and follow intents (5, 6, 7), purchases
		// (10001) and fragment logins, after updating the gift badge for every request.
		super.onActivityResult(requestCode, resultCode, data);

	    if (authorizingFacebook == true){
	    	callbackManager.onActivityResult(requestCode, resultCode, data);
	    	authorizingFacebook = false;
	    }

        int countPendingBonus = 0;
    	for(String value : userData.bonusStatus.values()) {   		
   		  if (value.equals("0")){
   			countPendingBonus++;
   		  }
    	}
        if (countPendingBonus > 0){
        	((TextView) findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
        	findViewById(R.id.tv_BonusReady).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.tv_BonusReady).setVisibility(View.GONE);
        }
        
	    // Back from a game: the hub reopens and refreshes the list.
	    if (requestCode == 999){ 	
			findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
			goMainScreen(null);
		}
	    
	    if (requestCode == 7){
	    	userData = UserData.getUserData(userName);
	    }
	    sharePosted(requestCode, bonusMoviesFragment);
	    // data must be non-null for a purchase result. A readable purchase is consumed through the
	    // shop fragment; anything else shows a failure toast.
	    if (requestCode == 10001){ // result for purchases
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        if (resultCode == RESULT_OK) {
	            try {
	                JSONObject jo = new JSONObject(purchaseData);
	                String sku = jo.getString("productId");
	                String purchaseToken = jo.getString("purchaseToken");
	                ((shoppingFragment) bonusMoviesFragment).consumePopcornPurchase(sku, purchaseToken);
	            }
	            catch (JSONException e) {
	            	Toast.makeText(this, "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
	                e.printStackTrace();
	            }
	        }
	        else{
	        	Toast.makeText(this, "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
	        }
	    }
	    // Screens with their own callback managers get the result forwarded; the fragment must be
	    // of the type the screen code implies.
	    if (CPLibrary.screenUp.equals("SHPYRAMID")){
	    	((shoppingFragment) bonusMoviesFragment).calbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	    if (CPLibrary.screenUp.equals("MPNG")){
	    	((MPG_ChooseOpponent) bonusMoviesFragment).calbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	public void onBackPressed() {
		
		// During a spin on the hub screen, back does nothing.
		if ((areSpinning > 0) & CPLibrary.screenUp.equals("MP"))
		{	
			
		} else {
			if (CPLibrary.screenUp.equals("SPPA")){
				boolean hasPrePlay = false;
				if(prePlayFragment != null){
					hasPrePlay = true;
				}
				// While the acts fragment is preparing an act, back is ignored. Otherwise the acts
				// screen closes and stats or the shop reopens, unless the shop is already the
				// current fragment.
				if ( !(hasPrePlay && ((PlayActsFragment)prePlayFragment).isPreparingToPlayAct())){
					closeActsScreen(null);
					if (prevScreen.equals("ST")){
						pressedStatsButton(null);
					} else if (prevScreen.equals("SHPC")){
						if (bonusMoviesFragment==null || (bonusMoviesFragment!=null && !bonusMoviesFragment.getClass().getSimpleName().equals("shoppingFragment"))){
							pressedShopButton(null);
						}
					}
					CPLibrary.screenUp = prevScreen;
				}
			} else if (CPLibrary.screenUp.equals("MP"))
			{
				goHomeScreen(null);
			} else if (CPLibrary.screenUp.equals("MPNG"))
			{
				closeChooseScreen(null);
				goMainScreen(null);
			} else if (CPLibrary.screenUp.equals("MPNC"))
			{
				// 'MPNC' and 'RNNC' are the naming fragment over the hub or over ranks; back pops
				// it when the back stack holds it.
				UserData.getUserData(Integer.toString(userData.uidV2));
				if (getFragmentManager().getBackStackEntryCount() > 0) {
				     getFragmentManager().popBackStack();
				     backFromChangeName(userData);
				}
				else{
					super.onBackPressed();
				}
			} else if (CPLibrary.screenUp.equals("ST"))
			{
				closeStatsScreen(null);
				goMainScreen(null);
			} else if (CPLibrary.screenUp.equals("RN"))
			{
				goMainScreen(null);
			} else if (CPLibrary.screenUp.equals("RNNC"))
			{
				UserData.getUserData(Integer.toString(userData.uidV2));
				if (getFragmentManager().getBackStackEntryCount() > 0) {
				     getFragmentManager().popBackStack();
				     backFromChangeName(userData);
				}
				else{
					super.onBackPressed();
				}
			} else if (CPLibrary.screenUp.equals("RNSA"))
			{
				((RanksFragment) bonusMoviesFragment).closeAvatarScreen();
			} else if (CPLibrary.screenUp.equals("GI"))
			{
				closeBonusMovies();
				goMainScreen(null);
			} else if (CPLibrary.screenUp.equals("GISP"))
			{
				((BonusMovies) bonusMoviesFragment).closeAwardPopup();
			} else if (CPLibrary.screenUp.equals("GIFO"))
			{
				((BonusMovies) bonusMoviesFragment).closeFollow();
			} else if (CPLibrary.screenUp.startsWith("SH")){
				if (CPLibrary.screenUp.equals("SHPC")){
					((shoppingFragment) bonusMoviesFragment).closePremiumScreen();
				} else if (CPLibrary.screenUp.equals("SHBP")){
					((shoppingFragment) bonusMoviesFragment).closeBuyPopcornScreen();
				} else if (CPLibrary.screenUp.equals("SHBA")){
					((shoppingFragment) bonusMoviesFragment).closeAvatarScreen();
				} else if (CPLibrary.screenUp.equals("SHPYRAMID")){
					((shoppingFragment) bonusMoviesFragment).closePyramidScreen(null);
				} else if (CPLibrary.screenUp.equals("SHSM")){
					((shoppingFragment) bonusMoviesFragment).closeSponsorMovie();
				} else if (CPLibrary.screenUp.equals("SHVH")){
					((shoppingFragment) bonusMoviesFragment).showVoteHistory(true);
				} else {
					closeShop(null);
					goMainScreen(null);
				}
			} else {

				this.userData.saveData();
				File folder = new File(this.getFilesDir()+"/rankscache");
				// Deletes every file in the avatar icon cache; missing icons are created again on
				// later list refreshes.
				if (folder.exists() & folder.isDirectory())
				{	
					String[] children = folder.list();
					for (int i = 0; i < children.length; i++)
					{
					    new File(folder, children[i]).delete();
					}
					String files[] = folder.list();
				}
				
				finish();
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		// Restores CPLibrary's static context, image loader and token if they have been cleared,
		// marks the hub as up, and restarts the refresh only on the 'MP' screen for a player with
		// a uid.
		super.onResume();	

        if (CPLibrary.contxt == null){
        	CPLibrary.contxt = localContext;
        }
        if (CPLibrary.picasso == null){
        	CPLibrary.picasso = picasso;
        }
        if (CPLibrary.token == null){
        	CPLibrary.token = token;
        }
        if (CPLibrary.sounds == null){
        	CPLibrary.checkVariables();
        }
		Log.d("PT", "MP oR isUp=2");
		// '2' here and '0' in onPause record locally whether this screen is in the foreground.
		CPLibrary.saveLocalData("isUp","2");
		
		registerReceiver(mMessageReceiver, new IntentFilter("pushnotifrcvd"));	
	    if (userData.uidV2 > 0 && CPLibrary.screenUp != null){
	    	if (CPLibrary.screenUp.equals("MP")){
	    		isTimerActive = true;
	    		showProgressDialog("Getting Active Games.....", "");		    	
		    	startRefreshTimer(true);
	    	}
	    }
	    isPortrait = CPLibrary.isPortrait();
		setRequestedOrientation(isPortrait?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		updatePendingGifts();
	}
			
	@Override
	protected void onPause() {
		// A pending refresh runnable still fires once, finds the timer inactive and stops; list
		// results that arrive meanwhile are ignored.
		super.onPause();
		unregisterReceiver(mMessageReceiver);
		Log.d("PT", "MP oP isUp=0");
		CPLibrary.saveLocalData("isUp","0");
		isTimerActive = false;
	}
		
	@Override
	public void onStart() {
	    super.onStart();
	 }
	
	@Override 
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////
	// ANDROID INTERFACE DEFINITION
	//////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Swipe limits in pixels and pixels per second. More than 250 px of vertical drift is
         * ignored, and a swipe needs more than 120 px horizontally at more than 200 px/s; for
         * example, a quick move of x from 500 to 300 goes to the next item.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        /**
         * 'CAT' or 'OPP', choosing which selector the gestures drive.
         */
        private String component;

        public MyGestureDetector(String pComponent) {
			component = pComponent;
		}
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	// Exceptions, such as a null first event, are swallowed and the fling is ignored.
        	try {
        		
        		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	if ("CAT".equals(component)){leftSwipeCat();}
                	if ("OPP".equals(component)){leftSwipeOpp();}
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	if ("CAT".equals(component)){rightSwipeCat();}
                	if ("OPP".equals(component)){rightSwipeOpp();}
                }
            } catch (Exception e) {
                // nothing
            }
            return false;
        }

        @Override
		public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the detector receive the rest of the gesture.
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// A tap on the right half of the selector text goes forward; a tap on the left half
        	// goes back.
        	TextView selectorText = null;
        	if ("CAT".equals(component)){selectorText = ((TextView)findViewById(R.id.tv_MPG_StartGame_CatSelTxt));}
        	if ("OPP".equals(component)){selectorText = ((TextView)findViewById(R.id.tv_MPG_StartGame_OppSelTxt));}
        	int[] location = new int[2];
        	selectorText.getLocationOnScreen(location);
        	
        	if (e.getRawX() > (location[0] +(selectorText.getWidth()/2))){
        		if ("CAT".equals(component)){leftSwipeCat();}
            	if ("OPP".equals(component)){leftSwipeOpp();}
        	} else {
        		if ("CAT".equals(component)){rightSwipeCat();}
            	if ("OPP".equals(component)){rightSwipeOpp();}
        	}
        	return false;
        }
        
    }
	
	////////////////////////////
	// NATIVE ACTIONS
	////////////////////////////

	public class MultiplayerImageDownloaderToFile extends AsyncTask<String, String, String> {
	    /**
	     * Runs on the pool with params URL, destination file and game id. It copies the stream in
	     * 1 KB chunks and returns the game id, or 'fail' on any exception.
	     */
	    protected String doInBackground(String... params) {
	        //download the image here and save it to your disk, return the game id or fail
	    	String gameId = "";
	    	String imageURL = params[0];
	    	File outputFile = new File(params[1]);
	    	gameId = params[2];
	        try {
	            InputStream in = new java.net.URL(imageURL).openStream();
	            OutputStream out = new FileOutputStream(outputFile);
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            out.close();
	            in.close();           
	            return gameId;
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            return "fail";
	        }
	    }
	    /**
	     * Runs on the main thread. Only successful downloads count; the one that makes
	     * resourceProgress equal resourceCount switches the card to its play image and makes
	     * tapping the card start the game.
	     */
	    protected void onPostExecute(String gameId) {
	        if (gameId.equals("fail")) {
	        	 Log.d("PT", "Something went wrong... Probably an error message is a good plan....");
	        }
	        else
	        {
	        	++resourceProgress;
	        	if (resourceProgress == resourceCount) {
	        		Log.v("PT","ALL IMAGES DOWNLOADED, CHECK DIRECTORY");
	        		String dir = getApplicationContext().getFilesDir()+"/MultiGame"+gameId;
	        		File filepath = new File(dir);
	        		walk(filepath);
	        		((ImageView) findViewById(R.id.iv_MPG_PrePlay_loading)).setImageResource(R.drawable.challenge_play_text);
	    			findViewById(R.id.rl_MPG_PrePlay_GameContent).setOnClickListener(new View.OnClickListener() {
	    			    public void onClick(View v) {
	    			    	activeGamesAdapter.clearGrid();
	    			    	// gameId must be numeric for Integer.valueOf.
	    			    	actualStart(Integer.valueOf(gameId));
	    			    }
	    			});
	        	}
	        }
	    }
	}

	/**
	 * Fetches a game's questions on the pool and passes the parsed array to
	 * parseMultiPlayerQuestions on the main thread. An 'ERR' reply shows a connection dialog that
	 * returns to the hub.
	 */
	private class RequestGameData extends AsyncTask<String, Void, String> {

		int gameid;

		public RequestGameData(int pGameId) {
			gameid = pGameId;
		}

		@Override
		protected String doInBackground(String... params) {
			String requestURL = "https://api.trivia-service.example/v2/index-tv.php";
	        HashMap<String, String> postDataParams = new HashMap<String, String>();
	        postDataParams.put("request", "multiGameData");
			postDataParams.put("gameid", Integer.toString(gameid));
			return CPLibrary.performPostCall(requestURL, postDataParams);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!result.startsWith("ERR")) {
					
					try {
					    JSONArray jsonArray = new JSONArray(result);
					    parseMultiPlayerQuestions(jsonArray, gameid);
					} catch (JSONException e) {
					    e.printStackTrace();
					}

				} else {
					MyLog.d("PT", "requestGameData ERR");
	            	String msg = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";
			    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiPlayer.this);
			        alertDialogBuilder.setTitle("No connection")
			        .setMessage(msg)
			        .setCancelable(false)
			        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog,int id) {
			            		goMainScreen(null);
			            	}
			          });
			        
			      AlertDialog alertDialog = alertDialogBuilder.create();
			      alertDialog.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * List adapter over a JSON array of games. Each row shows status text, time left and an
	 * opponent icon, and its click handler is chosen from the game's fields.
	 */
	public class ActiveGamesAdapter extends BaseAdapter {
		Context context;

		JSONArray gamesList;
		LayoutInflater inflater;

		public ActiveGamesAdapter(Context pContext, JSONArray pGamesList) {
			context = pContext;
			gamesList = pGamesList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return gamesList.length();
		}
		
		/**
		 * Swaps in an empty array, so the list clears without changing activeGames.
		 */
		public void clearGrid(){
			gamesList = new JSONArray();
			notifyDataSetChanged();
		}

		/**
		 * Returns the position, not the game object.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class Holder {
			ImageView betBucket;
			TextView status;
			TextView timeLeft;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh; convertView is not reused.
			Holder holder = new Holder();
			View rowView = inflater.inflate(R.layout.item_games, null);
			holder.betBucket = (ImageView) rowView.findViewById(R.id.iv_bucket);
			holder.status = (TextView) rowView.findViewById(R.id.tv_GameStatus);
			holder.timeLeft = (TextView) rowView.findViewById(R.id.tv_TimeLeft);
			
			try {
				JSONObject thisItem = gamesList.getJSONObject(position);
				holder.status.setText(thisItem.get("statustext").toString());
				String timeleft;
				if(thisItem.get("timer").toString().length() ==0){
					timeleft = "   ";
				}else{
					timeleft =thisItem.get("timer").toString();
				}
				holder.timeLeft.setText(timeleft);

				final String gid = thisItem.get("gid").toString();

				// Same opponent test as createAvatarIconsAndPopulateDisplay, which creates the
				// icon file read below.
				boolean hasOpponent = thisItem.getInt("op_uid")!=0 | thisItem.getInt("challenge_game")>0;
				if(hasOpponent){
					JSONObject opponent = thisItem.getJSONObject("opponent");
					JSONObject _avatar = opponent.getJSONObject("avatar");
					int[] avatar = {_avatar.getInt("Backdrop"),_avatar.getInt("Body"),_avatar.getInt("Eyes"),  _avatar.getInt("Mouth"),  _avatar.getInt("Hat"),  _avatar.getInt("Left Arm"),  _avatar.getInt("Right Arm"),  _avatar.getInt("Weapon") };
					
					// cached avatar icons are named after the eight zero-padded part ids
					String fileName = CPLibrary.contxt.getFilesDir()+"/rankscache/"+String.format("%04d",avatar[0])+String.format("%04d",avatar[1])+String.format("%04d",avatar[2])+String.format("%04d",avatar[3])+String.format("%04d",avatar[4])+String.format("%04d",avatar[5])+String.format("%04d",avatar[6])+String.format("%04d",avatar[7]);
	            	File _cacheFile = new File(fileName);
	        		if(_cacheFile.exists()){
	        			BitmapFactory.Options options = new BitmapFactory.Options();
	        			Bitmap boxartImg = BitmapFactory.decodeFile(fileName, options);
	        			holder.betBucket.setImageBitmap(boxartImg);
	        		}else{
	        			Log.d("PT", "THIS SHOULD NEVER EVER HAPPEN.......");
	        			holder.betBucket.setImageBitmap(CPLibrary.createAvatarIcon(avatar, avatarParts));
	        		}

				}else{
					holder.betBucket.setImageResource(R.drawable.unknown_player_pop);
				}
				
				// Branches are tried in order. A game this player still has to play, with no
				// challenge and not expired, opens startGame. A game both sides have played, or
				// any expired game, opens the results. A challenge addressed to this player opens
				// the challenge screen. Other rows, such as one whose challenge field holds
				// another uid, get no click handler.
				if(hasOpponent & thisItem.getInt("my_status")==0 & thisItem.getInt("challenge")==0 & thisItem.getInt("challenge")==0 & !thisItem.getString("timer").equals("Expired")){					
					holder.status.setTextColor(getResources().getColor(R.color.CPblue));
					rowView.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	startGame(gid);
					    }
					});
				}else if((thisItem.getInt("op_status") >0 & thisItem.getInt("my_status")>0) | thisItem.getString("timer").equals("Expired")){
					holder.status.setTextColor(Color.GREEN);
					rowView.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	viewGame(gid);
					    }
					});
				}else if(thisItem.getInt("challenge") == userData.uidV2){
					holder.status.setTextColor(Color.RED);
					rowView.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	openChallengeScreen(gid);
					    }
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return rowView;
		}

	}

	/**
	 * Fetches the game list on the pool and, if the timer is still active, applies it on the main
	 * thread.
	 */
	private class RequestActiveGames extends AsyncTask<String, Void, String> {

		String userId;

		public RequestActiveGames(String pUserId){
			userId = pUserId;
		}

		@Override
		protected String doInBackground(String... params) {
			String requestURL ="https://api.trivia-service.example/v2/index-tv.php" ;
			HashMap<String, String> post = new HashMap<String, String>();

			post.put( "request", "multiGameList");
			post.put( "uid", userId);
			
			return CPLibrary.performPostCall(requestURL, post);
		}

		@Override
		protected void onPostExecute(String result) {

			if(isTimerActive){
				if(!result.startsWith("ERR")){
					try {

						JSONObject listReply = new JSONObject(result);
						expiredChallenges =  listReply.getJSONArray("expired");
						// Categories load only while catIterator is null; each name maps to
						// {parsed id, 0}.
						if(catIterator == null){
							JSONArray activeCategories = listReply.getJSONArray("categories");
							if(activeCategories!=null){

								allCategories.clear();

								try{
									for(int i = 0; i<activeCategories.length();i++){
										allCategories.put(activeCategories.getJSONObject(i).getString("category"), new int[] {Integer.parseInt(activeCategories.getJSONObject(i).getString("id").toString()),0});
									}
								}catch(JSONException e2){
									e2.printStackTrace();
								}catch(Exception ex2){
									ex2.printStackTrace();
								}
							}
						}

						// Runs before the expiry and waiting checks, which read the fresh lists it
						// stores.
						createAvatarIconsAndPopulateDisplay(listReply.getJSONArray("games"));
						checkExpiredGames();

						if(CPLibrary.screenUp.equals("GCWS") && pendingGame > 0){
							checkWaitingScreen();
						}

						// An empty list shows the start overlay and, on the first refresh after
						// entering, opens the picker.
						if(activeGames.length() == 0){
							findViewById(R.id.iv_MPG_StartGameOverlay).setVisibility(View.VISIBLE);
							if(justEnteredMPG){
								pressedOpponents(null);
							}
						}else{
							findViewById(R.id.iv_MPG_StartGameOverlay).setVisibility(View.GONE);
						}

						justEnteredMPG = false;

						if(noConectionDialog != null && noConectionDialog.isShowing()){
							noConectionDialog.dismiss();
						}

					} catch (JSONException e) {
						MyLog.d("PT", "ActiveGamesOnPostError:"+System.currentTimeMillis());
						e.printStackTrace();
					}
				}else{
					// On an 'ERR' reply before any list has loaded, nothing is cleared and no
					// dialog is shown.
					if(activeGamesAdapter != null){
						activeGamesAdapter.clearGrid();
						if(noConectionDialog == null || !noConectionDialog.isShowing()){
							String msg = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiPlayer.this);
							alertDialogBuilder.setTitle("No connection").setMessage(msg).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) { } });
							noConectionDialog = alertDialogBuilder.create();
							noConectionDialog .show();
						}
					}
				}
				// mProgressDialog exists here because goMainScreen created it in onCreate, before
				// any refresh ran.
				mProgressDialog.dismiss();
			}

		}
	}
}
