package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayer extends Activity {
    UserData userData;
    JSONArray activeGames;
    ActiveGamesAdapter activeGamesAdapter;
    MediaPlayer mpFinish;
    boolean isPortrait = false;
    /**
     * Play check state set by checkCanPlayGame: 0 while pending or on an unknown status, 1 when
     * the server allows play, -1 when it refuses.
     */
    int canPlayGame = 0;
    String userName;
    JSONObject currentGame;

    private void showGameDetails(JSONObject pThisgame) {
        // In landscape the logo is hidden to make room for the details.
        if (!isPortrait) {
            findViewById(R.id.iv_MPG_PopcornTriviaLogo).setVisibility(View.GONE);
        }

        findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.GONE);
        findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.GONE);

        JSONObject thisGame = pThisgame;

        View areaDetalleJuego = findViewById(R.id.rl_MPG_PrePlay_GameContent);
        // Drops any click handler left on the content area from an earlier screen.
        areaDetalleJuego.setOnClickListener(null);

        try {
            if (thisGame != null) {
                CPLibrary.loadImage(R.drawable.challenge_loading_text, (ImageView) findViewById(R.id.iv_MPG_PrePlay_loading), 240);

                //Opponent
                JSONObject opponent = thisGame.getJSONObject("opponent");
                TextView opName = (TextView) findViewById(R.id.tv_MPG_PrePlay_OpponentName);
                TextView opStats = (TextView) findViewById(R.id.tv_MPG_PrePlay_OpponentStats);
                // An empty name leaves whatever text the view already had.
                if (opponent.get("name").toString().length() > 0)
                    opName.setText(opponent.get("name").toString());
                String statsTxt = "";
                if (opponent.get("mp_games").toString().length() > 0)
                    statsTxt += "Games : " + opponent.get("mp_games").toString() + "\n";
                if (opponent.get("mp_wins").toString().length() > 0)
                    statsTxt += "Wins: " + opponent.get("mp_wins").toString() + "\n";

                // Double division means zero games does not throw. 0/0 gives NaN, which casts to
                // 0, and points over zero games gives Infinity, which casts to Integer.MAX_VALUE.
                // For example, 750 points over 4 games gives 187.5, truncated to 187.
                int avgPoints = (int) (opponent.getDouble("mp_points") / opponent.getDouble("mp_games"));
                statsTxt += "Avg Points: " + avgPoints + "\n";
                opStats.setText(statsTxt);

                //myself
                TextView myName = (TextView) findViewById(R.id.tv_MPG_PrePlay_MyName);
                TextView myStats = (TextView) findViewById(R.id.tv_MPG_PrePlay_MyStats);
                if (userData.userNameV2.length() > 0)
                    myName.setText(userData.userNameV2);
                statsTxt = "";
                statsTxt += "Games : " + userData.mp_Games + "\n";
                statsTxt += "Wins: " + userData.mp_Wins + "\n";
                // Skipped at zero games so there is no division by zero, and the average line is
                // left out.
                if (userData.mp_Games > 0)
                    statsTxt += "Avg. Points: " + Integer.toString((int) ((double) userData.mp_Points / (double) userData.mp_Games)) + "\n";
                myStats.setText(statsTxt);

                // The options are shown only when the challenge field holds this user's uid.
                // Otherwise the waiting image is shown instead.
                if (thisGame.getInt("challenge") == userData.uidV2) {
                    findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.tv_MPG_PrePlay_Cat).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_MPG_PrePlay_Cat)).setText(pThisgame.getString("categoryname") + " Category");
            }
        } catch (JSONException e) {
            // Restores the navigation and new-game button hidden at the top, since the details did
            // not finish loading.
            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    private void actualStart(int pGameId) {
        Boolean robot=false;
        try {
            String gid=pGameId+"";
            // There is no break, so every entry with this gid is checked. robot is true if any
            // match has robot "1". A JSONException ends the loop and keeps whatever robot held at
            // that point.
            for(int i=0;i<activeGames.length();i++){
                if(activeGames.getJSONObject(i).getString("gid").equals(gid)){
                    if(activeGames.getJSONObject(i).getJSONObject("opponent").getString("robot").equals("1")) robot=true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always 0 here. It is sent as a string extra.
        int activeBonus=0;
        // Saved before the game activity starts.
        userData.saveData();

        findViewById(R.id.rl_MPG_PrePlay_GameContent).setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this.getBaseContext(), GamesMovieMasterMain.class);
        intent.putExtra("movie", "-1");
        intent.putExtra("act", "1");
        intent.putExtra("userName", userName);
        intent.putExtra("activeBonus", Integer.toString(activeBonus));
        intent.putExtra("gameType", "MPG");
        intent.putExtra("robot", robot);
        intent.putExtra("questions", questions);
        intent.putExtra("gid", pGameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 999 identifies this launch when its result comes back to this activity.
        startActivityForResult(intent, 999);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    ArrayList<MoviemasterData> questions = new ArrayList<MoviemasterData>();

    private void checkCanPlayGame(final int pGameId) {
        // Reset before the request so a result from an earlier game is not read while this one is
        // pending.
        canPlayGame = 0;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("request", "multiGamePlay");
        params.put("uid", Integer.toString(userData.uidV2));
        params.put("gid", Integer.toString(pGameId));
        params.put("uuid", CPLibrary.android_id);

        CPLibrary.GeneratePostCall checkPlayGame = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String resultStatus = resultJSON.getString("status");
                    if (resultStatus.equals("success")) {
                        canPlayGame = 1;
                        loadMultiPlayerData(Integer.toString(pGameId));
                    } else if (resultStatus.equals("error")) {
                        canPlayGame = -1;
                        String msg = resultJSON.getString("message");
                        // The dialog is built on CPLibrary.contxt rather than this activity.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
                        alertDialogBuilder.setTitle("PopcornTrivia")
                                .setMessage(msg)
                                .setCancelable(false)
                                .setNegativeButton("OK... :(", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        goMainScreen(null);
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
        goThroughExecutor(checkPlayGame, params);
    }

    JSONArray expiredChallenges;

    private void openChallengeScreen(String pGid) {
        startGame(pGid);
    }

    private void prepareChallengeInput(final JSONObject pGame) {
        try {
            // Read once, and both button listeners below capture it.
            final String _gid = pGame.getString("gid");
            findViewById(R.id.tv_MPG_ChallengeAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("request", "multiGameChallengeAccept");
                    params.put("uid", Integer.toString(userData.uidV2));
                    params.put("gid", _gid);

                    CPLibrary.GeneratePostCall acceptChallengePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            // Refresh the game list
                            String requestURL = "https://api.trivia-backend.example/v2/index-tv.php";
                            HashMap<String, String> post = new HashMap<String, String>();
                            post.put("request", "multiGameList");
                            post.put("uid", Integer.toString(userData.uidV2));

                            CPLibrary.GeneratePostCall updateListGames = new CPLibrary.GeneratePostCall(requestURL, new CPLibrary.GeneratePostCall.TaskListener() {
                                @Override
                                public void onFinished(String result) {
                                    try {
                                        // A reply starting with "ERR" leaves activeGames,
                                        // expiredChallenges and the list adapter as they were.
                                        if (!result.startsWith("ERR")) {
                                            try {
                                                JSONObject gaes = new JSONObject(result);
                                                activeGames = gaes.getJSONArray("games");
                                                expiredChallenges = gaes.getJSONArray("expired");

                                                ListView theGridView = (ListView) findViewById(R.id.lv_MP_ActiveGames);
                                                activeGamesAdapter = new ActiveGamesAdapter(MultiPlayer.this, activeGames);
                                                theGridView.setAdapter(activeGamesAdapter);
                                                findViewById(R.id.iv_MPG_PrePlay_loading).setVisibility(View.VISIBLE);
                                                findViewById(R.id.ll_MPG_Challenge_Options).setVisibility(View.INVISIBLE);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Runs whether or not the list refresh succeeded, so an
                                        // "ERR" reply or a bad body still goes on to the play
                                        // check. getInt also accepts a gid stored as a numeric
                                        // string.
                                        checkCanPlayGame(pGame.getInt("gid"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            goThroughExecutor(updateListGames, post);
                        }
                    });
                    goThroughExecutor(acceptChallengePostCall, params);
                }
            });

            findViewById(R.id.tv_MPG_ChallengeDecline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("request", "multiGameChallengeDecline");
                    params.put("uid", userData.multiPlayer.get("uid").toString());
                    params.put("gid", _gid);
                    CPLibrary.GeneratePostCall acceptChallengePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            // The decline reply is not inspected. The screen always returns to
                            // main.
                            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
                            goMainScreen(null);
                        }
                    });
                    goThroughExecutor(acceptChallengePostCall, params);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void viewGame(String pGid) {
        findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.GONE);
        findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);

        JSONObject opponent = null;
        JSONObject thisGame = null;

        // Prep animation
        int[] opponentAvatar = new int[8];
        AnimatorSet set = new AnimatorSet();

        // Curtains start a full screen width off each side and slide to 0 together over 500 ms. On
        // a 1080 px wide screen the left starts at -1080 and the right at +1080.
        int horOffset = getWindowManager().getDefaultDisplay().getWidth();
        // Get Sections
        final RelativeLayout leftCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_ViewResults_left);
        final RelativeLayout rightCurtain = (RelativeLayout) findViewById(R.id.iv_MPG_ViewResults_right);
        // Set Curtains Offset for INIT
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(leftCurtain, "translationX", -horOffset, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(rightCurtain, "translationX", horOffset, 0);
        set.setDuration(500);
        set.playTogether(anim1, anim2);

        try {
            findViewById(R.id.rl_MPG_preScreen).setVisibility(View.INVISIBLE);
            findViewById(R.id.rl_MPG_ViewResults).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_MPG_ViewResults_Content).setVisibility(View.INVISIBLE);

            // Cleared before the game is looked up, so it happens even when the gid is not found.
            activeGamesAdapter.clearGrid();
            try {
                for (int x = 0; x < activeGames.length(); x++) {
                    JSONObject thisItem = activeGames.getJSONObject(x);
                    // get returns an Object, so this matches only when gid is held as a JSON
                    // string. A numeric gid never equals pGid and the loop finds nothing.
                    if (thisItem.get("gid").equals(pGid)) {
                        thisGame = thisItem;
                        break;
                    }
                }
                // Returning here skips the animation, so showViewGameDetails never runs for an
                // unknown gid. The results area has already been made visible above.
                if (thisGame == null) return;
                currentGame = thisGame;

                // Opponent Avatar
                opponent = thisGame.getJSONObject("opponent");
                JSONObject thisAvatar = opponent.getJSONObject("avatar");

                // Slots 0 to 7 follow this fixed part order, Backdrop through Weapon.
                opponentAvatar[0] = thisAvatar.getInt("Backdrop");
                opponentAvatar[1] = thisAvatar.getInt("Body");
                opponentAvatar[2] = thisAvatar.getInt("Eyes");
                opponentAvatar[3] = thisAvatar.getInt("Mouth");
                opponentAvatar[4] = thisAvatar.getInt("Hat");
                opponentAvatar[5] = thisAvatar.getInt("Left Arm");
                opponentAvatar[6] = thisAvatar.getInt("Right Arm");
                opponentAvatar[7] = thisAvatar.getInt("Weapon");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            int avatarFormat = 8;
            if (isPortrait) avatarFormat = 5;

            DisplayMetrics metrics = CPLibrary.contxt.getResources().getDisplayMetrics();
            if (!isPortrait) {
                // Landscape overrides the value set above by scaling 8 by screen height over 1400
                // px, truncated. A height of 1400 gives 8 and 1080 gives 6.17, so 6. Heights under
                // 175 px give 0.
                avatarFormat = (int) (((double) metrics.heightPixels / 1400.0) * 8);
            }

            // Opponent Div
            ImageView iv_opponent = (ImageView) findViewById(R.id.iv_MPG_ViewResults_leftAvatar);
            iv_opponent.setImageBitmap(CPLibrary.createAvatar(opponentAvatar, CPLibrary.getAvatarPartsLocal(), avatarFormat));
            TextView tv_MPG_ViewResults_OpponentName = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentName);
            tv_MPG_ViewResults_OpponentName.setText(opponent.getString("name"));
            TextView tv_MPG_ViewResults_OpponentScore = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentScore);
            tv_MPG_ViewResults_OpponentScore.setText(thisGame.getString("op_score"));


            //My Div
            ImageView iv_MPG_ViewResults_RightAvatar = (ImageView) findViewById(R.id.iv_MPG_ViewResults_RightAvatar);
            iv_MPG_ViewResults_RightAvatar.setImageBitmap(CPLibrary.createAvatar(userData.currentAvatar, CPLibrary.getAvatarPartsLocal(), avatarFormat));
            TextView tv_MPG_ViewResults_MyName = (TextView) findViewById(R.id.tv_MPG_ViewResults_MyName);
            tv_MPG_ViewResults_MyName.setText(userData.userNameV2);

            TextView tv_MPG_ViewResults_MyScore = (TextView) findViewById(R.id.tv_MPG_ViewResult_MyScore);
            tv_MPG_ViewResults_MyScore.setText(thisGame.getString("my_score"));

            //Category
            findViewById(R.id.tv_MPG_ViewResults_Cat).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_MPG_ViewResults_Cat)).setText(thisGame.getString("categoryname") + " Category");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final copy so the animator listener can capture the game found above.
        final JSONObject game = thisGame;
        // Results, sound and buttons are set only after the curtains have closed, in
        // onAnimationEnd.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Make Curtains Visible
                leftCurtain.setVisibility(View.VISIBLE);
                rightCurtain.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Make contents visible and show the results
                RelativeLayout resultContent = ((RelativeLayout) findViewById(R.id.rl_MPG_ViewResults_Content));
                resultContent.setVisibility(View.VISIBLE);
                showViewGameDetails(game);
            }
        });
        set.start();
    }

    boolean appMuted = false;

    /**
     * Nothing plays when appMuted is set. Each call creates a new player, which is stopped and
     * released once it completes.
     */
    private void playFinishSound(boolean pWon) {
        if (!appMuted) {
            if (pWon) {
                mpFinish = MediaPlayer.create(this, R.raw.you_win);
            } else {
                mpFinish = MediaPlayer.create(this, R.raw.you_lose_tie);
            }

            mpFinish.start();
            mpFinish.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mpFinish.stop();
                    mpFinish.release();
                }
            });
        }
    }

    private void showViewGameDetails(JSONObject pThisgame) {
        if (!isPortrait) {
            findViewById(R.id.iv_MPG_PopcornTriviaLogo).setVisibility(View.GONE);
        }

        JSONObject thisGame = pThisgame;
        if (thisGame != null) {
            try {
                // Results Div
                int _popswon = 0;
                TextView tv_MPG_ViewResults_OpponentScore = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentScore);
                TextView tv_MPG_ViewResult_MyScore = (TextView) findViewById(R.id.tv_MPG_ViewResult_MyScore);
                final TextView tv_MPG_ViewResults_OpponentMessage = (TextView) findViewById(R.id.tv_MPG_ViewResults_OpponentMessage);
                final TextView tv_MPG_ViewResults_MyMessage = (TextView) findViewById(R.id.tv_MPG_ViewResults_MyMessage);
                ImageView iv_MPG_ViewResults_add_favorite = (ImageView) findViewById(R.id.iv_MPG_ViewResults_add_favorite);

                // Final copy so the prize listener can pass it to goPrizeScreen.
                final Boolean isRobotFinal;
                // Are we playing with a friend or a robot?
                Boolean isRobot=false;
                if(thisGame.getJSONObject("opponent").getString("robot").equals("1")) isRobot=true;
                isRobotFinal=isRobot;

                if(isRobotFinal) iv_MPG_ViewResults_add_favorite.setVisibility(View.INVISIBLE);
                else iv_MPG_ViewResults_add_favorite.setVisibility(View.VISIBLE);

                // Get favorites collection from our local storage
                List<String> favorites;
                // Arrays.asList gives a fixed-size list, used here only for the membership check.
                favorites = Arrays.asList(CPLibrary.getLocalData("favorites"));

                //
                // Get opponent info
                //
                final String opUID = thisGame.get("op_uid").toString();
                final String opName = thisGame.getJSONObject("opponent").getString("name");

                //
                // Do we have scores set?
                //
                boolean scoresSet = thisGame.get("op_score").toString().length() > 0;
                // Both scores must be non-empty. If either is empty, none of the messages, ribbon,
                // sound or buttons below are set.
                scoresSet = scoresSet & ((thisGame.get("my_score").toString().length() > 0));
                if (scoresSet) {
                    //top Messages
                    tv_MPG_ViewResults_OpponentMessage.setText(thisGame.getString("op_message"));
                    tv_MPG_ViewResults_MyMessage.setText(thisGame.getString("my_message"));

                    boolean isFavorite = false;
                    // Membership only. Later matches do not change the result.
                    for (int x = 0; x < favorites.size(); x++) {
                        if (opUID.equals(favorites.get(x))) isFavorite = true;
                    }
                    if (isFavorite) {
                        iv_MPG_ViewResults_add_favorite.setImageResource(R.drawable.btn_favorite_on);
                    } else {
                        iv_MPG_ViewResults_add_favorite.setImageResource(R.drawable.btn_favorite_off);

                        //
                        // Set Listener for add to favorite
                        //
                        iv_MPG_ViewResults_add_favorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String message = " Would you like to add " + opName + " to your favorite players?";
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiPlayer.this);
                                alertDialogBuilder.setTitle("PopcornTrivia")
                                        .setMessage(message)
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ((ImageView) findViewById(R.id.iv_MPG_ViewResults_add_favorite)).setImageResource(R.drawable.btn_favorite_on);
                                                addToFavorites(opUID);
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });

                    }

                    boolean ContinueToNextScreen = true;
                    // Both scores must parse as ints. NumberFormatException is not a
                    // JSONException, so the catch below does not take it.
                    if (Integer.parseInt(thisGame.get("op_score").toString()) > Integer.parseInt(thisGame.get("my_score").toString())) {
                        // The winner's score is green and the loser's red. A tie colours both
                        // CPblue.
                        tv_MPG_ViewResults_OpponentScore.setTextColor(Color.rgb(26, 187, 17));
                        tv_MPG_ViewResult_MyScore.setTextColor(Color.rgb(187, 17, 18));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_lose);
                        playFinishSound(false);
                    } else if (Integer.parseInt(thisGame.get("op_score").toString()) < Integer.parseInt(thisGame.get("my_score").toString())) {
                        tv_MPG_ViewResult_MyScore.setTextColor(Color.rgb(26, 187, 17));
                        tv_MPG_ViewResults_OpponentScore.setTextColor(Color.rgb(187, 17, 18));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_win);
                        // Passed 0, since _popswon is never changed in this method.
                        animateAddingPopcorns(_popswon);  // <---- INIT adding popcorns
                        // A win skips saveGameViewed(0) and the exit options. The prize button
                        // below is the way forward instead.
                        ContinueToNextScreen = false;

                        // Show Prize Section
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setVisibility(View.VISIBLE);
                        findViewById(R.id.ll_MPG_ViewResults_finishOptions).setVisibility(View.INVISIBLE);

                        //setup Listener for going to next screen
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goPrizeScreen(isRobotFinal);
                            }
                        });
                        playFinishSound(true);
                    } else {
                        tv_MPG_ViewResult_MyScore.setTextColor(getResources().getColor(R.color.CPblue));
                        tv_MPG_ViewResults_OpponentScore.setTextColor(getResources().getColor(R.color.CPblue));
                        ((ImageView) findViewById(R.id.iv_MPG_ViewResults_Ribbon)).setImageResource(R.drawable.challenge_tie);
                        playFinishSound(false);
                    }

                    // Reached only on a loss or tie, which are saved as viewed with no popcorns.
                    if (ContinueToNextScreen) {
                        // Save the game as viewed with no popcorns won
                        saveGameViewed(0);

                        //Hide Prize Div
                        findViewById(R.id.tv_MPG_ViewResults_Prize).setVisibility(View.INVISIBLE);

                        //Show Exit Options
                        findViewById(R.id.ll_MPG_ViewResults_finishOptions).setVisibility(View.VISIBLE);

                        // Handle Buttons
                        findViewById(R.id.iv_MPG_ViewResults_Exit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);
                                findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
                                goMainScreen(null);
                            }
                        });

                        findViewById(R.id.iv_MPG_ViewResults_Rematch).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    JSONObject opponent = currentGame.getJSONObject("opponent");
                                    // Reads currentGame, set in viewGame, rather than this
                                    // method's argument. The last argument is always 0.
                                    setupStartScreen(opponent.getString("name"), currentGame.getInt("op_uid"), currentGame.getInt("categoryid"), 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // There is no rematch against a robot opponent.
                        if(isRobotFinal) findViewById(R.id.iv_MPG_ViewResults_Rematch).setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
