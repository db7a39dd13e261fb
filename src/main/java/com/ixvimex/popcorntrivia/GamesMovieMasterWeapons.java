/*
 * Runs one multiple-choice question of the movie master game inside a fragment. onCreateView reads
 * the current question, movie and episode from the host GamesMovieMasterMain and works out the
 * local asset folder. It then shows either the question or, when the activity does not allow
 * answering, the answer straight away. Taps on the four choice rows go through answerSelected,
 * which counts attempts, reports the first pick to the server, scores through the activity, and
 * calls presentAnswer once the answer is right or three picks are used. The activity can also call
 * option5050, optionRedo and optionPoll, which work on the same attempt and choices state.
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

@SuppressWarnings("ConstantConditions")
public class GamesMovieMasterWeapons extends Fragment {

    /**
     * Question being shown; onCreateView replaces this placeholder with the activity's current
     * question, whose choices list is read by index 0 to 3 throughout.
     */
    MoviemasterData item = new MoviemasterData();
    View view = null;
    /**
     * Folder holding the question's snapshot frames, ending in a slash so that
     * "AppleTVAssets/frame_N.jpg" can be appended directly.
     */
    String docDir = "";
    /**
     * Number of picks made so far. answerSelected raises it, optionRedo lowers it, and only picks
     * made while it is below 4 are scored.
     */
    int attempt = 0;
    /**
     * One flag per choice index, set when that choice has been picked, so a choice cannot be
     * scored twice. optionRedo clears the flag of the last pick.
     */
    boolean[] choices = new boolean[4];
    /**
     * Becomes true only when a correct choice is picked. After that answerSelected ignores every
     * tap, and shouldGoBack starts checking the web view.
     */
    boolean answered = false;
    /**
     * Index of the most recent pick, or -1 before any pick. optionRedo relies on it being 0 to 3.
     */
    int lastSelection = -1;
    GamesMovieMasterMain activity;
    /**
     * Episode data from the activity. Its "id" replaces the movie id for series in folder paths,
     * server calls and image URLs.
     */
    HashMap<String,String> episode = null;
    CPLibrary.ImageDownloader imageDownloader1;
    CPLibrary.ImageDownloader imageDownloader2;
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layout is inflated without attaching, as the fragment system expects, and kept in the
        // view field for every later findViewById.
        view = inflater.inflate(R.layout.games_moviemaster_weapons, container, false);
        activity = (GamesMovieMasterMain) getActivity();

        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();

        // For single-player games ("SPG") assets sit under files/movies/ keyed by the movie id, or
        // by the episode id for a series. Otherwise they sit under a per-game MultiGame folder
        // keyed by the movie id. For example, game 7 and movie 42 give <filesDir>/MultiGame7/42/.
        if (activity.gameType.equals("SPG"))
        {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
            if (!movie.series)
                docDir += movie.id + "/";
            else
                docDir += episode.get("id") + "/";
        }
        else
        {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
        }

        // Hide both question and answer views until one is presented

        RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);

        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);

        // Poll percentages stay hidden until optionPoll receives results; INVISIBLE keeps their
        // space in the layout.
        setPercentagesViews(false);

        // When the activity does not allow answering, the answer card is shown at once and no
        // choice listeners are attached.
        if (activity.canAnswerMP)
            presentQuestion();
        else
            presentAnswer();

        return view;
    }

    public void presentQuestion() {

        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
        v_question.setVisibility(View.VISIBLE);

        // Flags on the activity record which card is up. presentAnswer flips them back.
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;

        TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
        lbl_question.setText(item.Question);

        // Load snapshot
        ImageView img_question_snapshot = (ImageView) view.findViewById(R.id.img_question_snapshot);
        // Frame number comes from the question, e.g. SnapShotFrame 12 gives
        // <docDir>AppleTVAssets/frame_12.jpg.
        String imagePath = docDir + "AppleTVAssets/frame_" + item.SnapShotFrame + ".jpg";

        CPLibrary.loadImage(imagePath, img_question_snapshot, 320);

        TextView lbl_choice1 = (TextView) view.findViewById(R.id.lbl_choice1);
        TextView lbl_choice2 = (TextView) view.findViewById(R.id.lbl_choice2);
        TextView lbl_choice3 = (TextView) view.findViewById(R.id.lbl_choice3);
        TextView lbl_choice4 = (TextView) view.findViewById(R.id.lbl_choice4);

        // Assumes the question has at least four choices; fewer would throw here.
        lbl_choice1.setText(item.choices.get(0).get("Answer"));
        lbl_choice2.setText(item.choices.get(1).get("Answer"));
        lbl_choice3.setText(item.choices.get(2).get("Answer"));
        lbl_choice4.setText(item.choices.get(3).get("Answer"));

        TableRow v_choice1 = (TableRow) view.findViewById(R.id.v_choice1);
        TableRow v_choice2 = (TableRow) view.findViewById(R.id.v_choice2);
        TableRow v_choice3 = (TableRow) view.findViewById(R.id.v_choice3);
        TableRow v_choice4 = (TableRow) view.findViewById(R.id.v_choice4);

        // Click sounds are turned off on the rows; the activity plays its own sound when the rows
        // slide in.
        v_choice1.setSoundEffectsEnabled (false);
        v_choice2.setSoundEffectsEnabled (false);
        v_choice3.setSoundEffectsEnabled (false);
        v_choice4.setSoundEffectsEnabled (false);

        // Each row passes its fixed index to answerSelected. option5050 and optionRedo later
        // remove or replace these listeners on the same rows.
        if (activity.canAnswerMP)
        {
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

        // In landscape the four rows slide in from the right edge of the screen, each starting 75
        // ms after the one before, so the last starts at 225 ms. The game menu is revealed only
        // when the set ends. In portrait the menu is shown at once with no animation.
        if (!activity.getIsPortrait()) {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(v_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(v_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(v_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(v_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0);

            anim1.setStartDelay(0);
            anim2.setStartDelay(75);
            anim3.setStartDelay(150);
            anim4.setStartDelay(225);

            final AnimatorSet set = new AnimatorSet();
            // Duration set on the AnimatorSet applies to each child animator, so every row takes
            // 300 ms after its own delay.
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

            // Start is posted to the main thread's queue, so the animation begins on a later pass
            // rather than inside onCreateView.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });
        } else {
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a tap on choice 0 to 3 and keeps the scoring rules. A right pick scores 10, 6 or 2
     * points on the first, second or third attempt and ends the question. A wrong pick is reported
     * with 0 points and turns red. After three wrong picks the last unpicked choice is shown green
     * and the answer card follows.
     */
    public void answerSelected(int selection) {

        // Repeated taps on an already picked choice, and any tap after a correct answer, are
        // ignored before attempt changes.
        if (choices[selection] || answered)
            return;

        GamesMovieMasterMain activity = (GamesMovieMasterMain)getActivity();
        // Check if selection is right!
        choices[selection] = true;
        attempt ++;
        lastSelection = selection;

        // SEND DATA TO SERVER FOR POLL TO PRELOAD PERCENTAGES.
        // ONLY AT FIRST ATTEMPT

        if (attempt == 1) {
            String movieid = ((GamesMovieMasterMain)getActivity()).getCurrentMovie().id;
            if (episode != null) movieid = episode.get("id");

            CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "3", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
        }

        // A fourth pick is never scored; it can only be reached through optionRedo, since the
        // third wrong pick ends the question.
        if (attempt < 4) {

            if (item.choices.get(selection).get("IsCorrect").equals("1")) {

                int pointaward = 0;
                if (attempt == 1)
                    pointaward = 10;
                else if (attempt == 2)
                    pointaward = 6;
                else if (attempt == 3)
                    pointaward = 2;

                answered = true;
                activity.questionAnswered(true, pointaward);

            } else {
                activity.questionAnswered(false, 0);
            }

            // Row background views are looked up by index, in the same 0 to 3 order as the choice
            // labels.
            RelativeLayout img_choice = null;

            // Pick the background of the selected choice

            switch (selection) {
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

            if (answered) {
                img_choice.setBackgroundResource(R.drawable.boxshadow_green);
                presentAnswer();
            } else {
                img_choice.setBackgroundResource(R.drawable.boxshadow_red);
            }

            // With no redo in between, three distinct wrong picks leave exactly one flag false.
            // The chain takes the first index still false, e.g. picks 0, 2 and 3 leave index 1 to
            // be shown green.
            if (attempt == 3 && !answered)
            {
                RelativeLayout img_choice1;
                if (!choices[0])
                    img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice1);
                else
                if (!choices[1])
                    img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice2);
                else
                if (!choices[2])
                    img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice3);
                else
                    img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice4);

                img_choice1.setBackgroundResource(R.drawable.boxshadow_green);

                // Timer is stopped here only; a correct pick leaves the timer to the activity's
                // questionAnswered.
                activity.stopTimer();
                presentAnswer();
            }
        }
    }

    /**
     * Fills the answer card from the question's followup data and then, after 600 ms, slides it
     * in. It is reached from onCreateView, from a correct pick, or after the third wrong pick.
     */
    public void presentAnswer() {

        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
        String stringBlue = "";
        // Scans all four choices, so if more than one is marked correct the last one found is
        // named.
        for (int i = 0; i < 4; i++) {
            if (item.choices.get(i).get("IsCorrect").equals("1"))
                stringBlue = item.choices.get(i).get("Answer");
        }
        String answerText = "The correct answer is " + stringBlue;

        SpannableString spanText = new SpannableString(answerText);
        // Only the answer text inside the sentence is coloured blue. Its position is found with
        // indexOf, e.g. "The correct answer is Sword" colours characters 22 to 27.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), answerText.indexOf(stringBlue), answerText.indexOf(stringBlue) + stringBlue.length(), 0);
        lbl_answer.setText(spanText);

        TextView lbl_answer_recap = (TextView) view.findViewById(R.id.lbl_answer_recap);
        lbl_answer_recap.setText(item.followup.get("IdsLUName"));

        // Load snapshot
        ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);
        // Uses the second frame number, SnapShotFrame2, for the answer card's image.
        String imagePath = docDir + "AppleTVAssets/frame_" + item.SnapShotFrame2 + ".jpg";

        CPLibrary.loadImage(imagePath, img_answer_snapshot,220);

        activity = (GamesMovieMasterMain) getActivity();
        Movies movie = activity.getCurrentMovie();

        // Load primary link
        ImageView img_answer_link1 = (ImageView) view.findViewById(R.id.img_answer_link1);
        ImageView img_answer_link2 = (ImageView) view.findViewById(R.id.img_answer_link2);

        // Each preview needs a non-empty link. The image URL joins the base, the movie or episode
        // id, "/WebSC/", the followup's IdsLUID and a suffix, e.g. id 42 and IdsLUID 9 give
        // .../data/42/WebSC/9_1.jpg. A placeholder is shown while Picasso loads it.
        if (item.followup.get("PrimaryLink").length() > 0) {

            // Parse image url

            String url = "https://api.trivia-data.example/data/";

            if (!movie.series)
                url += "" + movie.id;
            else
                url += "" + episode.get("id");

            url += "/WebSC/" + item.followup.get("IdsLUID") + "_1.jpg";

            img_answer_link1.setImageResource(R.drawable.loading_webpage_image);

            Picasso.with(CPLibrary.contxt).load(url).into(img_answer_link1);

            // Tapping the preview or its expand icon opens the link through the activity, awards
            // gift 15 and logs event "103".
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
            view.findViewById(R.id.iv_MMG_Weapons_ExpandWeb1).setOnClickListener(openWeb1);
        } else {
            ((RelativeLayout)img_answer_link1.getParent()).setVisibility(View.GONE);
        }

        // Load secondary link

        if (item.followup.get("SecondaryLink").length() > 0) {

            String url = "https://api.trivia-data.example/data/";

            if (!movie.series)
                url += "" + movie.id;
            else
                url += "" + episode.get("id");

            url += "/WebSC/" + item.followup.get("IdsLUID") + "_2.jpg";

            img_answer_link2.setImageResource(R.drawable.loading_webpage_image);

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
            view.findViewById(R.id.iv_MMG_Weapons_ExpandWeb2).setOnClickListener(openWeb2);
        } else {
            ((RelativeLayout)img_answer_link2.getParent()).setVisibility(View.GONE);
        }

        // Handler is bound to the calling thread's looper, which here is the UI thread. The 600 ms
        // delay gives the green or red choice highlight time to be seen first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Fragment may have been removed during the delay, and onDestroyView sets view to
                // null, so nothing runs once it is detached.
                if (!isAdded()) return;

                RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
                RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);

                v_answer.setVisibility(View.VISIBLE);

                Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);

                slideViewOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
                        v_question.setVisibility(View.GONE);

                        GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
                        activity.showNextQuestionButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // Question card slides out only if it is visible. When onCreateView goes straight
                // to the answer, it is already GONE and only the slide-in runs.
                if (v_question.getVisibility() == View.VISIBLE)
                    v_question.startAnimation(slideViewOut);

                Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
                // Both the slide-out and the slide-in call showNextQuestionButton when they
                // finish. When the question was visible, the activity therefore gets the call
                // twice.
                slideViewIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
                        activity.showNextQuestionButton();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                v_answer.startAnimation(slideViewIn);
            }
        }, 600l);

    }

    /**
     * Shows the in-layout web view over the card and loads the given URL with JavaScript on. The
     * exit button is wired to reduceWebView, and the WebView is kept in the webView field so
     * reduceWebView can clear it.
     */
    public void openWebLink(String url) {
        LinearLayout wvl = (LinearLayout)view.findViewById(R.id.webViewPlaceholder);
        wvl.setVisibility(View.VISIBLE);

        WebView wv = webView = (WebView)view.findViewById(R.id.webView1);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new CPLibrary.myWebViewClient());

        wv.loadUrl(url);
        view.findViewById(R.id.bt_Exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reduceWebView();
            }
        });
    }

    /**
     * Loads a blank page, then stops loading, and detaches the exit button. The placeholder is
     * made INVISIBLE, which shouldGoBack treats as closed. The null checks allow it to run when
     * openWebLink never set webView.
     */
    private void reduceWebView() {
        if (webView != null)
        {
            webView.loadUrl("about:blank");
        }
        view.findViewById(R.id.bt_Exit).setOnClickListener(null);
        LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
        if (webView != null)
        {
            webView.stopLoading();
        }
        wvl.setVisibility(View.INVISIBLE);
    }

    /**
     * Fades two different wrong choices to 25% opacity over 1.5 s and removes their row click
     * listeners, so they can no longer be picked. Indices are drawn at random from 0 to 3 and
     * redrawn until one is neither correct nor already dimmed. The question must therefore have at
     * least two incorrect choices, or the redraw loop never ends.
     */
    public void option5050() {
        List<Integer> dimmed = new ArrayList<Integer>();
        int x=1;
        // Loop runs for x = 1 and x = 2, dimming exactly two choices.
        for (x=1;x<3;x++) {
            int nextOne = (int) (new Random().nextFloat()*4);
            while (dimmed.contains(nextOne) | (item.choices.get(nextOne).get("IsCorrect").equals("1"))) {
                nextOne = (int) (new Random().nextFloat()*4);
            }

            dimmed.add(nextOne);

            TextView img_choice = null;

            switch (nextOne) {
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

            if (img_choice != null)
            {
                RelativeLayout pParent = (RelativeLayout) img_choice.getParent();
                ObjectAnimator.ofFloat(pParent, View.ALPHA, 1, 0.25F).setDuration(1500).start();
                // Label's grandparent is the clickable TableRow; clearing its listener is what
                // blocks the tap.
                TableRow pParent2 = (TableRow) img_choice.getParent().getParent();
                pParent2.setOnClickListener(null);
            }
        }
    }

    /**
     * True once any pick has been made. optionRedo needs this, since it indexes with
     * lastSelection.
     */
    public boolean canRedo() {
        return attempt > 0;
    }

    /**
     * Undoes the most recent pick: the attempt count drops by one, the choice's flag is cleared,
     * its background returns to the dark style, and its row is wired to answerSelected again. Only
     * the last pick can be undone, and lastSelection is not rewound.
     */
    public void optionRedo() {
        attempt--;
        TextView img_choice = null;

        switch (lastSelection) {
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

        choices[lastSelection] = false;
        ((RelativeLayout) img_choice.getParent()).setBackgroundResource(R.drawable.boxshadow_dark);
        // Index is copied to a final local because the anonymous listener can only capture
        // effectively final values, and lastSelection itself changes on later picks.
        final int undone = lastSelection;
        ((TableRow) img_choice.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerSelected(undone);
            }
        });
    }

    /**
     * Requests the server's vote counts for this question and shows them as a percentage beside
     * each choice. Results arrive through receiveData; the same movie or episode id, kind "3" and
     * LinkID are used as when the first pick was sent.
     */
    public void optionPoll() {

        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest()
        {
            @Override
            public void receiveData(JSONArray arrayList)
            {
                // Reply may arrive after the fragment is detached, when view is null.
                if (!isAdded()) return;
                try {
                    // Starts at 1, which also prevents division by zero when no votes exist. The
                    // correct choice gets one extra vote below, to match this extra 1.
                    int totalVotes = 1;
                    for (int y = 0; y < arrayList.length(); y++) {

                        totalVotes += Integer.parseInt(arrayList.getJSONObject(y).getString("count"));
                    }
                    int totalPercentage = 0;
                    for (int x=0; x<item.choices.size();x++){
                        String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
                        TextView txt_choice=null;

                        if (x==0) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice1_Perc);
                        if (x==1) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice2_Perc);
                        if (x==2) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice3_Perc);
                        if (x==3) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice4_Perc);


                        int votes=0;
                        for (int y = 0; y < arrayList.length(); y++) {
                            String answerHash = arrayList.getJSONObject(y).getString("hash");
                            if (choiceHash.equals(answerHash))
                                votes = Integer.parseInt(arrayList.getJSONObject(y).getString("count"));
                        }

                        if (item.choices.get(x).get("IsCorrect").equals("1"))
                            votes += 1;
                        // Each share is truncated to a whole percent. The running total is capped
                        // at 100 by trimming the current share. On the last choice any shortfall
                        // is added, e.g. counts B 1, C 1 with A correct give total 3. That yields
                        // A 33, B 33, C 33 and D 0, so D is raised by 1 to make 100.
                        int thePercentage = (int) ((( (1.0f) * votes) / (1.0f*totalVotes) )*100);
                        totalPercentage += thePercentage;
                        if (totalPercentage > 100)
                            thePercentage -= totalPercentage - 100;
                        // Label is set before and after the last-choice adjustment; the second
                        // setText holds the final value.
                        if (txt_choice != null)
                            txt_choice.setText(Integer.toString(thePercentage) + "%");

                        // On the last choice, adjust the percentage so the sum is 100
                        if ( (totalPercentage!=100) & ( x==item.choices.size()-1 ) )
                            thePercentage -= (totalPercentage - 100);
                        if (txt_choice != null)
                            txt_choice.setText(Integer.toString(thePercentage) + "%");
                    }

                    String count1 = "";
                    if (arrayList.length() > 0)
                        count1 = arrayList.getJSONObject(0).getString("count");

                    // Percentages become visible only after every label has been filled.
                    setPercentagesViews(true);

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
                }
            }
        };

        String _id = activity.getCurrentMovie().id;
        if (episode != null)
            _id = episode.get("id");

        CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "3", item.LinkID);
    }

    /**
     * Shows or hides all four percentage labels and their backgrounds together. Hiding uses
     * INVISIBLE so the choice rows do not shift.
     */
    private void setPercentagesViews(boolean pShowIt) {

        if (pShowIt)
        {
            view.findViewById(R.id.iv_Tr_Choice1_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice1_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Tr_Choice2_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice2_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Tr_Choice3_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice3_Perc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Tr_Choice4_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Tr_Choice4_Perc).setVisibility(View.VISIBLE);
        }
        else
        {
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
    public void onDestroyView()
    {

        // Each downloader is cancelled only if it was set.
        if (imageDownloader1 != null)
        {
            imageDownloader1.cancel(true);
        }
        if (imageDownloader2 != null)
        {
            imageDownloader2.cancel(true);
        }

        super.onDestroyView();
        // Cleared after the parent's teardown. Delayed callbacks check isAdded before they touch
        // it.
        view = null;
    }

    /**
     * Returns false only when the question is answered and the web view is open, and in that case
     * closes the web view first. Before an answer it always returns true.
     */
    public boolean shouldGoBack() {
        boolean canGoBack = true;
        if (!answered)
            canGoBack = true;
        else
        {
            LinearLayout wvl = (LinearLayout)view.findViewById(R.id.webViewPlaceholder);
            if (wvl.getVisibility() == View.VISIBLE) {
                reduceWebView();
                canGoBack = false;
            }
        }
        return canGoBack;
    }
}
