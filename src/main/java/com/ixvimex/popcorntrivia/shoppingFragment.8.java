package com.ixvimex.popcorntrivia;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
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

/**
 * Fragment for voting on sponsored movies in three ways: popcorn, a Facebook share or an ad. Every
 * vote is sent to the server, and on success the local "movies" list and the vote UI are
 * refreshed. The "sponsored" field must hold a "settings" object with "price_vote" and a "movies"
 * array before any vote or winners call.
 */
public class shoppingFragment extends Fragment{
    JSONObject sponsored;
    View view;
    UserData userData = null;
    InterstitialAd mInterstitialAd;
    CallbackManager calbackManager;
    ShareDialog shareDialog;

    /**
     * Only asks for confirmation; nothing is spent or sent until "Yes" runs voteWithPopcornAction.
     * If "settings", "price_vote" or "title" is missing, the stack trace is printed and no dialog
     * appears.
     */
    public void voteWithPopcorn(final JSONObject movie) {
        try {
            JSONObject settings = sponsored.getJSONObject("settings");
            String votePriceString = settings.getString("price_vote");
            int votePrice = Integer.parseInt(votePriceString);
            // The check is strictly greater, so a balance exactly equal to the price is refused.
            // Example: 10 popcorn with price_vote "10" gets the "not enough popcorn" dialog.
            if (userData.popcorn > votePrice) {
                // ask for confirmation before voting
                String message = "Cast a vote for \"" + movie.getString("title") + "\" for " + votePriceString + " Popcorn?";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel", null)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                voteWithPopcornAction(movie);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                String msg = "Sorry, it seems you don't have enough popcorn to cast a vote...\n ";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false).setNegativeButton("OK... :(",null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void voteWithPopcornAction(final JSONObject movie) {
        try {
            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
            // The button is disabled before the request so repeated taps cannot send duplicate
            // votes. It is re-enabled only in the failure branch. On success it stays disabled and
            // shows the completed image.
            button.setClickable(false);
            // The date is month-day-year in the device's local time zone and is sent as "today"
            // with every vote.
            String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            // The device's ANDROID_ID goes with the numeric uid, so each vote names both the user
            // and the device.
            String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("request","movieSponsorVoteV2");
            params.put("uid",Integer.toString(userData.uidV2));
            params.put("uuid",uuid);
            params.put("sid",movie.getString("sid"));
            params.put("itunesid",movie.getString("itunesid"));
            params.put("vote_pop","1");
            params.put("vote_social","0");
            params.put("vote_ad","0");
            params.put("today",today);
            // The three vote requests differ only in which of vote_pop, vote_social and vote_ad is
            // "1". The other two are always "0".
            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    Log.v("PT", "OUTER SAVE RESPONSE: " + result);
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.has("status") && response.get("status").equals("success")) {
                            // The server's movie list replaces the local one completely, and the
                            // pick options are redrawn from it. Any local changes to "movies" are
                            // lost.
                            sponsored.remove("movies");
                            sponsored.put("movies", response.getJSONArray("movies"));
                            applyPickMovieOptions(sponsored.getJSONArray("movies"));
                            // update user's popcorn total
                            JSONObject settings = sponsored.getJSONObject("settings");
                            String votePriceString = settings.getString("price_vote");
                            int votePrice = Integer.parseInt(votePriceString);
                            // Popcorn is deducted only after the server reports success. The price
                            // is read again from the current settings, so a failed or rejected
                            // request costs nothing.
                            userData.updatePopcorn(-1 * votePrice);
                            TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                            String votecount = lbl_votes.getText().toString();
                            // The new count is taken from the label text, not from the server
                            // data: the number before the first space plus one. Example: "41
                            // votes" becomes "42 votes". The label must start with an integer, or
                            // parseInt throws.
                            int newVoteCount = Integer.parseInt(votecount.split(" ")[0]) + 1;
                            lbl_votes.setText(newVoteCount + " votes");

                            ImageButton btn_votewithpopcorn = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
                            btn_votewithpopcorn.setClickable(false);
                            btn_votewithpopcorn.setImageResource(R.drawable.btn_vote_complete);
                            // assign gifts
                            if (!userData.bonusStatus.containsKey("12")) {
                                userData.bonusStatus.put("12","0");
                                CPLibrary.saveGifts(userData);
                                updatePendingGiftsDisplay();
                            }

                            // After the deduction, the user's data is synced to the server. The
                            // reply is ignored, so a failed sync is not reported to the user.
                            HashMap<String,String> params = userData.saveSyncDataV2("PC");
                            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                                @Override
                                public void onFinished(String result) {
                                    //Nothing
                                }
                            });
                            // If the shared executor is still null after the reset, the request
                            // falls back to the default execute().
                            if (CPLibrary.threadPoolExecutor == null) {
                                resetThreadPoolExecutor();
                            }

                            if (CPLibrary.threadPoolExecutor != null) {
                                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
                            } else {
                                updateCheck.execute(new HashMap[]{params});
                            }
                        } else {
                            // On failure, the vote button becomes usable again. Closing the error
                            // dialog also closes the sponsor movie view.
                            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
                            button.setClickable(true);
                            String message = "Sorry, there was a problem retrieving data...";
                            // A server-supplied "error" message replaces the generic text.
                            if (response.has("error")) {
                                message = response.getString("error");
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            closeSponsorMovie();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (CPLibrary.threadPoolExecutor == null) {
                resetThreadPoolExecutor();
            }

            if (CPLibrary.threadPoolExecutor != null) {
                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            } else {
                updateCheck.execute(new HashMap[]{params});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void voteWithShare(final JSONObject movie) {
        try {
            String message = "Cast a vote for \"" + movie.getString("title") + "\" by sharing it on Facebook?";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel",null)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            voteWithShareAction(movie);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void voteWithShareAction(final JSONObject movie) {
        try {
            // Do social vote action
            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_share);
            button.setClickable(false);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://www.movie-quiz.example/app.php"))
                    .setContentDescription("Help me get \"" + movie.getString("title") + "\" added to PopcornTrivia. Tap here!")
                    .setContentTitle("PopcornTrivia")
                    .setImageUrl(Uri.parse(movie.getString("boxart")))
                    .build();
            // The callback only logs the share result.
            shareDialog.registerCallback(calbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Done
                    Log.v("CP","SHARE DONE");
                }

                @Override
                public void onCancel() {
                    // Cancel
                    Log.v("CP","SHARE CANCEL");
                }

                @Override
                public void onError(FacebookException error) {
                    // Error
                    Log.d("CP","Share error" + error);
                }
            });
            // The vote request below is sent right after the share dialog opens and does not wait
            // for the share to finish, so its result does not depend on success, cancel or error.
            shareDialog.show(content);
            // CALL SERVER TO UPDATE VOTE
            String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("request","movieSponsorVoteV2");
            params.put("uid",Integer.toString(userData.uidV2));
            params.put("uuid",uuid);
            params.put("sid",movie.getString("sid"));
            params.put("itunesid",movie.getString("itunesid"));
            params.put("vote_pop","0");
            params.put("vote_social","1");
            params.put("vote_ad","0");
            params.put("today",today);
            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.has("status") && response.get("status").equals("success")) {
                            sponsored.remove("movies");
                            sponsored.put("movies",response.getJSONArray("movies"));
                            applyPickMovieOptions(sponsored.getJSONArray("movies"));
                            // update UI with new vote count & complete state
                            TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                            // Same label arithmetic as the popcorn vote: the leading integer plus
                            // one. A share vote changes no popcorn balance.
                            int newVoteCount = Integer.parseInt(lbl_votes.getText().toString().split(" ")[0]) + 1;
                            lbl_votes.setText(newVoteCount + " votes");

                            ImageButton btn_share = (ImageButton)view.findViewById(R.id.btn_vote_share);
                            btn_share.setClickable(false);
                            btn_share.setImageResource(R.drawable.btn_vote_complete);
                            // assign gifts
                            if (!userData.bonusStatus.containsKey("12")) {
                                userData.bonusStatus.put("12","0");
                                CPLibrary.saveGifts(userData);
                                updatePendingGiftsDisplay();
                            }
                        } else { // call failed
                            ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_share);
                            button.setClickable(true);
                            String message = "Sorry, there was a problem retrieving data...";
                            if (response.has("error")) {
                                message = response.getString("error");
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            closeSponsorMovie();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (CPLibrary.threadPoolExecutor == null) {
                resetThreadPoolExecutor();
            }

            if (CPLibrary.threadPoolExecutor != null) {
                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            } else {
                updateCheck.execute(new HashMap[]{params});
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void voteWithAd(final JSONObject movie) {
        try {
            String message = "Cast a vote for \"" + movie.getString("title") + "\" by watching an ad?";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel",null)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            voteWithAdAction(movie);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void voteWithAdAction(final JSONObject movie) {
        // If no interstitial is loaded, the method does nothing: no ad, no request and no message.
        // The vote is sent in the same call that shows the ad, not after it closes.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            try {
                // SHOW AD AND DO AD VOTE ACTION
                final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_watchtrailer);
                button.setClickable(false);
                String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
                String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("request", "movieSponsorVoteV2");
                params.put("uid", Integer.toString(userData.uidV2));
                params.put("uuid", uuid);
                params.put("sid", movie.getString("sid"));
                params.put("itunesid", movie.getString("itunesid"));
                params.put("vote_pop", "0");
                params.put("vote_social", "0");
                params.put("vote_ad", "1");
                params.put("today", today);
                CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                    @Override
                    public void onFinished(String result) {
                       try {
                            JSONObject response = new JSONObject(result);
                            if (response.has("status") && response.get("status").equals("success")) {
                                sponsored.remove("movies");
                                sponsored.put("movies", response.getJSONArray("movies"));
                                applyPickMovieOptions(sponsored.getJSONArray("movies"));
                                TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                                // The leading integer of the label plus one, as in the other vote
                                // paths.
                                int newVoteCount = Integer.parseInt(lbl_votes.getText().toString().split(" ")[0]) + 1;
                                lbl_votes.setText(newVoteCount + " votes");
                                ImageButton btn_ad = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
                                btn_ad.setClickable(false);
                                btn_ad.setImageResource(R.drawable.btn_vote_complete);
                                // assign gifts
                                if (!userData.bonusStatus.containsKey("12")) {
                                    userData.bonusStatus.put("12","0");
                                    CPLibrary.saveGifts(userData);
                                    updatePendingGiftsDisplay();
                                }
                            } else {
                                ImageButton button = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
                                button.setClickable(true);
                                String message = "Sorry, there was a problem retrieving data...";
                                if (response.has("error")) {
                                    message = response.getString("error");
                                }
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                closeSponsorMovie();
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (CPLibrary.threadPoolExecutor == null) {
                    resetThreadPoolExecutor();
                }

                if (CPLibrary.threadPoolExecutor != null) {
                    updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
                } else {
                    updateCheck.execute(new HashMap[]{params});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a default AdRequest and starts loading into the same interstitial, which isLoaded()
     * checks before an ad vote.
     */
    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows every movie whose status is not "0", newest timestamp_status first, in the winners
     * list, then makes the winners panel visible.
     */
    public void sponsorGoWinners(View v) {
        try {
            JSONArray movies_winners = new JSONArray();

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            int activeMovies = 0;
            for (int i = 0; i < sponsored.getJSONArray("movies").length(); i++) {
                JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                // Status "0" marks a movie that is left out. Any other value counts as active.
                if (!item.getString("status").equals("0")) {
                    activeMovies++;
                    jsonValues.add(item);
                }
            }

            // newest status timestamp first
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // If "timestamp_status" is missing, the empty string reaches parseInt, which
                    // throws NumberFormatException. The JSONException catch around the sort does
                    // not catch it.
                    String valA = new String();
                    String valB = new String();

                    try {
                        valA = (String) a.get("timestamp_status");
                        valB = (String) b.get("timestamp_status");
                    }
                    catch (JSONException e) {
                    }

                    // Descending order, because b is compared before a. Example: timestamps 200
                    // and 150 put 200 first. Each value must be a decimal string that fits in an
                    // int.
                    return Integer.parseInt(valB) - Integer.parseInt(valA);
                }
            });

            // Based on jsonValues get first activeMovies
            for (int i = 0; i < activeMovies; i++) {
                movies_winners.put(jsonValues.get(i));
            }

            ListView winnersList = (ListView)view.findViewById(R.id.v_sponsor_winners_list);
            winnersList.setAdapter(new SponsorWinnersAdapter(CPLibrary.contxt,movies_winners));
            LinearLayout v_sponsor_winners = (LinearLayout)view.findViewById(R.id.v_sponsor_winners);
            v_sponsor_winners.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
