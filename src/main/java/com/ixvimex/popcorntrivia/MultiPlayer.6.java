package com.ixvimex.popcorntrivia;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.MyLog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*************************************
Activity for multi-player games.
*************************************/
public class MultiPlayer extends Activity  {
	JSONArray activeGames;
	int pendingGame = 0;

	String prevScreen;

	ShareDialog shareDialog;
	CallbackManager callbackManager;
	String userName;
	Fragment bonusMoviesFragment ;
	UserData userData;
	/**
	 * Stays -1 until the player picks an amount. It is passed to the choose-opponent screen as is.
	 */
	int selectedPops = -1;
	String[] popOptions = {"10","50","200","1000","5000"};
	ArrayList<AvatarPart> avatarParts = new ArrayList<>();
	/**
	 * Milliseconds: 30 s normally, 10 s while the waiting screen is up.
	 */
	int refreshLapse = (30*1000);

	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize,
			maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
	/**
	 * Created on the main thread with the activity, so posted runnables run there and may touch
	 * views.
	 */
	final Handler h = new Handler();
	LinkedHashMap <String, int[]> allCategories = new LinkedHashMap<>();
	String selectedCategory = "";
	int currentPopOption = 0;
	boolean isBonusMoviesScreenUp = false;

	private void goWaitingScreen(JSONObject result) {
		CPLibrary.screenUp = "GCWS";
		RelativeLayout screensFrag = (RelativeLayout) findViewById(R.id.screensfragment);
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.waiting_screen,
				screensFrag, false);
		// Inflated without attaching and then added by hand. closeWaitingScreen removes it with
		// removeAllViews.
		screensFrag.addView(popupView);
		screensFrag.setVisibility(View.VISIBLE);
		// Shortened to 10 s while the waiting screen is up. checkWaitingScreen and
		// closeWaitingScreen put it back to 30 s.
		refreshLapse = (10 * 1000);
		ImageView IV = (ImageView) findViewById(R.id.iv_MPG_CreateGame_WaitingScreen_Pops);
		IV.setVisibility(View.VISIBLE);
		IV.setImageResource(R.drawable.animatedload);

		AnimationDrawable anim = (AnimationDrawable) IV.getDrawable();
		anim.setOneShot(false);
		anim.start();
		try {
			// The gid is stored before the status is checked, so checkWaitingScreen can match it
			// and playRobotNow can send it. If the reply has no gid, the catch below leaves the
			// waiting screen up with no buttons wired.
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

	private void playRobotNow() {
		// Captured as a string now because a match clears pendingGame to 0, and the request and
		// its log line must still carry the original gid.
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
					// Both "robot" and "matched" restart the refresh timer, but only "matched"
					// tells the user. Any other status, or a reply that does not parse, shows the
					// connection error.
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
	 * Looks for the pending game with my_status 0 and stops at the first hit. A null activeGames
	 * or an entry missing a key throws, the throw is caught, and nothing changes.
	 */
	private void checkWaitingScreen(){
		JSONObject G;
		try{
			boolean matched = false;
			for(int ct=0 ;ct<activeGames.length(); ct++){
				G = activeGames.getJSONObject(ct);

				if(G.getInt("gid") == pendingGame && G.getInt("my_status")==0){
					JSONObject opponent = G.getJSONObject("opponent");
					((TextView) findViewById(R.id.tv_MPG_CreateGame_WaitingTxt))
							.setText("You have been matched against "+opponent.getString("name"));
					matched = true;
					break;
				}
			}
			// The gid is copied before pendingGame is reset below, because the runnable runs 2000
			// ms later and must still start the matched game.
			if(matched){
				refreshLapse = (30*1000);
				final String pG = Integer.toString(pendingGame);
				// The 2000 ms delay leaves the "matched against" text on screen before the game
				// starts.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						closeWaitingScreen();
						startGame(pG);
					}
				}, 2000);
				// Cleared straight after scheduling, so a later scan of activeGames does not
				// schedule a second start for the same game.
				pendingGame = 0;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This restores the "WS" screen state, the 30 s refresh and the new-game button that the
	 * waiting screen replaced.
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
		startRefreshTimer(true);
		goMainScreen(v);
	}



	//GO TO CHOOSE OPPONENT SCREEN
	public void pressedChooseBtn(View v) {
		bonusMoviesFragment = new MPG_ChooseOpponent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("userData", userData);
		bundle.putInt("pops", selectedPops);
		bundle.putString("popsText", popOptions[currentPopOption]);//Amount of pops
		// selectedCategory must already be a key of allCategories. Otherwise get returns null and
		// reading [0] throws. currentPopOption must stay within 0 to 4.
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
		findViewById(R.id.helpScreen).setVisibility(View.VISIBLE);
		WebView hswb = (WebView) findViewById(R.id.wv_HelpScreen);
		// A scale of 1 percent is below the minimum, so together with overview mode and wide
		// viewport the page opens fitted to the screen width.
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
		((RelativeLayout) findViewById(R.id.helpScreen)).setVisibility(View.GONE);
		WebView hswb = (WebView) findViewById(R.id.wv_HelpScreen);
		hswb.stopLoading();
		// Loading a blank page after stopping stops the hidden help page from running scripts or
		// playing media.
		hswb.loadUrl("about:blank");

	}

	//PROCESS 'SHARE'
	public void pressedShareButton(View pView) {
		bonusMoviesFragment = new Share();
		Bundle bundle = new Bundle();
		bundle.putString("userName",userName);
		bonusMoviesFragment .setArguments(bundle);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		((RelativeLayout) findViewById(R.id.screensfragment)).setVisibility(View.VISIBLE);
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
					// The receiver is picked by the class's simple name. Any current fragment that
					// is not BonusMovies is cast to Share.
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

		File rootSdDirectory = new File(this.getFilesDir()+"/movies");
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, "@MovieQuizApp - The Ultimate Movie Trivia.\n http://www.moviequiz.example/app.php");
		File image=new File(rootSdDirectory, "/img_share.jpg");
		if(image.exists()){
			// The authority must match the FileProvider declared for this app. The image is
			// attached only if it exists, and the text is sent either way.
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.ixvimex.popcorntrivia", image);
			tweetIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		}
		tweetIntent.setType("text/plain");
		startActivityForResult(tweetIntent, 5);

	}

	public void actionShareInstagram(View v) {
		File rootSdDirectory = new File(this.getFilesDir()+"/movies");
		boolean showMessage = false;
		String type = "image/*";
		if(!verifyInstagram()){
			showMessage = true;
		}
		if (!showMessage) {
			File image=new File(rootSdDirectory, "/img_share.jpg");
			try {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(type);
				// There is no existence check here, unlike the Twitter share.
				Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.ixvimex.popcorntrivia", image);
				share.putExtra(Intent.EXTRA_STREAM,uri);
				// Limiting the intent to Instagram makes startActivityForResult throw when
				// Instagram can't take it. That case falls through to the same message as a
				// missing install.
				share.setPackage("com.instagram.android");
				startActivityForResult(share, 6);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showMessage = true;
			}
		}

		if (showMessage) {
			String msg = "Sorry, it appears you do not have Instagram on your device!\n Make sure you have the app and at least one Instagram account set up and try again.";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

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

	private boolean verifyInstagram() {
		boolean installed = false;
		try {
			getPackageManager().getApplicationInfo("com.instagram.android", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public void openFollowFacebook(View v){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			startActivityForResult(intent,7);
		}catch(Exception e) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/moviequizapp/")),7);
		}
	}

	public void openFollowTwitter(View v){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=moviequizapp"));
			startActivityForResult(intent,7);
		}catch(Exception e) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/moviequizapp")),7);
		}
	}

	public void openFollowInstagram(View v){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=moviequizapp"));
			startActivityForResult(intent,7);
		}catch(Exception e) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/moviequizapp")),7);
		}
	}
	protected void backFromUpdateName() {
		// RanksFragment handles the rename itself. Every other case clears the overlay and returns
		// to the main screen.
		if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("RanksFragment")){
			((RanksFragment) bonusMoviesFragment).backFromChangeName(userData);
		}else {
			((RelativeLayout) findViewById(R.id.screensfragment)).removeAllViews();
			findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
			goMainScreen(null);
		}
	}

	public void pressedBonusButton(View pView)
	{
		findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
		// Leaving the shop with unsaved changes asks for confirmation first and passes "GI" as the
		// screen to open next.
		if(CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()){
			((shoppingFragment)bonusMoviesFragment).confirmDiscard("GI");
		}else {

			// The acts screen is closed before the bonus screen replaces the overlay.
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
			((RelativeLayout) findViewById(R.id.screensfragment)).setVisibility(View.VISIBLE);
			fragmentTransaction.replace(R.id.screensfragment,
					bonusMoviesFragment);
			fragmentTransaction.commit();
		}
	}

	public void selectedBonusMovie(Movies pMovie) {
		RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment) ;
		pScreens.removeAllViews();
		pScreens.setVisibility(View.GONE);
		bonusMoviesFragment = null;
	}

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

	private void nameCharacter() {
		prevScreen = "MP";
		NameCharacter_fragment nextFrag = new NameCharacter_fragment();
		Bundle args = new Bundle();
		args.putInt("uid", userData.uidV2);
		args.putString("currentName", userData.userNameV2);
		args.putSerializable("userData", userData);
		nextFrag.setArguments(args);
		// Unlike the other screens, this one is added with a tag and put on the back stack, so
		// Back removes it.
		getFragmentManager().beginTransaction()
				.add(R.id.screensfragment, nextFrag, "NAMECHAR")
				.addToBackStack(null).commit();
		findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
	}

	protected void backFromChangeName(UserData pUserData) {
		userData = pUserData;
		findViewById(R.id.screensfragment).setVisibility(View.GONE);
		goMainScreen(null);
	}

	/***** Close all the other screens *****/
	public void closeOtherScreens() {
		// Screens are matched by prefix, so sub-states such as "SHBA" close along with their
		// parent. More than one check can fire for a single value.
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
		CPLibrary.screenUp = "IF";
		messageDialogInvite("PopcornTrivia", "", getApplicationContext());
	}

	public void messageDialogInvite(String title, String message,
			Context activity) {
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
				// Invite links use the uid from userData.multiPlayer, not uidV2, which the server
				// requests use.
				String appLinkUrl = "https://moviequiz.example/applink/index.php?i="+userData.multiPlayer.get("uid"),
						previewImageUrl = "https://www.moviequiz.example/images/Facebook_Share_Photo.jpg";

				// When the invite dialog can't be shown, the overlay is already closed and nothing
				// else happens.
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
								"Hey! Let's play a game of PopcornTrivia! https://moviequiz.example/invite/?i="+userData.multiPlayer.get("uid"));
				sendIntent.setType("vnd.android-dir/mms-sms");
				PackageManager packageManager = getPackageManager();
				// Checking for a handler first means a device with no SMS app does nothing instead
				// of throwing.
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

		// The view is added only after every button is wired. Each button clears the overlay
		// before acting.
		theHost.addView(content);
	}
}
