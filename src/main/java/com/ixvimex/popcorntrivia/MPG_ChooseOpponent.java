/*
 * Builds the multiplayer screen where the player picks an opponent from three sources: a
 * searchable, paged leaderboard, a list of favorites, or Facebook friends who also play. Each
 * source posts a request to the same backend endpoint through CPLibrary and hands the JSON array
 * it gets back to displayList, which fills the list through MPGChoosePlayerAdapter and sets the
 * paging buttons. The fields userData and leaderboardPage are shared by every request. Tapping a
 * row opens a confirm dialog that sends a challenge, may grant a one-time bonus, and then tells
 * the host MultiPlayer activity that the game was created.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPG_ChooseOpponent extends Fragment {
    View view;
    /**
     * Holds the array most recently shown by displayList; the adapter gets this same array.
     */
    JSONArray playersLeaderboard;
    /**
     * Comes from the fragment arguments; its uidV2 goes into every request, so it must be set
     * before any search runs.
     */
    UserData userData;
    int pops = 0;
    String popsText = "";
    /**
     * Category id sent as "category" in the challenge request; catText is the matching label shown
     * in the confirm dialog, and an empty catText means no dialog is shown.
     */
    int cat = 0;
    String catText = "";
    /**
     * Time in milliseconds at which the last debounce task ran; it starts at -1 so the first task
     * always passes the 350 ms check.
     */
    Long lastTextSearchInteraction = -1l;
    /**
     * The Facebook login callbacks fire only when the host activity passes its activity results on
     * to this manager.
     */
    CallbackManager calbackManager;
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();
    /**
     * Replaced with a new Timer after each text change, because a cancelled Timer cannot schedule
     * further tasks.
     */
    private Timer timer = new Timer();
    private final long DELAY = 350L; // milliseconds


    /**
     * Zero-based page index shared by the leaderboard, favorites and friends requests, each of
     * which asks for 10 rows starting at leaderboardPage * 10. For example, page 2 requests rows
     * 20 to 29.
     */
    int leaderboardPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in the field view because the later methods look up their
        // widgets through it rather than through their own View parameter.
        view = inflater.inflate(R.layout.mpg__choose_opponent_fragment, container, false);

        // Next btn on leaderboard + OnClick
        view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The View argument is ignored by the paging helpers; they always read the
                // fragment's root view.
                nextLeaderboardPage(null);
            }
        });

        // Prev btn on leaderboard + OnClick
        view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevLeaderboardPage(null);
            }
        });

        // Hide facebook view separators
        view.findViewById(R.id.view_MPG_facebook_login).setVisibility(View.GONE);
        // Both Facebook frames start hidden; only the Friends tab shows one of them, depending on
        // whether an access token exists.
        view.findViewById(R.id.view_MPG_facebook_invite).setVisibility(View.GONE);

        // Set facebook login
        calbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(calbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // A successful login callback can still leave no current token, so the
                        // token is checked again before the friends request, which needs it.
                        if (AccessToken.getCurrentAccessToken() == null) {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Sorry, Facebook login failed...")
                                    .setNegativeButton("OK...", null);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        } else {
                            // The Graph call runs asynchronously, and its result is passed on to
                            // runFriendsSearch.
                            getFacebookFriends();
                        }
                    }

                    @Override
                    public void onCancel() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Sorry, Facebook login failed...")
                                .setNegativeButton("OK...", null);

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Sorry, Facebook login failed...")
                                .setNegativeButton("OK...", null);

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                );

        view.findViewById(R.id.btn_MPG_facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the "user_friends" permission because getFacebookFriends reads the
                // "friends" field of the Graph me-request.
                LoginManager.getInstance().logInWithReadPermissions(
                        MPG_ChooseOpponent.this.getActivity(),
                        Arrays.asList("public_profile", "user_friends"));
            }
        });

        // Invite friends to play facebook
        view.findViewById(R.id.btn_MPG_facebook_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app link ends with the player's uidV2, so it identifies who sent the invite.
                String appLinkUrl = "https://www.game-site.example/applink/" + userData.uidV2;
                String previewImageUrl = "https://www.game-site.example/images/Facebook_Share_Photo.jpg";

                // When the invite dialog cannot be shown on this device, the click does nothing.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl)
                            .build();
                    AppInviteDialog.show(getActivity(), content);
                }
            }
        });

        // Leaderboard btn
        view.findViewById(R.id.btn_MPG_choose_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show searchbox
                view.findViewById(R.id.view_MPG_searchbox).setVisibility(View.VISIBLE);
                // The leaderboard is the only tab that shows the search box and the next and
                // previous buttons; the other two tabs hide them, so paging only ever calls
                // getLeaderboard.
                view.findViewById(R.id.view_MPG_next_prev).setVisibility(View.VISIBLE);

                // Set btn backgrounds
                view.findViewById(R.id.btn_MPG_choose_leaderboard).setBackgroundColor(getResources().getColor(R.color.CPblue));
                view.findViewById(R.id.btn_MPG_choose_favorites).setBackgroundColor(getResources().getColor(R.color.blackTrans85));
                view.findViewById(R.id.btn_MPG_choose_friends).setBackgroundColor(getResources().getColor(R.color.blackTrans85));

                // Hide facebook frames
                view.findViewById(R.id.view_MPG_facebook_login).setVisibility(View.GONE);
                view.findViewById(R.id.view_MPG_facebook_invite).setVisibility(View.GONE);

                // Reset list
                displayList("[]",false);

                // Load leaderboard
                leaderboardPage = 0;
                // The search text still in the box is sent as the name filter, so returning to
                // this tab repeats the last search from page 0.
                getLeaderboard(null);
            }
        });

        // Favorites btn
        view.findViewById(R.id.btn_MPG_choose_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide searchbox
                view.findViewById(R.id.view_MPG_searchbox).setVisibility(View.GONE);
                view.findViewById(R.id.view_MPG_next_prev).setVisibility(View.GONE);

                // Set btn backgrounds
                view.findViewById(R.id.btn_MPG_choose_leaderboard).setBackgroundColor(getResources().getColor(R.color.blackTrans85));
                view.findViewById(R.id.btn_MPG_choose_favorites).setBackgroundColor(getResources().getColor(R.color.CPblue));
                view.findViewById(R.id.btn_MPG_choose_friends).setBackgroundColor(getResources().getColor(R.color.blackTrans85));

                // Hide facebook frames
                view.findViewById(R.id.view_MPG_facebook_login).setVisibility(View.GONE);
                view.findViewById(R.id.view_MPG_facebook_invite).setVisibility(View.GONE);

                // Reset list
                displayList("[]",false);

                // Load favorites
                leaderboardPage = 0;
                // Favorites are fetched once, starting at page 0; with the paging buttons hidden,
                // no later page is requested.
                runFavoritesSearch();
            }
        });

        // Friends btn
        view.findViewById(R.id.btn_MPG_choose_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide searchbox
                view.findViewById(R.id.view_MPG_searchbox).setVisibility(View.GONE);
                view.findViewById(R.id.view_MPG_next_prev).setVisibility(View.GONE);

                // Set btn backgrounds
                view.findViewById(R.id.btn_MPG_choose_leaderboard).setBackgroundColor(getResources().getColor(R.color.blackTrans85));
                view.findViewById(R.id.btn_MPG_choose_favorites).setBackgroundColor(getResources().getColor(R.color.blackTrans85));
                view.findViewById(R.id.btn_MPG_choose_friends).setBackgroundColor(getResources().getColor(R.color.CPblue));

                // Reset list
                displayList("[]",false);

                // Reset page
                leaderboardPage = 0;

                // Check login status
                if (AccessToken.getCurrentAccessToken() == null) {

                    // Show facebook login frame
                    view.findViewById(R.id.view_MPG_facebook_login).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.view_MPG_facebook_invite).setVisibility(View.GONE);

                } else {

                    // Show facebook invite frame
                    view.findViewById(R.id.view_MPG_facebook_login).setVisibility(View.GONE);
                    view.findViewById(R.id.view_MPG_facebook_invite).setVisibility(View.VISIBLE);

                    // Load facebook friends
                    getFacebookFriends();
                }
            }
        });


        // Get parameters from the Multiplayer
        if (getArguments() != null) {
            // The leaderboard loads here only when arguments are present, after userData is set,
            // because getLeaderboard reads userData.uidV2.
            userData = (UserData) getArguments().getSerializable("userData");
            pops = getArguments().getInt("pops");
            popsText = getArguments().getString("popsText");
            cat = getArguments().getInt("cat");
            catText = getArguments().getString("catText");
            getLeaderboard(null);
        }

        // Get AvatarParts
        avatarParts = CPLibrary.getAvatarPartsLocal();

        // Set listener for text change
        EditText editText = (EditText) view.findViewById(R.id.et_MPG_ChooseOpponentName);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search so that a burst of typing leads to a
                // single request.
                if (timer != null)
                    timer.cancel();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The task runs on the Timer's own thread, DELAY ms after the last
                                // edit. A task that runs less than 350 ms after the previous task
                                // skips the search but still updates the timestamp. For example,
                                // if tasks run at 1000 and 1200, the second one is skipped because
                                // 200 < 350.
                                if(System.currentTimeMillis() - lastTextSearchInteraction >= DELAY) {
                                    // A new search text always restarts at the first page.
                                    leaderboardPage = 0;
                                    getLeaderboard(null);
                                }
                                lastTextSearchInteraction = System.currentTimeMillis();
                            }
                        },
                        DELAY
                );
            }
        });

        return view;
    }

    // Leaderboard functions
    public void runFavoritesSearch() {
        HashMap<String, String> params = new HashMap<>();
        params.put("request", "userFavorites");
        params.put("uid", Integer.toString(userData.uidV2));
        params.put("start", Integer.toString(leaderboardPage * 10));
        params.put("step", Integer.toString(10));
        CPLibrary.GeneratePostCall searchPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                displayList(result, false);
            }
        });
        CPLibrary.goThroughCentralExecutor(searchPostCall, params);
    }

    // Get facebook friends
    public void getFacebookFriends() {

        // Expects a logged-in token; both callers call this only after a token was found or a
        // login succeeded.
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.v("PT", "MY FACEBOOK SHIT: " + object);

                runFriendsSearch(object);
            }
        });

        Bundle param = new Bundle();
        // The "friends" field returns the friends who also use the app; runFriendsSearch reads its
        // "data" array.
        param.putString("fields", "id, name, friends");
        graphRequest.setParameters(param);
        graphRequest.executeAsync();
    }

    public void runFriendsSearch(JSONObject fbresult) {
        try {
            // Any missing "id", "friends" or "data" key throws JSONException, which is only
            // logged, so no request is sent and the list stays as it was.
            String fbid = fbresult.getString("id");

            JSONArray data = fbresult.getJSONObject("friends").getJSONArray("data");

            JSONArray _dataJSONarray = new JSONArray();
            for (int fa = 0; fa < data.length(); fa++) {
                _dataJSONarray.put(data.getJSONObject(fa).getString("id"));
            }
            // Friend ids are sent as a JSON array string. For example, two friends with ids "11"
            // and "22" give the text ["11","22"].
            String fbids = _dataJSONarray.toString();

            HashMap<String, String> params = new HashMap<>();
            params.put("request", "userFriends");
            params.put("uid", Integer.toString(userData.uidV2));
            params.put("fbid", fbid);
            params.put("friends", fbids);
            params.put("start", Integer.toString(leaderboardPage * 10));
            params.put("step", Integer.toString(10));
            CPLibrary.GeneratePostCall searchPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONArray users = new JSONArray(result);
                        JSONArray updatedUsers = new JSONArray();

                        // Each user returned by the server is matched back to the Facebook friend
                        // with the same fbid, and the friend's Facebook name is added in
                        // parentheses. For example, the name "Neo" with the Facebook name "Tom"
                        // becomes "Neo(Tom)". Users with no matching friend are left out, and a
                        // user is added once for each friend entry that matches.
                        for (int i = 0; i < users.length(); i++) {


                            JSONObject user = users.getJSONObject(i);

                            for (int j = 0; j<data.length(); j++) {
                                if (data.getJSONObject(j).getString("id").equals(user.getString("fbid"))) {

                                   String username = user.getString("name") + "(" + data.getJSONObject(j).getString("name") + ")";
                                    user.put("name", username);

                                    updatedUsers.put(user);
                                }
                            }

                        }

                        // The list is shown only when the whole response parsed; a JSON error
                        // leaves the list as it was.
                        displayList(updatedUsers.toString(), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            CPLibrary.goThroughCentralExecutor(searchPostCall, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Run search
    public void getLeaderboard(View view) {
        // Reads the search box through the fragment's root view, because the View parameter is
        // always passed as null.
        EditText editText = (EditText) this.view.findViewById(R.id.et_MPG_ChooseOpponentName);

        HashMap<String, String> params = new HashMap<>();
        params.put("request", "userSearch");
        params.put("uid", Integer.toString(userData.uidV2));
        // The name is trimmed, so a box holding only spaces sends an empty name.
        params.put("name", editText.getText().toString().trim());
        params.put("start", Integer.toString(leaderboardPage * 10));
        params.put("step", Integer.toString(10));
        CPLibrary.GeneratePostCall searchPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                displayList(result, false);
            }
        });
        CPLibrary.goThroughCentralExecutor(searchPostCall, params);
    }

    // Leaderboard next page
    private void nextLeaderboardPage(View view) {
        // An alpha of exactly 1 marks the button as enabled. Both buttons drop to 0.5 before the
        // request, so further taps are ignored until displayList sets their alpha again from the
        // new result.
        if (this.view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).getAlpha() == 1) {
            leaderboardPage += 1;
            this.view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setAlpha((float) 0.5);
            this.view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).setAlpha((float) 0.5);
            getLeaderboard(null);
        }
    }

    // Leaderboard prev page
    private void prevLeaderboardPage(View view) {
        if (this.view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).getAlpha() == 1) {
            // Clamped at 0; when the previous button is enabled this cannot go below 0 anyway,
            // because displayList dims it on page 0.
            leaderboardPage = Math.max(leaderboardPage - 1, 0);
            this.view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setAlpha((float) 0.5);
            this.view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).setAlpha((float) 0.5);
            getLeaderboard(null);
        }
    }

    // Display Users on screen
    private void displayList(String result, boolean getMe) {

        // The backend signals failure with a body starting with "ERR". Any other text that is not
        // a JSON array lands in the catch and is only logged.
        if (!result.startsWith("ERR")) {
            try {
                playersLeaderboard = new JSONArray(result);

                // put results in the list view
                ListView theGridView = (ListView) view.findViewById(R.id.lv_MPG_ChoosePlayersGrid);
                // A new adapter is created for every result, so the list always shows exactly the
                // rows of the latest response.
                theGridView.setAdapter(new MPGChoosePlayerAdapter(CPLibrary.contxt, playersLeaderboard));

                // Dim the next button when you reach the end of the leaderboard
                if (leaderboardPage>=0 & playersLeaderboard != null) {
                    if (playersLeaderboard.length() < 10)
                        view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setAlpha((float) 0.5);
                    else
                        view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setAlpha((float) 1);
                } else
                    view.findViewById(R.id.iv_MPG_ChooseOpponent_NextBtn).setAlpha((float) 1);
                // The previous button is enabled on every page after the first.
                if (leaderboardPage == 0)
                    view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).setAlpha((float) 0.5);
                else {
                    view.findViewById(R.id.iv_MPG_ChooseOpponent_PrevBtn).setAlpha((float) 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            String msg = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";
            // Built with CPLibrary.contxt rather than the activity, so it does not depend on this
            // fragment still being attached.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
            alertDialogBuilder.setTitle("No connection").setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { // if this button is clicked
                    // nothing to do
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    // Open confirm screen to create multiplayer match
    private void openConfirmScreen(String pUid, String pName) {

        // These are copied into final locals because the dialog's anonymous listeners can only
        // capture final or effectively final values.
        final String _uid = pUid;
        final String _category = catText;
        final String _cat = Integer.toString(cat);

        // With an empty category label no dialog appears, so the tap on the row does nothing.
        if (_category.length() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            String msg = "You are challenging " + pName + " to play a game in ";
            // "ALL" is the label for the all-movies mode; any other label is quoted as a category
            // name.
            if (catText.equals("ALL")) {
                msg += "all movies.";
            } else {
                msg += "the " + catText + " category.";
            }

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard left open by the search box so it does not cover the dialog.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton("Challenge!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("request", "multiGameChallengeRequest");
                                    params.put("uid", Integer.toString(userData.uidV2));
                                    params.put("category", _cat);
                                    params.put("opponent", _uid);
                                    CPLibrary.GeneratePostCall createGamePostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                                        @Override
                                        public void onFinished(String result) {
                                            try {
                                                JSONObject resultJSON = new JSONObject(result);
                                                if (resultJSON.has("status")) {
                                                    if (resultJSON.getString("status").equals("success")) {
                                                        // The count is increased only on a response whose
                                                        // "status" is "success", and it is saved locally as
                                                        // a string.
                                                        userData.confirmedChallenges++;
                                                        CPLibrary.saveLocalData("confirmedChallenges", Integer.toString(userData.confirmedChallenges));
                                                        // Grant the multiplayer bonus once
                                                        if ((userData.confirmedChallenges > 0) & !userData.bonusStatus.containsKey("9")) {
                                                            userData.bonusStatus.put("9","0");
                                                            saveGifts();
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Notify the Multiplayer activity
                                            ((MultiPlayer) getActivity()).chooseGameCreated();
                                        }
                                    });
                                    CPLibrary.goThroughCentralExecutor(createGamePostCall, params);
                                }
                            }
                    );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }

    // Save gifts function
    private void saveGifts() {

        // Saves locally first, so the bonus survives even if the server call fails.
        userData.saveData();

        // Prepare params for server call
        HashMap<String, String> params = userData.saveSyncDataV2("GI");
        params.remove("mybodyparts");

        // Save data to server DB
        CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {

                    JSONObject resultJSON = new JSONObject(result);
                    String resultStatus = resultJSON.getString("status");
                    // A success needs no action. A "fail" shows the server's "error" text, and any
                    // other status is ignored.
                    if (resultStatus.equals("success")) {

                    } else if (resultStatus.equals("fail")) {
                        String msg = resultJSON.getString("error");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
                        alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false)
                                .setNegativeButton("OK... :(", null);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        CPLibrary.goThroughCentralExecutor(saveUserData, params);
    }


    // MPG Adapter for players gridview
    public class MPGChoosePlayerAdapter extends BaseAdapter {
        Context context;
        JSONArray playersList;
        LayoutInflater inflater;

        public MPGChoosePlayerAdapter(Context pContext, JSONArray pPlayersList) {
            context = pContext;
            playersList = pPlayersList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return playersList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON object; the row data is read
            // directly from playersList in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            ImageView image;
            TextView name;
            TextView points;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Holder holder = new Holder();
            // A new row is inflated for each call, and convertView is not used.
            final View rowView = inflater.inflate(R.layout.item_searchuser, null);
            holder.image = (ImageView) rowView.findViewById(R.id.iv_MPG_SearchUser_ItemImage);
            holder.name = (TextView) rowView.findViewById(R.id.tv_MPG_SearchUser_ItemName);
            holder.points = (TextView) rowView.findViewById(R.id.tv_MPG_SearchUser_ItemPoints);
            try {

                final JSONObject thisItem = playersList.getJSONObject(position);

                // Avatar image
                int[] _avatar = new int[]{thisItem.getInt("pops_backdrop"), thisItem.getInt("pops_body"), thisItem.getInt("pops_eyes"), thisItem.getInt("pops_mouth"), thisItem.getInt("pops_hat"), thisItem.getInt("pops_left_arm"), thisItem.getInt("pops_right_arm"), thisItem.getInt("pops_weapon")};

                // check if this item can be rendered from the local FS
                String fileName = CPLibrary.contxt.getFilesDir() + "/rankscache/" + String.format("%04d", _avatar[0]) + String.format("%04d", _avatar[1]) + String.format("%04d", _avatar[2]) + String.format("%04d", _avatar[3]) + String.format("%04d", _avatar[4]) + String.format("%04d", _avatar[5]) + String.format("%04d", _avatar[6]) + String.format("%04d", _avatar[7]);
                File _cacheFile = new File(fileName);
                if (_cacheFile.exists()) {
                    Picasso.with(context).load(_cacheFile).into(holder.image);
                } else {
                    // When no cached file exists, the avatar is built from avatarParts into the
                    // image view.
                    CPLibrary.createAvatar(_avatar, avatarParts, holder.image);
                }

                holder.name.setText(thisItem.get("name").toString());

                // Set points text
                String txt = thisItem.get("mp_points") + " Multiplayer points, ";
                txt += thisItem.get("mp_games") + " Games, ";
                txt += thisItem.get("mp_wins") + " Wins.";
                holder.points.setText(txt);

                // Set special color if this is my uid
                if (thisItem.getInt("uid") == userData.uidV2) {
                    holder.name.setTextColor(getResources().getColor(R.color.CPblue));
                    holder.points.setTextColor(getResources().getColor(R.color.CPblue));
                }

                // The uid and name are read as strings and captured for the click, so each row
                // challenges its own player.
                final String _uid = thisItem.get("uid").toString();
                final String _name = thisItem.get("name").toString();

                // OnClick open confirm screen
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openConfirmScreen(_uid, _name);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * A Picasso transformation that draws a bitmap with rounded corners and an inset border.
     */
    public class RoundedTransformation implements com.squareup.picasso.Transformation {
        private final int radius;
        private final int margin;

        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The CLAMP shader paints the source's pixels inside whatever shape is drawn, so
            // drawing a round rectangle crops the image to that shape.
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // The rectangle is inset by margin on every side, and the corners use radius. For
            // example, a 100x100 source with margin 4 and radius 10 draws from 4,4 to 96,96 with
            // 10 px corners, and the area outside stays transparent.
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            // Picasso expects a transformation to recycle the source when it returns a different
            // bitmap.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its cache.
            return "rounded";
        }
    }
}
