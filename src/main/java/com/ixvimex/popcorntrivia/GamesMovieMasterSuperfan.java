/*
 * Shows one four-choice movie trivia question, takes up to three picks, scores them, then slides
 * in an answer panel with the correct choice, a write-up and a snapshot. onCreateView reads the
 * current question, movie and episode from the hosting GamesMovieMasterMain and builds the asset
 * folder path. It then either presents the question, when the activity allows answering, or goes
 * straight to the answer. Taps go through answerSelected, which updates the per-question state in
 * attempt, choices, answered and lastSelection, reports each result to the activity and calls
 * presentAnswer once the question is settled. option5050, optionRedo and optionPoll act on the
 * displayed question; optionPoll fetches vote counts and fills the percentage labels that
 * setPercentagesViews shows or hides.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class GamesMovieMasterSuperfan extends Fragment {
    GamesMovieMasterMain activity;
    MoviemasterData item = new MoviemasterData();
    View view = null;
    String docDir = "";
    /**
     * Number of counted picks for this question; answerSelected raises it and optionRedo lowers
     * it, and its value at a correct pick decides the score.
     */
    int attempt = 0;
    /**
     * One flag per choice index 0..3, set when that choice is picked so a second tap on it is
     * ignored; optionRedo clears the flag of the last pick.
     */
    boolean[] choices = new boolean[4];
    /**
     * Set to true on a correct pick and never cleared here, so every later tap is ignored.
     */
    boolean answered = false;
    /**
     * Index of the most recent counted pick, -1 before any; optionRedo uses it to know which
     * choice to reopen.
     */
    int lastSelection = -1;
    /**
     * When not null, its "id" replaces the movie id in the server calls, and for a series in SPG
     * mode it also names the asset folder.
     */
    HashMap<String, String> episode = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because every other method looks up its widgets through this view.
        view =  inflater.inflate(R.layout.games_moviemaster_superfan, container, false);
        activity = (GamesMovieMasterMain) getActivity();
        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();
        // SPG assets live under files/movies/<id>/, where id is the movie's own for a film and the
        // selected episode's for a series; any other game type reads from
        // files/MultiGame<mpgGameID>/<movie id>/. For example, movie id 42 in SPG gives
        // <filesDir>/movies/42/.
        if (activity.gameType.equals("SPG")) {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
            if (movie.series == false) {
                docDir += movie.id + "/";
            } else {
                // is series and has selected an episode //
                docDir+= episode.get("id") + "/";
            }
        } else {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID +"/"+movie.id + "/";
        }
        // Both panels start GONE; presentQuestion, or the delayed part of presentAnswer, makes
        // them visible again.
        RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);
        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);

        // Setting % views...
        setPercentagesViews(false);

        // canAnswerMP decides whether the user may answer; if not, the answer is shown directly.
        // presentAnswer only schedules its panel swap for 600 ms later, so the visibility settings
        // just below run first.
        if (activity.canAnswerMP) {
            presentQuestion();
        }
        else {
            presentAnswer();
        }

        // These run after either branch, leaving the answer panel INVISIBLE and the question panel
        // VISIBLE. In the direct-answer case the question therefore shows until the delayed slide
        // in presentAnswer replaces it.
        if ((RelativeLayout)view.findViewById(R.id.v_answer) != null) {
            view.findViewById(R.id.v_answer).setVisibility(View.INVISIBLE);
        }
        if ((RelativeLayout)view.findViewById(R.id.v_question) != null)  {
            view.findViewById(R.id.v_question).setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void presentQuestion() {
        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question.setVisibility(View.VISIBLE);
        // The activity's flags record which panel is active; presentAnswer flips them the other
        // way.
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;

        TextView lbl_question = (TextView)view.findViewById(R.id.lbl_question);
        lbl_question.setText(item.Question);
        ImageView img_question_snapshot = (ImageView)view.findViewById(R.id.img_question_snapshot);
        // A WhoLUID of "0" means there is no image; portrait uses INVISIBLE to keep the image's
        // space, while landscape uses GONE to give that space to the other views.
        if (item.FK_WhoLUID.equals("0")) {
            if (activity.getIsPortrait()) {
                img_question_snapshot.setVisibility(View.INVISIBLE);
            }
            else {
                img_question_snapshot.setVisibility(View.GONE);
            }
        }
        else {
            // Example: WhoLUID 7 loads <docDir>AppleTVAssets/WhoLUID_7.jpg, passing 320 to
            // CPLibrary.loadImage.
            String imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.FK_WhoLUID + ".jpg";
            CPLibrary.loadImage(imagePath, img_question_snapshot, 320);
        }
        TextView lbl_choice1 = (TextView)view.findViewById(R.id.lbl_choice1);
        TextView lbl_choice2 = (TextView)view.findViewById(R.id.lbl_choice2);
        TextView lbl_choice3 = (TextView)view.findViewById(R.id.lbl_choice3);
        TextView lbl_choice4 = (TextView)view.findViewById(R.id.lbl_choice4);
        // The four choices are read by index 0..3, so item.choices needs at least four entries,
        // each with an "Answer" key.
        lbl_choice1.setText(item.choices.get(0).get("Answer"));
        lbl_choice2.setText(item.choices.get(1).get("Answer"));
        lbl_choice3.setText(item.choices.get(2).get("Answer"));
        lbl_choice4.setText(item.choices.get(3).get("Answer"));

        final TableRow v_choice1 = (TableRow)view.findViewById(R.id.v_choice1);
        final TableRow v_choice2 = (TableRow)view.findViewById(R.id.v_choice2);
        final TableRow v_choice3 = (TableRow)view.findViewById(R.id.v_choice3);
        final TableRow v_choice4 = (TableRow)view.findViewById(R.id.v_choice4);

        v_choice1.setSoundEffectsEnabled(false);
        v_choice2.setSoundEffectsEnabled(false);
        v_choice3.setSoundEffectsEnabled(false);
        v_choice4.setSoundEffectsEnabled(false);

        // Tap handlers are attached only when the activity allows answering; each passes its row's
        // 0-based index to answerSelected.
        if (((GamesMovieMasterMain)getActivity()).canAnswerMP) {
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



        // In landscape the four rows slide in from the right: each starts offset by the display
        // width and moves to 0 over 300 ms, staggered by 75 ms, so the last row ends at 225 + 300
        // = 525 ms. The set plays a sound on start and reveals the game menu when it ends.
        if (((GamesMovieMasterMain)getActivity()).getIsPortrait() == false) {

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
            set.playTogether(anim1, anim2, anim3, anim4);

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ((GamesMovieMasterMain)getActivity()).playSound(-7);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Posting the start to the main looper runs it only after the current main-thread
            // work, such as the view creation in progress, has finished.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });



        }

        else {

            // Portrait has no slide-in, so the game menu is shown at once.
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);

        }

    }

    /**
     * Handles a tap on choice selection (0..3). A tap counts only if that choice is not already
     * picked and no correct pick has been made. A correct pick scores 10, 6 or 2 points on attempt
     * 1, 2 or 3; for example, missing twice and then picking right gives 2. A wrong pick reports 0
     * points and leaves the question open.
     */
    public void answerSelected(int selection) {
        if(!choices[selection] && !answered) {
            choices[selection] = true;
            attempt ++;
            lastSelection = selection;
            // If optionRedo has brought attempt back to 0, the next counted pick is attempt 1
            // again, so it is sent to the server again and scores as a first try.
            if (attempt == 1) {
                String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
                if (episode != null) {
                    movieid = episode.get("id");
                }
                // The choice is reported as an MD5 hash of its answer text, the same form that
                // optionPoll matches vote entries against.
                CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(),movieid,"10",item.LinkID,CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
            }
            // After three misses, a tap on the last choice raises attempt to 4 and this block is
            // skipped, so that tap neither scores nor changes the display.
            if (attempt < 4) {
                int pointaward =0;
                if (item.choices.get(selection).get("IsCorrect").equals("1")) {
                    if (attempt ==1) {
                        pointaward =10;
                    }
                    else if (attempt ==2) {
                        pointaward =6;
                    }
                    else if (attempt ==3) {
                        pointaward =2;
                    }

                    answered = true;
                    activity.questionAnswered(true,pointaward);
                } else {
                    activity.questionAnswered(false,0);
                }


                // bg_choiceN is the background box of row N; green marks the correct pick and red
                // marks a miss.
                RelativeLayout img_choice=null;
                switch (selection) {
                    case 0: img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice1); break;
                    case 1: img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice2); break;
                    case 2: img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice3); break;
                    case 3: img_choice = (RelativeLayout)view.findViewById(R.id.bg_choice4); break;
                }
                // presentAnswer runs right after a correct pick; after a miss it runs only on the
                // third miss below.
                if (answered) {
                    img_choice.setBackgroundResource(R.drawable.boxshadow_green);
                    presentAnswer();
                } else {
                    img_choice.setBackgroundResource(R.drawable.boxshadow_red);
                }
                if (attempt == 3 && !answered) {
                    // third miss: highlight the one remaining (correct) choice
                    RelativeLayout img_choice1=null;
                    if (choices[0]==false) {
                        img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice1);
                    } else if (choices[1] == false) {
                        img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice2);
                    } else if (choices[2] == false) {
                        img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice3);
                    } else {
                        img_choice1 = (RelativeLayout)view.findViewById(R.id.bg_choice4);
                    }
                    img_choice1.setBackgroundResource(R.drawable.boxshadow_green);
                    // The timer is stopped here only on the third miss; the correct-pick path
                    // above calls presentAnswer without stopping it.
                    activity.stopTimer();
                    presentAnswer();
                }
            }
        }
    }
    /**
     * Fills the answer panel and, 600 ms later, swaps the panels: the answer slides in from the
     * top while a visible question slides out to the bottom. The text names the choice whose
     * IsCorrect is "1" (the last such one if there are several), with that answer colored CPblue.
     * For example, "Jaws" gives "The correct answer is Jaws" with the span over characters 22 to
     * 26.
     */
    public void presentAnswer() {

        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        TextView lbl_answer = (TextView)view.findViewById(R.id.lbl_answer);
        String stringBlue = "";
        String string;

        for (int i=0;i<4;i++) {
            if (item.choices.get(i).get("IsCorrect").equals("1")) {
                stringBlue = item.choices.get(i).get("Answer");
            }
        }
        string = "The correct answer is " + stringBlue;
        SpannableString spanText = new SpannableString(string);

        // If no choice is marked correct, stringBlue stays empty and the span covers no
        // characters.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue) + stringBlue.length(), 0);

        lbl_answer.setText(spanText);
        TextView lbl_answer_recap = (TextView)view.findViewById(R.id.lbl_answer_recap);
        lbl_answer_recap.setText(item.followup.get("WriteUp"));
        ImageView img_answer_snapshot = (ImageView)view.findViewById(R.id.img_answer_snapshot);

        // The snapshot is decoded at full size; BitmapFactory returns null when the frame file is
        // missing or cannot be decoded, and the image view then shows nothing.
        String imagePath = docDir + "AppleTVAssets/frame_"+item.followup.get("SnapShotFrame")+".jpg";
        Bitmap bgImg = BitmapFactory.decodeFile(imagePath);
        img_answer_snapshot.setImageBitmap(bgImg);

        // Handler() binds to the calling thread's looper, so presentAnswer must run on a thread
        // that has one, such as the main thread where taps and onCreateView run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The fragment may be removed during the 600 ms wait; returning early avoids
                // calling getActivity(), which returns null once the fragment is detached.
                if (!isAdded()) return;
                final RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
                final RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
                v_answer.setVisibility(View.VISIBLE);
                Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
                slideViewOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.findViewById(R.id.v_question).setVisibility(View.GONE);
                        activity.showNextQuestionButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The slide-out runs only if the question is showing. When it runs, both it and
                // the slide-in end by calling showNextQuestionButton, and the question panel ends
                // GONE.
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
                // The answer panel was made VISIBLE above, before its slide-in starts, so it is
                // drawn throughout the animation.
                v_answer.startAnimation(slideViewIn);

            }
        }, 600);

    }

    /**
     * Dims two random wrong choices. In each of two rounds it draws an index until it finds one
     * that is neither already dimmed nor marked correct, so it needs at least two choices whose
     * IsCorrect is not "1". Each dimmed row's box fades from alpha 1 to 0.25 over 1200 ms, and its
     * TableRow loses its click listener so it can no longer be picked.
     */
    public void option5050() {
        List<Integer> dimmed = new ArrayList<Integer>();
        for (int x=1;x<3;x++){
            // nextFloat() is in [0, 1), so multiplying by 4 and truncating gives 0, 1, 2 or 3.
            int nextOne = (int) (new Random().nextFloat() * 4);
            while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
                nextOne = (int) (new Random().nextFloat() * 4);
            }
            dimmed.add(nextOne);
            TextView img_choice = null;
            switch (nextOne) {
                case 0: img_choice = (TextView)view.findViewById(R.id.lbl_choice1); break;
                case 1: img_choice = (TextView)view.findViewById(R.id.lbl_choice2); break;
                case 2: img_choice = (TextView)view.findViewById(R.id.lbl_choice3); break;
                case 3: img_choice = (TextView)view.findViewById(R.id.lbl_choice4); break;
            }
            if (img_choice != null) {
                RelativeLayout pParent = (RelativeLayout)img_choice.getParent();
                final float start = 1f;
                final float end = .25f;
                ObjectAnimator.ofFloat(pParent, View.ALPHA,start,end).setDuration(1200).start();
                ((TableRow)img_choice.getParent().getParent()).setOnClickListener(null);
            }
        }
    }
    /**
     * True once at least one pick has been counted, which is when optionRedo can rely on
     * lastSelection holding a real index.
     */
    public boolean canRedo() {
        if (attempt > 0){
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Undoes the last counted pick. It lowers attempt by one, clears that choice's flag, returns
     * its box to boxshadow_dark and gives its row a fresh listener so it can be tapped again.
     * lastSelection keeps pointing at the same index afterwards.
     */
    public void optionRedo() {
        attempt--;
        TextView img_choice = null;
        switch (lastSelection) {
            case 0: img_choice = (TextView)view.findViewById(R.id.lbl_choice1); break;
            case 1: img_choice = (TextView)view.findViewById(R.id.lbl_choice2); break;
            case 2: img_choice = (TextView)view.findViewById(R.id.lbl_choice3); break;
            case 3: img_choice = (TextView)view.findViewById(R.id.lbl_choice4); break;
        }
        choices[lastSelection] = false;
        ((RelativeLayout)img_choice.getParent()).setBackgroundResource(R.drawable.boxshadow_dark);
        // The index is copied into a final local because the anonymous listener needs a value that
        // later changes to lastSelection cannot affect.
        final int undone = lastSelection;
        ((TableRow)img_choice.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerSelected(undone);
            }
        });

    }

    /**
     * Requests audience vote counts for this question and shows a percentage for each choice. The
     * server array holds objects with "hash" (compared with CPLibrary.md5Hash of each answer text)
     * and "count".
     */
    public void optionPoll() {
        CPLibrary.audienceHelpRequest theRequest = new  CPLibrary.audienceHelpRequest() {
            @Override
            public void receiveData(JSONArray receivedArray) {
                // totalVotes starts at 1 to balance the extra vote given to the correct choice
                // below; it also keeps the division nonzero when no votes arrive. A JSON error in
                // this loop returns before any label is set.
                int totalVotes = 1;
                int totalPercentage = 0;
                for (int y = 0; y < receivedArray.length(); y++) {
                    try {
                        totalVotes = totalVotes + Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.v("CP","MOVIE DATA REQUEST ERROR:  ");
                        return;
                    }
                }
                for(int x = 0; x< item.choices.size(); x++ ) {
                    String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
                    TextView txt_choice = null;
                    if (x==0) {
                        txt_choice =  (TextView) view.findViewById(R.id.tv_Tr_Choice1_Perc);
                    }
                    if (x==1) {
                        txt_choice =  (TextView) view.findViewById(R.id.tv_Tr_Choice2_Perc);
                    }
                    if (x==2) {
                        txt_choice =  (TextView) view.findViewById(R.id.tv_Tr_Choice3_Perc);
                    }
                    if (x==3) {
                        txt_choice =  (TextView) view.findViewById(R.id.tv_Tr_Choice4_Perc);
                    }
                    int votes = 0;
                    // If several entries share a hash, the count of the last one is used. A JSON
                    // error here returns after earlier labels are filled but before
                    // setPercentagesViews(true), so none of them become visible.
                    for (int y = 0; y < receivedArray.length(); y++) {
                        try {
                            String answerHash = receivedArray.getJSONObject(y).getString("hash");
                            if (choiceHash.equals(answerHash)) {
                                votes = Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.v("CP","MOVIE DATA REQUEST ERROR:  ");
                            return;
                        }
                    }
                    if (item.choices.get(x).get("IsCorrect").equals("1")) {
                        votes = votes +1;
                    }
                    // Shares are truncated toward zero. Worked example: counts of 3 (correct), 1,
                    // 1 and 0 give totalVotes 6 and shares 4/6=66, 16, 16 and 0, summing to 98;
                    // the last choice is then raised by 2 and shows 2%. With no votes at all, the
                    // correct choice shows 100% and the others show 0%.
                    int thePercentage = (int)((votes * 1f / (totalVotes * 1f)) * 100f);
                    totalPercentage+= thePercentage;
                    // Caps the running sum: a share that would push the total past 100 is cut by
                    // the excess.
                    if (totalPercentage > 100) {
                        thePercentage = thePercentage - (totalPercentage - 100);
                    }
                    if (txt_choice!=null) {
                        txt_choice.setText(Integer.toString(thePercentage)+"%");
                    }
                    // last choice absorbs the rounding difference so the total is 100%
                    if ((x==(item.choices.size() -1)) & (totalPercentage !=100)) {
                        thePercentage = thePercentage - (totalPercentage - 100);
                    }
                    if (txt_choice!=null) {
                        txt_choice.setText(Integer.toString(thePercentage)+"%");
                    }
                }

                if (receivedArray.length() > 0) {
                    try {
                        String votes = receivedArray.getJSONObject(0).getString("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
                        return;
                    }
                }


                // The percentage views are revealed only after all the labels are filled without a
                // JSON error.
                setPercentagesViews(true);
            }

        };
        // Votes are requested for the episode id when an episode is set, else for the movie id,
        // together with the question's LinkID.
        String _id = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
        if (episode != null) {
            _id = episode.get("id");
        }



        CPLibrary.goThroughCentralgetPollExecutor(theRequest,_id,"10", item.LinkID);
    }
    /**
     * INVISIBLE, unlike GONE, keeps the badges' space in the layout, so revealing poll results
     * later does not change the layout.
     */
    private void setPercentagesViews(boolean pShowIt){

        if (pShowIt) {

            /* This section of code takes the answer choices block and lets the image views and text views show up */
            view.findViewById(R.id.iv_Tr_Choice1_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice1_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Tr_Choice2_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice2_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Tr_Choice3_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice3_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Tr_Choice4_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice4_Perc).setVisibility(View.VISIBLE);
        }

        else {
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
