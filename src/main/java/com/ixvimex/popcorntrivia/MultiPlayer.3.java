package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayer extends Activity {
	MediaPlayer mPlayer;

	ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
	public void addToFavorites (String opUID) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("request","userFavoritesAdd");
		params.put("uid", Integer.toString(userData.uidV2));
		params.put("faveid", opUID);
		CPLibrary.GeneratePostCall mw = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
            	// The server result is only logged.
            	Log.v("PT", "FAVE UPDATE DONE " + result);
            						}
        });				 
		if (CPLibrary.threadPoolExecutor != null) {
		    mw.executeOnExecutor(threadPoolExecutor, params);
		} else {
		    mw.execute(params);
		}
	}		
	

    private void animateAddingPopcorns (int pPops) {
    }
    private void playAddingPopcorns() {
    }
	private void stopPlayingPop () {
		if (mp_Pops != null) {
			// Stop and release errors are swallowed.
			try {
				mp_Pops.stop();
				mp_Pops.release();
			} catch (Exception e) {
				
			}
		}		
	}    
	/**
	 * Fills the wheels and resets the result fields before the player can spin.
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
		// A robot game has no rematch, so its spacer is hidden too.
		if (isRobot) {
			findViewById(R.id.iv_MPG_Prize_Rematch).setVisibility(View.GONE);
			findViewById(R.id.iv_MPG_Prize_Rematch_Space).setVisibility(View.GONE);
		} else {
			findViewById(R.id.iv_MPG_Prize_Rematch).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_MPG_Prize_Rematch_Space).setVisibility(View.VISIBLE);
		}
		setSpinnerData(false);	
	}		
	private void closePrizeScreen() {
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
		// Empties the wheel lists; setSpinnerData refills them before the next spin.
		prizes1.clear();
		prizes2.clear();
		prizes3.clear();	
		images.clear();
		findViewById(R.id.rl_MPG_prizeWheel).setVisibility(View.INVISIBLE);
		findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
	}
	List<Integer> prizes1 = new ArrayList<Integer>();
	List<Integer> prizes2 = new ArrayList<Integer>();
	List<Integer> prizes3 = new ArrayList<Integer>();
  	List<Integer> prizes = new ArrayList<Integer>();
  	List<Integer> images = new ArrayList<Integer>();
  	
	/**
	 * Images follow a fixed order of values, and only values present in prizes are added.
	 */
	public void setSpinnerData (boolean pDownloadBoxart) {
		prizes1.clear();
		prizes2.clear();
		prizes3.clear();	
		images.clear();
		
		if (prizes.contains(25)) 	{images.add(R.drawable.popcorn_spin_25);}
		if (prizes.contains(50)) 	{images.add(R.drawable.popcorn_spin_50);}
		if (prizes.contains(75)) 	{images.add(R.drawable.popcorn_spin_75);}
		if (prizes.contains(100)) 	{images.add(R.drawable.popcorn_spin_100);}
		if (prizes.contains(250)) 	{images.add(R.drawable.popcorn_spin_250);}
		if (prizes.contains(500)) 	{images.add(R.drawable.popcorn_spin_500);}
    
		// Scatter 120 random prize tiles over the three wheels at random positions.
		for (int ct = 0; ct < 120; ct++) {
			// nextFloat() is in [0,1), so this yields 1, 2 or 3 and picks one of the three wheels.
			int _wheel = (int) (1 + new Random().nextFloat() * 3);
			// Indexes images by the size of prizes, so prizes must hold at least one of the six
			// values handled above or images.get fails.
			int _which = (int) (new Random().nextFloat() * prizes.size());
			if (_wheel == 1) {
				// Inserting at a random index below the current size shuffles the wheel as it
				// fills; an empty list gives index 0.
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
		
		
		// Each wheel shows only its first four tiles, so every wheel list must hold at least four
		// entries here.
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
		
    	// Removes any click handler on each wheel's third tile so the new layout starts with none.
    	findViewById(R.id.irl3).setOnClickListener(null);				
    	findViewById(R.id.w2iv3).setOnClickListener(null);	
    	findViewById(R.id.w3iv3).setOnClickListener(null);
	}
	/**
	 * Views go in order: four tiles, then the highlight last. Any value other than 1 to 3 returns
	 * null.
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
				// Each wheel gets its own time index (1.2, 1.0, 0.9) so the three wheels spin at
				// different speeds.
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
	private MediaPlayer mp = null;
	public void startSpinning (View pview) {
		findViewById(R.id.ll_MPG_Prize_Buttons).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_MPG_Prize_SpinBtn).setVisibility(View.INVISIBLE);
		// Ignores taps while any wheel is still turning; areSpinning counts down in
		// finishedSpinning.
		if (areSpinning <= 0) {
			// Clears the totals here because finishedSpinning adds to them per wheel.
			bonus = 0;
			popswon = 0;
			keepSpinning = true;
			if (!appMuted) {
				// Creating and starting the player runs off the UI thread; errors are only
				// printed.
				Thread t = new Thread() {
			          public void run() {
			            try {
			            	mp = MediaPlayer.create(getApplicationContext(), R.raw.projector);  
			    			mp.setLooping(false);
			    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Releases the player once the clip ends.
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
			// SpinIt reads these static fields, so they must be set before any wheel thread
			// starts.
			SpinIt.contxt = this;
			SpinIt.picasso = this.picasso;
			// Rebuilds the wheel lists before newSpin hands them to SpinIt.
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
	    	
	    	// Three wheels were started, so finishedSpinning must be called three times before
	    	// results show.
	    	areSpinning = 3;
		}
	}

		
	boolean keepSpinning;
    float timeIndex1 = 1.2f;
    float timeIndex2 = 1.0f;
    float timeIndex3 = 0.9f;
	Thread spinning1;
	Thread spinning2;
	Thread spinning3;

	int areSpinning;
	int runs = 0;
	int bonus1 = 0;
	int bonus2 = 0;
	int bonus3 = 0;
	int bonus = 0;
	int popswon = 0;
	int activeBonus;
	
	public void finishedSpinning (String pBoxart) {
		areSpinning--;
		ImageView bonusImage = (ImageView) findViewById(R.id.iv_mpg_PrizeBonusImg);
		if ("BONUS".equals(pBoxart))  {
			bonus++;
		} else {
			// pBoxart is either "BONUS" or a drawable id written as a decimal string; any other
			// text makes parseInt throw.
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_25) { popswon += 25; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_50) { popswon += 50; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_75) { popswon += 75; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_100) { popswon += 100; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_250) { popswon += 250; }
			if (Integer.parseInt(pBoxart) == R.drawable.popcorn_spin_500) { popswon += 500; }
		}		
		// Only the call that brings the counter to zero, the last wheel to stop, shows and settles
		// the results.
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
			// One bonus tile doubles the other wheels' pops, e.g. 75 + 100 = 175 becomes 350.
			if (bonus == 1) {
				bonus1++;
				popswon = popswon*2;
				bonusImage.setImageResource(R.drawable.bonus_2x_mpspin);
				bonusImage.setVisibility(View.VISIBLE);
			}
			// With two bonus tiles only one wheel adds pops, e.g. 100 becomes 500.
			if (bonus == 2) {
				bonus2++;
				popswon = popswon * 5;
				bonusImage.setImageResource(R.drawable.bonus_5x_mpspin);
				bonusImage.setVisibility(View.VISIBLE);
			}
			// Three bonus tiles replace any pops with a flat 5000.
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
			// Kept after bonus is reset just below, which the next spin relies on.
			activeBonus = bonus;
			((TextView)findViewById(R.id.tv_MPG_Prize_STValue)).setText(NumberFormat.getInstance().format(popswon));
			bonus = 0;
			runs++;
			// Worn avatar parts add a percentage bonus on top of the spin result.
			double avatarBonusExist = 0;
			int avatarPops = 0;
			// Eight avatar slots; a value of 0 means the slot is empty and adds nothing.
			for (int ct = 0; ct < 8; ct++) {
				if (userData.currentAvatar[ct] > 0) {
					avatarBonusExist += AvatarPart.getPartPlacementFromId(userData.currentAvatar[ct], avatarParts).bonus;
				}
			}
			if (avatarBonusExist > 0) {
				// Part bonuses are percentages summed over the slots and rounded up, e.g. 350 pops
				// at 15% gives 52.5, shown as 53.
				avatarPops = (int) Math.ceil(popswon * avatarBonusExist / 100);
				((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText(NumberFormat.getInstance().format(avatarPops));
			} else {
				((TextView)findViewById(R.id.tv_MPG_Prize_AVValue)).setText("0");
			}
			int totPops = popswon + avatarPops;
			((TextView)findViewById(R.id.tv_MPG_Prize_PopsTotal)).setText("Total: " + NumberFormat.getInstance().format(totPops));
		    playBonusCollectedSound();
		    // Counts at most five wins; gift "5" is added only once, when the count first reaches
		    // five and the gift is absent.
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
					try {
						JSONObject opponent = currentGame.getJSONObject("opponent");
						setupStartScreen(opponent.getString("name"), currentGame.getInt("op_uid"), currentGame.getInt("categoryid"), 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			});
			// Runs last so the stored total already includes the spin, bonus and avatar pops.
			saveGameViewed(totPops);
		}
	}
	private void saveGameViewed (int pPopsWon) {
		try {
			// Both scores must be non-empty for the game to count as completed; the
			// non-short-circuit & evaluates both reads, and a missing key throws JSONException.
			boolean isCompleted = ((currentGame.get("op_score").toString().length() > 0) & (currentGame.get("my_score").toString().length() > 0) );
			if (isCompleted) {
				// A loss changes no counter; only wins and draws are tallied.
				if (Integer.parseInt(currentGame.get("op_score").toString()) > Integer.parseInt(currentGame.get("my_score").toString())) {
				} else if (Integer.parseInt(currentGame.get("op_score").toString()) < Integer.parseInt(currentGame.get("my_score").toString())) {
					userData.mp_Wins++;
				} else if (Integer.parseInt(currentGame.get("op_score").toString()) == Integer.parseInt(currentGame.get("my_score").toString())) {
					userData.mp_Draws++;
				}
			}
			// Points, popcorn and games played are added whether or not the game is completed.
			userData.mp_Points += currentGame.getInt("my_score");
			userData.popcorn += pPopsWon;
			userData.mp_Games++;
			
			HashMap<String,String> post = new HashMap<String,String>();
			// The sync payload comes from userData; the fresh map created above is replaced.
			post = userData.saveSyncDataV2("VG"); 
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
							// Local data is saved only after the server reports success; "fail"
							// shows the server's message instead.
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
	private void playBonusCollectedSound() {
		if (!appMuted) {
			// The player is released once the clip ends.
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
	private void saveGifts () {
		// Saves locally before syncing, so the gift survives even if the request fails.
		userData.saveData(); 
		HashMap<String,String> params = userData.saveSyncDataV2("GI");
		// Body parts are left out of this gift sync.
		params.remove("mybodyparts");
		CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
					JSONObject resultJSON;
					try {
						resultJSON = new JSONObject(result);
						String resultStatus = resultJSON.getString("status"); 
						if (resultStatus.equals("success")) {
							// Pending gifts refresh only on success.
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
	private void loadMultiPlayerData (String pGame) {
    	// A non-numeric id makes parseInt throw; zero or negative ids request nothing.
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
   	public Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
   			TimeUnit.SECONDS, workQueue);
	MediaPlayer mp_Pops;
	boolean appMuted = false;
    UserData userData;
    
    private Picasso picasso;

    JSONObject currentGame;

}
