/*
 * Drives one four-choice movie question screen. onCreateView builds the image folder path from the
 * activity's current movie or episode, then shows either the question or, when the activity says
 * the player cannot answer, the answer recap. Taps on choice rows go to answerSelected, which
 * records picks in choices and attempt, scores each pick through the activity, tints the row and
 * calls presentAnswer once the question is settled. The activity can also call option5050,
 * optionRedo and optionPoll; these share the same choices, attempt and lastSelection state and
 * assume onCreateView has already set view and item.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesMovieMasterPlotinfo extends Fragment {
	/**
	 * Host activity, fetched in onCreateView; it supplies the question data and receives score,
	 * timer and presentation-state updates.
	 */
	GamesMovieMasterMain activity;
	/**
	 * Replaced in onCreateView by the activity's current question; its choices list is indexed 0
	 * to 3 throughout, each entry a map with "Answer" and "IsCorrect" keys.
	 */
	MoviemasterData item = new MoviemasterData();
	View view = null;
	
	/**
	 * Folder holding the frame images; it ends in a slash so file names can be appended directly.
	 */
	String docDir = "";
	/**
	 * Number of picks counted so far; it sets the award (10, 6 or 2 points) and limits scoring to
	 * three picks.
	 */
	int attempt = 0;
	
	/**
	 * Marks which choice indexes have already been picked, so a row tapped twice is ignored.
	 */
	boolean [] choices = new boolean [4];
	/**
	 * Set once a correct pick is made; after that every further tap is ignored.
	 */
	boolean answered = false; 
	
	/**
	 * Index of the most recent pick, read by optionRedo; stays -1 until the first pick.
	 */
	int lastSelection = -1;
	
	/**
	 * Episode map from the activity; when not null its "id" replaces the movie id in the choice
	 * report and the poll request.
	 */
	HashMap<String, String> episode = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.games_moviemaster_plotinfo, container, false);
		
		// The cast assumes the host is GamesMovieMasterMain; question, movie and episode are read
		// once here, so the other methods all work on these values.
		activity = (GamesMovieMasterMain)getActivity();
		item = activity.getCurrentQuestion();
		Movies movie = activity.getCurrentMovie();
		episode = activity.getEpisode();
		
		// Single-player games ("SPG") read from files/movies/<id>/, using the episode id for a
		// series and the movie id otherwise; any other game type reads from
		// files/MultiGame<gameID>/<movie id>/.
		if (activity.gameType.equals("SPG")){
			docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";	
			
			if (movie.series == false){
				docDir += movie.id + "/";
			}
			else{
				docDir += episode.get("id") + "/";
			}
		}
		else{
			docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
		}
                
        // Both panels start GONE so neither shows before presentQuestion or presentAnswer fills
        // it.
        RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);
        
        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);
        
        // Poll percentages stay hidden until optionPoll receives results.
        setPercentagesViews(false);
        
		// A player who may not answer sees the answer recap straight away instead of the choices.
		if (activity.canAnswerMP == true){
			//present the question
			presentQuestion();
		}
		else{
			//present the answer
			presentAnswer();
		}
                                
        // Whichever branch ran, the question panel ends VISIBLE and the answer panel INVISIBLE
        // here; presentAnswer's delayed task makes the answer panel visible 600 ms later and
        // slides it in.
        if ((RelativeLayout)view.findViewById(R.id.v_answer) != null){
        	view.findViewById(R.id.v_answer).setVisibility(View.INVISIBLE);
        }
                
        if ((RelativeLayout)view.findViewById(R.id.v_question) != null){
        	view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);
        }
        
        return view;
    }
	
	/**
	 * Fills the question text, snapshot and four choice labels, wires the rows to answerSelected
	 * when answering is allowed, then shows the game menu bar, after a slide-in in landscape or at
	 * once in portrait.
	 */
	public void presentQuestion(){
		view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);
		// These flags tell the activity which panel is on screen; presentAnswer flips them back.
		activity.isQuestionPresented = true;
		activity.isAnswerPresented = false;
		
		TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
    	lbl_question.setText(item.Question);	
    	
    	ImageView img_question_snapshot = (ImageView) view.findViewById(R.id.img_question_snapshot);
		// The snapshot file is frame_<SnapShotFrame>.jpg in the AppleTVAssets folder under docDir;
		// presentAnswer loads SnapShotFrame2 the same way.
		String imagePath = docDir + "AppleTVAssets/frame_" + item.SnapShotFrame + ".jpg";
		CPLibrary.loadImage(imagePath, img_question_snapshot, 320);
                              		        
        TextView lbl_choice1 = (TextView) view.findViewById(R.id.lbl_choice1);
    	TextView lbl_choice2 = (TextView) view.findViewById(R.id.lbl_choice2);
    	TextView lbl_choice3 = (TextView) view.findViewById(R.id.lbl_choice3);
    	TextView lbl_choice4 = (TextView) view.findViewById(R.id.lbl_choice4);
    	lbl_choice1.setText(item.choices.get(0).get("Answer"));
    	lbl_choice2.setText(item.choices.get(1).get("Answer"));
    	lbl_choice3.setText(item.choices.get(2).get("Answer"));
    	lbl_choice4.setText(item.choices.get(3).get("Answer"));
    	
    	TableRow v_choice1 = (TableRow) view.findViewById(R.id.v_choice1);
    	TableRow v_choice2 = (TableRow) view.findViewById(R.id.v_choice2);
    	TableRow v_choice3 = (TableRow) view.findViewById(R.id.v_choice3);
    	TableRow v_choice4 = (TableRow) view.findViewById(R.id.v_choice4);
    	
    	v_choice1.setSoundEffectsEnabled (false);
    	v_choice2.setSoundEffectsEnabled (false);
    	v_choice3.setSoundEffectsEnabled (false);
    	v_choice4.setSoundEffectsEnabled (false);
    	
    	// Rows get listeners only when the player may answer, so in view-only mode taps do
    	// nothing.
    	if (activity.canAnswerMP == true){
			v_choice1.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View arg0) {
		        	 answerSelected(0);
		         }
			});
	    	
	    	v_choice2.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View arg0) {
		        	 answerSelected(1);
		         }
			});
			
	    	v_choice3.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View arg0) {
		        	 answerSelected(2);
		         }
			});
			
	    	v_choice4.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View arg0) {
		        	 answerSelected(3);
		         }
			});
		}
		
		if (activity.getIsPortrait() == false){
		    // Each row starts one screen width to the right and slides to its layout position.
		    final ObjectAnimator anim1 = ObjectAnimator.ofFloat(v_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    final ObjectAnimator anim2 = ObjectAnimator.ofFloat(v_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    final ObjectAnimator anim3 = ObjectAnimator.ofFloat(v_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    final ObjectAnimator anim4 = ObjectAnimator.ofFloat(v_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
			
			// Staggered starts of 0, 75, 150 and 225 ms with the shared 300 ms duration make the
			// rows arrive one after another, the last landing at 525 ms.
			anim1.setStartDelay(0);
			anim2.setStartDelay(75);
			anim3.setStartDelay(150);
			anim4.setStartDelay(225);
			
		    final AnimatorSet set = new AnimatorSet();
		    set.setDuration(300);
		        
		    set.playTogether(anim1, anim2, anim3, anim4);  
		    
		    //add the animation set listener
	        set.addListener(new Animator.AnimatorListener() { 
		        public void onAnimationStart(Animator animation) {
		            activity.playSound(-7);
		        }
		        
		        public void onAnimationRepeat(Animator animation) {
		        
		        }
		        
		        public void onAnimationCancel(Animator animation) {
		        
		        }
		        
		        // The menu bar appears only once all four rows have landed.
		        public void onAnimationEnd(Animator animation) {
		        	getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
		        }
		    });
		    
		    // Starting through a posted task defers the animation until the current main-thread
		    // work, such as building this view, has finished.
		    Handler mainHandler = new Handler(Looper.getMainLooper());
			 
			mainHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	set.start();
			    }
			});
		}
		else{
			//show the toolbar
			getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
		}			
	}
	
	/**
	 * Handles a tap on choice index 0 to 3. The pick is ignored if that index was already picked
	 * or the question is answered; otherwise it counts as a new attempt, is reported to the server
	 * on the first attempt only, scored through activity.questionAnswered and tinted green or red.
	 */
	public void answerSelected(int selection){		
		if(choices[selection] == false && answered == false){
			GamesMovieMasterMain activity = (GamesMovieMasterMain)getActivity();
			
			choices[selection] = true;
			attempt++;
			
			lastSelection = selection;
			
			if (attempt == 1){
				// The reported id is the episode id when an episode is set, else the movie id,
				// matching what optionPoll queries.
				String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
				if (episode != null)
					movieid = episode.get("id");
				
							                
				// The answer text is sent as an MD5 hash under the question's LinkID; optionPoll
				// later matches poll rows against the same hash.
				CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "6", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
			}		
			
			// A fourth pick only records its index and the attempt; nothing is scored or redrawn.
			if (attempt < 4){
				//modify the label to indicate correct or wrong choice
				if (item.choices.get(selection).get("IsCorrect").equals("1")){
					// A correct pick earns 10 points on attempt 1, 6 on attempt 2 and 2 on attempt
					// 3; a wrong pick reports zero.
					int pointaward = 0;
					if (attempt == 1)
						pointaward = 10;
					else if (attempt == 2)
						pointaward = 6;
					else if (attempt == 3)
						pointaward = 2;
					
					answered = true;
					
					activity.questionAnswered(true, pointaward);
				}
				else{
					activity.questionAnswered(false, 0);
				}                     
	                     
				RelativeLayout img_choice = null;
				
				switch(selection) 
				{
				case 0:
					img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice1);
					break;
				case 1:
					img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice2);
					break;
				case 2:
					img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice3);
					break;
				case 3:
					img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice4);
					break;
				}
								
				// A correct pick ends the question at once; a wrong one leaves the other rows
				// open.
				if (answered)
				{
					img_choice.setBackgroundResource(R.drawable.boxshadow_green);
					
					presentAnswer();
				}
				else{
					//red
					img_choice.setBackgroundResource(R.drawable.boxshadow_red);
				}
	                      	                      	                     
				// After three picks without a correct one, the first index not yet picked is
				// tinted green as the reveal, the timer stops and the answer is shown. Example:
				// wrong picks 2, 0 and 3 leave choices[1] false, so bg_choice2 turns green.
				if (attempt == 3 && answered == false){
					if (choices[0] == false)
						img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice1);
					else if (choices[1] == false)
						img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice2);
					else if (choices[2] == false)
						img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice3);
					else
						img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice4);
	                         
					//green
					img_choice.setBackgroundResource(R.drawable.boxshadow_green);
	                         
					//stop the timer
					activity.stopTimer();
	                         
					presentAnswer();
				}
			}
		}
	}
	
	/**
	 * Writes the correct-answer sentence with the answer text in blue, the write-up and the second
	 * snapshot, then after 600 ms slides the question out and the answer in.
	 */
	public void presentAnswer(){
		activity.isQuestionPresented = false;
		activity.isAnswerPresented = true;
		    	
	    	TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
	    	String stringBlue = "";
	    	// Scans all four choices; if more than one is marked correct, the last one wins.
	    	for (int i = 0; i < 4; i++){
	    		if (item.choices.get(i).get("IsCorrect").equals("1"))
	    			stringBlue = item.choices.get(i).get("Answer");
	    	}
	    	
			String string = "The correct answer is " + stringBlue;

			SpannableString spanText = new SpannableString(string);
			// The blue span covers the first occurrence of the answer text within the sentence.
			spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue)+stringBlue.length(), 0);
			lbl_answer.setText( spanText );
			
			TextView lbl_answer_recap = (TextView) view.findViewById(R.id.lbl_answer_recap);
			lbl_answer_recap.setText(item.followup.get("WriteUp"));
		  	
			ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);
			String imagePath = docDir + "AppleTVAssets/frame_" + item.SnapShotFrame2 + ".jpg";
			CPLibrary.loadImage(imagePath, img_answer_snapshot, 320);
		                              		                                               		        
			  // This Handler posts to the calling thread's looper; the method is reached from
			  // onCreateView and row taps, both on the main thread.
			  Handler handler = new Handler();
			  
		        handler.postDelayed(new Runnable() { 
		             public void run() { 
		            	 // The 600 ms delay can outlast the fragment; if it has been removed the
		            	 // task stops before touching views or the activity.
		            	 if (!isAdded()) return;
		            	 final RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		                 
		             	final RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
		                                                 
		                 v_answer.setVisibility(View.VISIBLE);
		                                                                   
		                //slide out the question
		                 final Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);          

		                slideViewOut.setAnimationListener(new Animation.AnimationListener()
		                {
		                	@Override
	                        public void onAnimationEnd(Animation animation) {
		                		view.findViewById(R.id.v_question).setVisibility(View.GONE);
	                             
		                		activity.showNextQuestionButton();
	                        }    

	                        @Override
	                        public void onAnimationRepeat(Animation animation) {
	                        }
	
	                        @Override
	                        public void onAnimationStart(Animation animation) {
	                        }
		                });                                                
		                   
		                // The question slides out only if it is showing; when it is not, its
		                // listener never runs and showNextQuestionButton comes only from the
		                // answer slide-in.
		                if (v_question.getVisibility() == View.VISIBLE)
		                    v_question.startAnimation(slideViewOut);
		                                                                        
		                //slide in the answer
		                Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);          

		                slideViewIn.setAnimationListener(new Animation.AnimationListener()
	                	{
	                		@Override
	                        public void onAnimationEnd(Animation animation) {        	                                             

	                			// Both slide listeners call showNextQuestionButton, so when the
	                			// question was visible it is called twice.
	                			activity.showNextQuestionButton();
	                        }    

	                        @Override
	                        public void onAnimationRepeat(Animation animation) {
	                        }

	                        @Override
	                        public void onAnimationStart(Animation animation) {
	                        }
	                	});
		                                                 
		                v_answer.startAnimation(slideViewIn);                   
		               } 
		           }, 600);
				
	}
	
	/**
	 * Dims two wrong choices at random: each of the two passes draws an index until it is neither
	 * correct nor already dimmed, fades that choice's box to 25% opacity over 1.5 s and removes
	 * its row's click listener so it can no longer be picked.
	 */
	public void option5050(){
	    //get 2 choices and graying them out
	    List<Integer> dimmed = new ArrayList<Integer>();
	    for (int x = 1; x < 3; x++){
	        // nextFloat is in [0, 1), so the product truncates to 0, 1, 2 or 3.
	        int nextOne = (int) (new Random().nextFloat() * 4.0f);
	        while(dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1"))
	             nextOne = (int) (new Random().nextFloat() * 4.0f);
	        
	        dimmed.add(nextOne);      
	        
	        TextView img_choice = null;
	        
	        switch(nextOne) 
	        {
		        case 0:
		             img_choice = (TextView) view.findViewById(R.id.lbl_choice1);
		             break;
		        case 1:
		             img_choice = (TextView) view.findViewById(R.id.lbl_choice2);
		             break;
		        case 2:
		             img_choice = (TextView) view.findViewById(R.id.lbl_choice3);
		             break;
		        case 3:
		             img_choice = (TextView) view.findViewById(R.id.lbl_choice4);
		             break;
	        }
	        
	        if (img_choice != null){
		        // Relies on the layout nesting: label inside a RelativeLayout inside the TableRow
		        // that holds the listener.
		        RelativeLayout pParent = (RelativeLayout)img_choice.getParent();        
		        ObjectAnimator.ofFloat(pParent, View.ALPHA, 1F, 0.25F).setDuration(1500).start();
		        ((TableRow)img_choice.getParent().getParent()).setOnClickListener( null );
	        }
	    }
	}
	
	/**
	 * True once at least one pick has been counted, so optionRedo has a lastSelection to undo.
	 */
	public boolean canRedo(){
        return attempt > 0;
    }
	
	/**
	 * Undoes the latest pick: attempt drops by one, the index is unmarked, its box returns to the
	 * dark background and its row gets a fresh listener. Picking it again counts as attempt number
	 * attempt + 1, and reaching attempt 1 again sends another report.
	 */
	public void optionRedo(){
        attempt--;
         
        TextView img_choice = null;
        
        switch(lastSelection) 
        {
	        case 0:
	             img_choice = (TextView) view.findViewById(R.id.lbl_choice1);
	             break;
	        case 1:
	             img_choice = (TextView) view.findViewById(R.id.lbl_choice2);
	             break;
	        case 2:
	             img_choice = (TextView) view.findViewById(R.id.lbl_choice3);
	             break;
	        case 3:
	             img_choice = (TextView) view.findViewById(R.id.lbl_choice4);
	             break;
        }
        
        // Clearing the flag lets answerSelected accept this index again.
        choices[lastSelection] = false;                        
         
        ((RelativeLayout)img_choice.getParent()).setBackgroundResource(R.drawable.boxshadow_dark);
         
        // The index is copied into a final local because the listener must capture a fixed value
        // while lastSelection keeps changing.
        final int undone = lastSelection;
        ((TableRow)img_choice.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
	         public void onClick(View arg0) {
	        	 answerSelected(undone);
	         }
		});
    }
	
	/**
	 * Requests the audience poll for this question and, when results arrive, shows a whole-number
	 * percentage beside each choice and reveals the percentage views.
	 */
	public void optionPoll(){	
		CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest(){
	         public void receiveData(JSONArray receivedArray) {
	        	 try {	 
	        		 // Starts at 1 to count one extra vote that is later added to the correct
	        		 // choice, so the shares are taken of the real total.
	        		 int totalVotes = 1;
	        		 for (int y = 0; y < receivedArray.length(); y++){
	        			 JSONObject r = receivedArray.getJSONObject(y);
	        			 totalVotes += Integer.parseInt(r.getString("count"));
	        		 }
	        		 
	        		 int totalPercentage = 0;
	        		 
	        		 for (int x = 0; x < item.choices.size(); x++){	        			 
	        			 String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer")); 
	        			 TextView txt_choice = null;
	        			 
	        			 if (x == 0)
	        				 txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice1_Perc);
	        			 
	        			 if (x == 1)
	        				 txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice2_Perc);
	        			 
	        			 if (x == 2)
	        				 txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice3_Perc);
	        			 
	        			 if (x == 3)
	        				 txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice4_Perc);
	        			 
	        			 int votes = 0;
	        			 
	        			 for (int y = 0; y < receivedArray.length(); y++){
	        				 JSONObject r = receivedArray.getJSONObject(y);
	        				 String answerHash = r.getString("hash");
	        				 
	        				 // Poll rows are matched by the MD5 of the answer text; if several
	        				 // rows share a hash, the last one's count is used.
	        				 if (choiceHash.equals(answerHash)){
	        					 votes = Integer.parseInt(r.getString("count"));
	        				 }
	        			 }
	        			 
	        			 if (item.choices.get(x).get("IsCorrect").equals("1")){
	        				 votes++;
	        			 }
	        			 
	        			 // Percentages are truncated. Example: correct first choice with no votes,
	        			 // second and third with one vote each, fourth with none: totalVotes is 3,
	        			 // giving 33, 33, 33 and 0, a running total of 99.
	        			 int thePercentage = (int) ((float)votes / totalVotes * 100f);
        				 
        				 totalPercentage += thePercentage;
	        			 
	        			 // Caps the running total at 100 by trimming the current choice's share.
	        			 if (totalPercentage > 100){
	        				 thePercentage = thePercentage - (totalPercentage - 100);
	        			 }
	        			 
	        			 if (txt_choice != null){
        					txt_choice.setText(Integer.toString(thePercentage) + "%");
        				 }
	        			 
	        			 //the last choice takes up the rounding difference
	        			 if (totalPercentage != 100 & x == item.choices.size() - 1){
	        				 thePercentage = thePercentage - (totalPercentage - 100);
	        				 
        					if (txt_choice != null){
        						txt_choice.setText(Integer.toString(thePercentage) + "%");
        					}
	        			 }
	        		 }
	        		 
	        		 //check to see if there are any
	        		 if (receivedArray.length() > 0)
	        			 receivedArray.getJSONObject(0).getString("count");
	        		 
	        		 setPercentagesViews(true);
	        		
	        	 } catch (JSONException e) {
		     	     	// On a JSON error the percentage views stay hidden, as
		     	     	// setPercentagesViews(true) is skipped.
		     	     	e.printStackTrace();
		     	     	
		     	     	Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
	        	 }
	         }
		};
		
		String _id = activity.getCurrentMovie().id;
		if (episode != null)
			_id = episode.get("id");
		
		// Uses the same id, "6" tag and LinkID as the choice report in answerSelected.
		CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "6", item.LinkID);
	}
	
	/**
	 * Shows or hides all four percentage labels together with their backgrounds; INVISIBLE keeps
	 * their space in the layout.
	 */
	private void setPercentagesViews(boolean pShowIt){ 
		if (pShowIt){
			view.findViewById(R.id.iv_Tr_Choice1_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice1_Perc).setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice2_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice2_Perc).setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice3_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice3_Perc).setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice4_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice4_Perc).setVisibility(View.VISIBLE);
		}
		else{
			view.findViewById(R.id.iv_Tr_Choice1_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Tr_Choice1_Perc).setVisibility(View.INVISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice2_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Tr_Choice2_Perc).setVisibility(View.INVISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice3_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Tr_Choice3_Perc).setVisibility(View.INVISIBLE);
			
			view.findViewById(R.id.iv_Tr_Choice4_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Tr_Choice4_Perc).setVisibility(View.INVISIBLE);
		}
	}
}
