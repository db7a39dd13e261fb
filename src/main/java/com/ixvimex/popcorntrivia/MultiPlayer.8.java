package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayer extends Activity {

	JSONArray activeGames;
	JSONArray expiredChallenges;
	String[] catIterator;

	protected ProgressDialog mProgressDialog;
	ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
	ActiveGamesAdapter activeGamesAdapter;

	UserData userData;

	boolean justEnteredMPG = true;

	AlertDialog noConectionDialog;

	boolean isTimerActive = true;

	LinkedHashMap<String, int[]> allCategories = new LinkedHashMap<String, int[]>();

	int pendingGame = 0;


	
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
		
		public void clearGrid(){
			// Swaps in a new array, so the array given to the constructor is left unchanged.
			gamesList = new JSONArray();
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the game's JSON object.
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
			// convertView is never reused, so every call inflates a fresh row.
			Holder holder = new Holder();
			View rowView = inflater.inflate(R.layout.item_games, null);
			holder.betBucket = (ImageView) rowView.findViewById(R.id.iv_bucket);
			holder.status = (TextView) rowView.findViewById(R.id.tv_GameStatus);
			holder.timeLeft = (TextView) rowView.findViewById(R.id.tv_TimeLeft);
			
			try {
				JSONObject thisItem = gamesList.getJSONObject(position);
				holder.status.setText(thisItem.get("statustext").toString());
				String timeleft;
				// An empty timer is shown as three spaces.
				if(thisItem.get("timer").toString().length() ==0){
					timeleft = "   ";
				}else{
					timeleft =thisItem.get("timer").toString();
				}
				holder.timeLeft.setText(timeleft);

				final String gid = thisItem.get("gid").toString();

				// Both operands are always evaluated, so a row missing either op_uid or
				// challenge_game throws and ends at the catch below, leaving only status and timer
				// set.
				boolean hasOpponent = thisItem.getInt("op_uid")!=0 | thisItem.getInt("challenge_game")>0;
				if(hasOpponent){
					JSONObject opponent = thisItem.getJSONObject("opponent");
					JSONObject _avatar = opponent.getJSONObject("avatar");
					// This part order fixes the cache file name, e.g. Backdrop 7 and Body 15 start
					// it with "00070015".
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
				
				// The branches are tried in order and the first match wins: an opponent, my_status
				// 0, no challenge and not expired lets the player start the game; otherwise
				// finished or expired games open the view; otherwise a challenge naming this user
				// opens the challenge screen. Any other row gets no click listener.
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
			

			// While isTimerActive is false the result is dropped and the progress dialog is left
			// open.
			if(isTimerActive){
				if(!result.startsWith("ERR")){
					try {

						JSONObject gaes = new JSONObject(result);
						expiredChallenges =  gaes.getJSONArray("expired");
						// Categories are loaded only while catIterator is null, in server order. A
						// repeated name keeps the later id, and each entry starts as {id, 0}.
						if(catIterator == null){
							JSONArray activeCategories = gaes.getJSONArray("categories");
							if(activeCategories!=null){

								allCategories.clear();

								try{
									for(int i = 0; i<activeCategories.length();i++){
										// A non-numeric id lands in the catch below, which stops
										// the loop and leaves the map part filled.
										allCategories.put(activeCategories.getJSONObject(i).getString("category"), new int[] {Integer.parseInt(activeCategories.getJSONObject(i).getString("id").toString()),0});
									}
								}catch(JSONException e2){
									e2.printStackTrace();
								}catch(Exception ex2){
									ex2.printStackTrace();
								}
							}
						}


						createAvatarIconsAndPopulateDisplay(gaes.getJSONArray("games"));
						checkExpiredGames();

						if(CPLibrary.screenUp.equals("GCWS") && pendingGame > 0){
							checkWaitingScreen();
						}

						if(activeGames.length() == 0){
							findViewById(R.id.iv_MPG_StartGameOverlay).setVisibility(View.VISIBLE);
							// The opponent picker opens by itself only on the first successful
							// load with no games, because the flag is cleared just below.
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
					// With no adapter yet, an error shows nothing, and no second dialog opens
					// while one is already showing.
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
				// Runs after both success and error, but only while the timer is active.
				mProgressDialog.dismiss();
			}

		}
	}



}
