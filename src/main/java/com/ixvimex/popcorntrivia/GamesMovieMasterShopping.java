/*
 * Fragment that shows one shopping trivia question from the hosting GamesMovieMasterMain activity:
 * four choices over a snapshot frame, then an answer panel with up to two purchase links.
 * onCreateView resolves the asset folder and calls presentQuestion or presentAnswer, depending on
 * activity.canAnswerMP. Taps go through answerSelected, which scores each attempt via
 * activity.questionAnswered and calls presentAnswer after a correct pick or three misses. The
 * lifelines option5050, optionRedo and optionPoll are called from outside and work on the same
 * choices, attempt and lastSelection state. presentAnswer flips the activity's
 * isQuestionPresented/isAnswerPresented flags and animates the answer panel in after a delay.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class GamesMovieMasterShopping extends Fragment {
	
	/**
	 * Set in onCreateView; every other method relies on it, so none may run before the view is
	 * created.
	 */
	GamesMovieMasterMain activity;
	WebView webView;
	/**
	 * Replaced in onCreateView by the activity's current question; its choices list is read at
	 * indexes 0 to 3, and each map holds "Answer" and "IsCorrect".
	 */
	MoviemasterData item = new MoviemasterData();	
	View view = null;
	
	/**
	 * Base folder for snapshot and product images, always ending in "/"; filled in onCreateView.
	 */
	String docDir = "";

	/**
	 * Number of picks made so far; values 1 to 3 select the points awarded, and optionRedo
	 * decrements it.
	 */
	int attempt = 0;
	/**
	 * choices[i] becomes true once choice i is picked, which blocks repeat taps and lets the
	 * third-miss branch find the one unpicked choice.
	 */
	boolean[] choices = new boolean[4];
	/**
	 * Set only by a correct pick; after that answerSelected ignores every tap.
	 */
	boolean answered = false;
	/**
	 * Index of the most recent pick, -1 until the first one; optionRedo undoes this index.
	 */
	int lastSelection = -1;
	boolean isPortrait = false;
    /**
     * When non-null, its "id" replaces the movie id in the server calls and, for SPG series, in
     * the asset path.
     */
    HashMap<String, String> episode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.games_moviemaster_shopping, container, false);
		activity = (GamesMovieMasterMain) getActivity();

		item = activity.getCurrentQuestion();
		Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();

		// Example: SPG with a non-series movie whose id is "123" gives <filesDir>/movies/123/; any
		// other game type gives <filesDir>/MultiGame<mpgGameID>/<movie id>/.
		if(activity.gameType.equals("SPG")) {
			this.docDir = getActivity().getApplicationContext().getFilesDir()+"/movies/";
            if(!movie.series) this.docDir += movie.id + "/";
            else this.docDir += episode.get("id") + "/";
		}
		else { this.docDir = getActivity().getApplicationContext().getFilesDir()+"/MultiGame"+activity.mpgGameID + "/" + movie.id + "/"; }

		// Both panels start hidden so that only the present method chosen below reveals one of
		// them.
		final RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
		v_answer.setVisibility(View.GONE);

		final RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
		v_question.setVisibility(View.GONE);
		
		// Poll percentages stay hidden until optionPoll has data.
		setPercentagesViews(false);
		
		// A player who cannot answer skips straight to the answer panel.
		if(((GamesMovieMasterMain)getActivity()).canAnswerMP) presentQuestion();
		else { presentAnswer(); }
		
		
		return view;
	}
	
	
	
	public void presentQuestion() {
		
		RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
		v_question.setVisibility(View.VISIBLE);
		// These flags tell the activity which panel is active; presentAnswer sets them the other
		// way round.
		activity.isQuestionPresented = true;
		activity.isAnswerPresented = false;
		
		TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
		lbl_question.setText(item.Question);

	    ImageView img_question_snapshot = (ImageView) view.findViewById(R.id.img_question_snapshot);
	    // Example: SnapShotFrame 42 loads docDir + "AppleTVAssets/frame_42.jpg".
	    String imagePath = this.docDir+"AppleTVAssets/frame_"+item.SnapShotFrame+".jpg";
	    CPLibrary.loadImage(imagePath, img_question_snapshot, 160);

	    // Kept invisible until the landscape slide-in starts, where onAnimationStart reveals it.
	    final RelativeLayout buttons = (RelativeLayout) view.findViewById(R.id.v_buttonwrap);
	    if(buttons != null) buttons.setVisibility(View.INVISIBLE);
	    
	    TextView lbl_choice1 = (TextView) view.findViewById(R.id.lbl_Sh_choice1);
	    TextView lbl_choice2 = (TextView) view.findViewById(R.id.lbl_Sh_choice2);
	    TextView lbl_choice3 = (TextView) view.findViewById(R.id.lbl_Sh_choice3);
	    TextView lbl_choice4 = (TextView) view.findViewById(R.id.lbl_Sh_choice4);
	    
	    // Expects at least four choices; a shorter list would throw here.
	    lbl_choice1.setText(item.choices.get(0).get("Answer"));
	    lbl_choice2.setText(item.choices.get(1).get("Answer"));
	    lbl_choice3.setText(item.choices.get(2).get("Answer"));
	    lbl_choice4.setText(item.choices.get(3).get("Answer"));

	    final TableRow v_choice1 = (TableRow) view.findViewById(R.id.v_Sh_choice1);
	    final TableRow v_choice2 = (TableRow) view.findViewById(R.id.v_Sh_choice2);
	    final TableRow v_choice3 = (TableRow) view.findViewById(R.id.v_Sh_choice3);
	    final TableRow v_choice4 = (TableRow) view.findViewById(R.id.v_Sh_choice4);
	    
	    v_choice1.setSoundEffectsEnabled(false);
	    v_choice2.setSoundEffectsEnabled(false);
	    v_choice3.setSoundEffectsEnabled(false);
	    v_choice4.setSoundEffectsEnabled(false);
	    
	    // Rows get listeners only when the player may answer; otherwise they do not react to taps.
	    if(activity.canAnswerMP) {
	    	v_choice1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answerSelected(0); } });
	    	v_choice2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answerSelected(1); } });
	    	v_choice3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answerSelected(2); } });
	    	v_choice4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answerSelected(3); } });
	    }
	    
	    // In landscape, each row slides in from the right screen edge to its place, started 75 ms
	    // after the previous one, over 300 ms. In portrait the game menu is shown at once.
	    if(!activity.getIsPortrait()) {
		    
		    ObjectAnimator anim1 = ObjectAnimator.ofFloat(v_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    ObjectAnimator anim2 = ObjectAnimator.ofFloat(v_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    ObjectAnimator anim3 = ObjectAnimator.ofFloat(v_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    ObjectAnimator anim4 = ObjectAnimator.ofFloat(v_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		    anim1.setStartDelay(0);
		    anim2.setStartDelay(75);
		    anim3.setStartDelay(150);
		    anim4.setStartDelay(225);

		    final AnimatorSet set = new AnimatorSet();
		    set.setDuration(300);
		    set.playTogether(anim1,anim2,anim3,anim4);

		    
		    set.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					activity.playSound(-7);
					if(buttons != null) buttons.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// The game menu appears only once every row has settled.
					LinearLayout _menu = (LinearLayout) getActivity().findViewById(R.id.ll_Game_Menu);
					if(_menu != null) _menu.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		    
		    // Posting the start to the main looper runs it in a later message, after the current
		    // call, such as onCreateView, has returned.
		    Handler mainHandler = new Handler(Looper.getMainLooper());

		    mainHandler.post(new Runnable() { @Override public void run() { set.start(); } });
		} else {
			LinearLayout _menu = (LinearLayout) getActivity().findViewById(R.id.ll_Game_Menu);
			_menu.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	public void answerSelected(int selection) {
		
		// Ignores a second tap on a choice already picked and any tap after a correct pick.
		if(choices[selection] || this.answered) return;
		
		GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
		choices[selection] = true;
		lastSelection = selection;
		attempt++;
		
		// Only the first pick is reported to the server, as a hash of the answer text; optionPoll
		// matches votes against the same hash.
		if(attempt == 1) {
			String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
            if(this.episode != null) movieid = episode.get("id");
			CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "9", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
		}
		
		// Only the first three picks are scored or coloured.
		if (attempt < 4) {
			if (item.choices.get(selection).get("IsCorrect").equals("1")) {

				// Points fall with each attempt: correct on the first pick gives 10, on the second
				// 6, on the third 2.
				int pointaward = 0;
				if(attempt == 1) pointaward = 10;
				else if (attempt == 2) pointaward = 6;
				else if (attempt == 3) pointaward = 2;

				answered = true;
				activity.questionAnswered(true, pointaward);
			}
			else { activity.questionAnswered(false, 0); }
			
			RelativeLayout img_choice = null;
			
			switch(selection){
			    case 0: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice1); break;
			    case 1: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice2); break;
			    case 2: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice3); break;
			    case 3: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice4); break;
			}

		    // The picked box turns green and the answer is shown, or it turns red and the question
		    // stays open.
		    if(this.answered) { img_choice.setBackgroundResource(R.drawable.boxshadow_green); presentAnswer(); }
		    else { img_choice.setBackgroundResource(R.drawable.boxshadow_red); }
			
			// after the third wrong attempt, mark the remaining choice as correct anyway
			if(attempt == 3 && !answered) {
				// After three wrong picks one flag is still false, and this chain finds it: for
				// example, picks 0, 2 and 3 leave choices[1] false, so bg_Sh_choice2 turns green.
				if(!choices[0]) { img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice1); }
				else if(!choices[1]) { img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice2); }
				else if(!choices[2]) { img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice3); }
				else { img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice4); }
				img_choice.setBackgroundResource(R.drawable.boxshadow_green);
                // The round ends without a correct pick, so the activity's timer is stopped before
                // the answer is revealed.
                activity.stopTimer();
				presentAnswer();
			}
		}
	}
	
	
	
	
	public void presentAnswer() {
		
		activity.isQuestionPresented = false;
		activity.isAnswerPresented = true;
		
	    
	    TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
	
	    String stringBlue = "";
	    for(int i=0; i<4; i++) { 
	    	// The answer marked "IsCorrect" = "1" becomes the highlighted text; if more than one
	    	// is marked, the last one wins.
	    	if(item.choices.get(i).get("IsCorrect").equals("1")) stringBlue = item.choices.get(i).get("Answer");
	    }
	    
	    String s1 = "The correct answer is " + stringBlue;
	    SpannableString spanText = new SpannableString(s1);
	    // The span covers the first occurrence of the answer in s1; for the answer "Hat" that is
	    // characters 22 to 25 of "The correct answer is Hat".
	    spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), s1.indexOf(stringBlue), s1.indexOf(stringBlue)+stringBlue.length(), 0);
	    lbl_answer.setText(spanText);
	    
	    ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);
		String imagePath = this.docDir+"AppleTVAssets/frame_"+item.SnapShotFrame2+".jpg";
		CPLibrary.loadImage(imagePath, img_answer_snapshot, 160);
		
		TextView lbl_answer_title = (TextView) view.findViewById(R.id.lbl_answer_title);
		TextView lbl_answer_item1 = (TextView) view.findViewById(R.id.lbl_answer_item1);
		TextView lbl_answer_item2 = (TextView) view.findViewById(R.id.lbl_answer_item2);
		
		ImageView img_answer_item1 = (ImageView) view.findViewById(R.id.img_answer_item1);
		ImageView img_answer_item2 = (ImageView) view.findViewById(R.id.img_answer_item2);
		
		
		RelativeLayout v_answer_item1 = (RelativeLayout) view.findViewById(R.id.v_answer_item1);
		RelativeLayout v_answer_item2 = (RelativeLayout) view.findViewById(R.id.v_answer_item2);
		
		// The followup map holds the item name plus an actual and a substitute product, each with
		// a store title, an image file name and a buy link.
		lbl_answer_title.setText(item.followup.get("ShoppingItemName"));
		
		// Each product slot is shown only when its buy link is non-empty; otherwise its whole
		// container is removed from the layout.
		if(item.followup.get("BuyLinkActual").length() > 0) {
			lbl_answer_item1.setText(item.followup.get("StoreTitleActual"));
			imagePath = this.docDir+"AppleTVAssets/"+item.followup.get("ImageFileNameActual")+".jpg";
			CPLibrary.loadImage(imagePath, img_answer_item1, 220);
			
			// Copied into a final local so the click listener can capture it.
			final String url = item.followup.get("BuyLinkActual");

			img_answer_item1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openWebLink(url); } });
		} else { v_answer_item1.setVisibility(View.GONE); }
		
		if(item.followup.get("BuyLinkSubstitute").length() > 0) {
			lbl_answer_item2.setText(item.followup.get("StoreTitleSubstitute"));
			imagePath = this.docDir+"AppleTVAssets/"+item.followup.get("ImageFileNameSubstitute")+".jpg";
			CPLibrary.loadImage(imagePath, img_answer_item2, 220);
			
			final String url = item.followup.get("BuyLinkSubstitute");

			img_answer_item2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openWebLink(url); } });
		} else { v_answer_item2.setVisibility(View.GONE); }
		
		
	    // The 600 ms delay runs on the Handler of the calling thread; isAdded() stops the work if
	    // the fragment was detached in the meantime, when getActivity() would no longer return the
	    // activity.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {

	        @Override
	        public void run() {
	        	if (!isAdded()) return;
	        	RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
	        	RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
	        	v_answer.setVisibility(View.VISIBLE);
	            
	            
	            Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
	            slideViewOut.setAnimationListener(new Animation.AnimationListener() {
	                @Override
	                public void onAnimationStart(Animation animation)
	                {

	                }

	                @Override
	                public void onAnimationEnd(Animation animation)
	                {
	                	// A view animation does not change visibility, so the question panel is
	                	// hidden here to keep it from reappearing after the slide-out.
	                	RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
	        	        v_question.setVisibility(View.GONE);
	        	        
	        	        activity.showNextQuestionButton();
	                }
	                @Override
	                public void onAnimationRepeat(Animation animation)
	                {

	                }
	            });
	            
	            // The question slides out only if it is visible; when onCreateView goes straight
	            // to presentAnswer it is GONE, and only the slide-in runs.
	            if(v_question.getVisibility() == View.VISIBLE) v_question.startAnimation(slideViewOut);
	            
	            
	            Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
	            slideViewIn.setAnimationListener(new Animation.AnimationListener() {
	                @Override
	                public void onAnimationStart(Animation animation)
	                {

	                }

	                @Override
	                public void onAnimationEnd(Animation animation)
	                {
	        	        // Shows the next-question button when the answer panel has settled; the
	        	        // slide-out listener makes the same call, so it can run twice.
	        	        activity.showNextQuestionButton();
	                }
	                @Override
	                public void onAnimationRepeat(Animation animation)
	                {

	                }
	            });
	            
	            v_answer.startAnimation(slideViewIn);
	        }
	    }, 600);
	}
	
	
	/**
	 * Each tap on a product image logs event "102", calls assignGift(15) and opens the link in the
	 * activity's web view.
	 */
	public void openWebLink(String url) {
		CPLibrary.sendLogFull("102");
		activity.assignGift(15);
		activity.showWebview(url);
	}
	
	
	/**
	 * Dims two distinct wrong choices chosen at random. The loop body runs for x = 1 and 2, and
	 * the while loop redraws until it hits an index that is neither already dimmed nor correct, so
	 * at least two wrong choices must exist for it to finish.
	 */
	public void option5050() {
		List<Integer> dimmed = new ArrayList<Integer>();
		for(int x=1; x<3; x++) {
			// nextFloat() is in [0, 1), so scaling by 4 and truncating gives an index from 0 to 3.
			int nextOne = (int)(new Random().nextFloat() * 4);
			while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
				nextOne = (int)(new Random().nextFloat() * 4);
			}
			
			dimmed.add(nextOne);
			TextView img_choice = null;
			
			switch(nextOne){
			    case 0: img_choice = (TextView)view.findViewById(R.id.lbl_Sh_choice1); break;
			    case 1: img_choice = (TextView)view.findViewById(R.id.lbl_Sh_choice2); break;
			    case 2: img_choice = (TextView)view.findViewById(R.id.lbl_Sh_choice3); break;
			    case 3: img_choice = (TextView)view.findViewById(R.id.lbl_Sh_choice4); break;
			}
			
			if(img_choice != null) {
				// The label sits in a RelativeLayout inside a TableRow. The RelativeLayout fades
				// to 25% opacity over 1.5 s, and clearing the row's listener makes the dimmed
				// choice untappable.
				RelativeLayout pParent = (RelativeLayout) img_choice.getParent();
			    ObjectAnimator.ofFloat(pParent, View.ALPHA, 1.0f, 0.25f).setDuration(1500).start();
			    TableRow _pParent = (TableRow) img_choice.getParent().getParent();
			    _pParent.setOnClickListener(null);
			}
		}
	}
	
	
	
	/**
	 * Redo is available once at least one pick has been made.
	 */
	public boolean canRedo() {
		if(attempt > 0) return true;
		return false;
	}
	
	
	
	/**
	 * Undoes the last pick: it decrements the counter, clears its flag, restores the dark box and
	 * reattaches the row's tap listener. This needs lastSelection to be 0 to 3, so callers should
	 * check canRedo first. Only this fragment's state and the row change; nothing is sent to the
	 * activity.
	 */
	public void optionRedo() {
		attempt--;
		
		RelativeLayout img_choice = null;
		
		switch(this.lastSelection){
		    case 0: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice1); break;
		    case 1: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice2); break;
		    case 2: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice3); break;
		    case 3: img_choice = (RelativeLayout) view.findViewById(R.id.bg_Sh_choice4); break;
		}
		
		choices[this.lastSelection] = false;
		img_choice.setBackgroundResource(R.drawable.boxshadow_dark);
		
		final int undone = this.lastSelection;
		((TableRow)img_choice.getParent()).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answerSelected(undone); } });
	}
	
	
	
	/**
	 * Asks the server for the vote counts under the same id, "9" and LinkID that answerSelected
	 * reports to. The callback gets an array of objects with "hash" and "count" and fills in the
	 * percentage labels.
	 */
	public void optionPoll() {
		CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
 			@Override public void receiveData(JSONArray receivedArray) {
 				
 				try {
 					// Starting at 1 matches the extra vote the correct choice gets below, so the
 					// totals add up. Example: counts A(correct)=3 and B=1 give totalVotes 5, with
 					// A at 4/5 = 80% and B at 20%.
 					int totalVotes = 1;
 					int totalPercentage = 0;
 					for(int x=0; x<receivedArray.length(); x++) { totalVotes += Integer.parseInt(receivedArray.getJSONObject(x).getString("count")); }
 					
 					for(int x=0; x<item.choices.size(); x++) {
 					
	 					// Hashed the same way answerSelected reports a choice, so a hash from the
	 					// server matches the choice.
	 					String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
	 					int votes = 0;
	 					
	 					TextView txt_choice = null;
	 					if(x==0) txt_choice = (TextView) view.findViewById(R.id.tv_Sh_Choice1_Perc);
	 					if(x==1) txt_choice = (TextView) view.findViewById(R.id.tv_Sh_Choice2_Perc);
	 					if(x==2) txt_choice = (TextView) view.findViewById(R.id.tv_Sh_Choice3_Perc);
	 					if(x==3) txt_choice = (TextView) view.findViewById(R.id.tv_Sh_Choice4_Perc);
	 					
	 					for(int y=0; y<receivedArray.length(); y++) {
	 						String answerHash = receivedArray.getJSONObject(y).getString("hash");
	 						if(choiceHash.equals(answerHash)) { votes = Integer.parseInt(receivedArray.getJSONObject(y).getString("count")); }
	 					}
	 					
	 					if(item.choices.get(x).get("IsCorrect").equals("1")) { votes++; }
	 					
	 					// The cast truncates. Example: counts A(correct)=1, B=1 give a total of 3,
	 					// with A 2/3 → 66 and B 1/3 → 33; the running total reaches 99, and the
	 					// last choice, D, becomes 0 − (99 − 100) = 1%.
	 					int thePercentage = (int) (1f*votes/(1f*totalVotes) * 100f);
	 					
	 					totalPercentage += thePercentage;
	 					// Clamps a choice so the running total never goes past 100.
	 					if(totalPercentage > 100) thePercentage -= totalPercentage - 100;
	 					
	 					if(txt_choice != null) txt_choice.setText(Integer.toString(thePercentage) + "%");
	 					
	 					// rounding can leave the total at 99% or 101%; the last choice absorbs the difference
		 				if((totalPercentage != 100) & (x == item.choices.size() - 1)) { thePercentage -= (totalPercentage - 100); }
						
						if(txt_choice != null) txt_choice.setText(Integer.toString(thePercentage) + "%");
 					}
 					
 					if(receivedArray.length() > 0) { receivedArray.getJSONObject(0).getString("count"); }
	 				// Percentages appear only after every label is filled; a JSONException skips
	 				// this, so they stay hidden.
	 				setPercentagesViews(true);
 					
 				} catch (JSONException e) { e.printStackTrace(); Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");} } };
			
        String _id = activity.getCurrentMovie().id;
        if(this.episode != null) { _id = episode.get("id"); }
		CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "9", item.LinkID);
		
	}
	
	
	/**
	 * Shows or hides the four percentage labels and their backgrounds together.
	 */
	private void setPercentagesViews(boolean pShowIt) {
		if(pShowIt) {
			view.findViewById(R.id.iv_Sh_Choice1_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Sh_Choice1_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Sh_Choice2_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Sh_Choice2_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Sh_Choice3_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Sh_Choice3_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Sh_Choice4_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Sh_Choice4_Perc).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.iv_Sh_Choice1_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Sh_Choice1_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Sh_Choice2_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Sh_Choice2_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Sh_Choice3_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Sh_Choice3_Perc).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_Sh_Choice4_PercBackground).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_Sh_Choice4_Perc).setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean shouldGoBack() {
		
		if (!this.answered) return true;
		else return true;
	}
}
