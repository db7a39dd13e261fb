package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shoppingFragment extends Fragment {
	View view;
	JSONObject sponsored;
	
	UserData userData = null;
	Context localContext;
	
	String screenUp = "MN";
	PremiumContentAdapter premiumContentAdapter;
	shoppingFragment.sortOption currentPickMovieSort = sortOption.Latest;
	VideoView ranksAvatarVideo = null;
	String marqueeText = "";
	boolean timerRunning = false;
	
	enum sortOption {Az, VoteCount, Latest;
				
	    /**
	     * Unknown, misspelled or null names make valueOf throw. All of them fall back to Az.
	     * Matching is case-sensitive.
	     */
	    public static shoppingFragment.sortOption toMyEnum(String myEnumString) {
	    	shoppingFragment.sortOption retVal;
	        try { 
	            retVal = valueOf(myEnumString); 
	        } catch(Exception ex) { 
	            // For error cases
	        	retVal = Az;
	        } 
	        return retVal;
	    }
	};	
	
	/**
	 * Buys a movie with popcorn, then syncs user data to the server. The screen is refreshed only
	 * on "success".
	 */
	private void buyMovie(Movies pMovieToBuy) {		
		     
		// Optimistic update: the movie is owned and its price deducted before the server confirms.
		// The "fail" branch below undoes both.
		userData.myMovies.add(Integer.parseInt(pMovieToBuy.id));
		userData.updatePopcorn(-pMovieToBuy.price);
		HashMap<String, String> params = userData.saveSyncDataV2("PC");
		
		CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.app-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
						
			public void onFinished(String result) {
				try {
					JSONObject resultJSON = new JSONObject(result);
					String resultStatus = resultJSON.getString("status");
					if (resultStatus.equals("success")) {
						
						premiumContentAdapter.notifyDataSetChanged();
						((TextView)view.findViewById(R.id.tv_Shopping_PC_availPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
						
						// Bonus "23" is granted only on the first successful purchase. After that
						// the key exists and this block is skipped.
						if (!userData.bonusStatus.containsKey("23")) {
							userData.bonusStatus.put("23", "0");
							CPLibrary.saveGifts(userData);
							updatePendingGiftsDisplay();
						}
						
					} else if (resultStatus.equals("fail")) {						
						// Undo the optimistic purchase with the same price and id. Any other
						// status, or an exception, leaves the local change in place.
						userData.updatePopcorn(pMovieToBuy.price);
						// Boxed so the id value is removed, not an entry at that position.
						userData.myMovies.remove(Integer.valueOf(Integer.parseInt(pMovieToBuy.id)));
						
						String msg = resultJSON.getString("error");
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
						alertDialogBuilder
							.setTitle("PopcornTrivia")
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton("OK... :(", null);
			 			AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
						alertDialog.show();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		// resetThreadPoolExecutor may still leave the executor null, so the check below falls back
		// to the default execute().
		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null) {
			saveUserData.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
		} else {
			saveUserData.execute(params);
		}
			
	}
	
	/**
	 * Opens the sponsor screen over the avatar screen, wires its three tabs and loads the vote
	 * data.
	 */
	public void goSponsorMovie(View v) {
		CPLibrary.screenUp = "SHSM";
		
		view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
    	view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);	
    	LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Attached directly to the content screen, so closeSponsorMovie's removeAllViews is what
    	// discards it.
    	inflater.inflate(R.layout.sponsor_movie, (ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen), true);
    	
    	String savedSortOption = CPLibrary.getLocalData("sponsorSortOption", true);
    	Log.v("PT","SPONSOR SORT DEFAULT: "+savedSortOption);
    	// The saved sort option is a stored enum name. Anything unrecognised becomes Az.
    	currentPickMovieSort = shoppingFragment.sortOption.toMyEnum(savedSortOption);
		    	
    	view.findViewById(R.id.btn_movievote_sponsor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoSponsor(v);
			}
    	});
    	view.findViewById(R.id.btn_movievote_vote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoVote(v);
			}
    	});
    	view.findViewById(R.id.btn_movievote_winners).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoWinners(v);
			}
    	});
    	
    	// The countdown starts only once this request succeeds.
    	fetchVoteData();
	}
	
	/**
	 * Acts as a back step: each call closes only the topmost visible overlay, in this priority
	 * order. The sponsor screen itself is torn down only when nothing is open. Reordering the
	 * branches changes which panel a back press closes.
	 */
	public void closeSponsorMovie() {
		LinearLayout v_vote_details = ((LinearLayout)view.findViewById(R.id.pickMovieDetailsLayout));
		LinearLayout v_pick_movie = ((LinearLayout)view.findViewById(R.id.pickMovieLayout));
		LinearLayout v_sponsor_winners = ((LinearLayout)view.findViewById(R.id.v_sponsor_winners));
		LinearLayout v_sponsor_sponsor = ((LinearLayout)view.findViewById(R.id.v_sponsor_sponsor));
		LinearLayout ll_SPG_Pick_SortOptions = ((LinearLayout)view.findViewById(R.id.ll_SPG_Pick_SortOptions));
		RelativeLayout ll_Ranks_ShowAvatar = ((RelativeLayout)view.findViewById(R.id.ll_Ranks_ShowAvatar));
		// The sort button lives in the activity layout, not in this fragment's view.
		TextView btn_movievote_sort = ((TextView)getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn));
		
		if (ll_Ranks_ShowAvatar.getVisibility() == View.VISIBLE) {
			if (ranksAvatarVideo != null && ranksAvatarVideo.isPlaying())
					ranksAvatarVideo.stopPlayback();
			
			ll_Ranks_ShowAvatar.setVisibility(View.GONE);
			ImageView iv_Ranks_SA_bkg = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_bkg));
			ImageView iv_Ranks_SA_body = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_body));
			ImageView iv_Ranks_SA_eyes = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_eyes));
			ImageView iv_Ranks_SA_face = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_face));
			ImageView iv_Ranks_SA_hat = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_hat));
			ImageView iv_Ranks_SA_left = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_left));
			ImageView iv_Ranks_SA_right = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_right));
			ImageView iv_Ranks_SA_weapons = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_weapons));

			iv_Ranks_SA_bkg.setImageBitmap(null);
			iv_Ranks_SA_body.setImageBitmap(null);
			iv_Ranks_SA_eyes.setImageBitmap(null);
			iv_Ranks_SA_face.setImageBitmap(null);
			iv_Ranks_SA_hat.setImageBitmap(null);
			iv_Ranks_SA_left.setImageBitmap(null);
			iv_Ranks_SA_right.setImageBitmap(null);
			iv_Ranks_SA_weapons.setImageBitmap(null);
			if (ranksAvatarVideo != null)
				ranksAvatarVideo.setVisibility(View.GONE);
		} else if (v_vote_details.getVisibility() == View.VISIBLE) {
			v_vote_details.setVisibility(View.GONE);
			btn_movievote_sort.setVisibility(View.VISIBLE);
			
			ImageView img_sponsor_vote_details_sponsor = ((ImageView)view.findViewById(R.id.img_sponsor_vote_details_sponsor));
			img_sponsor_vote_details_sponsor.setImageBitmap(null);
			
		} else if (ll_SPG_Pick_SortOptions.getVisibility() == View.VISIBLE) {
			ll_SPG_Pick_SortOptions.setVisibility(View.GONE);
			btn_movievote_sort.setText("Sort");
		} else if (v_pick_movie.getVisibility() == View.VISIBLE) {
			v_pick_movie.setVisibility(View.GONE);
			btn_movievote_sort.setVisibility(View.GONE);
		} else if (v_sponsor_winners.getVisibility() == View.VISIBLE) {
			v_sponsor_winners.setVisibility(View.GONE);
		} else if (v_sponsor_sponsor.getVisibility() == View.VISIBLE) {
			v_sponsor_sponsor.setVisibility(View.GONE);
			// Closing the search panel also dismisses the keyboard opened by sponsorGoSponsor.
			InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			// Final step: stop the video, empty the content screen filled by goSponsorMovie,
			// return screenUp to "SH" and refresh the popcorn total.
			Log.v("PT","LEAVING SPONSOR BUSINESS, DESTROY EVERYTHING!");
			if (ranksAvatarVideo != null) {
				ranksAvatarVideo.stopPlayback();
				ranksAvatarVideo = null;
			}
			
			btn_movievote_sort.setVisibility(View.GONE);
			view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.INVISIBLE);
			((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        	CPLibrary.screenUp = "SH";
			
			if (userData != null) {				
				((TextView)view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));				
			}
			stopTimer();
		}
	}

	private void fetchVoteData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "movieSponsor");
		params.put("uid", Integer.toString(userData.uidV2));
		 
		CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.app-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
				public void onFinished(String result) {
					try {
						sponsored = new JSONObject(result);
						
						// A missing or non-success status shows a dialog whose OK calls
						// closeSponsorMovie, which steps back one level.
						if (sponsored.has("status") && sponsored.get("status").equals("success")) {
							try {
								//SUCCESS, DATA RETURNED
								((RelativeLayout)view.findViewById(R.id.v_sponsor_loading)).setVisibility(View.GONE);
								if (sponsored.has("text")) {
									marqueeText = sponsored.getString("text");
								} else {
									marqueeText = "";
								}
								
								if (sponsored.has("endtime")) {
									// The server's "endtime" is the number of seconds remaining,
									// turned into an absolute clock time here. The 1000L keeps the
									// multiply in long, so large values don't overflow int. For
									// example, endtime 90 gives now + 90000 ms.
									endTime = System.currentTimeMillis() + sponsored.getInt("endtime")*1000L;
								} else {
									endTime = 0l;	
								}
								
								((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MarqueeText)).setText( marqueeText );
								
								startCountDownTimer();
							} catch (Exception z) {
								// View lookups fail here once the sponsor screen has been torn
								// down while the request was in flight.
								Log.v("PT","I GUESS USER LEFT....");
							}
						
						} else {
							//COULDN'T GET SPONSOR DATA
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder
								.setTitle("PopcornTrivia")
								.setMessage("Sorry, there was a problem retrieving data...")
								.setCancelable(false)
								.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										closeSponsorMovie();
									}
								  });
				 			AlertDialog alertDialog = alertDialogBuilder.create();
							// show it
							alertDialog.show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
							
				}
			});
		
		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null)
			updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
		else
			updateCheck.execute(params);
	}
	
	//COUNTDOWN CODE START
	long endTime = 0;
	/**
	 * Redraws the day, hour, minute and second counters from endTime.
	 */
	private void updateScreen() {
		
		// Whole seconds left until endTime. When endTime is 0 or already past, the value is zero
		// or negative and the else branch shows all zeros. For example, 93784 seconds gives 1 day,
		// 2 hours, 3 minutes and 4 seconds.
		int seconds = (int) ((endTime - System.currentTimeMillis()) / 1000);
		if (seconds > 0) {
		    int day = (int)TimeUnit.SECONDS.toDays(seconds);
		    // Each unit subtracts the larger units already counted. For 93784 seconds, toHours
		    // gives 26, minus 24 for the day, leaving 2.
		    long hours = TimeUnit.SECONDS.toHours(seconds) - (day*24);
		    long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
		    long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);
		    
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_DaysNumber)).setText(Integer.toString(day));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_HoursNumber)).setText(Long.toString(hours));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MinutesNumber)).setText(Long.toString(minute));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_SecondsNumber)).setText(Long.toString(second));
		} else {
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_DaysNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_HoursNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MinutesNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_SecondsNumber)).setText("0");
			
			//VOTE TIMER HAS FINISHED, RERUN fetchVoteData ONCE AS SOON AS WE GET HERE ONLY.
			if (timerRunning) {
				fetchVoteData();
			}
				
			stopTimer();
		}
	}

	//COUNTDOWN CODE END
	
	public void sponsorGoSponsor(View v) {
		((LinearLayout)view.findViewById(R.id.v_sponsor_sponsor)).setVisibility(View.VISIBLE);
		
		EditText txt_sponsor_sponsor_search = ((EditText)view.findViewById(R.id.txt_sponsor_sponsor_search));
		txt_sponsor_sponsor_search.setText("");
		txt_sponsor_sponsor_search.requestFocus();
		// The listener is set again on every open, replacing the previous one.
		txt_sponsor_sponsor_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Search action triggers a search. Other actions return false and keep
		        // their default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	//SEARCH BUTTON PRESSED
		        	performSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		//SHOW KEYBOARD
		InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txt_sponsor_sponsor_search, InputMethodManager.SHOW_IMPLICIT);
		
		//RESET SEARCH
		((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("");
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		v_sponsor_sponsor_wrapper.removeAllViews();
	}
	
	/**
	 * Clears earlier results, hides the keyboard and runs the search query. parseSearchResults
	 * handles the reply.
	 */
	public void performSearch() {
		//CLEAR LAST RESULTS
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		v_sponsor_sponsor_wrapper.removeAllViews();
		
		//SHOW SEARCHING MESSAGE
		((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("searching...");
		
		//HIDE KEYBOARD
		InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	
        EditText txt_sponsor_sponsor_search = ((EditText)view.findViewById(R.id.txt_sponsor_sponsor_search));
        // The search term is URL-encoded, so spaces and symbols survive. Results are capped at 20.
        String url = "https://itunes.apple.com/search?term="+Uri.encode(txt_sponsor_sponsor_search.getText().toString())+"&entity=movie&media=movie&limit=20";
        CPLibrary.GenerateGetCall runSearch = new CPLibrary.GenerateGetCall(url, new CPLibrary.GenerateGetCall.TaskListener() {
				public void onFinished(String result) {
					parseSearchResults(result);
				}
        });
        
		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null)
        	runSearch.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
		else
			runSearch.execute(url);
	}
	
	public void parseSearchResults(String result) {
		TextView lbl_sponsor_sponsor_status = ((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status));
		
		try {
			JSONObject searchRet = new JSONObject(result);
			// A missing "results" key throws, and the catch shows the same no-match message as an
			// empty list.
			JSONArray matches = searchRet.getJSONArray("results");
			if ( matches.length() > 0 ) {
				lbl_sponsor_sponsor_status.setText("");
				updateSponsorSearchResultsScreen(matches);
			} else {
				lbl_sponsor_sponsor_status.setText("Sorry, no matches for your search...");	
			}
		} catch (JSONException e) {
			e.printStackTrace();
			lbl_sponsor_sponsor_status.setText("Sorry, no matches for your search...");
		}
	}
	
	public void updateSponsorSearchResultsScreen(JSONArray matches) {
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		v_sponsor_sponsor_wrapper.removeAllViews();
		try {
			ImageView img_item_sponsored_search_boxart;
			TextView lbl_item_sponsored_search_title;
			TextView lbl_item_sponsored_search_genre;
			TextView lbl_item_sponsored_search_year;
			LinearLayout row;			
			String releaseYear;
			LayoutInflater inflater = (LayoutInflater) CPLibrary.contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i=0; i < matches.length(); i++) {
				// Final so each row's click listener keeps its own result object.
				final JSONObject item = matches.getJSONObject(i);

				// Inflated without a parent so the row can be added explicitly below.
				row = (LinearLayout) inflater.inflate(R.layout.item_sponsored_searchresults, null);
				img_item_sponsored_search_boxart = (ImageView)row.findViewById(R.id.img_item_sponsored_search_boxart);
				lbl_item_sponsored_search_title = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_title);
				lbl_item_sponsored_search_genre = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_genre);
				lbl_item_sponsored_search_year = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_year);
				
				// Keeps only the text before the first hyphen of the release date, which is the
				// year.
				releaseYear = item.getString("releaseDate").split("-")[0];
								
				// If any item lacks one of these fields, the loop stops. Rows already added stay
				// visible, and the status shows the no-match message.
				Picasso.with(CPLibrary.contxt).load(item.getString("artworkUrl60")).into(img_item_sponsored_search_boxart);
				lbl_item_sponsored_search_title.setText(item.getString("trackName"));
				lbl_item_sponsored_search_genre.setText(item.getString("primaryGenreName"));
				lbl_item_sponsored_search_year.setText(releaseYear);
				
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						sponsorThisMovie(item);
					}
				});
				
				v_sponsor_sponsor_wrapper.addView(row);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
			((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("Sorry, no matches for your search...");
		}		
	}
}
