/*
 * Runs one multiple-choice question whose four choices are pictures, scores each pick, then swaps
 * to an answer panel with a recap and a two-option poll. onCreateView finds the image folder, then
 * calls presentQuestion or presentAnswer depending on the host's canAnswerMP. Taps on pictures go
 * to answerSelected, which updates the shared choices, attempt and answered state and reports each
 * pick to the host; it calls presentAnswer on a correct pick or after a third wrong one. The host
 * can call option5050, optionRedo (after checking canRedo) and optionPoll at any point, and these
 * change the same state. In the answer panel, tapping either ring calls sendDilemmaSelection, and
 * the server's reply is passed to animateRings.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class GamesMovieMasterDilemmas extends Fragment {

    /**
     * Host activity, set in onCreateView; every other method reads it, so none may run before
     * onCreateView.
     */
    GamesMovieMasterMain activity;
    /**
     * Current question, replaced in onCreateView by the host's current question; code indexes
     * choices 0 to 3 directly, so the list needs at least four entries.
     */
    MoviemasterData item = new MoviemasterData();
    View view = null;
    /**
     * Folder path ending in a slash; each image path is this prefix plus
     * "AppleTVAssets/WhoLUID_<key>.jpg".
     */
    String docDir = "";
    /**
     * Number of picks counted so far: the first pick triggers the server report, the count picks
     * the point award (10, 6 or 2), and optionRedo lowers it by one.
     */
    int attempt = 0;
    /**
     * One flag per choice, set once that choice is picked so a second tap on it is ignored;
     * optionRedo clears the flag for the last pick.
     */
    boolean [] choices = new boolean[4];
    /**
     * Becomes true on a correct pick and then blocks all further picks; nothing in this class
     * resets it.
     */
    boolean answered = false;
    /**
     * Index of the most recent pick, or -1 before any pick; optionRedo relies on it being 0 to 3.
     */
    int lastSelection = -1;

    /**
     * Episode map from the host; when it is not null, its "id" replaces the movie id in server
     * calls and, in single-player series mode, in the folder path.
     */
    HashMap<String,String> episode = null;

    /**
     * Inflates the layout, caches the root in view for later lookups, resolves docDir, and shows
     * either the question or the answer panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.games_moviemaster_dilemmas, container, false);
        view = v;
        container.setVisibility(View.VISIBLE);

        activity = (GamesMovieMasterMain)getActivity();

        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();

        episode = activity.getEpisode();
        // In "SPG" mode the folder is filesDir/movies/<id>/, where id is the movie's id, or the
        // episode's id for a series; for example, movie id "42" gives ".../movies/42/". In any
        // other mode the folder is filesDir/MultiGame<mpgGameID>/<movie id>/, and the episode is
        // ignored.
        if(activity.gameType.equals("SPG")) {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";

            if(!movie.series){
                docDir += movie.id + "/";
            }else{
                docDir += episode.get("id") + "/";
            }
        }else{
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
        }

        // Both panels start hidden so that only the one chosen below appears; presentAnswer
        // reveals v_answer only after its 600 ms delay.
        RelativeLayout v_answer = (RelativeLayout) v.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);
        RelativeLayout v_question = (RelativeLayout) v.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);

        // When the player may not answer, the question panel stays hidden, so the slide-out step
        // in presentAnswer is skipped and only the answer panel slides in.
        if(activity.canAnswerMP) {
            presentQuestion();
        }else{
            presentAnswer();
        }

        return v;
    }

    /**
     * Shows the question text and the four choice pictures, marks the host's state as
     * question-shown, and attaches tap handlers when answering is allowed.
     */
    public void presentQuestion(){
        RelativeLayout v_question = ((RelativeLayout)view.findViewById(R.id.v_question));
        v_question.setVisibility(View.VISIBLE);

        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;

        final TextView lbl_question = (TextView)view.findViewById(R.id.lbl_question);

        lbl_question.setText(item.Question);

        final ImageView img_choice1 = (ImageView)view.findViewById(R.id.img_choice1);
        final ImageView img_choice2 = (ImageView)view.findViewById(R.id.img_choice2);
        final ImageView img_choice3 = (ImageView)view.findViewById(R.id.img_choice3);
        final ImageView img_choice4 = (ImageView)view.findViewById(R.id.img_choice4);
        img_choice1.setSoundEffectsEnabled(false);
        img_choice2.setSoundEffectsEnabled(false);
        img_choice3.setSoundEffectsEnabled(false);
        img_choice4.setSoundEffectsEnabled(false);
        // The poll percentage badges stay hidden until optionPoll fills them in.
        setPercentagesViews(false);

        // Each picture is loaded by the choice's "Answer" key; BitmapFactory.decodeFile returns
        // null when the file is missing or can't be decoded, which leaves that ImageView blank.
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

        // Without canAnswerMP, the pictures only display and never call answerSelected.
        if(activity.canAnswerMP) {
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

        // In portrait the game menu appears at once. In landscape the four pictures slide in from
        // the right screen edge, each lasting 300 ms and starting 75 ms after the previous one
        // (the fourth runs from 225 to 525 ms), and the menu appears only when the whole set ends.
        if (activity.getIsPortrait()){
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        } else {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(img_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0F);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(img_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0F);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(img_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0F);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(img_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0F);

            anim1.setStartDelay(0L);
            anim2.setStartDelay(75L);
            anim3.setStartDelay(150L);
            anim4.setStartDelay(225L);

            final AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.playTogether(anim1, anim2, anim3, anim4);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    activity.playSound(-7);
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

            // Posting to the main looper makes the animation start on a later pass of the UI
            // message queue instead of inside this call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });

        }
    }

    /**
     * Handles a pick of choice 0 to 3. It ignores repeat picks and any pick after a correct
     * answer, scores the pick, outlines it green or red, and reveals the answer on success or
     * after the third wrong pick.
     */
    public void answerSelected(int selection){
        if(!choices[selection] && !answered){
            // This local variable hides the field; both refer to the same host activity.
            GamesMovieMasterMain activity = (GamesMovieMasterMain)getActivity();

            choices[selection] = true;
            lastSelection = selection;
            attempt++;
            // Only the first pick is sent to the server, as the MD5 hash of its "Answer" key
            // together with the episode id or, if there is none, the movie id.
            if(attempt == 1){
                String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
                if(episode != null){
                    movieid = episode.get("id");
                }
                CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "1", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
            }
            // A fourth pick is only recorded in the flags and counter; it is not scored, outlined
            // or sent to the host.
            if(attempt < 4) {
                if (item.choices.get(selection).get("IsCorrect").equals("1")) {
                    // The award drops with each attempt: a correct pick on the second try gives 6
                    // points and on the third gives 2. Each wrong pick reports false with 0
                    // points.
                    int pointaward = 0;
                    if(attempt == 1){
                        pointaward = 10;
                    }else if(attempt == 2){
                        pointaward = 6;
                    }else if(attempt == 3){
                        pointaward = 2;
                    }
                    answered = true;
                    activity.questionAnswered(true, pointaward);
                } else {
                    activity.questionAnswered(false, 0);
                }

                // Maps the selection index to its picture view; the same mapping from index to
                // view appears in option5050 and optionRedo.
                ImageView img_choice = null;
                switch (selection) {
                    case 0:
                        img_choice = (ImageView) view.findViewById(R.id.img_choice1);
                        break;
                    case 1:
                        img_choice = (ImageView) view.findViewById(R.id.img_choice2);
                        break;
                    case 2:
                        img_choice = (ImageView) view.findViewById(R.id.img_choice3);
                        break;
                    case 3:
                        img_choice = (ImageView) view.findViewById(R.id.img_choice4);
                        break;
                }

                if (answered) {
                    img_choice.setBackgroundResource(R.drawable.bg_border_green);
                    presentAnswer();
                } else {
                    img_choice.setBackgroundResource(R.drawable.bg_border_red);
                }

                // After three wrong picks, the first choice whose flag is still false is outlined
                // green; with three flags set, it is the only one left. The host timer is then
                // stopped and the answer is shown.
                if (attempt == 3 && !answered) {
                    ImageView img_choice1;
                    if (choices[0] == false) {
                        img_choice1 = (ImageView) view.findViewById(R.id.img_choice1);
                    } else if (choices[1] == false) {
                        img_choice1 = (ImageView) view.findViewById(R.id.img_choice2);
                    } else if (choices[2] == false) {
                        img_choice1 = (ImageView) view.findViewById(R.id.img_choice3);
                    } else {
                        img_choice1 = (ImageView) view.findViewById(R.id.img_choice4);
                    }
                    img_choice1.setBackgroundResource(R.drawable.bg_border_green);
                    activity.stopTimer();
                    presentAnswer();
                }
            }
        }
    }

    /**
     * Fills the answer panel with the character name, snapshot, recap and poll labels. After 600
     * ms it swaps the panels and arms the two poll rings.
     */
    public void presentAnswer(){
        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        ImageView img_answer_snapshot = (ImageView)view.findViewById(R.id.img_answer_snapshot);
        TextView lbl_answer = (TextView)view.findViewById(R.id.lbl_answer);
        TextView lbl_answer_recap = (TextView)view.findViewById(R.id.lbl_answer_recap);

        // The name is coloured inside the sentence. For example, the name "Rick" gives "The
        // correct answer is Rick", and the span covers indexes 22 to 26, since the fixed prefix is
        // 22 characters long.
        String string = "The correct answer is " + item.followup.get("CharacterName");
        String stringBlue = item.followup.get("CharacterName");

        SpannableString text = new SpannableString(string);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue) + stringBlue.length(), 0 );

        lbl_answer.setText(text);

        // The snapshot uses the followup's own "WhoLUID" key rather than a choice's "Answer" key.
        String imagePath = docDir + "AppleTVAssets/WhoLUID_" + item.followup.get("WhoLUID") + ".jpg";
        Bitmap bgImg = BitmapFactory.decodeFile(imagePath);
        img_answer_snapshot.setImageBitmap(bgImg);

        ((TextView) view.findViewById(R.id.tv_MMG_Dilemmas_ResponseText1)).setText( item.followup.get("FMRName"));
        ((TextView) view.findViewById(R.id.tv_MMG_Dilemmas_ResponseText2)).setText(item.followup.get("SMRName"));

        // Poll percentages stay hidden until animateRings receives the server's numbers.
        view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage1).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage2).setVisibility(View.INVISIBLE);

        lbl_answer_recap.setText(item.followup.get("Recap"));

        HashMap<String, String> responses = new HashMap<String, String>();

        // The Handler binds to the calling thread's looper, so presentAnswer must be called on the
        // UI thread. The 600 ms delay keeps the green outline from answerSelected visible before
        // the panels move.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The fragment may be detached during the delay, and getActivity would then return
                // null, so the swap is dropped.
                if (!isAdded()) return;
                RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
                RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);

                v_answer.setVisibility(View.VISIBLE);

                Animation slideViewOut = AnimationUtils
                        .loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
                slideViewOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.findViewById(R.id.v_question).setVisibility(View.GONE);
                        activity.showNextQuestionButton();
                    }
                });
                // Both animation listeners call showNextQuestionButton, so when the question panel
                // was visible, that method is called twice.
                if(v_question.getVisibility() == View.VISIBLE){
                    v_question.startAnimation(slideViewOut);
                }

                Animation slideViewIn = AnimationUtils
                        .loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
                slideViewIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activity.showNextQuestionButton();
                    }
                });
                v_answer.startAnimation(slideViewIn);
            }
        }, 600);

        // Each ring is a tap target: the first ring sends choice 2 and the second sends choice 3,
        // and sendDilemmaSelection removes both listeners so that only one tap counts.
        ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question1);
        progressBar1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CPLibrary.sendLogFull("106");
                activity.assignGift(16);
                sendDilemmaSelection(2);
            }
        });
        ProgressBar progressBar2 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question2);
        progressBar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CPLibrary.sendLogFull("106");
                activity.assignGift(16);
                sendDilemmaSelection(3);
            }
        });
    }

    /**
     * Sends the poll choice as a "dilemmaRecap" POST with the movie or episode id, the item's
     * LinkID and the choice number.
     */
    private void sendDilemmaSelection(final int pSelection) {

        ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question1);
        // Both listeners are cleared before the request so that a second tap, on either ring,
        // sends nothing.
        progressBar1.setOnClickListener(null);
        ProgressBar progressBar2 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question2);
        progressBar2.setOnClickListener(null);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("request", "dilemmaRecap");
        String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
        if(episode != null){
            movieid = episode.get("id");
        }
        params.put("movieid", movieid);
        params.put("itemid", item.LinkID);
        params.put("choice", Integer.toString(pSelection));

        CPLibrary.GeneratePostCall dilemmasPostCall = new CPLibrary.GeneratePostCall("https://api.trivia-service.example/v1/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject _res = new JSONObject(result);
                    // animateRings runs only when both "FMR" and "SMR" are present; a reply that
                    // is not a JSON object is only printed, so the rings stay empty.
                    if (_res.has("FMR") & _res.has("SMR"))
                        animateRings(_res.getInt("FMR"), _res.getInt("SMR"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        CPLibrary.goThroughCentralExecutor(dilemmasPostCall, params);
    }

    /**
     * Animates both rings from 0 to ten times the given value over 2.5 s, for example 37 to 370;
     * the layout's maximum progress decides how full that looks. The labels show the raw value,
     * such as "37%".
     */
    private void animateRings(int pValue1, int pValue2)
    {
        ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question1);
        ProgressBar progressBar2 = (ProgressBar) view.findViewById(R.id.pb_MMG_Dilemmas_Question2);

        ObjectAnimator pbAnimation1;
        pbAnimation1 = ObjectAnimator.ofInt(progressBar1, "progress", 0, (pValue1 *10));
        pbAnimation1.setDuration(2500);
        // The two rings use opposite interpolators, so they fill at different rates while ending
        // at the same time.
        pbAnimation1.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator pbAnimation2;
        pbAnimation2 = ObjectAnimator.ofInt(progressBar2, "progress", 0, (pValue2 *10));
        pbAnimation2.setDuration(2500);
        pbAnimation2.setInterpolator(new DecelerateInterpolator());

        pbAnimation1.start();
        pbAnimation2.start();

        view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage1).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage1)).setText(Integer.toString(pValue1) + "%");
        view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage2).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_MMG_Dilemmas_ResponsePercentage2)).setText(Integer.toString(pValue2) + "%");

    }

    /**
     * Fades out two wrong choices and removes their tap handlers. The loop runs twice (x = 1 and x
     * = 2).
     */
    public void option5050(){
        List<Integer> dimmed = new ArrayList<Integer>();

        for (int x=1; x < 3; x++) {

            // Draws a random index from 0 to 3 and redraws it while that index is already dimmed
            // or marks the correct choice. This needs at least two choices whose "IsCorrect" is
            // not "1", or the redraw loop never ends.
            int nextOne = (int) (new Random().nextFloat() * 4);
            while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
                nextOne = (int) (new Random().nextFloat() * 4);
            }
            dimmed.add(nextOne);

            ImageView img_choice = null;
            switch (nextOne) {
                case 0:
                    img_choice = (ImageView) view.findViewById(R.id.img_choice1);
                    break;
                case 1:
                    img_choice = (ImageView) view.findViewById(R.id.img_choice2);
                    break;
                case 2:
                    img_choice = (ImageView) view.findViewById(R.id.img_choice3);
                    break;
                case 3:
                    img_choice = (ImageView) view.findViewById(R.id.img_choice4);
                    break;
            }


            if (img_choice != null) {
                // The picture's parent must be a FrameLayout; the whole frame fades to 25 %
                // opacity over 1.5 s. The choices flags are not set here, so a later optionRedo
                // can give a listener back to a dimmed choice only if that choice was the last
                // pick.
                FrameLayout pParent = (FrameLayout) img_choice.getParent();
                ObjectAnimator.ofFloat(pParent, View.ALPHA, 1F, 0.25F).setDuration(1500).start();
                img_choice.setOnClickListener(null);
            }
        }
    }

    /**
     * True once at least one pick has been counted; the host should check this before calling
     * optionRedo, since optionRedo needs a valid lastSelection.
     */
    public boolean canRedo(){
        return (attempt > 0);
    }

    /**
     * Undoes the most recent pick: it lowers the attempt count, clears that choice's flag,
     * restores the plain border and reattaches its tap handler. It does not change answered or any
     * points the host has already received, and calling it twice undoes the same choice again.
     */
    public void optionRedo(){
        attempt--;

        ImageView img_choice = null;
        switch (lastSelection) {
            case 0:
                img_choice = (ImageView) view.findViewById(R.id.img_choice1);
                break;
            case 1:
                img_choice = (ImageView) view.findViewById(R.id.img_choice2);
                break;
            case 2:
                img_choice = (ImageView) view.findViewById(R.id.img_choice3);
                break;
            case 3:
                img_choice = (ImageView) view.findViewById(R.id.img_choice4);
                break;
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
     * Asks the server for audience votes, then shows a percentage on each choice.
     */
    public void optionPoll(){
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
            @Override
            public void receiveData(JSONArray receivedArray) {
                // totalVotes starts at 1, matching the extra vote added below to the correct
                // choice, so the shares add up to the received counts plus one.
                int totalVotes = 1;
                int totalPercentage = 0;
                int i = 0;
                try {
                    for (i=0;i<receivedArray.length(); i++) {
                        totalVotes = totalVotes + Integer.parseInt(receivedArray.getJSONObject(i).getString("count"));
                    }
                    // For each choice, the vote count is the count whose "hash" matches the MD5 of
                    // the choice's "Answer", and the correct choice gets one extra vote.
                    for (int x = 0; x < item.choices.size(); x++) {
                        String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
                        TextView txt_choice = null;
                        if (x==0) {
                            txt_choice=(TextView)view.findViewById(R.id.tv_Choice1_Perc);
                        }
                        if (x==1) {
                            txt_choice=(TextView)view.findViewById(R.id.tv_Choice2_Perc);
                        }
                        if (x==2) {
                            txt_choice=(TextView)view.findViewById(R.id.tv_Choice3_Perc);
                        }
                        if (x==3) {
                            txt_choice=(TextView)view.findViewById(R.id.tv_Choice4_Perc);
                        }
                        int votes = 0;
                        for (i=0;i<receivedArray.length(); i++) {
                            String answerHash = receivedArray.getJSONObject(i).getString("hash");
                            if (choiceHash.equals(answerHash)) {
                                votes = Integer.parseInt(receivedArray.getJSONObject(i).getString("count"));
                            }
                        }
                        if (item.choices.get(x).get("IsCorrect").equals("1")) {
                            votes++;
                        }

                        // Each share is rounded down. The running total is capped at 100, and any
                        // remainder goes to the last choice. For example, counts 2, 2 and 2 on
                        // choices A to C, with A correct, give a total of 7: A is 3/7, or 42; B
                        // and C are 28 each; and D, which has no votes, is raised from 0 to 2 so
                        // that the total is 100.
                        int thePercentage = (int)(votes * 1F / (totalVotes * 1F) * 100F);
                        totalPercentage+=thePercentage;
                        if (totalPercentage > 100) {
                            thePercentage-=totalPercentage-100;
                        }
                        if (txt_choice!= null) {
                            txt_choice.setText(Integer.toString(thePercentage) + "%");
                        }

                        if ((totalPercentage != 100) & (x==(item.choices.size()-1))) {
                            thePercentage-=totalPercentage-100;
                        }
                        if (txt_choice != null) {
                            txt_choice.setText(Integer.toString(thePercentage) + "%");
                        }
                    }
                    if (receivedArray.length() > 0) {
                        String fullC = receivedArray.getJSONObject(0).getString("count");
                    }
                    // The badges are shown only after every label has been filled, so the player
                    // never sees a partial set.
                    setPercentagesViews(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
                }
            }
    };
        // Uses the episode id when there is one, the same rule as the pick report and the poll
        // recap.
        String _id = activity.getCurrentMovie().id;
        if (episode!=null) {
            _id = episode.get("id");
        }
        CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "1", item.LinkID);

    }

    /**
     * Shows or hides the four badge backgrounds and labels together; INVISIBLE keeps their layout
     * space, so the choice pictures don't shift when the badges appear.
     */
    private void setPercentagesViews(boolean pShowIt){
        if (pShowIt) {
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
    };
};
