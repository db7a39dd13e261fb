package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shoppingFragment extends Fragment {
    enum sortOption {
        Az,
        VoteCount,
        Latest;

        /**
         * Any name that valueOf rejects, null included, falls back to Az, even though the field
         * default below is Latest.
         */
        public static sortOption toMyEnum(String myEnumString) {
            try {
                return valueOf(myEnumString);
            } catch (Exception ex) {
                // For error cases
                return Az;
            }
        }
    }
    InterstitialAd mInterstitialAd;
    sortOption currentPickMovieSort = sortOption.Latest;
    Adapter_VoteMovies pickMoviesAdapter;
    ShareDialog shareDialog;
    /**
     * Must hold the arrays exclude_prod, exclude_vote, exclude_active and movies and the object
     * settings; a missing key throws JSONException and the calling method does nothing further.
     */
    JSONObject sponsored;
    View view;
    /**
     * Stays null until assigned; the sponsor methods read uidV2 and popcorn from it without a null
     * check.
     */
    UserData userData = null;
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();
    Boolean isPortrait = true;

    /**
     * Checks, in order: exclusion lists, then the per-user frequency rule, then the price. Only
     * the first failing check shows its dialog; the confirm dialog appears only when all pass.
     */
    public void sponsorThisMovie(final JSONObject movie)
    {
        boolean already_present = false;
        try {
            String already_present_reason = "";
            // The loops do not break, so a trackId found in several lists gets the last list's
            // reason: exclude_active over exclude_vote over exclude_prod.
            for(int i=0;i<sponsored.getJSONArray("exclude_prod").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_prod").getString(i);
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie will be available soon. No need to vote..."; }
            }
            for(int i=0;i<sponsored.getJSONArray("exclude_vote").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_vote").getString(i);
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie is already available for voting."; }
            }
            for(int i=0;i<sponsored.getJSONArray("exclude_active").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_active").getString(i);
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie is already available in the app.";}
            }
            Boolean cant_add_movie=false;
            String cant_add_movie_message = sponsored.getJSONObject("settings").getString("sponsor_no_message");
            String myUID = Integer.toString(userData.uidV2);
            // Frequency "1" allows one add per server period, compared against the period saved
            // locally after the last successful add. Any frequency other than "1", "2" or "3" sets
            // no limit.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("1"))
            {
                String last_add = CPLibrary.getLocalData("sponsor_last_add", false);
                if (sponsored.getJSONObject("settings").getString("period").equals(last_add)) cant_add_movie=true;
            }
            // Frequency "2" blocks while this user still has a movie with status "0" in the list.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("2"))
            {
                for(int i=0;i<sponsored.getJSONArray("movies").length();i++) {
                    JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                    if (myUID.equals(item.getString("uid")) && item.getString("status").equals("0")) cant_add_movie=true;
                }
            }
            // Frequency "3" blocks if this user has any movie in the list, whatever its status.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("3"))
            {
                for(int i=0;i<sponsored.getJSONArray("movies").length();i++) {
                    JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                    if (myUID.equals(item.getString("uid"))) cant_add_movie=true;
                }
            }
            final String sponsorPriceString = sponsored.getJSONObject("settings").getString("price_sponsor");
            // price_sponsor must be an integer string. A parse failure is a NumberFormatException,
            // which the JSONException handler does not catch.
            final int sponsorPrice = Integer.parseInt(sponsorPriceString);
            if (already_present) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(already_present_reason)
                        .setCancelable(false)
                        .setNegativeButton("OK", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if (cant_add_movie) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(cant_add_movie_message)
                        .setCancelable(false)
                        .setNegativeButton("OK", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if (sponsorPrice>userData.popcorn) {
                String msg = "Sorry, it seems you don't have "+sponsorPriceString+" Popcorn required to add a new movie to voting list...";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton("OK... :(", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else {
                String message="Would You like to add \""+movie.getString("trackName")+"\" to the voting list for "+sponsorPriceString+" Popcorn?";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(message)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Go for it!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sponsorThisMovieAction(movie);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Popcorn is deducted only after the server reports success, and the amount is the
     * price_sponsor in settings at response time.
     */
    public void sponsorThisMovieAction(JSONObject movie)
    {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("request", "movieSponsorAdd");
            params.put("uid", Integer.toString(userData.uidV2));
            params.put("itunesid", movie.getString("trackId"));
            params.put("year", movie.getString("releaseDate"));
            params.put("title", movie.getString("trackName"));
            params.put("boxart", movie.getString("artworkUrl100"));
            params.put("platform", "2");
            final CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if(response.has("status") && response.get("status").equals("success")) {
                            sponsored.remove("movies");
                            // The server's list replaces the local one wholesale, so frequency
                            // checks and the vote grid see the new entry.
                            sponsored.put("movies", response.getJSONArray("movies"));
                            // remove popcorn
                            String votePriceString = sponsored.getJSONObject("settings").getString("price_sponsor");
                            int votePrice = Integer.parseInt(votePriceString);
                            userData.updatePopcorn(-votePrice);
                            LinearLayout v_sponsor = (LinearLayout) view.findViewById(R.id.v_sponsor_sponsor);
                            v_sponsor.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager) CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            // Stores the current period so frequency "1" rejects another add in
                            // the same period.
                            CPLibrary.saveLocalData("sponsor_last_add", sponsored.getJSONObject("settings").getString("period"));
                            // Latest sorts newest timestamp first; the vote grid opened next is
                            // built with this order.
                            currentPickMovieSort = sortOption.Latest;
                            sponsorGoVote(null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia");
                            alertDialogBuilder.setMessage("Awesome! Your movie has been added to the list. Tap on it to vote, and hopefully it will be the one that get's added to our library!");
                            alertDialogBuilder.setCancelable(false).setPositiveButton("Ok",null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia");
                            alertDialogBuilder.setMessage("Sorry, there was a problem retrieving data...");
                            alertDialogBuilder.setCancelable(false).setPositiveButton("Ok",null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The shared executor is created lazily; if it is still null, the task runs through
            // the default execute().
            if (CPLibrary.threadPoolExecutor==null) resetThreadPoolExecutor();
            if (CPLibrary.threadPoolExecutor!=null) updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            else updateCheck.execute(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * v is unused and may be null, as when called after a successful sponsor add. Each call builds
     * a new interstitial and a new adapter.
     */
    public void sponsorGoVote(View v)
    {
        Log.v("PT", "GO VOTE");
        mInterstitialAd = new InterstitialAd(CPLibrary.contxt);
        // Set the ad unit ID for the interstitial ad
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad as soon as one closes so another is ready for the next view.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        shareDialog = new ShareDialog(getActivity());
        LinearLayout v_vote = (LinearLayout) view.findViewById(R.id.pickMovieLayout);
        v_vote.setVisibility(View.VISIBLE);
        GridView theGridView = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        // 3 columns in portrait, 6 in landscape.
        theGridView.setNumColumns(isPortrait?3:6);
        theGridView.setFastScrollEnabled(false);

        applyGVMargins();

        // sort button
        final TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        btn_movievote_sort.setVisibility(View.VISIBLE);
        // toggleSortOptions uses this exact text, spaces included, as its open/closed state.
        btn_movievote_sort.setText(" Sort ");
        btn_movievote_sort.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {toggleSortOptions();}
        });

        // radio buttons action
        RadioButton radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_votecount);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.VoteCount);} });
        radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_az);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.Az);} });
        radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_latest);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.Latest);} });
        try {
            JSONArray currentVoteMovies = sponsored.getJSONArray("movies");
            pickMoviesAdapter = new Adapter_VoteMovies(CPLibrary.contxt, this, view, isPortrait, currentVoteMovies);
            theGridView.setAdapter(pickMoviesAdapter);
            applyPickMovieOptions(currentVoteMovies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the A-Z sort shows the letter strip, and the grid gets 20dp right padding for it;
     * otherwise right padding is 5px. Top padding is 20dp in portrait and 65dp in landscape. At
     * density 2.0 that is 40px or 130px. The left padding of 5 is raw pixels.
     */
    private void applyGVMargins()
    {
        GridView gv = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        float density = getResources().getDisplayMetrics().density;
        float top_margin = (isPortrait?(int)(20*density):(int)(65*density));
        if (currentPickMovieSort==sortOption.Az)
        {
            view.findViewById(R.id.ll_SPG_PickMovieLetters).setVisibility(View.VISIBLE);
            if (isPortrait) gv.setPadding(5,(int)(20*density),(int)(20*density),(int)(20*density));
            else gv.setPadding(5,(int)(65*density),(int)(20*density),(int)(20*density));

        }
        else
        {
            view.findViewById(R.id.ll_SPG_PickMovieLetters).setVisibility(View.GONE);
            if (isPortrait) gv.setPadding(5,(int)(20*density),5,(int)(20*density));
            else gv.setPadding(5, (int) (65 * density), 5, (int) (20 * density));
        }
    }

    /**
     * Shows only entries whose status is "0". Sort values must be JSON strings because of the
     * cast. Timestamp and supporters_sort must also parse as integers.
     */
    private void applyPickMovieOptions(JSONArray pMovies)
    {
        JSONArray _sortedMovies = new JSONArray();
        try {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            int _count=0;
            for (int i = 0; i < pMovies.length(); i++){
                if (pMovies.getJSONObject(i).getString("status").equals("0"))
                {
                    _count++;
                    jsonValues.add(pMovies.getJSONObject(i));
                }
            }

            Collections.sort( jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String key;
                    if (currentPickMovieSort==sortOption.Az) key = "title";
                    else if (currentPickMovieSort==sortOption.Latest) key = "timestamp";
                    else key = "supporters_sort";

                    String valA = new String();
                    String valB = new String();

                    try {
                        valA = (String) a.get(key);
                        valB = (String) b.get(key);
                    }
                    catch (JSONException e) {}
                    // A-Z uses String.compareTo, so it is case-sensitive and uppercase sorts
                    // before lowercase. The other two sort descending: for supporters_sort "12" vs
                    // "5", 5 - 12 = -7, so "12" comes first.
                    return (currentPickMovieSort==sortOption.Az ? valA.compareTo(valB) : Integer.parseInt(valB)-Integer.parseInt(valA));
                }
            });

            // _count always equals jsonValues.size(). A JSONException in the filter loop leaves
            // _sortedMovies empty, and the grid is then cleared.
            for (int i=0;i<_count;i++) _sortedMovies.put(jsonValues.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // pickMoviesAdapter exists only after sponsorGoVote has run; sorting before that fails
        // here.
        pickMoviesAdapter.changeMovieList(_sortedMovies);

        applyGVMargins();
    }
    /**
     * The open/closed state is read from the button label, not from the panel's visibility.
     */
    private void toggleSortOptions()
    {
        final LinearLayout _so = (LinearLayout) view.findViewById(R.id.ll_SPG_Pick_SortOptions);
        TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        if (btn_movievote_sort.getText().toString().equals(" Sort "))
        {
            btn_movievote_sort.setText(" Close ");
            // Clearing the listener is needed because ViewPropertyAnimator keeps it across
            // animations. Without this, the close listener would hide the panel when the opening
            // slide ends.
            _so.animate().translationY(-1000).setDuration(0).setListener(null).start();
            _so.setVisibility(View.VISIBLE);
            _so.animate().translationY(0).setDuration(300).start();
            setRadioButton();
        }
        else
        {
            btn_movievote_sort.setText(" Sort ");
            // Slides up by the panel's own height, then hides it in onAnimationEnd. The next open
            // resets the translation to -1000 before sliding in.
            _so.animate().translationY(-(_so.getHeight())).setDuration(300).setListener(new Animator.AnimatorListener(){
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    _so.setVisibility(View.GONE);
                    _so.clearAnimation();
                    _so.setY(0);
                }
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            }).start();
        }
    }
    private void setRadioButton()
    {
        if (currentPickMovieSort==sortOption.Az) ((RadioButton) view.findViewById(R.id.radio_sponsor_az)).setChecked(true);
        if (currentPickMovieSort==sortOption.VoteCount) ((RadioButton) view.findViewById(R.id.radio_sponsor_votecount)).setChecked(true);
        if (currentPickMovieSort==sortOption.Latest) ((RadioButton) view.findViewById(R.id.radio_sponsor_latest)).setChecked(true);
    }
    /**
     * Saves the enum name, which is the form valueOf in toMyEnum accepts. Re-sorts from
     * sponsored's movies, not from the adapter's current list.
     */
    public void onRadioButtonClicked(sortOption pOpt)                               // when sort option is changed
    {
        currentPickMovieSort = pOpt;
        CPLibrary.saveLocalData("sponsorSortOption", currentPickMovieSort.toString());
        try {
            JSONArray currentVoteMovies = sponsored.getJSONArray("movies");
            applyPickMovieOptions(currentVoteMovies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * pos is an adapter position in the currently sorted, status-filtered list.
     */
    public void jumpOnLetterPressed(int pos)
    {
        GridView theGridView = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        theGridView.setSelection(pos);
    }

    /**
     * The vote button listeners are attached before the try, so they work even if the movie's
     * fields fail to parse.
     */
    public void showSponsoredVoteDetails(final JSONObject movie)
    {
        LinearLayout voteDetailsLayout = (LinearLayout) view.findViewById(R.id.pickMovieDetailsLayout);
        voteDetailsLayout.setVisibility(View.VISIBLE);

        final TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        btn_movievote_sort.setVisibility(View.GONE);

        final TextView lbl_sponsor_vote_details_votes = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_votes);
        final TextView lbl_sponsor_vote_details_title = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_title);
        final TextView lbl_sponsor_vote_details_sponsor = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_sponsor);
        final ImageButton btn_vote_popcorn = (ImageButton) view.findViewById(R.id.btn_vote_popcorn);
        final ImageButton btn_vote_share = (ImageButton) view.findViewById(R.id.btn_vote_share);
        final ImageButton btn_vote_watchtrailer = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
        final ImageView img_sponsor_vote_details_sponsor = (ImageView) view.findViewById(R.id.img_sponsor_vote_details_sponsor);

        btn_vote_popcorn.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithPopcorn(movie); } });
        btn_vote_share.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithShare(movie); } });
        btn_vote_watchtrailer.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithAd(movie); } });

        final ImageView img_sponsor_vote_details_boxart = (ImageView) view.findViewById(R.id.img_sponsor_vote_details_boxart);

        // Uses the device's default time zone and locale. The server's date_pop, date_social and
        // date_ad values must use this same MM-dd-yyyy form to match today.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        final String today = sdf.format(new Date());

        try {
            lbl_sponsor_vote_details_votes.setText(movie.getString("supporters")+" votes");
            lbl_sponsor_vote_details_title.setText(movie.getString("title"));
            lbl_sponsor_vote_details_sponsor.setText("Sponsored by: "+movie.getString("name"));
            Picasso.with(CPLibrary.contxt).load(movie.getString("boxart")).into(img_sponsor_vote_details_boxart);

            // Missing avatar or stats data throws here. The title, votes and boxart are already
            // set, but the three vote buttons keep their previous images and clickable state.
            final JSONObject _avatar = movie.getJSONObject("avatar");
            final JSONObject _stats = movie.getJSONObject("stats");
            // Keys are matched exactly, including the spaces in "Left Arm" and "Right Arm".
            final int[] avatar = { _avatar.getInt("Backdrop"), _avatar.getInt("Body"), _avatar.getInt("Eyes"), _avatar.getInt("Mouth"),  _avatar.getInt("Hat"), _avatar.getInt("Left Arm"),  _avatar.getInt("Right Arm"),  _avatar.getInt("Weapon") };     // the sponsor's avatar parts
            CPLibrary.createAvatar(avatar, avatarParts, img_sponsor_vote_details_sponsor, 3);
            img_sponsor_vote_details_sponsor.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showStats(_avatar, avatar, _stats); }
            });
            // A vote type already used today is shown as complete and made unclickable; each of
            // the three is tracked separately.
            if (movie.getString("date_pop").equals(today)) { btn_vote_popcorn.setClickable(false); btn_vote_popcorn.setImageResource(R.drawable.btn_vote_complete); }
            else { btn_vote_popcorn.setClickable(true); btn_vote_popcorn.setImageResource(R.drawable.btn_vote_popcorn); }
            if (movie.getString("date_social").equals(today)) { btn_vote_share.setClickable(false); btn_vote_share.setImageResource(R.drawable.btn_vote_complete); }
            else   { btn_vote_share.setClickable(true);  btn_vote_share.setImageResource(R.drawable.btn_vote_share); }
            if (movie.getString("date_ad").equals(today)) { btn_vote_watchtrailer.setClickable(false);  btn_vote_watchtrailer.setImageResource(R.drawable.btn_vote_complete); }
            else   { btn_vote_watchtrailer.setClickable(true); btn_vote_watchtrailer.setImageResource(R.drawable.btn_vote_watchtrailer); }
        } catch (JSONException e) { e.printStackTrace(); }
    }

}
