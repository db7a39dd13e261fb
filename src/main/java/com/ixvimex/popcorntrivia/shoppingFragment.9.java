package com.ixvimex.popcorntrivia;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class shoppingFragment extends Fragment {

    View view;
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();
    Boolean isPortrait = true;
    int   currentlyPlayingVideoId = -1;
    boolean avatarDetailsVisible = false;
    VideoView ranksAvatarVideo          = null;
    /**
     * This is in milliseconds and is compared against System.currentTimeMillis().
     */
    long endTime            = 0;
    boolean timerRunning    = false;
    /**
     * The Handler binds to the looper of the thread that creates the fragment, so posted ticks run
     * there.
     */
    Handler h               = new Handler();



    private void showStats(JSONObject pItem, int[] pAvatarParts, JSONObject stats){
        RelativeLayout ll_Ranks_ShowAvatar = (RelativeLayout) view.findViewById(R.id.ll_Ranks_ShowAvatar);
        // Being clickable, the panel takes taps rather than letting them reach views beneath it.
        ll_Ranks_ShowAvatar.setClickable(true);

        avatarDetailsVisible = false;
        // Draw the avatar once the panel has been laid out, so the views have their sizes
        ll_Ranks_ShowAvatar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout listener can fire more than once before it is removed. The
                        // flag, reset before the listener is added, keeps the avatar to one draw
                        // per showStats call.
                        if(avatarDetailsVisible){
                            return;
                        }
                        avatarDetailsVisible = true;
                        displayAvatar(pAvatarParts, (FrameLayout) view.findViewById(R.id.fl_Ranks_SA_Avatar), 0);
                        ll_Ranks_ShowAvatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                });
        ll_Ranks_ShowAvatar.setVisibility(View.VISIBLE);
        //Set text labels
        try {
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_AvatarName)).setText(stats.getString("name"));
            // NumberFormat uses the default locale's grouping, so 12345 shows as "12,345" in an
            // English locale.
            String inBlue = NumberFormat.getInstance().format(stats.getInt("points"));
            String string = "Total :              " + inBlue;
            SpannableString spanText = new SpannableString(string);
            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            // The colour span covers only the number. The label text before it has no digits, so
            // indexOf lands on the formatted value.
            spanText.setSpan(fcs, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_TotalPoints)).setText(spanText);
            inBlue = NumberFormat.getInstance().format(stats.getInt("sp_points"));
            string = "Single Player: " + inBlue;
            SpannableString spanText1 = new SpannableString(string);
            ForegroundColorSpan fcs1 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText1.setSpan(fcs1, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_SinglePoints)).setText(spanText1);
            inBlue = NumberFormat.getInstance().format(stats.getInt("mp_points"));
            string = "Multiplayer:    " + inBlue;
            SpannableString spanText2 = new SpannableString(string);
            ForegroundColorSpan fcs2 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText2.setSpan(fcs2, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiPoints)).setText(spanText2);
            inBlue = NumberFormat.getInstance().format(stats.getInt("mp_wins"));
            string = "Wins:     " + inBlue;
            SpannableString spanText3 = new SpannableString(string);
            ForegroundColorSpan fcs3 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText3.setSpan(fcs3, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiWins)).setText(spanText3);
            inBlue = NumberFormat.getInstance().format(stats.getInt("mp_draws"));
            string = "Draws:   " + inBlue;
            SpannableString spanText4 = new SpannableString(string);
            ForegroundColorSpan fcs4 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText4.setSpan(fcs4, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiDraws)).setText(spanText4);
            // Losses are not stored; they are derived. For example, 20 games minus 12 wins minus 3
            // draws gives 5.
            inBlue = NumberFormat.getInstance().format(stats.getInt("mp_games")-stats.getInt("mp_wins")-stats.getInt("mp_draws"));
            string = "Losses: " + inBlue;
            SpannableString spanText5 = new SpannableString(string);
            ForegroundColorSpan fcs5 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText5.setSpan(fcs5, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiLoss)).setText(spanText5);
        }catch(JSONException e){e.printStackTrace();}

    }


    /**
     * pActuales holds eight part ids in slot order: background, body, eyes, face, hat, left,
     * right, weapons. Zero marks an empty slot. Only which==0 picks view ids.
     */
    private void displayAvatar(int[] pActuales, FrameLayout pContainer, int which){
        int[] imageViews = new int[8];
        if(which==0){
            imageViews = new int[]{
                    R.id.iv_Ranks_SA_bkg,
                    R.id.iv_Ranks_SA_body,
                    R.id.iv_Ranks_SA_eyes,
                    R.id.iv_Ranks_SA_face,
                    R.id.iv_Ranks_SA_hat,
                    R.id.iv_Ranks_SA_left,
                    R.id.iv_Ranks_SA_right,
                    R.id.iv_Ranks_SA_weapons
            };
        }
        try {
            AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pActuales[6], avatarParts);
            // An empty right-arm slot counts as restriction "1". A gun is drawn only when slot 7
            // is filled and the arm's restriction is "0".
            String canHavegun = (pActuales[6] == 0) ? "1" : rightArm.restriction;
            boolean withGun = (pActuales[7] != 0 && canHavegun.equals("0")) ? true : false;
            File pDisplayArm;
            if(withGun){
                // The gun variant shares the arm's file name with "_right_" swapped for "_gun_",
                // for example arm_right_2.png becomes arm_gun_2.png.
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir()+"/bodyparts/"+rightArm.fileName.replace("_right_","_gun_"));
            }else{
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir()+"/bodyparts/"+rightArm.fileName);
            }
            for(int ct=0; ct<8; ct++){
                ImageView theImageView = (ImageView) pContainer.findViewById(imageViews[ct]);
                if(pActuales[ct] != 0){
                    File theImageFile = new File(CPLibrary.contxt.getFilesDir()+"/bodyparts/"+ AvatarPart.getPartPlacementFromId(pActuales[ct],avatarParts).fileName);
                    if(ct==6){
                        theImageFile = pDisplayArm;
                    }
                    if(ct==7){
                        // Part offsets are stored for a 900-pixel-wide image, so they are divided
                        // by the scale to the real view width. For a 450 px view the ratio is 2
                        // and an offsetx of 100 becomes a 50 px shift. This needs the laid-out
                        // width, which is why the draw waits for layout. The weapon offset comes
                        // from the right arm part, not the weapon part.
                        float ratio = 900.0f/theImageView.getWidth();
                        float offsetX = rightArm.offsetx/ratio;
                        float offsetY = rightArm.offsety/ratio;
                        theImageView.setTranslationX(offsetX);
                        theImageView.setTranslationY(offsetY);
                    }
                    if(theImageFile.exists()) {
                        Picasso.with(CPLibrary.contxt).load(theImageFile).into(theImageView);
                    }else{
                        assetNotFound(AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts), theImageView, null);
                    }
                    // The background slot's image is kept invisible; the looping video or the
                    // fallback path decides what shows there.
                    if(ct==0){
                        theImageView.setVisibility(View.INVISIBLE);
                    }else {
                        theImageView.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Empty slots are cleared so that a part drawn on an earlier call does not
                    // linger.
                    theImageView.setImageResource(0);
                    theImageView.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){
            Log.d("PT", "Line 4004");
            e.printStackTrace();
        }
        // This runs even when the loop above stopped on an exception.
        playSponsorAvatarVideo(pActuales[0]);
    }



    protected void playSponsorAvatarVideo(int bkg){
        try {
            if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                getActivity().findViewById(R.id.sv_video).setVisibility(View.INVISIBLE);
            }
            ranksAvatarVideo     = (VideoView) view.findViewById(R.id.sv_Ranks_Avatarvideo);
            Log.d("PT", "Before : "+ranksAvatarVideo.getWidth()+"/"+ranksAvatarVideo.getHeight()+"/"+ranksAvatarVideo.getLeft()+"/"+ranksAvatarVideo.getRight());
            ranksAvatarVideo.setVisibility(View.VISIBLE);
            boolean adjusted = false;
            if (!CPLibrary.isPortrait()) {
                if ((double)ranksAvatarVideo.getWidth() / (double)ranksAvatarVideo.getWidth() == 1.6) {
                    adjusted = true;
                }
            } else {
                if ((double)ranksAvatarVideo.getWidth() / (double)ranksAvatarVideo.getWidth() == 0.5625) {
                    adjusted = true;
                }
            }
            Log.d("PT", "OLCL" + Double.toString((double) ranksAvatarVideo.getWidth() / (double) ranksAvatarVideo.getWidth()) + "/" + 0.5625);
            RelativeLayout.LayoutParams layoutParams2= (RelativeLayout.LayoutParams) ranksAvatarVideo.getLayoutParams();
            if (!adjusted) {
                if (CPLibrary.isPortrait()) {
                    // This grows the view to a 1080:1920 shape and splits the overflow between top
                    // and bottom. For width 540 and height 800 the target is 960, so adjust is 80
                    // px on each side.
                    int adjust  = (int)(( (double)ranksAvatarVideo.getWidth() / (double)1080 * (double)1920) - (double)ranksAvatarVideo.getHeight()) / 2;
                    Log.d("PT", "OLCL adjusted by " + adjust + CPLibrary.isPortrait());
                    layoutParams2.setMargins(0,-adjust,0,-adjust);
                    ranksAvatarVideo.setLayoutParams(layoutParams2);
                    ranksAvatarVideo.setTop(adjust * -1);
                    ranksAvatarVideo.setBottom(ranksAvatarVideo.getBottom() + adjust);
                } else {
                    // In landscape the target width is height/1080*1728. A height of 1000 gives
                    // 1600, so a 1400 px wide view is widened by 100 px on each side.
                    int adjust  = (int)(( (double)ranksAvatarVideo.getHeight() / (double)1080 * (double)1728) - (double)ranksAvatarVideo.getWidth()) / 2;
                    Log.d("PT", "OLCL adjusted by " + adjust + CPLibrary.isPortrait() );
                    ranksAvatarVideo.setLeft(adjust * -1);
                    ranksAvatarVideo.setRight(ranksAvatarVideo.getRight() + adjust);
                }
                Log.d("PT", "Adjusted : "+ranksAvatarVideo.getHeight()+"/"+ranksAvatarVideo.getWidth()+"/"+ranksAvatarVideo.getLeft()+"/"+ranksAvatarVideo.getRight()+"/"+ranksAvatarVideo.getTop()+"/"+ranksAvatarVideo.getBottom());
            } else {
                Log.d("PT", "OLCL already adjusted");
            }
            FrameLayout theTempAvatar = (FrameLayout) view.findViewById(R.id.fl_Ranks_SA_Avatar);
            Log.d("PT", "Body : "+theTempAvatar.getHeight()+"/"+theTempAvatar.getWidth()+"/"+theTempAvatar.getLeft()+"/"+theTempAvatar.getRight()+"/"+theTempAvatar.getTop()+"/"+theTempAvatar.getBottom());
            DisplayMetrics displaymetrics = CPLibrary.contxt.getResources().getDisplayMetrics();
            if(CPLibrary.isPortrait()){
                if(((double)theTempAvatar.getWidth()/theTempAvatar.getHeight()) > 0.857) {
                    // Scaling both axes equally keeps the avatar's shape. A 900x900 container has
                    // ratio 1 > 0.857 and is scaled by about 1.167.
                    float scale = (float) ((theTempAvatar.getWidth()/0.857)/theTempAvatar.getHeight());
                    Log.d("PT", "ScaleRF: "+scale);
                    theTempAvatar.setScaleX(scale);
                    theTempAvatar.setScaleY(scale);
                }

                Log.d("PT", "BodyRF : "+theTempAvatar.getHeight()+"/"+theTempAvatar.getWidth()+"/"+theTempAvatar.getLeft()+"/"+theTempAvatar.getRight()+"/"+theTempAvatar.getTop()+"/"+theTempAvatar.getBottom());
                double divisor = 0.5625;
                // This equals widthPixels / 0.5625, the height a 9:16 frame of the screen width
                // would have. On 1080x1920 it is 1920, the coefficient is 0.41625/0.5625 = 0.74,
                // and the container's bottom is moved to 1420.
                int adjustedHeight = (int)( ((double)displaymetrics.widthPixels/displaymetrics.heightPixels) / (double) divisor * displaymetrics.heightPixels);
                double coefficient = 0.41625 / ((double)displaymetrics.widthPixels/displaymetrics.heightPixels);
                int adjustedAdjust = (int)(adjustedHeight * coefficient) - theTempAvatar.getBottom();
                Log.d("PT", "HeightRF : "+adjustedHeight+"/"+theTempAvatar.getBottom()+"/"+adjustedAdjust);
                theTempAvatar.setTranslationY(adjustedAdjust);
            }else {
                Log.d("PT", "BodyRF : "+theTempAvatar.getHeight()+"/"+theTempAvatar.getWidth()+"/"+theTempAvatar.getLeft()+"/"+theTempAvatar.getRight()+"/"+theTempAvatar.getTop()+"/"+theTempAvatar.getBottom());
                // The scale is set so width/height times scale gives 0.57. A 1200x1000 container
                // (ratio 1.2) is scaled to about 0.475.
                float scale = (float) (0.57f/((double)theTempAvatar.getWidth()/theTempAvatar.getHeight()));
                Log.d("PT", "ScaleRF : "+scale);
                theTempAvatar.setScaleX(scale);
                theTempAvatar.setScaleY(scale);
                double screenRatio = (double)displaymetrics.widthPixels/displaymetrics.heightPixels;
                Log.d("PT", "ScreenSF : H"+displaymetrics.heightPixels+"/W"+displaymetrics.widthPixels);
                Log.d("PT", "BodySF : H"+theTempAvatar.getHeight()+"/W"+theTempAvatar.getWidth()+"/L"+theTempAvatar.getLeft()+"/R"+theTempAvatar.getRight()+"/T"+theTempAvatar.getTop()+"/B"+theTempAvatar.getBottom());
                // This shifts the container so its bottom sits at 94% of its own height. Height
                // 1000 with bottom 1100 gives a shift of -160.
                int adjustedHeight = (int)(theTempAvatar.getHeight() * 0.94);
                int adjustedAdjust = adjustedHeight - theTempAvatar.getBottom();
                Log.d("PT", "HeightSF : H"+theTempAvatar.getHeight()+"/B"+theTempAvatar.getBottom()+"/Adj"+adjustedAdjust);
                theTempAvatar.setTranslationY(adjustedAdjust);
            }
            // bkgFile, videoFile and videoURI all name pops_bg_<bkg>.mp4. The lights file is
            // touched only on error.
            File bkgFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(bkg) + ".mp4");
            File videoFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_"  + Integer.toString(bkg) + ".mp4");
            File videoFileLights = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(bkg) + ".mp4");
            Uri videoURI = Uri.parse(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_"  + Integer.toString(bkg) + ".mp4");

            Log.v("PT", "AND HERE WE ARE SETTING FILE: "+bkgFile);
            if(bkgFile.exists() ) {
                Log.v("PT", "SETTING UP VIDEO....");
                ranksAvatarVideo.setVisibility(View.VISIBLE);

                ranksAvatarVideo.setVideoURI(videoURI);
                ranksAvatarVideo.addOnLayoutChangeListener(olcl);
                ranksAvatarVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The listener is cleared so that a later re-prepare does not run this
                        // block again.
                        ranksAvatarVideo.setOnPreparedListener(null);
                        mp.setLooping(true);
                        ranksAvatarVideo.start();
                        // The static background is hidden only once the video is actually playing.
                        view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.GONE);
                    }
                });
                ranksAvatarVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d("PT", "ERROR!");
                        view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
                        // Drop the broken video files
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        if (videoFileLights.exists()) {
                            videoFileLights.delete();
                        }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own.
                        return true;
                    }
                });
            }else{
                // Without the video file, the static background image is shown instead.
                Log.v("PT", "WTF? IT THINKS FILE DOESNT EXIST?????");
                ranksAvatarVideo.setVisibility(View.GONE);
                view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            Log.v("PT", "THIS VIODEO EXCEPTION");
            // Any failure while setting up the video falls back to the static background.
            view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            ranksAvatarVideo.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }



    /**
     * This only starts if no timer is running and endTime is still ahead. The runnable posts
     * itself again every 1000 ms until stopTimer.
     */
    private void startCountDownTimer() {
        if (!timerRunning & !(System.currentTimeMillis() >= endTime)) {
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScreen();
                    h.postDelayed(this, 1000);
                    timerRunning = true;
                }
            }, 1000);
        }
    }

    private void stopTimer(){
        timerRunning = false;
        if (h != null) {
            // Passing null removes every pending post on h, not only the timer's.
            h.removeCallbacksAndMessages(null);
        }
    }


    protected void showVoteHistory(boolean forceClose){
        Log.v("PT", "AS FAR AS I CAN TELL THIS SHOULD NEVER FIRE........");
    }



    /**
     * Any host other than MainActivity is cast to MultiPlayer, so the fragment must live in one of
     * those two.
     */
    private void resetThreadPoolExecutor(){
        if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
            CPLibrary.threadPoolExecutor = ((MainActivity) getActivity()).threadPoolExecutor;
        }else{
            CPLibrary.threadPoolExecutor = ((MultiPlayer) getActivity()).threadPoolExecutor;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if(CPLibrary.screenUp.equals("SHBA")){
            goAvatarScreen(null);
        }
        RelativeLayout ll_Ranks_ShowAvatar = (RelativeLayout) view.findViewById(R.id.ll_Ranks_ShowAvatar);
        // On resume an open stats panel is closed, its video is stopped and the part images are
        // cleared.
        if(ll_Ranks_ShowAvatar.getVisibility()==View.VISIBLE){
            if(ranksAvatarVideo!=null&ranksAvatarVideo.isPlaying()){ranksAvatarVideo.stopPlayback();}
            ll_Ranks_ShowAvatar.setVisibility(View.GONE);
            ImageView iv_Ranks_SA_bkg = (ImageView) view.findViewById(R.id.iv_Ranks_SA_bkg);
            ImageView iv_Ranks_SA_body = (ImageView) view.findViewById(R.id.iv_Ranks_SA_body);
            ImageView iv_Ranks_SA_eyes = (ImageView) view.findViewById(R.id.iv_Ranks_SA_eyes);
            ImageView iv_Ranks_SA_face = (ImageView) view.findViewById(R.id.iv_Ranks_SA_face);
            ImageView iv_Ranks_SA_hat = (ImageView) view.findViewById(R.id.iv_Ranks_SA_hat);
            ImageView iv_Ranks_SA_left = (ImageView) view.findViewById(R.id.iv_Ranks_SA_left);
            ImageView iv_Ranks_SA_right = (ImageView) view.findViewById(R.id.iv_Ranks_SA_right);
            ImageView iv_Ranks_SA_weapons = (ImageView) view.findViewById(R.id.iv_Ranks_SA_weapons);
            iv_Ranks_SA_bkg.setImageBitmap(null);
            iv_Ranks_SA_body.setImageBitmap(null);
            iv_Ranks_SA_eyes.setImageBitmap(null);
            iv_Ranks_SA_face.setImageBitmap(null);
            iv_Ranks_SA_hat.setImageBitmap(null);
            iv_Ranks_SA_left.setImageBitmap(null);
            iv_Ranks_SA_right.setImageBitmap(null);
            iv_Ranks_SA_weapons.setImageBitmap(null);
            ranksAvatarVideo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            currentlyPlayingVideoId = 0;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
