package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user try avatar body parts and buy them with popcorn. Edits go to sessionBP, a copy of
 * userData.currentAvatar, and are written back only in saveChanges.
 */
public class shoppingFragment extends Fragment {

    UserData userData = null;
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();
    Boolean isPortrait = true;
    View view;
    Adapter_BodyParts abp;

    GridLayoutManager gridLayoutManager;
    int currentCat = 0;
    String selectedCategory = "";
    List<String> cats = new ArrayList<>();
    ArrayList<AvatarPart> filtered;

    private void setupList() {
        final FrameLayout flBA = view.findViewById(R.id.fl_BA_AvatarBodyParts);
        flBA.setVisibility(View.VISIBLE);
        // Clones are needed so that session edits leave currentAvatar untouched until saved;
        // calculatePops diffs the two arrays.
        sessionBP = userData.currentAvatar.clone();
        orderedSession = userData.currentAvatar.clone();
        Arrays.sort(orderedSession);

        RecyclerView recyclerView = view.findViewById(R.id.rv_bodyparts);

        filtered = new ArrayList<>();
        // Lists parts marked for display plus any part the user already owns.
        for (int ct=0;ct < avatarParts.size();ct++) {
            if (avatarParts.get(ct).display == 1 || userData.ownedBodyParts.contains(avatarParts.get(ct).id)) {
                filtered.add(avatarParts.get(ct));
            }
        }
        abp = new Adapter_BodyParts(CPLibrary.contxt, isPortrait, filtered);
        recyclerView.setAdapter(abp);
        gridLayoutManager = new GridLayoutManager(CPLibrary.contxt, 1, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the label follows the first fully visible part. currentCat
                // is found by display name so that the next swipe continues from there.
                if (newState == SCROLL_STATE_IDLE && view != null) {
                    int _x = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    String cat = filtered.get(_x).category;
                    ((TextView) view.findViewById(R.id.tv_BA_CatSelTxt)).setText(AvatarPart.catDisplayName(cat));
                    currentCat = findCurrentCatValue(AvatarPart.catDisplayName(cat));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int _x = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                String category = filtered.get(_x).category;
            }
        });

        cats.clear();
        // Categories come from all parts, trimmed, in first-seen order and without duplicates, so
        // they may include ones with no listed part.
        for (AvatarPart thisPart : avatarParts) {
            if (!cats.contains(thisPart.category.trim())) {
                cats.add(thisPart.category.trim());
            }
        }

        // Keeps the index in range if the category list shrank since the last setup. cats must not
        // be empty here.
        if (currentCat >= cats.size()) { currentCat = 0;}
        // An existing selection is kept when the list is set up again.
        if (selectedCategory.length() == 0) { selectedCategory = AvatarPart.catDisplayName(cats.get(currentCat));}

        TextView theTV = view.findViewById(R.id.tv_BA_CatSelTxt);
        ((FrameLayout)theTV.getParent()).getWidth();
        theTV.setText(selectedCategory);

        setGestureDetector();

        //next we display what we have now
        Handler dh = new Handler();
        // Handler() posts to this thread's looper, so the avatar is drawn 100 ms later, after the
        // rest of this method has run.
        dh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayAvatar(sessionBP, (FrameLayout)view.findViewById(R.id.fl_BA_AvatarBodyParts));
                }
            }, 100L);

        calculatePops();
        theTV.setX(0);

    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //---------- TOP CATEGORY SELECTION CENTER - BEGIN -----------------
    //------------------------------------------------------------------
    private void leftSwipeCat() {
        // Wraps from the last category back to the first.
        if (currentCat+1 < cats.size()) {
            currentCat += 1;
        } else {
            currentCat = 0;
        }
        selectedCategory = AvatarPart.catDisplayName(cats.get(currentCat)).trim();

        final TextView textIn = view.findViewById(R.id.tv_BA_CatSelAlt);
        int widthContainer = ((FrameLayout)textIn.getParent()).getWidth();
        // A zero-length animation places the incoming label just off the right edge before both
        // labels slide for 300 ms.
        textIn.animate().x(widthContainer).setDuration(0).start();
        textIn.setText(selectedCategory);

        float _ii;
        _ii = 0;

        final TextView textOut = view.findViewById(R.id.tv_BA_CatSelTxt);
        final float posicion = _ii;
        checkCatArrows();
        ((FrameLayout)(textIn.getParent())).getWidth();

                    textOut.animate().x(-widthContainer).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                            textIn.animate().x(posicion).setDuration(300).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The main label takes the new text and returns to x=0, and the helper
                        // label is hidden for the next swipe.
                        textOut.setText(selectedCategory);
                        textOut.setX(posicion);
                        textIn.setVisibility(View.INVISIBLE);
                        textIn.setX(0);
                        int jumpTo = findCatFirstBodyPart(cats.get(currentCat));
                        // Offset 0 puts the first part of the category at the leading edge of the
                        // list.
                        gridLayoutManager.scrollToPositionWithOffset(jumpTo, 0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
    }

    private void checkCatArrows() {
    }

    private void rightSwipeCat() {
        // Wraps from the first category to the last.
        if (currentCat > 0) {
            currentCat -= 1;
        } else {
            currentCat = cats.size()-1;
        }
        selectedCategory = AvatarPart.catDisplayName(cats.get(currentCat));

        final TextView textIn = view.findViewById(R.id.tv_BA_CatSelAlt);
        final int width = ((FrameLayout) (textIn.getParent())).getWidth();
        textIn.setVisibility(View.INVISIBLE);
        textIn.setText(selectedCategory);
        // Starts the incoming label just off the left edge. It stays invisible until the slide
        // starts.
        textIn.animate().x(-width).setDuration(0).start();

        final TextView textOut = view.findViewById(R.id.tv_BA_CatSelTxt);
        float _ii = 0;

        final float posicion = _ii;
        ((FrameLayout) (textIn.getParent())).getWidth();
        checkCatArrows();

        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        textIn.setVisibility(View.VISIBLE);
                        textIn.animate().x(posicion).setDuration(300).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        textIn.setVisibility(View.INVISIBLE);
                        textIn.setX(posicion);
                        textOut.setText(selectedCategory);
                        textOut.setX(posicion);
                        int jumpTo = findCatFirstBodyPart(cats.get(currentCat));
                        gridLayoutManager.scrollToPosition(jumpTo);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
    }

        //------------------------------------------------------------------
        //------------------------------------------------------------------
        //---------- TOP CATEGORY SELECTION CENTER - END -----------------
        //------------------------------------------------------------------

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //---------- TOP CATEGORY SELECTION - BEGIN ----------------------
    //------------------------------------------------------------------

    private GestureDetector gestureDetectorCat;
    private void setGestureDetector() {
        gestureDetectorCat = new GestureDetector(CPLibrary.contxt, new MyGestureDetector("CAT"));
        LinearLayout motiondetector = view.findViewById(R.id.fl_BA_CatSelector);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result decides whether the touch is consumed.
                return (gestureDetectorCat.onTouchEvent(event));
            }
        });
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //---------- TOP CATEGORY SELECTION - END -----------------
    //------------------------------------------------------------------

    //position in the filtered list of the first body part of the category
    private int findCatFirstBodyPart(String pCategory) {
        // Maps a category to its first position in the filtered list. The skip test is the
        // opposite of the filter in setupList, so each part left out of the list moves later parts
        // back by one. Example: parts [hidden, shown, X-first], where only the first part is
        // hidden and not owned: X is found at index 2 with 1 skipped, giving 1. A category whose
        // first part is itself skipped lands on the next listed part. An unknown category gives 0.
        int foundCat = 0;
        int skipped = 0;
        for (int y=0;y < avatarParts.size();y++) {
            //parts left out of the filtered list shift the position
            if (avatarParts.get(y).display == 0 && !userData.ownedBodyParts.contains(avatarParts.get(y).id)) {
                skipped++;
            }
            if (avatarParts.get(y).category.equals(pCategory)) {
                foundCat = y - skipped;
                break;
            }
        }
        return foundCat;
    }

    private int findCurrentCatValue(String pCategory) {
        int foundCat = 0;
        for (int y=0;y < cats.size();y++) {
            if (AvatarPart.catDisplayName(cats.get(y)).equals(pCategory)) {
                foundCat = y;
                break;
            }
        }
        return foundCat;
    }

    ////////// BODY PART BEGIN

    private void animatedMessage(final AvatarPart pSelectedPart) {
        TextView _text = view.findViewById(R.id.tv_Shopping_BA_incrementText);
        final FrameLayout _parent = (FrameLayout)_text.getParent();
        // Fades the bonus text in over 300 ms; it fades out again after 5 s.
        _text.setText("Grants +" + (pSelectedPart.bonus) + "% Popcorn Bonus");

                _parent.animate().alpha(1).setStartDelay(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeAllListeners();
                        // ViewPropertyAnimator keeps its listener for later animations on the same
                        // view. The fade-out must clear it with setListener(null); otherwise its
                        // end would call this method again and the message would blink forever.
                        _parent.animate().alpha(0).setStartDelay(5000).setDuration(300).setListener(null).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();

    }

    ////////// BODY PART LIST END
    int[] sessionBP;
    int purchasePops = 0;
    boolean isDiff = false;
    /**
     * Compares the eight avatar slots of sessionBP and currentAvatar; both arrays need at least 8
     * entries, and 0 means an empty slot. purchasePops is the total price of selected parts the
     * user does not own, and isDiff is true if any slot changed. payBodyParts and changesPending
     * rely on both values.
     */
    private void calculatePops() {
        purchasePops = 0;
        int cant = 0;
        double avatarBonusNew = 0;
        double avatarBonusExist = 0;
        isDiff = false;
        for (int ct=0;ct<8;ct++) {
            if (sessionBP[ct] != userData.currentAvatar[ct]) {
                isDiff = true;
            }

            if (sessionBP[ct] > 0) {
                if (!userData.ownedBodyParts.contains(sessionBP[ct])) {
                    purchasePops += AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts).price;
                    cant++;
                }
                avatarBonusNew += AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts).bonus;
            }
            if (userData.currentAvatar[ct] > 0) {
                avatarBonusExist += AvatarPart.getPartPlacementFromId(userData.currentAvatar[ct], avatarParts).bonus;
            }
        }

        // The purchase button is hidden only when nothing is to be paid and nothing changed. A
        // change with no cost shows "Equip".
        if (purchasePops <= 0 && !isDiff) {
            view.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).setVisibility(View.VISIBLE);
            if (purchasePops>0)
            {
                ((TextView)view.findViewById(R.id.tv_Shopping_BA_PopsPurchase)).setText("Purchase\n" + NumberFormat.getInstance().format(purchasePops));
            } else {
                ((TextView)view.findViewById(R.id.tv_Shopping_BA_PopsPurchase)).setText("   Equip   ");
            }
        }

        boolean positivo = false;
        if (avatarBonusExist < avatarBonusNew) { positivo = true;}

        // The difference is truncated, so a gap under 1% adds no suffix. Example: existing 15, new
        // 25 gives "Avatar Bonus:15%    (+10%)    " with "(+10%)    " in green. A lower new bonus
        // shows "-" in red.
        int _diff = (int) Math.abs(avatarBonusNew - avatarBonusExist);
        String inColor = "(";
        inColor += positivo ? "+" : "-";
        inColor += Integer.toString(_diff) + "%)    ";
        String string = "Avatar Bonus:" + (int)avatarBonusExist + "%    " ;
        SpannableString spanText = new SpannableString(string);

        if (_diff > 0) {
            string +=  inColor;
            spanText = new SpannableString(string);
            spanText.setSpan(new ForegroundColorSpan( positivo ? Color.GREEN : Color.RED ), string.indexOf(inColor), string.indexOf(inColor)+inColor.length(), 0);
        }

        ((TextView)view.findViewById(R.id.tv_Shopping_BA_AvatarBonus)).setText(spanText);

    }

    int[] orderedSession;

    /**
     * The affordability check uses purchasePops from the last calculatePops. The loop then
     * rebuilds it from priced parts only, so free unowned parts add nothing and are not listed.
     */
    private void payBodyParts() {
        boolean purchase = true;
        if (purchasePops<=userData.popcorn) {
            purchase = true;
        } else {
            purchase = false;
        }
        String msg;

        if (purchase) {
            ArrayList<Integer> partsBought = new ArrayList<>();
            //where we back up the current avatar in case we get a fail from the server
            final int[] previousAvatar = userData.currentAvatar.clone();

            msg = "It will cost you " + purchasePops + " popcorn to buy the selected items.\n\n";
            purchasePops = 0;
            for (int ct=0;ct<8;ct++) {
                if (sessionBP[ct] > 0) { //only if a bodypart is selected
                    if (!userData.ownedBodyParts.contains(sessionBP[ct])) {
                        AvatarPart thisPart = AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts);
                        if (thisPart.price > 0) {
                            purchasePops += thisPart.price;
                            msg += thisPart.category + ": " + thisPart.name + "  -  " + thisPart.price + "\n";
                            partsBought.add(thisPart.id);
                        }
                    }
                }
            }

            final ArrayList<Integer> partsBoughtF = partsBought;
            // With nothing to pay (only equipping or free parts), the changes are saved without a
            // confirmation dialog.
            if (purchasePops > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder
                        .setTitle("PopcornTrivia")
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                saveChanges(partsBoughtF, previousAvatar);
                            }
                        })
                        .setNegativeButton("Cancel",null);

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            } else {
                saveChanges(partsBought, previousAvatar);
            }
        } else {
            msg = "Sorry, seems you do not have enough popcorn to purchase the selected items!";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder
                    .setTitle("PopcornTrivia")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton("Buy Popcorn",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            goBuyPopcornScreen(null);
                        }
                    })
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                          //do nothing...
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }

    }

    /**
     * Applies the session locally before the server answers: parts become owned, the avatar is
     * replaced and popcorn is deducted. A "fail" reply undoes this using pPreviousAvatar and
     * pPartsBought. Any other status leaves the local changes as they are.
     */
    private void saveChanges(final ArrayList<Integer> pPartsBought, final int[] pPreviousAvatar) {
        //also recalculate the bonus percent
        double avatarBonusNew = 0;
        AvatarPart _thisPart;

        for (int ct = 0; ct < 8; ct++) {
            // Marks every selected part as owned, including free ones.
            if (sessionBP[ct] > 0 && !userData.ownedBodyParts.contains(sessionBP[ct])) {
                userData.ownedBodyParts.add(sessionBP[ct]);
            }

            if (sessionBP[ct] != userData.currentAvatar[ct]) {
                userData.currentAvatar[ct] = sessionBP[ct];
            }

            _thisPart = AvatarPart.getPartPlacementFromId(userData.currentAvatar[ct], avatarParts);
            if (_thisPart != null) {
                avatarBonusNew += _thisPart.bonus;
            }
        }

        CPLibrary.checkAvatarCreated(sessionBP, avatarParts);

        if (abp != null) {
            abp.notifyDataSetChanged();
        }

        //send it all to the server
        try {
            if (purchasePops > 0) {
                userData.updatePopcorn(-purchasePops);
            }

            //did he qualify for a new bonus?
            if (avatarBonusNew >= 40) {
                // Adds key "24" only when it is absent, so a status already stored there is never
                // reset to "0".
                if (!userData.bonusStatus.containsKey("24")) {
                    userData.bonusStatus.put("24", "0");
                }
            }

            HashMap<String, String> params = userData.saveSyncDataV2("BA");
            // Sends the ids of the parts that were paid for.
            params.put("mybodyparts", new JSONArray(pPartsBought).toString());
            params.put("action", "newBodyparts");

            UserData.saveDataV2 saveData = new UserData.saveDataV2("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject resultJSON = new JSONObject(result);
                        String resultStatus = resultJSON.getString("status");
                        if (resultStatus.equals("success")) {
                            userData.saveData();

                            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
                            updatePendingGiftsDisplay();
                            // Recomputes against the saved avatar, which hides the purchase
                            // button.
                            calculatePops();

                        } else if (resultStatus.equals("fail")){
                            // Refunds the amount that purchasePops holds when the reply arrives.
                            if (purchasePops > 0) {
                                userData.updatePopcorn(purchasePops);
                            }

                            //go back to previous avatar state and remove bodyParts
                            userData.currentAvatar = pPreviousAvatar.clone();
                            // Only parts that cost popcorn are in pPartsBought, so only those are
                            // removed here.
                            userData.ownedBodyParts.removeAll(pPartsBought);
                            String msg = resultJSON.getString("error");
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);

                            alertDialogBuilder
                                    .setTitle("PopcornTrivia")
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setNegativeButton("OK... :(", null);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // show it
                            alertDialog.show();

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });

            // Uses the shared executor when one exists or can be rebuilt; otherwise it falls back
            // to the task's default execute.
            if (CPLibrary.threadPoolExecutor == null) {
                resetThreadPoolExecutor();
            }

            if (CPLibrary.threadPoolExecutor != null) {
                saveData.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            }else {
                saveData.execute(params);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows how many bonus statuses are "0" on the activity's badge, or removes the badge when
     * there are none.
     */
    protected void updatePendingGiftsDisplay() {
        int countPendingBonus=0;
        for (String s : userData.bonusStatus.values()) {
            if (s.equals("0")) {
                countPendingBonus++;
            }
        }

        if (countPendingBonus>0) {
            ((TextView)getActivity().findViewById(R.id.tv_BonusReady)).setText(Integer.toString(countPendingBonus));
            getActivity().findViewById(R.id.tv_BonusReady).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.tv_BonusReady).setVisibility(View.GONE);
        }

    }

    protected boolean changesPending() {
        // Recalculates first so that isDiff reflects the current session; this also refreshes the
        // purchase button and bonus text.
        calculatePops();
        return isDiff;
    }

}
