/*
 * Settings screen fragment. It loads UserData by the "userName" argument and wires rows that open
 * external pages or the store listing. Some rows record a bonus entry in userData.bonusStatus.
 * unlockSharefinal saves that data locally, sends a "GI" sync to the server and closes the screen.
 * The sound switch stores the inverted setting "muteApp" and shows or hides a second switch for
 * "muteMusic". closeScreen asks the host activity, either MainActivity or MultiPlayer, to remove
 * the fragment. On creation the options panel slides in from the right.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.util.HashMap;

import org.json.JSONObject;

public class Share extends Fragment {
	
	View view;
	boolean muteMusic=false;
	UserData userData;
	String userName;
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	       view = inflater.inflate(R.layout.settings_screen, container,false);  
	       Bundle extras = this.getArguments();
			// Without arguments userData stays null, and the rate row and the third link row
			// dereference it, so arguments are required for those.
			if (extras != null) {
				 userName = extras.getString("userName"); 
				 userData = UserData.getUserData(userName);
			} 
		
	       view.findViewById(R.id.ll_Settings_RateUs).setOnClickListener(
	    		  new View.OnClickListener() {
	  				@Override
	  				public void onClick(View v) {
	  					
	  					unlockRateApp();
	  					
	  				}
	    		});
	       view.findViewById(R.id.ll_Settings_Customplay).setOnClickListener(
		    		  new View.OnClickListener() {
		  				@Override
		  				public void onClick(View v) {
		  					
		  					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.trivia-maker.example")));
		  					 closeScreen();
		  					
		  				}
		    		});
	       view.findViewById(R.id.ll_Settings_PopcornTrivia).setOnClickListener(
		    		  new View.OnClickListener() {
		  				@Override
		  				public void onClick(View v) {
		  					
		  					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.trivia-game.example")));
		  					closeScreen();
		  					
		  				}
		    		});
	       view.findViewById(R.id.ll_Settings_FilmAndFork).setOnClickListener(
		    		  new View.OnClickListener() {
		  				@Override
		  				public void onClick(View v) {
		  					
		  					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.food-film.example")));
		  					 closeScreen();
		  					 // Recorded only once; this path persists through CPLibrary.saveGifts
		  					 // rather than userData.saveData.
		  					 if (!userData.bonusStatus.containsKey("22")){
		  						 userData.bonusStatus.put("22", "0");
		  						 CPLibrary.saveGifts(userData);
		  					 }
		  					
		  				}
		    		});
	       
	       ((Switch) view.findViewById(R.id.sw_MuteApp)).setOnCheckedChangeListener(new
	    		   CompoundButton.OnCheckedChangeListener() {
	    		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		     
	    		     
	    		     // Stored inverted: a checked switch saves "0" and an unchecked one saves "1";
	    		     // the music switch is hidden while this one is checked.
	    		     CPLibrary.saveLocalData("muteApp",isChecked == true ? "0":"1");
	    		     showMusicSoundOption(isChecked);
	    		    }
	    		   });
	       
	       muteMusic = CPLibrary.getMusicSoundsPreference();
	       boolean _mute = CPLibrary.getGameSoundsPreference();
	       // The listener is already attached, so when setChecked changes the state it also fires,
	       // rewriting "muteApp" and updating the music switch.
	       if (!_mute)
	    	   ((Switch) view.findViewById(R.id.sw_MuteApp)).setChecked(true);
	       else {
	    	   ((Switch) view.findViewById(R.id.sw_MuteApp)).setChecked(false);
	    	   // Called directly because setChecked(false) on a switch that is already unchecked
	    	   // fires no callback, so the music switch would otherwise stay in its layout state.
	    	   showMusicSoundOption(false);
	       }
	 // animate the options view in from the right
		   LinearLayout llOptions = (LinearLayout) view.findViewById(R.id.ll_Share_Options);
		   LinearLayout.LayoutParams lp = 
				    (LinearLayout.LayoutParams)llOptions.getLayoutParams();
		   
		 // The options panel takes weight 2.0 in portrait and 0.75 in landscape, so it is
		 // relatively wider in portrait.
		 if (CPLibrary.isPortrait())
		    lp.weight = 2.0f;
		 else
			lp.weight = 0.75f; 
		   llOptions.setLayoutParams(lp);
        
		   // A zero-duration move puts the panel 1000 px to the right first; the second animation
		   // then slides it back to 0 over 400 ms after a 50 ms delay.
		   llOptions
			.animate()
			.translationX(1000)
			.setDuration(0).start();

		llOptions
				.animate().translationX(0).setStartDelay(50).setDuration(400)
				.start();
		 
	    return view;
		   
	    }
	
	private void unlockRateApp() {
		
		 
		   // Entry "0" is added only when absent, so an earlier value is kept; saving before
		   // launching the store keeps the entry even if the launch fails.
		   if (! userData.bonusStatus.containsKey("0") )
		   userData.bonusStatus.put("0", "0");
		   
		   
		   userData.saveData();
		    
		    Uri uri = Uri.parse(
		    	     "market://details?id=com.ixvimex.popcorntrivia");
		    	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    	    
		    	    // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK
		    	    // lets it open in its own task.
		    	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
		    	                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    	    
		    	        try {
		    	            startActivity(goToMarket);
		    	        } catch (ActivityNotFoundException e) {
		    	            // Used when no app handles the market scheme; this web fallback is not
		    	            // guarded, so it throws if no browser exists either.
		    	            startActivity(new Intent(Intent.ACTION_VIEW,
		    	                    Uri.parse("http://play.google.com/store/apps/details?id=com.ixvimex.popcorntrivia")));
		    	        }
		    if (! userData.bonusStatus.containsKey("0") )
		                 userData.bonusStatus.put("0", "0");
		    unlockSharefinal();
		    
	}
	
	/**
	 * Each share variant records its own bonus key only if absent, then runs the common save, sync
	 * and close steps.
	 */
	protected void unlockShareFacebookPost() {
		 if (! userData.bonusStatus.containsKey("1") )
			    userData.bonusStatus.put("1", "0");
		 unlockSharefinal();
	}

	
	protected void unlockShareTwitterPost() {
		 if (! userData.bonusStatus.containsKey("2") )
			    userData.bonusStatus.put("2", "0");
		 unlockSharefinal();
	}

	
	protected void unlockShareInstagramPost() {
		 if (! userData.bonusStatus.containsKey("3") )
			    userData.bonusStatus.put("3", "0");
		 unlockSharefinal();
	}

	
	protected void unlockSharefinal() {
		
		 userData.saveData();
		  // The sync map from saveSyncDataV2("GI") is sent without the "mybodyparts" entry.
		  HashMap<String, String> params = userData.saveSyncDataV2("GI");
           params.remove("mybodyparts");
           // send the data to the server without waiting on the response
			CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall(
					"https://api.trivia-app.example/v2/index-tv.php",
					new CPLibrary.GeneratePostCall.TaskListener() {

						@Override
						public void onFinished(String result) {
						
							
							try {
								// The reply is parsed as JSON directly; "success" needs no action,
								// and parse errors are only printed.
								JSONObject resultJSON = new JSONObject(result);
								String resultStatus = resultJSON
										.getString("status");
									
									
								if (resultStatus.equals("success")) {
									

								} else if (resultStatus.equals("fail")) {

									String msg = resultJSON.getString("error");
								

									// Built on CPLibrary.contxt rather than on this fragment's
									// activity, because closeScreen runs right after the request
									// is sent.
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											CPLibrary.contxt);
									alertDialogBuilder
											.setTitle("PopcornTrivia")
											.setMessage(msg)
											.setCancelable(false)
											.setNegativeButton(
													"OK... :(",
													null);
									AlertDialog alertDialog = alertDialogBuilder
											.create();
									// show the message dialog
									alertDialog.show();

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			CPLibrary.goThroughCentralExecutor(saveUserData,params);
			// The request is already queued, so the screen closes without waiting for the reply.
			onResume();
		 closeScreen();
	}
	
	/**
	 * Any host that is not MainActivity is cast to MultiPlayer, so another host type would throw
	 * ClassCastException.
	 */
	protected void closeScreen() {
		 // if coming from main activity
		   if (getActivity().getClass().getSimpleName().equals("MainActivity"))
		     ((MainActivity) getActivity()).closeShareScreen();
		   else
			   ((MultiPlayer) getActivity()).closeShareScreen();
		   
	}
	
	private void showMusicSoundOption(boolean pIsChecked) {
		/* set switcher for sound and music */
		Switch _switch = (Switch) view.findViewById(R.id.sw_musicSound);


		// Checked means the sound switch is on; the music switch is then hidden but keeps its
		// stored setting.
		if (pIsChecked) {

			_switch.setVisibility(View.INVISIBLE);
		} else {
			// show sound and music on switch

			_switch.setVisibility(View.VISIBLE);
			// Shown checked when music is not muted, so the switch shows "on" while muteMusic is
			// false.
			_switch.setChecked(!muteMusic);

			// Set the change listener

			_switch.setOnCheckedChangeListener(new
					CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {

							// Same inversion as "muteApp": checked stores "0", and muteMusic
							// becomes the opposite of isChecked.
							CPLibrary.saveLocalData("muteMusic",isChecked ? "0":"1");
						    muteMusic = (isChecked == true ? false : true);

						}
					});
		}
	}
}
