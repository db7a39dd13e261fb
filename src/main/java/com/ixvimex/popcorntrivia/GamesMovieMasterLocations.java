/*
 * Runs one filming-location quiz question inside the host GamesMovieMasterMain activity. It shows
 * four choices, scores up to three picks, then reveals the answer with a snapshot, location text,
 * a map, and either a street view panorama or a second map. onCreateView must run first, since it
 * sets view, activity, item and docDir, which every other method reads. Picks flow through
 * answerSelected, which updates the shared attempt, choices, answered and lastSelection fields
 * that the 50/50, redo and poll helpers also read or change. presentAnswer swaps panels after a
 * 600 ms delay and only then calls setUpMaps.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * attempt, choices, answered and lastSelection start fresh only with a new instance, since
 * onCreateView does not reset them.
 */
public class GamesMovieMasterLocations extends Fragment {
    /**
     * Host activity, cast in onCreateView; it supplies the question data and receives scores,
     * sounds and the next-question button request.
     */
    GamesMovieMasterMain activity;
    /**
     * Replaced in onCreateView by the activity's current question; choices must hold four maps
     * with Answer and IsCorrect keys, and followup carries the answer-panel, map and street view
     * values as strings.
     */
    MoviemasterData item = new MoviemasterData();
    WebView webView;
    View view = null;
    /**
     * Directory of this question's downloaded files, always ending in a slash so presentAnswer can
     * append the snapshot's relative path.
     */
    String docDir = "";
    /**
     * Number of counted picks; picks 1 to 3 earn points when correct, and optionRedo lowers it by
     * one.
     */
    int attempt = 0;
    /**
     * One flag per choice index 0 to 3, set once that choice has been picked so it cannot be
     * counted twice.
     */
    boolean[] choices = new boolean[4];
    /**
     * Becomes true only on a correct pick; it blocks further picks and enables the back and touch
     * handling at the end of the class.
     */
    boolean answered = false;
    boolean mapiewMapFullsize = false;
    /**
     * True while the street view container sits in the map container instead of its thumbnail
     * slot.
     */
    boolean streetviewFullSize = false;
    /**
     * Index of the most recent counted pick, read by optionRedo; -1 until the first pick.
     */
    int lastSelection = -1;
    /**
     * Episode fields for a series; when non-null, its id is used in place of the movie id for the
     * choice report and the poll request.
     */
    HashMap<String, String> episode = null;

    /**
     * Inflates the layout, pulls the current question, movie and episode from the host activity,
     * and builds docDir before deciding which panel to show. Both panels start hidden, so only the
     * one chosen below becomes visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate View from XML
        view = inflater.inflate(R.layout.games_moviemaster_locations, container, false);

        // Get a reference to the parent activity
        activity = (GamesMovieMasterMain) getActivity();

        // Get movie data
        item = activity.getCurrentQuestion();
        Movies movie = activity.getCurrentMovie();
        episode = activity.getEpisode();

        // Make a path reference to the movie files
        if (activity.gameType.equals("SPG")) {

            // For the SPG game type, files live under the app's private files directory in
            // movies/, in a folder named by the episode id for a series and by the movie id
            // otherwise.
            docDir = getActivity().getApplicationContext().getFilesDir() + "/movies/";

            if (!movie.series) {
                docDir += movie.id + "/";
            } else {
                docDir += episode.get("id") + "/";
            }

        } else {

            // Other game types nest the movie id folder under a MultiGame directory suffixed with
            // activity.mpgGameID, e.g. <files dir>/MultiGame7/<movie id>/ when that id is 7.
            docDir = getActivity().getApplicationContext().getFilesDir() + "/MultiGame" + activity.mpgGameID + "/" + movie.id + "/";

        }

        // Make sure answer view is not visible by default
        RelativeLayout v_answer = (RelativeLayout)this.view.findViewById(R.id.v_answer);
        v_answer.setVisibility(View.GONE);

        // Make sure question view is not visible by default
        RelativeLayout v_question = (RelativeLayout)this.view.findViewById(R.id.v_question);
        v_question.setVisibility(View.GONE);

        // Hide the audience poll percentages by default
        setPercentagesViews(false);

        // When the player may answer, the question is shown; otherwise the fragment opens straight
        // on the answer, and presentAnswer then skips the slide-out and sets up the maps directly.
        if (activity.canAnswerMP){
            presentQuestion();
        } else {
            presentAnswer();
        }

        return view;
    }

    /**
     * Shows the question panel, fills the four choice labels and, if canAnswerMP is set, wires
     * each row to answerSelected with its index. In landscape the rows slide in before the game
     * menu appears; in portrait the menu shows at once.
     */
    public void presentQuestion() {

        // Show question view
        RelativeLayout v_question = (RelativeLayout)this.view.findViewById(R.id.v_question);
        v_question.setVisibility(View.VISIBLE);

        // These flags tell the host activity which panel is on screen; presentAnswer flips them.
        activity.isQuestionPresented = true;
        activity.isAnswerPresented = false;

        // Set question text
        TextView lbl_question = (TextView)view.findViewById(R.id.lbl_question);
        lbl_question.setText(item.Question);

        // Set answer choices label text
        TextView lbl_choice1 = (TextView)view.findViewById(R.id.lbl_choice1);
        TextView lbl_choice2 = (TextView)view.findViewById(R.id.lbl_choice2);
        TextView lbl_choice3 = (TextView)view.findViewById(R.id.lbl_choice3);
        TextView lbl_choice4 = (TextView)view.findViewById(R.id.lbl_choice4);
        // Indexes 0 to 3 are read directly, so item.choices needs at least four entries or get
        // throws.
        lbl_choice1.setText(item.choices.get(0).get("Answer"));
        lbl_choice2.setText(item.choices.get(1).get("Answer"));
        lbl_choice3.setText(item.choices.get(2).get("Answer"));
        lbl_choice4.setText(item.choices.get(3).get("Answer"));

        // Set answer choices onClick actions
        final TableRow v_choice1 = (TableRow)view.findViewById(R.id.v_choice1);
        final TableRow v_choice2 = (TableRow)view.findViewById(R.id.v_choice2);
        final TableRow v_choice3 = (TableRow)view.findViewById(R.id.v_choice3);
        final TableRow v_choice4 = (TableRow)view.findViewById(R.id.v_choice4);

        v_choice1.setSoundEffectsEnabled(false);
        v_choice2.setSoundEffectsEnabled(false);
        v_choice3.setSoundEffectsEnabled(false);
        v_choice4.setSoundEffectsEnabled(false);

        // Without canAnswerMP the rows get no listeners and ignore taps.
        if (((GamesMovieMasterMain) getActivity()).canAnswerMP){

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

        if (!activity.getIsPortrait()){
            // Each row starts one screen width to the right and slides back to its laid-out
            // position.
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(v_choice1, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(v_choice2, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(v_choice3, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(v_choice4, "translationX", getActivity().getWindowManager().getDefaultDisplay().getWidth(), 0f);

            anim1.setStartDelay(0);
            // Start delays of 0, 75, 150 and 225 ms with a shared 300 ms duration stagger the
            // rows, so the last one lands 525 ms after the set starts.
            anim2.setStartDelay(75);
            anim3.setStartDelay(150);
            anim4.setStartDelay(225);

            final AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.playTogether(anim1,anim2,anim3,anim4);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    activity.playSound(-7);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once it's finished, show the menu
                    if (getActivity() != null && getActivity().findViewById(R.id.ll_Game_Menu) != null) {
                        // getActivity and the menu view are checked because the fragment may have
                        // been detached by the time the animation ends.
                        getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Starting the set from a posted Runnable runs it on a later main-thread turn, after
            // this method returns, rather than from inside this call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    set.start();
                }
            });
        }
        else{
            // Portrait skips the animation, so the menu is shown here directly.
            getActivity().findViewById(R.id.ll_Game_Menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles one tap on choice index 0 to 3. It counts the pick, reports the first one, scores a
     * correct pick by attempt number, and tints the picked box. It then moves to the answer on a
     * correct pick or after three wrong ones.
     */
    public void answerSelected(int selection) {

        // Make sure this choice hasn't been selected already
        if (choices[selection] == true | this.answered) {
            // Ignores a repeat pick of the same choice and any pick after a correct answer, so
            // neither counts as an attempt.
            return;
        }

        // Track selection
        choices[selection] = true;
        attempt++;

        // Kept for optionRedo, which undoes exactly this pick.
        lastSelection = selection;

        // Report the first choice to the server
        if (attempt == 1) {
            // Only the first counted pick is sent, with the CPLibrary.md5Hash of the chosen answer
            // text; the episode id replaces the movie id when an episode is set.
            String movieid = ((GamesMovieMasterMain) getActivity()).getCurrentMovie().id;

            if (episode != null) {
                movieid = episode.get("id");
            }

            CPLibrary.goThroughCentralSendChoiceExecutor(new CPLibrary.sendUserChoice(), movieid, "4", item.LinkID, CPLibrary.md5Hash(item.choices.get(selection).get("Answer")));
        }

        // Picks beyond the third are flagged and counted but have no other effect.
        if (attempt < 4) {

            // Check if selected answer is correct
            if (item.choices.get(selection).get("IsCorrect").equals("1")) {

                // CORRECT!! Check attempt to see attempt streak and award points
                int pointaward = 0;

                // Points fall with each attempt: 10 on the first, 6 on the second, 2 on the third;
                // e.g. two wrong picks followed by the right one award 2.
                if (attempt == 1) {
                    pointaward = 10;
                } else if (attempt == 2) {
                    pointaward = 6;
                } else if (attempt == 3) {
                    pointaward = 2;
                }

                answered = true;
                activity.questionAnswered(true, pointaward);

            } else {

                // Each wrong pick is passed to the activity with zero points.
                activity.questionAnswered(false, 0);

            }

            // Make selection treatment on answer box
            RelativeLayout img_choice = null;
            // Maps the index to its background box so the pick can be tinted.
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

            // Correct!
            if (answered) {
                // A correct pick goes straight to the answer panel.
                img_choice.setBackgroundResource(R.drawable.boxshadow_green);
                presentAnswer();
            } else {
                img_choice.setBackgroundResource(R.drawable.boxshadow_red);
            }

            // If out of attempts, move on to answer regardless
            if (attempt == 3 && !answered) {

                // Color the correct answer as the correct one
                if (!choices[0]) {
                    // Three distinct wrong picks leave exactly one unflagged index. The first
                    // unflagged box in order 0 to 3 is painted green, which is the correct choice
                    // when the question has one correct answer among four.
                    img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice1);
                } else if (!choices[1]) {
                    img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice2);
                } else if (!choices[2]) {
                    img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice3);
                } else {
                    img_choice = (RelativeLayout) view.findViewById(R.id.bg_choice4);
                }

                img_choice.setBackgroundResource(R.drawable.boxshadow_green);

                // The timer is stopped here before the answer is shown after three misses.
                activity.stopTimer();
                presentAnswer();

            }

        }
    }

    /**
     * Fills the answer panel from item.followup. After a 600 ms delay it reveals the panel,
     * sliding the question out first when it is visible, then sets up the maps. The activity flags
     * switch right away, before the panel appears.
     */
    public void presentAnswer() {

        activity.isQuestionPresented = false;
        activity.isAnswerPresented = true;

        TextView lbl_answer = (TextView)view.findViewById(R.id.lbl_answer);
        TextView lbl_answer_location = (TextView)view.findViewById(R.id.lbl_answer_location);
        TextView lbl_answer_description = (TextView)view.findViewById(R.id.lbl_answer_description);
        ImageView img_answer_snapshot = (ImageView) view.findViewById(R.id.img_answer_snapshot);

        //find and highlight the correct answer
        String stringBlue = "";
        // Scans all four choices; if more than one is marked correct, the last one found wins.
        for (int i = 0; i < 4; i++) {
            if (this.item.choices.get(i).get("IsCorrect").equals("1")) {
                stringBlue = item.choices.get(i).get("Answer");
            }
        }
        String string = "The correct answer is: " + stringBlue;
        SpannableString spanText = new SpannableString(string);
        // Colors only the answer text: for the answer Paris the string is "The correct answer is:
        // Paris", so the span runs from index 23 to 28.
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(stringBlue), string.indexOf(stringBlue) + stringBlue.length(), 0);
        lbl_answer.setText(spanText);

        // The location label has two lines, the Depicted value followed by the Actual value.
        String location = "Depicted: " + this.item.followup.get("Depicted");
        location = location + "\n";
        location = location + "Actual: " + this.item.followup.get("Actual");

        lbl_answer_location.setText(location);

        lbl_answer_description.setText(item.followup.get("WriteUp"));

        // The snapshot path is docDir plus AppleTVAssets/frame_<SnapShotFrame>.jpg; decodeFile
        // returns null for a missing or unreadable file, which leaves the image view empty.
        String imagePath = docDir + "AppleTVAssets/frame_" + item.followup.get("SnapShotFrame") + ".jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        img_answer_snapshot.setImageBitmap(bitmap);

        // Enable streetview enlarging button
        ImageView btn_streetview_enlarge = (ImageView)this.view.findViewById(R.id.btn_streetview_enlarge);
        btn_streetview_enlarge.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleStreetviewSize();

            }
        });

        // Present answer view
        Log.v("CP", "WTF??????: " + Double.valueOf(item.followup.get("StreetLatitude")) + " AND " + Double.valueOf(item.followup.get("StreetLongitude")));

        // The Handler is bound to the calling thread's looper, here the main thread, and delays
        // the panel swap by 600 ms, during which the tinted choice remains visible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The fragment may be detached during the delay; this check stops the view lookups
                // and getActivity calls below from acting on a removed fragment.
                if (!isAdded()) return;

                RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
                final RelativeLayout v_answer = (RelativeLayout)view.findViewById(R.id.v_answer);

                // The answer panel is made visible before its slide-in starts so the animation has
                // something to draw.
                v_answer.setVisibility(View.VISIBLE);
                final Animation slideViewOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.out_to_bottom_translate);
                slideViewOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation){

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation){

                    }

                    @Override
                    public void onAnimationEnd(Animation animation){

                        RelativeLayout v_question = (RelativeLayout)view.findViewById(R.id.v_question);
                        // The question panel is hidden only after it has finished sliding out.
                        v_question.setVisibility(View.GONE);

                        activity.showNextQuestionButton();

                        Log.v("CP", "STREET COORDS: " + Double.valueOf(item.followup.get("StreetLatitude")) + " AND " + Double.valueOf(item.followup.get("StreetLongitude")));
                        // The maps are created only after the slide-out, so their child fragments
                        // are added once the question is gone.
                        setUpMaps();

                    }

                });

                // The question slides out only if it is visible. When the fragment opens straight
                // on the answer, the question is hidden, so the maps are set up at once.
                if (v_question.getVisibility() == View.VISIBLE) {
                    v_question.startAnimation(slideViewOut);
                } else {
                    setUpMaps();
                }

                // The answer slides in from the top at the same time as the question slides out.
                final Animation slideViewIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.in_from_top_translate);
                slideViewIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation){

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation){

                    }

                    @Override
                    public void onAnimationEnd(Animation animation){

                        // Shoot up the next question button
                        activity.showNextQuestionButton();

                    }

                });
                // showNextQuestionButton is called from this slide-in's end as well as the
                // slide-out's, so the button also appears on the path where the question was
                // already hidden.
                v_answer.startAnimation(slideViewIn);

            }

        }, 600);

    }

    /**
     * Adds a hybrid map child fragment to v_mapcontainer. Into streetview_map it adds either a
     * street view panorama, when followup Type is Street, or a second map. Each fills itself once
     * its asynchronous ready callback fires. Every call adds new child fragments on top of any
     * already there.
     */
    public void setUpMaps(){

        MapFragment mapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.v_mapcontainer, mapFragment).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                loadMapview(googleMap, true);
            }
        });

        // Set up streetview

        if (item.followup.get("Type").equals("Street")){

            // Only the exact string Street selects the panorama; any other value shows a map
            // instead.
            final StreetViewPanoramaFragment streetViewPanoramaFragment = new StreetViewPanoramaFragment();

            FragmentManager fmgr = getChildFragmentManager();
            FragmentTransaction trans = fmgr.beginTransaction();
            trans.add(R.id.streetview_map, streetViewPanoramaFragment).commit();

            streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                @Override
                public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                    loadStreetview(streetViewPanorama);
                }
            });

        }
        else{

            // Show a map in the streetview slot
            MapFragment mapFragmentStreetview = new MapFragment();
            FragmentManager fmgr = getChildFragmentManager();
            FragmentTransaction trans = fmgr.beginTransaction();
            trans.add(R.id.streetview_map, mapFragmentStreetview).commit();

            mapFragmentStreetview.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    loadMapview(googleMap, false);
                }
            });

        }

        // Make sure enlarge button is above it all
        ImageView btn_streetview_enlarge = (ImageView)this.view.findViewById(R.id.btn_streetview_enlarge);
        // Raised so the button stays drawn above, and receives taps over, the map views added to
        // its sibling containers.
        btn_streetview_enlarge.bringToFront();

    }


    /**
     * Places the panorama at StreetLatitude/StreetLongitude, which are separate from the
     * Latitude/Longitude used by the maps. It points the camera using CameraZoom, Pitch and
     * Heading as zoom, tilt and bearing.
     */
    public void loadStreetview(StreetViewPanorama pStreetViewPanorama) {

        LatLng position = new LatLng(Double.valueOf(item.followup.get("StreetLatitude")), Double.valueOf(item.followup.get("StreetLongitude")));

        StreetViewPanoramaCamera streetViewPanoramaCamera = new StreetViewPanoramaCamera(Float.valueOf(item.followup.get("CameraZoom")), Float.valueOf(item.followup.get("Pitch")), Float.valueOf(item.followup.get("Heading")));
        // A duration of 0 applies the camera at once instead of animating it.
        pStreetViewPanorama.animateTo(streetViewPanoramaCamera, 0);
        pStreetViewPanorama.setPosition(position);

    }

    /**
     * Both maps use hybrid tiles centered on Latitude/Longitude. The main map uses a fixed zoom of
     * 10 and a marker titled by Name. The map in the street view slot uses the followup Zoom value
     * and has no marker.
     */
    public void loadMapview(GoogleMap pMap, boolean IsMainMap) {

        if (IsMainMap) {
            LatLng position = new LatLng(Double.valueOf(item.followup.get("Latitude")), Double.valueOf(item.followup.get("Longitude")));
            pMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            pMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));

            pMap.addMarker(new MarkerOptions().title(item.followup.get("Name")).position(position));
        }
        else {
            LatLng position = new LatLng(Double.valueOf(item.followup.get("Latitude")), Double.valueOf(item.followup.get("Longitude")));
            pMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            pMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, Float.valueOf(item.followup.get("Zoom"))));

        }

    }

    /**
     * Moves container_streetview between its thumbnail parent, v_streetview, and v_mapcontainer,
     * flipping streetviewFullSize; the icon is set back to btn_enlarge when shrinking.
     */
    public void toggleStreetviewSize() {

        ImageView btn_streetview_enlarge = (ImageView)this.view.findViewById(R.id.btn_streetview_enlarge);
        RelativeLayout v_streetview = (RelativeLayout)this.view.findViewById(R.id.v_streetview);
        ViewGroup container_streetview = (ViewGroup)this.view.findViewById(R.id.container_streetview);
        RelativeLayout v_mapcontainer = (RelativeLayout)this.view.findViewById(R.id.v_mapcontainer);

        if (streetviewFullSize) {

            // Make streetview thumbnail
            streetviewFullSize = false;
            btn_streetview_enlarge.setImageResource(R.drawable.btn_enlarge);
            // The container is removed from its current parent before being added to the other,
            // since a view that already has a parent cannot be added again.
            v_mapcontainer.removeView(container_streetview);
            v_streetview.addView(container_streetview);


        }
        else {

            // Make streetview fullsize
            streetviewFullSize = true;
            v_streetview.removeView(container_streetview);
            v_mapcontainer.addView(container_streetview);

        }

    }


    // This dispatches the completion of the 50/50 joker
    public void option5050() {

        // Tracks indexes already faded so the two passes pick different wrong choices.
        List<Integer> dimmed = new ArrayList<>();

        // Runs twice, for x = 1 and 2, fading two wrong choices and leaving the correct one plus
        // one wrong one.
        for (int x = 1; x < 3; x++) {

            // nextFloat is in [0, 1), so multiplying by 4 and truncating gives 0 to 3; e.g. 0.8
            // gives 3.
            int nextOne = (int)(new Random().nextFloat() * 4.0f);

            // Redraws until the index is neither already dimmed nor correct; with one correct
            // answer there are three valid indexes on the first pass and two on the second.
            while (dimmed.contains(nextOne) | item.choices.get(nextOne).get("IsCorrect").equals("1")) {
                nextOne = (int)(new Random().nextFloat() * 4.0f);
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

            // The label's parent is the choice box and its grandparent the TableRow; the casts
            // below rely on that layout nesting.
            if (img_choice != null) {
                final RelativeLayout pParent = (RelativeLayout) img_choice.getParent();

                // The whole choice box fades to 25% opacity over 1.5 s; the choice is detached
                // from its listener but not flagged in choices.
                final ObjectAnimator theAnimation = ObjectAnimator.ofFloat(pParent, View.ALPHA, 1f, .25f).setDuration(1500);
                theAnimation.start();

                // Remove the onClick for that guy
                ((TableRow) img_choice.getParent().getParent()).setOnClickListener(null);
            }
        }
    }

    /**
     * True once at least one pick has been counted, which also means lastSelection holds a valid
     * index for optionRedo.
     */
    public boolean canRedo() {

        if (attempt > 0) {
            return true;
        }

        return false;

    }

    // Undo the last selection so it can be picked again
    public void optionRedo() {

        // Undoes only the most recent pick. attempt drops by one, the choice is unflagged, its box
        // returns to boxshadow_dark and its row listener is restored. After one wrong pick and a
        // redo, attempt is back at 0, so the next pick counts as attempt 1: it is reported again
        // and can earn 10 points.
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

        // Copied to a final local because the listener captures it; a later pick that changes
        // lastSelection does not change which index this row reports.
        final int undone = lastSelection;
        ((TableRow) img_choice.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answerSelected(undone);
            }
        });

    }

    // This dispatches the completion of the Audience HelpOption
    public void optionPoll() {

        // Builds the callback that turns the server's vote list into percentages, then requests
        // the poll using the episode id in place of the movie id when set. Entries hold hash and
        // count strings and are matched to choices by the same answer-text hash sent in
        // answerSelected.
        CPLibrary.audienceHelpRequest theRequest = new CPLibrary.audienceHelpRequest () {

            @Override
            public void receiveData(JSONArray receivedArray) {

                // Just count the votes.
                int totalVotes = 1;
                // totalVotes starts at 1 to cover the extra vote the correct choice receives
                // below, so shares are taken over every counted vote including that one.
                int count = 0;

                try {
                    while(count<receivedArray.length()) {
                        JSONObject c = receivedArray.getJSONObject(count);

                        // Every entry's count is added to the total, including entries whose hash
                        // matches none of the choices.
                        int number_count = Integer.parseInt(c.getString("count"));

                        totalVotes = totalVotes + number_count;

                        count++;
                    }

                    int x = 0;
                    int totalPercentage = 0;

                    // For each choice, finds its count by hash, with the last matching entry
                    // winning and no match meaning 0. It adds 1 for the correct choice and takes
                    // the truncated integer share of totalVotes.
                    while (x < item.choices.size()) {


                        String choiceHash = CPLibrary.md5Hash(item.choices.get(x).get("Answer"));

                        TextView txt_choice = null;
                        if (x == 0) {txt_choice = ((TextView)view.findViewById(R.id.tv_Tr_Choice1_Perc));}
                        if (x == 1) {txt_choice = ((TextView)view.findViewById(R.id.tv_Tr_Choice2_Perc));}
                        if (x == 2) {txt_choice = ((TextView)view.findViewById(R.id.tv_Tr_Choice3_Perc));}
                        if (x == 3) {txt_choice = ((TextView)view.findViewById(R.id.tv_Tr_Choice4_Perc));}

                        // See if anyone voted for x
                        int votes = 0;

                        count = 0;

                        while(count<receivedArray.length()) {
                            JSONObject c = receivedArray.getJSONObject(count);

                            String answerHash = c.getString("hash");

                            if (choiceHash.equals(answerHash)) {
                                votes =  Integer.parseInt(receivedArray.getJSONObject(count).getString("count"));
                            }

                            count++;
                        }

                        // Give the correct answer one extra vote
                        if (item.choices.get(x).get("IsCorrect").equals("1")) {
                            votes = votes + 1;
                        }

                        // Set percentage and adjust it if the totals don't add up to 100
                        int thePercentage = (int)((1f * votes / (1f * totalVotes)) * 100);
                        // Example: counts A 3 (correct), B 1, C 1, D 0 give totalVotes 6 and
                        // shares 66, 16, 16, 0, since 4/6 truncates to 66. The running total
                        // reaches 98, so the last choice is raised by the gap to 2% and the four
                        // labels sum to 100.
                        totalPercentage = totalPercentage + thePercentage;

                        // Clips a share that would push the running total past 100.
                        if (totalPercentage > 100) {
                            thePercentage = thePercentage - (totalPercentage - 100);
                        }
                        if (txt_choice != null) {
                            txt_choice.setText(Integer.toString(thePercentage) + "%");
                        }

                        // On the last choice only, any remaining gap from 100 is added to or taken
                        // from its share, and its label is written again.
                        if (totalPercentage != 100 & x == item.choices.size()-1) {
                            thePercentage = thePercentage - (totalPercentage - 100);
                        }
                        if (txt_choice != null) {
                            txt_choice.setText(Integer.toString(thePercentage) + "%");
                        }
                        x++;
                    }

                    if (receivedArray.length() > 0) {
                        receivedArray.getJSONObject(0).getString("count");
                    }

                    // The percentage views are revealed only after a full parse; on a
                    // JSONException they stay hidden.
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

        // The request type "4" is the same value sent with the choice report in answerSelected.
        CPLibrary.goThroughCentralgetPollExecutor(theRequest, _id, "4", item.LinkID);
    }

    /**
     * Shows or hides the four percentage badges and their backgrounds together. Hiding uses
     * INVISIBLE rather than GONE, so the badges keep their layout space and revealing them later
     * does not reflow the rows.
     */
    private void setPercentagesViews(boolean pShowIt) {

        int TrValue = 0;

        if (pShowIt){
            TrValue = View.VISIBLE;

            ImageView iv_Tr_Choice1_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice1_PercBackground));
            iv_Tr_Choice1_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice1_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice1_Perc));
            tv_Tr_Choice1_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice2_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice2_PercBackground));
            iv_Tr_Choice2_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice2_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice2_Perc));
            tv_Tr_Choice2_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice3_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice3_PercBackground));
            iv_Tr_Choice3_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice3_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice3_Perc));
            tv_Tr_Choice3_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice4_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice4_PercBackground));
            iv_Tr_Choice4_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice4_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice4_Perc));
            tv_Tr_Choice4_Perc.setVisibility(TrValue);

        }

        else{
            TrValue = View.INVISIBLE;

            ImageView iv_Tr_Choice1_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice1_PercBackground));
            iv_Tr_Choice1_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice1_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice1_Perc));
            tv_Tr_Choice1_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice2_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice2_PercBackground));
            iv_Tr_Choice2_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice2_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice2_Perc));
            tv_Tr_Choice2_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice3_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice3_PercBackground));
            iv_Tr_Choice3_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice3_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice3_Perc));
            tv_Tr_Choice3_Perc.setVisibility(TrValue);

            ImageView iv_Tr_Choice4_PercBackground = ((ImageView)view.findViewById(R.id.iv_Tr_Choice4_PercBackground));
            iv_Tr_Choice4_PercBackground.setVisibility(TrValue);

            TextView tv_Tr_Choice4_Perc = ((TextView)view.findViewById(R.id.tv_Tr_Choice4_Perc));
            tv_Tr_Choice4_Perc.setVisibility(TrValue);

        }

    }

    /**
     * Called by the host on a back press. Once the question is answered correctly with street view
     * enlarged, it shrinks the view and returns false. Otherwise it returns true so the activity
     * handles back as usual.
     */
    public boolean shouldGoBack(){

        // An enlarged streetview is shrunk first instead of going back
        boolean goBack = true;

        if (!answered) {
            return goBack;
        }
        else {

            // Check if streetview is enlarged
            if (streetviewFullSize) {

                // Shrink first, then process back as usual
                this.toggleStreetviewSize();
                goBack = false;
            }

        }
        return goBack;
    }

    /**
     * Called by the host with touch events. Once answered, with street view as a thumbnail, a
     * touch inside it is shifted to the view's coordinates and sent to it, and false tells the
     * host not to dispatch it further. Every other touch returns true.
     */
    public boolean shouldDispatch(MotionEvent event) {

        boolean dispatch = false;

        // Once answered, touches over the streetview thumbnail are forwarded to it
        if (answered && !streetviewFullSize) {

        // Check if the touch is over the streetview
        int[] loc = {0,0};

        //Get location of viewToBeTouched
        RelativeLayout v_streetview = (RelativeLayout)this.view.findViewById(R.id.v_streetview);

        // The rect starts sized to the view, but getGlobalVisibleRect overwrites it with the
        // view's visible screen bounds, which the raw touch coordinates are compared against.
        Rect viewToBeTouchedRect = new Rect(loc[0],loc[1],loc[0]+v_streetview.getWidth(),loc[1] + v_streetview.getHeight());
        v_streetview.getGlobalVisibleRect(viewToBeTouchedRect);

        if (viewToBeTouchedRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            // offsetLocation changes the passed event itself, subtracting the view's visible left
            // and top; e.g. x 500 and y 900 become 100 and 100 for bounds starting at (400, 800).
            event.offsetLocation(-viewToBeTouchedRect.left, -viewToBeTouchedRect.top);
            v_streetview.dispatchTouchEvent(event);
        }
        else{
            dispatch = true;
        }

    }
    else {
        dispatch = true;
    }
        return dispatch;
    }

}
