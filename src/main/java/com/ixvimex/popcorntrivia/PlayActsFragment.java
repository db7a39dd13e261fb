/*
 * Shows the acts, or episodes for a series, of one chosen movie with the player's saved scores,
 * lets a fully played movie be replayed for popcorn, and starts gameplay for the next act.
 * onCreateView reads the arguments and calls selectedMovie, which turns the user's saved scores
 * into row maps for PlayActsAdapter; tapping the next row calls startActPlay. If the data pack is
 * not on disk, startActPlay starts MovieDataRequest, whose success starts UnzipRequest; together
 * they fill one progress dialog from 0 to 80 and then 80 to 100. A one-second Handler poll watches
 * is_downloaded and the task's FlagCancelled, then launches the game, reports a cancellation, or
 * gives up after 120 polls. onActivityResult reloads the user data and rebuilds the list once the
 * game returns.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class PlayActsFragment extends Fragment {
	/**
	 * Root view of the screen; onDestroyView sets it to null, so delayed callbacks check it before
	 * touching views.
	 */
	View view;
	UserData userData; 
	String token;
	/**
	 * The download in progress. Its FlagCancelled doubles as the stop signal read by the
	 * one-second poll in startActPlay.
	 */
	MovieDataRequest downloadMovieDataTask;
	/**
	 * True while a pack download runs. Cleared on success, error or cancellation.
	 */
	boolean is_downloading = false;
	/**
	 * True once the pack file is found on disk or the unzip has finished. The poll in startActPlay
	 * waits on it.
	 */
	boolean is_downloaded = false;
	/**
	 * Created by showProgressDialogLinear and updated by both tasks. onPause dismisses it and sets
	 * it to null, so every user checks for null first.
	 */
	protected ProgressDialog mProgressDialog;
	private Handler handler = new Handler();
	/**
	 * Looping popcorn sound played during a download. It is only created when sounds are not
	 * muted.
	 */
	private MediaPlayer mp = null;
	ArrayList<Movies> movies = new ArrayList<Movies>();
	Movies currentMovie;
	Picasso picasso;
	String prevScreen;
    ArrayList<AvatarPart> avatarParts  = new ArrayList<AvatarPart>(); 
    /**
     * Request code that onActivityResult matches to know the game screen has returned.
     */
    private final static int RC_MOVIEMASTERGAMES = 9100;
    String userName;
    /**
     * When true, actualStart clears activeBonus before the game starts.
     */
    boolean wasMoviePicked = false;
    int activeBonus = 0;
    /**
     * hasPlayedBonus and bonusMovie tie an active bonus to the first movie played with it; see
     * actualStart.
     */
    boolean hasPlayedBonus = false;
    String bonusMovie = "";
    boolean appMuted = false;
    /**
     * Number of one-second polls so far. At 120 the download is treated as timed out.
     */
    int dwnloadCt = 0;
    /**
     * Set by startActPlay and cleared when the game launches or the download fails or is
     * cancelled; read through isPreparingToPlayAct.
     */
    boolean preparingToPlayAct = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout and setup views
        view = inflater.inflate(R.layout.play_acts_fragment, container, false);
        // Token and mute preference are copied once here. A change to the sound setting takes
        // effect only when the view is created again.
        token = CPLibrary.token;
        appMuted = CPLibrary.getGameSoundsPreference();
        
        // get movies list
        movies = Movies.getMoviesLocal();
        
        // get user data
        
        if(getArguments() != null) {
        	// userData and currentMovie are only set from the arguments, and selectedMovie below
        	// dereferences both.
        	this.userName = getArguments().getString("userName");
        	this.userData = UserData.getUserData(userName);
        	this.avatarParts = (ArrayList<AvatarPart>) getArguments().getSerializable("avatarparts");
        	this.wasMoviePicked = getArguments().getBoolean("wasMoviePicked");
        	this.hasPlayedBonus = getArguments().getBoolean("hasPlayedBonus");
        	this.activeBonus = getArguments().getInt("activeBonus");
        	this.bonusMovie = getArguments().getString("bonusMovie");
        	this.currentMovie  = (Movies) getArguments().getSerializable("selectedMovie");
        }
        
        // selectedMovie sets screenUp to "SPPA" straight after, so this value lasts only until
        // that call.
        CPLibrary.screenUp = "RN";
        selectedMovie(currentMovie);
        
		return view;
	}
	
	
	/**
	 * Rebuilds the whole screen for pMovie: prefetches the two backgrounds, checks for the data
	 * pack, shows the box art, builds one row map per act and sets up the replay button and list
	 * margins. Also called after a replay, after a download error or timeout, and when a game
	 * returns. Each row map holds the drawable id, the score and a "nextToPlay" flag as strings,
	 * plus a title for episodes.
	 */
	public void selectedMovie(final Movies pMovie) {
		// is_downloaded is reset before the disk check, so a pack left over from an earlier movie
		// does not count.
		currentMovie = pMovie;
		this.is_downloaded = false;
		
		// pre-load background and portrait images
        Picasso.with(getActivity()).load(currentMovie.getBackground()).fetch();
        Picasso.with(getActivity()).load(currentMovie.getBackgroundPortrait()).fetch();
        
        
        // check whether the data pack is already on disk
        if (new File(CPLibrary.contxt.getFilesDir() + "/movies/" + this.currentMovie.getId() + "/" + this.currentMovie.getId() + ".s3db").exists() == true) {
			this.is_downloaded = true;
		}
        
        CPLibrary.screenUp = "SPPA";	
	    
        // display movie poster
        final ImageView _image = (ImageView) view.findViewById(R.id.iv_boxart);
        Picasso.with(getActivity()).load(new File(currentMovie.getcacheBoxart(getActivity()))).into(_image);
        
        // Maps keys such as "Act1" to Integer arrays whose index 0 is shown as the score. It is
        // null when the movie has never been played.
        HashMap<String,Integer[]> movieData = userData.getMovieData(pMovie.getId());
		
        ArrayList<HashMap<String,String>> acts = new ArrayList<HashMap<String,String>>();
		
		// manage single player Acts
          boolean nextDone = false;
        
        // A movie has exactly three acts. grayImages[0] is never read, because act 1 can only be
        // gray after an earlier act set nextDone, and it has none. With only "Act1" saved, the
        // rows are Act 1 blue with its score, Act 2 active and Act 3 gray.
        if (!currentMovie.series) {
        	int[] blueImages = {R.drawable.act_1_blue, R.drawable.act_2_blue, R.drawable.act_3_blue};
        	int[] grayImages = {0, R.drawable.act_2_gray, R.drawable.act_3_gray};
        	int[] activeImages = {R.drawable.act_1_active, R.drawable.act_2_active, R.drawable.act_3_active};
	        for (int ct = 0; ct < 3; ct++) {
	        	HashMap<String,String> thisAct = new HashMap<String,String>(); 
	       		
	        	if (movieData != null && movieData.containsKey("Act" + (ct + 1) )) {
	        		//completed and played
	        		thisAct.put("image", Integer.toString( blueImages[ct] ));
	        		thisAct.put("score", movieData.get( "Act" + (ct + 1) )[0].toString() );
	        		thisAct.put("nextToPlay", "0");
	        		
	        		
	        	} else {
	        		//game not played yet
	        		if (nextDone) {
		        		thisAct.put("image", Integer.toString( grayImages[ct] ));
		        		thisAct.put("score", "0" );
		        		thisAct.put("nextToPlay", "0");
	        		} else {
		        		thisAct.put("image", Integer.toString( activeImages[ct] ));
		        		thisAct.put("score", "0" );
		        		thisAct.put("nextToPlay", "1");
	        			nextDone = true;
	        		}
	        	}
	        	acts.add(ct, thisAct);
	        }
        } else {
	        // One row per episode. The episode is looked up with the same one-based number, ct +
	        // 1, that forms its "Act" key.
	        for (int ct = 0; ct < currentMovie.episodes.size(); ct++) {
	        	HashMap<String,String> thisAct = new HashMap<String,String>(); 
	        	HashMap<String,String> thisEpisode = currentMovie.episodes.get(ct+1);
	        		
	        	if (movieData != null && movieData.containsKey("Act" + (ct + 1) )) {
	        		//completed and played
	        		thisAct.put("image", Integer.toString( R.drawable.episode_circle_blue ));
	        		thisAct.put("score", movieData.get( "Act" + (ct + 1) )[0].toString() );
	        		thisAct.put("title", thisEpisode.get("title") );
	        		thisAct.put("nextToPlay", "0");
	        		
	        		
	        	} else {
	        		//game not played yet
	        		if (nextDone) {
		        		thisAct.put("image", Integer.toString( R.drawable.episode_circle_gray ));
		        		thisAct.put("score", "0" );
		        		thisAct.put("title", thisEpisode.get("title") );
		        		thisAct.put("nextToPlay", "0");
	        		} else {
		        		thisAct.put("image", Integer.toString( R.drawable.episode_circle_glow ));
		        		thisAct.put("score", "0" );
		        		thisAct.put("title", thisEpisode.get("title") );
		        		thisAct.put("nextToPlay", "1");
	        			nextDone = true;
	        		}
	        	}
	        	acts.add(ct, thisAct);
	        }
        }
		
		// add the replay game button if required
		if (nextDone == false) {
			view.findViewById(R.id.tv_SPG_PP_Replay).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_SPG_PP_Replay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String msg = "";
					int popCost = 0;
					if (!pMovie.series) {
						popCost = 500;
					} else {
						// A series costs 100 per episode plus 100. Four episodes give 4 * 100 +
						// 100 = 500, the same as a movie.
						popCost = pMovie.episodes.size() * 100 + 100;
					}
					msg = "Would you like to replay this movie for " + popCost + " popcorn? ";
					
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
				
			    	// set dialog message
			    	final int _pops = popCost;
			    	alertDialogBuilder
			    	.setTitle("PopcornTrivia")
			        .setMessage(msg)
			        .setCancelable(false)
			        .setNegativeButton("Maybe later....",null)
			        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) { 

							replayMovie(pMovie, _pops);					
						}
			        });	 
			 
			    	// create alert dialog
	 		    	AlertDialog alertDialog = alertDialogBuilder.create();
	 		 
	 		    	// show it
	 		    	alertDialog.show();
				}
			});
        } else {
			view.findViewById(R.id.tv_SPG_PP_Replay).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_SPG_PP_Replay).setOnClickListener(null);
        }
        
        // set up actual activity list
        final ListView listview = (ListView) view.findViewById(R.id.lv_SPG_PrePlay_Acts);
        listview.setAdapter(new PlayActsAdapter(getActivity(), CPLibrary.isPortrait(), acts));
        
        // change spacing for list of acts based on whether or not movie series & whether trivia is started
        if (!pMovie.series  && movieData == null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) listview.getLayoutParams();
    		double marginInDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getActivity().getResources().getDisplayMetrics());   		
            
    		marginParams.setMargins((int)(marginInDip * 1.5),0,(int)marginInDip,0);
            //Fill view context with the new layout parameters
            listview.setLayoutParams(marginParams);
        } else {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) listview.getLayoutParams();
            marginParams.setMargins(0, 0, 0, 0);
            //Fill view context with the new layout parameters
            listview.setLayoutParams(marginParams);        	
        }
    }
	
	/**
	 * Charges pPops popcorn, removes every saved result for the movie, takes back the points it
	 * earned, saves locally and rebuilds the screen, then syncs to the server. With too little
	 * popcorn it changes nothing and only shows a message.
	 */
	private void replayMovie(final Movies pMovie, int pPops) {
		// The balance must be at least the cost. A balance of exactly 500 can pay for a 500 replay.
		if (userData.popcorn  >= pPops) {
			userData.updatePopcorn(-pPops, false);
			
			//zero out all movie score
			HashMap<String,Integer[]> thisMoviePlayed = userData._AllPlayedGames.get(pMovie.getId());
			int pts = 0;
			
			// Keys containing "p" are skipped. Each remaining entry gives back both index 0 and
			// index 1, so Act1 {300, 50} and Act2 {200, 0} make pts 550.
			for(String thisAct : thisMoviePlayed.keySet()) {
				//if not a pop entry
				if(!thisAct.contains("p") ) {
					pts += thisMoviePlayed.get(thisAct)[0] + thisMoviePlayed.get(thisAct)[1];
				}
			}
			
			userData.sp_Points -= pts;
			// With the entry gone, selectedMovie sees movieData as null, so act 1 becomes the
			// active row again.
			userData._AllPlayedGames.remove(pMovie.getId());
			
			// save data locally
			userData.saveData();
			// The list is rebuilt at once from local data, before the server answers.
			selectedMovie(pMovie);

	        // send data to servers
	        HashMap<String, String> params = userData.saveSyncDataV2("RM");
	        params.put("movieid",  pMovie.getId());

	        // A "fail" status shows the server's error text. The popcorn and scores already
	        // changed locally stay as they are. A reply that is not valid JSON only prints a stack
	        // trace.
	        CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
	                    public void onFinished(String result) {
	                        try {
	                            final JSONObject resultJSON = new JSONObject(result);
	                            String resultStatus = resultJSON.getString("status");
	                            // The list was rebuilt when the entry was removed; only a refusal shows here.
	                            if (resultStatus.equals("fail")) {
	                                String msg = resultJSON.getString("error");
	                                
	                								
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
				    	// set dialog message
				    	alertDialogBuilder
				    	.setTitle("PopcornTrivia")
				        .setMessage(msg)
				        .setCancelable(false)
				        .setNegativeButton("OK... :(",null);
				 
				    	// create alert dialog
		 		    	AlertDialog alertDialog = alertDialogBuilder.create();
		 		 
		 		    	// show it
		 		    	alertDialog.show();				                                
	                                
	                            }
	                                                                                                
	                        } catch (Exception e1) {
	                            e1.printStackTrace();

	                        }
	                    }                    
	                });
	        
	        // The post runs through CPLibrary's shared executor rather than on the UI thread.
	        CPLibrary.goThroughCentralExecutor(saveUserData, params);
	        
		} else {
			String msg = "Sorry it seems you don't have enough popcorn...";
            
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
		
	    	// set dialog message
	    	alertDialogBuilder
	    	.setTitle("PopcornTrivia")
	        .setMessage(msg)
	        .setCancelable(false)
	        .setNegativeButton("OK... :(",null);
	 
	    	// create alert dialog
		    	AlertDialog alertDialog = alertDialogBuilder.create();
		 
		    	// show it
		    	alertDialog.show();				
			
		}
		
	}
		
	
	/**
	 * Starts downloading the pack for pAct, the one-based act or episode number from the tapped
	 * row, and opens the progress dialog. Completion is reported through MovieDataRequest and
	 * UnzipRequest; startActPlay's poll decides when to go on.
	 */
	private void downloadMovie(Movies pMovie, int pAct) {
		
		is_downloading = true;
		
		if (downloadMovieDataTask != null) {
			// Setting the flag on an earlier task makes its read loop stop at the next chunk.
			downloadMovieDataTask.FlagCancelled = true;
		}
		
		// clean up any potential cruft
		String filepath = CPLibrary.contxt.getFilesDir() + "/movies/datapack.zip"; 
    	File file = new File(filepath);
    	
    	if (file.exists()) { file.delete(); } 
    	
    	String s = CPLibrary.contxt.getFilesDir() + "/movies/" + this.currentMovie.id; 
    	
    	HashMap<String,String> theEpisode = null;
    	String dir = "";
    	// A series is stored under the episode's id, looked up with the one-based pAct. A movie
    	// uses its own id.
    	if (! currentMovie.series) {
    		dir = CPLibrary.contxt.getFilesDir() + "/movies/" + this.currentMovie.id;
    	} else {
    		theEpisode = currentMovie.episodes.get(pAct);
    		dir = CPLibrary.contxt.getFilesDir() + "/movies/" + theEpisode.get("id");
    	}
    	File folder = new File(dir);
    	// mkdir creates only the last folder, so the movies folder must already exist for this to
    	// succeed.
    	if (!folder.exists()) { folder.mkdir(); }
   
		
		// download new data pack
    	downloadMovieDataTask = new MovieDataRequest();
    	if (! currentMovie.series) {
    		downloadMovieDataTask.sURL = pMovie.getDatapack();
    	} else {
    		downloadMovieDataTask.sURL = theEpisode.get("datapack");
    	}
    	// Uses the app's shared pool when there is one; otherwise execute() runs the task on
    	// AsyncTask's default serial executor.
    	if (CPLibrary.threadPoolExecutor != null) {
            downloadMovieDataTask.executeOnExecutor(CPLibrary.threadPoolExecutor);            	
        } else {            
	    	downloadMovieDataTask.execute();
        }

    	// The dialog's scale of 100 matches the 0–100 values published by the two tasks. The lines
    	// after it apply the same settings to the dialog just created.
    	showProgressDialogLinear("Getting Ready.....", true, 100);
         mProgressDialog.setMax(100);
         mProgressDialog.setProgressNumberFormat(null);
         mProgressDialog.setIndeterminate(false);    
	
	}
	
	/**
	 * Called from MovieDataRequest.onPostExecute after a successful download; starts the unzip on
	 * the same kind of executor.
	 */
	public void processDataPack() {
         UnzipRequest task = new UnzipRequest();
         if (CPLibrary.threadPoolExecutor != null) {
             task.executeOnExecutor(CPLibrary.threadPoolExecutor);            	
         } else {            
	    	task.execute();
         }
	}
	
	/**
	 * The poll in startActPlay sees is_downloaded within a second and launches the game.
	 */
	public void processDataPackDone() {
		// download and unzip done, mark data pack as ready
		
		is_downloading = false;
		is_downloaded = true;
			
	}
	
	/**
	 * Called when a download or unzip fails. It stops the sound, clears the flags and offers an OK
	 * that rebuilds the screen. That rebuild also puts back the click listener the tapped row
	 * removed from itself.
	 */
	public void downloadError() {
        Log.d("PT", " DM  PDT error ed:" + is_downloaded + " / ing:" + is_downloading + dwnloadCt);
		resetDownloadPopcorn();
		is_downloading = false;
		preparingToPlayAct = false;
		// The screen may have been left while the pack downloaded; no message then.
		if (!isAdded()) return;
	    
	    // set message
		new AlertDialog.Builder(getActivity())
		  .setTitle("Error")
		  .setMessage("Sorry, download failed... Please verify that you're connected to internet and try again.")
		  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
					selectedMovie(currentMovie);
		     }
		  }).show();
	}

	/**
	 * Called by the poll when FlagCancelled is set. It stops the task and hides the animation and
	 * dialog at once, without the delay used by resetDownloadPopcorn.
	 */
	private void movieDownloadCancelled() {
        Log.d("PT", " DM  MDCancel ed:" + is_downloaded + " / ing:" + is_downloading + dwnloadCt);
		resetDownloadPopcorn();
		is_downloading = false;
		preparingToPlayAct = false;
       		
       	if (downloadMovieDataTask != null) {
       		downloadMovieDataTask.FlagCancelled = true;
       		downloadMovieDataTask.cancel(true);
       	}
  
       	if (view != null)
       		view.findViewById(R.id.iv_DownloadPopcorn).setVisibility(View.GONE);

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
  			mProgressDialog.dismiss();
  		}
	}
	
	
	/**
	 * Entry point from a tapped row with a one-based act number. A pack already on disk starts the
	 * game at once. Otherwise it starts the download, the looping animation and sound, and a poll
	 * that runs every second.
	 */
	public void startActPlay(final int pActToPlay) {
		preparingToPlayAct = true;
		if (this.is_downloaded == false) {
			downloadMovie(currentMovie, pActToPlay);
			
			// kick off animated popcorn
			ImageView downloadPops = (ImageView) view.findViewById(R.id.iv_DownloadPopcorn);
	        downloadPops.setVisibility(View.VISIBLE);
	        
	        // Loading the animation
	        downloadPops.setImageResource(R.drawable.animatedload);
	        
	        // Get the drawable, which has been compiled as an AnimationDrawable object.
	        final AnimationDrawable anim = (AnimationDrawable) downloadPops.getDrawable();
	        
	        // Start the animation   
	        anim.setOneShot(false);
	        anim.start();

	        // start sound as well
	        if (appMuted == false) {
	        	// Only created when not muted, which is why the code that stops it checks appMuted
	        	// or null.
	        	mp = MediaPlayer.create(getActivity(), R.raw.popcorn_pop);
	        	mp.setLooping(true);
	        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
		                mp.reset();
		                mp.release();
					}
	        	});
	        	mp.start();
	        }
	        
        	// check every second to see if movie is downloaded
    		dwnloadCt = 0;
		    // The first check runs one second after the download starts. Each later one is posted
		    // again from inside run().
		    handler.postDelayed(new Runnable() {
		            public void run() {
		            	
		            	// FlagCancelled is set by an error or stall in the download, by
		            	// onCancelled, or by a failed unzip.
		            	if (downloadMovieDataTask.FlagCancelled) { // if movie download canceled
		            		
		            		if (downloadMovieDataTask != null) {
		  			            downloadMovieDataTask.cancel(true);
		  		            	downloadMovieDataTask = null;
		  		            }
		  		            
		            		movieDownloadCancelled();
		         
		            	} else if (is_downloaded == false & dwnloadCt < 120) { // if movie isn't finished downloading yet
	                 	
		            		// Keeps polling while the pack is not ready, for at most 120 polls,
		            		// about two minutes.
		            		dwnloadCt += 1;
		                	handler.postDelayed(this, 1000);
		                	
			            } else { // movie is finished downloading or timed out

			            	   // Reached when the pack is ready or the count has hit 120.
			            	   resetDownloadPopcorn();
			            	   
				                try {
					                // resetDownloadPopcorn has just stopped and released mp, so
					                // these calls can raise the IllegalStateException that
					                // MediaPlayer throws after release; the catch logs it.
					                if (appMuted == false) {
					                	if (mp != null) {
					        	        	mp.setLooping(false);
					        	        	mp.stop();
					        	        	mp.release();								                		
					                	}
				                	}
				                } catch (IllegalStateException e) {
				                	e.printStackTrace();
				                } catch (NullPointerException e2) {
				                	e2.printStackTrace();
				                }	        
		                
				            // Below 120 polls, reaching this branch means is_downloaded was set.
				            if( dwnloadCt < 120) {
				    			if (is_downloaded == true) {
					                actualStart(pActToPlay);				            		
					            	
				    			} else {
				    				Log.d("PT", "startActPlay not downloaded");
				    			}
				            } else {
				            	//movie never finished downloading
				            	// Log error
				            	Log.d("PT", "startActPlay never finished downloading");
				            	
				            	// stop the download and tell the user to try again
			  		            if (downloadMovieDataTask != null) {
			  		            	// On timeout the task is cancelled, and OK rebuilds the screen
			  		            	// so the act can be tapped again.
			  		            	downloadMovieDataTask.cancel(true);
			  		            	downloadMovieDataTask = null;
			  		            }
				            	  String msg = "Sorry, we had a problem communicating with our servers to get the trivia data.\n Make sure you have internet access and try again.";
				            	            
				                
				            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
				            	alertDialogBuilder.setTitle("Could not connect to servers!!").setMessage(msg).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
    		                        	selectedMovie(currentMovie);
                                    }
                            });
		                
                        	// create alert dialog
                        	AlertDialog alertDialog = alertDialogBuilder.create();
                        	// show it
                        	alertDialog.show();				
				            }
							
				            
					               
		            	}
		            }
		   }, 1000);                    		
		        	
		} else {
			actualStart(pActToPlay);
		}
	}
	
	
	/**
	 * Applies the bonus rules, saves the user, launches GamesMovieMasterMain for a result and
	 * stops any sound still playing.
	 */
	private void actualStart(int pActToPlay) {
		// The screen may have been left while the pack downloaded; no game starts then.
		if (!isAdded()) return;
		
		Log.v("PT", "STARTING GAMEPLAY, PASSING OFF CONTROLL TO MOVIEMASTERMAIN: " + CPLibrary.screenUp);
		
		if (this.wasMoviePicked) { this.activeBonus = 0; }
		
		// With a bonus of 1 or 2, the first movie played records itself in bonusMovie. Starting a
		// different movie later clears the bonus. For example, bonus 2 played on movie A sets
		// bonusMovie to A; A again keeps bonus 2, while movie B sets it to 0.
		if(this.activeBonus == 1 | this.activeBonus == 2) {
			if(this.hasPlayedBonus) {
				if(!bonusMovie.equals(currentMovie.getId())) {
					activeBonus = 0;
					hasPlayedBonus = false;
				}
			} else {
				hasPlayedBonus = true;
				bonusMovie = currentMovie.getId();
			}
		}
		
		// Saved before the hand-off so the bonus fields and current data are on disk when the game
		// screen loads them.
		userData.saveData();
		
		Intent intent = new Intent(CPLibrary.contxt, GamesMovieMasterMain.class);
        intent.putExtra("movie", currentMovie);     
        intent.putExtra("act", pActToPlay);        
	    intent.putExtra("userName", userName);
	    intent.putExtra("wasPicked", wasMoviePicked);
	    intent.putExtra("activeBonus", activeBonus);
	    intent.putExtra("gameType", "SPG"); 
	    intent.putExtra("robot", false); 
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
	    // The result returns to onActivityResult under RC_MOVIEMASTERGAMES.
	    startActivityForResult(intent,RC_MOVIEMASTERGAMES);
		preparingToPlayAct = false;
		try {
            if (mp != null) { 
	        	mp.stop();
	        	mp.release(); 
            }
		} catch (IllegalStateException e) {
	    	e.printStackTrace();
		} catch (NullPointerException e2) {
	    	e2.printStackTrace();
		}					
	}
	
	/**
	 * Hides the dialog and animation after 1.5 seconds through a local Handler, but stops the
	 * sound immediately. Both the view and the dialog may be gone by the time the delayed part
	 * runs, hence the checks.
	 */
	private void resetDownloadPopcorn() {
		// hide progress dialog and popcorn animation shortly after
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (view != null) {
					view.findViewById(R.id.iv_DownloadPopcorn).setVisibility(View.GONE);
				}
			}
		}, 1500);
		
		// stop popcorn sound
		try {
            if (mp != null) { 
	        	mp.stop();
	        	mp.release(); 
            }
		} catch (IllegalStateException e) {
	    	e.printStackTrace();
		} catch (NullPointerException e2) {
	    	e2.printStackTrace();
		}
	}
	
	/**
	 * Downloads sURL into movies/datapack.zip on a background thread and reports 0–80 percent. It
	 * returns "success", "cancelled" if FlagCancelled was set, or "error" on any exception.
	 */
	private class MovieDataRequest extends AsyncTask<Void, String, String> {
        public String sURL;
        /**
         * Written by the fragment, by the stall check and by onCancelled. Read by the read loop,
         * onPostExecute and the poll in startActPlay.
         */
        boolean FlagCancelled = false;
        long lastUpdatedProgressTime = 0;
        int prevProgress;
        
        @Override
        protected String doInBackground(final Void... arg0) {
        		
        	try {
	            URL url = new URL(sURL);
	            URLConnection conection = url.openConnection();
	            conection.connect();
	
	            int lenghtOfFile = conection.getContentLength();
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	            String filepath = CPLibrary.contxt.getFilesDir() + "/movies/datapack.zip";
	            OutputStream output = new FileOutputStream(filepath);
	                byte data[] = new byte[1024];
	
	                long total = 0;
	                int count;
	                while ((count = input.read(data)) != -1) {
	                    total += count;                        
	                    // download counts for the first 80 percent
	                    publishProgress(""+(int)((total*80)/lenghtOfFile));
	
	                    // The check runs before writing, so the chunk read on that pass is
	                    // dropped. Breaking still closes the streams and returns "cancelled".
	                    if (isCancelled() || FlagCancelled) { break; }
	                    output.write(data, 0, count);
	                }
	
	                is_downloading = false;
	                output.flush();
	                output.close();
	                input.close();
        	} catch(Exception e) {
        		Log.e("Error Here: ", e.getMessage() + " " + e.getCause());
        		is_downloading = false;
        		FlagCancelled = true;
        		return "error";
        	}
        	
        	return FlagCancelled == true ? "cancelled" : "success" ;
        }

        /**
         * Runs on the UI thread and is driven by publishProgress, so a stall is only noticed when
         * a chunk arrives without raising the percent. A stream that blocks completely publishes
         * nothing and is left to the poll's 120-second limit.
         */
        @Override
        protected void onProgressUpdate(final String... progress) {
        	
        	if (lastUpdatedProgressTime == 0) { lastUpdatedProgressTime = System.currentTimeMillis(); }
        	
        	if (mProgressDialog != null && mProgressDialog.isShowing()) {
        		int _Prog = Integer.parseInt(progress[0]);        		
        		mProgressDialog.setProgress(_Prog);
        		
        		// if download freezes, wait 24 seconds for the next update otherwise call it done
        		if(_Prog > prevProgress) {
        			lastUpdatedProgressTime = System.currentTimeMillis();
        			prevProgress = _Prog;
        		} else if (_Prog == prevProgress && (System.currentTimeMillis() - lastUpdatedProgressTime > 24000)) {
        			//download has stopped, no update in over 24 seconds.  Call it
        			Log.d("PT", "24 seconds no progress");
        			FlagCancelled = true;
        		}
        	}
        }
        
        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so no error dialog
         * appears for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        	FlagCancelled = true;
        }
        
        @Override
        protected void onPostExecute(final String result) {

        	is_downloading = false;
        	// A run that finished reading but was flagged during it still counts as a failure.
        	if (result.equals("success") && !FlagCancelled) {
        		
                processDataPack();
        	} else {
        		downloadError();
        	}
        }
	}
	
	
	/**
	 * Extracts datapack.zip into the movies folder, using each entry's name as a relative path,
	 * and reports progress from 80 to 100. It returns "success" or "error".
	 */
	private class UnzipRequest extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(final Void... arg0) {
        	String path = CPLibrary.contxt.getFilesDir() + "/movies/";
        	String zipname = "datapack.zip";

        	int BUFFER_SIZE = 1024;
        	int numberOfEntries = 0;
        	           
        	try{
        	    // The ZipFile is opened only to count entries for progress. If that fails,
        	    // numberOfEntries stays 0.
        	    ZipFile zipFile = new ZipFile(path + zipname);
        	    numberOfEntries = zipFile.size();
        	}catch(IOException ioe){
        	    System.out.println("Error opening zip file"+ioe);
        	}
        	
        	try { 
        	    InputStream is = new FileInputStream(path + zipname);
        	    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        	    ZipEntry ze;
        	    byte[] buffer = new byte[BUFFER_SIZE];
        	    int filecount = 0;
        	    int count; 
        	    // The separator is appended so a sibling folder whose name merely starts with
        	    // "movies" does not pass the prefix test.
        	    String basePath = new File(path).getCanonicalPath() + File.separator;
        	    while( (ze = zis.getNextEntry()) != null ) {
        	        String filename = ze.getName();

        	        // skip entries that would land outside the movies folder
        	        if (!new File(path + filename).getCanonicalPath().startsWith(basePath)) {
        	            continue;
        	        }

        	        if (ze.isDirectory()) {
        	           File fmd = new File(path + filename);
        	           fmd.mkdirs();
                       continue;
        	        }

        	        // FileOutputStream needs the parent folder to exist already, either from
        	        // downloadMovie or from an earlier directory entry in the zip.
        	        FileOutputStream fout = new FileOutputStream(path + filename);

        	        while ( (count = zis.read(buffer)) != -1 ) {
        	        	fout.write(buffer, 0, count);             
        	        }

                    fout.close();                                
        	        zis.closeEntry();
        	        filecount+=1;
        	        
                    // unzipping covers the last 20 percent
                    publishProgress(""+(int)( 100.0 - (1.0 - ( (double)filecount / (double)numberOfEntries)) * 20 ));
        	    }
        	    zis.close();
        	    return "success";
        	}
        	catch(IOException e) {
        	    e.printStackTrace();
        	    return "error";
        	}        	
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
        	if (mProgressDialog != null && mProgressDialog.isShowing()) {
        		
        		int _Prog = Integer.parseInt(progress[0]); 
        		mProgressDialog.setProgress(_Prog);
        	}
        }
        
        @Override
        protected void onPostExecute(final String result) {
        	// Only a full "success" marks the pack ready. An I/O error during extraction ends in
        	// downloadError.
        	if (result.equals("success")) {
                processDataPackDone();
        	} else {
                // Ends the one-second check in startActPlay, as a failed download does.
                if (downloadMovieDataTask != null) downloadMovieDataTask.FlagCancelled = true;
                downloadError();
        	}
        }
	}
	
	
/**
 * Builds one list row per act map made by selectedMovie. Resource -1 is passed because getView
 * inflates its own row layout.
 */
private class PlayActsAdapter extends ArrayAdapter<HashMap<String, String>> {
	Context context;
    List<HashMap<String, String>> data;

    public PlayActsAdapter(final Context pContext, final boolean isPortrait, final List<HashMap<String, String>> pData) {	            
            super(pContext, -1, pData);
            this.context = pContext;
            this.data = pData;
	}

    /**
     * Inflates a new row on every call and picks one of three looks: played with a score above 0
     * (blue), next to play (white and clickable), or neither (dark gray). A played act with a
     * score of 0 has nextToPlay "0" and so looks like an unplayed gray row.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.spg_playacts_item, parent, false);
			
        // 3. Get information for this row
			
        HashMap<String, String> thisAct = data.get(position);
			
        final int score = Integer.parseInt(thisAct.get("score"));
        final boolean isNext;
        if (thisAct.get("nextToPlay").equals("0") ) {
        	isNext = false;
        } else {
        	isNext = true;
        }
        final int image = Integer.parseInt(thisAct.get("image"));
        // Only series rows have a title, and only the series branches read it.
        String title = thisAct.get("title");
        
        final TextView _score = (TextView) rowView.findViewById(R.id.tv_SPG_PlayActs_ActScore);
        final ImageView _image = (ImageView) rowView.findViewById(R.id.iv_SPG_PlayActs_ActImage);
        final TextView _episode = (TextView) rowView.findViewById(R.id.tv_SPG_PlayAct_EpisodeImage);
        
		// 4. Set the image and texts for this row
        _image.setImageResource(image);

        // The episode number label is only shown for a series.
        if (!currentMovie.series) { 
        	_episode.setVisibility(View.INVISIBLE);
        } else {
        	_episode.setVisibility(View.VISIBLE);
        }
        
        String tstring = "";
        if (score > 0) {
        	_score.setTextColor(getResources().getColor(R.color.CPblue)); 
        	_episode.setTextColor(getResources().getColor(R.color.CPblue));
        	if (currentMovie.series) {
        		tstring += title + "\nYour Score: " + score + " points";
        		_score.setText(tstring); 
        		_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        		_episode.setText(Integer.toString(position + 1));
        	} else {
        		tstring += "Your Score: " + score + " points";
        		_score.setText(tstring); 
        		_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        	}
        } else if (isNext) {
        	if (currentMovie.series) {
        		tstring += title + "\nPlay Episode";
        		_score.setText(tstring); 
        		_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        		_episode.setText(Integer.toString(position + 1));
        	} else {
	        	tstring += "Play Act " + Integer.toString(position + 1);
	    		_score.setText(tstring); 
	    		_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        	}
        	// Only the next-to-play row is clickable. The listener removes itself on the first tap
        	// so a double tap cannot start two downloads, and the next selectedMovie rebuild
        	// restores it.
        	rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.setOnClickListener(null);
					startActPlay(position + 1);
				}
			});
        	_score.setTextColor(getResources().getColor(R.color.white));
        } else {
        	if (currentMovie.series) {
        		tstring += title;
        		_score.setText(tstring); 
        		_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        		_episode.setText(Integer.toString(position + 1));
        	} else {
	    		_score.setText("Act " + Integer.toString(position + 1));
        	}
        	_score.setTextColor(Color.DKGRAY);
        	_episode.setTextColor(Color.DKGRAY);
        }
        return rowView;
    }
}	


	/**
	 * When the game screen returns, the user's data is loaded again because the game changed the
	 * saved scores, and the rows are rebuilt from it.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
	                            final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.v("PT", "ON ACTIVITY RESULT IN FRAGMENT....");
	    
	    // refresh the acts list after game is done
	    if (requestCode == RC_MOVIEMASTERGAMES) {

	        userData = UserData.getUserData(userName);
	    	selectedMovie(currentMovie);
	    	CPLibrary.screenUp = "SPPA";
		    
	        Log.v("PT", "I JUST SET THE SCREENUP TO " + CPLibrary.screenUp);
	        
        }
	}	

	//show progress dialog
	protected void showProgressDialogLinear(final String msg, final boolean pAtBottom, final int pMaxValue) {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(CPLibrary.contxt);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (pMaxValue > 0) {
	            mProgressDialog.setMax(pMaxValue);
	            mProgressDialog.setProgressNumberFormat(null);
	            mProgressDialog.setIndeterminate(false);	
		    } else {
		    	mProgressDialog.setIndeterminate(true);
		    }
			
		} else {
			mProgressDialog = new ProgressDialog(CPLibrary.contxt);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (mProgressDialog.isShowing() == true) {
				mProgressDialog.dismiss();
			}
			if (pMaxValue > 0) {
	            mProgressDialog.setMax(pMaxValue);
	            mProgressDialog.setProgressNumberFormat(null);
	            mProgressDialog.setIndeterminate(false);	
		    } else { 
		    	mProgressDialog.setIndeterminate(false);
		    }
		}

		mProgressDialog.setCancelable(false);	
		
        Window window = mProgressDialog.getWindow();	
		if (pAtBottom == true) {
            // When pAtBottom is set, the dialog sits at the bottom and is raised by 60 dp.
            window.setGravity(Gravity.BOTTOM);			
		}
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();        
        display.getMetrics(outMetrics);
        
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Sizes are dp converted by the screen density. At a density of 3.0 the window is 780 ×
        // 360 px, and the bottom offset is 180 px.
        window.setLayout((int) (260 * outMetrics.density), (int) (120 * outMetrics.density));
        
		if (pAtBottom == true) {
	        WindowManager.LayoutParams params = window.getAttributes();
	        params.y = (int) (60 * outMetrics.density); 
	        window.setAttributes(params);			
		}
		
    	mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
    	// setCancelable(false) already blocks back-press cancelling; this listener has no effect.
    	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	           @Override
	           public void onCancel(final DialogInterface dialog) {
	        	   // do nothing
	           }
	        });  
    	
        mProgressDialog.show();
	}
	
	/**
	 * Tells the host whether a download or game launch is under way.
	 */
	public boolean isPreparingToPlayAct() {
	    return this.preparingToPlayAct;
	}			
	
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Delayed runnables and the cancel path check view for null, so they skip view work after
	    // this.
	    view = null;
	}		
	
	@Override
	public void onPause() {
	    super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    // Progress updates arriving after this find no dialog and are skipped. The next download
    // creates a new one.
    mProgressDialog = null;			
	}
	
	
}
