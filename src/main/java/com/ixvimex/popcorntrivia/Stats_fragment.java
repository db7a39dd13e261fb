/*
 * Shows a player's statistics under three tabs: played movies, ranks and multiplayer results.
 * onCreateView inflates the layout, loads the local movie list and the user data named by the
 * "userName" argument, then either calls majorIssueRestartApp on the hosting activity when no user
 * data is found or builds the screen. setStatsDisplay reads the statsShowing field to choose a
 * tab: it fills one shared GridView with a movie or rank adapter, or shows an avatar image
 * instead, and colours the numbers in the top text blue. Tab clicks go through switchTabDisplay,
 * which restyles the tab buttons, stores the new tab and rebuilds the whole screen. The held view
 * is cleared in onDestroyView.
 */
package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Stats_fragment extends Fragment {
    // Constants
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    // Initialized
    String statsShowing = "SP", token;
    /**
     * Cached from CPLibrary.isPortrait in onCreateView; it picks the grid column count, the
     * background and whether the tab spacers show.
     */
    boolean isPortrait;
    /**
     * Read from the "avatarparts" argument and passed to createAvatar when the multiplayer tab is
     * drawn.
     */
    List<AvatarPart> avatarParts;
    List<Movies> movies;
    String userName;
    /**
     * Stays null when there are no arguments or getUserData finds nothing, and that sends
     * onCreateView down the restart path.
     */
    UserData userData;
    Activity activity;
    /**
     * Root of the inflated layout; every findViewById goes through it, so the display methods only
     * work between onCreateView and onDestroyView.
     */
    View view;
    // Parameters
    private String mParam1;
    private String mParam2;

    public Stats_fragment() {
        // Required empty public constructor
    }

    /**
     * Only param1 and param2 go into the bundle, but onCreateView reads "userName" and
     * "avatarparts" from the same arguments, so a caller has to add those keys before the
     * fragment's view is created.
     */
    public static Stats_fragment newInstance(String param1, String param2) {
        Stats_fragment fragment = new Stats_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.stats_fragment, container, false);

        // Initialized
        token = CPLibrary.token;
        // Loaded before the user data because setStatsDisplay copies and sorts this list, and
        // passes its size to Ranks.getRankData.
        movies = Movies.getMoviesLocal();
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            userData = UserData.getUserData(userName);
            // The stored value must really be an ArrayList of AvatarPart; any other serializable
            // type throws ClassCastException here.
            avatarParts = (ArrayList<AvatarPart>) getArguments().getSerializable("avatarparts");
        }
        CPLibrary.screenUp = "ST";
        activity  = getActivity();
        isPortrait = CPLibrary.isPortrait();

        if (userData == null){
            // The host is matched by simple class name, so any activity not named MainActivity is
            // cast to MultiPlayer and throws ClassCastException if it is something else.
            if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                ((MainActivity)getActivity()).majorIssueRestartApp();
            } else {
                ((MultiPlayer)getActivity()).majorIssueRestartApp();
            }
        } else {
            // statsShowing starts as "SP", so the movies tab is drawn first; tab highlighting is
            // only changed in switchTabDisplay.
            setStatsDisplay();
        }

        return view;
    }

    public void setStatsDisplay() {
        // Sorting a copy leaves the order of the shared movies list untouched.
        ArrayList<Movies> alphaSortedMovies = new ArrayList<>(movies);
        Collections.sort(alphaSortedMovies, new TitleSorter());
        // rank[0] is shown as text, while rank[2] and rank[3] are parsed as ints. A non-numeric
        // value there throws NumberFormatException.
        // points holds the server's total from the first start; the games add to sp_Points and mp_Points.
        userData.points = userData.sp_Points + userData.mp_Points;
        String[] rank =  Ranks.getRankData(userData.points, movies.size());
        // The movies tab uses 5 columns in landscape and 3 in portrait; the ranks tab below
        // changes landscape to 4.
        int moviesPerRow = 5;
        if (isPortrait) {
            moviesPerRow = 3;
        }

        if (isPortrait) {
            view.findViewById(R.id.fl_Stats_MasterContainer).setBackgroundResource(R.drawable.bg_blank_phone_dark);
            view.findViewById(R.id.sp_Stats_TabsSpace1).setVisibility(View.GONE);
            view.findViewById(R.id.sp_Stats_TabSpace2).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fl_Stats_MasterContainer).setBackgroundResource(R.drawable.bg_blank_large);
            view.findViewById(R.id.sp_Stats_TabsSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.sp_Stats_TabSpace2).setVisibility(View.VISIBLE);
        }

        /* Setup */

        // Single Player Movies
        if (statsShowing.equals("SP")) {
            GridView theGridView;
            ((GridView)view.findViewById(R.id.gv_SPG_Stats_Ranks)).setAdapter(null);
            ArrayList<Movies> display = new ArrayList<>();
            int _movies = 0, _acts = 0;
            // Every act key not ending in "p" counts as a played act, and a movie counts once if
            // it has at least one such act; keys {"1","2","1p"} give 2 acts in 1 movie.
            for (String thisOne : userData._AllPlayedGames.keySet()) {
                HashMap<String, Integer[]> thisMovie = userData.getMovieData(thisOne);
                boolean thisMoviePlayed = false;
                for (String thisAct : thisMovie.keySet()) {
                    if (!thisAct.endsWith("p")) {
                        _acts++;
                        thisMoviePlayed = true;
                    }
                }
                if (thisMoviePlayed) _movies++;
            }
            // For example 7 acts, 3 movies and 120 points give "7 Acts played in 3 Movies" and
            // "120 Total Points" on two lines.
            String msg = Integer.toString(_acts) + " Acts played in " + _movies + " Movies\n";
            msg = msg + Integer.toString(userData.sp_Points) + " Total Points";
            String inBlue = Integer.toString(_acts);
            SpannableString spanText = new SpannableString(msg);
            // The acts count is found from index 0 because the message starts with it.
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue), msg.indexOf(inBlue) + inBlue.length(), 0);
            // Search past the previous number so a digit inside it is not highlighted again
            int startSearch = msg.indexOf(inBlue) + inBlue.length();
            inBlue = Integer.toString(_movies);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue, startSearch), msg.indexOf(inBlue, startSearch) + inBlue.length(), 0);
            // Moves the search past the movies count so the points are matched after it.
            startSearch = msg.indexOf(inBlue, startSearch) + inBlue.length();
            inBlue = Integer.toString(userData.sp_Points);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue, startSearch), msg.indexOf(inBlue, startSearch) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Stats_TopText)).setText(spanText);

            // Only movies that getMovieData finds are shown, and they keep the alphabetical order
            // of the sorted copy.
            for (int i = 0; i < alphaSortedMovies.size(); i++) {
                if (userData.getMovieData(alphaSortedMovies.get(i).getId()) != null) {
                    display.add(alphaSortedMovies.get(i));
                }
            }
            theGridView = (GridView)view.findViewById(R.id.gv_SPG_Stats_Ranks);
            theGridView.setNumColumns(moviesPerRow);
            // The adapter gets the whole played-games map and looks up each displayed movie in it.
            theGridView.setAdapter(new Adapter_StatsMovies(CPLibrary.contxt, isPortrait, display, userData._AllPlayedGames));
            view.findViewById(R.id.gv_SPG_Stats_Ranks).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_Stats_MP_Avatar).setVisibility(View.GONE);
        }

        // Ranks
        else if (statsShowing.equals("RA")) {

            GridView theGridView;
            int firstViewable;
            // Ranks use 4 columns in landscape instead of the 5 set above.
            if (isPortrait) {
                moviesPerRow = 3;
            } else {
                moviesPerRow = 4;
            }
            String msg = rank[0] + "\n";
            // If rank[3] is above the points the gap is shown and coloured: rank[3] "500" with 420
            // points gives "80 Points to the Next Level". Otherwise plain text with no span is
            // set.
            if (Integer.parseInt(rank[3]) > userData.points) {
                msg = msg + Integer.toString(Integer.parseInt(rank[3]) - userData.points) + " Points to the Next Level";
                String inBlue = Integer.toString(Integer.parseInt(rank[3]) - userData.points);
                SpannableString spanText = new SpannableString(msg);
                spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue), msg.indexOf(inBlue) + inBlue.length(), 0);
                ((TextView) view.findViewById(R.id.tv_Stats_TopText)).setText(spanText);
            } else {
                msg = msg + "You are on top of the world!";
                ((TextView) view.findViewById(R.id.tv_Stats_TopText)).setText(msg);
            }

            theGridView = (GridView)view.findViewById(R.id.gv_SPG_Stats_Ranks);
            theGridView.setNumColumns(moviesPerRow);
            theGridView.setAdapter(new Adapter_StatsRanks(CPLibrary.contxt, userData.points, Ranks.getListOfRanks()));
            // Integer division, then clamped at 0: rank[2] of 10 gives 10/2-2 = 3, and rank[2] of
            // 3 gives 1-2 = -1, which becomes 0.
            firstViewable = Math.max(Integer.parseInt(rank[2]) / 2 - 2, 0);
            theGridView.setSelection(firstViewable);
            view.findViewById(R.id.iv_Stats_MP_Avatar).setVisibility(View.GONE);
            view.findViewById(R.id.gv_SPG_Stats_Ranks).setVisibility(View.VISIBLE);
        }

        // Multiplayer
        else if (statsShowing.equals("MP")) {
            view.findViewById(R.id.iv_Stats_MP_Avatar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.gv_SPG_Stats_Ranks).setVisibility(View.GONE);

            // Losses are not stored but derived: 10 games, 6 wins and 1 draw give 3 losses.
            String msg = Integer.toString(userData.mp_Games) + " Games Played\n";
            msg = msg + Integer.toString(userData.mp_Wins) + " Wins, " + Integer.toString(userData.mp_Draws) + " Draws, " + Integer.toString(userData.mp_Games - userData.mp_Wins - userData.mp_Draws) + " Losses";
            String inBlue = Integer.toString(userData.mp_Games);
            SpannableString spanText = new SpannableString(msg);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue), msg.indexOf(inBlue) + inBlue.length(), 0);
            // Each number is searched for after the one before; with 10 games and 1 win, a search
            // from 0 would find the "1" inside "10", but starting at 2 it finds the wins.
            int startSearch = msg.indexOf(inBlue) + inBlue.length();
            inBlue = Integer.toString(userData.mp_Wins);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue, startSearch), msg.indexOf(inBlue, startSearch) + inBlue.length(), 0);
            startSearch = msg.indexOf(inBlue, startSearch) + inBlue.length();
            inBlue = Integer.toString(userData.mp_Draws);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue, startSearch), msg.indexOf(inBlue, startSearch) + inBlue.length(), 0);
            startSearch = msg.indexOf(inBlue, startSearch) + inBlue.length();
            inBlue = Integer.toString(userData.mp_Games - userData.mp_Wins - userData.mp_Draws);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), msg.indexOf(inBlue, startSearch), msg.indexOf(inBlue, startSearch) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Stats_TopText)).setText(spanText);
            ((ImageView)view.findViewById(R.id.iv_Stats_MP_Avatar)).setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, avatarParts,4));
        }

        // Define the top three buttons
        view.findViewById(R.id.tv_SPG_Stats_TabsMovies).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Listeners are set again on every rebuild, and each call replaces the earlier
                // listener on the same view.
                switchTabDisplay("SP");
            }
        });
        view.findViewById(R.id.tv_SPG_Stats_Multiplayer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTabDisplay("MP");
            }
        });
        view.findViewById(R.id.tv_SPG_Stats_TabsRanks).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchTabDisplay("RA");
            }
        });

        // Reveal the layout
        view.findViewById(R.id.statsScreen).setVisibility(View.VISIBLE);
    }

    /**
     * An unknown value changes no tab style but is still stored; setStatsDisplay then matches no
     * branch, so the grid, avatar and top text from the previous tab stay on screen.
     */
    private void switchTabDisplay(String whatToShow) {
        // Highlight the selected tab
        if ("SP".equals(whatToShow)) {
            view.findViewById(R.id.tv_SPG_Stats_TabsMovies).setBackgroundColor(getResources().getColor(R.color.CPblue));
            view.findViewById(R.id.tv_SPG_Stats_Multiplayer).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
            view.findViewById(R.id.tv_SPG_Stats_TabsRanks).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        } else if ("RA".equals(whatToShow)) {
            view.findViewById(R.id.tv_SPG_Stats_TabsMovies).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
            view.findViewById(R.id.tv_SPG_Stats_Multiplayer).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
            view.findViewById(R.id.tv_SPG_Stats_TabsRanks).setBackgroundColor(getResources().getColor(R.color.CPblue));
        } else if ("MP".equals(whatToShow)) {
            view.findViewById(R.id.tv_SPG_Stats_Multiplayer).setBackgroundColor(getResources().getColor(R.color.CPblue));
            view.findViewById(R.id.tv_SPG_Stats_TabsMovies).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
            view.findViewById(R.id.tv_SPG_Stats_TabsRanks).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        }

        // Must be stored before the rebuild, since setStatsDisplay chooses its branch from
        // statsShowing.
        statsShowing = whatToShow;
        setStatsDisplay();
    }

    // Release the view reference
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any later call to setStatsDisplay or switchTabDisplay would dereference this null view.
        view=null;
    }

    // Class to sort the movies by title
    public class TitleSorter implements Comparator<Movies> {
        @Override
        public int compare(Movies One, Movies Another) {
            // Uses String.compareTo, so the order is case-sensitive, with uppercase letters before
            // lowercase; a null sort title on either side throws NullPointerException.
            return One.getSorttitle().compareTo(Another.getSorttitle());
        }
    }
}
