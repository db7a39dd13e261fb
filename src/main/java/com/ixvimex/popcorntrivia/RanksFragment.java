/*
 * Shows the leaderboard screen: the user's own totals, a paged list of ten ranked players fetched
 * from a remote endpoint, and an overlay with one player's stats and layered avatar over a looping
 * background video. Tabs set leaderboardType and reset leaderboardPage. getLeaderboard then shows
 * a spinner and starts RequestMPGLeaderboard, whose onPostExecute fills the own-rank row, binds
 * MPGLeaderboardAdapter to the returned users and sets the Next arrow's alpha, which doubles as
 * its enabled flag. Tapping a row runs showStats, then displayAvatar and playAvatarVideo, and
 * closeAvatarScreen undoes them. CPLibrary.screenUp is shared state: "RN" while the list is up and
 * "RNSA" while the overlay is up, which decides whether a failed fetch shows an alert and whether
 * onResume closes the overlay.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RanksFragment extends Fragment {

    /**
     * Zero-based page of ten rows; getLeaderboard sends page*10 as the start offset, so page 2
     * requests rows from offset 20.
     */
    int leaderboardPage = 0;
    /**
     * One-based rank of the user in the current ordering, set from each response's myposition; it
     * stays 0 until the first response arrives.
     */
    int myPosition = 0;
    /**
     * True when leaderboardPage is the page holding myPosition; decides whether the position
     * button jumps to the user's page or back to page 0.
     */
    boolean onOwnLeaderboard = false;
    JSONArray playersLeaderboard;
    View view;
    Context activity;
    ProgressDialog leaderboardProgress;
    /**
     * One of points, sp_points or mp_points; sent to the server as the sort order and read by the
     * adapter to choose which score column to show.
     */
    String leaderboardType;
    /**
     * Parts catalogue passed to AvatarPart.getPartPlacementFromId and CPLibrary.createAvatar for
     * every avatar drawn here.
     */
    ArrayList<AvatarPart> avatarParts;
    /**
     * The user's record; its uidV2, names and scores feed the request, the own row and the row
     * highlight.
     */
    UserData userData;

    String token;
    VideoView ranksAvatarVideo;
    private Handler handler = new Handler();

    String userName;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.ranks_fragemnt, container, false);

        token = CPLibrary.token;
        leaderboardType = "points";

        // Arguments must carry userName and avatarparts: startDisplay fetches the leaderboard
        // straight away, and that reads userData.uidV2.
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            userData = UserData.getUserData(userName);
            avatarParts = (ArrayList) getArguments().getSerializable("avatarparts");
        }

        // The landscape layout carries a header with the combined points and popcorn count; in
        // portrait these views are not filled.
        if(!CPLibrary.isPortrait()) {
            TextView points = (TextView) view.findViewById(R.id.txt_points);
            points.setText(NumberFormat.getInstance().format(userData.mp_Points + userData.sp_Points));

            TextView popcorns = (TextView) view.findViewById(R.id.txt_popcorns);
            popcorns.setText(NumberFormat.getInstance().format(userData.popcorn));
        }

        // The first fetch starts here, before the own-row listeners are attached; its result is
        // applied later on the UI thread.
        startDisplay();


        // Both the own-rank row and the position button toggle between the user's page and page 0.
        view.findViewById(R.id.ll_Ranks_Leaderboard_OwnData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToOwnLeaderboard();
            }
        });

        view.findViewById(R.id.tv_Ranks_Leaderboard_MyPositionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToOwnLeaderboard();
            }
        });

        return view;
    }

    private void startDisplay () {

        // Marks the list screen as current; onPostExecute only shows its connection alert while
        // this tag is RN.
        CPLibrary.screenUp = "RN";

        // Cached for the alert builder and the adapter, which run after the fetch returns.
        activity = getActivity();

        // The single-player overlay starts hidden; showStats makes it visible.
        view.findViewById(R.id.ll_Ranks_ShowAvatar).setVisibility(View.INVISIBLE);
        // Starts in combined mode, which resets to page 0 and fetches the first page.
        goCombined(null);

        view.findViewById(R.id.tv_Ranks_CombinedBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goCombined(v);
            }
        });
        view.findViewById(R.id.tv_Ranks_SPBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goSinglePlayer(v);
            }
        });
        view.findViewById(R.id.tv_Ranks_MPBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goMultiPlayer(v);
            }
        });

        view.findViewById(R.id.iv_SPG_Leaderboard_NextPage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextLeaderboardPage(v);
            }
        });
        view.findViewById(R.id.iv_SPG_Leaderboard_PrevPage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prevLeaderboardPage(v);
            }
        });
        view.findViewById(R.id.tv_Rank_Leaderboard_changename).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nameCharacter();
            }
        });
        // The detailed own-stats panel is only filled in landscape.
        if (!CPLibrary.isPortrait()) {
            showOwnInfo();
        }


    }

    private void showOwnInfo () {

        // Each block formats one number with the locale's grouping, puts it after a label and
        // colors only the number; indexOf finds it because the labels contain no digits, e.g.
        // "Wins:     1,234" is colored from index 10.
        try {

            String inBlue = NumberFormat.getInstance().format((userData.sp_Points + userData.mp_Points));
            String string = "Total :              " + inBlue;
            SpannableString spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_TotalPoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(userData.sp_Points);
            string = "Single Player: " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_SinglePoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(userData.mp_Points);
            string = "Multiplayer:    " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_MultiPoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(userData.mp_Wins);
            string = "Wins:     " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_MultiWins)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(userData.mp_Draws);
            string = "Draws:   " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_MultiDraws)).setText(spanText);

            // Losses are derived, not stored: games minus wins and draws, so 20 games with 8 wins
            // and 3 draws shows 9.
            inBlue = NumberFormat.getInstance().format((userData.mp_Games - (userData.mp_Wins + userData.mp_Draws)));
            string = "Losses: " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);

            ((TextView)view.findViewById(R.id.tv_Ranks_MultiLoss)).setText(spanText);
        } catch (Exception e) {
            // Any failure, such as a null userData or a detached activity, is only logged and
            // leaves the remaining fields unfilled.
            e.printStackTrace();
        }
    }

    /**
     * Each tab handler sets the sort key, returns to page 0, gives its own button a solid fill and
     * the other two the bordered background, and refetches.
     */
    public void goCombined (View v) {

        leaderboardType = "points";
        leaderboardPage = 0;
        view.findViewById(R.id.tv_Ranks_CombinedBtn).setBackgroundColor(getResources().getColor(R.color.CPblue));
        view.findViewById(R.id.tv_Ranks_SPBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        view.findViewById(R.id.tv_Ranks_MPBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);

        // In portrait the own row's score matches the chosen ordering; here it is the sum of
        // single and multiplayer points.
        if(CPLibrary.isPortrait()) {
            ((TextView) view.findViewById(R.id.tv_SPG_Leaderboard_OwnPoints)).setText(NumberFormat.getInstance().format(userData.sp_Points + userData.mp_Points));
        }

        getLeaderboard(null);
        // Runs before the new response arrives, so it compares page 0 with the myPosition from the
        // previous response; onPostExecute calls it again once myPosition is refreshed.
        setOnOwnLeaderboard();

    }

    public void goSinglePlayer (View v) {

        // Same steps as goCombined, with the single-player key and score.
        leaderboardType = "sp_points";
        leaderboardPage = 0;
        view.findViewById(R.id.tv_Ranks_CombinedBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        view.findViewById(R.id.tv_Ranks_SPBtn).setBackgroundColor(getResources().getColor(R.color.CPblue));
        view.findViewById(R.id.tv_Ranks_MPBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);

        if(CPLibrary.isPortrait()) {
            ((TextView) view.findViewById(R.id.tv_SPG_Leaderboard_OwnPoints)).setText(NumberFormat.getInstance().format(userData.sp_Points));
        }

        getLeaderboard(null);
        setOnOwnLeaderboard();
    }

    public void goMultiPlayer (View v) {

        // Same steps as goCombined, with the multiplayer key and score.
        leaderboardType = "mp_points";
        leaderboardPage = 0;
        view.findViewById(R.id.tv_Ranks_CombinedBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        view.findViewById(R.id.tv_Ranks_SPBtn).setBackgroundResource(R.drawable.bg_black_border_cpblue1dp);
        view.findViewById(R.id.tv_Ranks_MPBtn).setBackgroundColor(getResources().getColor(R.color.CPblue));

        if(CPLibrary.isPortrait()) {
            ((TextView) view.findViewById(R.id.tv_SPG_Leaderboard_OwnPoints)).setText(NumberFormat.getInstance().format(userData.mp_Points));
        }

        getLeaderboard(null);
        setOnOwnLeaderboard();
    }

    public void getLeaderboard (View v) {

        // A new spinner is created per fetch and stored in the field, so the response handler and
        // onDestroyView dismiss the latest one.
        leaderboardProgress = new ProgressDialog(getActivity());
        leaderboardProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        leaderboardProgress.setMessage("Preparing Leaderboard....");
        leaderboardProgress.setIndeterminate(true);
        leaderboardProgress.show();

        // The Prev arrow is dimmed on page 0; its handler still runs but clamps the page at 0.
        if (leaderboardPage == 0) {
            view.findViewById(R.id.iv_SPG_Leaderboard_PrevPage).setAlpha((float) .5);
        } else {
            view.findViewById(R.id.iv_SPG_Leaderboard_PrevPage).setAlpha((float) 1);
        }

        // Page and user id are captured now as strings, so page 3 sends start 30. The task runs on
        // CPLibrary's thread pool rather than AsyncTask's default serial executor.
        new RequestMPGLeaderboard(Integer.toString(userData.uidV2), Integer.toString(leaderboardPage * 10)).executeOnExecutor(CPLibrary.threadPoolExecutor);
    }
    /**
     * Posts one leaderboard request off the UI thread and applies the answer to the views on it.
     */
    private class RequestMPGLeaderboard extends AsyncTask <String, Void, String> {
        String userId;
        String start;

        public RequestMPGLeaderboard (String pUserId, String pStart) {
            userId = pUserId;
            start = pStart;
        }
        @Override
        protected String doInBackground(String... theValues) {

            String requestURL = "https://api.trivia-host.example/v2/index-tv.php";
            HashMap<String, String> post = new HashMap<>();
            post.put("request", "getLeaderboard");
            post.put("uid", userId);
            post.put("start", start);
            // The order and the user's scores are read from the outer fields when the task runs,
            // not when it is built; step 10 matches the page size used for start.
            post.put("order", leaderboardType);
            post.put("points", Integer.toString(userData.sp_Points + userData.mp_Points));
            post.put("sp_points", Integer.toString(userData.sp_Points));
            post.put("mp_points", Integer.toString(userData.mp_Points));
            post.put("name", userData.userNameV2);
            post.put("step", Integer.toString(10));

            // Returns whatever CPLibrary.performPostCall yields; onPostExecute treats text
            // starting with ERR, or empty text, as a failure.
            return CPLibrary.performPostCall(requestURL, post);
        }

        @Override
        protected void onPostExecute(String result) {

            // An ERR prefix or empty text takes this branch; the spinner is closed in either case.
            if (result.startsWith("ERR") || result.length() <= 0) {
                if (leaderboardProgress != null && leaderboardProgress.isShowing()) {
                    leaderboardProgress.dismiss();
                }
                // The alert is shown only if the list screen is still current, so a response that
                // lands while the avatar overlay (RNSA) is up just closes the spinner.
                if (CPLibrary.screenUp.equals("RN")) {
                    String msg = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set title
                    alertDialogBuilder.setTitle("No connection").setMessage(msg).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }
                return;

            } else {

                try {

                    // The answer must be a JSON object with an integer myposition and a users
                    // array; a missing key throws JSONException and ends in the error branch
                    // below.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject != null) {

                        myPosition = jsonObject.getInt("myposition");
                        // Portrait puts rank and name in one text, e.g. "1,234. Name"; landscape
                        // has a separate rank view.
                        if(CPLibrary.isPortrait()) {
                            ((TextView) view.findViewById(R.id.tv_Ranks_Leaderboard_OwnName)).setText(NumberFormat.getInstance().format(myPosition) + ". " + userData.userNameV2);
                        } else {
                            ((TextView) view.findViewById(R.id.tv_Ranks_Leaderboard_OwnName)).setText(userData.userNameV2);
                            ((TextView) view.findViewById(R.id.tv_Ranks_OwnPosition)).setText(NumberFormat.getInstance().format(myPosition));
                        }

                        // The user's own avatar is drawn from userData.currentAvatar with the same
                        // parts list the rows use.
                        CPLibrary.createAvatar(userData.currentAvatar, avatarParts, ((ImageView) view.findViewById(R.id.iv_SPG_Leaderboard_OwnImage)), 4);
                        if (userData.userNameUpdated) {
                            // Already changed name once, do not allow again
                            view.findViewById(R.id.tv_Rank_Leaderboard_changename).setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.tv_Rank_Leaderboard_changename).setVisibility(View.VISIBLE);
                        }
                    }

                    playersLeaderboard = jsonObject.getJSONArray("users");

                    LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_SPG_Leaderboard);
                    container.setVisibility(View.VISIBLE);


                    ListView playersListView = (ListView) view.findViewById(R.id.lv_SPG_Leaderboard_players);
                    // A new adapter replaces the old one on every response; it keeps the array and
                    // reads leaderboardType at bind time.
                    playersListView.setAdapter(new MPGLeaderboardAdapter(activity, playersLeaderboard));

                    // Next stays at full opacity, which nextLeaderboardPage treats as enabled,
                    // unless the page is past the first and came back with fewer than 10 rows;
                    // e.g. page 3 with 4 rows dims it to 0.5, while page 0 always leaves it at 1.
                    boolean allowNext = leaderboardPage > 0;
                    allowNext &= playersLeaderboard != null;
                    allowNext = (allowNext && playersLeaderboard.length() < 10);
                    if (allowNext) {
                        view.findViewById(R.id.iv_SPG_Leaderboard_NextPage).setAlpha((float) 0.5);
                    } else {
                        view.findViewById(R.id.iv_SPG_Leaderboard_NextPage).setAlpha((float) 1);
                    }

                    // The spinner closes on the list's next layout, so it covers the time until
                    // the new rows are laid out; the listener reads the field and so closes
                    // whichever dialog is current.
                    playersListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (leaderboardProgress != null && leaderboardProgress.isShowing()) {
                                leaderboardProgress.dismiss();
                            }
                        }
                    });

                    // Now that myPosition is fresh, recomputes whether the shown page holds the
                    // user's rank.
                    setOnOwnLeaderboard();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable answer fails as the empty one does: spinner gone, error shown.
                    onPostExecute("");
                } catch (Exception e) {
                    // Other exceptions are only logged; no alert is shown.
                    e.printStackTrace();
                }

            }
        }
    }

    public void nextLeaderboardPage (View v) {
        // Advances only when the Next arrow is at exactly alpha 1, the value onPostExecute sets
        // when a next page is allowed; the position label is refreshed either way.
        if(view.findViewById(R.id.iv_SPG_Leaderboard_NextPage).getAlpha() == 1) {
            leaderboardPage++;
            getLeaderboard(null);
        }
        setOnOwnLeaderboard();
    }

    public void prevLeaderboardPage (View v) {
        // Clamps at 0 and always refetches, even when already on page 0.
        leaderboardPage = Math.max(leaderboardPage - 1, 0);
        getLeaderboard(null);
        setOnOwnLeaderboard();
    }

    private void jumpToOwnLeaderboard () {
        // Toggles: from the user's page it goes to page 0, otherwise to the page holding
        // myPosition, e.g. rank 37 gives (37-1)/10 = page 3, rows 31 to 40. With myPosition still
        // 0, (0-1)/10 truncates to 0 in Java, so it lands on page 0.
        if (onOwnLeaderboard) {
            leaderboardPage = 0;
            ((TextView)view.findViewById(R.id.tv_Ranks_Leaderboard_MyPositionBtn)).setText("My Position");
            setOnOwnLeaderboard();
        } else {
            leaderboardPage = (myPosition -1) / 10;
            setOnOwnLeaderboard();
        }
        getLeaderboard(null);
    }

    private void setOnOwnLeaderboard () {
        // Same page formula as jumpToOwnLeaderboard, so rank 10 is on page 0 and rank 11 on page
        // 1; while on that page the button offers Top instead of My Position.
        onOwnLeaderboard = leaderboardPage == (myPosition - 1 ) / 10;
        if (onOwnLeaderboard) {
            ((TextView)view.findViewById(R.id.tv_Ranks_Leaderboard_MyPositionBtn)).setText("      Top      ");
        } else {
            ((TextView)view.findViewById(R.id.tv_Ranks_Leaderboard_MyPositionBtn)).setText("My Position");
        }
    }

        /**
         * Binds one JSON user per row; getCount is the array length, and getItem and getItemId
         * both return the position.
         */
        public class MPGLeaderboardAdapter extends BaseAdapter {

            Context context;
            LayoutInflater inflater;
            JSONArray playersList;

            public MPGLeaderboardAdapter (Context pContext, JSONArray pPlayersList) {
                context = pContext;
                playersList = pPlayersList;
                inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {

                return playersList.length();
            }

            @Override
            public Object getItem(int position) {

                return position;
            }

            @Override
            public long getItemId(int position) {

                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A fresh row is inflated on every call and convertView is not reused, so each
                // bind repeats the image lookup.
                Holder holder = new Holder();
                View rowView = inflater.inflate(R.layout.item_popcornleaderboard, null);

                holder.image = (ImageView) rowView.findViewById(R.id.iv_MPG_Leaderboard_ItemImage);
                holder.name = (TextView) rowView.findViewById(R.id.tv_MPG_Leaderboard_ItemName);
                holder.points = (TextView) rowView.findViewById(R.id.tv_MPG_Leaderboard_ItemPoints);

                try {

                    // Each user object must carry the eight pops_ part ids plus position, name,
                    // points, sp_points, mp_points and uid; a missing key throws and leaves the
                    // row with only its layout defaults.
                    final JSONObject thisItem = playersList.getJSONObject(position);

                    final int[] _avatar = new int[]{
                            thisItem.getInt("pops_backdrop"),
                            thisItem.getInt("pops_body"),
                            thisItem.getInt("pops_eyes"),
                            thisItem.getInt("pops_mouth"),
                            thisItem.getInt("pops_hat"),
                            thisItem.getInt("pops_left_arm"),
                            thisItem.getInt("pops_right_arm"),
                            thisItem.getInt("pops_weapon")};

                    // The cache name is the eight ids, each zero-padded to four digits and joined,
                    // so ids 3, 12, 0, 0, 7, 1, 2, 0 give 00030012000000000007000100020000 under
                    // rankscache.
                    String fileName = CPLibrary.contxt.getFilesDir() + "/rankscache/" +
                            String.format("%04d", _avatar[0]) +
                            String.format("%04d", _avatar[1]) +
                            String.format("%04d", _avatar[2]) +
                            String.format("%04d", _avatar[3]) +
                            String.format("%04d", _avatar[4]) +
                            String.format("%04d", _avatar[5]) +
                            String.format("%04d", _avatar[6]) +
                            String.format("%04d", _avatar[7]);


                    File _cacheFile = new File(fileName);

                    // A cached composite is loaded through Picasso and rounded with radius 50 and
                    // margin 4; otherwise CPLibrary.createAvatar builds the image from the parts
                    // list.
                    if (_cacheFile.exists()) {
                        Picasso.with(context)
                                .load(_cacheFile)
                                .transform(new RoundedTransformation(50, 4))
                                .into(holder.image);
                    } else {
                        CPLibrary.createAvatar(_avatar, avatarParts, holder.image);
                    }


                    holder.name.setText(thisItem.get("position").toString() + ". " + thisItem.get("name").toString());
                    // The points column follows leaderboardType; the checks are independent and at
                    // most one matches.
                    if (leaderboardType.equals("points")) {
                        holder.points.setText(NumberFormat.getInstance().format(thisItem.getInt("points")));
                    }
                    if (leaderboardType.equals("sp_points")) {
                        holder.points.setText(NumberFormat.getInstance().format(thisItem.getInt("sp_points")));
                    }
                    if (leaderboardType.equals("mp_points")) {
                        holder.points.setText(NumberFormat.getInstance().format(thisItem.getInt("mp_points")));
                    }

                    // Highlights the user's own row; get returns the JSON value as parsed, so this
                    // matches only when uid arrives as a string equal to the decimal uidV2.
                    if (thisItem.get("uid").equals(Integer.toString(userData.uidV2))) {
                        holder.name.setTextColor(getResources().getColor(R.color.CPblue));
                        holder.points.setTextColor(getResources().getColor(R.color.CPblue));
                    }

                    // thisItem and _avatar are final so the click handler can pass this row's data
                    // to the overlay.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStats(thisItem, _avatar);

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return rowView;
            }

            /**
             * Holder only groups the three views for this call; it is not stored on the row.
             */
            public class Holder {

                ImageView image;
                TextView name;
                TextView points;
            }
        }

    /**
     * Opens the overlay for one leaderboard row: tags the screen RNSA, fills the name and stats
     * with the same label-and-colored-number layout as showOwnInfo, then draws the avatar.
     */
    private void showStats(JSONObject pItem, int[] pAvatarParts) {
        // A clickable overlay consumes touches, so they do not reach the list beneath;
        // closeAvatarScreen turns this off.
        view.findViewById(R.id.ll_Ranks_ShowAvatar).setClickable(true);
        // onResume reads this tag to close the overlay when the fragment comes back.
        CPLibrary.screenUp = "RNSA";
        try {
            view.findViewById(R.id.ll_Ranks_ShowAvatar).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.tv_Ranks_SA_AvatarName)).setText(pItem.getString("name"));

            String inBlue = NumberFormat.getInstance().format(pItem.getInt("points"));
            String string = "Total :              " + inBlue;
            SpannableString spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_TotalPoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(pItem.getInt("sp_points"));
            string = "Single Player: " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_SinglePoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(pItem.getInt("mp_points"));
            string = "Multiplayer:    " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiPoints)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(pItem.getInt("mp_wins"));
            string = "Wins:     " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiWins)).setText(spanText);

            inBlue = NumberFormat.getInstance().format(pItem.getInt("mp_draws"));
            string = "Draws:   " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiDraws)).setText(spanText);

            // Losses come from games minus wins minus draws, as in showOwnInfo.
            inBlue = NumberFormat.getInstance().format((pItem.getInt("mp_games") - pItem.getInt("mp_wins") - pItem.getInt("mp_draws")));
            string = "Losses: " + inBlue;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue)), string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiLoss)).setText(spanText);

            displayAvatar(pAvatarParts, (FrameLayout) view.findViewById(R.id.fl_Ranks_SA_Avatar), 0);

        } catch (JSONException e) {
            // A missing stat key stops filling at that field and skips displayAvatar and the
            // video.
            e.printStackTrace();
        }
    }

    /**
     * Lays the eight part images of pActuales over each other in pContainer, in the adapter's slot
     * order: backdrop, body, eyes, mouth, hat, left arm, right arm, weapon.
     */
    private void displayAvatar(final int[] pActuales, FrameLayout pContainer, int which) {

        int[] imageViews = new int[8];

        // Only which 0 fills the view ids, and it is the only value passed here.
        if (which == 0) {
            imageViews[0] = R.id.iv_Ranks_SA_bkg;
            imageViews[1] = R.id.iv_Ranks_SA_body;
            imageViews[2] = R.id.iv_Ranks_SA_eyes;
            imageViews[3] = R.id.iv_Ranks_SA_face;
            imageViews[4] = R.id.iv_Ranks_SA_hat;
            imageViews[5] = R.id.iv_Ranks_SA_left;
            imageViews[6] = R.id.iv_Ranks_SA_right;
            imageViews[7] = R.id.iv_Ranks_SA_weapons;
        }

        try {

            // The right arm's restriction, file name and offsets decide how the arm and weapon
            // slots are drawn.
            AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pActuales[6], avatarParts);
            String canHavegun = (pActuales[6] == 0 ? "1":rightArm.restriction); // Without a right arm the gun arm variant is never used

            // The gun arm is used only with a weapon equipped and a right arm whose restriction is
            // "0"; a weapon with restriction "1" keeps the plain arm.
            boolean withGun = (pActuales[7] != 0 && canHavegun.equals("0"));

            File pDisplayArm = null;
            if (withGun) {
                // The gun variant's file is the right arm's name with _right_ swapped for _gun_.
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName.replace("_right_", "_gun_"));
            } else if (pActuales[6] != 0) {
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName);
            }


            for (int ct = 0; ct < 8; ct++) {

                ImageView theImageView = (ImageView) pContainer.findViewById(imageViews[ct]);

                if (pActuales[ct] != 0) {

                    File theImageFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts).fileName);

                    // Slot 6 draws the arm chosen above instead of its own file.
                    if (ct == 6) {
                        theImageFile = pDisplayArm;
                    }

                    if (ct == 7) {
                        // The weapon is shifted by the arm's offsets, which are on a 900-wide
                        // scale: a 450-pixel view gives ratio 2, so an offsetx of 100 moves it 50
                        // pixels. A width of 0 before layout makes the ratio infinite and the
                        // shift 0.
                        float ratio = 900.0F / theImageView.getWidth();
                        float offsetX = rightArm.offsetx / ratio;
                        float offsetY = rightArm.offsety / ratio;
                        theImageView.setTranslationX(offsetX);
                        theImageView.setTranslationY(offsetY);
                    }

                    if (theImageFile.exists()) {
                        Picasso.with(CPLibrary.contxt)
                                .load(theImageFile)
                                .into(theImageView);
                    } else {
                        // Missing files go to assetNotFound, which leaves the view as it was.
                        assetNotFound(AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts), theImageView, null);
                    }

                    // The static backdrop is hidden because playAvatarVideo shows the video behind
                    // it; that method turns the backdrop back on when no video plays.
                    if (ct == 0) {
                        theImageView.setVisibility(View.INVISIBLE);
                    } else {
                        theImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty slot clears any image left from the previous player.
                    theImageView.setImageResource(0);
                    theImageView.setVisibility(View.INVISIBLE);

                }
            }

        } catch (Exception e) {
            // Any failure here is only logged; the video step below still runs.
            Log.d("PT", "Line 615");
            e.printStackTrace();
        }

        playAvatarVideo(pActuales[0]);
    }

    /**
     * Empty hook for a part whose file is missing.
     */
    protected void assetNotFound(AvatarPart thisPart, ImageView pTheView, String pWebFileName) {

    }

    /**
     * Runs on each layout of the video view: if its width-to-height ratio is not exactly 1.6 in
     * landscape or 0.5625 in portrait, it stretches the bounds equally on both sides so the video
     * fills at that ratio.
     */
    final View.OnLayoutChangeListener olcl = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            boolean adjusted;
            if (!CPLibrary.isPortrait()) {
                adjusted = ((double) (right - left) / (bottom - top) == 1.6);
            } else {
                adjusted = ((double) (right - left) / (bottom - top) == 0.5625);
            }
            if (!adjusted) {
                if (CPLibrary.isPortrait()) {
                    // Portrait grows the height to width/1080*1920 and splits the excess: right
                    // 1080 with bottom 1700 gives (1920-1700)/2 = 110, so top becomes -110 and
                    // bottom 1810.
                    int adjust = (int) (((double) right / 1080 * 1920) - bottom) / 2;
                    v.setTop(adjust * -1);
                    v.setBottom(bottom + adjust);
                } else {
                    // Landscape grows the width to height/1080*1728, a 1.6 ratio: height 1080 and
                    // width 1600 give (1728-1600)/2 = 64 on each side; a zero or negative adjust
                    // leaves the bounds alone.
                    int adjust = (int) (((double) bottom - top) / 1080 * 1728 - (right - left)) / 2;
                    if (adjust > 0) {
                        v.setLeft(adjust * -1);
                        v.setRight(right + adjust);
                    } else {
                        Log.d("PT", "OLCLRF not adjusted " + adjust);
                    }
                }
            } else {
                Log.d("PT", "OLCLRF already adjusted");
            }
        }
    };

    /**
     * Positions the overlay's video and avatar for the orientation, then plays the looping
     * background video for bkg if its file exists, else shows the static backdrop image.
     */
    protected void playAvatarVideo(int bkg) {
        try {
            // The host's own background video is hidden only when the activity's simple class name
            // is MainActivity.
            if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                getActivity().findViewById(R.id.sv_video).setVisibility(View.INVISIBLE);
            }
            ranksAvatarVideo = (VideoView) view.findViewById(R.id.sv_Ranks_Avatarvideo);
            ranksAvatarVideo.setVisibility(View.VISIBLE);

            boolean adjusted;
            if (!CPLibrary.isPortrait()) {
                adjusted = ((double) ranksAvatarVideo.getWidth() / ranksAvatarVideo.getHeight() == 1.6);
            } else {
                adjusted = ((double) ranksAvatarVideo.getWidth() / ranksAvatarVideo.getHeight() == 0.5625);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)  ranksAvatarVideo.getLayoutParams();

            // Same ratio adjustment as olcl, applied once now; portrait also sets negative top and
            // bottom margins of the same size so the parent layout keeps the taller box.
            if (!adjusted) {
                if (CPLibrary.isPortrait()) {
                    int adjust = (int) (((double) ranksAvatarVideo.getWidth() / 1080 * 1920) - ranksAvatarVideo.getHeight()) / 2;
                    layoutParams.setMargins(0, -adjust, 0, -adjust);
                     ranksAvatarVideo.setLayoutParams(layoutParams);
                    ranksAvatarVideo.setTop(adjust * -1);
                    ranksAvatarVideo.setBottom( ranksAvatarVideo.getBottom() + adjust);
                } else {
                    int adjust = (int) (((double) ranksAvatarVideo.getHeight() / 1080 * 1728) - ranksAvatarVideo.getWidth()) / 2;
                    ranksAvatarVideo.setLeft(adjust * -1);
                    ranksAvatarVideo.setRight(ranksAvatarVideo.getRight() + adjust);
                }
            } else {
                Log.d("PT", "OLCL already adjusted");
            }

            FrameLayout avatarContainer = (FrameLayout) view.findViewById(R.id.fl_Ranks_SA_Avatar);

            DisplayMetrics displayMetrics = CPLibrary.contxt.getResources().getDisplayMetrics();

            if(CPLibrary.isPortrait()) {
                // In portrait, a container wider than 0.857 of its height is scaled up uniformly,
                // e.g. 900 by 900 gives (900/0.857)/900, about 1.167.
                if ((double) avatarContainer.getWidth() / avatarContainer.getHeight() > 0.857) {
                    float scale = (float) ((avatarContainer.getWidth() / 0.857) / avatarContainer.getHeight());
                    avatarContainer.setScaleX(scale);
                    avatarContainer.setScaleY(scale);
                }

                // adjustedHeight*coef reduces to 0.74 of the screen height, since 0.41625/0.5625 =
                // 0.74; the container is shifted so its bottom lands there, about 1420 on a
                // 1920-pixel screen.
                int adjustedHeight = (int) (((double) displayMetrics.widthPixels / displayMetrics.heightPixels / 0.5625) * displayMetrics.heightPixels);
                double coef = 0.41625 / ((double) displayMetrics.widthPixels / displayMetrics.heightPixels);
                int newAdjust = (int) (adjustedHeight * coef) - avatarContainer.getBottom();

                avatarContainer.setTranslationY(newAdjust);
            } else {
                // Landscape scales the container by 0.57 divided by its width-to-height ratio and
                // moves its bottom to 94% of its own height.
                float scale = (float) ((float) 0.57 / ((double) avatarContainer.getWidth() / avatarContainer.getHeight()));
                avatarContainer.setScaleX(scale);
                avatarContainer.setScaleY(scale);
                double d = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
                avatarContainer.setTranslationY( (int) (avatarContainer.getHeight() * 0.94) - avatarContainer.getBottom());
            }



            // The paths are built from pops_bg_ or pops_bg_lights_ and the bkg id, e.g. bkg 7
            // plays pops_bg_7.mp4 from bodyparts.
            File bkgFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + "pops_bg_" + Integer.toString(bkg) + ".mp4");
            final File videoFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + "pops_bg_" + Integer.toString(bkg) + ".mp4");
            final File videoFileLights = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + "pops_bg_lights_" + Integer.toString(bkg) + ".mp4");

            Uri videoURI = Uri.parse(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + "pops_bg_" + Integer.toString(bkg) + ".mp4");
            if (bkgFile.exists()) {
                ranksAvatarVideo.setVisibility(View.VISIBLE);
                ranksAvatarVideo.setVideoURI(videoURI);

                // olcl repeats the aspect adjustment on each later layout of the video view.
                ranksAvatarVideo.addOnLayoutChangeListener(olcl);// Adjust to correct width

                ranksAvatarVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The listener removes itself first, then loops and starts the video and
                        // takes the static backdrop out of layout.
                        ranksAvatarVideo.setOnPreparedListener(null);
                        mp.setLooping(true);
                        ranksAvatarVideo.start();
                        view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.GONE);
                    }
                });
                // On a playback error both video files for this bkg are deleted, so the next visit
                // takes the static-backdrop branch; returning true marks the error as handled, so
                // VideoView shows no dialog of its own.
                ranksAvatarVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.d("PT", "ERROR!");
                        view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        if (videoFileLights.exists()) {
                            videoFileLights.delete();
                        }
                        return true;
                    }
                });
            } else {
                ranksAvatarVideo.setVisibility(View.GONE);
                view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure, e.g. a missing view or a null host activity, falls back to the static
            // backdrop.
            view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            ranksAvatarVideo.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Undoes showStats: hides the overlay, stops the video, restores the RN tag and stops the
     * overlay from taking touches.
     */
    public void closeAvatarScreen () {
        view.findViewById(R.id.ll_Ranks_ShowAvatar).setVisibility(View.INVISIBLE);
        if(ranksAvatarVideo != null && ranksAvatarVideo.isPlaying()) {
            ranksAvatarVideo.stopPlayback();
        }
        view.findViewById(R.id.sv_Ranks_Avatarvideo).setVisibility(View.GONE);
        CPLibrary.screenUp = "RN";
        view.findViewById(R.id.ll_Ranks_ShowAvatar).setClickable(false);
    }

    /**
     * Picasso transformation that draws the source through a clamped shader into a same-size ARGB
     * bitmap, so the corners and the margin stay transparent.
     */
    public class RoundedTransformation implements Transformation {
        private final int radius;
        private final int margin;

        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }


        // Clips the image to a rounded rectangle inset by the margin
        @Override
        public Bitmap transform(final Bitmap source) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            // Picasso expects the source to be recycled when a new bitmap is returned, and output
            // is always a new bitmap here.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // Picasso uses key() in its cache key, so instances with a different radius or margin
            // share cached results.
            return "rounded";
        }
    }

    /**
     * Opens the rename screen in its container, passing uid, the current name and the whole
     * userData; addToBackStack lets Back remove it.
     */
    private void nameCharacter() {
        NameCharacter_fragment nextFrag = new NameCharacter_fragment();
        Bundle args = new Bundle();
        args.putInt("uid", userData.uidV2);
        args.putString("currentName", userData.userNameV2);
        args.putSerializable("userData", userData);
        nextFrag.setArguments(args);
        view.findViewById(R.id.fl_Ranks_NameCharacterContainer).setVisibility(View.VISIBLE);
        this.getFragmentManager()
                .beginTransaction()
                .add(R.id.fl_Ranks_NameCharacterContainer, nextFrag, "NAMECHAR")
                .addToBackStack(null)
                .commit();

    }

    /**
     * Takes the updated user after renaming: hides the container, adopts the new userData and
     * refetches the current page and ordering.
     */
    protected void backFromChangeName (UserData pUserData) {

        view.findViewById(R.id.fl_Ranks_NameCharacterContainer).setVisibility(View.GONE);
        userData = pUserData;
        goLeaderboardScreen();

    }

    private void goLeaderboardScreen () {
        view.findViewById(R.id.ll_SPG_Leaderboard).setVisibility(View.VISIBLE);
        getLeaderboard(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;

        // The pending dialog is dismissed along with the view, so it does not outlive the
        // fragment's screen.
        if (leaderboardProgress != null && leaderboardProgress.isShowing()) {
            leaderboardProgress.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the avatar overlay was up when the fragment paused, it is closed and the screen
        // rebuilt, which resets to the combined order on page 0 and refetches.
        if(CPLibrary.screenUp.equals("RNSA")) {
            closeAvatarScreen();
            startDisplay();
        }
    }
}
