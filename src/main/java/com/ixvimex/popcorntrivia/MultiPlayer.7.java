package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.MyLog;
import com.facebook.CallbackManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MultiPlayer extends Activity {
		
	ActiveGamesAdapter activeGamesAdapter;
	int areSpinning;
	boolean authorizingFacebook = false;
	Fragment bonusMoviesFragment;
	Fragment prePlayFragment;
	CallbackManager callbackManager;

	protected Context localContext;
	boolean isPortrait = false;
	
	String userName;
	String prevScreen;
	UserData userData;

	private String token = "";
		
	private Picasso picasso;

	int resourceCount = 0;
	int resourceProgress = 0;
	
	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
			TimeUnit.SECONDS, workQueue);

	boolean isTimerActive = true;
	
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) { 
    		intent.getStringExtra("message"); 
    	}
    };
	
    private void updatePendingGifts(){
    	int countPendingBonus = 0;
    	for(String value : userData.bonusStatus.values()) {   		
   		  if (value.equals("0")){
   			countPendingBonus++;
   		  }
    	}
        if (countPendingBonus > 0){
        	((TextView) findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
        	((TextView) findViewById(R.id.tv_BonusReady)).setVisibility(View.VISIBLE);
        } else {
        	((TextView) findViewById(R.id.tv_BonusReady)).setVisibility(View.GONE);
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
    	findViewById(R.id.ll_Bonus_Follow).setVisibility(View.VISIBLE);
    }
    
    public void unlockFollowingPost(){
    	userData.bonusStatus.put("13", "0");
    }
	
    public void purchaseOneProduct(View v) {
        ((shoppingFragment) bonusMoviesFragment).purchaseOneProduct(v);
    }
	
  	protected void majorIssueRestartApp()
  	{
  		Intent resultIntent = new Intent();
        resultIntent.putExtra("reset", "true");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
  	}
  	
  	private void goThroughExecutor(CPLibrary.GeneratePostCall call){
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		goThroughExecutor(call, postDataParams);
	}
	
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
 
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
        	((TextView) findViewById(R.id.tv_BonusReady)).setVisibility(View.VISIBLE);
        } else {
        	((TextView) findViewById(R.id.tv_BonusReady)).setVisibility(View.GONE);
        }
        
	    if (requestCode == 999){ 	
			findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
			goMainScreen(null);
		}
	    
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
	    	userData = UserData.getUserData(userName);			
	    	if (bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("BonusMovies")){
	    		((BonusMovies) bonusMoviesFragment).unlockFollowingPost();
	    	} else if(bonusMoviesFragment != null && bonusMoviesFragment.getClass().getSimpleName().equals("Share")){

	    	}
	    }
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
	    if (CPLibrary.screenUp.equals("SHPYRAMID")){
	    	((shoppingFragment) bonusMoviesFragment).calbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	    if (CPLibrary.screenUp.equals("MPNG")){
	    	((MPG_ChooseOpponent) bonusMoviesFragment).calbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	public void onBackPressed() {
		
		if ((areSpinning > 0) & CPLibrary.screenUp.equals("MP"))
		{	
			
		} else {
			if (CPLibrary.screenUp.equals("SPPA")){
				boolean hasPrePlay = false;
				if(prePlayFragment != null){
					hasPrePlay = true;
				}
				if ( !(((PlayActsFragment)prePlayFragment).isPreparingToPlayAct() & hasPrePlay)){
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
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private String component;

        public MyGestureDetector(String pComponent) {
			component = pComponent;
		}
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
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
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	TextView pPW = null;
        	if ("CAT".equals(component)){pPW = ((TextView)findViewById(R.id.tv_MPG_StartGame_CatSelTxt));}
        	if ("OPP".equals(component)){pPW = ((TextView)findViewById(R.id.tv_MPG_StartGame_OppSelTxt));}
        	int[] pLoc = new int[2];
        	pPW.getLocationOnScreen(pLoc);
        	
        	if (e.getRawX() > (pLoc[0] +(pPW.getWidth()/2))){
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
	    			    	actualStart(Integer.valueOf(gameId));
	    			    }
	    			});
	        	}
	        }
	    }
	}
	
	
	private class RequestGameData extends AsyncTask<String, Void, String> {

		int gameid;

		public RequestGameData(int pUserId) {
			gameid = pUserId;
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
	
}
