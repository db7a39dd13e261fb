/*
 * Holds one player's profile (currency, points, multiplayer stats, avatar slots, owned items,
 * completed acts and gift states) as a Java-serializable object. A profile is built empty from a
 * name, from given maps, or from a server JSON object, and that last path also pulls several
 * counters from CPLibrary local storage. saveData writes a map of all stored profiles, keyed by
 * uid string, into the "userdata" SharedPreferences entry, and getUserData reads that map back.
 * Both of them use CPLibrary.contxt, so the Context constructor or other code must set it first.
 * saveSyncDataV2 builds the POST parameters that the saveDataV2 task sends, while
 * userLegacyDataSyncSave posts a whole serialized profile with its own HTTP code.
 */
package com.ixvimex.popcorntrivia;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ObjectSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class UserData implements Serializable{
		/**
		 * Profiles are stored as ObjectSerializer strings, so this id and the field layout decide
		 * whether stored strings can still be deserialized.
		 */
		private static final long serialVersionUID = 1L;
		public static Context contxt = null;
		
		String userName;
		int points;
		int popcorn;
		long lastModifieduserData;
		/**
		 * The outer key is a movie id and the inner key an act name; when built from JSON, each
		 * value is a two-element array of the server's number and 0.
		 */
		HashMap<String,HashMap<String,Integer[]>> _AllPlayedGames;
		HashMap<String,Integer[]> moviePlayedGames;
		HashMap<String,String> bonusStatus;
		int confirmedChallenges=0;
		int winsSincev3;
		int actsWithoutAds = 0;
		String firstScreen = "00000";
		long firstOpened;
		
		long lastOpenedPopCornTrivia;
		int consecutiveDaysOpened,consecutiveWeeksOpened,invitedBy;
		
		HashMap<String,String> multiPlayer = new HashMap<String, String>();	
				
		List<Integer> ownedBodyParts = new ArrayList<Integer>(); 
		/**
		 * The eight slots are, in order, Backdrop, Body, Eyes, Mouth, Hat, Left Arm, Right Arm and
		 * Weapon, matching the JSON constructor and the pops_* parameters.
		 */
		int[] currentAvatar = {0, 1, 0, 0, 0, 106, 107, 0}; 
		
		boolean userNameUpdated;
		String fbid;
		
		int uidV2;
		String userNameV2;
		int sp_Points;
		int mp_Points;
		int mp_Games;
		int	mp_Wins;
		int mp_Draws;
		String mp_uid="";
		int mp_action=0;
		
		List<Integer> myMovies = new ArrayList<Integer>();
			
		/**
		 * Only installs the shared context for CPLibrary and the static helpers; every profile
		 * field keeps its default value.
		 */
		public UserData(Context pContext){
			CPLibrary.contxt = pContext;
		}

		/**
		 * Starts a fresh profile with 0 points and 100 popcorn. multiPlayer stays empty here,
		 * unlike the six-argument constructor.
		 */
		public UserData(String pUsername){
			userName=pUsername;
			points = 0;
			popcorn=100;
			_AllPlayedGames = new HashMap<String,HashMap<String,Integer[]>>();
			moviePlayedGames = new HashMap<String,Integer[]>();
			bonusStatus = new HashMap<String,String>();
		}
		
		/**
		 * The maps are kept by reference, so later changes the caller makes to them show up in
		 * this profile.
		 */
		public UserData(String pUserName,int pPoints,int pPopcorn,HashMap<String,HashMap<String,Integer[]>> pAllPlayedGames,HashMap<String,Integer[]> pMoviePlayedGames,HashMap<String,String> pBonusStatus){
			userName=pUserName;
			points = pPoints;
			popcorn=pPopcorn;
			_AllPlayedGames = pAllPlayedGames;
			moviePlayedGames = pMoviePlayedGames;			
			bonusStatus = pBonusStatus;
			multiPlayer.put("uid", "");
			multiPlayer.put("firstName", "");
			multiPlayer.put("lastName", "");
			multiPlayer.put("imageUri", "");
		}
		
		/**
		 * Each key is read with a get* call, so a missing key throws JSONException. The catch only
		 * prints it, so fields set before the failing key keep their values and the rest stay at
		 * their defaults.
		 */
		public UserData(JSONObject pUser) {			
			try {
				this.uidV2 = pUser.getInt("uid");
				this.userName = pUser.getString("uid");
				this.userNameV2 = pUser.getString("name");
				this.userNameUpdated = pUser.getInt("name_updated") == 1;
				this.fbid = pUser.getString("fbid");
				this.popcorn = pUser.getInt("popcorn");
				this.points = pUser.getInt("points");
				this.sp_Points = pUser.getInt("sp_points");
				this.mp_Points = pUser.getInt("mp_points");
				this.mp_Games = pUser.getInt("mp_games");
				this.mp_Wins = pUser.getInt("mp_wins");
				this.mp_Draws = pUser.getInt("mp_draws");
				this.popcorn = pUser.getInt("popcorn");
				this.popcorn = pUser.getInt("popcorn");
				
				JSONObject _avatarParts = pUser.getJSONObject("avatar");		
				this.currentAvatar[0] = _avatarParts.getInt("Backdrop");
				this.currentAvatar[1] = _avatarParts.getInt("Body");
				this.currentAvatar[2] = _avatarParts.getInt("Eyes");
				this.currentAvatar[3] = _avatarParts.getInt("Mouth");
				this.currentAvatar[4] = _avatarParts.getInt("Hat");
				this.currentAvatar[5] = _avatarParts.getInt("Left Arm");
				this.currentAvatar[6] = _avatarParts.getInt("Right Arm");
				this.currentAvatar[7] = _avatarParts.getInt("Weapon");
				
				// Clearing first means the list holds only the server's entries and never adds to
				// the initial empty list twice.
				this.ownedBodyParts.clear();
				JSONArray _ownedParts = pUser.getJSONArray("mybodyparts");
				if(_ownedParts != null && _ownedParts.length() > 0){
					for(int ct = 0; ct < _ownedParts.length(); ct++){
						this.ownedBodyParts.add(_ownedParts.getInt(ct));
					}
				}
				
				this.myMovies.clear();
				JSONArray _myMovies = pUser.getJSONArray("mymovies");
				if(_myMovies != null && _myMovies.length() > 0){
					for(int ct = 0; ct < _myMovies.length(); ct++){
						this.myMovies.add(_myMovies.getInt(ct));
					}
				}
				
				// A fresh map is built on every load, so acts the server no longer reports are
				// dropped.
				this._AllPlayedGames = new HashMap<String, HashMap<String,Integer[]>>();
				JSONObject _completed = pUser.getJSONObject("completed");
				if(_completed != null && _completed.length() > 0){
					Iterator<String> iter = _completed.keys();
				    while (iter.hasNext()) {
				        HashMap<String,Integer[]> moviePlayedActs = new HashMap<String,Integer[]>();
				    	String _movie = iter.next();
				    	JSONObject _acts = _completed.getJSONObject(_movie);
				    	if(_acts != null && _acts.length() > 0){
				    		Iterator<String> iterActs = _acts.keys();
						    while (iterActs.hasNext()) {
						        String act = iterActs.next();
						        // String.replace changes every occurrence of "act". For example,
						        // the entry "act2": 30 is stored as "Act2" -> {30, 0}.
						        moviePlayedActs.put(act.replace("act", "Act"), new Integer[]{_acts.getInt(act),0});
						    }
				    	}
				    	
				    	_AllPlayedGames.put(_movie, moviePlayedActs);
				    }
				}
				
				this.bonusStatus = new HashMap<String,String>();				
				JSONObject _gifts = pUser.getJSONObject("gifts");
				if(_gifts != null && _gifts.length() > 0){
					Iterator<String> iter = _gifts.keys();
				    while (iter.hasNext()) {
				        String _gift = iter.next();
				        bonusStatus.put(_gift, _gifts.getString(_gift));
				    }
				}
				
				
				// These counters are kept as strings in local storage, and an empty string is read
				// as 0. A non-numeric value would throw NumberFormatException, which the
				// JSONException catch does not handle.
				String _LO = CPLibrary.getLocalData("lastOpened",true);
				this.lastOpenedPopCornTrivia  = _LO.equals("")  ? 0 : Long.parseLong(_LO);
				
				String _CO = CPLibrary.getLocalData("consecutiveDays",true);
				this.consecutiveDaysOpened  = _CO.equals("")  ? 0 : Integer.parseInt(_CO);
				
				String _CC = CPLibrary.getLocalData("confirmedChallenges",true);
				this.confirmedChallenges  = _CC.equals("")  ? 0 : Integer.parseInt(_CC);
				
				String _WI = CPLibrary.getLocalData("winsV3",true);
				this.winsSincev3  = _WI.equals("")  ? 0 : Integer.parseInt(_WI);
				
				// The "sent119" local flag is set to "1" whenever either points total is positive.
				// It is never cleared here.
				if(this.sp_Points > 0 || this.mp_Points > 0){
					CPLibrary.saveLocalData("sent119","1");
				}
				
				String _CW = CPLibrary.getLocalData("consecutiveWeeks",true);
				this.consecutiveWeeksOpened  = _CW.equals("")  ? 0 : Integer.parseInt(_CW);
				
				// The timestamp is stored on the first load only, so later loads reuse it.
				String _FO = CPLibrary.getLocalData("firstOpened",true);
				if(_FO.equals("")){
					this.firstOpened  = System.currentTimeMillis();
					CPLibrary.saveLocalData("firstOpened",Long.toString(this.firstOpened));
				}else{
					this.firstOpened  = Long.parseLong(_FO);
				}
				
				// The "19" entry is added with "0" only when it is absent, so an existing status
				// from the server is never overwritten.
				if(!this.bonusStatus.containsKey("19") & this.userNameUpdated){
					this.bonusStatus.put("19", "0");
				}
				
				// This is the only optional key: has() keeps its absence from throwing, and 0 is
				// the default.
				mp_action = pUser.has("mp_action") ? pUser.getInt("mp_action") : 0;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns null when nothing is stored, when deserialization fails (the empty map is kept),
		 * or when no profile has that key. Keys are the uid strings written by saveData, not user
		 * names.
		 */
		public static UserData getUserData(String pUsername) {
			HashMap<String,UserData> ret_userData = new HashMap<String,UserData>();
			    
			String userdata_string = CPLibrary.contxt.getSharedPreferences("myPreferences",Context.MODE_PRIVATE).getString("userdata", null);
			
			if(userdata_string!=null){
				try {
					ret_userData = (HashMap<String, UserData>)ObjectSerializer.deserialize(userdata_string);				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret_userData.get(pUsername);
		}		
		
		public void saveData(){
			saveData(true);
		}
		
		/**
		 * Read-modify-write on the whole stored map: it loads every profile, stamps this one's
		 * modification time and replaces its entry. It then serializes both the full map and this
		 * profile alone, and passes the single-profile string on when pSyncIt is true.
		 */
		public void saveData(boolean pSyncIt){
			HashMap<String,UserData> ret_userData = new HashMap<String,UserData>();		
			String serializedUserData = null;
			String serializedSyncData = null;
			String userdata_string = CPLibrary.contxt.getSharedPreferences("myPreferences",Context.MODE_PRIVATE).getString("userdata", null);
			if(userdata_string!=null){
				try {
					ret_userData = (HashMap<String, UserData>)ObjectSerializer.deserialize(userdata_string);				
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else{
				ret_userData = new HashMap<String,UserData>();
			}
			
			this.lastModifieduserData = System.currentTimeMillis();
			// The key is uidV2, so profiles made by the String constructors, whose uidV2 is still
			// 0, all share the key "0" and replace each other.
			ret_userData.put(Integer.toString(this.uidV2), this);
			
			if(this != null){
				try {				
					serializedUserData = ObjectSerializer.serialize(ret_userData);
					serializedSyncData = ObjectSerializer.serialize(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(ret_userData!=null){
				// commit() writes synchronously on the calling thread, unlike apply().
				CPLibrary.contxt.getSharedPreferences("myPreferences",Context.MODE_PRIVATE).edit().putString("userdata", serializedUserData).commit();
				if(pSyncIt){
					saveSyncData(Integer.toString(this.uidV2),serializedSyncData);
				}
			}
			
			// Refresh main or Multiplay activity with new updated playerData
			try{
				if(CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity")){					
					((MainActivity)CPLibrary.contxt).userData = this;
				}
				if(CPLibrary.contxt.getClass().getSimpleName().equals("MultiPlayer")){					
					((MultiPlayer)CPLibrary.contxt).userData = this;
				}
			} catch (Exception e) {}
		}

		public void updatePopcorn(int pValue) {
			updatePopcorn(pValue, true);
		}
		
		/**
		 * pValue is added as is, so a negative value spends popcorn, and only spending plays the
		 * pick sound. With pSaveIt false, the change stays in memory until the next saveData.
		 */
		public void updatePopcorn(int pValue, boolean pSaveIt) {
			popcorn = popcorn + (pValue);
			if(pValue < 0){
				CPLibrary.sounds.play(CPLibrary.soundPick,CPLibrary.volume, CPLibrary.volume, 1, 0, 1.0f);				
			}
			
			if(pSaveIt){
				saveData();
			}
		}

		/**
		 * Returns null when the map is missing or the movie has no entry; both non-null branches
		 * do the same lookup.
		 */
		public HashMap<String, Integer[]> getMovieData(String pMovieId) {

			if (_AllPlayedGames == null){
				return null;
			} else if (_AllPlayedGames.size() > 0) {
				return _AllPlayedGames.get(pMovieId);
			} else {
				return _AllPlayedGames.get(pMovieId);
			}
		}

		public static void saveSyncData(String pUserMail, String pData) {
		}
		
		/**
		 * Identity, currency and stats are always sent, and every avatar slot is clamped to at
		 * least 0 (for example, -1 is sent as "0"). pWhatChanged must not be null because equals
		 * is called on it. "PC", "GI" and "RM" add extra fields or an action, and the other codes
		 * add nothing.
		 */
		public HashMap<String,String> saveSyncDataV2(String pWhatChanged) {
			HashMap<String,String> params = new HashMap<String,String>();
			
			params.put("request", "saveUserInfo");
			params.put("uid", Integer.toString(this.uidV2));
			params.put("uuid", CPLibrary.android_id);
			
			params.put("popcorn", Integer.toString(this.popcorn));
			params.put("sp_points", Integer.toString(this.sp_Points));
			params.put("mp_points", Integer.toString(this.mp_Points));
			params.put("mp_games", Integer.toString(this.mp_Games));
			params.put("mp_wins", Integer.toString(this.mp_Wins));
			params.put("mp_draws", Integer.toString(this.mp_Draws));
			
			params.put("pops_backdrop", Integer.toString(this.currentAvatar[0] <= 0? 0:this.currentAvatar[0]));
			params.put("pops_body", Integer.toString(this.currentAvatar[1] <= 0? 0:this.currentAvatar[1]));
			params.put("pops_eyes", Integer.toString(this.currentAvatar[2] <= 0? 0:this.currentAvatar[2]));
			params.put("pops_mouth", Integer.toString(this.currentAvatar[3] <= 0? 0:this.currentAvatar[3]));
			params.put("pops_hat", Integer.toString(this.currentAvatar[4] <= 0? 0:this.currentAvatar[4]));
			params.put("pops_left_arm", Integer.toString(this.currentAvatar[5] <= 0? 0:this.currentAvatar[5]));
			params.put("pops_right_arm", Integer.toString(this.currentAvatar[6] <= 0? 0:this.currentAvatar[6]));
			params.put("pops_weapon", Integer.toString(this.currentAvatar[7] <= 0? 0:this.currentAvatar[7]));
			
			if(pWhatChanged.equals("BP")){
				
			}else if(pWhatChanged.equals("PC")){
				
				params.put("mymovies", new JSONArray(this.myMovies).toString());
				params.put("action", "newPremiumContent");
				
			}else if(pWhatChanged.equals("AC") || pWhatChanged.equals("BA")){
			
			}else if(pWhatChanged.equals("GI")){

				JSONObject _JO = new JSONObject();
				try {
					// If JSONObject.put throws, the empty catch leaves params without the action,
					// gifts and mybodyparts fields.
					for(String thisKey : this.bonusStatus.keySet()){
						_JO.put(thisKey, this.bonusStatus.get(thisKey));
					}
					params.put("action", "giftsUpdate");
					params.put("gifts", _JO.toString());					
					params.put("mybodyparts", new JSONArray(this.ownedBodyParts).toString());
				} catch (JSONException e) {}
			}else if(pWhatChanged.equals("PG")){
				
			}else if(pWhatChanged.equals("RM")){
				
				params.put("action", "movieReplay");				
			}
			
			return params;
		}

		/**
		 * If serialization fails, the data argument is null. The shared thread pool is used when
		 * CPLibrary provides one; otherwise AsyncTask's default executor runs the task.
		 */
		public void saveLegacyData(String pUserName) {
			String serializedSyncData = null;
			if(this != null){
				try {
					serializedSyncData = ObjectSerializer.serialize(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			userLegacyDataSyncSave task = new userLegacyDataSyncSave();
			if(CPLibrary.threadPoolExecutor!=null){
				task.executeOnExecutor(CPLibrary.threadPoolExecutor,new String[] { pUserName,serializedSyncData });
			} else{
				task.execute(new String[] { pUserName,serializedSyncData });
			}
		}

		/**
		 * Expects params[0] to be the hash and params[1] the serialized data, sent under the
		 * "androidUserdataSave" request.
		 */
		public static class userLegacyDataSyncSave extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
		        String requestURL = "https://api.trivia-app.example/v1/index-tv.php";
		        HashMap<String,String> post = new HashMap<String,String>();
		        
		        //definindo parametros do POST
		        post.put("request","androidUserdataSave");
		        post.put("hash",params[0]);
		        post.put("data",params[1]);

		        return performPostCall(requestURL, post);
			}

			@Override
			protected void onPostExecute(String result) {				
			}
 
			/**
			 * Returns the response body lines joined without newlines when the status is 200. It
			 * returns an empty string for any other status or any exception. Connect and read each
			 * time out after 15 seconds.
			 */
			private static String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
         
		        URL url;
		        String response = "";
		        try {
		            url = new URL(requestURL);
		            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		            conn.setReadTimeout(15000);
		            conn.setConnectTimeout(15000);
		            conn.setRequestMethod("POST");
		            conn.setDoInput(true);
		            conn.setDoOutput(true);
		 
		            OutputStream os = conn.getOutputStream();
		            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		            writer.write(getPostDataString(postDataParams));
		 
		            writer.flush();
		            writer.close();
		            os.close();            
		            int responseCode=conn.getResponseCode();         
		            
		            if (responseCode == HttpURLConnection.HTTP_OK) {
		                String line;
		                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		                while ((line=br.readLine()) != null) {
		                    response+=line;
		                }
		            }
		            else {
		                response="";		                 
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		 
		        return response;
		    }

			/**
			 * Builds an application/x-www-form-urlencoded body by UTF-8 encoding each key and
			 * value and joining the pairs with "&". The pair order follows HashMap iteration, not
			 * insertion.
			 */
			private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		        StringBuilder result = new StringBuilder();
		        boolean first = true;
		        for(Map.Entry<String, String> entry : params.entrySet()){
		            if (first)
		                first = false;
		            else
		                result.append("&");
		 
		            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
		            result.append("=");
		            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		        }
		 
		        return result.toString();
		    }

		}
		
		/**
		 * Sends one parameter map, such as the one from saveSyncDataV2, through
		 * CPLibrary.performPostCall, then hands the response to the listener on the UI thread.
		 */
		public static class saveDataV2 extends AsyncTask<HashMap<String, String>, Void, String> {
			UserData userdata;
			boolean isRequestURLPresent = false;
			String requestURL =  "";
			private final CPLibrary.GeneratePostCall.TaskListener taskListener;
			public interface TaskListener {
				public void onFinished(String pString);
			}

			public saveDataV2(String pRequestURL,CPLibrary.GeneratePostCall.TaskListener pLlistener) {
				this.taskListener = pLlistener;
				requestURL = pRequestURL;
			}

			@Override
			protected String doInBackground(HashMap<String,String>... params) {
				String serverResponse = null;
				// A null URL or one of 5 characters or fewer skips the request, and the listener
				// then receives null.
				if(requestURL != null && requestURL.length() > 5){
					HashMap<String,String> post = params[0];
					serverResponse = CPLibrary.performPostCall(requestURL, post);
				}

				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null listener makes the result silently dropped.
				if (taskListener != null) {
					taskListener.onFinished(result);
				}
			}
		}
	}
