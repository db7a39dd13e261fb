package com.ixvimex.popcorntrivia;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayer extends Activity {


    // FOR PARSING MULTIPLAYER QUESTIONS
    ArrayList<MoviemasterData> questions = new ArrayList<MoviemasterData>();

    /**
     * Rebuilds the question list for one game from the server array and queues every image that
     * game needs. Questions that fail to parse are skipped, and the loop goes on with the next
     * one. For example, a type "1" question queues 5 downloads (1 background plus 4 WhoLUID
     * images), and a type "5" question queues 6.
     */
    private void parseMultiPlayerQuestions(JSONArray pJA, int pGameId) {
        // EMPTY QUESTIONS LIST FIRST  AND RESOURCES COUNT
        questions.clear();
        // Counters start from zero on every parse so the total only reflects this game's
        // downloads.
        resourceCount = 0;
        resourceProgress = 0;
        // SETUP MULTIGAME DIRECTORY
        String dir = getApplicationContext().getFilesDir() + "/MultiGame" + pGameId;
        File folder = new File(dir);
        // mkdir creates only this last level, so the files directory must already exist.
        if (!folder.exists()) {
            folder.mkdir();
        }
        for (int i=0; i< pJA.length() ; i++) {
            // LOADING UP MOVIEMASTERDATA OBJECTS
            JSONObject j = pJA.optJSONObject(i);
            MoviemasterData item = new MoviemasterData();
            try {
                // Every field is read as a string, and a missing key throws JSONException, which
                // drops the whole question.
                item.FK_GameTypeID = j.get("FK_GameTypeID").toString();
                item.FK_WhoLUID = j.get("FK_WhoLUID").toString();
                item.LinkID = j.get("LinkID").toString();
                item.SnapShotFrame = j.get("SnapShotFrame").toString();
                item.SnapShotFrame2 = j.get("SnapShotFrame2").toString();
                item.Question = j.get("Question").toString();
                item.PlayOrder = j.get("PlayOrder").toString();
                item.movieId = j.get("movieid").toString();
                item.movieTitle = j.get("MovieTitle").toString();
                // LOGIC TO PARSE THE FOLLOW UP BLOCK
                // FOLLOWUP IS A HASHMAP OF <String, String>
                JSONObject _FollowUp = j.getJSONObject("Followup");
                HashMap<String, String> _FU = new HashMap<String, String>();
                // Copies every Followup entry as a string so later lookups do not depend on JSON
                // types.
                Iterator it =_FollowUp.keys();
                while (it.hasNext()) {
                    String n = it.next().toString();
                    _FU.put(n, _FollowUp.getString(n));
                }
                // Quote questions (type "7") carry their quote fields at the top level. They are
                // written after the Followup block, so they replace any Followup keys with the
                // same names.
                if (item.FK_GameTypeID.equals("7")) {
                    _FU.put("QuoteID", j.get("QuoteID").toString());
                    _FU.put("LineTop", j.get("LineTop").toString());
                    _FU.put("LineBottom", j.get("LineBottom").toString());
                    _FU.put("Font", j.get("Font").toString());
                    _FU.put("FontSize", j.get("FontSize").toString());
                    _FU.put("QuoteRating", j.get("QuoteRating").toString());
                    _FU.put("SnapShotFrame", j.get("SnapShotFrame").toString());
                }
                item.followup = _FU;
                // LOGIC TO PARSE THE CHOICES BLOCK
                // Choices is a ARRAYLIST of HASHMAP <String,String>
                // NEED ARRAY [4] FOR EACH CHOICE
                JSONArray _Choices = j.getJSONArray("Choices");
                ArrayList<HashMap<String, String>> _ChL = new ArrayList<HashMap<String, String>>();
                // Exactly four choices are read, because the download branches below index choices
                // 0 to 3.
                for (int choice = 0; choice < 4; choice++) {
                    JSONObject _thischoice = _Choices.optJSONObject(choice);
                    HashMap<String, String> _Ch = new HashMap<String, String>();
                    Iterator itc =_thischoice.keys();
                    while (itc.hasNext()) {
                        String n = itc.next().toString();
                        _Ch.put(n, _thischoice.getString(n));
                    }
                    _ChL.add(_Ch);
                }
                item.choices=_ChL;
                // movieId becomes a directory name and part of every local path. A value that
                // resolves outside the game folder is thrown as JSONException, so the question is
                // never added and nothing is downloaded for it.
                if (!isInsideFolder(folder, new File(folder, item.movieId))) {
                    throw new JSONException("Invalid movieid: " + item.movieId);
                }
                // LOADING THE QUESTION OBJECT TO ARRAYLIST
                questions.add(item);
                // NEXT BLOCK HANDLES DOWNLOADING IMAGES
                // THIS VERSION GETS ALL IMAGES ASSOCIATED WITH EACH QUESTION
                String gameIdString = pGameId + "";
                // SETUP MOVIE DIRECTORY
                String mdir = dir + "/" + item.movieId;
                File mfolder = new File(mdir);
                if (!mfolder.exists()) {
                    mfolder.mkdir();
                }
                // SETUP URL FOR BACKGROUND IMAGES
                String mUrl = "http://api.trivia-data.example/data-tv/" + item.movieId;
                String bgUrl;
                String bgFile;
                // Only the background for the current orientation is fetched.
                if (isPortrait) {
                    bgUrl = mUrl + "/BG_Portrait.jpg";
                    bgFile = "/BG_Portrait.jpg";
                } else {
                    bgUrl = mUrl + "/BG.jpg";
                    bgFile = "/BG.jpg";
                }
                String destFileName = mfolder + bgFile;
                // The count goes up before the download starts, because fireDownloadTask takes it
                // back down when it skips a file.
                resourceCount++;
                fireDownloadTask(bgUrl, destFileName, gameIdString);

                // SETUP ASSETS FOR QUESTION
                mdir = dir + "/" + item.movieId + "/AppleTVAssets";
                File mfolder1 = new File(mdir);
                if (!mfolder1.exists()) {
                    mfolder1.mkdir();
                }
                mUrl = mUrl + "/AppleTVAssets";
                // GET ALL STUFF
                // STEP 1. FIRST DETERMINE GAME TYPE
                // CONDITION FOR WHO#_ASSETS
                if (item.FK_GameTypeID.equals("1") ||
                        item.FK_GameTypeID.equals("12")){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR FRAME_#_ASSETS
                if (item.FK_GameTypeID.equals("2") ||
                        item.FK_GameTypeID.equals("3") ||
                        item.FK_GameTypeID.equals("6")){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR TRIVIA FRAME_#_ASSETS
                if (item.FK_GameTypeID.equals("4")  ){
                    // Type "4" reads SnapShotFrame from the Followup block, not from the
                    // question's own SnapShotFrame field.
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR SONGS
                if (item.FK_GameTypeID.equals("5")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/frame_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    // The album cover name comes straight from Followup, so its path is checked
                    // again in fireDownloadTask.
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.followup.get("AlbumCover") + ".jpg",
                            mfolder1 + "/" + item.followup.get("AlbumCover") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR QUOTES
                if (item.FK_GameTypeID.equals("7")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/WhoLUID_" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR MARATHON
                if (item.FK_GameTypeID.equals("8")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(0).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(0).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(1).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(1).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(2).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(2).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/" + item.choices.get(3).get("Answer") + ".jpg",
                            mfolder1 + "/" + item.choices.get(3).get("Answer") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // CONDITION FOR SPONSORS
                if (item.FK_GameTypeID.equals("9")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                    // SHOPPING IMAGES, ONLY WHEN A BUY LINK EXISTS
                    if (item.followup.get("BuyLinkActual").length() > 0) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/" + item.followup.get("ImageFileNameActual") + ".jpg",
                                mfolder1 + "/" + item.followup.get("ImageFileNameActual") + ".jpg",
                                gameIdString);
                    }
                    if (item.followup.get("BuyLinkSubstitute").length() > 0) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/" + item.followup.get("ImageFileNameSubstitute") + ".jpg",
                                mfolder1 + "/" + item.followup.get("ImageFileNameSubstitute") + ".jpg",
                                gameIdString);
                    }

                }
                // PLOT POINTS
                if (item.FK_GameTypeID.equals("10")  ){
                    // A WhoLUID of "0" gets no image, so this question queues 2 downloads instead
                    // of 3.
                    if(!item.FK_WhoLUID.equals("0")) {
                        resourceCount++;
                        fireDownloadTask(
                                mUrl + "/WhoLUID_" + item.FK_WhoLUID + ".jpg",
                                mfolder1 + "/WhoLUID_" + item.FK_WhoLUID + ".jpg",
                                gameIdString);
                    }
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                }
                // QUOTE CHAIN
                if (item.FK_GameTypeID.equals("11")  ){
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            mfolder1 + "/frame_" + item.followup.get("SnapShotFrame") + ".jpg",
                            gameIdString);
                    resourceCount++;
                    fireDownloadTask(
                            mUrl + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            mfolder1 + "/frame_" + item.SnapShotFrame2 + ".jpg",
                            gameIdString);
                }

                Log.v("PT", "QUESTION ORDER:  " + item.FK_GameTypeID);
            } catch (JSONException e) {
                // A failed question leaves the list and counters as they were before it, because
                // the only throws come before questions.add and before any download.
                e.printStackTrace();
            }
        }
    }

    // LOGIC TO DOWNLOAD AND SAVE IMAGES
    // PASS THE URL OF THE IMAGE
    // AND ALSO THE DESTINATION FILE AND THE GAME ID
    public Executor threadPoolExecutor;
    {
        // An instance initializer, so each activity instance gets its own pool, shared by all of
        // its downloads.
        threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,   // Initial pool size
                maximumPoolSize,   // Max pool size
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue
        );
    }

    /**
     * Starts one image download into the game folder. Choice answers and Followup values are part
     * of the file name, so every target is checked here against MultiGame<gameid> before anything
     * is written.
     */
    public void fireDownloadTask (String url, String filename, String gameid) {
        File gameFolder = new File(getApplicationContext().getFilesDir(), "MultiGame" + gameid);
        if (!isInsideFolder(gameFolder, new File(filename))) {
            Log.w("PT", "Skipping download outside game folder: " + filename);
            // Undoes the increment the caller made, so resourceCount only counts downloads that
            // actually started.
            resourceCount--;
            return;
        }
        MultiplayerImageDownloaderToFile imagedownload = new MultiplayerImageDownloaderToFile();
        // With no pool, the task's own execute path is used instead of the shared executor.
        if (threadPoolExecutor != null) {
            imagedownload.executeOnExecutor(threadPoolExecutor, url, filename, gameid);
        } else {
            imagedownload.execute(url, filename, gameid);
        }

    }

    /**
     * Canonical paths resolve ".." and links before comparing. The added separator keeps
     * "MultiGame1" from matching "MultiGame12". For example, MultiGame7/../x resolves next to
     * MultiGame7 and fails the check. If a path cannot be resolved, it counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Descends into every subdirectory and does nothing with plain files.
     */
    public void walk( File root ) {
        File[] list = root.listFiles();
        for (File f : list) {
            if (f.isDirectory()) {
                walk(f);
            }
        }
    }

    // POINTS TO STATS - FIELDS

    Fragment bonusMoviesFragment;
    Fragment prePlayFragment;
    UserData userData;                                      // USER DATA PER USERS DIRECTORY
    String userName;                                        // CURRENTLY ACTIVE USERNAME
    boolean isPortrait = false;
    ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();
    String prevScreen;


    /**
     * Opens the stats screen in the shared screens container. If the shopping screen has unsaved
     * changes, it only asks to discard them and passes "ST" so stats can open afterwards.
     */
    public void pressedStatsButton(View pView) {

        // HIDE THE SORT BUTTON FROM THE NAV BAR
        findViewById(R.id.tv_SH_Sponsor_SortBtn).setVisibility(View.GONE);
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()) {
            ((shoppingFragment)bonusMoviesFragment).confirmDiscard("ST");
        } else {
            // Navigation and screen state are updated before the fragment swap, so screenUp is
            // already "ST" while the stats fragment starts.
            resetNavigationButtons("ST");
            isStatsScreenUp = true;
            CPLibrary.screenUp = "ST";
            // BLOCK TO DEPLOY STATS PAGE
            bonusMoviesFragment = new Stats_fragment();
            // User data is saved before the fragment is built, so stats read the current values.
            userData.saveData();
            Bundle bundle = new Bundle();                   // CONSTRUCT BUNDLE TO PASS TO FRAGMENT
            bundle.putString("userName", userName);         // PUSH CURRENT USERNAME
            bundle.putSerializable("avatarparts", avatarParts); // LOAD AVATAR ARRAY FROM USER DATA STORE
            bonusMoviesFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The container is made visible before the replace, so the new fragment is shown as
            // soon as the commit runs.
            findViewById(R.id.screensfragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.screensfragment, bonusMoviesFragment);
            fragmentTransaction.commit();
        }
    }

    public void closeStatsScreen(View v) {
        isStatsScreenUp = false;
        RelativeLayout pScreens = (RelativeLayout)findViewById(R.id.screensfragment);
        pScreens.setVisibility(View.INVISIBLE);
        if (bonusMoviesFragment != null) {
            // The fragment is removed before the container's views are cleared. A second close
            // with no fragment only clears the views.
            getFragmentManager().beginTransaction().remove(bonusMoviesFragment).commit();
        }
        pScreens.removeAllViews();
    }


    protected void movieSelectedFromStats(Movies pMovie, String pOrigin) {
        movieSelectedFromStats2(pMovie,pOrigin);
    }


    /**
     * Opens the play screen for a movie picked from stats or shopping. Unsaved shopping changes
     * block the switch in the same way as the stats button.
     */
    protected void movieSelectedFromStats2(Movies pMovie, String pOrigin) {
        if (CPLibrary.screenUp.equals("SHBA") && ((shoppingFragment)bonusMoviesFragment).changesPending()) {
            ((shoppingFragment)bonusMoviesFragment).confirmDiscard("ST");
        } else {
            resetNavigationButtons("SH");
            // The previous screen must be captured before screenUp is overwritten.
            prevScreen = CPLibrary.screenUp;
            CPLibrary.screenUp = "SHPC";
            prePlayFragment = new PlayActsFragment();
            userData.saveData();
            Bundle bundle = new Bundle();                   // CONSTRUCT BUNDLE TO PASS TO FRAGMENT
            bundle.putString("userName", userName);         // PUSH CURRENT USERNAME
            bundle.putSerializable("avatarparts", avatarParts); // LOAD AVATAR ARRAY FROM USER DATA STORE
            // These arguments tell PlayActsFragment that a movie was picked directly and no bonus
            // round is active.
            bundle.putBoolean("wasMoviePicked", true);      // PARAMETERS TO CONTROL THE PLAYACTSFRAGMENT
            bundle.putBoolean("hasPlayedBonus", false);
            bundle.putInt("activeBonus", 0);
            bundle.putString("bonusMovie", "");
            bundle.putSerializable("selectedMovie", pMovie);
            prePlayFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
            findViewById(R.id.prePlayFragment).setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.prePlayFragment, prePlayFragment);
            fragmentTransaction.commit();
            // Records where closing should return: "ST" when the pick came from stats, otherwise
            // the shopping screen.
            CPLibrary.prevScreen = pOrigin.equals("ST") ? "ST" : "SHPC";
        }
    }

    /**
     * Closes the play screen with its exit animation.
     */
    public void closeActsScreen(View v) {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // REMOVE THE ACTIVE FRAGMENT FIRST, THEN HIDE ITS CONTAINER AFTER THE ANIMATION
        fragmentTransaction.setCustomAnimations(R.animator.in_from_right2, R.animator.out_to_left2);
        fragmentTransaction.remove(prePlayFragment);
        fragmentTransaction.commit();
        // The container is hidden and cleared 500 ms later so the exit animation can finish.
        // Clearing it at once would cut the animation off.
        h.postDelayed(new Runnable() {
            public void run() {
                RelativeLayout pScreens = (RelativeLayout) findViewById(R.id.prePlayFragment);
                pScreens.setVisibility(View.INVISIBLE);
                pScreens.removeAllViews();
            }
        }, 500);
    }

    /**
     * resourceCount is the number of downloads queued for the current game. It is reset together
     * with resourceProgress in parseMultiPlayerQuestions.
     */
    int resourceCount = 0;
    int resourceProgress = 0;

    /**
     * Created with the activity, so the delayed close in closeActsScreen runs on the thread that
     * built the activity.
     */
    final Handler h = new Handler();
    boolean isStatsScreenUp = false;

}
