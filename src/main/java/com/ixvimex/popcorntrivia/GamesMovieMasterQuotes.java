/*
 * Shows one round of a "who said this quote" question, where the player picks the speaker from
 * four pictures, and then reveals the answer. onCreateView pulls the current question, movie and
 * episode from the hosting GamesMovieMasterMain and works out the asset folder. It then calls
 * presentQuestion or presentAnswer, depending on whether the player may answer. Taps go through
 * answerSelected, which scores, reports the first pick and, once the question is settled, calls
 * presentAnswer. The activity drives the helpers option5050, optionRedo/canRedo and optionPoll,
 * and these act on the same choices, attempt and lastSelection state.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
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

public class GamesMovieMasterQuotes extends Fragment {
	WebView wv;
	MoviemasterData item = new MoviemasterData();
	View view = null;
	String docDir = "";
	/**
	 * Number of picks counted so far; it sets the score tier and is lowered again by optionRedo.
	 */
	int attempt = 0;
	/**
	 * One flag per choice index 0–3, set once that picture has been picked, so a second tap on it
	 * is ignored.
	 */
	boolean[] choices = new boolean[4];
	/**
	 * Set only by a correct pick; after that answerSelected ignores every tap.
	 */
	boolean answered = false;
	/**
	 * Index of the most recent pick, or -1 before any pick; optionRedo uses it to undo that pick.
	 */
	int lastSelection = -1;
	/**
	 * Copied once from the activity when the view is created and used only for the answer font
	 * size.
	 */
	boolean isPortrait = false;
	HashMap<String, String> episode = new HashMap<String, String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.games_moviemaster_quotes, container, false);
		
		// The fragment assumes its host is GamesMovieMasterMain; any other host fails at this
		// cast.
		GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
		isPortrait = activity.isPortrait;
		
		item = activity.getCurrentQuestion();
		Movies movie = activity.getCurrentMovie();
		episode = activity.getEpisode();
		
		// In "SPG" games assets sit under files/movies/ in a folder named by the movie id, or by
		// the episode id for series. Other games use files/MultiGame<mpgGameID>/<movie id>/. The
		// trailing slash matters because later paths are appended directly.
		if( activity.gameType.equals("SPG" ) ) {
			docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
			if( !movie.series ) {
				docDir += movie.id + "/";
			}
			else {
				docDir += episode.get("id") + "/";
			}
		}
		else {
			docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
		}
		
		//hide the question and answer views until one is presented
		RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
		v_answer.setVisibility(View.GONE);
		RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question.setVisibility(View.GONE);
		RelativeLayout v_question2 = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question2.setVisibility(View.GONE);
		
		// Poll percentages start INVISIBLE rather than GONE, so they keep their layout space and
		// only appear after optionPoll gets data.
		setPercentagesViews(false);
		
		// Players who cannot answer go straight to the revealed answer, and presentAnswer is
		// written to cope with a question view that was never shown.
		if( ((GamesMovieMasterMain) getActivity()).canAnswerMP ) presentQuestion();
		else presentAnswer();
		
		return view;
	}
	
	/**
	 * Fills in the quote, loads the four speaker pictures and wires the taps. In landscape it
	 * slides the pictures in; in portrait it shows the game menu at once.
	 */
	public void presentQuestion() {
		RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question.setVisibility(View.VISIBLE);
		
		((GamesMovieMasterMain) getActivity()).isQuestionPresented = true;
		((GamesMovieMasterMain) getActivity()).isAnswerPresented = false;
		
		TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
		String text = "\"";
		// Missing quote lines are written back into the shared followup map as empty strings, so
		// later reads, including those in presentAnswer, never see null.
		if( item.followup.get("LineTop") == null ) item.followup.put("LineTop", "");
		if( item.followup.get("LineBottom") == null ) item.followup.put("LineBottom", "");
		// For example, LineTop "Hello\nthere" and LineBottom "friend" give the quoted text "Hello
		// there friend". It is prefixed with "Who said: ", so the blue span starts at index 10 and
		// covers the whole quoted part.
		if( item.followup.get("LineTop").length() > 0 ) text += item.followup.get("LineTop").trim().replace("\n", " ") + " ";
		if( item.followup.get("LineBottom").length() > 0 ) text += item.followup.get("LineBottom").replace("\n", " ");
		text += "\"";
		String fullText = "Who said: " + text;
		String highlightText = text; 
		SpannableString spanText = new SpannableString(fullText);                  
		if(highlightText != null){
			spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), 
					fullText.indexOf(highlightText), fullText.indexOf(highlightText)+highlightText.length(), 0);
		}
		lbl_question.setText(spanText);
		
		ImageView img_choice1 = (ImageView)view.findViewById(R.id.img_choice1);
		ImageView img_choice2 = (ImageView)view.findViewById(R.id.img_choice2);
		ImageView img_choice3 = (ImageView)view.findViewById(R.id.img_choice3);
		ImageView img_choice4 = (ImageView)view.findViewById(R.id.img_choice4);
		
		img_choice1.setSoundEffectsEnabled(false);
		img_choice2.setSoundEffectsEnabled(false);
		img_choice3.setSoundEffectsEnabled(false);
		img_choice4.setSoundEffectsEnabled(false);
		
		// Each picture is read from AppleTVAssets/WhoLUID_<Answer>.jpg in docDir. The list index
		// matches the image view number minus one, and answerSelected relies on that mapping.
		String imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg";
		Bitmap bgImg = BitmapFactory.decodeFile(imagePath); 
		img_choice1.setImageBitmap(bgImg);

		imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg";
		bgImg = BitmapFactory.decodeFile(imagePath); 
		img_choice2.setImageBitmap(bgImg);

		imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg";
		bgImg = BitmapFactory.decodeFile(imagePath); 
		img_choice3.setImageBitmap(bgImg);

		imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg";
		bgImg = BitmapFactory.decodeFile(imagePath); 
		img_choice4.setImageBitmap(bgImg);
		
		
		// Listeners are attached only when the player may answer, so spectators see the pictures
		// but their taps do nothing.
		if( ((GamesMovieMasterMain) getActivity()).canAnswerMP ) {
			img_choice1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					answerSelected( 0 );
				}
			});
			img_choice2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					answerSelected( 1 );
				}
			});
			img_choice3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					answerSelected( 2 );
				}
			});
			img_choice4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					answerSelected( 3 );
				}
			});
		}
		
		RelativeLayout v_question2 = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question2.setVisibility(View.VISIBLE);
		
		if( !((GamesMovieMasterMain) getActivity()).getIsPortrait() )
		{
			// Each picture starts one screen width to the right and slides to its place. The start
			// delays of 0, 75, 150 and 225 ms make them arrive one after another over the shared
			// 300 ms duration.
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(img_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(img_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
			ObjectAnimator anim3 = ObjectAnimator.ofFloat(img_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
			ObjectAnimator anim4 = ObjectAnimator.ofFloat(img_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
			
			anim1.setStartDelay(0);
			anim2.setStartDelay(75);
			anim3.setStartDelay(150);
			anim4.setStartDelay(225);

			final AnimatorSet set = new AnimatorSet();
			set.setDuration(300);
			set.playTogether(anim1, anim2, anim3, anim4);
			set.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The game menu is shown only after the slide finishes, so it cannot be used
					// while the pictures are still moving.
					getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE); 
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationStart(Animator animation) {
					((GamesMovieMasterMain) getActivity()).playSound(-7);
				}
			});

			Handler mainHandler = new Handler(Looper.getMainLooper());
			// Posting to the main looper makes the animation begin after this method returns and
			// the views just made visible have been laid out.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					set.start();
				}
			});
		}
		else {
			getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE); 
		}
	}
	
	/**
	 * Handles a tap on choice 0–3. The first attempt sends an md5 of the chosen answer text to the
	 * server. A correct pick is worth 10, 6 or 2 points on attempt 1, 2 or 3. After a third wrong
	 * pick the remaining choice is revealed.
	 */
	public void answerSelected( int selection ) {
		if( choices[selection] == true ) return;
		if( answered ) return;
		
		GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
		choices[selection] = true;
		lastSelection = selection;
		attempt++;
		
		if( attempt == 1 ) {
			String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id;
			// For series the episode id replaces the movie id, so the choice is reported against
			// the episode.
			if( episode != null ) movieid = episode.get("id");
			
			CPLibrary.goThroughCentralSendChoiceExecutor( new CPLibrary.sendUserChoice(), movieid , "7", item.LinkID, CPLibrary.md5Hash(item.choices.get( selection ).get("Answer")) );
		}
		
		// The check only matters after optionRedo, which can lower attempt; otherwise the
		// third-miss branch below has already ended the question before a fourth pick.
		if( attempt < 4 ) {
			if( item.choices.get( selection ).get("IsCorrect").equals("1") ) {
				//correct answer
				int pointaward = 0;
				if( attempt == 1 ) pointaward = 10;
				else if( attempt == 2 ) pointaward = 6;
				else if( attempt == 3 ) pointaward = 2;

				answered = true;
				activity.questionAnswered( true, pointaward );
			}
			else {
				//wrong answer
				activity.questionAnswered( false, 0 );
			}
			
			ImageView img_choice = null;
			switch( selection ) {
				case 0: img_choice = (ImageView)view.findViewById(R.id.img_choice1); break;
				case 1: img_choice = (ImageView)view.findViewById(R.id.img_choice2); break;
				case 2: img_choice = (ImageView)view.findViewById(R.id.img_choice3); break;
				case 3: img_choice = (ImageView)view.findViewById(R.id.img_choice4); break;
			}
			
			// A correct pick gets a green border and goes straight to the answer; a wrong pick
			// gets a red border and the player may try again.
			if( answered ) {
				img_choice.setBackgroundResource(R.drawable.bg_border_green);
				presentAnswer();
			} else img_choice.setBackgroundResource(R.drawable.bg_border_red);	
			
			// After three wrong picks exactly one choice is still unpicked. That choice is
			// outlined in green and the timer stopped before the answer is shown. For example,
			// with choices 0, 2 and 3 tried, index 1 is highlighted.
			if( attempt == 3 && !answered ) {
				ImageView img_choice1;
				if( choices[0] == false ) img_choice1 = (ImageView)view.findViewById(R.id.img_choice1);
				else if( choices[1] == false ) img_choice1 = (ImageView)view.findViewById(R.id.img_choice2);
				else if( choices[2] == false ) img_choice1 = (ImageView)view.findViewById(R.id.img_choice3);
				else img_choice1 = (ImageView)view.findViewById(R.id.img_choice4);
				img_choice1.setBackgroundResource(R.drawable.bg_border_green);
				activity.stopTimer();
				presentAnswer();
			}
		}    	
	}


	
	/**
	 * Fills the answer panel with the character name, snapshot and quote. After 600 ms it slides
	 * the question out and the answer in, and each slide ends by asking the activity to show the
	 * next-question button.
	 */
	public void presentAnswer() {
		((GamesMovieMasterMain) getActivity()).isQuestionPresented = false;
		((GamesMovieMasterMain) getActivity()).isAnswerPresented = true;
		
		ImageView img_answer_snapshot = (ImageView)view.findViewById(R.id.img_answer_snapshot);
		TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
		TextView lbl_quote = (TextView) view.findViewById(R.id.lbl_quote);
		
		// For a CharacterName of "Rick" the label reads "The correct answer is Rick", with the
		// blue span over indices 22–26.
		String fullText = "The correct answer is " + item.followup.get("CharacterName");
		String highlightText = item.followup.get("CharacterName");
		SpannableString spanText = new SpannableString(fullText);                  
		if(highlightText != null){
		  spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), 
		      fullText.indexOf(highlightText), fullText.indexOf(highlightText)+highlightText.length(), 0);
		}
		
		lbl_answer.setText( spanText );
		// The snapshot comes from AppleTVAssets/frame_<SnapShotFrame>.jpg in the same folder as
		// the choice pictures.
		String imagePath = docDir + "AppleTVAssets/frame_" + item.followup.get("SnapShotFrame") + ".jpg";
		CPLibrary.loadImage(imagePath, img_answer_snapshot, 130);
		
		float scale = getResources().getDisplayMetrics().density;
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float widthDp = displaymetrics.widthPixels / scale;
        
        float fontsize;
		if( isPortrait ) fontsize = 16;
		else fontsize = 22;
		
		//the quote lines may be missing when the question was never presented
		if( item.followup.get("LineTop") == null ) item.followup.put("LineTop", "");
		if( item.followup.get("LineBottom") == null ) item.followup.put("LineBottom", "");
		
		String quoteText = "";
		if( item.followup.get("LineTop").length() > 0 ) quoteText = item.followup.get("LineTop").replace("\n", " ");
		// The two quote lines are joined by one space only when both are non-empty. Unlike the
		// question text, the top line is not trimmed here and no quote marks are added.
		if( item.followup.get("LineTop").length() > 0 && item.followup.get("LineBottom").length() > 0 ) quoteText += " ";
		if( item.followup.get("LineBottom").length() > 0 ) quoteText += item.followup.get("LineBottom").replace("\n", " ");
		
	    Typeface fontOswald = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Oswald-Bold.ttf");
	    
		lbl_quote.setText( quoteText );
		
		lbl_quote.setTypeface(fontOswald);
		lbl_quote.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontsize );
		
		String url = item.followup.get("BioLink");
		// A BioLink starting with "nm" is treated as an IMDb person id and expanded into a full
		// name URL; any other value is used as it is.
		if( url.startsWith("nm") ) url = "http://www.imdb.com/name/" + item.followup.get("BioLink");
		
		view.findViewById(R.id.iv_MMG_Quotes_Web).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String url = item.followup.get("BioLink");
				if( url.startsWith("nm") ) url = "http://www.imdb.com/name/" + item.followup.get("BioLink");
				
				CPLibrary.sendLogFull("113");
			    GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
				activity.showWebview( url );					
			}
		});
		// The web button gets its listener above but is hidden here, so nothing in this method
		// makes it visible.
		view.findViewById(R.id.iv_MMG_Quotes_Web).setVisibility(View.GONE);

		GamesMovieMasterMain mainActivity = (GamesMovieMasterMain) getActivity();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  public void run() {
				// The delayed task may run after the fragment has been detached; the isAdded check
				// stops it from touching getActivity() then.
				if (!isAdded()) return;
				final RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
				final RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
				v_answer.setVisibility(View.VISIBLE);
				
				Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
				slideViewOut.setAnimationListener(new Animation.AnimationListener() {
				    @Override
				    public void onAnimationStart(Animation animation) {}
				    @Override
				    public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
				    	v_question.setVisibility(View.GONE);
						GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
				    	activity.showNextQuestionButton();
				    }
				 });
	
				// The slide-out runs only if the question is on screen, so when presentAnswer was
				// called from onCreateView only the answer slides in. When both run,
				// showNextQuestionButton is called once from each animation end.
				if( v_question.getVisibility() == View.VISIBLE )
					v_question.startAnimation(slideViewOut);
	
				Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
				slideViewIn.setAnimationListener(new Animation.AnimationListener() {
				    @Override
				    public void onAnimationStart(Animation animation) {}
				    @Override
				    public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationEnd(Animation animation) {
						GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
				    	activity.showNextQuestionButton();
				    }
				 });
				v_answer.startAnimation(slideViewIn);
		  }
		}, 600);
	}

	/**
	 * Dims two different wrong choices to 25% opacity over 1500 ms and removes their tap
	 * listeners. The loop runs twice, for x = 1 and 2.
	 */
	public void option5050() {
		List<Integer> dimmed = new ArrayList<Integer>(); 
		
		for( int x=1;x<3;x++ ) {
			int nextOne = (int) (new Random().nextFloat() * 4);
			// Rerolls while the index was already dimmed or is the correct answer, so the question
			// needs at least two choices whose IsCorrect is not "1" or this loop never ends.
			while( dimmed.contains(nextOne) | item.choices.get( nextOne ).get("IsCorrect").equals("1") ) {
				nextOne = (int) (new Random().nextFloat() * 4);
			}
			dimmed.add(nextOne);
			
			ImageView img_choice = null;
			switch( nextOne ) {
				case 0: img_choice = (ImageView)view.findViewById(R.id.img_choice1); break;
				case 1: img_choice = (ImageView)view.findViewById(R.id.img_choice2); break;
				case 2: img_choice = (ImageView)view.findViewById(R.id.img_choice3); break;
				case 3: img_choice = (ImageView)view.findViewById(R.id.img_choice4); break;
			}
			if( img_choice != null ) {
				ObjectAnimator.ofFloat(img_choice, View.ALPHA, 1f, .25f).setDuration(1500).start();
				img_choice.setOnClickListener(null);
			}
		}
	}
	/**
	 * True once at least one pick has been counted, which is also when lastSelection holds a valid
	 * index.
	 */
	public boolean canRedo() {
		return attempt > 0;
	}
	/**
	 * Undoes the last pick by lowering attempt, clearing its choices flag and restoring the plain
	 * border. It relies on lastSelection being 0–3, which holds only after answerSelected has run.
	 * The answered flag is left unchanged.
	 */
	public void optionRedo() {
		attempt--;
		ImageView img_choice = null;
		switch( lastSelection ) {
			case 0: img_choice = (ImageView)view.findViewById(R.id.img_choice1); break;
			case 1: img_choice = (ImageView)view.findViewById(R.id.img_choice2); break;
			case 2: img_choice = (ImageView)view.findViewById(R.id.img_choice3); break;
			case 3: img_choice = (ImageView)view.findViewById(R.id.img_choice4); break;
		}
		choices[lastSelection] = false;
		img_choice.setBackgroundResource(R.drawable.bg_border);
	}
	
	/**
	 * Asks the server for the audience votes on this question and shows them as a percentage under
	 * each choice, using the episode id for series.
	 */
	public void optionPoll() {
		CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {

			@Override
			public void receiveData(JSONArray receivedArray) {
				try
				{
					// The total starts at 1 to count the extra vote the correct choice gets below,
					// so the percentages still sum from one total.
					int totalVotes = 1;
					TextView txt_choice;
					int totalPercentage = 0;
					for (int y = 0; y < receivedArray.length(); y++)
					{
						totalVotes += Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
					}
				
					for (int x = 0; x < item.choices.size() ; x++)
					{
						// Server rows are matched to choices by the md5 of the answer text, the
						// same hash answerSelected sends on the first pick; choices with no
						// matching row get 0 votes.
						String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));

						txt_choice = null;
				
						if(x == 0) txt_choice = (TextView) view.findViewById(R.id.tv_Choice1_Perc);
						if(x == 1) txt_choice = (TextView) view.findViewById(R.id.tv_Choice2_Perc);
						if(x == 2) txt_choice = (TextView) view.findViewById(R.id.tv_Choice3_Perc);
						if(x == 3) txt_choice = (TextView) view.findViewById(R.id.tv_Choice4_Perc);
						
						int votes = 0;
						for (int y = 0; y < receivedArray.length(); y++)
						{
							String answerHash = receivedArray.getJSONObject(y).getString("hash");
							if(choiceHash.equals(answerHash)){
								votes =  Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
							}
						}
						if( item.choices.get(x).get("IsCorrect").equals("1") ) votes++;
						
						// The percentage is truncated. For example, counts A=1 and B=1 with C
						// correct give totalVotes 3, so A, B and C each get 33 and D gets 0, a
						// running total of 99.
						int thePercentage = (int)((float)votes / (float)totalVotes * 100);
						totalPercentage += thePercentage;
						
						//If total percentage is > 100 due to rounding down, subtract the overage
						if(totalPercentage > 100)
						{
							// Trims any overshoot from the choice that pushed the running total
							// past 100.
							thePercentage -= (totalPercentage - 100);
						}
						
						if(txt_choice != null)
							txt_choice.setText(Integer.toString(thePercentage) + "%");
				
						//If total percentage is < 100 due to rounding down, add to the last option
						if(((totalPercentage != 100) & (x == (item.choices.size()-1))))
						{
							thePercentage -= (totalPercentage - 100);
						}
				
						if(txt_choice != null)
							txt_choice.setText(Integer.toString(thePercentage) + "%");					
					}
					
					if(receivedArray.length() > 0)
					{
						receivedArray.getJSONObject(0).getString("count");
					}											
					// The percentage labels are revealed only after all four are filled; on a
					// JSONException they stay hidden.
					setPercentagesViews(true);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
				}				
			}
		};
		
		GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
		String _id = activity.getCurrentMovie().id;
		if( episode != null ) _id = episode.get("id");
		
		CPLibrary.goThroughCentralgetPollExecutor( theRequest, _id, "7", item.LinkID );

	}
	
	/**
	 * Shows or hides the four percentage labels and their backgrounds together. Hiding uses
	 * INVISIBLE so the layout does not shift when they appear.
	 */
	private void setPercentagesViews(boolean pShowIt)
	{
		if(pShowIt)
		{
			view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.VISIBLE);
		}
		else
		{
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
	public void onStop() {
		// Loads a blank page into the web view, when one is set, as the fragment stops.
		if( wv != null ) wv.loadUrl("about:blank");
	    super.onStop();
	}
}
