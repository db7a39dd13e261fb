package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multiplayer screen: bottom navigation, fragment-hosted secondary screens, and the new-game
 * picker, where swipes choose a category and an opponent.
 */
public class MultiPlayer extends Activity {

    private GestureDetector gestureDetectorOpp;
    String[] opponentOptions = { "Random", "Choose" };
    int currentOppOption = 0;
    int challengeOpponentId;
    ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
    private GestureDetector gestureDetectorCat;
    String userName;
    Fragment bonusMoviesFragment;
    String shoppingStart = "";
    String prevScreen;
    UserData userData;
    /**
     * Keys are category names shown to the user; element 0 of each value is the numeric id sent to
     * the server.
     */
    LinkedHashMap<String, int[]> allCategories = new LinkedHashMap<String, int[]>();
    String selectedCategory = "";
    String catIterator[];
    int currentCat = 0;
    int currentPopOption = 0;
    boolean isPortrait = false;
    protected ProgressDialog mProgressDialog;
    /**
     * Highlights the tab matching the screen code. "MP" and "MM" both light Home, and the New Game
     * button shows only for "MP". Vote history stays visible only when the current screen is SHSM
     * or SHVH and the code starts with "SH".
     */
    private void resetNavigationButtons(String pWhichOn) {
        if (!CPLibrary.screenUp.equals("SHSM") && !CPLibrary.screenUp.equals("SHVH")) {
            findViewById(R.id.tv_SPG_Vote_History).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_SPG_Vote_History).setOnClickListener(null);
        }
        if (!pWhichOn.startsWith("SH")) {
            findViewById(R.id.tv_SPG_Vote_History).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_SPG_Vote_History).setOnClickListener(null);
        }
        if (pWhichOn.equals("MP") | pWhichOn.equals("MM"))
            ((ImageView) findViewById(R.id.iv_Home_btn)).setImageResource(R.drawable.btn_home_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Home_btn)).setImageResource(R.drawable.btn_home_android);
        if (pWhichOn.equals("ST"))
            ((ImageView) findViewById(R.id.iv_Stats_btn)).setImageResource(R.drawable.btn_stats_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Stats_btn)).setImageResource(R.drawable.btn_stats_android);
        if (pWhichOn.equals("RN"))
            ((ImageView) findViewById(R.id.iv_Rank_btn)).setImageResource(R.drawable.btn_rank_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Rank_btn)).setImageResource(R.drawable.btn_rank_android);
        if (pWhichOn.equals("GI"))
            ((ImageView) findViewById(R.id.iv_Bonus_Btn)).setImageResource(R.drawable.btn_gifts_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Bonus_Btn)).setImageResource(R.drawable.btn_gifts_android);
        // Only the exact code "SH" lights the shop tab; longer "SH..." codes do not.
        if (pWhichOn.equals("SH"))
            ((ImageView) findViewById(R.id.iv_Shop_btn)).setImageResource(R.drawable.btn_extras_active_android);
        else
            ((ImageView) findViewById(R.id.iv_Shop_btn)).setImageResource(R.drawable.btn_extras_android);
        if (!pWhichOn.equals("MP"))
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.VISIBLE);
    }
    boolean isRanksScreenUp = false;
    public void pressedRankButton(View pView) {
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        // Unsaved changes on the avatar screen are handed to the fragment with the target code
        // "RN", and no navigation happens here. The cast relies on the fragment being a
        // shoppingFragment whenever the screen is "SHBA".
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
            ((shoppingFragment) bonusMoviesFragment).confirmDiscard("RN");
        else {
            if (CPLibrary.screenUp.equals("SPPA")) closeActsScreen(null);
            // Only the ranks path records the previous screen.
            prevScreen = CPLibrary.screenUp;
            CPLibrary.screenUp = "RN";
            resetNavigationButtons(CPLibrary.screenUp);
            bonusMoviesFragment = new RanksFragment();
            // User data is saved before the screen is swapped.
            userData.saveData();
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putString("lbType", "sp");
            bundle.putSerializable("avatarparts", avatarParts);
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The container is made visible before the fragment replaces its contents.
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();

        }
    }

    /**
     * Hides and empties the container, removes the fragment, and drops the reference so later
     * checks see no open screen.
     */
    public void closeRanksScreen(View pView) {
        isRanksScreenUp = false;
        RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        pScreens.removeAllViews();
        if (bonusMoviesFragment != null)
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
        bonusMoviesFragment = null;
    }

    public void pressedShopButton(View v) {
        /*If changes pending*/
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment) bonusMoviesFragment).changesPending())
            ((shoppingFragment) bonusMoviesFragment).confirmDiscard("SH");
        else { /*No pending changes; close the Avatar screen if it is open*/
            // The avatar screen is closed before its fragment is replaced.
            if (CPLibrary.screenUp.equals("SHBA")) ((shoppingFragment) bonusMoviesFragment).closeAvatarScreen();
            if (CPLibrary.screenUp.equals("SPPA")) closeActsScreen(null);
            CPLibrary.screenUp = "SH";
            resetNavigationButtons(CPLibrary.screenUp);
            bonusMoviesFragment = new shoppingFragment();
            userData.saveData();
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putSerializable("avatarparts", avatarParts);
            // shoppingStart applies to one opening only; it is cleared once the fragment has taken
            // it.
            bundle.putString("startAt", shoppingStart);
            bundle.putString("startMovie", "0");
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();
            shoppingStart = "";
        }
    }
    public void closeShop(View v) {
        RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        pScreens.removeAllViews();
        if (bonusMoviesFragment != null)
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
    }
    /**
     * The dialog cannot be cancelled; OK only dismisses it.
     */
    protected void showMessage(String pTitle, String pMsg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(pTitle).setMessage(pMsg).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * One dialog instance is reused across calls. Its size is 260 x 120 dp converted to pixels,
     * e.g. density 2.0 gives 520 x 240 px.
     */
    protected void showProgressDialog(String msg, String pUnderlyingProcess) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
        }
        // The dialog cannot be dismissed by the user; the caller must dismiss it.
        mProgressDialog.setCancelable(false);
        Window window = mProgressDialog.getWindow();
        if (!isPortrait) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setAttributes(params);
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int)(260 * outMetrics.density), (int)(120 * outMetrics.density));
        mProgressDialog.setMessage(msg);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            }
        );
        mProgressDialog.show();
    }
    public void pressedOpponents(View v) {
        // -1 values mean no fixed opponent and no default category.
        setupStartScreen("", -1, -1, -1);
    }
    private void setupStartScreen(String pOpponentName, int pOpponentID, int pCatDefault, int pWagerDefault) {
        // Every opening of the start screen resets the category, opponent and option selections.
        CPLibrary.screenUp = "MPNG";
        currentPopOption = 0;
        currentCat = 0;
        currentOppOption = 0;
        selectedCategory = "";
        // The array follows the LinkedHashMap insertion order, so index 0 is the first category
        // inserted, and that one is shown as the featured category.
        catIterator = allCategories.keySet().toArray(new String[allCategories.size()]);
        // With no categories, none of the start views, gestures or the Continue handler are set
        // up; only the state reset above takes effect.
        if (catIterator.length != 0) {
            findViewById(R.id.ll_MPG_StartGame).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_MPG_StartGame_CatSelAlt).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_MPG_NewGameBtn).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_MPG_menuNavigacion).setVisibility(View.VISIBLE);

            // Categories are matched on element 0 of their int array, the same number createGame
            // sends as the category. The first match wins; with no match the selection stays on
            // the first category.
            if (pCatDefault > -1)
                for (int y = 0; y < catIterator.length; y++)
                    if (allCategories.get(catIterator[y])[0] == pCatDefault) {
                        currentCat = y;
                        break;
                    }
            if (currentCat > catIterator.length) currentCat = 0;
            // selectedCategory was just cleared, so this always takes the category at currentCat.
            if (selectedCategory.length() == 0) selectedCategory = catIterator[currentCat];
            ((TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt)).setText(selectedCategory);
            setGestureDetector();
            ((TextView) findViewById(R.id.tv_MPG_StartGame_FeaturedCategory)).setText("Featured Category: " + catIterator[0]);

            findViewById(R.id.tv_MPG_StartGame_OppSelAlt).setVisibility(View.INVISIBLE);

            // A positive id fixes the opponent to that one name and skips attaching the opponent
            // swipe detector in this call.
            if (pOpponentID > 0) {
                ((TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).setText(pOpponentName);
                opponentOptions = new String[]{pOpponentName};
                currentOppOption = 0;
                challengeOpponentId = pOpponentID;
            } else {
                opponentOptions = new String[]{"Random", "Choose"};
                ((TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).setText(opponentOptions[currentOppOption]);
                gestureDetectorOpp = new GestureDetector(this, new MyGestureDetector("OPP"));
                LinearLayout motiondetectorOpp = (LinearLayout) findViewById(R.id.fl_MPG_NewGame_OpponentSelector);
                motiondetectorOpp.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetectorOpp.onTouchEvent(event);
                    }
                });
            }
            checkCatArrows();
            checkOppArrows();
            findViewById(R.id.iv_MPG_StartGame_Continue).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    createGame(null);
                }
            });
        }
    }
    private void leftSwipeCat() {
        // Selection wraps around: a left swipe moves to the next category and past the last one
        // returns to the first.
        if (currentCat + 1 < catIterator.length) {
            currentCat++;
        } else {
            currentCat = 0;
        }
        selectedCategory = catIterator[currentCat];
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(selectedCategory);
        // A zero-length animation parks the incoming text just off the right edge before it slides
        // in.
        textIn.animate().x(width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        checkCatArrows();

        textOut.animate().x(-width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                        textIn.setVisibility(View.VISIBLE);
                        // Centres the incoming text in its parent; integer division, e.g. parent
                        // 400 px and text 120 px give x = 200 - 60 = 140.
                        textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            // After each swipe the visible label is always textOut, holding the new text at the
            // centre. textIn is only the sliding copy and is hidden again.
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2 );
                textOut.setText(selectedCategory);
                textOut.setX(width / 2  - textOut.getWidth() / 2);
            }
        }).start();
    }
    private void checkCatArrows() {
    }
    private void rightSwipeCat() {
        // A right swipe moves back, and from the first category it wraps to the last.
        if (currentCat > 0) {
            currentCat--;
        } else {
            currentCat = catIterator.length - 1;
        }
        selectedCategory = catIterator[currentCat];

        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelAlt);

        final int width = ((FrameLayout) textIn.getParent()).getWidth();
        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(selectedCategory);
        textIn.animate().x(-width).setDuration(0).start();

        final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        checkCatArrows();

        // Mirror of leftSwipeCat: the old text leaves to the right and the new one enters from the
        // left.
        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                        textIn.setVisibility(View.VISIBLE);
                        textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2 );
                textOut.setText(selectedCategory);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();

    }
    private void leftSwipeOpp() {
        // With a one-entry challenge list this always stays at 0.
        if (currentOppOption + 1 < opponentOptions.length) currentOppOption++;
        else currentOppOption = 0;
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelAlt);


        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(opponentOptions[currentOppOption]);
        textIn.animate().x(width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt);
        checkOppArrows();

        textOut.animate().x(-width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                textIn.setVisibility(View.VISIBLE);
                textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2);
                textOut.setText(opponentOptions[currentOppOption]);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();
    }
    private void checkOppArrows() {
    }
    private void rightSwipeOpp() {
        if (currentOppOption > 0) currentOppOption--;
        else currentOppOption = opponentOptions.length - 1;
        final TextView textIn = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelAlt);


        final int width = ((FrameLayout) textIn.getParent()).getWidth();

        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(opponentOptions[currentOppOption]);
        textIn.animate().x(-width).setDuration(0).start();

         final TextView textOut = (TextView) findViewById(R.id.tv_MPG_StartGame_OppSelTxt);
        checkOppArrows();

        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator a) {
                textIn.setVisibility(View.VISIBLE);
                textIn.animate().x(width / 2 - textIn.getWidth() / 2).setDuration(300).start();
            }
            public void onAnimationRepeat(Animator a) {
            }
            public void onAnimationCancel(Animator a) {
            }
            public void onAnimationEnd(Animator a) {
                textIn.setVisibility(View.INVISIBLE);
                textIn.setX(width / 2 - textIn.getWidth() / 2);
                textOut.setText(opponentOptions[currentOppOption]);
                textOut.setX(width / 2 - textOut.getWidth() / 2);
            }
        }).start();
    }

    private void setGestureDetector(){
        gestureDetectorCat = new GestureDetector(this, new MyGestureDetector("CAT"));
        LinearLayout motiondetector = (LinearLayout) findViewById(R.id.fl_MPG_NewGame_CatSelector);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorCat.onTouchEvent(event);
            }
        });
    }
    public void createGame(View v) {
        // The category stays empty when selectedCategory is not a key, and then no game dialog is
        // shown.
        String _category = "";
        if (allCategories.get(selectedCategory) != null)
            _category = Integer.toString(allCategories.get(selectedCategory)[0]);
        // Index 1 is "Choose" only in the two-entry default list. A one-entry challenge list
        // always keeps the index at 0, so a challenge never reaches this branch.
        if (currentOppOption == 1) {

            pressedChooseBtn(null);
        } else if (_category.length() > 0) {
            final String _cat = _category;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Play a game in " + selectedCategory + " category.").setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setPositiveButton("Play!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Challenge mode is recognised only by the opponent list having exactly one
                    // entry, which setupStartScreen creates when given a positive opponent id. The
                    // default list has two entries, so any other list length breaks this check.
                    boolean isChallenge = opponentOptions.length == 1;
                    // Only option 0 (random opponent or fixed challenge) sends a request.
                    if (currentOppOption == 0) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // A challenge posts a different request type and also adds the opponent
                        // id.
                        if (isChallenge) params.put("request", "multiGameChallengeRequest");
                        else params.put("request", "multiGameStartV2");

                        params.put("uid", Integer.toString(userData.uidV2));
                        params.put("category", _cat);

                        if (isChallenge)
                            params.put("opponent", Integer.toString(challengeOpponentId));

                        // The flag is copied into a final local so the anonymous listener below
                        // can read it.
                        final boolean z = isChallenge;
                        CPLibrary.GeneratePostCall createGamePostCall = new CPLibrary.GeneratePostCall("https://api.trivia-host.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                            @Override
                            public void onFinished(String result) {
                                try {
                                    JSONObject _reply = new JSONObject(result);
                                    // With & both sides are evaluated, so a reply without "status"
                                    // throws and is caught even when this is not a challenge.
                                    // Every non-challenge reply, and every failed challenge reply,
                                    // goes to the waiting screen.
                                    if (z & _reply.getString("status").equals("success")) {
                                        closePrizeScreen();
                                        userData.confirmedChallenges++;
                                        CPLibrary.saveLocalData("confirmedChallenges", Integer.toString(userData.confirmedChallenges));
                                        // Unlock bonus "9" on the first confirmed challenge
                                        if (!userData.bonusStatus.containsKey("9") & userData.confirmedChallenges > 0) {
                                            userData.bonusStatus.put("9", "0");
                                        }
                                        goMainScreen(null);
                                    } else {
                                        goWaitingScreen(_reply);
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not valid JSON is only logged; the screen
                                    // stays as it is.
                                    e.printStackTrace();
                                }
                            }
                        });
                        goThroughExecutor(createGamePostCall,params);

                    }
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
