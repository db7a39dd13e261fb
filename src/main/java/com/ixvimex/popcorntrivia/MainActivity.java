/*
 * Starts the app and runs its single-player hub. onCreate points CPLibrary's shared context and
 * executor at this activity, makes the storage folders and starts RequestBootstrap, which chains
 * server calls, saves their results locally and downloads images before the home screen is shown.
 * Navigation runs on the string code in CPLibrary.screenUp: each button closes what the code says
 * is open, then sets a new code, and onBackPressed picks its step from it. Hosted screens share
 * one container through showScreen and hideScreens, while the acts screen uses its own container.
 * The spin wheel starts three SpinIt threads, and each calls back into finishedSpinning when it
 * stops.
 */
package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ImageLoaderNew;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and single-player hub: loads the user, the movie and avatar-part catalogues and the
 * settings from the server, caches the box art, then shows the home screen, the spin wheel and
 * the pick grid, and hosts the shared screens (stats, ranks, gifts, shop, settings, acts).
 */
public class MainActivity extends Activity {

	/**
	 * Every bootstrap request posts to this endpoint, and a "request" key in the post names the
	 * operation.
	 */
	static final String MAIN_URL = "https://api.trivia-app.example/v2/index-tv.php";
	/**
	 * onActivityResult uses this code to recognise the return from the multiplayer hub.
	 */
	static final int RC_MULTIPLAYER = 1000;

	/** Set by SoundLoadCompleteListener once a sound has loaded, and when the start has finished. */
	boolean loaded = false;
	/**
	 * The in-memory user. Several places read it again from storage with
	 * UserData.getUserData(userName), because other screens save their own changes.
	 */
	UserData userData;
	/**
	 * Set true when a spin starts and false whenever the wheel is left. finishedSpinning writes
	 * the tap hint only while it is still true.
	 */
	boolean keepSpinning;
	int corePoolSize = 6;
	int maximumPoolSize = 30;
	int keepAliveTime = 12;
	/**
	 * The queue is bounded at maximumPoolSize entries.
	 */
	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
	/**
	 * With the bounded queue, threads beyond the 6 core ones start only once 30 tasks are waiting.
	 * A task that arrives while 30 are queued and 30 are running is rejected under
	 * ThreadPoolExecutor's default policy.
	 */
	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
			TimeUnit.SECONDS, workQueue);
	ImageLoaderNew imageDownloader;

	String userName;
	/**
	 * Replaced with the stored catalogue once the bootstrap succeeds.
	 */
	ArrayList<Movies> movies = new ArrayList<Movies>();
	ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
	/**
	 * Holds whichever fragment showScreen placed last. The casts in the back and result handlers
	 * depend on screenUp to know which type it is.
	 */
	Fragment bonusMoviesFragment;
	/**
	 * The PlayActsFragment shown in the prePlayFragment container. closeActsScreen reads its bonus
	 * state before removing it.
	 */
	Fragment prePlayFragment;
	/**
	 * The code of the screen the acts screen was opened from ("SP", "ST" or "SHPC"). Back and home
	 * use it to return there.
	 */
	String prevScreen = "";
	boolean isPortrait = true;
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	protected ProgressDialog mProgressDialog;
	/**
	 * Created on the main thread, so the delayed hide in closeActsScreen runs on the UI thread.
	 */
	final Handler h = new Handler();

	/**
	 * The number of reels still moving. It is 3 at the start and each finishedSpinning lowers it.
	 * While it is above zero, new spins, reel reloads, box-art taps and back on the wheel are
	 * blocked.
	 */
	int areSpinning;
	/**
	 * The number of BONUS tiles the reels stopped on in this spin.
	 */
	int bonus = 0;
	/**
	 * The spin's bonus capped at 2, handed to the acts screen when a highlighted movie is tapped.
	 */
	int activeBonus = 0;
	// What the acts screen set for the spin's bonus (PlayActsFragment.actualStart), handed back at its next opening.
	boolean hasPlayedBonus = false;
	String bonusMovie = "";
	/**
	 * One value per reel, passed to SpinIt. Reel 1 gets 1.2, reel 2 gets 1.0 and reel 3 gets 0.9.
	 */
	float[] timeIndexes = { 1.2f, 1.0f, 0.9f };
	/**
	 * Three shuffled lists, one per reel, filled by loadReels. startSpinning needs all three, and
	 * the first must be non-empty.
	 */
	List<List<String>> reelBoxArts = new ArrayList<List<String>>();

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives "pushnotifrcvd"
	 * broadcasts while this activity is in the foreground.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("message");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Other activities can repoint CPLibrary's shared context and executor, so onResume and
		// onActivityResult set them again.
		CPLibrary.contxt = this;
		CPLibrary.checkVariables();
		// This line dereferences CPLibrary.sounds, so checkVariables runs first. onResume calls
		// checkVariables again when sounds is null.
		CPLibrary.sounds.setOnLoadCompleteListener(new SoundLoadCompleteListener(this));
		CPLibrary.threadPoolExecutor = threadPoolExecutor;

		// The SDK is initialised before its CallbackManager and ShareDialog are made.
		// onActivityResult forwards every result to callbackManager.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		imageDownloader = new ImageLoaderNew(this);

		// Locks the screen to the sensor-driven variant of the orientation CPLibrary reports. The
		// pick grid's column count follows the same flag.
		isPortrait = CPLibrary.isPortrait();
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Box-art cache, avatar parts, avatar renders and data packs; nothing else creates these.
		for (String folder : new String[] { "boxarts", "bodyparts", "rankscache", "movies" })
			new File(getFilesDir(), folder).mkdirs();

		// The home code is set before the bootstrap, so a back press during loading falls to the
		// finishing branch of onBackPressed.
		CPLibrary.screenUp = "MM";
		resetNavigationButtons("MM");
		startBootstrap();
	}

	//////////////////////////////////////
	// START: DATA FROM THE SERVER
	//////////////////////////////////////

	private void startBootstrap() {
		// One progress dialog is reused across retries. onPostExecute dismisses it on both success
		// and error.
		showProgressDialog("Loading.....");
		// Runs on this activity's own pool rather than AsyncTask's default serial executor.
		new RequestBootstrap().executeOnExecutor(threadPoolExecutor);
	}

	/**
	 * Fetches the user, the movie and body-part catalogues, the settings and the favourites, stores
	 * them where the rest of the app reads them, and downloads the box art and the avatar's parts.
	 * Returns "OK", or the "ERR - ..." text of the first call that failed.
	 */
	private class RequestBootstrap extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The steps run in order and stop at the first failure. Settings and box art saved by
			// earlier steps stay on disk. Favourites need the uid that the first call returns.
			try {
				HashMap<String, String> postDataParams = new HashMap<String, String>();
				postDataParams.put("request", "getUserInfo");
				// The device is identified by its android id. No uid is known yet at this point.
				postDataParams.put("uuid", CPLibrary.android_id);
				String result = CPLibrary.performPostCall(MAIN_URL, postDataParams);
				// A response starting with "ERR" ends the chain, and onPostExecute shows it as a
				// connection error.
				if (result.startsWith("ERR"))
					return result;
				JSONObject userJSON = new JSONObject(result);
				// The copy on the device is the user's own record (progress is kept only here);
				// the server's record starts it the first time.
				UserData user = UserData.getUserData(userJSON.getString("uid"));
				// A UserData is built from the server JSON only when none is stored for that uid.
				if (user == null)
					user = new UserData(userJSON);
				// A missing or non-positive uid ends the start before anything is saved or
				// published.
				if (user.uidV2 <= 0)
					return "ERR - no user";
				user.saveData(false);
				userData = user;
				// From here on the uid as text is the key every screen uses with
				// UserData.getUserData.
				userName = Integer.toString(user.uidV2);
				CPLibrary.saveUserId(userName);
				CPLibrary.userName = userName;
				// The token is optional and defaults to "". It is kept both in CPLibrary and in
				// the "myPreferences" preferences.
				String token = userJSON.optString("token", "");
				CPLibrary.token = token;
				getSharedPreferences("myPreferences", MODE_PRIVATE).edit().putString("token", token).commit();

				postDataParams = new HashMap<String, String>();
				postDataParams.put("request", "getMovies");
				result = CPLibrary.performPostCall(MAIN_URL, postDataParams);
				if (result.startsWith("ERR"))
					return result;
				JSONArray moviesJSON = new JSONArray(result);
				ArrayList<Movies> movieList = new ArrayList<Movies>();
				// Any movie with a missing required key throws, and the catch turns the whole
				// start into an error.
				for (int x = 0; x < moviesJSON.length(); x++)
					movieList.add(parseMovie(moviesJSON.getJSONObject(x)));
				Movies.saveMoviesLocal(movieList);

				postDataParams = new HashMap<String, String>();
				postDataParams.put("request", "getBodyParts");
				result = CPLibrary.performPostCall(MAIN_URL, postDataParams);
				if (result.startsWith("ERR"))
					return result;
				JSONArray partsJSON = new JSONArray(result);
				ArrayList<AvatarPart> parts = new ArrayList<AvatarPart>();
				for (int x = 0; x < partsJSON.length(); x++)
					parts.add(parseAvatarPart(partsJSON.getJSONObject(x)));
				CPLibrary.saveAvatarPartsLocal(parts);

				postDataParams = new HashMap<String, String>();
				postDataParams.put("request", "getSettings");
				result = CPLibrary.performPostCall(MAIN_URL, postDataParams);
				if (result.startsWith("ERR"))
					return result;
				JSONObject settings = new JSONObject(result);
				// settings must hold rewards, popcounts and usersettings. Any missing key throws
				// and ends the start with an error.
				CPLibrary.saveLocalData("rewards", CPLibrary.jsonArrayToArray(settings.getJSONArray("rewards")));
				CPLibrary.saveLocalData("popcounts", CPLibrary.jsonArrayToArray(settings.getJSONArray("popcounts")));
				CPLibrary.saveLocalData("usersettings", settings.getJSONObject("usersettings").toString());

				postDataParams = new HashMap<String, String>();
				postDataParams.put("request", "userFavorites");
				postDataParams.put("uid", userName);
				// Only the first 100 favourites are asked for, from offset 0.
				postDataParams.put("start", "0");
				postDataParams.put("step", "100");
				result = CPLibrary.performPostCall(MAIN_URL, postDataParams);
				if (result.startsWith("ERR"))
					return result;
				JSONArray favoritesJSON = new JSONArray(result);
				String[] favorites = new String[favoritesJSON.length()];
				for (int x = 0; x < favoritesJSON.length(); x++)
					favorites[x] = favoritesJSON.getJSONObject(x).get("uid").toString();
				CPLibrary.saveLocalData("favorites", favorites);

				// Box art for the reels and the grids, and the parts the avatar is drawn from.
				for (Movies movie : movieList) {
					// Only box art with no cached file is downloaded, so a repeat start reuses the
					// cache.
					if (!new File(movie.getcacheBoxart(MainActivity.this)).exists())
						imageDownloader.downloadThis(movie.getBoxart(), movie.getcacheBoxart(MainActivity.this));
				}
				// Every catalogue part and its thumb too: the shop's list and other players' avatars read them.
				Set<String> partFiles = new LinkedHashSet<String>(avatarFileNames(user.currentAvatar, parts));
				for (AvatarPart p : parts) {
					partFiles.add(p.fileName);
					partFiles.add("thumb_" + p.fileName);
				}
				for (String fileName : partFiles) {
					File part = new File(getFilesDir() + "/bodyparts/" + fileName);
					// Skipped when the file exists, so only new catalogue parts are fetched.
					if (!part.exists())
						imageDownloader.downloadThis("https://api.trivia-app.example/pops_bodyparts/" + fileName, part.getPath());
				}
				// The picture the Twitter and Instagram shares hand on.
				File share = new File(getFilesDir(), "movies/img_share.jpg");
				if (!share.exists())
					imageDownloader.downloadThis("https://api.gamevendor.example/images/img_share.jpg", share.getPath());
				// The downloads run in the background. The wait here lets box art and parts exist
				// before the home screen and reels read them.
				waitForDownloads();
				// Failures get a single retry and a second wait. After that the start carries on
				// and returns "OK" whatever is still pending.
				if (imageDownloader.getPending().size() > 0) {
					imageDownloader.retryThese(imageDownloader.getPending());
					waitForDownloads();
				}

				// Needs both a non-empty avatar and a loaded catalogue.
				if (user.currentAvatar.length > 0 && parts.size() > 0)
					CPLibrary.checkAvatarCreated(user.currentAvatar, parts);

				return "OK";
			} catch (JSONException e) {
				e.printStackTrace();
				return "ERR - " + e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			// The dialog cannot be cancelled, so Retry, which restarts the whole bootstrap, is its
			// only way out.
			if (result.startsWith("ERR")) {
				Log.d("PT", "bootstrap " + result);
				String msg = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setTitle("No connection").setMessage(msg).setCancelable(false)
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startBootstrap();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return;
			}
			// Read again from storage by uid so the home screen gets what the background thread
			// saved.
			userData = UserData.getUserData(userName);
			// recordOpening and saveInviter need userData, and goHomeScreen needs it too to fill
			// in the name, counts and avatar. That sets this order.
			recordOpening();
			movies = Movies.getMoviesLocal();
			avatarParts = CPLibrary.getAvatarPartsLocal();
			saveInviter();
			loaded = true;
			goHomeScreen();
		}
	}

	/**
	 * Counts this opening in days and in weeks (from the first opening) running, stores it where
	 * UserData reads it, and marks awards 11 (5 days), 17 (5 weeks) and 18 (6 months) ready.
	 */
	private void recordOpening() {
		// Day numbers come from localDay. When the last opening was on day 100: today 101 adds one
		// to the streak, today 100 keeps it, and today 103 resets it to 1. A last value of 0 means
		// no earlier opening and also resets it.
		long now = System.currentTimeMillis(), last = userData.lastOpenedPopCornTrivia;
		long today = localDay(now), lastDay = localDay(last), firstDay = localDay(userData.firstOpened);
		if (last == 0 || today - lastDay > 1)
			userData.consecutiveDaysOpened = 1;
		else if (today - lastDay == 1)
			userData.consecutiveDaysOpened++;
		// Weeks are 7-day blocks counted from the first opening's day. With firstDay 10, lastDay
		// 15 (block 0) and today 18 (block 1), weeks is 1 and the streak grows. A gap of two
		// blocks or more resets it to 1.
		long weeks = (today - firstDay) / 7 - (lastDay - firstDay) / 7;
		if (last == 0 || weeks > 1)
			userData.consecutiveWeeksOpened = 1;
		else if (weeks == 1)
			userData.consecutiveWeeksOpened++;
		// Stored both on the user and under the separate local keys that UserData reads.
		userData.lastOpenedPopCornTrivia = now;
		CPLibrary.saveLocalData("lastOpened", Long.toString(now));
		CPLibrary.saveLocalData("consecutiveDays", Integer.toString(userData.consecutiveDaysOpened));
		CPLibrary.saveLocalData("consecutiveWeeks", Integer.toString(userData.consecutiveWeeksOpened));
		userData.saveData();
		// Six calendar months after the first opening. From that moment on, every opening marks
		// award 18.
		Calendar anniversary = Calendar.getInstance();
		anniversary.setTimeInMillis(userData.firstOpened);
		anniversary.add(Calendar.MONTH, 6);
		if (userData.consecutiveDaysOpened >= 5)
			GamesMovieMasterMain.assignGift(userData, 11);
		if (userData.consecutiveWeeksOpened >= 5)
			GamesMovieMasterMain.assignGift(userData, 17);
		if (now >= anniversary.getTimeInMillis())
			GamesMovieMasterMain.assignGift(userData, 18);
	}

	/** Days since 1970 in the device's time zone. */
	private static long localDay(long pMillis) {
		// Adding the zone offset puts day boundaries at local midnight. With an offset of +2 h,
		// 23:00 UTC already counts as the next day.
		return (pMillis + TimeZone.getDefault().getOffset(pMillis)) / 86400000L;
	}

	/**
	 * An invite link that opened the app (.../invite/?i=<uid>, .../applink/index.php?i=<uid>)
	 * names who invited the user: kept once, when none is set and it is not the user.
	 */
	private void saveInviter() {
		Uri link = getIntent().getData();
		// String.valueOf turns a missing "i" into "null". That fails the digits check, so the link
		// is ignored.
		String inviter = link == null ? "" : String.valueOf(link.getQueryParameter("i"));
		// An inviter is kept only when none is stored yet, the value is all digits, and it is not
		// the user's own uid.
		if (userData.invitedBy == 0 && inviter.matches("\\d+") && !inviter.equals(userName)) {
			try {
				userData.invitedBy = Integer.parseInt(inviter);
				userData.saveData();
			} catch (NumberFormatException e) {
				// beyond an int: names nobody
			}
		}
	}

	private void waitForDownloads() {
		// Failed downloads stay counted, so the wait ends after 15 s at most.
		for (int n = 0; n < 150 && imageDownloader.toDownload > 0; n++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A server movie: keys named as the fields of Movies; episodes keyed by their number, 1..n. */
	private Movies parseMovie(JSONObject m) throws JSONException {
		// A movie with no genres gets an empty array rather than null.
		JSONArray genres = m.optJSONArray("genres");
		Movies movie = new Movies(m.optString("background"), m.optString("background_portrait"), m.getString("boxart"),
				m.optString("datapack"), genres == null ? new String[0] : CPLibrary.jsonArrayToArray(genres),
				m.optString("hashtags"), m.getString("id"), m.optString("mapdate"), m.optString("rating"),
				m.optString("sorttitle", m.getString("title")), m.getString("title"), m.optString("version"),
				m.optString("year"), m.optString("releasedate"));
		movie.price = m.optInt("price");
		movie.isNew = m.optBoolean("isNew");
		movie.trending = m.optInt("trending");
		// Defaults to shown. Hidden movies are left out of the pick grid and the reels.
		movie.showMovie = m.optBoolean("showMovie", true);
		movie.series = m.optBoolean("series");
		movie.bonus = m.optString("bonus");
		movie.bonusDesc = m.optString("bonusDesc");
		movie.bonusTtitle = m.optString("bonusTtitle");
		JSONObject episodes = m.optJSONObject("episodes");
		Iterator<String> numbers = episodes == null ? null : episodes.keys();
		while (numbers != null && numbers.hasNext()) {
			String number = numbers.next();
			JSONObject episode = episodes.getJSONObject(number);
			HashMap<String, String> values = new HashMap<String, String>();
			Iterator<String> keys = episode.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, episode.getString(key));
			}
			// Episode keys are parsed as integers so that getEpisode can look an episode up by act
			// number.
			movie.episodes.put(Integer.parseInt(number), values);
		}
		return movie;
	}

	/** A server body part: keys named as the public fields of AvatarPart. */
	private AvatarPart parseAvatarPart(JSONObject p) throws JSONException {
		AvatarPart part = new AvatarPart();
		part.id = p.getInt("id");
		part.category = p.getString("category");
		part.name = p.optString("name");
		part.fileName = p.getString("fileName");
		// Defaults when a key is absent: bonus 0, version 1 and display 1. Other numbers default
		// to 0.
		part.bonus = p.optDouble("bonus", 0);
		part.bonusDescription = p.optString("bonusDescription");
		part.restriction = p.optString("restriction");
		part.offsetx = p.optInt("offsetx");
		part.offsety = p.optInt("offsety");
		part.price = p.optInt("price");
		part.version = p.optInt("version", 1);
		part.display = p.optInt("display", 1);
		return part;
	}

	/** The files CPLibrary.createAvatar draws this avatar from, gun arm included. */
	private List<String> avatarFileNames(int[] pAvatar, List<AvatarPart> pParts) {
		List<String> names = new ArrayList<String>();
		// x is the avatar slot. Ids that are zero or below, and ids with no catalogue part, add no
		// file.
		for (int x = 0; x < pAvatar.length; x++) {
			AvatarPart part = AvatarPart.getPartPlacementFromId(pAvatar[x], pParts);
			if (pAvatar[x] <= 0 || part == null)
				continue;
			// Slot 6 uses its _gun_ file when slot 7 is set and the part's restriction is "0".
			if (x == 6 && pAvatar[7] != 0 && "0".equals(part.restriction))
				names.add(part.fileName.replace("_right_", "_gun_"));
			else
				names.add(part.fileName);
		}
		return names;
	}

	//////////////////////////////////////
	// HOME SCREEN AND NAVIGATION
	//////////////////////////////////////

	/** Home from the navigation bar; unsaved avatar changes are confirmed first ("SP"). */
	public void goHomeScreenLog(View v) {
		// The shop's sort button is hidden before any navigation away.
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		// When the avatar builder has unsaved changes, it asks to discard them instead of leaving.
		// "SP" is passed as the destination code.
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("SP");
		} else {
			// Leaving the acts screen also closes the screen it was opened over.
			if (CPLibrary.screenUp.equals("SPPA")) {
				closeActsScreen(null);
				if (prevScreen.equals("ST"))
					closeStatsScreen(v);
				if (prevScreen.equals("SHPC"))
					closeShop(v);
			}
			goHomeScreen();
		}
	}

	private void goHomeScreen() {
		// Open screens are closed while screenUp still holds their code, and only then is the home
		// code set.
		closeOtherScreens();
		// Stops the reels at their next step, with no highlight.
		keepSpinning = false;
		CPLibrary.screenUp = "MM";
		resetNavigationButtons(CPLibrary.screenUp);
		findViewById(R.id.ll_SPG_Screen).setVisibility(View.GONE);
		findViewById(R.id.rl_Main_HomeScreen).setVisibility(View.VISIBLE);
		findViewById(R.id.sv_video).setVisibility(View.VISIBLE);
		// Until the bootstrap has loaded a user, only the layout is switched.
		if (userData == null)
			return;

		((TextView) findViewById(R.id.tv_Main_OwnName)).setText(userData.userNameV2);
		((TextView) findViewById(R.id.txt_popcorns)).setText(NumberFormat.getInstance().format(userData.popcorn));
		((TextView) findViewById(R.id.txt_points))
				.setText(NumberFormat.getInstance().format(userData.mp_Points + userData.sp_Points));

		// The cached render is named by the first eight avatar ids, each padded to four digits,
		// plus "x3". For ids 12, 3, 0… the name starts "001200030000".
		String uriToImage = getFilesDir() + "/rankscache/" + String.format("%04d", userData.currentAvatar[0])
				+ String.format("%04d", userData.currentAvatar[1]) + String.format("%04d", userData.currentAvatar[2])
				+ String.format("%04d", userData.currentAvatar[3]) + String.format("%04d", userData.currentAvatar[4])
				+ String.format("%04d", userData.currentAvatar[5]) + String.format("%04d", userData.currentAvatar[6])
				+ String.format("%04d", userData.currentAvatar[7]) + "x3";
		File imgFile = new File(uriToImage);
		ImageView avatar = (ImageView) findViewById(R.id.iv_Main_OwnImage);
		// The cached render is used when it exists. Otherwise the avatar is drawn from the
		// catalogue at size 3, if the catalogue has loaded.
		if (imgFile.exists())
			Picasso.with(this).load(imgFile).into(avatar);
		else if (avatarParts.size() > 0)
			CPLibrary.createAvatar(userData.currentAvatar, avatarParts, avatar, 3);
		updatePendingGifts();
	}

	/** Dims every tab but the one for the given screen code. */
	private void resetNavigationButtons(String pWhichOn) {
		// buttons and codes are parallel arrays. The matching tab is fully opaque and the others
		// are dimmed to 0.6.
		int[] buttons = { R.id.tv_Main_HomeBtn, R.id.tv_Main_StatsBtn, R.id.tv_Main_RankBtn, R.id.tv_Main_GiftsBtn,
				R.id.tv_Main_ShopBtn, R.id.tv_Main_SettingsBtn };
		String[] codes = { "MM", "ST", "RN", "GI", "SH", "SE" };
		for (int x = 0; x < buttons.length; x++)
			findViewById(buttons[x]).setAlpha(pWhichOn.equals(codes[x]) ? 1f : 0.6f);
	}

	private void updatePendingGifts() {
		if (userData == null || userData.bonusStatus == null)
			return;
		int countPendingBonus = 0;
		// "0" is the status assignGift gives an award that is ready to collect.
		for (String value : userData.bonusStatus.values()) {
			if (value.equals("0"))
				countPendingBonus++;
		}
		if (countPendingBonus > 0) {
			((TextView) findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
			findViewById(R.id.tv_BonusReady).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_BonusReady).setVisibility(View.GONE);
		}
	}

	/** Opens the multiplayer hub for this user; it may come back asking for a reset. */
	public void goMultiPlayer(View v) {
		if (userData == null)
			return;
		// The user is saved first so the hub, which loads the user by uid, sees the current state.
		keepSpinning = false;
		userData.saveData(false);
		Intent intent = new Intent(this, MultiPlayer.class);
		intent.putExtra("userName", Integer.toString(userData.uidV2));
		startActivityForResult(intent, RC_MULTIPLAYER);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/** Redo the start: the stored user is missing, here or in the multiplayer hub. */
	protected void majorIssueRestartApp() {
		// Screens are closed and the code reset before the whole start runs again.
		closeOtherScreens();
		CPLibrary.screenUp = "MM";
		startBootstrap();
	}

	/***** Close all the other screens *****/
	public void closeOtherScreens() {
		// The prefix checks also close sub-screens such as "SHBA" or "RNSA".
		if (CPLibrary.screenUp.startsWith("ST"))
			closeStatsScreen(null);
		if (CPLibrary.screenUp.startsWith("RN"))
			closeRanksScreen(null);
		if (CPLibrary.screenUp.startsWith("GI"))
			closeBonusMovies();
		if (CPLibrary.screenUp.startsWith("SH") || CPLibrary.screenUp.equals("PC"))
			closeShop(null);
		if (CPLibrary.screenUp.equals("SE"))
			hideScreens();
	}

	//////////////////////////////////////
	// SINGLE PLAYER: SPIN WHEEL AND PICK GRID
	//////////////////////////////////////

	public void goSinglePlayer(View v) {
		if (userData == null)
			return;
		// closeOtherScreens does not handle "SPPA", so the acts screen is closed here first.
		if (CPLibrary.screenUp.equals("SPPA"))
			closeActsScreen(null);
		closeOtherScreens();
		CPLibrary.screenUp = "SP";
		resetNavigationButtons(CPLibrary.screenUp);
		findViewById(R.id.rl_Main_HomeScreen).setVisibility(View.GONE);
		findViewById(R.id.ll_SPG_Screen).setVisibility(View.VISIBLE);

		// Sorted by sort title, so the letter bar jumps to the first movie of each letter.
		ArrayList<Movies> shown = new ArrayList<Movies>();
		for (Movies movie : movies)
			if (movie.showMovie)
				shown.add(movie);
		Collections.sort(shown, new Comparator<Movies>() {
			public int compare(Movies m1, Movies m2) {
				return m1.getSorttitle().compareToIgnoreCase(m2.getSorttitle());
			}
		});
		GridView grid = (GridView) findViewById(R.id.gv_SPG_PickMovie);
		// Three columns in portrait and six in landscape.
		grid.setNumColumns(isPortrait ? 3 : 6);
		// A user who has played nothing gets an empty map, so the adapter never sees null.
		grid.setAdapter(new Adapter_PickMovies(this, isPortrait, shown, userData._AllPlayedGames != null
				? userData._AllPlayedGames : new HashMap<String, HashMap<String, Integer[]>>()));

		// Reels are not reloaded mid-spin, so reopening the wheel while they run leaves them
		// alone.
		if (areSpinning <= 0)
			loadReels(shown);
	}

	/** Each reel gets its own order of the playable movies' cached box art. */
	private void loadReels(List<Movies> pShown) {
		List<String> boxArts = new ArrayList<String>();
		for (Movies movie : pShown) {
			// A movie is locked when it has a price and its numeric id is not among the user's
			// movies. Locked movies never land on a reel.
			boolean locked = movie.price > 0 && !userData.myMovies.contains(Integer.parseInt(movie.id));
			// Only box art already cached can go on a reel.
			if (!locked && new File(movie.getcacheBoxart(this)).exists())
				boxArts.add(movie.getcacheBoxart(this));
		}
		// New reels end the last spin: its info text, bonus and centre tiles' listeners go.
		clearLastSpin();
		reelBoxArts.clear();
		for (int reel = 1; reel <= 3; reel++) {
			List<String> reelList = new ArrayList<String>(boxArts);
			Collections.shuffle(reelList);
			reelBoxArts.add(reelList);
			List<ImageView> views = reelViews(reel);
			// Each reel's fifth view, the highlight, is hidden, and the centre tile loses its tap
			// listener until a new spin ends.
			views.get(4).setVisibility(View.GONE);
			views.get(2).setOnClickListener(null);
			// The slot index wraps around the list. With two box arts a and b, the four slots show
			// a, b, a, b.
			for (int slot = 0; slot < 4 && reelList.size() > 0; slot++)
				Picasso.with(this).load(new File(reelList.get(slot % reelList.size()))).into(views.get(slot));
		}
	}

	private List<ImageView> reelViews(int pReel) {
		// One row per reel. Index 4 in each row is the highlight view.
		int[][] ids = {
				{ R.id.iv_SPG_Reel1_1, R.id.iv_SPG_Reel1_2, R.id.iv_SPG_Reel1_3, R.id.iv_SPG_Reel1_4, R.id.iv_SPG_Reel1_Highlight },
				{ R.id.iv_SPG_Reel2_1, R.id.iv_SPG_Reel2_2, R.id.iv_SPG_Reel2_3, R.id.iv_SPG_Reel2_4, R.id.iv_SPG_Reel2_Highlight },
				{ R.id.iv_SPG_Reel3_1, R.id.iv_SPG_Reel3_2, R.id.iv_SPG_Reel3_3, R.id.iv_SPG_Reel3_4, R.id.iv_SPG_Reel3_Highlight } };
		List<ImageView> views = new ArrayList<ImageView>();
		for (int id : ids[pReel - 1])
			views.add((ImageView) findViewById(id));
		return views;
	}

	private void clearLastSpin() {
		((TextView) findViewById(R.id.tv_SPG_SpinInfo)).setText("");
		bonus = 0;
		activeBonus = 0;
		hasPlayedBonus = false;
	}

	public void startSpinning(View pView) {
		// Ignored while reels are moving or before loadReels has filled all three lists.
		if (areSpinning > 0 || reelBoxArts.size() < 3 || reelBoxArts.get(0).isEmpty())
			return;
		// The spin button stays hidden until finishedSpinning sees all three reels stop.
		findViewById(R.id.tv_SPG_SpinBtn).setVisibility(View.INVISIBLE);
		clearLastSpin();
		keepSpinning = true;
		// The projector sound plays only when this preference is false, which is the same
		// preference the game screen treats as muted.
		if (!CPLibrary.getGameSoundsPreference())
			MultiPlayer.playProjector(getApplicationContext());
		// SpinIt reads these statics, so they are set before any reel thread starts.
		SpinIt.contxt = this;
		SpinIt.picasso = CPLibrary.picasso;
		// Set to 3 before any thread starts, so an early callback cannot bring the count to zero
		// too soon.
		areSpinning = 3;
		for (int reel = 1; reel <= 3; reel++)
			new Thread(new SpinIt(reelViews(reel), timeIndexes[reel - 1], 0, reelBoxArts.get(reel - 1), true)).start();
	}

	/** Called by each reel as it stops, with the centre box art's path or "BONUS". */
	public void finishedSpinning(String pBoxart) {
		// Runs once per reel. With two BONUS stops activeBonus becomes 2, and three stops still
		// give 2.
		areSpinning--;
		if ("BONUS".equals(pBoxart))
			bonus++;
		if (areSpinning == 0) {
			// PlayActsFragment takes a bonus of 1 or 2.
			activeBonus = Math.min(bonus, 2);
			findViewById(R.id.tv_SPG_SpinBtn).setVisibility(View.VISIBLE);
			// When the user has left the wheel during the spin, keepSpinning is false and no hint
			// is written.
			if (keepSpinning)
				((TextView) findViewById(R.id.tv_SPG_SpinInfo)).setText(
						"Tap a highlighted movie to play" + (activeBonus > 0 ? " (Bonus " + activeBonus + ")" : ""));
		}
	}

	/** Tap on a highlighted box art after the spin: that movie's acts, with the spin's bonus. */
	public void highlightedBoxartClick(String pBoxart) {
		// Taps are ignored until all reels have stopped.
		if (areSpinning > 0)
			return;
		for (Movies movie : movies) {
			// The movie is matched by its cache path, and the first match wins.
			if (movie.getcacheBoxart(this).equals(pBoxart)) {
				openActs(movie, false, activeBonus, "SP");
				break;
			}
		}
	}

	public void movieSelectedFromPick(View v, Movies pMovie) {
		// A movie picked from the grid is marked as picked and gets no bonus.
		openActs(pMovie, true, 0, "SP");
	}

	public void jumpOnLetterPressed(int pos) {
		((GridView) findViewById(R.id.gv_SPG_PickMovie)).setSelection(pos);
	}

	public void gotoPremiumContent(View v, Movies pMovie) {
		openShop("PC", pMovie.id);
	}

	/** The avatar builder, opened on its own; closing it comes back through goSinglePlayer. */
	public void pressedAvatarButton(View v) {
		openShop("BA", "0");
	}

	/** Play from the stats list or from the shop's premium screen. */
	public void movieSelectedFromStats(Movies pMovie) {
		// The origin code decides where back returns after the acts screen closes.
		openActs(pMovie, true, 0, CPLibrary.screenUp.startsWith("ST") ? "ST" : "SHPC");
	}

	private void openActs(Movies pMovie, boolean pPicked, int pBonus, String pOrigin) {
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("ST");
		} else {
			// The origin is stored both here and in CPLibrary.prevScreen.
			prevScreen = pOrigin;
			prePlayFragment = new PlayActsFragment();
			userData.saveData();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("avatarparts", avatarParts);
			bundle.putBoolean("wasMoviePicked", pPicked);
			// Passes back whatever the acts screen reported at its last closing.
			bundle.putBoolean("hasPlayedBonus", hasPlayedBonus);
			bundle.putInt("activeBonus", pBonus);
			bundle.putString("bonusMovie", bonusMovie);
			bundle.putSerializable("selectedMovie", pMovie);
			prePlayFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
			// The container is made visible before the replace, so the slide-in animation can be
			// seen.
			findViewById(R.id.prePlayFragment).setVisibility(View.VISIBLE);
			fragmentTransaction.replace(R.id.prePlayFragment, prePlayFragment);
			fragmentTransaction.commit();
			CPLibrary.prevScreen = pOrigin;
		}
	}

	public void closeActsScreen(View v) {
		if (prePlayFragment != null) {
			// The acts screen's bonus state is carried over to its next opening. clearLastSpin
			// resets it when a new spin or reel load begins.
			if (((PlayActsFragment) prePlayFragment).hasPlayedBonus) {
				hasPlayedBonus = true;
				bonusMovie = ((PlayActsFragment) prePlayFragment).bonusMovie;
			}
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
			fragmentTransaction.remove(prePlayFragment);
			fragmentTransaction.commit();
		}
		// Hidden after the exit animation.
		h.postDelayed(new Runnable() {
			public void run() {
				ViewGroup pScreens = (ViewGroup) findViewById(R.id.prePlayFragment);
				pScreens.setVisibility(View.INVISIBLE);
				pScreens.removeAllViews();
			}
		}, 500);
	}

	//////////////////////////////////////
	// HOSTED SCREENS
	//////////////////////////////////////

	private void showScreen(Fragment pFragment) {
		// Recorded so that the back and result handlers can reach the current screen.
		bonusMoviesFragment = pFragment;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
		fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
		fragmentTransaction.commit();
	}

	/**
	 * The container is hidden and emptied first, then the fragment is removed. The field keeps
	 * pointing at it.
	 */
	private void hideScreens() {
		ViewGroup pScreens = (ViewGroup) findViewById(R.id.screensfragment);
		pScreens.setVisibility(View.INVISIBLE);
		pScreens.removeAllViews();
		if (bonusMoviesFragment != null)
			getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
	}

	public void pressedStatsButton(View pView) {
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		// Same guard as on every tab. Pending avatar changes are confirmed with the target code
		// ("ST" here).
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("ST");
		} else {
			if (CPLibrary.screenUp.equals("SPPA"))
				closeActsScreen(null);
			resetNavigationButtons("ST");
			CPLibrary.screenUp = "ST";
			// Saved first because the stats screen loads the user by name.
			userData.saveData();
			Fragment fragment = new Stats_fragment();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("avatarparts", avatarParts);
			fragment.setArguments(bundle);
			showScreen(fragment);
		}
	}

	public void closeStatsScreen(View v) {
		hideScreens();
	}

	public void pressedRankButton(View pView) {
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("RN");
		else {
			if (CPLibrary.screenUp.equals("SPPA"))
				closeActsScreen(null);
			CPLibrary.screenUp = "RN";
			resetNavigationButtons(CPLibrary.screenUp);
			userData.saveData();
			Fragment fragment = new RanksFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putString("lbType", "sp");
			bundle.putSerializable("avatarparts", avatarParts);
			fragment.setArguments(bundle);
			showScreen(fragment);
		}
	}

	public void closeRanksScreen(View pView) {
		hideScreens();
		// Cleared so backFromUpdateName no longer hands a rename back to the ranks screen.
		bonusMoviesFragment = null;
	}

	public void pressedBonusButton(View pView) {
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending()) {
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("GI");
		} else {
			if (CPLibrary.screenUp.equals("SPPA"))
				closeActsScreen(null);
			resetNavigationButtons("GI");
			CPLibrary.screenUp = "GI";
			Fragment fragment = new BonusMovies();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("avatarParts", avatarParts);
			fragment.setArguments(bundle);
			showScreen(fragment);
		}
	}

	public void closeBonusMovies() {
		hideScreens();
		// Read again because the gifts screen works on the stored user.
		userData = UserData.getUserData(userName);
	}

	/** After a collected gift is tapped again: leave the gifts and go on to play. */
	public void selectedBonusMovie(Movies pMovie) {
		closeBonusMovies();
		bonusMoviesFragment = null;
		goSinglePlayer(null);
	}

	public void pressedShopButton(View v) {
		openShop("", "0");
	}

	private void openShop(String pStartAt, String pStartMovie) {
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
			((shoppingFragment) bonusMoviesFragment).confirmDiscard("SH");
		else {
			// Without pending changes, the avatar builder is closed before the new shop opens.
			if (CPLibrary.screenUp.equals("SHBA"))
				((shoppingFragment) bonusMoviesFragment).closeAvatarScreen();
			if (CPLibrary.screenUp.equals("SPPA"))
				closeActsScreen(null);
			CPLibrary.screenUp = "SH";
			resetNavigationButtons(CPLibrary.screenUp);
			userData.saveData();
			Fragment fragment = new shoppingFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("avatarparts", avatarParts);
			// "" opens the general shop, "PC" the premium screen for startMovie, and "BA" the
			// avatar builder.
			bundle.putString("startAt", pStartAt);
			bundle.putString("startMovie", pStartMovie);
			fragment.setArguments(bundle);
			showScreen(fragment);
		}
	}

	public void closeShop(View v) {
		hideScreens();
	}

	/** Leaves a shop screen opened on its own (premium content or avatar) for the home screen. */
	public void backToHome() {
		closeShop(null);
		goHomeScreen();
	}

	public void purchaseOneProduct(View v) {
		((shoppingFragment) bonusMoviesFragment).purchaseOneProduct(v);
	}

	//PROCESS 'SHARE'
	public void pressedShareButton(View pView) {
		if (CPLibrary.screenUp.equals("SPPA"))
			closeActsScreen(null);
		closeOtherScreens();
		CPLibrary.screenUp = "SE";
		resetNavigationButtons(CPLibrary.screenUp);
		Fragment fragment = new Share();
		Bundle bundle = new Bundle();
		bundle.putString("userName", userName);
		fragment.setArguments(bundle);
		showScreen(fragment);
	}

	/**
	 * Share opened from the settings tab ("SE") returns home. From anywhere else only the
	 * container is hidden.
	 */
	public void closeShareScreen() {
		if (CPLibrary.screenUp.equals("SE"))
			goHomeScreen();
		else
			hideScreens();
	}

	/** After a rename: the ranks screen takes it back, any other screen returns home. */
	public void backFromUpdateName() {
		// The ranks screen is recognised by its class's simple name.
		if (bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("RanksFragment")) {
			CPLibrary.screenUp = "RN";
			((RanksFragment) bonusMoviesFragment).backFromChangeName(userData);
		} else {
			hideScreens();
			goHomeScreen();
		}
	}

	public void unlockShareFacebook(View v) {
		MultiPlayer.shareFacebook(shareDialog, callbackManager, bonusMoviesFragment);
	}

	public void actionShareTwitter(View v) {
		MultiPlayer.shareTwitter(this);
	}

	public void actionShareInstagram(View v) {
		MultiPlayer.shareInstagram(this);
	}

	public void openFollowFacebook(View v) {
		MultiPlayer.followFacebook(this);
	}

	public void openFollowTwitter(View v) {
		MultiPlayer.followTwitter(this);
	}

	public void openFollowInstagram(View v) {
		MultiPlayer.followInstagram(this);
	}

	/**
	 * A single dialog is made and reused, and it cannot be cancelled.
	 */
	protected void showProgressDialog(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	//////////////////////////////////////
	// ANDROID LIFE CYCLE & RESULTS
	//////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from another activity of the app, which may have taken CPLibrary over.
		CPLibrary.contxt = this;
		CPLibrary.threadPoolExecutor = threadPoolExecutor;
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_MULTIPLAYER) {
			// The hub asks for a full restart by returning "reset" = "true". Any other return
			// reloads the user and goes home.
			if (resultCode == RESULT_OK && data != null && "true".equals(data.getStringExtra("reset"))) {
				majorIssueRestartApp();
			} else {
				userData = UserData.getUserData(userName);
				goHomeScreen();
			}
		}
		// The gift count is refreshed after any return, since other screens may have marked gifts.
		updatePendingGifts();

		if (requestCode == 7)
			userData = UserData.getUserData(userName);
		// Every result is offered to the share handling, whatever its code.
		MultiPlayer.sharePosted(requestCode, bonusMoviesFragment);
		if (requestCode == 10001) { // result for purchases
			if (resultCode == RESULT_OK && data != null) {
				try {
					// The purchase data must hold productId and purchaseToken. These are handed to
					// the shop to consume, and a parse failure shows the failure toast.
					JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
					String sku = jo.getString("productId");
					String purchaseToken = jo.getString("purchaseToken");
					((shoppingFragment) bonusMoviesFragment).consumePopcornPurchase(sku, purchaseToken);
				} catch (JSONException e) {
					Toast.makeText(this, "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
			}
		}
		// While the pyramid screen is up, the shop's own callback manager also gets the result.
		if (CPLibrary.screenUp.equals("SHPYRAMID")) {
			((shoppingFragment) bonusMoviesFragment).calbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		String screenUp = CPLibrary.screenUp;
		// Back does nothing while the reels spin on the wheel.
		if (areSpinning > 0 && screenUp.equals("SP")) {
			// The reels finish first.
		} else if (screenUp.equals("SPPA")) {
			// Back is ignored while the acts screen is preparing to play an act.
			if (prePlayFragment != null && !((PlayActsFragment) prePlayFragment).isPreparingToPlayAct()) {
				closeActsScreen(null);
				if (prevScreen.equals("ST")) {
					pressedStatsButton(null);
				} else if (prevScreen.equals("SHPC")) {
					if (bonusMoviesFragment == null || !bonusMoviesFragment.getClass().getSimpleName().equals("shoppingFragment"))
						pressedShopButton(null);
				} else if (prevScreen.equals("SP")) {
					// The pick grid shows the scores the acts screen left.
					userData = UserData.getUserData(userName);
					Adapter_PickMovies pick = (Adapter_PickMovies) ((GridView) findViewById(R.id.gv_SPG_PickMovie)).getAdapter();
					pick.allGamesPlayed = userData._AllPlayedGames;
					pick.notifyDataSetChanged();
				}
				CPLibrary.screenUp = prevScreen;
			}
		} else if (screenUp.equals("SP") || screenUp.equals("ST") || screenUp.equals("RN") || screenUp.equals("GI")
				|| screenUp.equals("SE")) {
			goHomeScreen();
		} else if (screenUp.equals("RNNC") || screenUp.equals("MPNC")) {
			// The rename screens pop their back-stack entry, then return through
			// backFromUpdateName.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
				backFromUpdateName();
			} else {
				super.onBackPressed();
			}
		} else if (screenUp.equals("RNSA")) {
			((RanksFragment) bonusMoviesFragment).closeAvatarScreen();
		} else if (screenUp.equals("GISP")) {
			((BonusMovies) bonusMoviesFragment).closeAwardPopup();
		} else if (screenUp.equals("GIFO")) {
			((BonusMovies) bonusMoviesFragment).closeFollow();
		} else if (screenUp.startsWith("SH") || screenUp.equals("PC")) {
			shoppingFragment shop = (shoppingFragment) bonusMoviesFragment;
			if (screenUp.equals("SHPC") || screenUp.equals("PC")) {
				shop.closePremiumScreen();
			} else if (screenUp.equals("SHBP")) {
				shop.closeBuyPopcornScreen();
			} else if (screenUp.equals("SHBA")) {
				shop.closeAvatarScreen();
			} else if (screenUp.equals("SHPYRAMID")) {
				shop.closePyramidScreen(null);
			} else if (screenUp.equals("SHSM")) {
				shop.closeSponsorMovie();
			} else if (screenUp.equals("SHVH")) {
				shop.showVoteHistory(true);
			} else {
				goHomeScreen();
			}
		} else {
			// Any other code, home included, saves the user and closes the app.
			if (userData != null)
				userData.saveData(false);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CPLibrary.contxt = this;
		CPLibrary.threadPoolExecutor = threadPoolExecutor;
		if (CPLibrary.sounds == null)
			CPLibrary.checkVariables();
		Log.d("PT", "MA oR isUp=1");
		// "isUp" is "1" while this activity is in the foreground and set to "0" in onPause.
		CPLibrary.saveLocalData("isUp", "1");
		registerReceiver(mMessageReceiver, new IntentFilter("pushnotifrcvd"));
		// The stored user replaces userData only when one exists, so a missing record never clears
		// it.
		if (userName != null && UserData.getUserData(userName) != null)
			userData = UserData.getUserData(userName);
		updatePendingGifts();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMessageReceiver);
		Log.d("PT", "MA oP isUp=0");
		CPLibrary.saveLocalData("isUp", "0");
	}
}
