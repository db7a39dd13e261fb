/*
 * Animates a four-image reel like a slot machine. Each pass slides the images down one image
 * height. When a pass ends, its listener shifts which list entry each view shows, draws a new
 * entry or the bonus image into the top view, and lengthens the next pass. run starts the first
 * pass, and nextSpin either chains another pass or stops, reports the centre entry to the host
 * activity and arms a click on it. The indexes pos1 to pos4, currentPos and animTimeIndex carry
 * state between passes, and contxt must be set before run.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.internal.zzir;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpinIt implements Runnable {

    /**
     * views[0] to views[3] are the reel slots top to bottom, with views[0] entering from above;
     * views[4] is the strip that run hides and nextSpin may show again.
     */
    ImageView[] views = new ImageView[5];
    /**
     * Exponent fed to getDuration; each pass adds 0.12, and chaining stops once it reaches 4.7.
     */
    float animTimeIndex = 0;
    /**
     * Index of the entry last drawn into the top slot by a non-bonus pass; it is decremented and
     * wrapped each time.
     */
    int currentPos = 0;
    List<String> boxArts = new ArrayList<>();
    List<Integer> drawables = new ArrayList<Integer>();
    int onDensity = 320;
    /**
     * List index shown in views[0] to views[3] respectively; -9 marks the bonus image. The
     * defaults 0 to 3 fit lists of four or more entries.
     */
    int pos1 = 0;
    int pos2 = 1;
    int pos3 = 2;
    int pos4 = 3;
    /**
     * Cast to MainActivity when isMainWheel is true, otherwise to MultiPlayer, in nextSpin.
     */
    static Context contxt;
    static Picasso picasso;
    /**
     * Chooses box-art file paths and MainActivity, or drawable ids and MultiPlayer.
     */
    boolean isMainWheel = true;

    //Constructor
    public SpinIt(List<ImageView> pViews, float pTimeIndex, int pCurrentPos, List<String> pBoxArts, boolean pIsMainWheel) {
        // pViews needs at least five entries.
        views[0] = pViews.get(0);
        views[1] = pViews.get(1);
        views[2] = pViews.get(2);
        views[3] = pViews.get(3);
        views[4] = pViews.get(4);
        animTimeIndex = pTimeIndex;
        currentPos = pCurrentPos;
        boxArts = pBoxArts;
        isMainWheel = pIsMainWheel;

        // Short lists get repeating indexes so every slot stays in range; with two entries the
        // slots read 0, 1, 0, 1.
        if (pBoxArts.size() == 1) {
            pos1 = 0;
            pos2 = 0;
            pos3 = 0;
            pos4 = 0;
        }

        if (pBoxArts.size() == 2) {
            pos1 = 0;
            pos2 = 1;
            pos3 = 0;
            pos4 = 1;
        }

        if (pBoxArts.size() == 3) {
            pos1 = 0;
            pos2 = 1;
            pos3 = 2;
            pos4 = 0;
        }
    }

    /**
     * Same setup as the box-art constructor, but fills drawables, which only startSpinDrawables
     * reads.
     */
    public SpinIt(List<ImageView> pViews, float pTimeIndex, int pCurrentPos, boolean pIsMainWheel, List<Integer> pDrawables){
        views[0] = pViews.get(0);
        views[1] = pViews.get(1);
        views[2] = pViews.get(2);
        views[3] = pViews.get(3);
        views[4] = pViews.get(4);
        animTimeIndex = pTimeIndex;
        currentPos = pCurrentPos;
        drawables = pDrawables;
        isMainWheel = pIsMainWheel;

        if(pDrawables.size() == 1){
            pos1 = 0;
            pos2 = 0;
            pos3 = 0;
            pos4 = 0;
        }

        if(pDrawables.size() == 2){
            pos1 = 0;
            pos2 = 1;
            pos3 = 0;
            pos4 = 1;
        }

        if(pDrawables.size() == 3){
            pos1 = 0;
            pos2 = 1;
            pos3 = 2;
            pos4 = 0;
        }
    }

    /**
     * By Java rules this is an ordinary void method, not a constructor: it reloads the views and
     * box-art list on an existing instance, leaves isMainWheel and drawables unchanged, and only
     * resets the indexes for lists of one to three entries.
     */
    public void SpinIt(List<ImageView> pViews, float pTime, int pCurrentPos, List<String> pBoxArts) {
        views[0] = pViews.get(0);
        views[1] = pViews.get(1);
        views[2] = pViews.get(2);
        views[3] = pViews.get(3);
        views[4] = pViews.get(4);
        animTimeIndex = pTime;
        currentPos = pCurrentPos;
        boxArts = pBoxArts;

        if (pBoxArts.size() == 1) {
            pos1 = 0;
            pos2 = 0;
            pos3 = 0;
            pos4 = 0;
        }

        if (pBoxArts.size() == 2) {
            pos1 = 0;
            pos2 = 1;
            pos3 = 0;
            pos4 = 1;
        }

        if (pBoxArts.size() == 3) {
            pos1 = 0;
            pos2 = 1;
            pos3 = 2;
            pos4 = 0;
        }
    }

    @Override
    public void run() {

        // The strip is hidden first so it is not shown while the reel moves.
        zzir.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                views[4].setVisibility(View.GONE);  //hide strip to the arrows
            }
        }));

        if (isMainWheel) {
            startSpin();
        } else {
            startSpinDrawables();
        }
    }

    private void startSpin () {
        // One slot height per pass, measured on views[2]; before layout getHeight returns 0, so
        // nothing would move.
        float pMove = views[2].getHeight();

        AnimatorSet set = new AnimatorSet();
        // views[0] starts one slot above and lands at rest while the others drop one slot; the end
        // listener then resets translations and reloads each view one step down, so the passes
        // look continuous.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(views[0], "translationY", -pMove, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(views[1], "translationY", pMove);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(views[2], "translationY", pMove);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(views[3], "translationY", pMove);
        set.setDuration(getDuration(animTimeIndex));
        set.playTogether(anim1, anim2, anim3, anim4);

        // Linear timing keeps the speed constant within a pass, so chained passes join without
        // easing pauses.
        anim1.setInterpolator(new LinearInterpolator());
        anim2.setInterpolator(new LinearInterpolator());
        anim3.setInterpolator(new LinearInterpolator());
        anim4.setInterpolator(new LinearInterpolator());
        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //Swap Drawables
                pos4 = pos3;
                // Copied bottom-up so each index takes the one above before that is overwritten;
                // pos4's old value drops off.
                pos3 = pos2;
                pos2 = pos1;

                // score is uniform in [0, 100). Decrementing walks the list backwards: with five
                // entries, currentPos 0 wraps to 4.
                float score = new Random().nextFloat() * 100;
                if (score > 7.6923) {   //Approx 1 in 13 slots is a BONUS
                    currentPos--;
                    if (currentPos < 0) {
                        currentPos = boxArts.size() - 1;
                    }
                    pos1 = currentPos;
                    picasso.with(contxt).load(new File(boxArts.get(pos1))).into(views[0]);
                } else {
                    // -9 is never a list index, and each slot below tests for it before indexing
                    // boxArts.
                    pos1 = -9; //BONUS
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[0]);
                }
                // Resetting translation while reloading images moves the content down a slot
                // without a visible jump.
                views[0].setTranslationY(0);

                if (pos2 == -9) {
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[1]);
                }else {
                    picasso.with(contxt).load(new File(boxArts.get(pos2))).into(views[1]);
                }

                if (pos3 == -9) {
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[2]);
                }else{
                    picasso.with(contxt).load(new File(boxArts.get(pos3))).into(views[2]);
                }

                if(pos4 == -9) {
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[3]);
                }else {
                    picasso.with(contxt).load(new File(boxArts.get(pos4))).into(views[3]);
                }

                views[1].setTranslationY(0);
                views[2].setTranslationY(0);
                views[3].setTranslationY(0);

                animTimeIndex = animTimeIndex + 0.12f;   //Slow the Spin

                // pos3 belongs to views[2], the centre slot that nextSpin reports and makes
                // clickable.
                nextSpin(pos3 == -9 ? "BONUS" : boxArts.get(pos3));
            }

        });
        // Animators need a Looper thread and run may be called elsewhere, so start is posted to
        // the main looper; the end listener then fires there and later passes start from it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                set.start();
            }
        });
    }

    /**
     * Mirrors startSpin, but loads drawable resource ids and gives each new top slot a 1 in 10
     * bonus chance.
     */
    private void startSpinDrawables(){
        float pMove = views[2].getHeight();

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(views[0], "translationY", -pMove, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(views[1], "translationY", pMove);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(views[2], "translationY", pMove);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(views[3], "translationY", pMove);

        set.setDuration(getDuration(animTimeIndex));
        set.playTogether(anim1, anim2, anim3, anim4);

        anim1.setInterpolator(new LinearInterpolator());
        anim2.setInterpolator(new LinearInterpolator());
        anim3.setInterpolator(new LinearInterpolator());
        anim4.setInterpolator(new LinearInterpolator());
        set.setInterpolator(new LinearInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pos4 = pos3;
                pos3 = pos2;
                pos2 = pos1;

                float score = new Random().nextFloat() * 100;
                if(score > 10){   //Approx 1 in 10 slots is a BONUS
                    currentPos--;
                    if(currentPos < 0)
                        currentPos = drawables.size() - 1;
                    pos1 = currentPos;
                    picasso.with(contxt).load((int)drawables.get(pos1)).into(views[0]);
                }else{
                    pos1 = -9; //BONUS
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[0]);
                }
                views[0].setTranslationY(0);

                if(pos2 == -9){
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[1]);
                }else{
                    picasso.with(contxt).load((int)drawables.get(pos2)).into(views[1]);
                }

                if(pos3 == -9){
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[2]);
                }else{
                    picasso.with(contxt).load((int)drawables.get(pos3)).into(views[2]);
                }

                if(pos4 == -9){
                    picasso.with(contxt).load(R.drawable.bonus_boxart).into(views[3]);
                }else {
                    picasso.with(contxt).load((int)drawables.get(pos4)).into(views[3]);
                }

                views[1].setTranslationY(0);
                views[2].setTranslationY(0);
                views[3].setTranslationY(0);

                animTimeIndex = animTimeIndex + 0.12f;

                // A non-bonus result is reported as the resource id in decimal.
                nextSpin(pos3 == -9 ? "BONUS" : Integer.toString((int)drawables.get(pos3)));
            }
        });

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                set.start();
            }
        });
    }

    /**
     * keepSpinning is read from the host on every pass, so clearing it there stops the reel after
     * the current pass; the result is still reported, but the strip and click listener are
     * skipped.
     */
    private void nextSpin(final String pBoxart){
        boolean keepSpinning;

        if(isMainWheel)
            keepSpinning = ((MainActivity)contxt).keepSpinning;
        else
            keepSpinning = ((MultiPlayer)contxt).keepSpinning;

        // From 0.8 the index reaches 4.76 after 33 passes, so a full spin is 33 passes.
        if(animTimeIndex < 4.7 & keepSpinning){
            if(isMainWheel)
                startSpin();
            else
                startSpinDrawables();
        }else{
            // Reset so a later spin on this instance starts fast again.
            animTimeIndex = 0.8f;
            // The strip is shown only for a non-bonus result on the main wheel when the spin ran
            // its full course.
            if(!"BONUS".equals(pBoxart)) {
                if (keepSpinning) {
                    if (isMainWheel)
                        //Draw Strip to the arrows with green highlight
                        views[4].setVisibility(View.VISIBLE);
                }
            }
            if(isMainWheel)
                ((MainActivity)contxt).finishedSpinning(pBoxart);
            else
                ((MultiPlayer)contxt).finishedSpinning(pBoxart);

            // The listener captures pBoxart, so a click reports the entry from the spin that set
            // it, and only on the main wheel.
            if(keepSpinning) { // 1st set of highlights
                views[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isMainWheel)
                            ((MainActivity) contxt).highlightedBoxartClick(pBoxart);
                    }
                });
            }
        }
    }

    /**
     * Milliseconds: a 50 ms floor plus 8 to the power of (index minus 5) seconds. Index 0.8 gives
     * about 50 ms, 4.64 gives about 523 ms, so the growth is concentrated near the end.
     */
    private int getDuration (float pTimeIndex)   {
        return (int) ((0.05f + Math.pow(8, pTimeIndex - 5)) * 1000);
    }

}
