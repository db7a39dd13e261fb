/*
 * A fragment that shows one four-choice trivia question for a movie or series episode, then
 * reveals the correct answer with a fact and a second snapshot. onCreateView builds the asset
 * folder path from the host activity's game type, hides both panes, and calls presentQuestion when
 * the player may answer or presentAnswer when they may not. Taps go to answerSelected, which uses
 * the attempt, choices, answered and lastSelection fields to score the tap, colour the box and
 * reveal the answer. The lifelines option5050, optionRedo and optionPoll change those same fields
 * and views. The host activity's isQuestionPresented and isAnswerPresented flags are switched by
 * the two present methods.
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

public class GamesMovieMasterTrivia extends Fragment {

    /**
     * Host activity, cast in onCreateView; it supplies the question, movie, episode, game type,
     * sounds, timer and scoring callbacks.
     */
    GamesMovieMasterMain activity;
    /**
     * Replaced in onCreateView by the activity's current question; choices holds maps with
     * "Answer" and "IsCorrect", and followup holds "Question", "SnapShotFrame" and "Fact".
     */
    MoviemasterData item = new MoviemasterData();
    Movies movie;
    View view = null;
    /**
     * Base folder for snapshot images; it always ends with a slash so file names can be appended
     * directly.
     */
    String docDir = "";
    /**
     * Number of counted taps; answerSelected raises it, optionRedo lowers it, and it selects the
     * points tier.
     */
    int attempt = 0;
    /**
     * choices[i] becomes true once choice i is tapped, so repeat taps on it are ignored until
     * optionRedo clears it.
     */
    boolean[] choices = new boolean[4];
    /**
     * Set only on a correct pick; after that, answerSelected ignores all taps.
     */
    boolean answered = false;
    /**
     * Index of the most recent counted tap, or -1 before any; optionRedo undoes this index.
     */
    int lastSelection = -1;
    /**
     * Non-null only for series; its "id" replaces the movie id in folder paths and server calls.
     */
    HashMap<String, String> episode = null;


    /**
     * Example paths: SPG movie gives filesDir/movies/<movie id>/, SPG series gives
     * filesDir/movies/<episode id>/, any other game type gives
     * filesDir/MultiGame<mpgGameID>/<movie id>/.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.games_moviemaster_trivia, container, false);
        activity = (GamesMovieMasterMain) getActivity();
        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode(); // Obtain the current episode (null if not applicable)
        if (activity.gameType.equals("SPG")) {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
            if (!movie.series) {
                docDir += movie.id + "/";
            } else {
                docDir += episode.get("id") + "/";
            }
        } else docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
        // Both panes start GONE so that presentQuestion or the delayed slide in presentAnswer
        // decides what appears; poll percentages stay hidden until optionPoll succeeds.
        RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);
        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);
        setPercentagesViews(false);
        // When the player cannot answer, the question pane stays hidden and only the answer pane
        // slides in.
        if (activity.canAnswerMP) {
            presentQuestion();
        } else presentAnswer();
        return view;
    }

    public void presentQuestion() {
        TextView lbl_question = (TextView) view.findViewById(R.id.lbl_question);
        lbl_question.setText(item.followup.get("Question"));
        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
        v_question.setVisibility(View.VISIBLE);
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;
        ImageView img_question_snapshot = (ImageView) view.findViewById(R.id.img_question_snapshot);
        // For a SnapShotFrame of "12" the image path is docDir + "AppleTVAssets/frame_12.jpg",
        // loaded at size 320.
        String imagePath = docDir + "AppleTVAssets/frame_" + item.followup.get("SnapShotFrame") + ".jpg";
        CPLibrary.loadImage(imagePath, img_question_snapshot, 320);
        TextView lbl_choice1 = (TextView) view.findViewById(R.id.lbl_choice1);
        TextView lbl_choice2 = (TextView) view.findViewById(R.id.lbl_choice2);
        TextView lbl_choice3 = (TextView) view.findViewById(R.id.lbl_choice3);
        TextView lbl_choice4 = (TextView) view.findViewById(R.id.lbl_choice4);
        // Expects at least four choices; choice index i maps to lbl_choice(i+1), v_choice(i+1) and
        // answerSelected(i).
        lbl_choice1.setText(item.choices.get(0).get("Answer"));
        lbl_choice2.setText(item.choices.get(1).get("Answer"));
        lbl_choice3.setText(item.choices.get(2).get("Answer"));
        lbl_choice4.setText(item.choices.get(3).get("Answer"));
        final TableRow v_choice1 = (TableRow) view.findViewById(R.id.v_choice1);
        final TableRow v_choice2 = (TableRow) view.findViewById(R.id.v_choice2);
        final TableRow v_choice3 = (TableRow) view.findViewById(R.id.v_choice3);
        final TableRow v_choice4 = (TableRow) view.findViewById(R.id.v_choice4);
        // Click sounds are turned off on the rows; the slide sound comes from activity.playSound
        // instead.
        v_choice1.setSoundEffectsEnabled(false);
        v_choice2.setSoundEffectsEnabled(false);
        v_choice3.setSoundEffectsEnabled(false);
        v_choice4.setSoundEffectsEnabled(false);
        if (activity.canAnswerMP) {
            v_choice1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    answerSelected(0);
                }
            });
            v_choice2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    answerSelected(1);
                }
            });
            v_choice3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    answerSelected(2);
                }
            });
            v_choice4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    answerSelected(3);
                }
            });
        }
        // SLIDE THE CHOICES IN (LANDSCAPE ONLY)
        if (!activity.getIsPortrait()) {
            // Each row starts one display width to the right and slides to 0. With 75 ms staggers
            // and 300 ms per row, the fourth row ends at 225 + 300 = 525 ms.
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
                    activity.playSound(-7);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The game menu appears only when the slide ends; these checks stop a crash if
                    // the fragment lost its activity during the animation.
                    if (getActivity() != null) {
                        if (getActivity().findViewById(R.id.ll_Game_Menu) != null) {
                            LinearLayout _menu = (LinearLayout) getActivity().findViewById(R.id.ll_Game_Menu);
                            if (_menu != null) {
                                _menu.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Posting defers the start to a later turn of the main loop, after onCreateView has
            // returned the view.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    set.start();
                }
            });
        } else getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
    }


    // *******************************************************************************************************
    // THIS ROUTINE MANAGES AN ANSWER SELECTION
    // *******************************************************************************************************
    public void answerSelected(int selection) {
        // Ignores a second tap on the same choice and any tap after a correct pick.
        if (choices[selection] || answered) return;
        choices[selection] = true;
        attempt++;
        lastSelection = selection;
        if (attempt == 1) {
            // Only the first counted tap is reported. The answer text is sent as an MD5 hash, the
            // same form optionPoll matches against the server's counts.
            String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id; // Controlla se è una serie
            if (episode != null) movieid = episode.get("id");
            CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "11", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
        }
        if (attempt < 4) {
            if (item.choices.get(selection).get("IsCorrect").equals("1")) {
                int pointaward = 0;
                // Correct on the first, second or third counted tap earns 10, 6 or 2 points; for
                // example, one wrong tap then a right one gives 6.
                if (attempt == 1) pointaward = 10; else if (attempt == 2) pointaward = 6; else if (attempt == 3) pointaward = 2;
                answered = true;
                activity.questionAnswered(true, pointaward);
            } else activity.questionAnswered(false, 0);
            RelativeLayout img_choice = null;
            // selection is always 0 to 3 because only the four row listeners call this, so
            // img_choice is set.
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
            // A correct pick turns its box green and reveals the answer; a wrong pick only turns
            // its box red.
            if (answered) {
                img_choice.setBackgroundResource(R.drawable.boxshadow_green);
                presentAnswer();
            } else {
                img_choice.setBackgroundResource(R.drawable.boxshadow_red);
            }
            // After three wrong taps one box is untapped. With a single correct answer among four,
            // that box is the correct one, so it is marked green, the timer stops and the answer
            // is shown.
            if (attempt == 3 && !answered) {
                RelativeLayout img_choice1; // PRESENT THE CORRECT ANSWER AS GREEN
                if (!choices[0]) img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice1); else if (!choices[1]) img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice2); else if (!choices[2]) img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice3); else img_choice1 = (RelativeLayout) view.findViewById(R.id.bg_choice4);
                img_choice1.setBackgroundResource(R.drawable.boxshadow_green);
                activity.stopTimer();
                presentAnswer();
            }
        }
    }

    /**
     * Also called from onCreateView when the player cannot answer; in that case the question pane
     * was never shown.
     */
    public void presentAnswer() {
        TextView lbl_answer = (TextView) view.findViewById(R.id.lbl_answer);
        String stringBlue = "";
        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;
        // Scans all four choices and keeps the last one whose IsCorrect is "1".
        for (int i = 0; i < 4; i++) if (item.choices.get(i).get("IsCorrect").equals("1")) stringBlue = item.choices.get(i).get("Answer");
        String string = "The correct answer is " + stringBlue;
        SpannableString spanText = new SpannableString(string);
        // Colours only the answer part of the sentence; for "Jaws" the span runs from index 22,
        // the length of "The correct answer is ", to 26.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue) + stringBlue.length(), 0);
        lbl_answer.setText(spanText);
        TextView lbl_answer_recap = (TextView) view.findViewById(R.id.lbl_answer_recap);
        lbl_answer_recap.setText(item.followup.get("Fact"));
        // Snapshot
        ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);
        // The answer pane uses item.SnapShotFrame2, a separate frame from the question's followup
        // SnapShotFrame.
        CPLibrary.loadImage(docDir + "AppleTVAssets/frame_" + item.SnapShotFrame2 + ".jpg", img_answer_snapshot, 320);
        // Waits 600 ms, so the green and red boxes stay visible before the panes switch.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The fragment may have been removed during the delay; without this check
                // getActivity() could be null below.
                if (!isAdded()) return;
                final RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
                final RelativeLayout v_answer = (RelativeLayout) view.findViewById(R.id.v_answer);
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
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The question slides out only if it was visible; its listener then sets it GONE
                // so it cannot take taps.
                if (v_question.getVisibility() == View.VISIBLE) v_question.startAnimation(slideViewOut);
                Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
                slideViewIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The next-question button appears only after the answer pane has fully
                        // slid in.
                        activity.showNextQuestionButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v_answer.startAnimation(slideViewIn);
            }
        }, 600);
    }




    // ======================================
    // =============== LIFELINES ===============
    // ======================================

    public void option5050() {
        // Holds the indices already dimmed, so that the two passes dim two different wrong
        // choices.
        List<Integer> dimmed = new ArrayList<>();
        for (int x = 1; x < 3; x++) {
            // nextFloat() * 4 truncated gives an index from 0 to 3; the loop below redraws until
            // the index is neither the correct choice nor already dimmed.
            int nextOne = (int) (new Random().nextFloat() * 4);
            while (dimmed.contains(nextOne) | (item.choices.get(nextOne).get("IsCorrect").equals("1"))) nextOne = (int) (new Random().nextFloat() * 4);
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
            if (img_choice != null) {
                // A label's parent is its bg box, which fades to 25% opacity over 1.5 s. The
                // grandparent is the clickable row, whose listener is removed so the choice cannot
                // be picked.
                RelativeLayout pParent = (RelativeLayout) img_choice.getParent();
                ObjectAnimator anim = ObjectAnimator.ofFloat(pParent, View.ALPHA, 1f, .25f);
                anim.setDuration(1500);
                anim.start();
                TableRow pParentParent = (TableRow) img_choice.getParent().getParent();
                pParentParent.setOnClickListener(null); // The dimmed choice can no longer be selected
            }
        }
    }

    /**
     * True once at least one counted tap exists, which optionRedo needs in order to find
     * lastSelection.
     */
    public boolean canRedo() {
        return (attempt > 0);
    }

    /**
     * Call only after canRedo is true: with lastSelection at -1 no label is found. Because attempt
     * drops, a wrong tap, a redo and then a right tap count as attempt 1, earn 10 points and
     * report the choice again.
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
        RelativeLayout pParent = (RelativeLayout) img_choice.getParent();
        // Resets the red box to the neutral dark background.
        pParent.setBackgroundResource(R.drawable.boxshadow_dark);
        TableRow pParentParent = (TableRow) img_choice.getParent().getParent();
        // A final copy of the index is captured, so the new listener replays this choice even if
        // lastSelection changes later.
        final int undone = lastSelection;
        pParentParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answerSelected(undone);
            }
        });
    }

    public void optionPoll() {

        // Runs when the server replies with an array of objects, each holding an answer "hash" and
        // a vote "count".
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
            public void receiveData(JSONArray receivedArray) {
                // Starting at 1 adds one vote for the correct choice (see below), which also keeps
                // the divisor above zero for an empty reply.
                int totalVotes = 1;
                int totalPercentage = 0;
                try {
                    // Parso i dati per ottenere i numeri di tutte le risposte
                    for (int y = 0; y < receivedArray.length(); y++) {
                        totalVotes += Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                    }
                    // Adesso, per ogni risposta cerco il valore adeguato
                    // I visualizzo sullo schermo la percentuale ricevuta
                    for (int x = 0; x < item.choices.size(); x++) {
                        String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));
                        TextView txt_choice = null;
                        if (x == 0) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice1_Perc);
                        if (x == 1) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice2_Perc);
                        if (x == 2) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice3_Perc);
                        if (x == 3) txt_choice = (TextView) view.findViewById(R.id.tv_Tr_Choice4_Perc);
                        int votes = 0;
                        for (int y = 0; y < receivedArray.length(); y++) {
                            String answerHash = receivedArray.getJSONObject(y).getString("hash");
                            if (choiceHash.equals(answerHash))
                                votes = Integer.parseInt(receivedArray.getJSONObject(y).getString("count"));
                        }
                        // The correct choice gets the extra vote that was counted into totalVotes.
                        if (item.choices.get(x).get("IsCorrect").equals("1")) votes++;

                        // Example: counts of 2, 2 and 2 for three wrong answers and 0 for the
                        // correct fourth give a total of 7. The wrong ones show 28% each, and the
                        // last shows 14% plus the missing 2, which is 16%, so the shown values add
                        // up to 100.
                        int thePercentage = (int) (((1f * votes / (1f * totalVotes)) * 100f));
                        totalPercentage += thePercentage;
                        if (totalPercentage > 100) thePercentage -= (totalPercentage - 100);

                        if (txt_choice != null) txt_choice.setText(Integer.toString(thePercentage) + "%");
                        if ((x == item.choices.size() - 1) & (totalPercentage != 100)) thePercentage -= (totalPercentage - 100);
                        if (txt_choice != null) txt_choice.setText(Integer.toString(thePercentage) + "%");
                    }
                    if (receivedArray.length() > 0) {
                        receivedArray.getJSONObject(0).getString("count");
                    }
                    // The percentage badges appear only after every label is filled.
                    setPercentagesViews(true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
                }
            }
        };

        // Uses the same id rule as answerSelected: the episode id for series, otherwise the movie
        // id.
        String _id = activity.getCurrentMovie().id;
        if (episode != null) _id = episode.get("id");
        CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "11", item.LinkID);
    }

    // SHOW/HIDE PERCENTAGES VIEWS
    private void setPercentagesViews(boolean pShowIt) {
        if (pShowIt) {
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
}
