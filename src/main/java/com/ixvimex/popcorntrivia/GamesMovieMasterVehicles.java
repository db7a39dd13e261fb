/*
 * Shows one four-choice trivia question for the current movie or episode, then reveals the correct
 * answer with up to two follow-up links, all inside a GamesMovieMasterMain host. onCreateView
 * finds the local frame-image folder and either presents the question or, when the player may not
 * answer, jumps straight to the answer. Taps go to answerSelected, which tracks tries in choices
 * and attempt, reports each result to the host and calls presentAnswer once the answer is right or
 * after three misses. option5050, canRedo/optionRedo and optionPoll change the choice rows while
 * the question is shown. presentQuestion and presentAnswer keep the host's isQuestionPresented and
 * isAnswerPresented flags in step.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class GamesMovieMasterVehicles extends Fragment {

	/**
	 * Replaced in onCreateView by the host's current question. Its choices list is read at indices
	 * 0 to 3, each map holding "Answer" text and "IsCorrect", where "1" marks the correct one.
	 */
	MoviemasterData item = new MoviemasterData();
	/**
	 * Set in onCreateView by casting getActivity(), so the host must be a GamesMovieMasterMain.
	 */
	GamesMovieMasterMain activity;
	View view = null;
	/**
	 * Folder of local frame images, always ending in "/", so file names can be appended directly.
	 */
	String docDir = "";
	CPLibrary.ImageDownloader imageDownloader1;
	CPLibrary.ImageDownloader imageDownloader2;
	/**
	 * Picks that count toward scoring. answerSelected raises it, and optionRedo lowers it to undo
	 * a pick.
	 */
	int attempt = 0;
	/**
	 * One flag per choice position from 0 to 3, set once that choice has been picked so a repeat
	 * tap is ignored.
	 */
	boolean[] choices = new boolean[4];
	/**
	 * Set when the correct choice is picked. After that answerSelected ignores taps and
	 * shouldGoBack checks the web view.
	 */
	boolean answered = false;
	/**
	 * Index of the most recent pick, -1 before any. optionRedo undoes this one.
	 */
	int lastSelection = -1;
	WebView webView;
	/**
	 * When non-null, its "id" replaces the movie id in the choice report and the poll request.
	 */
	HashMap<String, String> episode = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.games_moviemaster_vehicles, container, false);
		activity = (GamesMovieMasterMain) getActivity();
		item = activity.getCurrentQuestion();
		Movies movie = activity.getCurrentMovie();
		episode = activity.getEpisode();
		// In "SPG" mode frames are under files/movies/<id>/, using the episode id for a series.
		// Otherwise they are under a MultiGame folder keyed by mpgGameID and the movie id.
		if(activity.gameType.equals("SPG")) {
			docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
			if(!movie.series)docDir += movie.id+"/";
			else docDir += episode.get("id")+"/";
		} else {
			docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame"+activity.mpgGameID+"/"+movie.id+"/";
		}
		// Both panels start hidden. presentQuestion shows the question panel, and the delayed
		// transition in presentAnswer shows the answer panel.
		RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
		v_answer.setVisibility(View.GONE);
		RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question.setVisibility(View.GONE);

		// Poll percentages stay hidden until optionPoll gets results.
		setPercentagesViews(false);
		// If the player cannot answer, the question panel stays GONE, so the transition in
		// presentAnswer only slides the answer in.
		if(activity.canAnswerMP) {
			presentQuestion();
		} else {
			presentAnswer();
		}
		return view;
	}
	
	
	public void presentQuestion() {
		RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
		v_question.setVisibility(View.VISIBLE);

		// The host reads these flags to know which panel is active.
		activity.isQuestionPresented = true; activity.isAnswerPresented = false;
		
		TextView lbl_question = (TextView)view.findViewById(R.id.lbl_question);
		lbl_question.setText(item.Question);
		ImageView img_question_snapshot = (ImageView)view.findViewById(R.id.img_question_snapshot);
		
		// The question snapshot is the local frame image numbered by SnapShotFrame.
		String imagePath = docDir+"AppleTVAssets/frame_"+item.SnapShotFrame+".jpg";
		CPLibrary.loadImage(imagePath, img_question_snapshot, 320);
		
		
		TextView lbl_choice1 = (TextView)view.findViewById(R.id.lbl_choice1);
		TextView lbl_choice2 = (TextView)view.findViewById(R.id.lbl_choice2);
		TextView lbl_choice3 = (TextView)view.findViewById(R.id.lbl_choice3);
		TextView lbl_choice4 = (TextView)view.findViewById(R.id.lbl_choice4);
		lbl_choice1.setText(item.choices.get(0).get("Answer"));lbl_choice2.setText(item.choices.get(1).get("Answer"));
		lbl_choice3.setText(item.choices.get(2).get("Answer"));lbl_choice4.setText(item.choices.get(3).get("Answer"));
		TableRow v_choice1 = (TableRow)view.findViewById(R.id.v_choice1);
		TableRow v_choice2 = (TableRow)view.findViewById(R.id.v_choice2);
		TableRow v_choice3 = (TableRow)view.findViewById(R.id.v_choice3);
		TableRow v_choice4 = (TableRow)view.findViewById(R.id.v_choice4);
		
		v_choice1.setSoundEffectsEnabled(false);v_choice2.setSoundEffectsEnabled(false);
		v_choice3.setSoundEffectsEnabled(false);v_choice4.setSoundEffectsEnabled(false);
        // Rows get click listeners only when the player may answer. Otherwise they stay inert.
        if (activity.canAnswerMP) {
            v_choice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(0);
                }
            });
            v_choice2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(1);
                }
            });
            v_choice3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(2);
                }
            });
            v_choice4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(3);
                }
            });
        }
		
        // In landscape the four rows slide in from the right, from the full display width to 0.
        // Each lasts 300 ms and starts 75 ms after the one before, so the fourth starts at 225 ms
        // and ends at 525 ms. The game menu shows when the set ends. In portrait it shows at once.
        if(!activity.getIsPortrait()) {
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(v_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(v_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(v_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		ObjectAnimator anim4 = ObjectAnimator.ofFloat(v_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
		anim1.setStartDelay(0);anim2.setStartDelay(75);anim3.setStartDelay(150);anim4.setStartDelay(225);
		final AnimatorSet set = new AnimatorSet();
		set.setDuration(300);
		set.playTogether(anim1,anim2,anim3,anim4);
		set.addListener(new Animator.AnimatorListener() {
			
			@Override public void onAnimationStart(Animator animation) {
				activity.playSound(-7);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				LinearLayout _menu = (LinearLayout)getActivity().findViewById(R.id.ll_Game_Menu);
				if(_menu!=null)_menu.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		// Start is posted to the main looper so it runs on the UI thread after the current work
		// there.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
		@Override public void run() {set.start();}});
        }else {
        	getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        }
	}

	public void answerSelected(int selection) {
		// Ignores a choice already tried and any tap after the correct answer is found.
		if(choices[selection]||answered)return;
		GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
		choices[selection] = true;
		attempt++;
		lastSelection = selection;
		// Only the first pick is reported. It sends the movie or episode id, "2", LinkID and the
		// md5 of the chosen answer text.
		if(attempt==1) {
			String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
			if(episode != null)movieid = episode.get("id");
			CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "2", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
		}
		// Points fall with each try: 10 on the first, 6 on the second, 2 on the third. For
		// example, miss, miss, then correct gives attempt 3 and 2 points. Each wrong pick reports
		// false with 0 points.
		if(attempt<4) {
		if(item.choices.get(selection).get("IsCorrect").equals("1")) {
			int pointaward = 0;
			if(attempt==1)pointaward = 10;
			else if(attempt==2)pointaward = 6;
			else if(attempt==3)pointaward = 2;
			answered = true;
			((GamesMovieMasterMain) getActivity()).questionAnswered(true,pointaward);
		} else {
			((GamesMovieMasterMain) getActivity()).questionAnswered(false,0);
		}
		RelativeLayout img_choice = null;
		switch (selection) {
		case 0:
			img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice1);
			break;
		case 1:
			img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice2);
			break;
		case 2:
			img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice3);
			break;
		case 3:
			img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice4);
			break;
		default:
			break;
		}
		// A correct pick turns its box green and shows the answer. A wrong pick turns its box red.
		if(answered) {
			img_choice.setBackgroundResource(R.drawable.boxshadow_green);
    		presentAnswer();
		} else {
			img_choice.setBackgroundResource(R.drawable.boxshadow_red);
		}
		// after three wrong attempts, reveal the remaining (correct) choice
		if(attempt==3 && !answered) {
			RelativeLayout img_choice1;
			// After three different wrong picks only one flag is still false, and that box turns
			// green. For example, picks 2, 0 and 3 leave choices[1] false, so bg_choice2 is
			// marked. The timer is stopped only on this path.
			if(!choices[0]) img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice1);
			else if(!choices[1]) img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice2);
			else if(!choices[2]) img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice3);
			else img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice4);
			img_choice1.setBackgroundResource(R.drawable.boxshadow_green);
			activity.stopTimer();
    		presentAnswer();
		}
		}
	
	}
	
	public void presentAnswer() {
		activity.isQuestionPresented = false; activity.isAnswerPresented = true;
		
		TextView lbl_answer = (TextView)view.findViewById(R.id.lbl_answer);
		String stringBlue = "";
		// The correct text is the last choice with IsCorrect "1". It is coloured CPblue in the
		// sentence below.
		for(int i=0 ; i<4 ; i++) {
			if(item.choices.get(i).get("IsCorrect").equals("1")) {
				stringBlue = item.choices.get(i).get("Answer");
			}
		}
	    String string = "The correct answer is "+stringBlue;
	    SpannableString spanText = new SpannableString(string);
	    // The colour span starts at the first place the answer text appears in the sentence and
	    // runs for its length.
	    spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)),string.indexOf(stringBlue)  , string.indexOf(stringBlue)+ stringBlue.length(), 0 );

		lbl_answer.setText(spanText);
		
		TextView lbl_answer_recap = (TextView)view.findViewById(R.id.lbl_answer_recap);
		lbl_answer_recap.setText(item.followup.get("IdsLUName"));
		
		ImageView img_answer_snapshot = (ImageView)view.findViewById(R.id.img_answer_snapshot);
		
		// The answer snapshot uses the second frame number and a size of 220, not the 320 used for
		// the question image.
		String imagePath = docDir+"AppleTVAssets/frame_"+item.SnapShotFrame2+".jpg";
		CPLibrary.loadImage(imagePath, img_answer_snapshot, 220);
		
		Movies movie = activity.getCurrentMovie();
		
		ImageView img_answer_link1 = (ImageView)view.findViewById(R.id.img_answer_link1);
		ImageView img_answer_link2 = (ImageView)view.findViewById(R.id.img_answer_link2);
		
		// Each link panel shows only when its link string is non-empty. Otherwise its parent
		// layout is hidden. The preview is a remote screenshot named by IdsLUID plus _1 or _2,
		// under the movie id or, for a series, the episode id.
		if(item.followup.get("PrimaryLink").length()>0) {
		String url = "https://api.moviedata.example/data/";
		if(!movie.series)url += ""+movie.id;
		else url += ""+episode.get("id");
		url += "/WebSC/"+item.followup.get("IdsLUID")+"_1.jpg";
		img_answer_link1.setImageResource(R.drawable.loading_webpage_image);
		Picasso.with(CPLibrary.contxt).load(url).placeholder(R.drawable.loading_webpage_image).error(R.drawable.loading_no_preview).into(img_answer_link1);
		// Tapping the preview opens the link in the host's web view, passes 15 to assignGift and
		// logs "103".
		View.OnClickListener openWeb1 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GamesMovieMasterMain pMMMAin = (GamesMovieMasterMain)getActivity();
				pMMMAin.showWebview(item.followup.get("PrimaryLink"));				
				activity.assignGift(15);
				CPLibrary.sendLogFull("103");
			}
		};
		img_answer_link1.setOnClickListener(openWeb1);
		view.findViewById(R.id.img_answer_link1).setOnClickListener(openWeb1);
		}
		else 	{
			RelativeLayout parent = (RelativeLayout)img_answer_link1.getParent();
			parent.setVisibility(View.GONE);}
		if(item.followup.get("SecondaryLink").length()>0) {
			String url = "https://api.moviedata.example/data/";
			if(!movie.series)url += ""+movie.id;
			else url += ""+episode.get("id");
			url += "/WebSC/"+item.followup.get("IdsLUID")+"_2.jpg";
			img_answer_link2.setImageResource(R.drawable.loading_webpage_image);
			Picasso.with(getActivity()).load(url).placeholder(R.drawable.loading_webpage_image).error(R.drawable.loading_no_preview).into(img_answer_link2);
			Picasso.with(CPLibrary.contxt).load(url).into(img_answer_link2);
			
			View.OnClickListener openWeb2 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GamesMovieMasterMain pMMMAin = (GamesMovieMasterMain)getActivity();
					pMMMAin.showWebview(item.followup.get("SecondaryLink"));				
					activity.assignGift(15);
					CPLibrary.sendLogFull("103");
				}
			};
			img_answer_link2.setOnClickListener(openWeb2);
			view.findViewById(R.id.img_answer_link2).setOnClickListener(openWeb2);
		}
		else 	{
			RelativeLayout parent = (RelativeLayout)img_answer_link2.getParent();
			parent.setVisibility(View.GONE);}
		
		//TRANSITION BETWEEN QUESTION AND ANWER
		Handler handler = new Handler();
		// After 600 ms the question panel slides out, but only if it is still visible, while the
		// answer panel slides in. The isAdded check skips all of this if the fragment has left its
		// activity by then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) return;
				final RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
				final RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
				v_answer.setVisibility(View.VISIBLE);
				Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
				
				slideViewOut.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						// A view animation does not change the view's real visibility, so the
						// question is set GONE when it ends. Without this it would snap back into
						// view.
						RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
						v_question.setVisibility(View.GONE);
						activity.showNextQuestionButton();
					}
					@Override public void onAnimationRepeat(Animation animation) {} });
				
				if(v_question.getVisibility()==View.VISIBLE)v_question.startAnimation(slideViewOut);
				Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
				R.anim.in_from_top_translate);
				slideViewIn.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						// Both listeners call showNextQuestionButton, so it runs twice when the
						// question panel was visible and once when only the answer slid in.
						activity.showNextQuestionButton();
					}
					@Override public void onAnimationRepeat(Animation animation) {}
				});
				v_answer.startAnimation(slideViewIn);
			}}, 600);
		
	}

	/**
	 * Shows the in-fragment web view with JavaScript enabled and binds the exit button to
	 * reduceWebView.
	 */
	public void openWebLink(String url) {
		
		LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
		wvl.setVisibility(View.VISIBLE);
		webView = (WebView) view.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CPLibrary.myWebViewClient());
		webView.loadUrl(url);
		
		ImageView bt_Exit = (ImageView)view.findViewById(R.id.bt_Exit);
		bt_Exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reduceWebView();
			}
		});
		
	}
	/**
	 * Loading about:blank clears the page before it is hidden. INVISIBLE keeps the placeholder's
	 * layout space. The exit listener is cleared so a later tap does nothing until openWebLink
	 * binds it again.
	 */
	private void reduceWebView() {
		if(webView != null) {
			webView.loadUrl("about:blank");
		}
		ImageView bt_Exit = (ImageView)view.findViewById(R.id.bt_Exit);
		bt_Exit.setOnClickListener(null);
		LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
		if(webView != null)webView.stopLoading();
		wvl.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The loop runs for x = 1 and 2, so two different wrong choices fade to 25% opacity over 1.5 s
	 * and lose their row listeners. The question needs at least two choices not marked correct, or
	 * the redraw loop cannot finish.
	 */
	public void option5050() {
		List<Integer> dimmed = new ArrayList<Integer>();
		for(int x=1 ; x<3 ; x++) {
			// A random index from 0 to 3. It is drawn again while it is already dimmed or is the
			// correct choice.
			int nextOne = (int) (new Random().nextFloat()*4);
			while(dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")){
				nextOne = (int) (new Random().nextFloat()*4);
			}
			dimmed.add(nextOne);
			TextView img_choice = null;
			switch (nextOne) {
			case 0:
				img_choice = (TextView)view.findViewById(R.id.lbl_choice1);
				break;
			case 1:
				img_choice = (TextView)view.findViewById(R.id.lbl_choice2);
				break;
			case 2:
				img_choice = (TextView)view.findViewById(R.id.lbl_choice3);
				break;
			case 3:
				img_choice = (TextView)view.findViewById(R.id.lbl_choice4);
				break;
			default:
				break;
			}
			if(img_choice != null) {
				// Each label's parent is its background layout, and the grandparent is the
				// TableRow that holds the click listener.
				RelativeLayout pParent = ((RelativeLayout)img_choice.getParent());
				ObjectAnimator.ofFloat(pParent, View.ALPHA, 1f, 0.25f).setDuration(1500).start();
				((TableRow)img_choice.getParent().getParent()).setOnClickListener(null);
			}
		}
	}

	/**
	 * True once at least one pick counts, which means lastSelection holds a real index.
	 */
	public boolean canRedo() {
		return attempt > 0;
	}
	
	/**
	 * Undoes the last pick. It lowers attempt, clears that choice's flag, resets its box to dark
	 * and binds the row again so the choice can be picked once more. lastSelection must be 0 to 3,
	 * as canRedo ensures.
	 */
	public void optionRedo() {
		attempt--;
		TextView img_choice = null;
		switch (lastSelection) {
		case 0:
			img_choice = (TextView)view.findViewById(R.id.lbl_choice1);
			break;
		case 1:
			img_choice = (TextView)view.findViewById(R.id.lbl_choice2);
			break;
		case 2:
			img_choice = (TextView)view.findViewById(R.id.lbl_choice3);
			break;
		case 3:
			img_choice = (TextView)view.findViewById(R.id.lbl_choice4);
			break;
		default:
			break;
		}
		choices[lastSelection] = false;
		((RelativeLayout)img_choice.getParent()).setBackgroundResource(R.drawable.boxshadow_dark);
		final int undone = lastSelection;
		((TableRow)img_choice.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerSelected(undone);
			}
		});
	}

	/**
	 * Asks the server for vote counts on this question. The callback turns the counts into a
	 * percentage badge for each choice.
	 */
	public void optionPoll() {
		
		CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
			@Override
			public void receiveData(JSONArray receivedArray) {
				// The reply may arrive after the fragment is detached. In that case it is dropped,
				// since view lookups would fail.
				if (!isAdded()) return;
				try {
					// Starting at 1, and adding one vote to the correct choice below, keeps the
					// divisor above zero and balances the extra vote. With an empty reply the
					// total is 1 and the correct choice gets 1 vote, so it shows 100% and the
					// others show 0%.
					int totalVotes = 1;
					int totalPercentage = 0;
					for(int y=0 ; y<receivedArray.length() ; y++) {
						totalVotes += Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
					}
					for(int x=0 ; x<item.choices.size() ; x++) {
						String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
						int votes = 0;
						TextView txt_choice = null;
						if(x==0)txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice1_Perc);
						if(x==1)txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice2_Perc);
						if(x==2)txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice3_Perc);
						if(x==3)txt_choice = (TextView)view.findViewById(R.id.tv_Tr_Choice4_Perc);
						for(int y=0 ; y<receivedArray.length() ; y++) {
							String answerHash = receivedArray.getJSONObject(y).getString("hash");
							if(choiceHash.equals(answerHash)) {
								votes = Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
							}
						}
						if(item.choices.get(x).get("IsCorrect").equals("1")) {
							votes++;
						}
						// Percentages are cut to whole numbers. For example, counts of 2, 2 and 2
						// on choices 1 to 3 with choice 4 correct and no votes give a total of 7.
						// That yields 28, 28 and 28, then 1/7 = 14, for a sum of 98. The last-row
						// step adds the missing 2 to show 16.
						int thePercentage = (int) (1f * votes / (1f*totalVotes) * 100f);
						totalPercentage += thePercentage;
						// If the running sum passes 100, this choice is cut back so the sum up to
						// here is exactly 100.
						if(totalPercentage>100)thePercentage -= totalPercentage-100;
						if(txt_choice != null)txt_choice.setText(Integer.toString(thePercentage) + "%");

							//if the percentage does not reach 100%, and this is the last answer, then you need to add the difference to this answer, or it will display low
							if((totalPercentage!=100)&(x==item.choices.size()-1))thePercentage -= totalPercentage-100;
							if(txt_choice != null)txt_choice.setText(Integer.toString(thePercentage) + "%");
						
					}

					
					if(receivedArray.length()>0) {
						receivedArray.getJSONObject(0).getString("count");
					}
					// The badges are shown only after all four texts are set.
					setPercentagesViews(true);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
				}
			}
		};
		
		// The request is keyed by the episode id when there is one, otherwise the movie id, plus
		// "2" and LinkID.
		String _id = activity.getCurrentMovie().id;
		if(episode != null)_id = episode.get("id");
		CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "2", item.LinkID);
		
	}
	
	/**
	 * Shows or hides all four badge and text pairs together. INVISIBLE keeps their layout space so
	 * the rows do not shift.
	 */
	private void setPercentagesViews(boolean pShowIt) {
		if(pShowIt) {
			view.findViewById(R.id.iv_Tr_Choice1_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice1_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Tr_Choice2_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice2_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Tr_Choice3_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice3_Perc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.iv_Tr_Choice4_PercBackground).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_Tr_Choice4_Perc).setVisibility(View.VISIBLE);
		} else {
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
	
	
	
	@Override
	public void onDestroyView() {
		// Cancels any pending downloads before the view goes away. view is then set to null, so
		// later code that reads it needs a live view.
		if(imageDownloader1 != null)imageDownloader1.cancel(true);
		if(imageDownloader2 != null)imageDownloader2.cancel(true);
		super.onDestroyView();
		view = null;
	}
	
	/**
	 * Returns false only when the question is answered and the web view is open. In that case it
	 * collapses the web view instead of letting the back action go ahead. In every other case it
	 * returns true.
	 */
	public boolean shouldGoBack() {
		boolean _return = true;
		if(!answered)_return = true; else {
			LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
			if(wvl.getVisibility()==View.VISIBLE) {
				reduceWebView();
				_return = false;
			}
		} return _return;
	}
	
}
