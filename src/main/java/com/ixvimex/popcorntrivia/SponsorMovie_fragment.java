/*
 * Inflates the sponsor-movie layout, sets CPLibrary.screenUp to this screen's code and reads the
 * UserData passed in the fragment arguments. setupScreen switches which controls look active from
 * canVote: when it is true the four vote labels are dimmed and the trailer label is nearly opaque,
 * and when false the reverse.
 */
package com.ixvimex.popcorntrivia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

public class SponsorMovie_fragment extends Fragment {
    UserData userData;
    View view;

    boolean canVote = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CPLibrary.screenUp = "SHSM";
        view = inflater.inflate(R.layout.sponsor_movie, container, false);

        // A missing arguments bundle throws here, while a bundle without a "userData" entry leaves
        // userData null.
        userData = (UserData) getArguments().getSerializable("userData");

        return view;
    }

    /**
     * Reads the view saved by onCreateView, so it can only run after the layout is inflated; 0.35
     * alpha dims a label and 0.99 shows it almost fully.
     */
    private void setupScreen(){

        if (canVote) {
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote1).setAlpha(0.35f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote2).setAlpha(0.35f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote3).setAlpha(0.35f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote4).setAlpha(0.35f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_WatchTrailer).setAlpha(0.99f);
        }
        else {
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote1).setAlpha(0.99f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote2).setAlpha(0.99f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote3).setAlpha(0.99f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_Vote4).setAlpha(0.99f);
            view.findViewById(R.id.tv_Shopping_SponsorMovie_WatchTrailer).setAlpha(0.35f);



        }
    }
}
