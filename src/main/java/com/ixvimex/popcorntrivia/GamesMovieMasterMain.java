package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game screen for a single-player act (gameType "SPG", launched by PlayActsFragment) and for a
 * multiplayer game ("MPG", launched by MultiPlayer). Each question is shown in the fragment its
 * FK_GameTypeID names; the screen runs the question timer and the lifelines, adds up the points
 * the fragments report, and at the end stores the act score or sends the game score.
 */
public class GamesMovieMasterMain extends Activity {

	/**
	 * Fragment per FK_GameTypeID, "1" at index 0 to "12" at index 11.
	 */
	static final Class<?>[] questionFragments = { GamesMovieMasterDilemmas.class, GamesMovieMasterVehicles.class,
			GamesMovieMasterWeapons.class, GamesMovieMasterLocations.class, GamesMovieMasterMusic.class,
			GamesMovieMasterPlotinfo.class, GamesMovieMasterQuotes.class, GamesMovieMasterRecipes.class,
			GamesMovieMasterShopping.class, GamesMovieMasterSuperfan.class, GamesMovieMasterTrivia.class,
			GamesMovieMasterWho.class };
	/**
	 * Seconds a question stays open; when they run out the answer is shown and scores nothing.
	 */
	static final int questionSeconds = 30;

	String gameType;
	int mpgGameID = 0;
	/**
	 * The player answers every question shown here, in both game types.
	 */
	boolean canAnswerMP = true;
	boolean isQuestionPresented = false;
	boolean isAnswerPresented = false;
	boolean isPortrait = false;

	UserData userData;
	Movies movie;
	int act = 1;
	int activeBonus = 0;
	ArrayList<MoviemasterData> questions = new ArrayList<MoviemasterData>();
	int currentQuestion = 0;
	int score = 0;
	Fragment questionFragment;
	boolean appMuted = false;
	/**
	 * Each lifeline can be used once per act or game.
	 */
	boolean used5050 = false, usedUndo = false, usedPoll = false;
	/**
	 * Set by a wrong pick and cleared by a right one: undo only takes back a wrong pick.
	 */
	boolean lastPickWrong = false;
	int secondsLeft;
	private Handler timerHandler = new Handler();
	private Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			secondsLeft--;
			((TextView) findViewById(R.id.tv_GMM_Timer)).setText(Integer.toString(secondsLeft));
			if (secondsLeft > 0) {
				timerHandler.postDelayed(this, 1000);
			} else if (!isAnswerPresented) {
				// Time is up: the fragment shows its answer and the question scores nothing.
				playSound(CPLibrary.soundError);
				callFragment("presentAnswer");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games_moviemaster_main);

		isPortrait = CPLibrary.isPortrait();
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		appMuted = CPLibrary.getGameSoundsPreference();

		// The two launchers differ in the extras' types: SPG sends movie (Movies), act and
		// activeBonus (int); MPG sends movie "-1" and act "1" as strings, plus questions and gid.
		Bundle extras = getIntent().getExtras();
		gameType = extras.getString("gameType");
		userData = UserData.getUserData(extras.getString("userName"));
		if ("MPG".equals(gameType)) {
			mpgGameID = extras.getInt("gid");
			questions = (ArrayList<MoviemasterData>) extras.getSerializable("questions");
		} else {
			movie = (Movies) extras.getSerializable("movie");
			act = extras.getInt("act");
			activeBonus = extras.getInt("activeBonus");
			questions = loadActQuestions();
		}
		if (questions == null || questions.isEmpty()) {
			Toast.makeText(this, "The questions could not be loaded", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		findViewById(R.id.btn_GMM_5050).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isQuestionPresented && !used5050) {
					used5050 = true;
					v.setEnabled(false);
					callFragment("option5050");
				}
			}
		});
		findViewById(R.id.btn_GMM_Undo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isQuestionPresented && !usedUndo && lastPickWrong && Boolean.TRUE.equals(callFragment("canRedo"))) {
					usedUndo = true;
					lastPickWrong = false;
					v.setEnabled(false);
					callFragment("optionRedo");
				}
			}
		});
		findViewById(R.id.btn_GMM_Poll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isQuestionPresented && !usedPoll) {
					usedPoll = true;
					v.setEnabled(false);
					callFragment("optionPoll");
				}
			}
		});
		findViewById(R.id.btn_GMM_Next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentQuestion++;
				showQuestion();
			}
		});
		findViewById(R.id.btn_GMM_WebClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideWebview();
			}
		});

		showQuestion();
	}

	/**
	 * Reads the act's questions from the movie's data pack, filesDir/movies/<id>/<id>.s3db (the
	 * episode's id and pack for a series), filled the way MultiPlayer fills them from
	 * multiGameData. A question whose Followup or Choices do not parse is left out.
	 */
	private ArrayList<MoviemasterData> loadActQuestions() {
		ArrayList<MoviemasterData> list = new ArrayList<MoviemasterData>();
		String id = movie.series ? getEpisode().get("id") : movie.id;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(getFilesDir() + "/movies/" + id + "/" + id + ".s3db", null,
					SQLiteDatabase.OPEN_READONLY);
			c = db.rawQuery("SELECT FK_GameTypeID, FK_WhoLUID, LinkID, SnapShotFrame, SnapShotFrame2, Question, PlayOrder, "
					+ "Followup, Choices FROM Questions WHERE Act = ? ORDER BY PlayOrder", new String[] { Integer.toString(act) });
			while (c.moveToNext()) {
				MoviemasterData item = new MoviemasterData();
				item.FK_GameTypeID = c.getString(0);
				item.FK_WhoLUID = c.getString(1);
				item.LinkID = c.getString(2);
				item.SnapShotFrame = c.getString(3);
				item.SnapShotFrame2 = c.getString(4);
				item.Question = c.getString(5);
				item.PlayOrder = c.getString(6);
				item.movieId = id;
				item.movieTitle = movie.title;
				try {
					JSONObject followup = new JSONObject(c.getString(7));
					item.followup = new HashMap<String, String>();
					Iterator<String> it = followup.keys();
					while (it.hasNext()) {
						String key = it.next();
						item.followup.put(key, followup.getString(key));
					}
					// As in MultiPlayer, a quote question's frame is the question's SnapShotFrame.
					if ("7".equals(item.FK_GameTypeID)) item.followup.put("SnapShotFrame", item.SnapShotFrame);
					JSONArray choices = new JSONArray(c.getString(8));
					item.choices = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < 4; i++) {
						JSONObject choice = choices.getJSONObject(i);
						HashMap<String, String> ch = new HashMap<String, String>();
						Iterator<String> itc = choice.keys();
						while (itc.hasNext()) {
							String key = itc.next();
							ch.put(key, choice.getString(key));
						}
						item.choices.add(ch);
					}
					list.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return list;
	}

	/**
	 * Shows questions.get(currentQuestion) in its fragment, or ends the game after the last one.
	 */
	private void showQuestion() {
		if (currentQuestion >= questions.size()) {
			endGame();
			return;
		}
		MoviemasterData item = questions.get(currentQuestion);
		Fragment fragment = null;
		try {
			fragment = (Fragment) questionFragments[Integer.parseInt(item.FK_GameTypeID) - 1].newInstance();
		} catch (Exception e) {
			// A type other than "1" to "12" has no fragment, so the question is skipped.
			e.printStackTrace();
			currentQuestion++;
			showQuestion();
			return;
		}
		// In MPG every question names its own movie, whose files sit under MultiGame<gid>/<movieid>/.
		if ("MPG".equals(gameType)) {
			movie = new Movies(null, null, null, null, null, item.movieId, null, null, null, item.movieTitle, null, null);
		}
		isQuestionPresented = false;
		isAnswerPresented = false;
		lastPickWrong = false;
		hideWebview();
		findViewById(R.id.ll_Game_Menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_GMM_Next).setVisibility(View.GONE);
		showScore();
		questionFragment = fragment;
		getFragmentManager().beginTransaction().replace(R.id.fl_GMM_Question, questionFragment).commit();
		playSound(CPLibrary.soundQuestionSwoop);

		stopTimer();
		secondsLeft = questionSeconds;
		((TextView) findViewById(R.id.tv_GMM_Timer)).setText(Integer.toString(secondsLeft));
		timerHandler.postDelayed(timerTick, 1000);
	}

	private void showScore() {
		((TextView) findViewById(R.id.tv_GMM_Score)).setText("Question " + (currentQuestion + 1) + " of "
				+ questions.size() + "   Score: " + score);
	}

	/**
	 * Calls a public method of the current question fragment by name; the 12 fragments share no
	 * type. Returns null when the fragment has no such method.
	 */
	private Object callFragment(String pMethod, Object... pArgs) {
		if (questionFragment == null) return null;
		try {
			for (Method m : questionFragment.getClass().getMethods()) {
				if (m.getName().equals(pMethod) && m.getParameterTypes().length == pArgs.length) {
					return m.invoke(questionFragment, pArgs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	MoviemasterData getCurrentQuestion() {
		return questions.get(currentQuestion);
	}

	Movies getCurrentMovie() {
		return movie;
	}

	/**
	 * The episode being played when the movie is a series (episodes are keyed from 1 by act),
	 * otherwise null.
	 */
	HashMap<String, String> getEpisode() {
		if (movie != null && movie.series) return movie.episodes.get(act);
		return null;
	}

	boolean getIsPortrait() {
		return isPortrait;
	}

	/**
	 * Plays one of the sounds CPLibrary.prepareSounds loaded; -7 is the answers' swoop. Nothing
	 * plays while game sounds are muted.
	 */
	public void playSound(int pSound) {
		if (appMuted || CPLibrary.sounds == null) return;
		CPLibrary.sounds.play(pSound == -7 ? CPLibrary.soundAnswerSwoops : pSound, CPLibrary.volume, CPLibrary.volume, 1, 0, 1.0f);
	}

	/**
	 * Reported once per pick by the fragments, with 10, 6 or 2 points for a right pick on the
	 * first, second or third try. A pick made after the answer is shown (time up) counts nothing.
	 */
	public void questionAnswered(boolean pCorrect, int pPoints) {
		if (isAnswerPresented) return;
		lastPickWrong = !pCorrect;
		if (pCorrect) {
			stopTimer();
			score += pPoints;
			playSound(CPLibrary.soundPoints);
		} else {
			playSound(CPLibrary.soundError);
		}
		showScore();
	}

	public void stopTimer() {
		timerHandler.removeCallbacks(timerTick);
	}

	/**
	 * Called when the answer panel is in place, sometimes twice per question.
	 */
	public void showNextQuestionButton() {
		stopTimer();
		findViewById(R.id.ll_Game_Menu).setVisibility(View.INVISIBLE);
		TextView next = (TextView) findViewById(R.id.btn_GMM_Next);
		next.setText(currentQuestion + 1 < questions.size() ? "Next question" : "Finish");
		next.setVisibility(View.VISIBLE);
	}

	public void showWebview(String pUrl) {
		WebView wv = (WebView) findViewById(R.id.wv_GMM_Web);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new CPLibrary.myWebViewClient());
		wv.setWebChromeClient(new CPLibrary.MyWebChromeClient());
		wv.loadUrl(pUrl);
		findViewById(R.id.rl_GMM_Web).setVisibility(View.VISIBLE);
	}

	private void hideWebview() {
		if (findViewById(R.id.rl_GMM_Web).getVisibility() == View.VISIBLE) {
			((WebView) findViewById(R.id.wv_GMM_Web)).loadUrl("about:blank");
			findViewById(R.id.rl_GMM_Web).setVisibility(View.GONE);
		}
	}

	/**
	 * Marks a gift as ready to collect ("0"), once, and saves it as the other screens do.
	 */
	public void assignGift(int pGift) {
		assignGift(userData, pGift);
	}

	static void assignGift(UserData pUser, int pGift) {
		String gift = Integer.toString(pGift);
		if (!pUser.bonusStatus.containsKey(gift)) {
			pUser.bonusStatus.put(gift, "0");
			CPLibrary.saveGifts(pUser);
		}
	}

	/**
	 * SPG: the act's score goes into the user's played games as "Act<n>" -> {score, bonus extra},
	 * which PlayActsFragment shows on return, and into sp_Points, doubled by one BONUS tile and
	 * multiplied by five by two (as on the prize wheel), and both go to the server. MPG: the score
	 * goes to the server.
	 */
	private void endGame() {
		stopTimer();
		if ("MPG".equals(gameType)) {
			if (score == 100) assignGift(8);
			SendGameScore send = new SendGameScore();
			if (CPLibrary.threadPoolExecutor != null) {
				send.executeOnExecutor(CPLibrary.threadPoolExecutor);
			} else {
				send.execute();
			}
			return;
		}
		HashMap<String, Integer[]> acts = userData._AllPlayedGames.get(movie.id);
		if (acts == null) {
			acts = new HashMap<String, Integer[]>();
			userData._AllPlayedGames.put(movie.id, acts);
		}
		// The second slot keeps the spin bonus's extra points, which a replay takes back with the score.
		int extra = score * (activeBonus == 2 ? 4 : activeBonus == 1 ? 1 : 0);
		acts.put("Act" + act, new Integer[] { score, extra });
		userData.sp_Points += score + extra;

		// Awards earned by single-player acts (AwardsAdapter's descriptions).
		int playedActs = 0;
		for (HashMap<String, Integer[]> movieActs : userData._AllPlayedGames.values()) playedActs += movieActs.size();
		if (playedActs >= 3) assignGift(4);
		if (score == 100) assignGift(6);
		if (score == 0) assignGift(10);
		if (!movie.series && acts.size() == 3) {
			int total = 0;
			for (Integer[] s : acts.values()) total += s[0];
			if (total == 300) assignGift(7);
		}
		if (movie.isNew) assignGift(21);
		if (userData.sp_Points + userData.mp_Points >= Ranks.limits[15]) assignGift(20); // Visual Effects Genius

		userData.saveData();
		// The server gets the act's result (logEventWithLifelines) and the new points (saveUserInfo).
		new CPLibrary.BackgroundLogUseractivity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Android", "2", movie.id,
				Integer.toString(act), "actCompleted", getIntent().getBooleanExtra("wasPicked", false) ? "1" : "0",
				Integer.toString(score), "0", "0", used5050 ? "1" : "0", usedPoll ? "1" : "0", usedUndo ? "1" : "0",
				Integer.toString(userData.uidV2));
		CPLibrary.goThroughCentralExecutor(new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", null),
				userData.saveSyncDataV2("PG"));
		finish();
	}

	/**
	 * Sends the multiplayer score (request multiGameScore); the hub shows it when it reloads its
	 * games list. The screen closes whatever the answer.
	 */
	private class SendGameScore extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String requestURL = "https://api.trivia-service.example/v2/index-tv.php";
			HashMap<String, String> post = new HashMap<String, String>();
			post.put("request", "multiGameScore");
			post.put("uid", Integer.toString(userData.uidV2));
			post.put("uuid", CPLibrary.android_id);
			post.put("gid", Integer.toString(mpgGameID));
			post.put("score", Integer.toString(score));
			return CPLibrary.performPostCall(requestURL, post);
		}

		@Override
		protected void onPostExecute(String result) {
			finish();
		}
	}

	/**
	 * Back closes the web overlay, then gives the fragment its say (it may close its own panels),
	 * then leaves an act without a score, or ends a multiplayer game as endGame does (the score so
	 * far is sent).
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.rl_GMM_Web).getVisibility() == View.VISIBLE) {
			hideWebview();
			return;
		}
		Object goBack = callFragment("shouldGoBack");
		if (goBack == null) goBack = callFragment("shouldGoBack", currentQuestion + 1);
		if (Boolean.FALSE.equals(goBack)) return;
		if ("MPG".equals(gameType)) {
			endGame();
			return;
		}
		stopTimer();
		super.onBackPressed();
	}

	/**
	 * A Locations answer takes the touches over its street view thumbnail.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (questionFragment instanceof GamesMovieMasterLocations
				&& !((GamesMovieMasterLocations) questionFragment).shouldDispatch(ev)) return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		stopTimer();
		super.onDestroy();
	}
}
