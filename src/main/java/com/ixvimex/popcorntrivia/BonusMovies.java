/*
 * Shows the bonus awards in a grid, lets the player unlock some of them through outside actions,
 * and collects unlocked ones as an avatar part or popcorn. onResume rebuilds the grid from
 * userData.bonusStatus: a missing key means not unlocked, "0" means unlocked and waiting to be
 * collected, and "1" means collected. Most unlock paths (rating, sharing via the host activity,
 * following, opening a web page) set a status to "0" and end in unlockSharefinal, which saves
 * locally, posts to the server and redraws the grid. collectAward sets "1", grants the reward,
 * syncs, and shows a dialog whose OK button redraws the grid again. CPLibrary.screenUp is
 * rewritten as the popup and follow panel open and close.
 */
package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

// Shows all the bonuses and handles unlocking and collecting them.
public class BonusMovies extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys for the two strings that newInstance stores and onCreate reads back into mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Player record whose bonusStatus, popcorn and ownedBodyParts are read and changed here.
     * onResume replaces it on every resume, so the methods below act on the copy loaded for
     * CPLibrary.getUserId().
     */
    UserData userData;
    ArrayList<Movies> movies = new ArrayList<>();
    /**
     * Catalogue searched by getAwardedBodyPart. If the arguments carry no "avatarParts", it stays
     * empty, so every collected bonus pays popcorn instead of a part.
     */
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();

    private String mParam1;
    private String mParam2;
    String userName;
    /**
     * Movie and view kept from the last share request started from the popup.
     */
    Movies _csMovie;
    View _csView;
    View view;
    /**
     * Player for the collect sound. A new one is created on each play and released when playback
     * completes.
     */
    MediaPlayer mPlayer;
    CallbackManager callbackManager;
    /**
     * When true, playBonusCollectedSound plays nothing. The value comes from the sound preference
     * in onCreateView.
     */
    boolean appMuted = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BonusMovies.
     */
    public static BonusMovies newInstance(String param1, String param2) {
        // Only param1 and param2 go into the Bundle. onCreateView also expects "userName" and
        // "avatarParts" there, so a caller must add those to the same arguments.
        BonusMovies fragment = new BonusMovies();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BonusMovies() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bonus popup starts hidden further down. The badge counter and grid are filled in
        // onResume, which runs after this method.
        view = inflater.inflate(R.layout.bonus_movies, container, false);
        appMuted = CPLibrary.getGameSoundsPreference();
        movies = Movies.getMoviesLocal();
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            // The record is loaded by the userName argument here, but onResume loads it again by
            // CPLibrary.getUserId().
            userData=UserData.getUserData(userName);
            avatarParts =(ArrayList<AvatarPart>) getArguments().getSerializable("avatarParts");
        }

        view.findViewById(R.id.ll_BonusPopup).setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets the grid and badge reflect status changes made elsewhere,
        // including the onResume calls made from this class after unlocking or collecting.
        userData=UserData.getUserData(CPLibrary.getUserId());

        List<AwardsAdapter.Bonus> bonusList = new ArrayList<>();
        // Builds one Bonus for each id 0 to 24 except 14, which the jump to 15 skips, so the grid
        // holds 24 entries. An id with no status key gets "NA".
        for (int x = 0; x <= 24; x++) {
            if (x==14) x=15;
            String theStatus = "NA";
            if (userData.bonusStatus.containsKey(Integer.toString(x)))
                theStatus = userData.bonusStatus.get(Integer.toString(x));
            AwardsAdapter.Bonus _Bonus = new AwardsAdapter.Bonus(x, theStatus);
            bonusList.add(_Bonus);
        }

        // Grid order comes from each Bonus's order field, not its id. The subtraction gives
        // ascending order.
        Collections.sort(bonusList, new Comparator<AwardsAdapter.Bonus>() {
            @Override
            public int compare(AwardsAdapter.Bonus lhs, AwardsAdapter.Bonus rhs) {
                return lhs.order-rhs.order;
            }
        });

        // The badge counts statuses equal to "0", meaning unlocked but not yet collected. For
        // example, statuses {"0":"1","2":"0","13":"0"} show 2.
        int countPendingBonus=0;
        for (String s: userData.bonusStatus.values()) {
            if (s.equals("0")) countPendingBonus++;
        }
        // The badge is a view of the host activity, so this step needs the fragment to be
        // attached.
        if (countPendingBonus>0) {
            ((TextView)getActivity().findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
            getActivity().findViewById(R.id.tv_BonusReady).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.tv_BonusReady).setVisibility(View.GONE);
        }

        GridView theGridView = (GridView) view.findViewById(R.id.gv_bonusGridView);
        AwardsAdapter bonusAdapter = new AwardsAdapter(getActivity(), bonusList);
        theGridView.setAdapter(bonusAdapter);
        view.findViewById(R.id.bonusLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.rl_bonusScreen).setVisibility(View.VISIBLE);

    }

    /**
     * Opens the popup for a bonus that is not yet collected. Only the ids in immediateUnlock get
     * an active Unlock button, which sends the tap to the matching unlock method.
     */
    public void showAwardPopup(final AwardsAdapter.Bonus pBonus, final View pView)
    {
        CPLibrary.screenUp="GISP";
        String desc="";
        desc=pBonus.description;
        view.findViewById(R.id.ll_BonusPopup).setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.iv_BonusPopup_rank)).setImageResource(pBonus.getImage());
        ((TextView) view.findViewById(R.id.tv_BonusPopup_Title)).setText(pBonus.title);
        ((TextView) view.findViewById(R.id.tv_BonusPopupDescription)).setText(desc);
        DisplayMetrics displayMetrics = CPLibrary.contxt.getResources().getDisplayMetrics();
        // Jumps the panel to the bottom of the screen with no delay, then slides it up to y=0 over
        // 750 ms.
        view.findViewById(R.id.ll_BonusPopup).animate().y(displayMetrics.heightPixels).setDuration(0).start();
        view.findViewById(R.id.ll_BonusPopup).animate().y(0).setDuration(750).start();
        List<Integer> immediateUnlock= Arrays.asList(0, 1, 2, 3, 13,22);
        // For all other ids the label is cleared and hidden, so a listener left over from an
        // earlier popup cannot be tapped.
        if (!immediateUnlock.contains(pBonus.id)) {
            ((TextView) view.findViewById(R.id.tv_BonusPopup_Unlock)).setText("");
            view.findViewById(R.id.tv_BonusPopup_Unlock).setVisibility(View.INVISIBLE);
        }
        else
        {	((TextView) view.findViewById(R.id.tv_BonusPopup_Unlock)).setText("   Unlock Now!   ");
            view.findViewById(R.id.tv_BonusPopup_Unlock).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_BonusPopup_Unlock).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pBonus.id == 0) unlockRateApp(pView, pBonus.movie);
                    if (pBonus.id == 1) unlockShareFacebook(pView, pBonus.movie);
                    if (pBonus.id == 2) unlockShareTwitter(pView, pBonus.movie);
                    if (pBonus.id == 3) unlockShareInstagram(pView, pBonus.movie);
                    if (pBonus.id == 13) unlockFollow();
                    if (pBonus.id == 22) unlockFilmAndFork();
                }
            });
        }
    }

    /**
     * Same slide-up popup, but it shows the completed description and the "on" image, and never
     * shows the Unlock button.
     */
    public void showAwardPopupCompleted(final AwardsAdapter.Bonus pBonus, final View pView)
    {
        CPLibrary.screenUp="GISP";
        String desc="";
        desc=pBonus.descriptionCompleted;
        view.findViewById(R.id.ll_BonusPopup).setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.iv_BonusPopup_rank)).setImageResource(pBonus.getImageOn());
        ((TextView) view.findViewById(R.id.tv_BonusPopup_Title)).setText(pBonus.title);
        ((TextView) view.findViewById(R.id.tv_BonusPopupDescription)).setText(desc);
        DisplayMetrics displayMetrics = CPLibrary.contxt.getResources().getDisplayMetrics();
        view.findViewById(R.id.ll_BonusPopup).animate().y(displayMetrics.heightPixels).setDuration(0).start();
        view.findViewById(R.id.ll_BonusPopup).animate().y(0).setDuration(750).start();
        ((TextView) view.findViewById(R.id.tv_BonusPopup_Unlock)).setText("");
        view.findViewById(R.id.tv_BonusPopup_Unlock).setVisibility(View.INVISIBLE);
    }

    protected void closeAwardPopup()
    {
        // closeFollow sets screenUp to "GISP" and hides the follow panel. Calling it first means
        // the "GI" written next is the final value.
        closeFollow();
        CPLibrary.screenUp = "GI";
        view.findViewById(R.id.ll_BonusPopup).setVisibility(View.GONE);

    }

    /**
     * Opens the store page through the market scheme. If no activity handles that scheme, it falls
     * back to the web page. It then clears the Unlock listener, marks bonus "0" unlocked and
     * syncs.
     */
    private void unlockRateApp(View pView, Movies pMovie)
    {
        Uri uri = Uri.parse("market://details?id=com.ixvimex.popcorntrivia");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // This fallback start is not wrapped in a try, so an ActivityNotFoundException here
            // reaches the caller.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixvimex.popcorntrivia")));
        }
        view.findViewById(R.id.tv_BonusPopup_Unlock).setOnClickListener(null);
        userData.bonusStatus.put("0", "0");
        unlockSharefinal();
    }

    private void unlockShareFacebook(View pView, Movies pMovie)
    {
        // The host is chosen by its simple class name. Any host not named MainActivity is cast to
        // MultiPlayer.
        if (this.getActivity().getClass().getSimpleName().equals("MainActivity"))
        {
            ((MainActivity) this.getActivity()).unlockShareFacebook(null);
        }
        else
        {
            ((MultiPlayer) this.getActivity()).unlockShareFacebook(null);
        }
        // The share result arrives later, through unlockShareFacebookPost, so the movie and view
        // are kept in fields.
        _csMovie=pMovie;
        _csView=pView;
    }

    /**
     * Second half of the share flow: marks bonus "1" as unlocked and syncs. It assumes userData
     * and view are still set.
     */
    public void unlockShareFacebookPost() {
        userData.bonusStatus.put("1", "0");
        unlockSharefinal();
    }

    private void unlockShareTwitter(View pView, Movies pMovie)
    {
        // Dispatch to the host works the same way as in unlockShareFacebook, using the host's
        // share action.
        if (this.getActivity().getClass().getSimpleName().equals("MainActivity"))
        {
            ((MainActivity) this.getActivity()).actionShareTwitter(null);
        }
        else
        {
            ((MultiPlayer) this.getActivity()).actionShareTwitter(null);
        }
        _csMovie=pMovie;
        _csView=pView;
    }

    /**
     * Marks bonus "2" as unlocked, then saves, syncs and redraws.
     */
    public void unlockShareTwitterPost() {
        userData.bonusStatus.put("2", "0");
        unlockSharefinal();
    }

    /**
     * Same host dispatch as the other share methods. The result is handled by
     * unlockShareInstagramPost.
     */
    private void unlockShareInstagram(View pView, Movies pMovie)
    {

        if (this.getActivity().getClass().getSimpleName().equals("MainActivity"))
        {
            ((MainActivity) this.getActivity()).actionShareInstagram(null);
        }
        else
        {
            ((MultiPlayer) this.getActivity()).actionShareInstagram(null);
        }
        _csMovie=pMovie;
        _csView=pView;
    }

    /**
     * Marks bonus "3" as unlocked, then saves, syncs and redraws.
     */
    public void unlockShareInstagramPost() {
        userData.bonusStatus.put("3", "0");
        unlockSharefinal();
    }

    /**
     * Shared ending of the unlock paths: saves userData locally, then posts the sync map with the
     * "mybodyparts" entry removed.
     */
    public void unlockSharefinal() {
        userData.saveData();
        HashMap<String, String> params = userData.saveSyncDataV2("GI");
        params.remove("mybodyparts");
        CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall(
                "https://api.studio-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String resultStatus = resultJSON.getString("status");
                    // On "success" nothing happens. On "fail" the server's error text is shown in
                    // a dialog that cannot be cancelled. A reply that is not valid JSON is only
                    // printed.
                    if (resultStatus.equals("success")) {

                    } else if (resultStatus.equals("fail")) {
                        String msg = resultJSON.getString("error");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
                        alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false).setNegativeButton("OK... :(", null);
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        CPLibrary.goThroughCentralExecutor(saveUserData, params);
        // The popup is hidden and the grid rebuilt right away, without waiting for the post to
        // finish.
        view.findViewById(R.id.ll_BonusPopup).setVisibility(View.INVISIBLE);
        onResume();

    }

    /**
     * Shows the follow panel and sets screenUp to "GIFO". Cancel only closes the panel. The unlock
     * is recorded by unlockFollowingPost.
     */
    public void unlockFollow() {
        view.findViewById(R.id.ll_Bonus_Follow).setVisibility(View.VISIBLE);
        CPLibrary.screenUp="GIFO";
        view.findViewById(R.id.tv_Bonus_Follow_Cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFollow();
            }
        });
    }

    /**
     * Marks bonus "13" as unlocked and clears the Cancel listener before syncing. closeFollow runs
     * after unlockSharefinal, which has already hidden the bonus popup.
     */
    public void unlockFollowingPost() {
        userData.bonusStatus.put("13","0");
        view.findViewById(R.id.tv_Bonus_Follow_Cancel).setOnClickListener(null);
        unlockSharefinal();
        closeFollow();
    }

    /**
     * Starts the browser on the page and marks bonus "22" as unlocked at once. Nothing confirms
     * that the page was visited.
     */
    public void unlockFilmAndFork() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner-site.example")));
        userData.bonusStatus.put("22","0");
        unlockSharefinal();
    }

    /**
     * Hides the follow panel, removes its Cancel listener and returns screenUp to the popup value
     * "GISP".
     */
    public void closeFollow() {
        CPLibrary.screenUp="GISP";
        view.findViewById(R.id.ll_Bonus_Follow).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.tv_Bonus_Follow_Cancel).setOnClickListener(null);
    }

    /**
     * Marks the bonus "1" (collected), then grants a random unowned part for the ids that map to a
     * category. If there is no such id or no part is left, it pays popcorn instead. It syncs the
     * full map, saves locally and shows the result.
     */
    public void collectAward(AwardsAdapter.Bonus pBonus) {
        playBonusCollectedSound();
        userData.bonusStatus.put(Integer.toString(pBonus.id), "1");
        int popcorns = 0;
        String[] awarded = getAwardedBodyPart(pBonus.id);
        // Default payout when no part is granted. It remains for ids without an entry in the table
        // below, for example id 4 with every Left Arm part owned gives 5000.
        if (awarded == null) {
            popcorns = 5000;
        }
        if (awarded == null) {
            // Per-id amounts replace the default. For example, collecting id 11 adds 2000 to
            // userData.popcorn.
            if (pBonus.id==6) popcorns=500;
            if (pBonus.id==7) popcorns=1000;
            if (pBonus.id==8) popcorns=1000;
            if (pBonus.id==9) popcorns=500;
            if (pBonus.id==10) popcorns=5000;
            if (pBonus.id==11) popcorns=2000;
            if (pBonus.id==12) popcorns=1000;
            if (pBonus.id==15) popcorns=2000;
            if (pBonus.id==16) popcorns=500;
            if (pBonus.id==17) popcorns=1000;
            if (pBonus.id==18) popcorns=1000;
            if (pBonus.id==19) popcorns=500;
            if (pBonus.id==20) popcorns=2000;
            if (pBonus.id==21) popcorns=1000;
            if (pBonus.id==23) popcorns=5000;
            if (pBonus.id==24) popcorns=2500;
            userData.popcorn += popcorns;
        } else {
            // awarded[1] holds the part id as text, so it is parsed back to int.
            userData.ownedBodyParts.add(Integer.parseInt(awarded[1]));
        }
        // Unlike unlockSharefinal, this posts the map without removing "mybodyparts". The local
        // save runs after the post is queued.
        HashMap<String, String> params = userData.saveSyncDataV2("GI");
        CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall(
                "https://api.studio-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
            @Override
            public void onFinished(String result) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String resultStatus = resultJSON.getString("status");
                    if (resultStatus.equals("success")) {

                    } else if (resultStatus.equals("fail")) {
                        String msg = resultJSON.getString("error");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
                        alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false).setNegativeButton("OK... :(", null);
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        CPLibrary.goThroughCentralExecutor(saveUserData, params);
        userData.saveData();
        showMessageAward(awarded, popcorns);
    }

    /**
     * Maps the bonus id to an avatar category, gathers the matching parts the player does not own
     * that cost 5000 or less and are not ids 106, 107, 1 or 116, and picks one at random. It
     * returns {category, id as text}, or null if none qualify.
     */
    private String[] getAwardedBodyPart(int pAward) {
        ArrayList<AvatarPart> available = new ArrayList<>();
        String theCategory = "";
        if (pAward == 0) {
            theCategory = "Hat";
        } else if (pAward == 1) {
            theCategory = "Eyes";
        } else if (pAward == 2) {
            theCategory = "Mouth";
        } else if (pAward == 3) {
            theCategory = "Body";
        } else if (pAward == 4) {
            theCategory = "Left Arm";
        } else if (pAward == 5) {
            theCategory = "Right Arm";
        } else if (pAward == 13) {
            theCategory = "Backdrop";
        } else if (pAward == 22) {
            theCategory = "Weapon";
        }
        // Each part is tested against the category filter, then separately against the backdrop
        // rule below.
        for (int ct=0; ct<avatarParts.size(); ct++) {
            if (avatarParts.get(ct).category.equals(theCategory) && !userData.ownedBodyParts.contains(avatarParts.get(ct).id)
                    &&  avatarParts.get(ct).price<=5000
                    &&  avatarParts.get(ct).id!=106
                    && avatarParts.get(ct).id!=107
                    &&  avatarParts.get(ct).id!=1
                    &&  avatarParts.get(ct).id!=116)
                available.add(avatarParts.get(ct));
            // part 26 is also offered for the backdrop award while it is not owned
            boolean isBackdrop=(pAward==13);
            // The backdrop rule skips the price and exclusion tests. If part 26 also passed the
            // filter above, it is listed twice and twice as likely to be picked.
            isBackdrop&=!userData.ownedBodyParts.contains(26);isBackdrop&=(avatarParts.get(ct).id==26);
            if (isBackdrop)
                available.add(avatarParts.get(ct));
        }
        String[] partInfo;
        if (available.size()>0) {
            // nextFloat is below 1, so the index stays within bounds. For example, with 3 parts
            // and 0.7 the index is (int)2.1 = 2.
            int which = (int) (new Random().nextFloat() * available.size());
            partInfo = new String[]{available.get(which).category, Integer.toString(available.get(which).id)};
        } else {
            partInfo = null;
        }
        return partInfo;
    }

    /**
     * Builds the result dialog. For a part, it names the category and attaches the thumbnail from
     * bodyparts/thumb_<fileName> under the app's files dir, if that file exists. Otherwise it
     * reports the popcorn amount.
     */
    private void showMessageAward(String[] pAwarded, int pPopcorn) {
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        String msg = "";
        if (pAwarded != null) {
            msg="Congratulations!! You've unlocked a new "+pAwarded[0]+" for your avatar!\n"+" Please visit the store tab to check it out and equip it.";
            String fileName=getActivity().getFilesDir()+"/bodyparts/thumb_"+AvatarPart.getPartPlacementFromId(Integer.parseInt(pAwarded[1]),avatarParts).fileName;
            if (new File(fileName).exists())
                image.setImageBitmap(BitmapFactory.decodeFile(fileName));
        } else {
            msg="Congratulations!! You have been awarded "+pPopcorn+" popcorn.";
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
        // The image view is attached only when a part was granted. OK calls onResume so the
        // collected bonus and the badge update.
        alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false).setView(pAwarded==null?null:image).setPositiveButton("OK",new DialogInterface.OnClickListener() {@Override
        public void onClick(DialogInterface dialog, int id) { BonusMovies.this.onResume(); }});
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void playBonusCollectedSound() {
        // Plays only when appMuted is false. The completion listener stops and releases this
        // player instance.
        if (!appMuted) {
            mPlayer = MediaPlayer.create(CPLibrary.contxt, R.raw.bonus_unlock);
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
        }
    }

    protected void inviteFriend() {
        messageDialog("PopcornTrivia", "", getActivity());
    }

    /**
     * Inflates the invite layout into a dialog that cannot be cancelled. Its Cancel button just
     * closes it. Each invite button dismisses the dialog before acting.
     */
    public void messageDialog(String title, String message, Context activity) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_invite_friend, null);
        AlertDialog.Builder myDialog = new AlertDialog.Builder(getActivity());
        myDialog.setView(content);
        myDialog.setTitle(title);
        myDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        myDialog.setCancelable(false);

        final AlertDialog theDialog = myDialog.create();

        Button inv_Facebook = (Button) content.findViewById(R.id.bt_InviteFriend_facebook);
        inv_Facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                theDialog.dismiss();
                String appLinkUrl, previewImageUrl;
                // The invite link carries userData.uidV2 so that the invite can be tied to this
                // player.
                appLinkUrl = "http://quiz-app.example/invite/?i=" + userData.uidV2;
                previewImageUrl = "https://www.quiz-app.example/images/Facebook_Share_Photo.jpg";
                // If the invite dialog cannot be shown, nothing happens and the bonus is not
                // touched.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl)
                            .build();
                    AppInviteDialog.show(getActivity(), content);
                    // inviting a friend marks bonus "1" as ready to collect
                    unlockBonusMovie();
                }
            }
        });

        Button invSMS = (Button) content.findViewById(R.id.bt_InviteFriend_sms);
        invSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                theDialog.dismiss();
                // Targets the SMS app through the mms-sms type. If no app resolves the intent, the
                // player gets a message instead of a crash.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("sms_body", "I challenge you to beat me!! http://quiz-app.example/invite/?i=" + userData.uidV2);
                sendIntent.setType("vnd.android-dir/mms-sms");
                PackageManager packageManager = getActivity().getPackageManager();
                if (sendIntent.resolveActivity(packageManager) != null)
                    startActivity(sendIntent);
                else
                    showMessage("PopcornTrivia", "Sorry but we could not find an App to send SMS messages.");
            }
        });

        theDialog.show();
    }

    /**
     * Sets "1" to "0" and saves only when the key is missing, so a bonus already pending or
     * collected is not reset. Unlike the other unlock paths, it does not post to the server or
     * redraw the grid.
     */
    private void unlockBonusMovie() {
        if (!userData.bonusStatus.containsKey("1")) {
            userData.bonusStatus.put("1", "0");
            userData.saveData();
        }
    }

    /**
     * Shows a simple dialog that cannot be cancelled. Its OK button only closes it.
     */
    protected void showMessage(String pTitle, String pMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(pTitle).setMessage(pMsg).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {@Override
        public void onClick(DialogInterface dialog, int id) {
            // Nothing.
        }});
        final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases the inflated layout. Methods that use view must run between onCreateView and
        // this call.
        view = null;
    }

}
