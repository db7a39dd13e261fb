package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ImageLoaderNew;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class shoppingFragment extends Fragment {

    /**
     * Parallel arrays with one entry per pack, indexed by current_popcorn, which the swipe methods
     * keep within 0 to 5. The price strings are built from mPrice.
     */
    private Double[] mPrice = {0.99,4.99,9.99,19.99,49.99,99.99};
    /**
     * These defaults are overwritten in setupBP by the stored "popcounts" list. Only the entries
     * that list covers are replaced.
     */
    private Integer[] mPopcorns = {10000,60000,13660000,28660000,756660000,2000000};
    private String[] mTitles = {"Popcorn Bucket","Popcorn Popper","Popcorn Machine","Popcorn Stand","Popcorn Truck","Popcorn Factory"};

    ImageLoaderNew imageDownloader;
    Context localContext;

    VideoView backgroundVideo;

    int[] sessionBP;
    UserData userData = null;
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();
    String screenUp = "MN";

    /**
     * The dialog cannot be dismissed by tapping outside or pressing Back, so the user must choose
     * Yes or No. "No" only closes it and leaves the screen as it is.
     */
    protected void confirmDiscard(final String whatNext){
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Are you sure you want to leave without equipping your item(s)?").setCancelable(false).setNegativeButton("No",null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int inId) {
                // The background video is stopped before any navigation, so it does not keep
                // playing behind the next screen.
                if (backgroundVideo != null){
                    backgroundVideo.stopPlayback();
                    backgroundVideo = null;
                }
                view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
                // Dispatch goes by the activity's simple class name, so any other activity gets no
                // navigation here. "MP" is handled only under MultiPlayer and "SP" only under
                // MainActivity. A whatNext with no branch just stops the video and stays.
                if (getActivity().getClass().getSimpleName().equals("MultiPlayer")) {
                    if (whatNext.equals("MP")) {
                        // screenUp is set to "SH" before navigating, which records the screen
                        // being left.
                        CPLibrary.screenUp = "SH";
                        ((MultiPlayer) getActivity()).goMainScreenLog(null);
                    } else if (whatNext.equals("ST")){
                        CPLibrary.screenUp = "SH";
                        ((MultiPlayer) getActivity()).pressedStatsButton(null);
                    } else if (whatNext.equals("RN")){
                        CPLibrary.screenUp = "SH";
                        ((MultiPlayer) getActivity()).pressedRankButton(null);
                    } else if (whatNext.equals("GI")){
                        CPLibrary.screenUp = "SH";
                        ((MultiPlayer) getActivity()).pressedBonusButton(null);
                    } else if (whatNext.equals("SH")){
                        // "SH" stays on this screen and only discards the unequipped selection.
                        cleanChanges();
                    }
                } else if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                    if (whatNext.equals("SP")) {
                        CPLibrary.screenUp = "SH";
                        ((MainActivity) getActivity()).goHomeScreenLog(null);
                    } else if (whatNext.equals("ST")){
                        CPLibrary.screenUp = "SH";
                        ((MainActivity) getActivity()).pressedStatsButton(null);
                    } else if (whatNext.equals("RN")){
                        CPLibrary.screenUp = "SH";
                        ((MainActivity) getActivity()).pressedRankButton(null);
                    } else if (whatNext.equals("GI")){
                        CPLibrary.screenUp = "SH";
                        ((MainActivity) getActivity()).pressedBonusButton(null);
                    } else if (whatNext.equals("SH")){
                        cleanChanges();
                    }
                }
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    private void cleanChanges(){

        view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        // One zero per avatar slot, matching the eight image views in displayAvatar.
        sessionBP = new int[] {0,0,0,0,0,0,0,0};
        if (userData != null){
                ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
        }
        CPLibrary.screenUp = "SH";
    }

    /**
     * pActuales holds one part id per slot in this order: bkg, body, eyes, face, hat, left, right,
     * weapons. A 0 means the slot is empty. Slot 0 also picks the background video file.
     */
    private void displayAvatar(int[] pActuales, FrameLayout pContainer){
        FrameLayout avatarContainer;
        avatarContainer = (FrameLayout) view.findViewById(R.id.fl_BA_AvatarBodyParts);
        avatarContainer.setVisibility(View.VISIBLE);
        avatarContainer.invalidate();
        DisplayMetrics displayMetrics = CPLibrary.contxt.getResources().getDisplayMetrics();
        // The height > 0 check keeps the divide from running before layout has given the view a
        // size. Example: width 872 and height 1000 gives scale (872 / 0.872) / 1000 = 1.0.
        if (isPortrait && (avatarContainer.getHeight() > 0)) {
            float widthRatio = (float) ((avatarContainer.getWidth() / 0.872) / avatarContainer.getHeight());
            avatarContainer.setScaleX(widthRatio);
            avatarContainer.setScaleY(widthRatio);

            double ratio = ((double) displayMetrics.widthPixels / (double) displayMetrics.heightPixels);
            // This moves the container so its bottom sits at 98% of its own height.
            int newPos = (int) (avatarContainer.getHeight() * 0.98) - avatarContainer.getBottom();
            avatarContainer.setTranslationY(newPos);
        } else if (!isPortrait){
            double targetSize = 0.57f;
            // Scales so the width-to-height ratio lands on 0.57. Example: a square container
            // (ratio 1.0) is scaled to 0.57.
            float widthRatio = (float) (targetSize / ((double) avatarContainer.getWidth() / avatarContainer.getHeight()));
            avatarContainer.setScaleX(widthRatio);
            avatarContainer.setScaleY(widthRatio);

            double ratio = ((double) displayMetrics.widthPixels / (double) displayMetrics.heightPixels);
            int newPos = (int) (avatarContainer.getHeight() * 0.94) - avatarContainer.getBottom();
            avatarContainer.setTranslationY(newPos);
        }

        int[] imageViews = new int[] {R.id.iv_buildavatar_bkg, R.id.iv_buildavatar_body,R.id.iv_buildavatar_eyes,R.id.iv_buildavatar_face,R.id.iv_buildavatar_hat,R.id.iv_buildavatar_left,R.id.iv_buildavatar_right,R.id.iv_buildavatar_weapons};
        try {
            AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pActuales[6],avatarParts);
            String canHavegun;
            // With no right arm, "1" forces withGun to false.
            if (pActuales[6] == 0){
                canHavegun = "1";
            } else {
                canHavegun = rightArm.restriction;
            }
            boolean withGun;
            // The gun arm is drawn only when a weapon is equipped and the arm's restriction is
            // "0". It is the same file name with "_right_" replaced by "_gun_".
            if ((pActuales[7] != 0) && (canHavegun.equals("0"))){
                withGun = true;
            } else {
                withGun = false;
            }
            File pDisplayArm;
            if (withGun){
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName.replace("_right_","_gun_"));
            } else {
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName);
            }
            for (int ct = 0;ct < 8;ct++) {
                ImageView theImageView = (ImageView) pContainer.findViewById(imageViews[ct]);
                if (pActuales[ct] != 0) {
                    theImageView.setVisibility(View.VISIBLE);
                    File theImageFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts).fileName);
                    if (ct == 6){
                        theImageFile = pDisplayArm;
                    }

                    if (ct == 7){
                        // Weapon offsets are given for a 900px wide image; scale them to the view
                        float ratio = 900.0f / theImageView.getWidth();
                        // Example: a 450px wide view gives ratio 2, so offsetx 100 becomes a 50px
                        // shift.
                        float offsetX = (float) rightArm.offsetx / ratio;
                        float offsetY = (float) rightArm.offsety / ratio;
                        theImageView.setTranslationX(offsetX);
                        theImageView.setTranslationY(offsetY);
                    }

                    if (theImageFile.exists()) {
                        SpinIt.picasso.with(CPLibrary.contxt).load(theImageFile).into(theImageView);
                    } else {
                        assetNotFound(AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts),theImageView,null);
                    }
                } else {
                    theImageView.setImageResource(0);
                    theImageView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception err){
            err.printStackTrace();
        }
        File backGroundFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pActuales[0]) + ".mp4");
        // If a local video exists for the backdrop id, it replaces the static background image.
        if ((backGroundFile.exists())){
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.VISIBLE);
            playAvatarVideo(pActuales[0]);

            pContainer.findViewById(R.id.iv_buildavatar_bkg).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
            pContainer.findViewById(R.id.iv_buildavatar_bkg).setVisibility(View.VISIBLE);
        }
    }

    int currentlyPlayingVideoId = -1;
    protected void playAvatarVideo(int pId){
        // Asking again for the id already playing does nothing, so redisplaying the avatar does
        // not restart the video. Starting from -1 means the first call with any other id loads.
        if (pId != currentlyPlayingVideoId) {

            backgroundVideo = (VideoView) view.findViewById(R.id.vv_buildavatar_background);
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.VISIBLE);

            Uri video = Uri.parse(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pId) + ".mp4");
            final String videoPath = CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pId) + ".mp4";
            final String videoPathLights = CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(pId) + ".mp4";

            backgroundVideo.setVideoURI(video);
            backgroundVideo.addOnLayoutChangeListener(olclSF);
            backgroundVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The listener clears itself, so later prepare events do not call start again.
                    backgroundVideo.setOnPreparedListener(null);
                    mp.setLooping(true);
                    backgroundVideo.start();
                }
            });

            backgroundVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("PT","ERROR!");
                    File videoFile = new File(videoPath);
                    if (videoFile.exists()){
                        videoFile.delete();
                    }
                    videoFile = new File(videoPathLights);
                    if (videoFile.exists()){
                        videoFile.delete();
                    }
                    view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
                    view.findViewById(R.id.iv_buildavatar_bkg).setVisibility(View.VISIBLE);
                    return true;
                }
            });

            currentlyPlayingVideoId = pId;
        }
    }

    /**
     * The web copy is shown at once, while the full image and thumbnail are downloaded into
     * bodyparts for next time.
     */
    protected void assetNotFound(AvatarPart thisPart,ImageView pTheView,String pWebFileName){
        try {
            SpinIt.picasso.with(localContext).load("https://api.trivia-assets.example/pops_bodyparts/"+pWebFileName).into(pTheView);
            //Download The File That Wasn't Found:
            imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/"+thisPart.fileName,localContext.getFilesDir() + "/bodyparts/" + thisPart.fileName);
            imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/thumb_"+thisPart.fileName,localContext.getFilesDir() + "/bodyparts/thumb_" + thisPart.fileName);
            //Check if it's a gun right arm, if it is... download that one too!
            if ((thisPart.category.equals("Right Arm")) && (thisPart.restriction.equals("0"))){
                // This mirrors the rule in displayAvatar, so a gun-capable right arm has its
                // "_gun_" image ready.
                imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/" + thisPart.fileName.replace("_right_","_gun_"),localContext.getFilesDir() + "/bodyparts/" + thisPart.fileName.replace("_right_","_gun_"));
            }
            //Check if it's a backdrop piece... download the video file as well!
            if (thisPart.category.equals("Backdrop")){
                // Phone and tablet videos come from different folders but are saved to the same
                // local name. displayAvatar finds them either way.
                if (isPortrait) {
                    imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/androidphone/pops_bg_" + Integer.toString(thisPart.id) + ".mp4", localContext.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(thisPart.id) + ".mp4");
                    imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/androidphone/pops_bg_lights_" + Integer.toString(thisPart.id) + ".mp4", localContext.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(thisPart.id) + ".mp4");
                } else {
                    imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/androidtablet/pops_bg_" + Integer.toString(thisPart.id) + ".mp4", localContext.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(thisPart.id) + ".mp4");
                    imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/androidtablet/pops_bg_lights_" + Integer.toString(thisPart.id) + ".mp4", localContext.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(thisPart.id) + ".mp4");
                }
            }

        } catch (Exception err){
            err.printStackTrace();
        }
    }

    int current_popcorn = 0;

    private void setupBP(){
        // Restarts the carousel at the first pack before its images are drawn.
        current_popcorn = 0;
        updatePopImages();

        String[] stringPopcorns = CPLibrary.getLocalData("popcounts");

        // "popcounts" may hold at most six numeric entries. A seventh index or a non-number throws
        // here.
        for (int x = 0;x < stringPopcorns.length; x++) {
            mPopcorns[x] = Integer.parseInt(stringPopcorns[x]);

        }

        ((TextView) view.findViewById(R.id.tv_Shopping_BP_CurrentPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
        gestureDetectorPopcorn = new GestureDetector(CPLibrary.contxt, new MyGestureDetectorPopcorn());
        RelativeLayout motiondetector = (RelativeLayout) view.findViewById(R.id.rl_Shopping_BP_Images);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only gestures the detector handles are consumed.
                return gestureDetectorPopcorn.onTouchEvent(event);
            }
        });

        // Amounts are always in US dollars but use the device locale's layout. In a US locale 0.99
        // shows as "$0.99".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        format.setMinimumFractionDigits(2);
        ((TextView) view.findViewById(R.id.tv_Shopping_BP_Price)).setText(format.format(mPrice[0]));
        ((TextView) view.findViewById(R.id.tv_Shopping_BP_Price)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("PT","SHOULD START PURCHASE ON ITEM: "+current_popcorn);
                purchaseOneProduct(null);
            }
        });

        ((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsBought)).setText(NumberFormat.getInstance().format(mPopcorns[0]));
        ((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsTitle)).setText(mTitles[0]);

    }

    private void swipePopcornsNext(){
        // The index moves before the animation, so updatePopImages sees the new pack.
        if (current_popcorn < 5) {
            current_popcorn++;

            LinearLayout images = (LinearLayout) view.findViewById(R.id.ll_Shopping_BP_Images);
            ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
            float width = pop_mid.getWidth();
            float position = (1 * width) * -1;
            // The strip slides one image width to the left. At the end, reversing with zero
            // duration snaps it back to 0, and updatePopImages redraws the images for the new
            // index, so the move looks continuous.
            ObjectAnimator animation = ObjectAnimator.ofFloat(images, "translationX", 0, position);
            animation.setDuration(300);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is removed first, so the reverse's own end does not run this
                    // again.
                    animation.removeListener(this);
                    animation.setDuration(0);
                    ((ValueAnimator) animation).reverse();

                    updatePopImages();
                }
            });
            animation.start();
        }
    }

    private void swipePopcornsPrev(){
        if (current_popcorn > 0) {
            current_popcorn--;
            LinearLayout images = (LinearLayout) view.findViewById(R.id.ll_Shopping_BP_Images);
            ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
            float width = pop_mid.getWidth();
            // Mirror of swipePopcornsNext: the strip slides one width to the right, then snaps
            // back and redraws.
            float position = 1 * width;
            ObjectAnimator animation = ObjectAnimator.ofFloat(images, "translationX", 0, position);
            animation.setDuration(300);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeListener(this);
                    animation.setDuration(0);
                    ((ObjectAnimator) animation).reverse();

                    updatePopImages();
                }
            });
            animation.start();
        }
    }


    View view;
    Boolean isPortrait = true;

    public GestureDetector gestureDetectorPopcorn;

}
