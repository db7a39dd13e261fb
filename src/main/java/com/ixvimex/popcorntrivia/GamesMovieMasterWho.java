/*
 * Runs one "who is this character" question as a Fragment: four choice images are loaded from a
 * per-movie, per-episode or per-multiplayer-game asset folder, and the question and tap handlers
 * come from the hosting GamesMovieMasterMain. onCreateView resolves that folder and the question,
 * then shows either the question or, when this player may not answer yet, the answer straight
 * away. Taps go to answerSelected, which counts attempts, scores, reports the first pick and calls
 * presentAnswer once the question is settled. The lifelines option5050, optionRedo and optionPoll
 * work on the same attempt, choices and lastSelection state, and optionPoll fills the percentage
 * overlays from a server vote count.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesMovieMasterWho extends Fragment {

    GamesMovieMasterMain activity;
    MoviemasterData item = new MoviemasterData();
    View view = null;
    /**
     * Only stopped and blanked in onStop and onDestroyView, and only when it is non-null.
     */
    WebView wv;
    String docDir = "";
    /**
     * Number of picks counted so far; it drives the 10/6/2 scoring, the first-pick report and the
     * reveal after three wrong picks, and optionRedo lowers it.
     */
    int attempt = 0;
    /**
     * Indexed like item.choices; true marks a choice already picked, so answerSelected ignores a
     * second tap on it.
     */
    boolean[] choices = new boolean[4];
    /**
     * Set only by a correct pick; after that answerSelected ignores every tap.
     */
    boolean answered = false;
    /**
     * Index of the most recent accepted pick, which optionRedo undoes; it stays -1 until the first
     * pick.
     */
    int lastSelection = -1;
    /**
     * Episode data from the activity; when non-null, its "id" replaces the movie id in the asset
     * path for single-player series and in server requests.
     */
    HashMap<String, String> episode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	
        view = inflater.inflate(R.layout.games_moviemaster_who, container, false);
		activity = (GamesMovieMasterMain)getActivity();
		Movies movie = activity.getCurrentMovie();
		episode = activity.getEpisode();
		
		// Example paths: single-player movie gives filesDir + "/movies/" + movie.id + "/", a
		// single-player series uses the episode id in that slot, and multiplayer gives filesDir +
		// "/MultiGame" + mpgGameID + "/" + movie.id + "/" even for series.
		if (activity.gameType.equals("SPG")) { // SINGLE PLAYER!
			docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
			if (movie.series == false) {  // It's a movie
				
				docDir += movie.id + "/";
				
			} else {
				
				docDir += episode.get("id") + "/";
				
			}
			
		} else {  // MULTI-PLAYER!
			
			docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
			
		}
		
		item = activity.getCurrentQuestion();
		
		// Both panels start hidden; presentQuestion reveals the question panel, and presentAnswer
		// reveals the answer panel after its delay.
		RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
		v_answer.setVisibility(View.GONE);
		RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question.setVisibility(View.GONE);

		RelativeLayout v_pg = (RelativeLayout)view.findViewById(R.id.v_question);
        v_pg.setVisibility(View.GONE);

        // The vote overlays stay invisible until an optionPoll response arrives.
        setPercentagesViews(false);
		
		// When canAnswerMP is false, the question is skipped and the answer is shown at once.
		if (activity.canAnswerMP == true) {
			
			presentQuestion();
			
		} else { // This second player can't respond YET
		
			presentAnswer();
			
		}
	    return view;  
    } 
 
    /**
     * Marks the question as presented on the activity, colours the character name, loads the four
     * choice images, wires the taps and then slides the images in or shows the game menu directly.
     */
    public void presentQuestion() {
    
		ImageView img_choice1 =  (ImageView)view.findViewById(R.id.img_choice1);
		ImageView img_choice2 =  (ImageView)view.findViewById(R.id.img_choice2);
		ImageView img_choice3 =  (ImageView)view.findViewById(R.id.img_choice3);
		ImageView img_choice4 =  (ImageView)view.findViewById(R.id.img_choice4);
		
        view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;


		TextView lbl_question =(TextView)view.findViewById(R.id.lbl_question);
        // The character name is shown in blue
        String string="Who is " + item.followup.get("CharacterName") + "?";
        String stringBlue=item.followup.get("CharacterName");
        // The span covers the first occurrence of the name. For "Who is Rick?" it spans characters
        // 7 to 11. When CharacterName is null, the text reads "Who is null?" and no span is set.
        SpannableString spanText = new SpannableString(string);
        if (stringBlue != null) {
            spanText.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue))
                    , string.indexOf(stringBlue), (string.indexOf(stringBlue) + stringBlue.length())
                    , 0);
        }
        lbl_question.setText(spanText);

		img_choice1.setSoundEffectsEnabled(false);
        img_choice2.setSoundEffectsEnabled(false);
        img_choice3.setSoundEffectsEnabled(false);
        img_choice4.setSoundEffectsEnabled(false);
        // Each choice image is docDir + "AppleTVAssets/WhoLUID_" + that choice's "Answer" +
        // ".jpg", loaded at size 360. Indices 0 to 3 are read directly, so a choices list shorter
        // than four throws IndexOutOfBoundsException.
        String fullFilePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg";
        CPLibrary.loadImage(fullFilePath,img_choice1,360);
        fullFilePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg";
        CPLibrary.loadImage(fullFilePath,img_choice2,360);
        fullFilePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg";
        CPLibrary.loadImage(fullFilePath,img_choice3,360);
        fullFilePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg";
        CPLibrary.loadImage(fullFilePath,img_choice4,360);

		// Taps are wired only when this player may answer; otherwise the images stay inert.
		if (((GamesMovieMasterMain)getActivity()).canAnswerMP == true) {
			
			img_choice1.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {   
		        	
		        	answerSelected(0);
		        	
		        } 
		    });
			
			img_choice2.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {   
		        	
		        	answerSelected(1);
		        	
		        } 
		    });
			
			img_choice3.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {   
		        	
		        	answerSelected(2);
		        	
		        } 
		    });
			
			img_choice4.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {   
		        	
		        	answerSelected(3);
		        	
		        } 
		    });
			
		}
		view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);
		
    	// In landscape, each image slides in from the right screen edge to its place. The starts
    	// are staggered by 75 ms and each slide lasts 300 ms, so the last one lands about 525 ms
    	// after start. The sound plays when the set starts, and the game menu appears when it
    	// ends, if it exists.
    	if (activity.getIsPortrait() == false) {
    	
		    // ANIMATION //
			
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(img_choice1,"translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0});
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(img_choice2,"translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0});
			ObjectAnimator anim3 = ObjectAnimator.ofFloat(img_choice3,"translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0});
			ObjectAnimator anim4 = ObjectAnimator.ofFloat(img_choice4,"translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0});
			
			// Stagger the slide-ins with a start delay per animation
			anim1.setStartDelay(0);
			anim2.setStartDelay(75);
			anim3.setStartDelay(150);
			anim4.setStartDelay(225);
			final AnimatorSet set = new AnimatorSet();
			set.setDuration(300);
			set.playTogether(anim1, anim2, anim3, anim4);
	
			set.addListener(new Animator.AnimatorListener() {
	
				@Override
				public void onAnimationStart(Animator animation) {
	
					activity.playSound(-7);
					
				}
	
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
	
				@Override
				public void onAnimationEnd(Animator animation) {
	
					if (GamesMovieMasterWho.this.getActivity().findViewById(R.id.ll_Game_Menu) != null) {
					
			    		GamesMovieMasterWho.this.getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
			    		
					}
					
				}
	
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
	
			});
			// Posting the start to the main looper runs it as a later message on the UI thread
			// instead of inside this call.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
			@Override
			public void run() {
				set.start();
			}
			}); 
			
    	} else {
    		
    		// In portrait there is no animation, so the game menu is shown immediately.
    		getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
   		
    	}

    }
	/**
	 * Handles a tap on choice index 0 to 3.
	 */
	public void answerSelected(int selection) {
		
		// A choice already picked, or any tap after a correct answer, does nothing.
		if (choices[selection] == false && answered == false) {
			choices[selection] = true;
			lastSelection = selection;
        	attempt++;
        	
        	// Only the first pick is reported: the episode id if an episode is set, else the movie
        	// id, along with game type "12", the question's LinkID and the MD5 of the chosen
        	// "Answer".
        	if (attempt == 1) {

        		String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id;
        		if (episode != null) {
        			
        			movieid = episode.get("id");
        			
        		}
			    CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "12", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
			    
        	}
        	// Only the first three picks are handled; the third wrong pick already reveals the
        	// answer, so a fourth is ignored.
        	if (attempt < 4) { // Don't do this for answer 4
        		
	        	if (item.choices.get(selection).get("IsCorrect").equals("1"))	{
		        	// CORRECT!
	        		
	        		int pointaward = 0;
	        		// The score falls with each attempt: first try 10, second 6, third 2. Every
	        		// wrong pick reports false with 0 points.
	        		if (attempt == 1) {				pointaward = 10;
	        		} else if (attempt == 2) {		pointaward = 6;
	        		} else if (attempt == 3) {		pointaward = 2;}
		        	answered = true;
			        activity.questionAnswered(true, pointaward);
			        
				} else {
	
			        activity.questionAnswered(false, 0);
			        
				}
				
				ImageView img_choice = null;
				
				switch (selection) {
				
		        	case 0: { img_choice	= (ImageView)view.findViewById(R.id.img_choice1); } break;
		        	case 1: { img_choice	= (ImageView)view.findViewById(R.id.img_choice2); } break;
		        	case 2: { img_choice	= (ImageView)view.findViewById(R.id.img_choice3); } break;	
		        	case 3: { img_choice	= (ImageView)view.findViewById(R.id.img_choice4); } break;
		        
				}
	        	
	        	// A correct pick gets a green border and reveals the answer; a wrong pick gets a
	        	// red border and waits for the next tap.
	        	if (answered == true) {
	        		
	        		img_choice.setBackgroundResource(R.drawable.bg_border_green);
	        		presentAnswer();
	        		
	        	} else {
	        		
	        		img_choice.setBackgroundResource(R.drawable.bg_border_red);
	        		
	        	}
        		
	        	// After three distinct wrong picks, the remaining unpicked index is taken as the
	        	// correct one. For example, picks 0, 2 and 3 leave choices[1] false, so
	        	// img_choice2 turns green. The timer stops and the answer is revealed.
	        	if (attempt == 3 && answered == false) {
	        		
	        		// Highlight the one choice left, which must be the correct one
	        		ImageView img_choice1 = null;
	        		
	        		if (choices[0] == false) {				img_choice1 = (ImageView)view.findViewById(R.id.img_choice1);
	        		} else if (choices[1] == false) {		img_choice1 = (ImageView)view.findViewById(R.id.img_choice2);
	        		} else if (choices[2] == false) {		img_choice1 = (ImageView)view.findViewById(R.id.img_choice3);
	        		} else {								img_choice1 = (ImageView)view.findViewById(R.id.img_choice4); }

	        		img_choice1.setBackgroundResource(R.drawable.bg_border_green);
	        		activity.stopTimer();
	        		presentAnswer();
	        		
	        	}
	        	
        	}
	        
		}
		
	}
	/**
	 * Marks the answer as presented, loads the correct character's image at size 480 and builds
	 * the coloured caption. The panel swap is then scheduled 600 ms later.
	 */
	public void presentAnswer() {
		
		ImageView img_answer =(ImageView)view.findViewById(R.id.img_answer);
		TextView lbl_answer =(TextView)view.findViewById(R.id.lbl_answer);
        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        String char_id = "";
        // If several choices have "IsCorrect" equal to "1", the last one wins. If none does,
        // char_id stays "" and the path ends in "WhoLUID_.jpg".
        for (int i=0; i<4; i++) {
            if (item.choices.get(i).get("IsCorrect").equals("1")) {
                char_id=item.choices.get(i).get("Answer");
            }
        }
        CPLibrary.loadImage(docDir + "AppleTVAssets/WhoLUID_" + char_id + ".jpg",img_answer,480);

        // Performer and character are shown in blue
        String string="The correct answer is " + item.followup.get("PerformerName") + "\nas\n" + item.followup.get("CharacterName");
        // This string is built by concatenation, so it is never null. Its span starts at index 22,
        // right after "The correct answer is ", and runs to the end.
        String stringBlue=item.followup.get("PerformerName") + "\nas\n" + item.followup.get("CharacterName");
        SpannableString spanText = new SpannableString(string);
        if (stringBlue != null) {
            spanText.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue))
                    , string.indexOf(stringBlue), (string.indexOf(stringBlue) + stringBlue.length())
                    , 0);
        }
        lbl_answer.setText(spanText);

		// The bio button is hidden but still given a handler. A BioLink starting with "nm" is
		// treated as an IMDb name id and turned into a full URL; any other value is passed to
		// showWebview unchanged.
		view.findViewById(R.id.iv_openWebWhoBtn).setVisibility(View.GONE);
		view.findViewById(R.id.iv_openWebWhoBtn).setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
	        	
	        	String url = item.followup.get("BioLink");			        	
	    		if (url.startsWith("nm")) {
	       			
	    			url = "http://www.imdb.com/name/" + item.followup.get("BioLink");
	    			
	    		}
	    		CPLibrary.sendLogFull("113");
	        	GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
	        	activity.showWebview(url);
	        	
	        } 
		
		});
	    final Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	      @Override 
	      public void run() { 
			// The runnable fires 600 ms later and may find the fragment no longer attached, so it
			// stops there.
			if (!isAdded()) return;

			RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
			RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
			v_answer.setVisibility(View.VISIBLE);
			Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate); 
			slideViewOut.setAnimationListener(new Animation.AnimationListener() { 
				
				@Override 
				public void onAnimationStart(Animation animation) {
					
				} 
				
				@Override 
				public void onAnimationEnd(Animation animation) {

					RelativeLayout v_pg = (RelativeLayout)view.findViewById(R.id.v_question);
					v_pg.setVisibility(View.GONE);
					
					activity.showNextQuestionButton();
					
				} 
				
				@Override 
				public void onAnimationRepeat(Animation animation) {
					
				}

			});
			// The question panel slides out only if it is still visible. Both animations call
			// showNextQuestionButton when they end, so it runs twice when the question was
			// visible.
			if (v_question.getVisibility() == View.VISIBLE) {
			
		        v_question.startAnimation(slideViewOut);
		        
			}
			
	        
			Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate); 
			slideViewIn.setAnimationListener(new Animation.AnimationListener() { 
				
				@Override 
				public void onAnimationStart(Animation animation) {
					
				} 
				
				@Override 
				public void onAnimationEnd(Animation animation) {
				
					activity.showNextQuestionButton();
					
				} 
				
				@Override 
				public void onAnimationRepeat(Animation animation) {
					
				}

		
			});

			v_answer.startAnimation(slideViewIn);
			

		  } 
	   },600); 

	}
	
	/**
	 * Dims two randomly chosen wrong answers and removes their tap handlers.
	 */
	public void option5050() {
		
		List<Integer> dimmed = new ArrayList<Integer>();
		
		for (int x = 1; x < 3; x++) { // GET TWO
		
			Random random = new Random();
			// nextFloat() is below 1, so this yields 0 to 3. The loop draws again until it hits an
			// index that is neither dimmed yet nor correct. This needs at least two non-correct
			// choices among the first four, or the loop never ends.
			int nextOne = (int)(random.nextFloat() * 4);
			
			while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
				nextOne = (int)(random.nextFloat() * 4);
			}
			dimmed.add(nextOne);
			
			ImageView img_choice = null;
			
			switch (nextOne) {
			
				case 0: { img_choice =  (ImageView)view.findViewById(R.id.img_choice1); } break;
				case 1: { img_choice =  (ImageView)view.findViewById(R.id.img_choice2); } break;
				case 2: { img_choice =  (ImageView)view.findViewById(R.id.img_choice3); } break;
				case 3: { img_choice =  (ImageView)view.findViewById(R.id.img_choice4); } break;
			
			}
			if (img_choice != null) {
				
				// The parent FrameLayout fades to 25% opacity over 1500 ms. The choices array is
				// not marked, so only the removed listener blocks the dimmed image.
				FrameLayout pParent = (FrameLayout)img_choice.getParent();
			    ObjectAnimator.ofFloat(pParent, View.ALPHA, 1, 0.25f).setDuration(1500).start();
			    img_choice.setOnClickListener(null);
			    
			}
			
		}
					
	}

	/**
	 * Callers should check this before optionRedo, which reads choices[lastSelection] and would
	 * throw while it is still -1.
	 */
	public boolean canRedo() {
		
		return (attempt > 0);
		
	}
	/**
	 * Undoes the last pick: the attempt count drops, the choice is marked unpicked, its border is
	 * reset and its tap handler is reattached. The answered flag and lastSelection are left
	 * unchanged.
	 */
	public void optionRedo() {
		
		attempt--;
		ImageView img_choice = null;
		
		switch (lastSelection) {
		
        	case 0: { img_choice	= (ImageView)view.findViewById(R.id.img_choice1); } break;
        	case 1: { img_choice	= (ImageView)view.findViewById(R.id.img_choice2); } break;
        	case 2: { img_choice	= (ImageView)view.findViewById(R.id.img_choice3); } break;	
        	case 3: { img_choice	= (ImageView)view.findViewById(R.id.img_choice4); } break;
        
		}
		choices[lastSelection] = false;
		img_choice.setBackgroundResource(R.drawable.bg_border);
		final int undone = lastSelection;
		img_choice.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {   
	        	
	        	answerSelected(undone);
	        	
	        } 
	    });
		
	}

	/**
	 * Asks the server for the audience votes on this question, using the same id, game type "12"
	 * and LinkID as the first-pick report. It then writes a percentage under each choice and shows
	 * the overlays.
	 */
	public void optionPoll() {
		
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
        	
        	@Override
            public void receiveData(JSONArray receivedArray) {
     	        if (!isAdded()) return;
	
     	        try {
	
	     	        	
					// Starting at 1 keeps the division safe on an empty array. It also pairs with
					// the extra vote given below to the correct choice.
					int totalVotes = 1;
					int totalPercentage = 0;
					for (int v=0; v < receivedArray.length(); v++)  {
						
 					    JSONObject c = receivedArray.getJSONObject(v);
 					    totalVotes += Integer.parseInt(c.getString("count"));
						
					}
	     	        for (int i=0; i < item.choices.size(); i++) {
	
	     	        	String choiceHash = CPLibrary.md5Hash(item.choices.get(i).get("Answer"));
	     	        	TextView txt_choice = null;
	     	        	if (i==0) { txt_choice  =  (TextView)view.findViewById(R.id.tv_Choice1_Perc); }
	     	        	if (i==1) { txt_choice  =  (TextView)view.findViewById(R.id.tv_Choice2_Perc); }
	     	        	if (i==2) { txt_choice  =  (TextView)view.findViewById(R.id.tv_Choice3_Perc); }
	     	        	if (i==3) { txt_choice  =  (TextView)view.findViewById(R.id.tv_Choice4_Perc); }
	     	        	int votes = 0;
	     	        	for (int v=0; v < receivedArray.length(); v++)  {
	     	        			     				    
     					    JSONObject c = receivedArray.getJSONObject(v);
     					    String answerHash = c.getString("hash");
     					   
     					    // Votes are matched by comparing the MD5 of each choice's "Answer"
     					    // with the entry's "hash". A choice with no match keeps 0 votes.
     					    if (choiceHash.equals(answerHash)) {
     					    	
     					    	votes = Integer.parseInt(c.getString("count"));

     					    }
     					    
     					}
	     					
     					if (item.choices.get(i).get("IsCorrect").equals("1"))	{
	
     						votes++;

     					}
 	     	    		// Percentages are truncated and summed in totalPercentage. Any amount over
 	     	    		// 100 is cut from the current choice, and the last choice absorbs any
 	     	    		// remaining gap. Example: counts 3 (correct), 1, 1, 0 give total 6 and
 	     	    		// values 66, 16, 16, 0, a sum of 98, so the last choice shows 2%.
 	     	    		int thePercentage = (int)(1.0f * votes / (1.0f * totalVotes) * 100.0f);
 	     	    		totalPercentage += thePercentage;
 	     	    		if (totalPercentage > 100) {
 	     	    			thePercentage -= (totalPercentage - 100);
 	     	    		}
 	     	    		if (txt_choice != null) {txt_choice.setText(Integer.toString(thePercentage)+ "%");}
 	     	    		
     					// The last choice absorbs the rounding difference
     					if (totalPercentage != 100 & i == item.choices.size() - 1) {
     						
     						thePercentage -= (totalPercentage - 100);
     						
     					}
	     	    		
 	     	    		if (txt_choice != null) {txt_choice.setText(Integer.toString(thePercentage)+ "%");}
	     	    		
     				}
     					    
     					    if (receivedArray.length() > 0) { 
     					    
     					    	JSONObject c = receivedArray.getJSONObject(0);
     					    	c.getString("count");
     					    }
					    
     					    // The overlays are shown only after the texts are set. A JSONException
     					    // skips this and is only logged.
     					    setPercentagesViews(true);

     				} catch (JSONException e) {
	     				e.printStackTrace();
	     				Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
	     			}
     			}
			};
    		String _id = activity.getCurrentMovie().id;
    		if (episode != null) {
    			
    			_id = episode.get("id");
    			
    		}
     		CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "12", item.LinkID);
     			

	}
	
    /**
     * Uses INVISIBLE rather than GONE, so the overlays keep their layout space while hidden.
     */
    private void setPercentagesViews(boolean pShowIt) {

    	if (pShowIt == true) {
    		
			view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.VISIBLE);
    	
    	} else {
    		
			view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.INVISIBLE);
    		view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.INVISIBLE);
    		view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.INVISIBLE);
    		view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.INVISIBLE);
    		view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.INVISIBLE);
    		
    	}
    	
    }
   
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onDestroyView() {
        // The web view, if one was set, is blanked before teardown. view is then cleared, so
        // methods that read it must not run after this.
        if (wv  != null) {
        	
        	wv.stopLoading();
        	wv.loadUrl("about:blank");
        	
        }
        super.onDestroyView();
        view = null;
    }
    @Override
    public void onStop(){
    	
        if (wv  != null) {
        	
        	wv.stopLoading();
        	wv.loadUrl("about:blank");        	
        }
        super.onStop();
    }
    
}
