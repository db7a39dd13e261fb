/*
 * A four-image recipe trivia screen that reads its question, movie and optional episode from the
 * hosting GamesMovieMasterMain and saves them in fields. onCreateView builds an asset directory
 * and then shows either the question or, when activity.canAnswerMP is false, the answer straight
 * away. Taps on an image go to answerSelected. It scores each attempt and calls presentAnswer
 * after a correct pick or a third wrong one. presentAnswer fills in the recipe name, artwork,
 * recipe details and shopping links, then swaps the panels. The public help methods (option5050,
 * optionRedo, optionPoll) and shouldGoBack work on the same state as the question flow: item,
 * attempt, choices, answered and lastSelection.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ObjectSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class GamesMovieMasterRecipes extends Fragment {

    /**
     * Set once in onCreateView by casting getActivity(). Most methods read the activity's flags
     * and callbacks through this field.
     */
    GamesMovieMasterMain activity;
    WebView webView;

    /**
     * Replaced in onCreateView by the activity's current question. Its choices list holds maps
     * keyed "Answer" and "IsCorrect", and its followup map holds the recipe fields that
     * presentAnswer and setupRecipeDetails read.
     */
    MoviemasterData item = new MoviemasterData();
    View view = null;
    /**
     * Always ends with "/" so that "AppleTVAssets/..." can be appended directly to build image
     * paths.
     */
    String docDir = "";
    /**
     * Counts picks on this question. It starts at 0, each new pick raises it, and optionRedo
     * lowers it. Scoring and the end-of-question check depend on its value.
     */
    int attempt = 0;
    /**
     * choices[i] becomes true once image i has been picked. Picking that image again is ignored
     * until optionRedo clears the flag.
     */
    boolean[] choices = new boolean[4];
    /**
     * Set only by a correct pick. After that every tap is ignored, and shouldGoBack starts closing
     * overlays.
     */
    boolean answered = false;
    Context fragcontext = null;
    Movies movie = null;
    File share_image = null;
    String imgUrl = "";
    /**
     * Index 0..3 of the most recent pick. It stays -1 until the first pick, and optionRedo uses it
     * to undo that pick.
     */
    int lastSelection = -1;
    /**
     * Non-null for a series episode. Its "id" then replaces the movie id in asset paths and in the
     * server calls made by answerSelected and optionPoll.
     */
    HashMap<String,String> episode = null;
    /**
     * Runs before any other method here because it sets view, activity, item, docDir and episode,
     * which all the others read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        view = inflater.inflate(R.layout.games_moviemaster_recipes, container, false);
        activity = (GamesMovieMasterMain)getActivity();
        fragcontext = container.getContext();
        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();
        // Example: in SPG mode a non-series movie with id 42 gets <filesDir>/movies/42/, and a
        // series uses the episode id in its place. Any other game type gets
        // <filesDir>/MultiGame<mpgGameID>/<movie id>/.
        if (activity.gameType.equals("SPG")) {
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";
            if (!movie.series){
                docDir = docDir + movie.id + "/";
            }else{
                docDir = docDir + episode.get("id") + "/";
            }
        }
        else
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";
        // Every panel starts hidden. presentQuestion or presentAnswer then makes the right one
        // visible.
        RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);
        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);
        LinearLayout v_recipe = (LinearLayout)view.findViewById(R.id.v_recipe);
        v_recipe.setVisibility(View.GONE);
        RelativeLayout v_question_followup = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question_followup.setVisibility(View.GONE);
        // The poll percentage overlays stay hidden until optionPoll gets a result.
        setPercentagesViews(false);
        // When the player cannot answer, the question is skipped and the answer panel is shown
        // straight away.
        if (activity.canAnswerMP)
            presentQuestion();
        else
            presentAnswer();
        // The web view layout is inflated into the placeholder here. openWebShoplink later finds
        // webView1 inside it.
        LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
        View wvLayout = inflater.inflate(R.layout.webview, wvl, false);
        wvl.addView(wvLayout);
        return view;
    }
    /**
     * Shows the question panel and loads the four choice images in list order, so item.choices
     * needs at least four entries. Click handlers are attached only when canAnswerMP is true. In
     * landscape the images slide in from the right. In portrait the game menu is shown at once.
     */
    public void presentQuestion() {
        TextView lbl_question = (TextView)view.findViewById(R.id.lbl_question);
        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
        v_question.setVisibility(View.VISIBLE);
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;
        String string = "Which of these four recipes was inspired by the movie?";
        lbl_question.setText(string);
        ImageView img_Mus_choice1 = (ImageView)view.findViewById(R.id.img_Mus_choice1);
        ImageView img_Mus_choice2 = (ImageView)view.findViewById(R.id.img_Mus_choice2);
        ImageView img_Mus_choice3 = (ImageView)view.findViewById(R.id.img_Mus_choice3);
        ImageView img_Mus_choice4 = (ImageView)view.findViewById(R.id.img_Mus_choice4);
        img_Mus_choice1.setSoundEffectsEnabled(false);
        img_Mus_choice2.setSoundEffectsEnabled(false);
        img_Mus_choice3.setSoundEffectsEnabled(false);
        img_Mus_choice4.setSoundEffectsEnabled(false);
        String imagePath = "";
        // The choice's "Answer" value is also its image file name. For example, Answer "abc" with
        // docDir ".../movies/42/" loads ".../movies/42/AppleTVAssets/abc.jpg".
        imagePath = docDir + "AppleTVAssets/" + item.choices.get(0).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath, img_Mus_choice1, 600);
        imagePath = docDir + "AppleTVAssets/" + item.choices.get(1).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath, img_Mus_choice2, 600);
        imagePath = docDir + "AppleTVAssets/" + item.choices.get(2).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath, img_Mus_choice3, 600);
        imagePath = docDir + "AppleTVAssets/" + item.choices.get(3).get("Answer") + ".jpg";
        CPLibrary.loadImage(imagePath, img_Mus_choice4, 600);
        // Without this branch the images get no listeners, so the question can only be viewed.
        if (activity.canAnswerMP){
            img_Mus_choice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(0);
                }
            });
            img_Mus_choice2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(1);
                }
            });
            img_Mus_choice3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(2);
                }
            });
            img_Mus_choice4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerSelected(3);
                }
            });
        }

        v_question.setVisibility(View.VISIBLE);
        if (!activity.getIsPortrait()) {

            // Each image starts one display width to the right (off screen) and moves to its
            // laid-out position.
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(img_Mus_choice1, "translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f});
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(img_Mus_choice2, "translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f});
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(img_Mus_choice3, "translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f});
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(img_Mus_choice4, "translationX", new float[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f});

            // The starts are staggered by 75 ms. setDuration(300) on the set gives every child 300
            // ms, so the fourth image lands at 225 + 300 = 525 ms.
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
                    // The game menu is revealed only after the slide-in ends, and only if the
                    // activity has that view.
                    LinearLayout _menu = (LinearLayout) getActivity().findViewById(R.id.ll_Game_Menu);
                    if (_menu != null) {
                        _menu.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });


            // The start is posted to the main looper, so it runs after the current message, which
            // includes the rest of onCreateView, has finished.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });
        }else{
            // Portrait skips the animation, so the menu is shown at once; this lookup has no null
            // check.
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Ignores an image that is already picked and every tap after a correct answer. Each accepted
     * pick is marked in choices, recorded in lastSelection and counted in attempt. Then the pick
     * is scored, its border is colored, and the answer is shown when the question ends.
     */
    public void answerSelected(int selection) {
        if (!choices[selection] && !answered) {
            GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
            choices[selection] = true;
            lastSelection = selection;
            attempt++;
            // Only the first pick of the question is reported, tagged with the episode id when
            // there is one.
            if (attempt == 1) {

                String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id;
                if (episode != null)
                    movieid = episode.get("id");

                // The MD5 of the choice's "Answer" is sent. optionPoll matches poll results
                // against the same hash.
                CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "8", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
            }
            // Picks beyond the third are recorded in choices but not scored. By then presentAnswer
            // has already run.
            if (attempt < 4) {
                // Only the string "1" marks a correct choice. Points drop with each attempt: 10 on
                // the first, 6 on the second, 2 on the third.
                if (item.choices.get(selection).get("IsCorrect").equals("1")) {
                    int pointaward = 0;
                    if (attempt == 1) {
                        pointaward = 10;
                    } else if (attempt == 2) {
                        pointaward = 6;
                    } else if (attempt == 3)
                        pointaward = 2;
                    answered = true;
                    activity.questionAnswered(true, pointaward);
                } else
                    activity.questionAnswered(false, 0);
                ImageView img_Mus_choice = null;
                switch (selection) {
                    case 0:
                        img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                        break;
                    case 1:
                        img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                        break;
                    case 2:
                        img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                        break;
                    case 3:
                        img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                        break;
                }
                // A correct pick gets a green border and the answer. A wrong one gets a red
                // border, and the question stays open.
                if (answered) {
                    img_Mus_choice.setBackgroundResource(R.drawable.bg_border_green);
                    presentAnswer();
                } else {
                    img_Mus_choice.setBackgroundResource(R.drawable.bg_border_red);
                }
                // After three wrong picks exactly one image is still unpicked, and the first false
                // slot is the one highlighted. Example: picks 0, 2 and 3 leave choices[1] false,
                // so the second image turns green.
                if (attempt == 3 && !answered) {
                    ImageView img_Mus_choice1;
                    if (!choices[0]) {
                        img_Mus_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                    } else if (!choices[1]) {
                        img_Mus_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                    } else if (!choices[2]) {
                        img_Mus_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                    } else
                        img_Mus_choice1 = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                    img_Mus_choice1.setBackgroundResource(R.drawable.bg_border_green);
                    // The timer is stopped here, where the question ends without a correct pick.
                    activity.stopTimer();
                    presentAnswer();
                }
            }
        }
    }
    /**
     * Fills the answer panel from item.followup and the correct choice's image, and wires its
     * buttons. The panel swap waits 600 ms so the colored border on the picked image stays visible
     * first.
     */
    public void presentAnswer() {
        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;
        TextView lbl_answer = (TextView)view.findViewById(R.id.lbl_answer);
        TextView lbl_answer_inspiration = (TextView)view.findViewById(R.id.lbl_answer_inspiration);
        ImageView img_answer_artwork = (ImageView)view.findViewById(R.id.img_answer_artwork);
        ImageView img_answer_artwork_full = (ImageView)view.findViewById(R.id.img_answer_artwork_full);
        ImageView img_snapshot = (ImageView)view.findViewById(R.id.img_answer_snapshot);
        ImageView btn_answer_recipe = (ImageView)view.findViewById(R.id.btn_answer_recipe);
        String string = "The correct answer is " + item.followup.get("RecipeName");
        String stringBlue = item.followup.get("RecipeName");
        SpannableString spanText = new SpannableString(string);
        // The recipe name is colored by locating it with indexOf in the built sentence. The span's
        // end is the start plus the name's length.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue) + stringBlue.length(), 0); // 0 = no option
        lbl_answer.setText(spanText);
        lbl_answer_inspiration.setText(item.followup.get("Inspiration"));
        String imagename = "";
        // Takes the "Answer" of the last choice whose IsCorrect is "1". If no choice is marked,
        // imagename stays empty.
        for (int i=0; i < item.choices.size(); i++){
            if (item.choices.get(i).get("IsCorrect").equals("1"))
                imagename = item.choices.get(i).get("Answer");
        }
        String imagePath = docDir + "AppleTVAssets/" + imagename + ".jpg";
        // The full-size view gets the decoded bitmap at once, and CPLibrary.loadImage is also
        // given the same path for it.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        img_answer_artwork_full.setImageBitmap(bitmap);
        CPLibrary.loadImage(imagePath, img_answer_artwork, 160);
        CPLibrary.loadImage(imagePath, img_answer_artwork_full);
        // The snapshot image is named from the followup's SnapShotFrame value, as
        // frame_<value>.jpg in the same asset folder.
        imagePath = docDir + "AppleTVAssets/frame_" + item.followup.get("SnapShotFrame") + ".jpg";
        CPLibrary.loadImage(imagePath, img_snapshot, 160);
        btn_answer_recipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipeDetails();
            }
        });
        img_answer_artwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullArtwork();
            }
        });
        RelativeLayout imageViewPlaceholder = (RelativeLayout)view.findViewById(R.id.imageViewPlaceholder);
        imageViewPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullArtwork();
            }
        });
        // Builds the recipe panel's text and shopping links now, so the recipe button only has to
        // toggle visibility.
        setupRecipeDetails();
        view.findViewById(R.id.btn_answer_amazonstore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an event code before opening the store link with ACTION_VIEW.
                CPLibrary.sendLogFull("115");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?asin=0997216727")));
            }
        });
        // This Handler is bound to the calling thread's looper. The callers here are UI callbacks
        // and onCreateView.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached during the 600 ms delay. Without this check, view
                // and getActivity() could be stale or null.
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
                        RelativeLayout v_question = (RelativeLayout) view.findViewById(R.id.v_question);
                        v_question.setVisibility(View.GONE);
                        GamesMovieMasterMain activity = (GamesMovieMasterMain) getActivity();
                        activity.showNextQuestionButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The question slides out only if it is showing. When onCreateView presents the
                // answer directly, only the slide-in runs.
                if (v_question.getVisibility() == View.VISIBLE) {
                    v_question.startAnimation(slideViewOut);
                }
                // Both animation-end listeners call showNextQuestionButton, so it is called twice
                // when the question panel was visible.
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
        }, 600);
    }
    /**
     * Toggles the recipe panel and switches the button image between its on and off drawables to
     * match.
     */
    public void showRecipeDetails() {
        CPLibrary.sendLogFull("114");
        LinearLayout v_recipe = (LinearLayout)view.findViewById(R.id.v_recipe);
        ImageView btn_answer_recipe = (ImageView)view.findViewById(R.id.btn_answer_recipe);
        if (v_recipe.getVisibility() == View.VISIBLE) {
            v_recipe.setVisibility(View.GONE);
            btn_answer_recipe.setImageResource(R.drawable.button_recipe_off);
        } else {
            v_recipe.setVisibility(View.VISIBLE);
            btn_answer_recipe.setImageResource(R.drawable.button_recipe_on);
        }
    }
    /**
     * Fills the recipe labels from item.followup and adds one tappable TextView for each shopping
     * link. Prep and cook times are given in minutes and parsed with Integer.parseInt, so a
     * non-integer value, including an empty one, throws NumberFormatException.
     */
    public void setupRecipeDetails() {
        TextView lbl_recipe_preptime = (TextView)view.findViewById(R.id.lbl_recipe_preptime);
        TextView lbl_recipe_cooktime = (TextView)view.findViewById(R.id.lbl_recipe_cooktime);
        TextView lbl_recipe_servings = (TextView)view.findViewById(R.id.lbl_recipe_servings);
        TextView lbl_recipe_ingredients = (TextView)view.findViewById(R.id.lbl_recipe_ingredients);
        TextView lbl_recipe_directions = (TextView)view.findViewById(R.id.lbl_recipe_directions);
        TextView lbl_recipe_links = (TextView)view.findViewById(R.id.lbl_recipe_links);
        if (Integer.parseInt(item.followup.get("PrepTime")) > 0) {
            // Splits minutes into hours and a remainder. Example: 135 gives hours 2, mins 15,
            // which shows "Hands-On Time: 2 Hours 15Mins". 60 gives "1 Hour " and 45 gives
            // "45Mins".
            int hours = (int) Math.floor(Double.valueOf(item.followup.get("PrepTime")) / 60);
            int mins = Integer.valueOf(item.followup.get("PrepTime")) - ( hours * 60 );
            String preptime = "Hands-On Time: ";
            if(hours > 1)
                preptime = preptime + hours + " Hours ";
            else if(hours > 0)
                preptime = preptime + hours + " Hour ";
            if(mins > 0)
                preptime = preptime + mins + "Mins";
            lbl_recipe_preptime.setText(preptime);
        } else {
            lbl_recipe_preptime.setVisibility(View.GONE);
        }
        // Same formatting as prep time, with the "Time to Plate: " prefix. A value of 0 or less
        // hides the label.
        if (Integer.parseInt(item.followup.get("CookTime")) > 0) {
            int hours = (int) Math.floor(Double.valueOf(item.followup.get("CookTime")) / 60);
            int mins = Integer.valueOf(item.followup.get("CookTime")) - ( hours * 60 );
            String cooktime = "Time to Plate: ";
            if(hours > 1)
                cooktime = cooktime + hours + " Hours ";
            else if(hours > 0)
                cooktime = cooktime + hours + " Hour ";
            if(mins > 0)
                cooktime = cooktime + mins + "Mins";
            lbl_recipe_cooktime.setText(cooktime);
        } else {
            lbl_recipe_cooktime.setVisibility(View.GONE);
        }
        lbl_recipe_servings.setText("Servings: " + item.followup.get("Servings"));
        lbl_recipe_ingredients.setText("INGREDIENTS:\n" + item.followup.get("Ingredients"));
        lbl_recipe_directions.setText("DIRECTIONS:\n" + item.followup.get("Directions"));
        ArrayList<HashMap<String,String>> shoplinks = new ArrayList<HashMap<String,String>>();
        try {
            // ShoppingLinks is stored as a serialized list of maps with "Name" and "Link". If
            // deserializing throws IOException, the empty list stays and the links label is
            // hidden.
            shoplinks = (ArrayList<HashMap<String,String>>)ObjectSerializer.deserialize(item.followup.get("ShoppingLinks"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (shoplinks.size() > 0) {
            LinearLayout v_recipe_wrapper = (LinearLayout)view.findViewById(R.id.v_recipe_wrapper);
            // The typeface and screen density are read once, outside the loop.
            Typeface proxima = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Segan-Light.ttf");
            float scale = getResources().getDisplayMetrics().density;
            for (int i=0; i < shoplinks.size(); i++) {
                // The URL is copied into a final local so each click listener opens its own link.
                final String url = shoplinks.get(i).get("Link");
                TextView shoplink = new TextView(fragcontext);
                shoplink.setText(shoplinks.get(i).get("Name"));
                // The padding is 16 dp by 10 dp converted to pixels. Example: density 2.0 gives 32
                // px by 20 px.
                shoplink.setPadding((int)(16 * scale), (int)(10 * scale), (int)(16 * scale), (int)(10 * scale));
                shoplink.setTextSize(26);
                shoplink.setTextColor(Color.parseColor("#1e90cc"));
                shoplink.setTypeface(proxima);
                shoplink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebShoplink(url);
                    }
                });
                v_recipe_wrapper.addView(shoplink);
            }
        } else {
            lbl_recipe_links.setVisibility(View.GONE);
        }
        ImageView iv_recipeCloseBtn = (ImageView)view.findViewById(R.id.iv_recipeCloseBtn);
        iv_recipeCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRecipeDetails();
            }
        });
    }
    /**
     * Hides the recipe panel and leaves the recipe button showing its off image. shouldGoBack uses
     * it as well as the close button.
     */
    public void closeRecipeDetails() {
        ImageView btn_answer_recipe = (ImageView)view.findViewById(R.id.btn_answer_recipe);
        btn_answer_recipe.setImageResource(R.drawable.button_recipe_on);
        LinearLayout v_recipe = (LinearLayout)view.findViewById(R.id.v_recipe);
        v_recipe.setVisibility(View.GONE);
        btn_answer_recipe.setImageResource(R.drawable.button_recipe_off);
    }
    /**
     * Shows the web view placeholder and loads the shop link in the embedded WebView. The settings
     * are applied again on every call.
     */
    public void openWebShoplink(String url) {
        CPLibrary.sendLogFull("104");
        LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
        wvl.setVisibility(View.VISIBLE);
        webView = (WebView) view.findViewById(R.id.webView1);
        // An initial scale of 1 together with overview mode and a wide viewport makes the page
        // start zoomed out to fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new CPLibrary.myWebViewClient());
        webView.loadUrl(url);
        // The exit listener is installed here and removed again in reduceWebView.
        view.findViewById(R.id.bt_Exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reduceWebView();
            }
        });
    }
    /**
     * Clears the page with about:blank, detaches the exit listener and hides the placeholder.
     * INVISIBLE is not VISIBLE, so shouldGoBack treats the web view as closed.
     */
    private void reduceWebView(){
        if (webView != null)
            webView.loadUrl("about:blank");
        view.findViewById(R.id.bt_Exit).setOnClickListener(null);
        LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
        if (webView != null) webView.stopLoading();
        wvl.setVisibility(View.INVISIBLE);
    }
    /**
     * The full artwork is not opened while the recipe panel is showing.
     */
    public void showFullArtwork() {
        LinearLayout v_recipe = (LinearLayout)view.findViewById(R.id.v_recipe);
        if (v_recipe.getVisibility() == View.VISIBLE)
            return;
        RelativeLayout imageViewPlaceholder = (RelativeLayout)view.findViewById(R.id.imageViewPlaceholder);
        imageViewPlaceholder.setVisibility(View.VISIBLE);
    }
    public void hideFullArtwork() {
        RelativeLayout imageViewPlaceholder = (RelativeLayout)view.findViewById(R.id.imageViewPlaceholder);
        imageViewPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Dims two wrong choices. The loop runs for x = 1 and 2. It assumes at least two choices are
     * marked wrong, because otherwise the retry loop never ends.
     */
    public void option5050() {
        List<Integer> dimmed = new ArrayList<Integer>();
        for (int x = 1;x < 3;x++){
            // nextFloat() is below 1, so this picks an index from 0 to 3.
            int nextOne = (int)(new Random().nextFloat() * ((float)4));
            // Draws again while the index is already dimmed or points at the correct choice. The
            // non-short-circuit | evaluates both tests every time.
            while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
                nextOne = (int)(new Random().nextFloat() * ((float)4));
            }
            dimmed.add(nextOne);
            ImageView img_Mus_choice = null;
            switch (nextOne) {
                case 0: img_Mus_choice = (ImageView)view.findViewById(R.id.img_Mus_choice1); break;
                case 1: img_Mus_choice = (ImageView)view.findViewById(R.id.img_Mus_choice2); break;
                case 2: img_Mus_choice = (ImageView)view.findViewById(R.id.img_Mus_choice3); break;
                case 3: img_Mus_choice = (ImageView)view.findViewById(R.id.img_Mus_choice4); break;
            }
            if (img_Mus_choice != null) {
                RelativeLayout pParent = (RelativeLayout) img_Mus_choice.getParent();
                // The image's parent fades to 25% opacity over 1200 ms. Removing the listener
                // means a dimmed image can no longer be picked.
                ObjectAnimator.ofFloat(pParent, View.ALPHA, 1f, 0.25f).setDuration(1200).start();
                img_Mus_choice.setOnClickListener(null);
            }
        }
    }

    /**
     * True once a pick has been recorded. optionRedo needs lastSelection to be a valid index,
     * which it is only after a pick.
     */
    public boolean canRedo() {
        return (attempt > 0);
    }
    /**
     * Undoes the last pick in local state only: the attempt count, the choice flag and the border.
     * The earlier questionAnswered call and the first-pick report are not reverted. With
     * lastSelection at -1, choices[-1] throws ArrayIndexOutOfBoundsException.
     */
    public void optionRedo() {
        attempt = attempt - 1;
        ImageView img_Mus_choice = null;
        switch (lastSelection) {
            case 0:
                img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice1);
                break;
            case 1:
                img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice2);
                break;
            case 2:
                img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice3);
                break;
            case 3:
                img_Mus_choice = (ImageView) view.findViewById(R.id.img_Mus_choice4);
                break;
        }
        choices[lastSelection] = false;
        img_Mus_choice.setBackgroundResource(R.drawable.bg_border);
    }

    public void optionPoll() {
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest() {
            @Override
            public void receiveData(JSONArray receivedArray) {

                // example response  { "hash":"jhsdfkljhkl;dfgh", "count":"12" }
                TextView txt_choice;
                // The poll result is an array of objects with "hash" and "count". Counts are
                // matched to choices by the MD5 of each "Answer".
                int totalPercentage = 0;
                int thePercentage = 0;
                try {

                    // totalVotes starts at 1 to cover the extra vote that the correct choice gets
                    // below. With an empty result the correct choice shows 100% and the others 0%.
                    int totalVotes = 1;
                    for (int y = 0; y < receivedArray.length(); y++) {
                        totalVotes = (totalVotes + Integer.parseInt (  receivedArray.getJSONObject(y).getString("count")  )  );
                    }

                    for (int x = 0; x < item.choices.size(); x++ )
                    {
                        String choiceHash = CPLibrary.md5Hash( item.choices.get(x).get("Answer") );
                        String answerHash = "";
                        txt_choice = null;
                        if (x==0)
                            txt_choice = ( TextView )view.findViewById(R.id.tv_Choice1_Perc);
                        if (x==1)
                            txt_choice = ( TextView )view.findViewById(R.id.tv_Choice2_Perc);
                        if (x==2)
                            txt_choice = ( TextView )view.findViewById(R.id.tv_Choice3_Perc);
                        if (x==3)
                            txt_choice = ( TextView )view.findViewById(R.id.tv_Choice4_Perc);

                        int votes = 0;
                        for (int y = 0; y < receivedArray.length(); y++) {

                            answerHash =  receivedArray.getJSONObject(y).getString("hash");

                            if (choiceHash.equals(answerHash))
                            {
                                votes = Integer.parseInt (  receivedArray.getJSONObject(y).getString("count")  );
                            }
                        }
                        if ( item.choices.get(x).get("IsCorrect").equals("1") )
                            votes++;

                        // Percentages are truncated to whole numbers, so the running sum can fall
                        // short of 100. On the last choice the shortfall is added to it. Example:
                        // counts of 3 (correct), 1, 1 and 0 give totalVotes 6 and 66, 16, 16, 0, a
                        // sum of 98. The last choice then shows 2%.
                        thePercentage = (int)( (1f*votes /( 1f*totalVotes) * 100) );

                        totalPercentage = totalPercentage + thePercentage;
                        // Caps the running sum at 100 by trimming the current choice's share.
                        if (totalPercentage > 100)
                            thePercentage = thePercentage - (totalPercentage - 100);

                        if (txt_choice != null)
                            txt_choice.setText(Integer.toString(thePercentage)+"%");

                        boolean errorcompensate = (totalPercentage != 100);
                        boolean lastitem = ( x==item.choices.size()-1 );

                        errorcompensate = errorcompensate & lastitem;

                        if (errorcompensate)
                            thePercentage = thePercentage - (totalPercentage - 100);

                        if (txt_choice != null)
                            txt_choice.setText(Integer.toString(thePercentage)+"%");

                    }
                    // Reads the first entry's count when the array is not empty.
                    String stringCount = "0";
                    if (receivedArray.length() > 0) {
                        stringCount =  receivedArray.getJSONObject(0).getString("count");
                    }
                    // The overlays are shown only after every choice has been filled. A
                    // JSONException leaves them hidden and is only logged.
                    setPercentagesViews(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("CP", "MOVIE DATA REQUEST ERROR:  ");
                }

            }
        };
        // Uses the episode id when there is one, as answerSelected does.
        String _id = activity.getCurrentMovie().id;
        if (episode != null)
            _id = episode.get("id");
        CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "8", item.LinkID);
    }

    /**
     * Shows or hides the four percentage badges and their backgrounds together. INVISIBLE keeps
     * their layout space.
     */
    private void setPercentagesViews(boolean pShowIt){
        if (pShowIt){
            view.findViewById(R.id.iv_Choice1_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice1_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Choice2_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice2_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Choice3_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice3_Perc).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_Choice4_PercBackground).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_Choice4_Perc).setVisibility(View.VISIBLE);
        } else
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


    /**
     * Returns false when it has closed an overlay, so back does not leave the screen. The web view
     * is checked first, then the recipe panel. This runs only after a correct answer. When
     * pQuestion is 10 or more, the recipe panel is also closed even when true is returned.
     */
    public boolean shouldGoBack(int pQuestion) {
        boolean _canExit = true;
        if (answered) {
            LinearLayout wvl = (LinearLayout) view.findViewById(R.id.webViewPlaceholder);
            if (wvl.getVisibility() == View.VISIBLE) {
                reduceWebView();
                _canExit = false;
            }else {
                LinearLayout v_recipe = (LinearLayout) view.findViewById(R.id.v_recipe);
                if (v_recipe.getVisibility() == View.VISIBLE) {
                    closeRecipeDetails();
                    _canExit = false;
                }
            }
            if (pQuestion >= 10)
                closeRecipeDetails();
        }
        return _canExit;
    }
}
