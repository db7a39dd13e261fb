/*
 * Runs the in-game shop for one user. Premium movies, popcorn packs, the friend pyramid and movie
 * sponsoring are inflated into one shared content container and emptied again by their close
 * methods, while the avatar builder lives in its own frame; CPLibrary.screenUp records which
 * sub-screen is showing. Popcorn changes go to the shared userData and are synced through
 * CPLibrary.GeneratePostCall on the host activity's thread pool; where a change is made before the
 * reply, a "fail" reply undoes it. Packs are bought through the Play Store billing service bound
 * in onCreateView, and its connection consumes and credits any purchases left pending. The builder
 * edits a working copy of eight avatar slots and commits it only in saveChanges.
 */
package com.ixvimex.popcorntrivia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ImageLoaderNew;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity or MultiPlayer. Closing the shop, navigating away and finding the
 * thread pool all pick between those two by the activity's simple class name and cast to it, and
 * any other host falls into the MultiPlayer branch.
 */
public class shoppingFragment extends Fragment {

    /**
     * Sort orders for the sponsor vote grid. The chosen constant is stored by its name under
     * "sponsorSortOption" and read back through toMyEnum, so renaming a constant makes a saved
     * choice fall back to Az.
     */
    enum sortOption {
        Az,
        VoteCount,
        Latest;

        //Falls back to Az when the string is not a known option
        public static sortOption toMyEnum(String myEnumString) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null, so a missing saved preference also ends up here.
            sortOption option;
            try {
                option = valueOf(myEnumString);
            } catch (Exception e) {
                option = Az;
            }
            return option;
        }
    }

    /**
     * Matches the literal request code 10001 that purchaseOneProduct passes to
     * startIntentSenderForResult, so the purchase result reaches the host activity under this
     * value.
     */
    static final int RC_REQUEST = 10001;
    static final String myKey = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Key passed in the fragment arguments; userData is loaded from it, and most methods below
     * dereference userData without a null check, so they need the arguments to have been supplied.
     */
    String userName = "";       //User info
    UserData userData = null;

    /**
     * Full catalogue of avatar parts from the "avatarparts" argument, sorted in onCreateView by
     * category order and then price; part lookups by id go through
     * AvatarPart.getPartPlacementFromId over this list.
     */
    ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();    //Avatar Parts
    /**
     * Adapter for the horizontal body-part strip, rebuilt by each setupList call and refreshed
     * after saveChanges.
     */
    Adapter_BodyParts abp;
    /**
     * Sorted copy of sessionBP, kept only so Arrays.binarySearch can test whether a part is
     * selected; it must be rebuilt and re-sorted every time sessionBP changes or highlights and
     * toggling go wrong.
     */
    int[] orderedSession;
    /**
     * Working avatar being edited, one part id per slot in the order Backdrop, Body, Eyes, Mouth,
     * Hat, Left Arm, Right Arm, Weapon, with 0 meaning the slot is empty. It starts as a copy of
     * userData.currentAvatar.
     */
    int[] sessionBP;
    /**
     * Parts shown in the strip: those flagged for display plus any the user already owns. Its
     * indexes are adapter positions, which findCatFirstBodyPart reproduces from avatarParts.
     */
    ArrayList<AvatarPart> filtered;
    List<Movies> movies = new ArrayList<Movies>();
    WebView webView;
    /**
     * Orientation captured once when the view is created; the listeners and video helpers that
     * call CPLibrary.isPortrait() read the orientation again instead.
     */
    Boolean isPortrait = true;
    VideoView backgroundVideo;
    /**
     * Facebook callback manager shared by the login callback in onCreateView and the share dialog
     * in voteWithShareAction.
     */
    CallbackManager calbackManager;
    /**
     * Number of purchases found pending when the billing service connected; when it is above zero,
     * each successful credit starts the poll that tells the user they were credited.
     */
    int origPendingPurchases;
    Adapter_VoteMovies pickMoviesAdapter;
    PremiumContentAdapter premiumContentAdapter;
    ShareDialog shareDialog;
    /**
     * Last successful "movieSponsor" reply. Its "movies" array is replaced after each vote or
     * sponsorship, and its "settings" and exclusion arrays drive the price, frequency and
     * duplicate checks.
     */
    JSONObject sponsored;

    /**
     * Sub-screen to open on creation: "BA" opens the avatar builder and "PC" premium content. It
     * also decides where closing those screens navigates to, and buyPC clears it to stay inside
     * the shop.
     */
    protected String startAt = "";              //Start at a specific screen

    int current_popcorn = 0;                    //Current points

    /**
     * Set while a pyramid collect request is in flight, so repeated taps on Collect send only one
     * request.
     */
    boolean collectingPopcornFromPyramid = false;
    /**
     * Movie id that setupPC scrolls the premium list to; replaced by the "startMovie" argument
     * whenever arguments are present.
     */
    int initOnMovie = 1555;

    String screenUp = "MN";

    public GestureDetector gestureDetectorPopcorn;
    private GestureDetector gestureDetectorCat;
    /**
     * Index into cats of the category shown above the strip; swipes wrap it around at both ends.
     */
    int currentCat = 0;
    /**
     * Display name of the current category, as returned by AvatarPart.catDisplayName, not the raw
     * category string.
     */
    String selectedCategory = "";
    /**
     * Distinct trimmed category names in the order they first appear in avatarParts, which is the
     * category sort order applied in onCreateView.
     */
    List<String> cats = new ArrayList<String>();
    GridLayoutManager gridLayoutManager;
    View view;

    /**
     * Popcorn still needed for the selected but unowned parts; set by calculatePops, recomputed by
     * payBodyParts, and read again by saveChanges and its server callback.
     */
    int purchasePops = 0;

    /**
     * True when any slot of sessionBP differs from the saved avatar; only valid right after
     * calculatePops has run.
     */
    boolean isDiff = false;

    boolean avatarBuildVisible = false;
    /**
     * Context for inflating sub-screens and downloading assets; falls back to the activity when
     * CPLibrary.contxt is null.
     */
    Context localContext;   //Context used for this fragment

    /**
     * Built when the fragment object is created, from the static context at that moment;
     * assetNotFound uses it to fetch missing part images and videos into the app's files
     * directory.
     */
    ImageLoaderNew imageDownloader = new ImageLoaderNew(CPLibrary.contxt);
    /**
     * Backdrop id whose video is loaded in the builder, so playAvatarVideo skips reloading the
     * same one. goAvatarScreen and onPause set it to 0 to force a reload.
     */
    int currentlyPlayingVideoId = -1;

    Activity testing;

    /*This is for adjusting size of background video according to screen*/
    final View.OnLayoutChangeListener olclSF = new View.OnLayoutChangeListener() {
        // Stretches the builder's background video so that clip proportions fill the view,
        // cropping the overflow: 1080 wide by 1920 high in portrait and 1728 wide by 1080 high in
        // landscape.
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            CPLibrary.contxt.getResources().getDisplayMetrics();
            boolean adjusted = false;
            if (isPortrait) {
                // Width divided by height compared exactly with the target ratio; any other value,
                // including one differing only by rounding, goes on to the adjustment below.
                if ( (double)(right-left)/(double)(bottom-top) == 1.6 )
                    adjusted = true; //Already at the target ratio, no adjustment needed
            }else{
                if ( (double)(right-left)/(double)(bottom-top) == .5625 )
                    adjusted = true; //Already at the target ratio, no adjustment needed
            }
            if (!adjusted) {
                if ( isPortrait ) {
                    // Portrait: scale the 1080 by 1920 frame to the view's width and grow the view
                    // by half of the extra height above and below. A 1080 by 1600 view gives
                    // newHeight 1920 and vers 160, so top becomes -160 and bottom 1760.
                    double width = (double)right - left;
                    double ratio = width/1080;
                    double newHeight = ratio*1920;
                    int vers = (int)(newHeight-(bottom-top))/2;
                    // A non-positive vers means the view is already at least as tall as the scaled
                    // clip, so it is left alone.
                    if (vers > 0) {
                        v.setTop(vers * -1);
                        v.setBottom(bottom + vers);
                    }
                }else{
                    // Landscape: scale the 1728 by 1080 frame to the view's height. A 1600 by 1200
                    // view gives newWidth 1920 and horiz 160, so left becomes -160 and right 1760;
                    // a 1920 by 1080 view gives horiz -96 and is only logged.
                    double height = (double) bottom-top;
                    double ratio = height/1080;
                    double newWidth = ratio*1728;
                    int horiz = (int)(newWidth-(right-left))/2;
                    if (horiz > 0) {
                        v.setLeft(horiz * -1);
                        v.setRight(right + horiz);
                    }else{
                        Log.d("PT","OLCLSF not adjusted "+horiz);
                    }
                }
            }else{ Log.d("PT","OLCLSF already adjusted"); }
        }
    };

    String scrollDir = "";

    /**
     * Pack images in shop order; updatePopImages names the same drawables directly instead of
     * reading this array.
     */
    private Integer[] mThumbIds = {
            R.drawable.bp1_buckets, R.drawable.bp2_popcorn_maker,
            R.drawable.bp3_popcorn_machine, R.drawable.bp4_popcorn_small_cart,
            R.drawable.bp5_popcorn_large_cart, R.drawable.bp6_popcorn_buildings
    };
    /**
     * Dollar prices shown for each pack, indexed by current_popcorn in parallel with buckets and
     * mTitles; they are display values only and are never sent to the billing service.
     */
    private Double[] mPrice = {0.99, 4.99, 9.99, 19.99, 49.99, 99.99};
    /**
     * These defaults are overwritten in setupBP and checkPendingPurchases by the stored
     * "popcounts" list. Only the entries that list covers are replaced.
     * Indexed in parallel with mThumbIds, mPrice, mTitles and buckets; all five arrays must keep
     * the same length and order.
     */
    private Integer[] mPopcorns = {10000, 60000, 13660000, 28660000, 756660000, 2000000};
    private String[] mTitles = {"Popcorn Bucket", "Popcorn Popper", "Popcorn Machine", "Popcorn Stand", "Popcorn Truck", "Popcorn Factory"};

    /**
     * Incremented for every pending purchase handed to consumePopcornPurchase at connection time
     * and decremented only when the credited balance has synced; checkPendingConsumed polls until
     * it reaches zero.
     */
    int pendingPurchasesbeingConsumed = 0;

    /**
     * Play Store billing binder; null until onServiceConnected runs and again after a disconnect,
     * so purchase and consume calls depend on the binding having completed.
     */
    IInAppBillingService mService;                  //Google in app billing
    InterstitialAd mInterstitialAd;
    /**
     * Play Store product ids, one per pack; their positions must line up with mPopcorns, mPrice
     * and mTitles because giveUserPopcorn maps a sku back to its pack by index.
     */
    static final String[] buckets = {               //Product IDs for all IAPs
            "popcorn.bucket", "popcorn.popper", "popcorn.machine", "popcorn.stand", "popcorn.truck", "popcorn.factory",
    };

    /**
     * Connection for the billing service bound in onCreateView. As soon as the binder arrives,
     * purchases recorded as pending are consumed and credited, before the user opens any screen.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            checkPendingPurchases();
        }
    };

    /**
     * Sort order of the vote grid; goSponsorMovie loads the saved one, and sponsorThisMovieAction
     * switches to Latest so a newly added movie comes first.
     */
    sortOption currentPickMovieSort = sortOption.Latest;
    /**
     * One-shot flag for the global layout listener in showStats, so the sponsor's avatar is drawn
     * once per opening even if several layout passes run before the listener is removed.
     */
    boolean avatarDetailsVisible = false;
    /**
     * Video view behind the sponsor's avatar in the stats overlay; it is stopped and hidden
     * whenever that overlay closes.
     */
    VideoView ranksAvatarVideo = null;

    /**
     * Same stretching as olclSF for the sponsor avatar video, but orientation is read from
     * CPLibrary.isPortrait() on each call, and the portrait branch measures from right and bottom
     * alone and applies the offset whatever its sign.
     */
    final View.OnLayoutChangeListener olcl = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            boolean adjusted = false;
            // Here the 1.6 width-to-height check belongs to landscape and 0.5625 (9:16) to
            // portrait, the reverse pairing of olclSF.
            if (!CPLibrary.isPortrait()) {
                if ( (double)(right-left)/(double)(bottom-top) == 1.6 )
                    adjusted = true; //Already at the target ratio, no adjustment needed
            }else{
                if ( (double)(right-left)/(double)(bottom-top) == .5625 )
                    adjusted = true; //Already at the target ratio, no adjustment needed
            }
            if (!adjusted) {
                if ( CPLibrary.isPortrait() ) {
                    // Uses right and bottom as the width and height, which matches right-left and
                    // bottom-top only while the view starts at 0,0 in its parent.
                    double width = (double)right;
                    double ratio = width/1080;
                    double newHeight = ratio*1920;
                    // A 1080 wide, 1600 high view gives newHeight 1920 and vers 160, so the view
                    // is stretched 160 pixels up and down; a negative vers shrinks it instead.
                    int vers = (int)(newHeight-bottom)/2;
                    v.setTop(vers * -1);
                    v.setBottom(bottom + vers);
                }else{
                    double height = (double) bottom-top;
                    double ratio = height/1080;
                    double newWidth = ratio*1728;
                    int horiz = (int)(newWidth-(right-left))/2;
                    // Only a wider target than the current view is applied in landscape; a
                    // non-positive horiz is just logged.
                    if (horiz>0) {
                        v.setLeft(horiz * -1);
                        v.setRight(right + horiz);
                    }else{
                        Log.d("PT","OLCL not adjusted "+horiz);
                    }
                }
            }else{ Log.d("PT","OLCL already adjusted"); }
        }
    };

    /**
     * Wall-clock milliseconds at which sponsor voting ends, or 0 when the reply gave no end time;
     * updateScreen counts down to it.
     */
    long endTime = 0L;
    String marqueeText = "";
    /**
     * Becomes true on the first countdown tick, not when the tick is scheduled, and stopTimer
     * clears it; updateScreen uses it so an expired countdown reloads vote data only once.
     */
    boolean timerRunning = false;
    /**
     * Handler used for the countdown ticks; stopTimer removes every callback and message posted to
     * it.
     */
    Handler h = new Handler();

    /**
     * Builds the shop root: reads the stored token, binds billing, loads movies, reads arguments,
     * sorts parts, wires the menu buttons and the Facebook login callback, then opens the
     * sub-screen named by startAt. Any exception along the way closes the shop through the host
     * activity instead of showing a half-built screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        try {
            view = inflater.inflate(
                    R.layout.shopping_fragment, container, false);

            // The saved login token is copied into the shared CPLibrary.token each time the shop
            // view is created.
            CPLibrary.token = CPLibrary.contxt.getSharedPreferences("myPreferences", Activity.MODE_PRIVATE).getString("token", null);
            isPortrait = CPLibrary.isPortrait();
            localContext = CPLibrary.contxt;
            // CPLibrary.contxt is preferred; the activity is only the fallback for inflating and
            // downloading.
            if (localContext == null)
                localContext = getActivity();

            // Binding is asynchronous: mService stays null until mServiceConn.onServiceConnected
            // runs, which also redeems pending purchases.
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Naming the Play Store package makes the intent explicit, which bindService requires
            // on newer Android versions.
            serviceIntent.setPackage("com.android.vending");
            getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            // Local movie list that setupPC filters down to priced content.
            movies = Movies.getMoviesLocal();

            if (getArguments() != null) {
                userName = getArguments().getString("userName");
                userData = UserData.getUserData(userName);
                avatarParts = (ArrayList<AvatarPart>) getArguments().getSerializable("avatarparts");
                startAt = getArguments().getString("startAt");

                // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                // "startMovie", which the outer catch turns into closing the shop, so that
                // argument is required whenever arguments are passed.
                initOnMovie = Integer.parseInt(getArguments().getString("startMovie"));
            }

            //Sort by category order, then by price
            Collections.sort(avatarParts, new Comparator<AvatarPart>() {
                @Override
                public int compare(AvatarPart o1, AvatarPart o2) {
                    String compString1, compString2;
                    // Prices are right-aligned to ten characters so that plain string comparison
                    // orders them numerically: 50 becomes eight spaces plus "50" and sorts before
                    // 1200 padded to "      1200", since a space sorts before any digit. This
                    // holds for non-negative prices of at most ten digits.
                    compString1 = o1.catSortOrder(o1.category) + String.format("%10d", o1.price);
                    compString2 = o2.catSortOrder(o2.category) + String.format("%10d", o2.price);
                    return compString1.compareTo(compString2);
                }
            });

            // The builder stays hidden until goAvatarScreen is called.
            view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.GONE);

            // Top balance label, refreshed by every close method because purchases elsewhere in
            // the shop change userData.popcorn.
            if (userData != null)
                ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));

            view.findViewById(R.id.iv_Shopping_PremiumContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPremiumScreen(v);
                }
            });
            view.findViewById(R.id.iv_Shopping_CustomAvatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goAvatarScreen(v);
                }
            });
            view.findViewById(R.id.iv_Shopping_BuyPopcorn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBuyPopcornScreen(v);
                }
            });
            view.findViewById(R.id.iv_Shopping_Pyramid).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPyramidScreen(v);
                }
            });
            view.findViewById(R.id.iv_Shopping_SponsorMovie).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goSponsorMovie(v);
                }
            });

            // A new callback manager and login callback are registered on the LoginManager
            // singleton each time the view is created.
            calbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(calbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // A login reported as successful without a current access token is
                            // treated as a failure, since the friend and pyramid requests all need
                            // that token.
                            if (AccessToken.getCurrentAccessToken() == null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder
                                        .setTitle("PopcornTrivia")
                                        .setMessage("Sorry, Facebook login failed...")
                                        .setNegativeButton("OK...", null);
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else {
                                // Fetches the user's Facebook id, links it to the account if this
                                // is the first login, and redraws the pyramid screen.
                                getFacebookFriends();
                            }
                        }

                        @Override
                        public void onCancel() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder
                                    .setTitle("PopcornTrivia")
                                    .setMessage("Sorry, Facebook login failed...")
                                    .setNegativeButton("OK...", null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder
                                    .setTitle("PopcornTrivia")
                                    .setMessage("Sorry, Facebook login failed...")
                                    .setNegativeButton("OK...", null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });

            // startAt must not be null here; equals on a null value throws, and the catch below
            // would then close the shop.
            if (startAt.equals("BA"))
                goAvatarScreen(null);
            if (startAt.equals("PC"))
                goPremiumScreen(null);

        }catch (Exception ex) {
            // Closes the shop through whichever host activity class is present; the cast fails for
            // any host other than these two.
            if (getActivity().getClass().getSimpleName().equals("MainActivity"))
                ((MainActivity)getActivity()).closeShop(null);
            else
                ((MultiPlayer)getActivity()).closeShop(null);
        }

        Log.v("PT", "CREATED SHOPPING");
        return view;
    }

    /**
     * Inflates the premium content layout into the shared content container, attaching it
     * directly, then fills it; setupPC overwrites the "PC" screen marker with "SHPC" immediately.
     */
    public void goPremiumScreen(View view) {
        CPLibrary.screenUp = "PC";
        // The builder frame is hidden so it does not show through the premium list.
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_pc_screen, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupPC();
    }

    /**
     * Removing the inflated views means the next open inflates a fresh layout and does not stack a
     * second copy on top.
     */
    public void closePremiumScreen() {
        view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.INVISIBLE);
        ((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        if (userData != null)
            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
        // When the shop was opened straight into premium content, closing it leaves the shop
        // through MainActivity instead of returning to the shop menu.
        if (startAt.equals("PC"))
            ((MainActivity)getActivity()).backToHome();
        else
            CPLibrary.screenUp = "SH";
    }

    /**
     * Opens the avatar builder from the saved avatar, discarding earlier category state so the
     * first category is shown.
     */
    public void goAvatarScreen(View view) {
        CPLibrary.screenUp = "SHBA";
        selectedCategory = "";
        // Zero forces playAvatarVideo to load the backdrop video again even if the same backdrop
        // played before.
        currentlyPlayingVideoId = 0;
        currentCat = 0;
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.GONE);
        // MainActivity has its own background video view, which is hidden so it does not show
        // behind the builder.
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            getActivity().findViewById(R.id.sv_video).setVisibility(View.INVISIBLE);
        }
        setupList();

        // The purchase button runs payBodyParts, which either buys, only equips, or reports a
        // shortage.
        this.view.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payBodyParts();
            }
        });

        FrameLayout fl_Shopping_AvatarScreen = (FrameLayout) this.view.findViewById(R.id.fl_Shopping_AvatarScreen);
        fl_Shopping_AvatarScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the builder. Unsaved slot changes must be confirmed; with no changes it closes at
     * once and, when the shop was opened directly at the builder, navigates on through the host
     * activity.
     */
    public void closeAvatarScreen() {
        // Refreshes isDiff so the check below compares the current working copy with the saved
        // avatar.
        calculatePops();
        if (isDiff) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CPLibrary.contxt);
            alertDialogBuilder
                    .setTitle("PopcornTrivia")
                    .setMessage("Are you sure you want to leave without equipping your item(s)?")
                    .setCancelable(false)
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The video is stopped and the reference dropped so a later opening
                            // starts a new playback.
                            if (backgroundVideo != null) {
                                backgroundVideo.stopPlayback();
                                backgroundVideo = null;
                            }

                            FrameLayout fl_Shopping_AvatarScreen = (FrameLayout) view.findViewById(R.id.fl_Shopping_AvatarScreen);
                            fl_Shopping_AvatarScreen.setVisibility(View.GONE);

                            selectedCategory = "";

                            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
                            if (userData != null)
                                ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
                            CPLibrary.screenUp = "SH";
                            // After a confirmed discard, any non-empty startAt returns
                            // MainActivity home; the path without changes below only reacts to
                            // "BA".
                            if (startAt.length() > 0)
                                if (getActivity().getClass().getSimpleName().equals("MainActivity"))
                                    ((MainActivity)getActivity()).backToHome();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            if (backgroundVideo != null) {
                backgroundVideo.stopPlayback();
                backgroundVideo = null;
            }

            FrameLayout fl_Shopping_AvatarScreen = (FrameLayout) view.findViewById(R.id.fl_Shopping_AvatarScreen);
            fl_Shopping_AvatarScreen.setVisibility(View.GONE);

            selectedCategory = "";

            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
            if (userData != null)
                ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
            CPLibrary.screenUp = "SH";
            // Only an entry straight into the builder sends the user on: MainActivity goes to
            // single player and MultiPlayer to its main screen.
            if (startAt.equals("BA")) {
                if (getActivity().getClass().getSimpleName().equals("MainActivity"))
                    ((MainActivity)getActivity()).goSinglePlayer(null);
                else
                    ((MultiPlayer)getActivity()).goMainScreen(null);
            }
        }
    }

    /**
     * Only records the marker; this method builds no screen.
     */
    public void goSponsorScreen(View view) {
        CPLibrary.screenUp = "SM";

    }

    /**
     * Inflates the popcorn pack carousel into the content container. giveUserPopcorn checks the
     * "SHBP" marker to decide whether this screen's balance label exists to update.
     */
    public void goBuyPopcornScreen(View view) {
        CPLibrary.screenUp = "SHBP";
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_buy_popcorn, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupBP();
    }

    /**
     * Empties the content container so the next open inflates fresh views, and refreshes the shop
     * balance after any pack purchase.
     */
    public void closeBuyPopcornScreen() {
        view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.INVISIBLE);
        ((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        CPLibrary.screenUp = "SH";
        if (userData != null)
            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
    }

    /**
     * Inflates the friend pyramid screen into the content container and wires it through
     * setupPyramid.
     */
    public void goPyramidScreen(View view) {
        CPLibrary.screenUp = "SHPYRAMID";
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_pyramid_screen, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupPyramid();
    }

    /**
     * Same teardown as the other content screens: clear the container, reset the marker and
     * refresh the balance.
     */
    public void closePyramidScreen(View view) {
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.INVISIBLE);
        ((ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        CPLibrary.screenUp = "SH";
        if (userData != null)
            ((TextView) this.view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
    }



  /**
   * Shows the Facebook login panel or the stats panel depending on whether an access token exists,
   * resets the labels to empty values and rewires every button. Called again after login
   * completes, so its listeners simply replace the earlier ones.
   */
  public void setupPyramid() {
    // Set up screens
    if (AccessToken.getCurrentAccessToken() == null) {
      // Not logged in Facebook
      view.findViewById(R.id.layout_facebook).setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_stats).setVisibility(View.GONE);
    } else {
      // Logged in Facebook
      view.findViewById(R.id.layout_facebook).setVisibility(View.GONE);
      view.findViewById(R.id.layout_stats).setVisibility(View.VISIBLE);
      getPyramidData();
    }
    // Set up UI
    final TextView lbl_pyramid_popcorn = (TextView) view.findViewById(R.id.lbl_pyramid_popcorn);
    final TextView lbl_pyramid_friends = (TextView) view.findViewById(R.id.lbl_pyramid_friends);
    final ImageView img_pyramid_bucket = (ImageView) view.findViewById(R.id.img_pyramid_bucket);
    final LinearLayout wrapper_logout = (LinearLayout) view.findViewById(R.id.wrapper_logout);
    final ScrollView scroll_pyramid_friends = (ScrollView) view.findViewById(R.id.scroll_pyramid_friends);
    final TextView lbl_facebook_login = (TextView) view.findViewById(R.id.lbl_facebook_login);
    lbl_facebook_login.setText(
      "You can earn popcorn every time your friends play a game!\n\n" +
      "- Log in with Facebook.\n" +
      "- Tap Invite and select friend(s).\n" +
      "- When a friend downloads the app and plays you will be awarded 50% of their winnings.\n" +
      "- Empty your bucket often; it can only hold a certain amount of popcorn.\n" +
      "- REMEMBER to tell your friends to log into the game with Facebook so you can collect popcorn."
    );
    // "COLLECT: 0" is the exact text pyramidCollectPopcorn checks to refuse collecting nothing, so
    // both places must change together.
    lbl_pyramid_popcorn.setText("COLLECT: 0");
    lbl_pyramid_friends.setText("0");
    img_pyramid_bucket.setVisibility(View.INVISIBLE);
    scroll_pyramid_friends.setVisibility(View.INVISIBLE);
    wrapper_logout.setVisibility(View.VISIBLE);
    // Setup listeners
    // LOG IN ------------------------
    view.findViewById(R.id.btn_facebook_login).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The result of this login arrives in the LoginManager callback registered in
        // onCreateView, which then calls getFacebookFriends.
        LoginManager.getInstance().logInWithReadPermissions(
          getActivity(), Arrays.asList("public_profile", "user_friends")
        );
      }
    });
    // LOG OUT ------------------------
    view.findViewById(R.id.btn_facebook_logout).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Logging out only swaps the panels back; the Facebook id stored in userData is left as it
        // is.
        LoginManager.getInstance().logOut();
        view.findViewById(R.id.layout_facebook).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_stats).setVisibility(View.GONE);
      }
    });
    // FRIENDS ------------------------
    view.findViewById(R.id.btn_pyramid_friends).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        pyramidSeeFriends();
      }
    });
    // COLLECT ------------------------
    view.findViewById(R.id.btn_pyramid_collect).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        pyramidCollectPopcorn();
      }
    });
    // INVITE ------------------------
    view.findViewById(R.id.btn_pyramid_invite).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        pyramidInviteFriends();
      }
    });
  }

  /**
   * Asks the Graph API for the signed-in user's id. When the account has no Facebook id yet, it
   * sends the id to the server and looks for the invite that brought the user in; in every
   * successful case the pyramid screen is rebuilt.
   */
  public void getFacebookFriends() {
    // Set up Facebook request
    AccessToken token = AccessToken.getCurrentAccessToken();
    GraphRequest graphRequest = GraphRequest.newMeRequest(
      token,
      new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
          String fbid = "";
          try {
            // Only "id" is read from the reply even though name and friends are requested; a reply
            // without it throws JSONException and is handled as a failed login below.
            fbid = jsonObject.getString("id");
            if(userData.fbid.length() == 0) {
              updateMyFacebookStatus(fbid);
              // Look for friend invites
              checkForFacebookInvites();
            }
            setupPyramid();
          } catch (JSONException e) {
            e.printStackTrace();
            // Logging out on failure makes the pyramid show the login panel again instead of an
            // empty stats panel.
            LoginManager.getInstance().logOut();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(shoppingFragment.this.getActivity());
            alertDialogBuilder
              .setTitle("PopcornTrivia")
              .setMessage("Sorry, Facebook login failed...")
              .setNegativeButton("OK...", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
          }
        }
      }
    );
    Bundle param = new Bundle();
    param.putString("fields", "id, name, friends");
    graphRequest.setParameters(param);
    graphRequest.executeAsync();
  }


  /**
   * Posts the "userFacebook" request linking this user id to the Facebook id; the reply is only
   * logged.
   */
  public void updateMyFacebookStatus(String fbid) {
    HashMap<String, String> params = new HashMap<>();
    params.put("request", "userFacebook");
    params.put("uid", Integer.toString(userData.uidV2));
    params.put("fbid", fbid);
    CPLibrary.GeneratePostCall httpPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
      @Override
      public void onFinished(String httpResult) {
        Log.v("PT", "FB UPDATE DONE " + httpResult);
      }
    });
    // The executor is taken from the host activity on first use; if that still gives none, the
    // task runs on AsyncTask's default executor.
    if(CPLibrary.threadPoolExecutor == null) resetThreadPoolExecutor();
    if (CPLibrary.threadPoolExecutor != null)
      httpPostCall.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
    else
      httpPostCall.execute(params);
  }

  /**
   * Reads the user's pending Facebook app requests and reports the sender of the earliest one to
   * the server; with no requests nothing is sent.
   */
  public void checkForFacebookInvites() {
    // Set up Facebook request
    AccessToken token = AccessToken.getCurrentAccessToken();
    GraphRequest graphRequest = GraphRequest.newMeRequest(
      token,
      new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
          try {
            // A reply without an "apprequests" object throws JSONException here and is only
            // logged, which is also the outcome when the user has no invites.
            JSONArray jsonArray = jsonObject.getJSONObject("apprequests").getJSONArray("data");
            String inviter = "";
            Date inviteDate = null;
            boolean haveInvite = false;
            // Keep the sender of the earliest invite
            for(int i = 0; i < jsonArray.length(); i++) {
              String dateString = jsonArray.getJSONObject(i).getString("created_time");
              // The pattern expects a Graph timestamp with a numeric offset such as +0000; a value
              // that fails to parse counts as the current time, so it only wins when no earlier
              // invite exists.
              SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
              Date convertedDate = new Date();
              try {
                convertedDate = format.parse(dateString);
              } catch (ParseException e) {
                e.printStackTrace();
              }
              // The first invite seeds the search; each later one replaces it only when strictly
              // earlier, so of two invites with the same time the first listed is kept.
              if(inviteDate == null) {
                inviteDate = convertedDate;
                inviter = jsonArray.getJSONObject(i).getJSONObject("from").getString("id");
                haveInvite = true;
              } else {
                if(inviteDate.after(convertedDate)) {
                  inviteDate = convertedDate;
                  inviter = jsonArray.getJSONObject(i).getJSONObject("from").getString("id");
                  haveInvite = true;
                }
              }
            }
            if(haveInvite) updateMyFacebookInvites(inviter);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    );
    Bundle param = new Bundle();
    param.putString("fields", "apprequests");
    graphRequest.setParameters(param);
    graphRequest.executeAsync();
  }

  /**
   * Posts the "userUpdateFacebookInvites" request naming the inviter's Facebook id; the reply is
   * only logged.
   */
  public void updateMyFacebookInvites(String fbid) {
    HashMap<String, String> params = new HashMap<>();
    params.put("request", "userUpdateFacebookInvites");
    params.put("uid", Integer.toString(userData.uidV2));
    params.put("inviter", fbid);
    CPLibrary.GeneratePostCall httpPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
      @Override
      public void onFinished(String httpResult) {
        Log.v("PT", "FB INVITES REGSITERED " + httpResult);
      }
    });
    if(CPLibrary.threadPoolExecutor == null) resetThreadPoolExecutor();
    if (CPLibrary.threadPoolExecutor != null)
      httpPostCall.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
    else
      httpPostCall.execute(params);
  }

  /**
   * Loads pyramid earnings for this user and fills the stats screen: collectible popcorn, number
   * of friends who joined, a bucket image showing how full the collection is, and one row per
   * friend with picture and earnings.
   */
  public void getPyramidData() {
    HashMap<String, String> params = new HashMap<>();
    params.put("request", "userPyramidStats");
    params.put("uid", Integer.toString(userData.uidV2));
    CPLibrary.GeneratePostCall httpPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
      @Override
      public void onFinished(String httpResult) {
        Log.v("PT", "PYRAMID STATS: " + httpResult);
        try {
          JSONObject jsonObject = new JSONObject(httpResult);
          // Setup UI
          TextView lbl_pyramid_popcorn = (TextView) view.findViewById(R.id.lbl_pyramid_popcorn);
          TextView lbl_pyramid_friends = (TextView) view.findViewById(R.id.lbl_pyramid_friends);
          ImageView img_pyramid_bucket = (ImageView) view.findViewById(R.id.img_pyramid_bucket);
          LinearLayout wrapper_logout = (LinearLayout) view.findViewById(R.id.wrapper_logout);
          LinearLayout wrapper_friends = (LinearLayout) view.findViewById(R.id.wrapper_friends);
          ScrollView scroll_pyramid_friends = (ScrollView) view.findViewById(R.id.scroll_pyramid_friends);
          // Update UI
          lbl_pyramid_popcorn.setText("COLLECT: " + jsonObject.getString("popcorn_earned"));
          lbl_pyramid_friends.setText(jsonObject.getString("friends_joined"));
          // popcorn_earned must be a decimal integer string; anything else throws
          // NumberFormatException, which this catch does not handle.
          int popEarned = Integer.parseInt(jsonObject.getString("popcorn_earned"));
          // Fill pyramid jar
          String usersettings = CPLibrary.getLocalData("usersettings", false);
          JSONObject jsonObjectUS = new JSONObject(usersettings);
          // The bucket capacity comes from the locally stored "usersettings" JSON, not from this
          // reply.
          float popBucketSize = Float.parseFloat(jsonObjectUS.getString("pyramidbucket"));
          // Picks the fill image by earnings against capacity. With a capacity of 1000: 0 shows
          // the empty bucket, 50 image 1 (under 100), 300 image 2 (under 400), 700 image 3 (under
          // 800), 999 image 4 and 1000 or more the full one.
          if(popEarned == 0) {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_0);
          } else if(popEarned < popBucketSize * 0.1) {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_1);
          } else if(popEarned < popBucketSize * 0.4) {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_2);
          } else if(popEarned < popBucketSize * 0.8) {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_3);
          } else if(popEarned < popBucketSize) {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_4);
          } else {
            img_pyramid_bucket.setImageResource(R.drawable.img_pyramid_bucket_5);
          }
          img_pyramid_bucket.setVisibility(View.VISIBLE);
          wrapper_logout.setVisibility(View.VISIBLE);
          // Every refresh returns to the bucket view with the friend list hidden.
          scroll_pyramid_friends.setVisibility(View.GONE);
          // Rows from an earlier refresh are removed first so refreshing does not duplicate
          // friends.
          wrapper_friends.removeAllViews();
          // Update friends
          JSONArray jsonArrayUsers = jsonObject.getJSONArray("users");
          for(int i = 0; i < jsonArrayUsers.length(); i++) {
            JSONObject user = jsonArrayUsers.getJSONObject(i);
            LinearLayout friendLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_pyramid_friend, null);
            ImageView img_friend = (ImageView) friendLayout.findViewById(R.id.img_friend);
            TextView lbl_friend = (TextView) friendLayout.findViewById(R.id.lbl_friend);
            // Avatar
            String imageURL = "https://graph.facebook.com/" + user.getString("fbid") + "/picture?width=50&height=50";
            Picasso.with(
              FacebookSdk.getApplicationContext()
            )
            .load(imageURL)
            .transform(new RoundedTransformation(50, 4))
            .into(img_friend);
            // Label
            lbl_friend.setText(user.getString("name") + "\nEarned " + user.getString("popcorn") + " popcorn");
            // Add
            wrapper_friends.addView(friendLayout);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    if(CPLibrary.threadPoolExecutor == null) resetThreadPoolExecutor();
    if (CPLibrary.threadPoolExecutor != null)
      httpPostCall.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
    else
      httpPostCall.execute(params);
  }

  /**
   * Toggles between the bucket view and the scrolling friend list; the logout row is hidden while
   * the list is showing.
   */
  public void pyramidSeeFriends() {
    Log.v("PT", "Tap see friends");
    // Setup UI
    ImageView img_pyramid_bucket = (ImageView) view.findViewById(R.id.img_pyramid_bucket);
    LinearLayout wrapper_logout = (LinearLayout) view.findViewById(R.id.wrapper_logout);
    ScrollView scroll_pyramid_friends = (ScrollView) view.findViewById(R.id.scroll_pyramid_friends);
    if(scroll_pyramid_friends.getVisibility() == View.VISIBLE) {
      scroll_pyramid_friends.setVisibility(View.GONE);
      img_pyramid_bucket.setVisibility(View.VISIBLE);
      wrapper_logout.setVisibility(View.VISIBLE);
    } else {
      scroll_pyramid_friends.setVisibility(View.VISIBLE);
      img_pyramid_bucket.setVisibility(View.GONE);
      wrapper_logout.setVisibility(View.GONE);
    }
  }

  /**
   * Collects pyramid earnings once the label shows something other than zero and no collect is in
   * flight. The server's award is added to the local balance and saved, the stats are reloaded,
   * and an award equal to the bucket capacity triggers a warning that the bucket had been full.
   */
  public void pyramidCollectPopcorn() {
    TextView lbl_pyramid_popcorn = (TextView) view.findViewById(R.id.lbl_pyramid_popcorn);
    if(!lbl_pyramid_popcorn.getText().toString().equals("COLLECT: 0") && !collectingPopcornFromPyramid) {
      collectingPopcornFromPyramid = true;
      HashMap<String, String> params = new HashMap<>();
      params.put("request", "userPyramidPopcorn");
      params.put("uid", Integer.toString(userData.uidV2));
      CPLibrary.GeneratePostCall httpPostCall = new CPLibrary.GeneratePostCall("https://api.backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
        @Override
        public void onFinished(String httpResult) {
          Log.v("PT", "FB UPDATE DONE " + httpResult);
          try {
            JSONObject jsonObject = new JSONObject(httpResult);
            // The award is the amount the server returns, which can differ from the number shown
            // on the label.
            int popAward = Integer.parseInt(jsonObject.getString("popaward"));
            String usersettings = CPLibrary.getLocalData("usersettings", false);
            JSONObject jsonObjectUS = new JSONObject(usersettings);
            // Parsed as an int here, while getPyramidData parses the same value as a float, so the
            // setting must be a whole number for collecting to work.
            int popBucketSize = Integer.parseInt(jsonObjectUS.getString("pyramidbucket"));
            // Update popcorn
            userData.popcorn += popAward;
            userData.saveData();
            // Update UI
            getPyramidData();
            String message = "You've been credited " + popAward + " popcorn.";
            // An award exactly equal to capacity means the bucket had filled, so earnings beyond
            // it may not have been kept; the longer message asks the user to collect more often.
            if(popAward == popBucketSize) {
              message = "You've been credited " + popAward + " popcorn. Keep in mind, this is the max amount, if your friends are earning you more, come back more often not to waste any...";
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(shoppingFragment.this.getActivity());
            alertDialogBuilder
              .setTitle("PopcornTrivia")
              .setMessage(message)
              .setNegativeButton("OK", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // The in-flight flag is cleared on success and on a JSON error so Collect works again.
            collectingPopcornFromPyramid = false;
          } catch (JSONException e) {
            e.printStackTrace();
            collectingPopcornFromPyramid = false;
          }
        }
      });
      if(CPLibrary.threadPoolExecutor == null) resetThreadPoolExecutor();
      if (CPLibrary.threadPoolExecutor != null)
        httpPostCall.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
      else
        httpPostCall.execute(params);
    }
  }

  /**
   * Opens the Facebook app invite dialog with an app link that carries this user's id, which is
   * how an invite is tied to its sender; when the dialog cannot be shown nothing happens.
   */
  public void pyramidInviteFriends() {
    String appLinkUrl = "https://game.example/applink/" + userData.uidV2;
    String previewImageUrl = "https://game.example/images/Facebook_Share_Photo.jpg";
    if (AppInviteDialog.canShow()) {
      AppInviteContent content = new AppInviteContent.Builder()
        .setApplinkUrl(appLinkUrl)
        .setPreviewImageUrl(previewImageUrl)
        .build();
      AppInviteDialog.show(this, content);
    }
  }

  /**
   * Picasso transformation that clips an image to a rounded rectangle inset by a margin, used for
   * friend pictures.
   */
  public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int margin;

    // radius is the corner radius in pixels
    // margin is the border in pixels
    public RoundedTransformation(final int radius, final int margin) {
      this.radius = radius;
      this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
      final Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

      final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(output);
      // The shader paints the source only inside the inset rounded rectangle, and the rest of the
      // new ARGB_8888 bitmap stays transparent. For a 50 pixel picture with margin 4 the rectangle
      // runs from 4 to 46, and a radius of 50 is larger than half of that 42 pixel side, so the
      // corners meet and the picture becomes a circle.
      canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
      // Picasso expects a transformation that returns a new bitmap to recycle the source itself.
      if (source != output) source.recycle();
      return output;
    }

    @Override
    public String key() { return "rounded"; }
  }



    /**
     * Builds the builder's working state and part strip: copies the saved avatar into sessionBP,
     * picks the parts to show, connects the strip to the category label, lists the categories,
     * installs swipe handling, draws the avatar after a short delay and prices the difference.
     */
    private void setupList() {
        final FrameLayout flBA = view.findViewById(R.id.fl_BA_AvatarBodyParts);
        flBA.setVisibility(View.VISIBLE);
        // Cloned so edits in the builder leave userData.currentAvatar untouched until saveChanges.
        sessionBP = userData.currentAvatar.clone();
        orderedSession = userData.currentAvatar.clone();
        // Sorted only for binary search; sessionBP keeps the slot order.
        Arrays.sort(orderedSession);

        RecyclerView recyclerView = view.findViewById(R.id.rv_bodyparts);

        filtered = new ArrayList<>();
        for (int ct=0;ct < avatarParts.size();ct++) {
            // A part appears if it is flagged for display or already owned, so hidden parts the
            // user bought still show.
            if (avatarParts.get(ct).display == 1 || userData.ownedBodyParts.contains(avatarParts.get(ct).id)) {
                filtered.add(avatarParts.get(ct));
            }
        }
        abp = new Adapter_BodyParts(CPLibrary.contxt, isPortrait, filtered);
        recyclerView.setAdapter(abp);
        // A horizontal grid with one row, so the strip scrolls sideways one item per column.
        gridLayoutManager = new GridLayoutManager(CPLibrary.contxt, 1, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling settles, the label follows the category of the first fully
                // visible part; the null check covers a scroll that ends after onDestroyView.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && view != null) {
                    int firstVisible = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                    String cat = filtered.get(firstVisible).category;
                    ((TextView) view.findViewById(R.id.tv_BA_CatSelTxt)).setText(AvatarPart.catDisplayName(cat));
                    // currentCat is recovered by display name, so swipes continue from the
                    // category now on screen.
                    currentCat = findCurrentCatValue(AvatarPart.catDisplayName(cat));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisible = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                String category = filtered.get(firstVisible).category;
            }
        });

        // Categories come from the whole catalogue, not just the shown parts, and are trimmed
        // before comparison so names differing only by spaces count once.
        cats.clear();
        for (AvatarPart thisPart : avatarParts) {
            if (!cats.contains(thisPart.category.trim())) {
                cats.add(thisPart.category.trim());
            }
        }

        // Guards against an index left over from a catalogue that had more categories.
        if (currentCat >= cats.size()) { currentCat = 0;}
        // goAvatarScreen clears selectedCategory, so opening the builder normally shows the first
        // category.
        if (selectedCategory.length() == 0) { selectedCategory = AvatarPart.catDisplayName(cats.get(currentCat));}

        TextView theTV = view.findViewById(R.id.tv_BA_CatSelTxt);
        ((FrameLayout)theTV.getParent()).getWidth();
        theTV.setText(selectedCategory);

        // Installs the swipe and tap handling on the category selector.
        setGestureDetector();

        //next we display what we have now
        Handler dh = new Handler();
        // Drawing waits 100 ms so the avatar frame has a measured height; displayAvatar skips its
        // scaling while the height is 0.
        dh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayAvatar(sessionBP, (FrameLayout)view.findViewById(R.id.fl_BA_AvatarBodyParts));
                }
            }, 100L);

        // Shows or hides the purchase button and writes the bonus line for the freshly copied
        // avatar.
        calculatePops();
        theTV.setX(0);

    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //---------- TOP CATEGORY SELECTION CENTER - BEGIN -----------------
    //------------------------------------------------------------------
    private void leftSwipeCat() {
        // Moves to the next category, wrapping at the end: with eight categories, index 7 goes to
        // 0.
        if (currentCat+1 < cats.size()) {
            currentCat += 1;
        } else {
            currentCat = 0;
        }
        selectedCategory = AvatarPart.catDisplayName(cats.get(currentCat)).trim();

        final TextView textIn = view.findViewById(R.id.tv_BA_CatSelAlt);
        int widthContainer = ((FrameLayout)textIn.getParent()).getWidth();
        // Duration 0 jumps the incoming label to just beyond the right edge before the slide
        // starts.
        textIn.animate().x(widthContainer).setDuration(0).start();
        textIn.setText(selectedCategory);

        final TextView textOut = view.findViewById(R.id.tv_BA_CatSelTxt);
        final float posicion = 0;
        checkCatArrows();
        ((FrameLayout)(textIn.getParent())).getWidth();

                    // The outgoing label slides left by the container width over 300 ms while the
                    // incoming one slides to 0 at the same time; at the end the outgoing label
                    // takes the new text at 0, the incoming one is hidden, and the strip scrolls
                    // to that category's first part.
                    textOut.animate().x(-widthContainer).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                            textIn.animate().x(posicion).setDuration(300).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        textOut.setText(selectedCategory);
                        textOut.setX(posicion);
                        textIn.setVisibility(View.INVISIBLE);
                        textIn.setX(0);
                        // The strip jumps so that the category's first shown part is at the start.
                        int jumpTo = findCatFirstBodyPart(cats.get(currentCat));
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
        // Moves to the previous category, wrapping from the first to the last.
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
        // The incoming label is placed one container width to the left so it slides in from that
        // side, the mirror of leftSwipeCat.
        textIn.animate().x(-width).setDuration(0).start();

        final TextView textOut = view.findViewById(R.id.tv_BA_CatSelTxt);

        final float posicion = 0;
        ((FrameLayout) (textIn.getParent())).getWidth();
        checkCatArrows();

        textOut.animate().x(width).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The incoming label becomes visible only as the slide starts, so it is
                        // not seen while parked off to the side.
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
                        // Scrolls so the category's first part is on screen, without the zero
                        // offset used by leftSwipeCat.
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

    private void setGestureDetector() {
        // Flings and taps on the category selector are interpreted by MyGestureDetector in "CAT"
        // mode.
        gestureDetectorCat = new GestureDetector(CPLibrary.contxt, new MyGestureDetector("CAT"));
        LinearLayout motiondetector = view.findViewById(R.id.fl_BA_CatSelector);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // The detector's onDown returns true, which keeps the rest of the gesture coming
                // so flings and single taps can be recognised.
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
        // Counts parts left out of the strip before the first match and subtracts them. With the
        // catalogue hidden part, shown part, Hat part, asking for Hat gives y 2 minus 1 skipped,
        // so position 1 in the strip; an unknown category gives 0.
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
        // Reverse of catDisplayName over cats; a name that matches nothing gives 0, the first
        // category.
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
        // Fades in the bonus banner for the part just picked over 300 ms, then fades it out after
        // five seconds.
        TextView _text = view.findViewById(R.id.tv_Shopping_BA_incrementText);
        final FrameLayout _parent = (FrameLayout)_text.getParent();
        _text.setText("Grants +" + (pSelectedPart.bonus) + "% Popcorn Bonus");

                _parent.animate().alpha(1).setStartDelay(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Listeners are removed before the fade-out, and that animation gets a
                        // null listener, so its end does not start yet another fade.
                        animation.removeAllListeners();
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
    private void calculatePops() {
        // Compares the working avatar with the saved one over the eight slots: any differing slot
        // sets isDiff, unowned selected parts add their price to purchasePops, and both sides'
        // part bonuses are summed to show the bonus change. The purchase button offers "Purchase"
        // with the total, "Equip" for owned parts only, or is hidden when nothing changed.
        purchasePops = 0;
        int cant = 0;
        double avatarBonusNew = 0;
        double avatarBonusExist = 0;
        isDiff = false;
        // Eight fixed slots, so both sessionBP and currentAvatar must hold at least eight entries.
        for (int ct=0;ct<8;ct++) {
            if (sessionBP[ct] != userData.currentAvatar[ct]) {
                isDiff = true;
            }

            if (sessionBP[ct] > 0) {
                if (!userData.ownedBodyParts.contains(sessionBP[ct])) {
                    // Every selected id must exist in avatarParts; an unknown id makes the lookup
                    // return nothing and the field access fail here.
                    purchasePops += AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts).price;
                    cant++;
                }
                avatarBonusNew += AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts).bonus;
            }
            if (userData.currentAvatar[ct] > 0) {
                avatarBonusExist += AvatarPart.getPartPlacementFromId(userData.currentAvatar[ct], avatarParts).bonus;
            }
        }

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

        // The bonus change is cut to a whole percent, so a difference of 2.5 shows as 2 and one
        // under 1 adds no suffix at all.
        int _diff = (int) Math.abs(avatarBonusNew - avatarBonusExist);
        String inColor = "(";
        inColor += positivo ? "+" : "-";
        inColor += Integer.toString(_diff) + "%)    ";
        // The label shows the saved avatar's bonus, with the change from the working copy
        // appended. Existing 10 and new 25 give "Avatar Bonus:10%" followed by "(+15%)" in green.
        String string = "Avatar Bonus:" + (int)avatarBonusExist + "%    " ;
        SpannableString spanText = new SpannableString(string);

        if (_diff > 0) {
            string +=  inColor;
            spanText = new SpannableString(string);
            // Only the appended change is coloured: green when the working avatar's bonus is
            // higher, red otherwise.
            spanText.setSpan(new ForegroundColorSpan( positivo ? Color.GREEN : Color.RED ), string.indexOf(inColor), string.indexOf(inColor)+inColor.length(), 0);
        }

        ((TextView)view.findViewById(R.id.tv_Shopping_BA_AvatarBonus)).setText(spanText);

    }


    /**
     * Handles the purchase button. The balance is checked against the total from the last
     * calculatePops; with enough popcorn the total is rebuilt and confirmed before saveChanges,
     * otherwise the user is offered the popcorn shop.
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
            // Recomputed from scratch so the total and the itemised message list exactly the same
            // parts.
            purchasePops = 0;
            for (int ct=0;ct<8;ct++) {
                if (sessionBP[ct] > 0) { //only if a bodypart is selected
                    if (!userData.ownedBodyParts.contains(sessionBP[ct])) {
                        AvatarPart thisPart = AvatarPart.getPartPlacementFromId(sessionBP[ct], avatarParts);
                        // Free unowned parts are neither charged nor listed here and are not sent
                        // as bought, although saveChanges still marks them owned locally.
                        if (thisPart.price > 0) {
                            purchasePops += thisPart.price;
                            msg += thisPart.category + ": " + thisPart.name + "  -  " + thisPart.price + "\n";
                            partsBought.add(thisPart.id);
                        }
                    }
                }
            }

            final ArrayList<Integer> partsBoughtF = partsBought;
            // A positive total needs confirmation; a change of owned or free parts only is saved
            // straight away as an equip.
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
                // Equipping only: nothing is charged, but the server is still told of the new
                // avatar.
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
                            // Leads to the popcorn pack screen; the builder stays open underneath.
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
     * Commits the working avatar: every selected part becomes owned, each differing slot is copied
     * into the saved avatar, and the new bonus is summed. The price is deducted and everything
     * posted as "newBodyparts"; on a "fail" reply the deduction, avatar and bought parts are
     * rolled back and the server's error is shown.
     */
    private void saveChanges(final ArrayList<Integer> pPartsBought, final int[] pPreviousAvatar) {
        //also recalculate the bonus percent
        double avatarBonusNew = 0;
        // Here a missing part is skipped, unlike in calculatePops.
        AvatarPart _thisPart;

        for (int ct = 0; ct < 8; ct++) {
            // Free parts are added to owned parts as well, so they appear as "Owned" afterwards.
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

        // Passes the final slot ids and the catalogue to CPLibrary.checkAvatarCreated.
        CPLibrary.checkAvatarCreated(sessionBP, avatarParts);

        if (abp != null) {
            // The strip is rebound so newly owned parts switch from a price to "Owned".
            abp.notifyDataSetChanged();
        }

        //send it all to the server
        try {
            if (purchasePops > 0) {
                // The balance is reduced before the server answers; the "fail" branch gives it
                // back.
                userData.updatePopcorn(-purchasePops);
            }

            //did he qualify for a new bonus?
            if (avatarBonusNew >= 40) {
                // A total bonus of at least 40 adds gift "24" with status "0", which
                // updatePendingGiftsDisplay counts as waiting to be claimed; an entry already
                // there is left as it is.
                if (!userData.bonusStatus.containsKey("24")) {
                    userData.bonusStatus.put("24", "0");
                }
            }

            // The sync payload is built after the local changes above, with the ids of the newly
            // bought parts and the action name added to it.
            HashMap<String, String> params = userData.saveSyncDataV2("BA");
            params.put("mybodyparts", new JSONArray(pPartsBought).toString());
            params.put("action", "newBodyparts");

            UserData.saveDataV2 saveData = new UserData.saveDataV2("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject resultJSON = new JSONObject(result);
                        String resultStatus = resultJSON.getString("status");
                        if (resultStatus.equals("success")) {
                            // Saved locally only after the server accepts; afterwards the balance,
                            // gift badge and purchase button are refreshed.
                            userData.saveData();

                            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
                            updatePendingGiftsDisplay();
                            calculatePops();

                        } else if (resultStatus.equals("fail")){
                            // Refunds using the purchasePops field at the time of the reply.
                            if (purchasePops > 0) {
                                userData.updatePopcorn(purchasePops);
                            }

                            //go back to previous avatar state and remove bodyParts
                            userData.currentAvatar = pPreviousAvatar.clone();
                            // Removes only parts that were charged for; other parts added to owned
                            // parts above stay.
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
     * Counts gifts whose status is "0" and shows that number on the host activity's badge, hiding
     * the badge when there are none.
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

    /**
     * Lets the host ask whether leaving would drop unsaved builder changes; recomputes first so
     * the answer reflects the current selection.
     */
    protected boolean changesPending() {
        calculatePops();
        return isDiff;
    }

    /**
     * Asks before leaving the builder with unsaved changes and, on Yes, stops its video and
     * carries out the navigation named by whatNext. MultiPlayer accepts MP, ST, RN, GI and SH,
     * MainActivity accepts SP, ST, RN, GI and SH; SH stays in the shop through cleanChanges, and
     * any other code does nothing after stopping the video.
     */
    protected void confirmDiscard(final String whatNext){
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("PopcornTrivia").setMessage("Are you sure you want to leave without equipping your item(s)?").setCancelable(false).setNegativeButton("No",null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int inId) {
                // The video is stopped and dropped so it does not keep playing behind the next
                // screen.
                if (backgroundVideo != null){
                    backgroundVideo.stopPlayback();
                    backgroundVideo = null;
                }
                view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
                if (getActivity().getClass().getSimpleName().equals("MultiPlayer")) {
                    if (whatNext.equals("MP")) {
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

    /**
     * Hides the builder and empties the working avatar; the next opening copies the saved avatar
     * again in setupList.
     */
    private void cleanChanges(){

        view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        // Eight zeros means every slot is empty.
        sessionBP = new int[] {0,0,0,0,0,0,0,0};
        if (userData != null){
                ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
        }
        CPLibrary.screenUp = "SH";
    }

    /**
     * Draws the builder's avatar from eight part ids. The avatar frame is scaled and moved to fit
     * the screen, each slot loads its part image from the bodyparts folder in app storage or from
     * the web when missing, and the backdrop plays its video when one is stored. Sizing always
     * uses the builder frame, whatever pContainer is.
     */
    private void displayAvatar(int[] pActuales, FrameLayout pContainer){
        FrameLayout avatarContainer;
        avatarContainer = (FrameLayout) view.findViewById(R.id.fl_BA_AvatarBodyParts);
        avatarContainer.setVisibility(View.VISIBLE);
        avatarContainer.invalidate();
        DisplayMetrics displayMetrics = CPLibrary.contxt.getResources().getDisplayMetrics();
        // Portrait scale is the frame's width divided by 0.872, over its height: a 436 by 600
        // frame gives 500/600, about 0.83. The frame is then shifted so its bottom lands at 98
        // percent of its height; with a height of 600 and a bottom at 700 that is 588 minus 700,
        // so -112.
        if (isPortrait && (avatarContainer.getHeight() > 0)) {
            float widthRatio = (float) ((avatarContainer.getWidth() / 0.872) / avatarContainer.getHeight());
            avatarContainer.setScaleX(widthRatio);
            avatarContainer.setScaleY(widthRatio);

            double ratio = ((double) displayMetrics.widthPixels / (double) displayMetrics.heightPixels);
            int newPos = (int) (avatarContainer.getHeight() * 0.98) - avatarContainer.getBottom();
            avatarContainer.setTranslationY(newPos);
        } else if (!isPortrait && (avatarContainer.getHeight() > 0)){
            // Landscape scale is 0.57 divided by the frame's width-to-height ratio: an 800 by 600
            // frame gives 0.57/1.333, about 0.43, and the bottom then lands at 94 percent of the
            // height.
            double targetSize = 0.57f;
            float widthRatio = (float) (targetSize / ((double) avatarContainer.getWidth() / avatarContainer.getHeight()));
            avatarContainer.setScaleX(widthRatio);
            avatarContainer.setScaleY(widthRatio);

            double ratio = ((double) displayMetrics.widthPixels / (double) displayMetrics.heightPixels);
            int newPos = (int) (avatarContainer.getHeight() * 0.94) - avatarContainer.getBottom();
            avatarContainer.setTranslationY(newPos);
        }

        // View ids listed in slot order, so index ct here matches slot ct of pActuales.
        int[] imageViews = new int[] {R.id.iv_buildavatar_bkg, R.id.iv_buildavatar_body,R.id.iv_buildavatar_eyes,R.id.iv_buildavatar_face,R.id.iv_buildavatar_hat,R.id.iv_buildavatar_left,R.id.iv_buildavatar_right,R.id.iv_buildavatar_weapons};
        try {
            AvatarPart rightArm = AvatarPart.getPartPlacementFromId(pActuales[6],avatarParts);
            // An empty right-arm slot counts as allowing a weapon without its arm changing;
            // otherwise the right arm's restriction value decides.
            String canHavegun;
            if (pActuales[6] == 0){
                canHavegun = "1";
            } else {
                canHavegun = rightArm.restriction;
            }
            boolean withGun;
            // When a weapon is worn and the right arm's restriction is "0", the arm is drawn from
            // its weapon-holding variant, whose file name replaces "_right_" with "_gun_".
            if ((pActuales[7] != 0) && (canHavegun.equals("0"))){
                withGun = true;
            } else {
                withGun = false;
            }
            File pDisplayArm = null;
            if (withGun){
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName.replace("_right_","_gun_"));
            } else if (pActuales[6] != 0) {
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + rightArm.fileName);
            }
            for (int ct = 0;ct < 8;ct++) {
                ImageView theImageView = (ImageView) pContainer.findViewById(imageViews[ct]);
                if (pActuales[ct] != 0) {
                    theImageView.setVisibility(View.VISIBLE);
                    File theImageFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/" + AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts).fileName);
                    // The right-arm slot always uses the file chosen above, so the weapon variant
                    // shows when needed.
                    if (ct == 6){
                        theImageFile = pDisplayArm;
                    }

                    if (ct == 7){
                        // Weapon offsets are given for a 900px wide image; scale them to the view
                        float ratio = 900.0f / theImageView.getWidth();
                        // Worked example: an image view 300 pixels wide gives a ratio of 3, so an
                        // arm offset of 90 moves the weapon 30 pixels.
                        float offsetX = (float) rightArm.offsetx / ratio;
                        float offsetY = (float) rightArm.offsety / ratio;
                        theImageView.setTranslationX(offsetX);
                        theImageView.setTranslationY(offsetY);
                    }

                    // A missing local file is loaded from the web at once and downloaded for next
                    // time by assetNotFound.
                    if (theImageFile.exists()) {
                        SpinIt.picasso.with(CPLibrary.contxt).load(theImageFile).into(theImageView);
                    } else {
                        assetNotFound(AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts),theImageView,theImageFile.getName());
                    }
                } else {
                    theImageView.setImageResource(0);
                    theImageView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception err){
            err.printStackTrace();
        }
        // A backdrop with a stored video plays it instead of the still backdrop image; otherwise
        // the still image is shown.
        File backGroundFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pActuales[0]) + ".mp4");
        if ((backGroundFile.exists())){
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.VISIBLE);
            playAvatarVideo(pActuales[0]);

            pContainer.findViewById(R.id.iv_buildavatar_bkg).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.GONE);
            pContainer.findViewById(R.id.iv_buildavatar_bkg).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads and loops the video for a backdrop id, unless that id is already the one playing. If
     * playback fails, both stored videos for that backdrop are deleted and the still image is
     * shown, so later drawings use the image.
     */
    protected void playAvatarVideo(int pId){
        if (pId != currentlyPlayingVideoId) {

            backgroundVideo = (VideoView) view.findViewById(R.id.vv_buildavatar_background);
            view.findViewById(R.id.vv_buildavatar_background).setVisibility(View.VISIBLE);

            Uri video = Uri.parse(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pId) + ".mp4");
            final String videoPath = CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(pId) + ".mp4";
            final String videoPathLights = CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(pId) + ".mp4";

            // The stretching listener is attached to each new load, so the video's proportions are
            // corrected on layout.
            backgroundVideo.setVideoURI(video);
            backgroundVideo.addOnLayoutChangeListener(olclSF);
            backgroundVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The prepared listener removes itself so preparing the same view again does
                    // not restart or re-configure it.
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
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    return true;
                }
            });

            // Recorded only after setup, so the same backdrop is not reloaded on the next draw.
            currentlyPlayingVideoId = pId;
        }
    }

    /**
     * Shows a part image from the web immediately and downloads the files it needs into app
     * storage for later: the part image and its thumbnail, the weapon-holding variant for right
     * arms with restriction "0", and for backdrops both videos from the phone or tablet folder
     * according to orientation.
     */
    protected void assetNotFound(AvatarPart thisPart,ImageView pTheView,String pWebFileName){
        try {
            // Loads pWebFileName, which may be the weapon variant's name, while the downloads
            // below use the part's own file name.
            SpinIt.picasso.with(localContext).load("https://api.trivia-assets.example/pops_bodyparts/"+pWebFileName).into(pTheView);
            //Download The File That Wasn't Found:
            imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/"+thisPart.fileName,localContext.getFilesDir() + "/bodyparts/" + thisPart.fileName);
            imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/thumb_"+thisPart.fileName,localContext.getFilesDir() + "/bodyparts/thumb_" + thisPart.fileName);
            //Check if it's a gun right arm, if it is... download that one too!
            if ((thisPart.category.equals("Right Arm")) && (thisPart.restriction.equals("0"))){
                imageDownloader.downloadThis("https://api.trivia-assets.example/pops_bodyparts/" + thisPart.fileName.replace("_right_","_gun_"),localContext.getFilesDir() + "/bodyparts/" + thisPart.fileName.replace("_right_","_gun_"));
            }
            //Check if it's a backdrop piece... download the video file as well!
            if (thisPart.category.equals("Backdrop")){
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


    /**
     * Starts the pack carousel on the first pack, replaces the default pop counts with the stored
     * "popcounts" list, shows the balance, and wires fling gestures and the price tap that starts
     * a purchase.
     */
    private void setupBP(){
        current_popcorn = 0;
        // Drawn before the stored counts are applied; the count label is written again at the end
        // of this method.
        updatePopImages();

        String[] stringPopcorns = CPLibrary.getLocalData("popcounts");

        for (int x = 0;x < stringPopcorns.length; x++) {
            // The stored list must hold integer strings and at most six entries, since each one is
            // written into the six-entry mPopcorns.
            mPopcorns[x] = Integer.parseInt(stringPopcorns[x]);

        }

        ((TextView) view.findViewById(R.id.tv_Shopping_BP_CurrentPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
        gestureDetectorPopcorn = new GestureDetector(CPLibrary.contxt, new MyGestureDetectorPopcorn());
        RelativeLayout motiondetector = (RelativeLayout) view.findViewById(R.id.rl_Shopping_BP_Images);
        motiondetector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorPopcorn.onTouchEvent(event);
            }
        });

        // Prices are shown as US dollars with two decimals, laid out by the device locale; 0.99
        // under a US locale reads "$0.99".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        format.setMinimumFractionDigits(2);
        ((TextView) view.findViewById(R.id.tv_Shopping_BP_Price)).setText(format.format(mPrice[0]));
        view.findViewById(R.id.tv_Shopping_BP_Price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("PT","SHOULD START PURCHASE ON ITEM: "+current_popcorn);
                // Buys the pack currently centred, chosen by current_popcorn.
                purchaseOneProduct(null);
            }
        });

        ((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsBought)).setText(NumberFormat.getInstance().format(mPopcorns[0]));
        ((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsTitle)).setText(mTitles[0]);

    }

    /**
     * Moves to the next pack, stopping at index 5, the last one. The strip slides left by one
     * image width over 300 ms, then snaps back and updatePopImages redraws each slot with its
     * shifted image, so it looks as if it has moved one place.
     */
    private void swipePopcornsNext(){
        if (current_popcorn < 5) {
            current_popcorn++;

            LinearLayout images = (LinearLayout) view.findViewById(R.id.ll_Shopping_BP_Images);
            ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
            float width = pop_mid.getWidth();
            float position = (1 * width) * -1;
            ObjectAnimator animation = ObjectAnimator.ofFloat(images, "translationX", 0, position);
            animation.setDuration(300);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is removed first so the instant reverse below does not run this
                    // end handler again.
                    animation.removeListener(this);
                    // Duration 0 makes the reverse snap the strip back at once.
                    animation.setDuration(0);
                    ((ValueAnimator) animation).reverse();

                    updatePopImages();
                }
            });
            animation.start();
        }
    }

    private void swipePopcornsPrev(){
        // Mirror of swipePopcornsNext: stops at index 0 and slides right before snapping back.
        if (current_popcorn > 0) {
            current_popcorn--;
            LinearLayout images = (LinearLayout) view.findViewById(R.id.ll_Shopping_BP_Images);
            ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
            float width = pop_mid.getWidth();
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

	//Shows the selected popcorn pack in the middle, its neighbours faded on the sides
	private void updatePopImages() {
		// Clears any offset left by a swipe before the images are reassigned.
		view.findViewById(R.id.ll_Shopping_BP_Images).setX(0f);
		ImageView pop_left_os = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsLeftOffScreen);
		ImageView pop_left = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsLeft);
		ImageView pop_mid = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsCenter);
		ImageView pop_right = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsRight);
		ImageView pop_right_os = (ImageView) view.findViewById(R.id.img_Shopping_BP_PopsRightOffScreen);
		
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		format.setCurrency(Currency.getInstance("USD"));
		format.setMinimumFractionDigits(2);
		((TextView) view.findViewById(R.id.tv_Shopping_BP_Price)).setText(format.format(mPrice[current_popcorn]));
		((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsBought)).setText(NumberFormat.getInstance().format(mPopcorns[current_popcorn]));
		((TextView) view.findViewById(R.id.tv_Shopping_BP_PopsTitle)).setText(mTitles[current_popcorn]);
		
		// Each index puts its pack in the centre at full opacity and its neighbours at half
		// opacity; slots with no pack beyond the first or last are hidden with alpha 0.
		if(current_popcorn == 0) {
			pop_left_os.setAlpha(0f);
			pop_left.setAlpha(0f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
		}
		
		if(current_popcorn == 1) {
			pop_left_os.setAlpha(0f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
		}
		
		if(current_popcorn == 2) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp1_buckets));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
		}
		
		if(current_popcorn == 3) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(.5f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp2_popcorn_maker));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
		
		if(current_popcorn == 4) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(.5f);
			pop_right_os.setAlpha(0f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp3_popcorn_machine));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
		
		if(current_popcorn == 5) {
			pop_left_os.setAlpha(.5f);
			pop_left.setAlpha(.5f);
			pop_mid.setAlpha(1f);
			pop_right.setAlpha(0f);
			pop_right_os.setAlpha(0f);
			pop_left_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp4_popcorn_small_cart));
			pop_left.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp5_popcorn_large_cart));
			pop_mid.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
			pop_right_os.setImageDrawable(ContextCompat.getDrawable(CPLibrary.contxt, R.drawable.bp6_popcorn_buildings));
		}
	}
	
	public void purchaseOneProduct(View view) {
    	try {
    		// Asks billing API version 3 for a buy intent for the centred pack's product id as an
    		// in-app item, with a developer payload string. The returned bundle carries the
    		// PendingIntent under "BUY_INTENT".
    		Bundle buyIntentBundle = mService.getBuyIntent(3, this.getActivity().getPackageName(), buckets[current_popcorn], "inapp", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApUU6WK3gThcAcKiKlmxwyIFRufP8W+2S3Q5hP9Vxydgb0e/HImZc/Jb1KjZ7qI+IAj4fv2kzLv3iutGLqO99Yhfz7gkt8aklucA2t36NNxpRpqCUEahcS9gPKS9KyEeRD/o0OHm3QB7plOIQ52rhNAFV5EE2X9qfRYReLzPAAZvSo+adMXLQtE9ckCtKA25AKaonfQ6Dns5I+YW5MWeFTs5enUDa9IQVtIFxocaIG7mEhlTSlCEaCSkS0XpZbmx4LWe1Qn+5b7x3hg8vskvpQi7pWJWcNJYCE+asW0DKB0r2McBExjPlObAObkwOv+3m+x5pMzhxiNXI61Pw/f7prQIDAQAB");
    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
    		// The purchase result goes to the host activity's onActivityResult under request code
    		// 10001, not to this fragment.
    		this.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	} catch (IntentSender.SendIntentException e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Consumes a purchase off the main thread so the same pack can be bought again, then credits
	 * popcorn or shows a failure toast on the main thread.
	 */
	private class NetworkProductConsumeRequest extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			// Arguments are sku first and purchase token second, the order consumePopcornPurchase
			// passes them in.
			String token = args[1];
			String sku = args[0];
			try {
				int response = mService.consumePurchase(3, getActivity().getPackageName(), token);
				// Any response other than 0 (success in the billing API) counts as failure.
				if (response != 0) {
					sku = "fail";
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				sku = "fail";
			}
			return sku;
		}
		@Override
	    protected void onPostExecute(String result) {
			// "fail" is the marker; any other result is the sku to credit.
			if(result.equals("fail")) {
				//Something's wrong
				Toast.makeText(getActivity(), "Sorry, Your Purchase Failed...", Toast.LENGTH_LONG).show();
			} else {
				//Give user his points here...
				giveUserPopcorn(result);
			}
		}
	}

	/**
	 * Records the purchase as pending before consuming it, so checkPendingPurchases on a later
	 * service connection retries one that was not yet credited.
	 */
	public void consumePopcornPurchase(String sku, String token) {
		
		CPLibrary.savePendingPurchases(sku, token);
		NetworkProductConsumeRequest task = new NetworkProductConsumeRequest();
		if(CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		if(CPLibrary.threadPoolExecutor != null) {
			task.executeOnExecutor(CPLibrary.threadPoolExecutor, new String[] {sku, token});
		} else {
			task.execute(new String[] {sku, token});
		}
	}

	//Aqui dar o Popcorn ao user...
	public void giveUserPopcorn(String sku) {
		// Maps the sku to its pack, logs it and adds the pack's pop count to the balance, clears
		// the pending record, and syncs the new balance. A sku matching no pack adds nothing and
		// sends no sync.
		int popsAcquired = 0;
		if(sku.equals(buckets[0])) {
			CPLibrary.sendLogFull("107");
			popsAcquired = mPopcorns[0];
		}
		
		if(sku.equals(buckets[1])) {
			CPLibrary.sendLogFull("108");
			popsAcquired = mPopcorns[1];
		}
		
		if(sku.equals(buckets[2])) {
			CPLibrary.sendLogFull("109");
			popsAcquired = mPopcorns[2];
		}
		
		if(sku.equals(buckets[3])) {
			CPLibrary.sendLogFull("110");
			popsAcquired = mPopcorns[3];
		}

		if(sku.equals(buckets[4])) {
			CPLibrary.sendLogFull("111");
			popsAcquired = mPopcorns[4];
		}
		
		if(sku.equals(buckets[5])) {
			CPLibrary.sendLogFull("112");
			popsAcquired = mPopcorns[5];
		}

		// Added directly to the balance before the server confirms; the "fail" branch subtracts it
		// again.
		userData.popcorn = userData.popcorn + popsAcquired;
		
		CPLibrary.clearPendingPurchases(sku);
		
		if(popsAcquired > 0) {
			final int pops = popsAcquired;
			// Sync payload built from the updated userData, with an empty tag.
			HashMap<String,String> params = userData.saveSyncDataV2("");
			CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.maker.example/v2/index-tv.php",
					new CPLibrary.GeneratePostCall.TaskListener() {
				@Override
				public void onFinished(String result) {
					try {
						JSONObject resultJSON = new JSONObject(result);
						String resultStatus = resultJSON.getString("status");
						if(resultStatus.equals("success")) {
							//All went up well...
							pendingPurchasesbeingConsumed--;
							// Only purchases found pending at connection time lead to the
							// "credited" message.
							if(origPendingPurchases > 0) {
								checkPendingConsumed();
							}
							// The balance label belongs to the pack screen, so it is updated only
							// while that screen is up.
							if(CPLibrary.screenUp.equals("SHBP")) {
								((TextView) view.findViewById(R.id.tv_Shopping_BP_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));		
							}
							userData.saveData();							
						} else if(resultStatus.equals("fail")) {
							//in case of failure, put it back...
							userData.updatePopcorn(-pops);
							userData.saveData();				
							//TODO: Check what error this is and take in
							//account, just in case
							String msg = resultJSON.getString("error");	
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder
							.setTitle("PopcornTrivia")
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton("OK... :(",null);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();							
						}
					} catch(Exception e) {
						e.printStackTrace();												
					}
				}
			});
			if(CPLibrary.threadPoolExecutor == null) {
				resetThreadPoolExecutor();
			}
			if(CPLibrary.threadPoolExecutor != null) {
				saveUserData.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
			} else {
				saveUserData.execute(params);
			}
		}
	}
	
	private void checkPendingPurchases() {
		HashMap<String,String> pendingPurchases = CPLibrary.getPendingPurchases();
		// The map is keyed by sku, so at most one pending purchase per pack is retried.
		origPendingPurchases = pendingPurchases.size();
		String[] stringPopcorns = CPLibrary.getLocalData("popcounts");
		// Stored pop counts are applied here only when something is pending, so credits use the
		// current counts even if the pack screen has never been opened.
		for (int x = 0; origPendingPurchases > 0 && x < stringPopcorns.length; x++) mPopcorns[x] = Integer.parseInt(stringPopcorns[x]);
		for (String thisSku : pendingPurchases.keySet()) {
			pendingPurchasesbeingConsumed++;
			// Each pending purchase is consumed and credited like a fresh one.
			consumePopcornPurchase(thisSku, pendingPurchases.get(thisSku));
		}
	}
	
	private void checkPendingConsumed() {
		// Shows a single summary once every pending purchase has been credited.
		final Handler dh=new Handler();
		if(origPendingPurchases > 0) {
			// The first check runs after 200 ms; while credits are outstanding it checks again
			// every 400 ms.
			dh.postDelayed(new Runnable() {
				public void run() {
					if(pendingPurchasesbeingConsumed > 0) { //This has to be here because it can be that it started consuming but by now finished up
						dh.postDelayed(this, 400);
					} else {
						String msg = "We noticed you had some pending purchases; we have just credited you the corresponding popcorn.";
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder
						.setTitle("PopcornTrivia")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
		    }, 200);  
		}
	}
	
    /**
     * Lists the movies with a price, newest first and then by sort title, shows the balance, and
     * scrolls to the movie named by initOnMovie when it is in the list.
     */
    private void setupPC() {
    	CPLibrary.screenUp = "SHPC";
    	List<Movies> toShow = new ArrayList<Movies>();
    	for(int ct=0;ct<movies.size();ct++) {
    		if(movies.get(ct).price > 0) {
    			toShow.add(movies.get(ct));
    		}
    	}
    	Collections.sort(toShow, new Comparator<Movies>() {

			@Override
			public int compare(Movies o1, Movies o2) {
				// Prefixing "0" for new and "1" for old puts every new title first: new "B"
				// becomes "0B" and sorts before old "A", which becomes "1A".
				String o1sortValue = ((o1.isNew ? "0" : "1")+o1.sorttitle);
				String o2sortValue = ((o2.isNew ? "0" : "1")+o2.sorttitle);
				return o1sortValue.compareTo(o2sortValue);
			}			
		});
    	((TextView) view.findViewById(R.id.tv_Shopping_PC_availPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
		ListView listview = (ListView) view.findViewById(R.id.lv_shopping_PC);
		premiumContentAdapter = new PremiumContentAdapter(localContext, isPortrait, toShow);
		listview.setAdapter(premiumContentAdapter);
		// Row clicks do nothing; each row's own button carries the Play or Purchase action.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
		});
		
		if(initOnMovie > 0) {
			int movieposition = -1;
			for(int i=0;i<toShow.size();i++) {
				// Movie ids are stored as strings and compared here as numbers.
				if(Integer.parseInt(toShow.get(i).getId()) == initOnMovie) {
					movieposition = i;
					break;
				}
			}
			if(movieposition > -1) {
				listview.setSelection(movieposition);				
			}
		}
	}
    
    /**
     * Confirms a premium purchase when the balance covers the price; otherwise offers the pack
     * screen.
     */
    private void buyPC(final Movies pMovieToBuy) {
    	if(userData.popcorn >= pMovieToBuy.price) {
    		String msg = "It will cost you "+pMovieToBuy.price+" popcorn to purchase this content.";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder
			.setTitle("PopcornTrivia")
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Go for it!",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					buyMovie(pMovieToBuy);
				}
			})
			.setNegativeButton("Cancel",null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();    		
    	} else {
			String msg = "Sorry, it seems you don't have enough popcorn to purchase the content...\n ";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder
			.setTitle("PopcornTrivia")
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Buy Popcorn",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// startAt is cleared so closing premium content stays inside the shop instead
					// of returning home, and the pack screen then opens in its place.
					startAt = "";
					closePremiumScreen();	
					goBuyPopcornScreen(null);					
				}
			})
			.setNegativeButton("OK... :(",null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
    	}
    }

	/**
	 * Grants the movie and takes its price at once, then syncs with tag "PC". On success the list
	 * and balance refresh and the first premium purchase adds gift "23"; on "fail" the price is
	 * refunded, the movie removed again and the error shown.
	 */
	private void buyMovie(Movies pMovieToBuy) {		
		     
		userData.myMovies.add(Integer.parseInt(pMovieToBuy.id));
		userData.updatePopcorn(-pMovieToBuy.price);
		HashMap<String, String> params = userData.saveSyncDataV2("PC");
		
		CPLibrary.GeneratePostCall saveUserData = new CPLibrary.GeneratePostCall("https://api.app-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
						
			public void onFinished(String result) {
				try {
					JSONObject resultJSON = new JSONObject(result);
					String resultStatus = resultJSON.getString("status");
					if (resultStatus.equals("success")) {
						
						// Rebinding turns the bought movie's button into Play.
						premiumContentAdapter.notifyDataSetChanged();
						((TextView)view.findViewById(R.id.tv_Shopping_PC_availPops)).setText(NumberFormat.getNumberInstance(Locale.US).format(userData.popcorn));
						
						// Gift "23" is added only once; later purchases find the key present and
						// skip it.
						if (!userData.bonusStatus.containsKey("23")) {
							userData.bonusStatus.put("23", "0");
							CPLibrary.saveGifts(userData);
							updatePendingGiftsDisplay();
						}
						
					} else if (resultStatus.equals("fail")) {						
						userData.updatePopcorn(pMovieToBuy.price);
						// Wrapping the id as an Integer calls remove(Object) rather than
						// remove(int), which would remove by index.
						userData.myMovies.remove(Integer.valueOf(Integer.parseInt(pMovieToBuy.id)));
						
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
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null) {
			saveUserData.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
		} else {
			saveUserData.execute(params);
		}
			
	}
	
	/**
	 * Inflates the sponsor screen, loads the saved grid sort, wires the Sponsor, Vote and Winners
	 * buttons and requests the current sponsor data.
	 */
	public void goSponsorMovie(View v) {
		CPLibrary.screenUp = "SHSM";
		
		view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
    	view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);	
    	LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.sponsor_movie, (ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen), true);
    	
    	String savedSortOption = CPLibrary.getLocalData("sponsorSortOption", true);
    	Log.v("PT","SPONSOR SORT DEFAULT: "+savedSortOption);
    	// An unknown or missing saved value falls back to Az through toMyEnum.
    	currentPickMovieSort = shoppingFragment.sortOption.toMyEnum(savedSortOption);
		    	
    	view.findViewById(R.id.btn_movievote_sponsor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoSponsor(v);
			}
    	});
    	view.findViewById(R.id.btn_movievote_vote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoVote(v);
			}
    	});
    	view.findViewById(R.id.btn_movievote_winners).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sponsorGoWinners(v);
			}
    	});
    	
    	// The sub-screens read the reply stored in sponsored, so they have no data until this
    	// request succeeds.
    	fetchVoteData();
	}
	
	/**
	 * Acts as a back step for the sponsor screen: it closes the topmost open layer in this order
	 * (avatar stats, vote details, sort options, vote grid, winners, search), and only when none
	 * is open tears down the whole screen.
	 */
	public void closeSponsorMovie() {
		LinearLayout v_vote_details = ((LinearLayout)view.findViewById(R.id.pickMovieDetailsLayout));
		LinearLayout v_pick_movie = ((LinearLayout)view.findViewById(R.id.pickMovieLayout));
		LinearLayout v_sponsor_winners = ((LinearLayout)view.findViewById(R.id.v_sponsor_winners));
		LinearLayout v_sponsor_sponsor = ((LinearLayout)view.findViewById(R.id.v_sponsor_sponsor));
		LinearLayout ll_SPG_Pick_SortOptions = ((LinearLayout)view.findViewById(R.id.ll_SPG_Pick_SortOptions));
		RelativeLayout ll_Ranks_ShowAvatar = ((RelativeLayout)view.findViewById(R.id.ll_Ranks_ShowAvatar));
		// The sort button lives in the host activity's layout, not in this fragment's view.
		TextView btn_movievote_sort = ((TextView)getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn));
		
		// The stats overlay is closed first, with its video stopped and its images released.
		if (ll_Ranks_ShowAvatar.getVisibility() == View.VISIBLE) {
			if (ranksAvatarVideo != null && ranksAvatarVideo.isPlaying())
					ranksAvatarVideo.stopPlayback();
			
			ll_Ranks_ShowAvatar.setVisibility(View.GONE);
			ImageView iv_Ranks_SA_bkg = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_bkg));
			ImageView iv_Ranks_SA_body = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_body));
			ImageView iv_Ranks_SA_eyes = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_eyes));
			ImageView iv_Ranks_SA_face = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_face));
			ImageView iv_Ranks_SA_hat = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_hat));
			ImageView iv_Ranks_SA_left = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_left));
			ImageView iv_Ranks_SA_right = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_right));
			ImageView iv_Ranks_SA_weapons = ((ImageView)view.findViewById(R.id.iv_Ranks_SA_weapons));

			iv_Ranks_SA_bkg.setImageBitmap(null);
			iv_Ranks_SA_body.setImageBitmap(null);
			iv_Ranks_SA_eyes.setImageBitmap(null);
			iv_Ranks_SA_face.setImageBitmap(null);
			iv_Ranks_SA_hat.setImageBitmap(null);
			iv_Ranks_SA_left.setImageBitmap(null);
			iv_Ranks_SA_right.setImageBitmap(null);
			iv_Ranks_SA_weapons.setImageBitmap(null);
			if (ranksAvatarVideo != null)
				ranksAvatarVideo.setVisibility(View.GONE);
		} else if (v_vote_details.getVisibility() == View.VISIBLE) {
			v_vote_details.setVisibility(View.GONE);
			btn_movievote_sort.setVisibility(View.VISIBLE);
			
			ImageView img_sponsor_vote_details_sponsor = ((ImageView)view.findViewById(R.id.img_sponsor_vote_details_sponsor));
			img_sponsor_vote_details_sponsor.setImageBitmap(null);
			
		} else if (ll_SPG_Pick_SortOptions.getVisibility() == View.VISIBLE) {
			ll_SPG_Pick_SortOptions.setVisibility(View.GONE);
			// Resetting the text matters because toggleSortOptions decides whether to open or
			// close by comparing this label.
			btn_movievote_sort.setText(" Sort ");
		} else if (v_pick_movie.getVisibility() == View.VISIBLE) {
			v_pick_movie.setVisibility(View.GONE);
			btn_movievote_sort.setVisibility(View.GONE);
		} else if (v_sponsor_winners.getVisibility() == View.VISIBLE) {
			v_sponsor_winners.setVisibility(View.GONE);
		} else if (v_sponsor_sponsor.getVisibility() == View.VISIBLE) {
			v_sponsor_sponsor.setVisibility(View.GONE);
			// Closing the search layer also hides the keyboard shown for it.
			InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			// Final teardown: video released, sort button hidden, container emptied and the
			// countdown stopped.
			Log.v("PT","LEAVING SPONSOR BUSINESS, DESTROY EVERYTHING!");
			if (ranksAvatarVideo != null) {
				ranksAvatarVideo.stopPlayback();
				ranksAvatarVideo = null;
			}
			
			btn_movievote_sort.setVisibility(View.GONE);
			view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.INVISIBLE);
			((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        	CPLibrary.screenUp = "SH";
			
			if (userData != null) {				
				((TextView)view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));				
			}
			stopTimer();
		}
	}

	/**
	 * Requests "movieSponsor" for this user and keeps the reply in sponsored. On success it hides
	 * the loading view, shows the marquee text and starts the countdown; on any other status it
	 * offers to leave the sponsor screen.
	 */
	private void fetchVoteData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "movieSponsor");
		params.put("uid", Integer.toString(userData.uidV2));
		 
		CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.app-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
				public void onFinished(String result) {
					try {
						sponsored = new JSONObject(result);
						
						// get returns the raw value, so only a status stored as the string
						// "success" passes this check.
						if (sponsored.has("status") && sponsored.get("status").equals("success")) {
							try {
								//SUCCESS, DATA RETURNED
								view.findViewById(R.id.v_sponsor_loading).setVisibility(View.GONE);
								if (sponsored.has("text")) {
									marqueeText = sponsored.getString("text");
								} else {
									marqueeText = "";
								}
								
								if (sponsored.has("endtime")) {
									// endtime is seconds remaining, turned into an absolute time:
									// 90 means now plus 90000 ms. Multiplying by 1000L does the
									// arithmetic in long, so large values do not overflow int.
									endTime = System.currentTimeMillis() + sponsored.getInt("endtime")*1000L;
								} else {
									endTime = 0l;	
								}
								
								((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MarqueeText)).setText( marqueeText );
								
								// Does nothing when a countdown is already running or the end time
								// has already passed.
								startCountDownTimer();
							} catch (Exception z) {
								// Reached when the views are gone because the user left before the
								// reply arrived.
								Log.v("PT","I GUESS USER LEFT....");
							}
						
						} else {
							//COULDN'T GET SPONSOR DATA
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							alertDialogBuilder
								.setTitle("PopcornTrivia")
								.setMessage("Sorry, there was a problem retrieving data...")
								.setCancelable(false)
								.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// Acting on a failed load steps back one layer of the
										// sponsor screen.
										closeSponsorMovie();
									}
								  });
				 			AlertDialog alertDialog = alertDialogBuilder.create();
							// show it
							alertDialog.show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
							
				}
			});
		
		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null)
			updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
		else
			updateCheck.execute(params);
	}
	
	//COUNTDOWN CODE START
	private void updateScreen() {
		
		// Splits the remaining seconds into days, hours, minutes and seconds: 93784 gives 1 day, 2
		// hours, 3 minutes and 4 seconds, since hours are 26 total minus 24 and minutes are 1563
		// total minus 26 times 60.
		int seconds = (int) ((endTime - System.currentTimeMillis()) / 1000);
		if (seconds > 0) {
		    int day = (int)TimeUnit.SECONDS.toDays(seconds);
		    long hours = TimeUnit.SECONDS.toHours(seconds) - (day*24);
		    long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
		    long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);
		    
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_DaysNumber)).setText(Integer.toString(day));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_HoursNumber)).setText(Long.toString(hours));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MinutesNumber)).setText(Long.toString(minute));
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_SecondsNumber)).setText(Long.toString(second));
		} else {
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_DaysNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_HoursNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_MinutesNumber)).setText("0");
			((TextView)view.findViewById(R.id.tv_Shopping_SponsorMovie_SecondsNumber)).setText("0");
			
			//VOTE TIMER HAS FINISHED, RERUN fetchVoteData ONCE AS SOON AS WE GET HERE ONLY.
			if (timerRunning) {
				// The refetch happens only while the countdown was running; stopTimer then clears
				// the flag, so an expired time does not trigger repeated requests.
				fetchVoteData();
			}
				
			stopTimer();
		}
	}

	//COUNTDOWN CODE END
	
	public void sponsorGoSponsor(View v) {
		view.findViewById(R.id.v_sponsor_sponsor).setVisibility(View.VISIBLE);
		
		EditText txt_sponsor_sponsor_search = ((EditText)view.findViewById(R.id.txt_sponsor_sponsor_search));
		// Each opening starts with an empty search and the field focused for typing.
		txt_sponsor_sponsor_search.setText("");
		txt_sponsor_sponsor_search.requestFocus();
		txt_sponsor_sponsor_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the keyboard's search action runs the search; returning false for other
		        // actions leaves them to the default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	//SEARCH BUTTON PRESSED
		        	performSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		//SHOW KEYBOARD
		InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it.
		imm.showSoftInput(txt_sponsor_sponsor_search, InputMethodManager.SHOW_IMPLICIT);
		
		//RESET SEARCH
		((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("");
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		// Results from an earlier search are cleared.
		v_sponsor_sponsor_wrapper.removeAllViews();
	}
	
	/**
	 * Clears earlier results, shows a searching status, hides the keyboard and queries the iTunes
	 * Search API for up to 20 movies matching the typed text.
	 */
	public void performSearch() {
		//CLEAR LAST RESULTS
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		v_sponsor_sponsor_wrapper.removeAllViews();
		
		//SHOW SEARCHING MESSAGE
		((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("searching...");
		
		//HIDE KEYBOARD
		InputMethodManager imm = (InputMethodManager)CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	
        EditText txt_sponsor_sponsor_search = ((EditText)view.findViewById(R.id.txt_sponsor_sponsor_search));
        // Uri.encode escapes the search text so spaces and symbols survive in the query string.
        String url = "https://itunes.apple.com/search?term="+Uri.encode(txt_sponsor_sponsor_search.getText().toString())+"&entity=movie&media=movie&limit=20";
        CPLibrary.GenerateGetCall runSearch = new CPLibrary.GenerateGetCall(url, new CPLibrary.GenerateGetCall.TaskListener() {
				public void onFinished(String result) {
					parseSearchResults(result);
				}
        });
        
		if (CPLibrary.threadPoolExecutor == null) {
			resetThreadPoolExecutor();
		}
		
		if (CPLibrary.threadPoolExecutor != null)
        	runSearch.executeOnExecutor(CPLibrary.threadPoolExecutor, url);
		else
			runSearch.execute(url);
	}
	
	public void parseSearchResults(String result) {
		TextView lbl_sponsor_sponsor_status = ((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status));
		
		try {
			JSONObject searchRet = new JSONObject(result);
			JSONArray matches = searchRet.getJSONArray("results");
			// An empty result list and an unreadable reply both end in the same "no matches"
			// message.
			if ( matches.length() > 0 ) {
				lbl_sponsor_sponsor_status.setText("");
				updateSponsorSearchResultsScreen(matches);
			} else {
				lbl_sponsor_sponsor_status.setText("Sorry, no matches for your search...");	
			}
		} catch (JSONException e) {
			e.printStackTrace();
			lbl_sponsor_sponsor_status.setText("Sorry, no matches for your search...");
		}
	}
	
	public void updateSponsorSearchResultsScreen(JSONArray matches) {
		LinearLayout v_sponsor_sponsor_wrapper = (LinearLayout)view.findViewById(R.id.v_sponsor_sponsor_wrapper);
		// Each search replaces all earlier rows.
		v_sponsor_sponsor_wrapper.removeAllViews();
		try {
			ImageView img_item_sponsored_search_boxart;
			TextView lbl_item_sponsored_search_title;
			TextView lbl_item_sponsored_search_genre;
			TextView lbl_item_sponsored_search_year;
			LinearLayout row;			
			String releaseYear;
			LayoutInflater inflater = (LayoutInflater) CPLibrary.contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i=0; i < matches.length(); i++) {
				final JSONObject item = matches.getJSONObject(i);

				row = (LinearLayout) inflater.inflate(R.layout.item_sponsored_searchresults, null);
				img_item_sponsored_search_boxart = (ImageView)row.findViewById(R.id.img_item_sponsored_search_boxart);
				lbl_item_sponsored_search_title = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_title);
				lbl_item_sponsored_search_genre = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_genre);
				lbl_item_sponsored_search_year = (TextView)row.findViewById(R.id.lbl_item_sponsored_search_year);
				
				// The year is the part of releaseDate before the first hyphen.
				releaseYear = item.getString("releaseDate").split("-")[0];
								
				Picasso.with(CPLibrary.contxt).load(item.getString("artworkUrl60")).into(img_item_sponsored_search_boxart);
				lbl_item_sponsored_search_title.setText(item.getString("trackName"));
				lbl_item_sponsored_search_genre.setText(item.getString("primaryGenreName"));
				lbl_item_sponsored_search_year.setText(releaseYear);
				
				// Tapping a row runs the eligibility checks for that movie before any
				// confirmation.
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						sponsorThisMovie(item);
					}
				});
				
				v_sponsor_sponsor_wrapper.addView(row);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
			((TextView)view.findViewById(R.id.lbl_sponsor_sponsor_status)).setText("Sorry, no matches for your search...");
		}		
	}


    /**
     * Decides whether the user may add this movie to the vote list. In order: a movie already
     * listed as coming, voting or available is refused with the reason of the last list that held
     * it, then the frequency rule, then the balance; only if all pass is the user asked to confirm
     * and charged.
     */
    public void sponsorThisMovie(final JSONObject movie)
    {
        boolean already_present = false;
        try {
            String already_present_reason = "";
            for(int i=0;i<sponsored.getJSONArray("exclude_prod").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_prod").getString(i);
                // When an id appears in several exclusion lists, the reason from the later list
                // overwrites the earlier one.
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie will be available soon. No need to vote..."; }
            }
            for(int i=0;i<sponsored.getJSONArray("exclude_vote").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_vote").getString(i);
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie is already available for voting."; }
            }
            for(int i=0;i<sponsored.getJSONArray("exclude_active").length();i++)
            {
                String check = sponsored.getJSONArray("exclude_active").getString(i);
                if (movie.getString("trackId").equals(check)) { already_present = true; already_present_reason = "Sorry, this movie is already available in the app.";}
            }
            Boolean cant_add_movie=false;
            String cant_add_movie_message = sponsored.getJSONObject("settings").getString("sponsor_no_message");
            String myUID = Integer.toString(userData.uidV2);
            // Frequency "1": one movie per period, refused when the period stored at the last
            // successful add equals the current one.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("1"))
            {
                String last_add = CPLibrary.getLocalData("sponsor_last_add", false);
                if (sponsored.getJSONObject("settings").getString("period").equals(last_add)) cant_add_movie=true;
            }
            // Frequency "2": refused while one of the user's movies still has status "0", which is
            // the status the vote grid shows.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("2"))
            {
                for(int i=0;i<sponsored.getJSONArray("movies").length();i++) {
                    JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                    if (myUID.equals(item.getString("uid")) && item.getString("status").equals("0")) cant_add_movie=true;
                }
            }
            // Frequency "3": refused once the user has any movie in the list, whatever its status.
            if (sponsored.getJSONObject("settings").getString("sponsor_frequency").equals("3"))
            {
                for(int i=0;i<sponsored.getJSONArray("movies").length();i++) {
                    JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                    if (myUID.equals(item.getString("uid"))) cant_add_movie=true;
                }
            }
            final String sponsorPriceString = sponsored.getJSONObject("settings").getString("price_sponsor");
            // The price must be an integer string; the same string is shown in the messages below.
            final int sponsorPrice = Integer.parseInt(sponsorPriceString);
            if (already_present) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(already_present_reason)
                        .setCancelable(false)
                        .setNegativeButton("OK", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if (cant_add_movie) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(cant_add_movie_message)
                        .setCancelable(false)
                        .setNegativeButton("OK", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else if (sponsorPrice>userData.popcorn) {
                String msg = "Sorry, it seems you don't have "+sponsorPriceString+" Popcorn required to add a new movie to voting list...";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton("OK... :(", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else {
                String message="Would You like to add \""+movie.getString("trackName")+"\" to the voting list for "+sponsorPriceString+" Popcorn?";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia");
                alertDialogBuilder
                        .setMessage(message)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Go for it!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                sponsorThisMovieAction(movie);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts "movieSponsorAdd" with the iTunes id, release date, title, 100 pixel artwork and
     * platform "2". On success it stores the new movie list, charges the price, closes the search,
     * records the period for the once-per-period rule, and opens the vote grid sorted by Latest so
     * the new movie comes first.
     */
    public void sponsorThisMovieAction(JSONObject movie)
    {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("request", "movieSponsorAdd");
            params.put("uid", Integer.toString(userData.uidV2));
            params.put("itunesid", movie.getString("trackId"));
            params.put("year", movie.getString("releaseDate"));
            params.put("title", movie.getString("trackName"));
            params.put("boxart", movie.getString("artworkUrl100"));
            params.put("platform", "2");
            final CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.trivia-backend.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if(response.has("status") && response.get("status").equals("success")) {
                            sponsored.remove("movies");
                            sponsored.put("movies", response.getJSONArray("movies"));
                            // remove popcorn
                            String sponsorPriceString = sponsored.getJSONObject("settings").getString("price_sponsor");
                            int sponsorPrice = Integer.parseInt(sponsorPriceString);
                            // The price is deducted only after the server has accepted, so a
                            // refused add needs no refund.
                            userData.updatePopcorn(-sponsorPrice);
                            LinearLayout v_sponsor = (LinearLayout) view.findViewById(R.id.v_sponsor_sponsor);
                            v_sponsor.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager) CPLibrary.contxt.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            CPLibrary.saveLocalData("sponsor_last_add", sponsored.getJSONObject("settings").getString("period"));
                            // Changed before sponsorGoVote so the grid is sorted with the newest
                            // first.
                            currentPickMovieSort = sortOption.Latest;
                            sponsorGoVote(null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia");
                            alertDialogBuilder.setMessage("Awesome! Your movie has been added to the list. Tap on it to vote, and hopefully it will be the one that get's added to our library!");
                            alertDialogBuilder.setCancelable(false).setPositiveButton("Ok",null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia");
                            alertDialogBuilder.setMessage("Sorry, there was a problem retrieving data...");
                            alertDialogBuilder.setCancelable(false).setPositiveButton("Ok",null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (CPLibrary.threadPoolExecutor==null) resetThreadPoolExecutor();
            if (CPLibrary.threadPoolExecutor!=null) updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            else updateCheck.execute(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the vote grid: prepares an interstitial for ad votes and a share dialog for social
     * votes, sets three or six columns by orientation, wires the sort controls, and lists the
     * movies from the stored sponsor data.
     */
    public void sponsorGoVote(View v)
    {
        Log.v("PT", "GO VOTE");
        mInterstitialAd = new InterstitialAd(CPLibrary.contxt);
        // Set the ad unit ID for the interstitial ad
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // A new ad is requested each time one closes, so a later ad vote has one loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        shareDialog = new ShareDialog(getActivity());
        LinearLayout v_vote = (LinearLayout) view.findViewById(R.id.pickMovieLayout);
        v_vote.setVisibility(View.VISIBLE);
        GridView theGridView = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        // Three columns in portrait, six in landscape.
        theGridView.setNumColumns(isPortrait?3:6);
        theGridView.setFastScrollEnabled(false);

        applyGVMargins();

        // sort button
        final TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        btn_movievote_sort.setVisibility(View.VISIBLE);
        btn_movievote_sort.setText(" Sort ");
        btn_movievote_sort.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {toggleSortOptions();}
        });

        // radio buttons action
        RadioButton radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_votecount);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.VoteCount);} });
        radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_az);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.Az);} });
        radiobtn = (RadioButton) view.findViewById(R.id.radio_sponsor_latest);
        radiobtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onRadioButtonClicked(sortOption.Latest);} });
        try {
            JSONArray currentVoteMovies = sponsored.getJSONArray("movies");
            pickMoviesAdapter = new Adapter_VoteMovies(CPLibrary.contxt, this, view, isPortrait, currentVoteMovies);
            theGridView.setAdapter(pickMoviesAdapter);
            // The adapter first receives the unsorted list; this replaces it with the open movies
            // in the chosen order.
            applyPickMovieOptions(currentVoteMovies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void applyGVMargins()
    {
        GridView gv = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        float density = getResources().getDisplayMetrics().density;
        // Top padding is 20 dp in portrait and 65 dp in landscape; at density 2 that is 40 or 130
        // pixels.
        float top_margin = (isPortrait?(int)(20*density):(int)(65*density));
        // Only the title order shows the letter index, so only then does the grid keep 20 dp of
        // right padding free for it.
        if (currentPickMovieSort==sortOption.Az)
        {
            view.findViewById(R.id.ll_SPG_PickMovieLetters).setVisibility(View.VISIBLE);
            if (isPortrait) gv.setPadding(5,(int)(20*density),(int)(20*density),(int)(20*density));
            else gv.setPadding(5,(int)(65*density),(int)(20*density),(int)(20*density));

        }
        else
        {
            view.findViewById(R.id.ll_SPG_PickMovieLetters).setVisibility(View.GONE);
            if (isPortrait) gv.setPadding(5,(int)(20*density),5,(int)(20*density));
            else gv.setPadding(5, (int) (65 * density), 5, (int) (20 * density));
        }
    }

    /**
     * Keeps only movies with status "0", the ones still open for voting, sorts them and hands them
     * to the grid. Title order is alphabetical; Latest and VoteCount put the largest timestamp or
     * supporters value first.
     */
    private void applyPickMovieOptions(JSONArray pMovies)
    {
        JSONArray _sortedMovies = new JSONArray();
        try {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            int _count=0;
            for (int i = 0; i < pMovies.length(); i++){
                if (pMovies.getJSONObject(i).getString("status").equals("0"))
                {
                    _count++;
                    jsonValues.add(pMovies.getJSONObject(i));
                }
            }

            Collections.sort( jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String key;
                    if (currentPickMovieSort==sortOption.Az) key = "title";
                    else if (currentPickMovieSort==sortOption.Latest) key = "timestamp";
                    else key = "supporters_sort";

                    String valA = new String();
                    String valB = new String();

                    try {
                        // Values must be JSON strings; a number stored in the reply fails the
                        // cast, and a missing key leaves an empty string that parseInt cannot
                        // read.
                        valA = (String) a.get(key);
                        valB = (String) b.get(key);
                    }
                    catch (JSONException e) {}
                    // Title order uses case-sensitive string comparison, so uppercase titles come
                    // before lowercase ones. For the numeric sorts, comparing "200" with "150"
                    // gives 150 minus 200, a negative value, so the larger value comes first.
                    return (currentPickMovieSort==sortOption.Az ? valA.compareTo(valB) : Integer.parseInt(valB)-Integer.parseInt(valA));
                }
            });

            for (int i=0;i<_count;i++) _sortedMovies.put(jsonValues.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pickMoviesAdapter.changeMovieList(_sortedMovies);

        // The letter index and padding depend on the sort, so they are re-applied after every
        // change.
        applyGVMargins();
    }
    private void toggleSortOptions()
    {
        final LinearLayout _so = (LinearLayout) view.findViewById(R.id.ll_SPG_Pick_SortOptions);
        TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        // The label's text is the state: " Sort " means closed, " Close " means open.
        if (btn_movievote_sort.getText().toString().equals(" Sort "))
        {
            btn_movievote_sort.setText(" Close ");
            // Clearing the listener stops the hide-on-end handler from an earlier close from
            // hiding the panel at the end of this opening; the panel jumps 1000 pixels up, then
            // slides into place over 300 ms.
            _so.animate().translationY(-1000).setDuration(0).setListener(null).start();
            _so.setVisibility(View.VISIBLE);
            _so.animate().translationY(0).setDuration(300).start();
            setRadioButton();
        }
        else
        {
            btn_movievote_sort.setText(" Sort ");
            // Slides the panel up by its own height, then hides it and resets its position for the
            // next opening.
            _so.animate().translationY(-(_so.getHeight())).setDuration(300).setListener(new Animator.AnimatorListener(){
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    _so.setVisibility(View.GONE);
                    _so.clearAnimation();
                    _so.setY(0);
                }
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            }).start();
        }
    }
    private void setRadioButton()
    {
        if (currentPickMovieSort==sortOption.Az) ((RadioButton) view.findViewById(R.id.radio_sponsor_az)).setChecked(true);
        if (currentPickMovieSort==sortOption.VoteCount) ((RadioButton) view.findViewById(R.id.radio_sponsor_votecount)).setChecked(true);
        if (currentPickMovieSort==sortOption.Latest) ((RadioButton) view.findViewById(R.id.radio_sponsor_latest)).setChecked(true);
    }
    public void onRadioButtonClicked(sortOption pOpt)                               // when sort option is changed
    {
        currentPickMovieSort = pOpt;
        // The constant's name is stored, the form toMyEnum reads back.
        CPLibrary.saveLocalData("sponsorSortOption", currentPickMovieSort.toString());
        try {
            applyPickMovieOptions(sponsored.getJSONArray("movies"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Scrolls the grid so that item pos is selected.
     */
    public void jumpOnLetterPressed(int pos)
    {
        GridView theGridView = (GridView) view.findViewById(R.id.gv_SPG_PickMovie);
        theGridView.setSelection(pos);
    }

    /**
     * Fills the vote details panel for one movie: vote count, title, sponsor, box art and the
     * sponsor's avatar, which opens their stats when tapped. Each of the three vote buttons is
     * disabled and marked done when its date field equals today, allowing one vote of each kind
     * per day.
     */
    public void showSponsoredVoteDetails(final JSONObject movie)
    {
        LinearLayout voteDetailsLayout = (LinearLayout) view.findViewById(R.id.pickMovieDetailsLayout);
        voteDetailsLayout.setVisibility(View.VISIBLE);

        final TextView btn_movievote_sort = (TextView) getActivity().findViewById(R.id.tv_SH_Sponsor_SortBtn);
        btn_movievote_sort.setVisibility(View.GONE);

        final TextView lbl_sponsor_vote_details_votes = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_votes);
        final TextView lbl_sponsor_vote_details_title = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_title);
        final TextView lbl_sponsor_vote_details_sponsor = (TextView) view.findViewById(R.id.lbl_sponsor_vote_details_sponsor);
        final ImageButton btn_vote_popcorn = (ImageButton) view.findViewById(R.id.btn_vote_popcorn);
        final ImageButton btn_vote_share = (ImageButton) view.findViewById(R.id.btn_vote_share);
        final ImageButton btn_vote_watchtrailer = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
        final ImageView img_sponsor_vote_details_sponsor = (ImageView) view.findViewById(R.id.img_sponsor_vote_details_sponsor);

        btn_vote_popcorn.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithPopcorn(movie); } });
        btn_vote_share.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithShare(movie); } });
        btn_vote_watchtrailer.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { voteWithAd(movie); } });

        final ImageView img_sponsor_vote_details_boxart = (ImageView) view.findViewById(R.id.img_sponsor_vote_details_boxart);

        // Today's date is written in the same month-day-year form as the date_pop, date_social and
        // date_ad fields, since they are compared as strings.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        final String today = sdf.format(new Date());

        try {
            lbl_sponsor_vote_details_votes.setText(movie.getString("supporters")+" votes");
            lbl_sponsor_vote_details_title.setText(movie.getString("title"));
            lbl_sponsor_vote_details_sponsor.setText("Sponsored by: "+movie.getString("name"));
            Picasso.with(CPLibrary.contxt).load(movie.getString("boxart")).into(img_sponsor_vote_details_boxart);

            final JSONObject _avatar = movie.getJSONObject("avatar");
            final JSONObject _stats = movie.getJSONObject("stats");
            final int[] avatar = { _avatar.getInt("Backdrop"), _avatar.getInt("Body"), _avatar.getInt("Eyes"), _avatar.getInt("Mouth"),  _avatar.getInt("Hat"), _avatar.getInt("Left Arm"),  _avatar.getInt("Right Arm"),  _avatar.getInt("Weapon") };     // the sponsor's avatar parts
            // Slot order matches the builder's, so the same part lookup works for another user's
            // avatar.
            CPLibrary.createAvatar(avatar, avatarParts, img_sponsor_vote_details_sponsor, 3);
            img_sponsor_vote_details_sponsor.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showStats(_avatar, avatar, _stats); }
            });
            if (movie.getString("date_pop").equals(today)) { btn_vote_popcorn.setClickable(false); btn_vote_popcorn.setImageResource(R.drawable.btn_vote_complete); }
            else { btn_vote_popcorn.setClickable(true); btn_vote_popcorn.setImageResource(R.drawable.btn_vote_popcorn); }
            if (movie.getString("date_social").equals(today)) { btn_vote_share.setClickable(false); btn_vote_share.setImageResource(R.drawable.btn_vote_complete); }
            else   { btn_vote_share.setClickable(true);  btn_vote_share.setImageResource(R.drawable.btn_vote_share); }
            if (movie.getString("date_ad").equals(today)) { btn_vote_watchtrailer.setClickable(false);  btn_vote_watchtrailer.setImageResource(R.drawable.btn_vote_complete); }
            else   { btn_vote_watchtrailer.setClickable(true); btn_vote_watchtrailer.setImageResource(R.drawable.btn_vote_watchtrailer); }
        } catch (JSONException e) { e.printStackTrace(); }
    }


    /**
     * Reads the vote price from the sponsor settings, confirms a vote when the balance covers it,
     * and otherwise reports the shortage.
     */
    public void voteWithPopcorn(final JSONObject movie) {
        try {
            JSONObject settings = sponsored.getJSONObject("settings");
            String votePriceString = settings.getString("price_vote");
            int votePrice = Integer.parseInt(votePriceString);
            if (userData.popcorn >= votePrice) {
                // ask for confirmation before voting
                String message = "Cast a vote for \"" + movie.getString("title") + "\" for " + votePriceString + " Popcorn?";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel", null)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                voteWithPopcornAction(movie);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                String msg = "Sorry, it seems you don't have enough popcorn to cast a vote...\n ";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(msg).setCancelable(false).setNegativeButton("OK... :(",null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a paid vote with the device's Android id and today's date. On success it stores the
     * new movie list, charges the price, raises the shown count, marks the button done, adds gift
     * "12" on a first vote and syncs the balance; on failure it re-enables the button and shows
     * the error.
     */
    public void voteWithPopcornAction(final JSONObject movie) {
        try {
            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
            // Disabled at once so a second tap cannot send another vote while the request runs.
            button.setClickable(false);
            String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("request","movieSponsorVoteV2");
            params.put("uid",Integer.toString(userData.uidV2));
            params.put("uuid",uuid);
            params.put("sid",movie.getString("sid"));
            params.put("itunesid",movie.getString("itunesid"));
            params.put("vote_pop","1");
            params.put("vote_social","0");
            params.put("vote_ad","0");
            params.put("today",today);
            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    Log.v("PT", "OUTER SAVE RESPONSE: " + result);
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.has("status") && response.get("status").equals("success")) {
                            sponsored.remove("movies");
                            sponsored.put("movies", response.getJSONArray("movies"));
                            applyPickMovieOptions(sponsored.getJSONArray("movies"));
                            // update user's popcorn total
                            JSONObject settings = sponsored.getJSONObject("settings");
                            String votePriceString = settings.getString("price_vote");
                            int votePrice = Integer.parseInt(votePriceString);
                            // Charged only after the server has recorded the vote.
                            userData.updatePopcorn(-1 * votePrice);
                            TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                            String votecount = lbl_votes.getText().toString();
                            // The count is read back from the label's first word: "12 votes"
                            // becomes 13.
                            int newVoteCount = Integer.parseInt(votecount.split(" ")[0]) + 1;
                            lbl_votes.setText(newVoteCount + " votes");

                            ImageButton btn_votewithpopcorn = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
                            btn_votewithpopcorn.setClickable(false);
                            btn_votewithpopcorn.setImageResource(R.drawable.btn_vote_complete);
                            // assign gifts
                            if (!userData.bonusStatus.containsKey("12")) {
                                // Gift "12" is added by whichever vote type succeeds first; later
                                // votes find the key and skip it.
                                userData.bonusStatus.put("12","0");
                                CPLibrary.saveGifts(userData);
                                updatePendingGiftsDisplay();
                            }

                            // A second request syncs the reduced balance; its reply is ignored.
                            HashMap<String,String> params = userData.saveSyncDataV2("PC");
                            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                                @Override
                                public void onFinished(String result) {
                                    //Nothing
                                }
                            });
                            if (CPLibrary.threadPoolExecutor == null) {
                                resetThreadPoolExecutor();
                            }

                            if (CPLibrary.threadPoolExecutor != null) {
                                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
                            } else {
                                // The map is wrapped in an array to match execute's varargs
                                // parameter.
                                updateCheck.execute(new HashMap[]{params});
                            }
                        } else {
                            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_popcorn);
                            // Re-enabled so the user can try again after the error, which also
                            // steps back one layer of the sponsor screen.
                            button.setClickable(true);
                            String message = "Sorry, there was a problem retrieving data...";
                            if (response.has("error")) {
                                message = response.getString("error");
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            closeSponsorMovie();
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
            if (CPLibrary.threadPoolExecutor == null) {
                resetThreadPoolExecutor();
            }

            if (CPLibrary.threadPoolExecutor != null) {
                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            } else {
                updateCheck.execute(new HashMap[]{params});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirms a share vote before opening the Facebook share dialog.
     */
    public void voteWithShare(final JSONObject movie) {
        try {
            String message = "Cast a vote for \"" + movie.getString("title") + "\" by sharing it on Facebook?";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel",null)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            voteWithShareAction(movie);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Facebook share dialog and sends a social vote right away; the share callback only
     * logs, so the vote is sent whether or not the share completes. Success and failure update the
     * panel as a paid vote does, without any charge.
     */
    public void voteWithShareAction(final JSONObject movie) {
        try {
            // Do social vote action
            final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_share);
            // Disabled until the vote reply decides whether it is re-enabled.
            button.setClickable(false);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://www.movie-quiz.example/app.php"))
                    .setContentDescription("Help me get \"" + movie.getString("title") + "\" added to PopcornTrivia. Tap here!")
                    .setContentTitle("PopcornTrivia")
                    .setImageUrl(Uri.parse(movie.getString("boxart")))
                    .build();
            // A callback is registered on each call, all routed through the shared callback
            // manager.
            shareDialog.registerCallback(calbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Done
                    Log.v("CP","SHARE DONE");
                }

                @Override
                public void onCancel() {
                    // Cancel
                    Log.v("CP","SHARE CANCEL");
                }

                @Override
                public void onError(FacebookException error) {
                    // Error
                    Log.d("CP","Share error" + error);
                }
            });
            shareDialog.show(content);
            // CALL SERVER TO UPDATE VOTE
            String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("request","movieSponsorVoteV2");
            params.put("uid",Integer.toString(userData.uidV2));
            params.put("uuid",uuid);
            params.put("sid",movie.getString("sid"));
            params.put("itunesid",movie.getString("itunesid"));
            params.put("vote_pop","0");
            params.put("vote_social","1");
            params.put("vote_ad","0");
            params.put("today",today);
            CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                @Override
                public void onFinished(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.has("status") && response.get("status").equals("success")) {
                            sponsored.remove("movies");
                            sponsored.put("movies",response.getJSONArray("movies"));
                            applyPickMovieOptions(sponsored.getJSONArray("movies"));
                            // update UI with new vote count & complete state
                            TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                            // Adds one to the count shown on the label, as the paid vote does.
                            int newVoteCount = Integer.parseInt(lbl_votes.getText().toString().split(" ")[0]) + 1;
                            lbl_votes.setText(newVoteCount + " votes");

                            ImageButton btn_share = (ImageButton)view.findViewById(R.id.btn_vote_share);
                            btn_share.setClickable(false);
                            btn_share.setImageResource(R.drawable.btn_vote_complete);
                            // assign gifts
                            if (!userData.bonusStatus.containsKey("12")) {
                                userData.bonusStatus.put("12","0");
                                CPLibrary.saveGifts(userData);
                                updatePendingGiftsDisplay();
                            }
                        } else { // call failed
                            ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_share);
                            button.setClickable(true);
                            String message = "Sorry, there was a problem retrieving data...";
                            if (response.has("error")) {
                                message = response.getString("error");
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            closeSponsorMovie();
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
            if (CPLibrary.threadPoolExecutor == null) {
                resetThreadPoolExecutor();
            }

            if (CPLibrary.threadPoolExecutor != null) {
                updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
            } else {
                updateCheck.execute(new HashMap[]{params});
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Confirms an ad vote before any ad is shown.
     */
    public void voteWithAd(final JSONObject movie) {
        try {
            String message = "Cast a vote for \"" + movie.getString("title") + "\" by watching an ad?";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setNegativeButton("Cancel",null)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            voteWithAdAction(movie);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when the interstitial has finished loading; otherwise the tap does nothing. The ad
     * is shown and the vote is sent at once, without waiting for the ad to close.
     */
    public void voteWithAdAction(final JSONObject movie) {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            try {
                // SHOW AD AND DO AD VOTE ACTION
                final ImageButton button = (ImageButton)view.findViewById(R.id.btn_vote_watchtrailer);
                button.setClickable(false);
                String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
                String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("request", "movieSponsorVoteV2");
                params.put("uid", Integer.toString(userData.uidV2));
                params.put("uuid", uuid);
                params.put("sid", movie.getString("sid"));
                params.put("itunesid", movie.getString("itunesid"));
                params.put("vote_pop", "0");
                params.put("vote_social", "0");
                params.put("vote_ad", "1");
                params.put("today", today);
                CPLibrary.GeneratePostCall updateCheck = new CPLibrary.GeneratePostCall("https://api.vote-service.example/v2/index-tv.php", new CPLibrary.GeneratePostCall.TaskListener() {
                    @Override
                    public void onFinished(String result) {
                       try {
                            JSONObject response = new JSONObject(result);
                            if (response.has("status") && response.get("status").equals("success")) {
                                sponsored.remove("movies");
                                sponsored.put("movies", response.getJSONArray("movies"));
                                applyPickMovieOptions(sponsored.getJSONArray("movies"));
                                TextView lbl_votes = (TextView)view.findViewById(R.id.lbl_sponsor_vote_details_votes);
                                int newVoteCount = Integer.parseInt(lbl_votes.getText().toString().split(" ")[0]) + 1;
                                lbl_votes.setText(newVoteCount + " votes");
                                ImageButton btn_ad = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
                                btn_ad.setClickable(false);
                                btn_ad.setImageResource(R.drawable.btn_vote_complete);
                                // assign gifts
                                if (!userData.bonusStatus.containsKey("12")) {
                                    userData.bonusStatus.put("12","0");
                                    CPLibrary.saveGifts(userData);
                                    updatePendingGiftsDisplay();
                                }
                            } else {
                                ImageButton button = (ImageButton) view.findViewById(R.id.btn_vote_watchtrailer);
                                button.setClickable(true);
                                String message = "Sorry, there was a problem retrieving data...";
                                if (response.has("error")) {
                                    message = response.getString("error");
                                }
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle("PopcornTrivia").setMessage(message).setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                closeSponsorMovie();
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
                if (CPLibrary.threadPoolExecutor == null) {
                    resetThreadPoolExecutor();
                }

                if (CPLibrary.threadPoolExecutor != null) {
                    updateCheck.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
                } else {
                    updateCheck.execute(new HashMap[]{params});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void requestNewInterstitial() {

        // A plain request with no targeting options.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Lists movies that have left voting, those with status other than "0", newest status change
     * first, in the winners panel.
     */
    public void sponsorGoWinners(View v) {
        try {
            JSONArray movies_winners = new JSONArray();

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            int activeMovies = 0;
            for (int i = 0; i < sponsored.getJSONArray("movies").length(); i++) {
                JSONObject item = sponsored.getJSONArray("movies").getJSONObject(i);
                if (!item.getString("status").equals("0")) {
                    activeMovies++;
                    jsonValues.add(item);
                }
            }

            // newest status timestamp first
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = new String();
                    String valB = new String();

                    try {
                        valA = (String) a.get("timestamp_status");
                        valB = (String) b.get("timestamp_status");
                    }
                    catch (JSONException e) {
                    }

                    return Integer.parseInt(valB) - Integer.parseInt(valA);
                }
            });

            // Based on jsonValues get first activeMovies
            for (int i = 0; i < activeMovies; i++) {
                // Copies every kept movie across, since activeMovies counts all of them.
                movies_winners.put(jsonValues.get(i));
            }

            ListView winnersList = (ListView)view.findViewById(R.id.v_sponsor_winners_list);
            winnersList.setAdapter(new SponsorWinnersAdapter(CPLibrary.contxt,movies_winners));
            LinearLayout v_sponsor_winners = (LinearLayout)view.findViewById(R.id.v_sponsor_winners);
            v_sponsor_winners.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the overlay with a sponsor's avatar and game stats. The avatar is drawn only after the
     * overlay has been laid out, because the drawing reads view sizes, and each stat number is
     * highlighted in the app's blue.
     */
    private void showStats(JSONObject pItem, int[] pAvatarParts, JSONObject stats){
        RelativeLayout ll_Ranks_ShowAvatar = (RelativeLayout) view.findViewById(R.id.ll_Ranks_ShowAvatar);
        ll_Ranks_ShowAvatar.setClickable(true);

        // Cleared so the layout listener draws once for this opening.
        avatarDetailsVisible = false;
        // Draw the avatar once the panel has been laid out, so the views have their sizes
        ll_Ranks_ShowAvatar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(avatarDetailsVisible){
                            return;
                        }
                        avatarDetailsVisible = true;
                        displayAvatar(pAvatarParts, (FrameLayout) view.findViewById(R.id.fl_Ranks_SA_Avatar), 0);
                        // The listener removes itself after drawing, so later layout passes do not
                        // redraw.
                        ll_Ranks_ShowAvatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                });
        // Making the overlay visible triggers the layout pass that draws the avatar.
        ll_Ranks_ShowAvatar.setVisibility(View.VISIBLE);
        //Set text labels
        try {
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_AvatarName)).setText(stats.getString("name"));
            String inBlue = NumberFormat.getInstance().format(stats.getInt("points"));
            String string = "Total :              " + inBlue;
            SpannableString spanText = new SpannableString(string);
            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            // The span starts where the number first appears in the line, colouring only the
            // number.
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
            // Losses are derived: 20 games with 12 wins and 3 draws give 5.
            inBlue = NumberFormat.getInstance().format(stats.getInt("mp_games")-stats.getInt("mp_wins")-stats.getInt("mp_draws"));
            string = "Losses: " + inBlue;
            SpannableString spanText5 = new SpannableString(string);
            ForegroundColorSpan fcs5 = new ForegroundColorSpan(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.CPblue));
            spanText5.setSpan(fcs5, string.indexOf(inBlue), string.indexOf(inBlue) + inBlue.length(), 0);
            ((TextView) view.findViewById(R.id.tv_Ranks_SA_MultiLoss)).setText(spanText5);
        }catch(JSONException e){e.printStackTrace();}

    }


    /**
     * Draws an avatar in the stats overlay. which 0 selects the overlay's image views; then each
     * slot is filled as in the builder, the still backdrop is kept hidden, and the backdrop's
     * video is started.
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
            // Same weapon rule as the builder: an empty right arm allows a weapon, otherwise the
            // arm's restriction "0" selects the weapon-holding arm image.
            String canHavegun = (pActuales[6] == 0) ? "1" : rightArm.restriction;
            boolean withGun = (pActuales[7] != 0 && canHavegun.equals("0")) ? true : false;
            File pDisplayArm = null;
            if(withGun){
                pDisplayArm = new File(CPLibrary.contxt.getFilesDir()+"/bodyparts/"+rightArm.fileName.replace("_right_","_gun_"));
            }else if(pActuales[6] != 0){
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
                        // The weapon offset is scaled from a 900 pixel wide image to this view's
                        // width, so the view must already be measured.
                        float ratio = 900.0f/theImageView.getWidth();
                        float offsetX = rightArm.offsetx/ratio;
                        float offsetY = rightArm.offsety/ratio;
                        theImageView.setTranslationX(offsetX);
                        theImageView.setTranslationY(offsetY);
                    }
                    if(theImageFile.exists()) {
                        Picasso.with(CPLibrary.contxt).load(theImageFile).into(theImageView);
                    }else{
                        assetNotFound(AvatarPart.getPartPlacementFromId(pActuales[ct], avatarParts), theImageView, theImageFile.getName());
                    }
                    // The backdrop image stays hidden here; playSponsorAvatarVideo shows it again
                    // only when no video can play.
                    if(ct==0){
                        theImageView.setVisibility(View.INVISIBLE);
                    }else {
                        theImageView.setVisibility(View.VISIBLE);
                    }
                }else{
                    theImageView.setImageResource(0);
                    theImageView.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){
            Log.d("PT", "Line 4004");
            e.printStackTrace();
        }
        // Runs even after a drawing error, so the backdrop is always dealt with.
        playSponsorAvatarVideo(pActuales[0]);
    }

    /**
     * Sizes and plays the backdrop video behind a sponsor's avatar, scales and positions the
     * avatar frame for the screen, and loops the video when it is stored; without the file, or on
     * any error, the still backdrop image is shown instead.
     */
    protected void playSponsorAvatarVideo(int bkg){
        try {
            // Hides MainActivity's own background video so it does not compete with this one.
            if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
                getActivity().findViewById(R.id.sv_video).setVisibility(View.INVISIBLE);
            }
            ranksAvatarVideo     = (VideoView) view.findViewById(R.id.sv_Ranks_Avatarvideo);
            Log.d("PT", "Before : "+ranksAvatarVideo.getWidth()+"/"+ranksAvatarVideo.getHeight()+"/"+ranksAvatarVideo.getLeft()+"/"+ranksAvatarVideo.getRight());
            ranksAvatarVideo.setVisibility(View.VISIBLE);
            boolean adjusted = false;
            if (!CPLibrary.isPortrait()) {
                if ((double)ranksAvatarVideo.getWidth() / (double)ranksAvatarVideo.getHeight() == 1.6) {
                    adjusted = true;
                }
            } else {
                if ((double)ranksAvatarVideo.getWidth() / (double)ranksAvatarVideo.getHeight() == 0.5625) {
                    adjusted = true;
                }
            }
            Log.d("PT", "OLCL" + Double.toString((double) ranksAvatarVideo.getWidth() / (double) ranksAvatarVideo.getHeight()) + "/" + 0.5625);
            RelativeLayout.LayoutParams layoutParams2= (RelativeLayout.LayoutParams) ranksAvatarVideo.getLayoutParams();
            if (!adjusted) {
                if (CPLibrary.isPortrait()) {
                    // Portrait: grow the view so the clip keeps 1080 by 1920 proportions. A 1080
                    // wide, 1600 high view gives (1920 minus 1600)/2, so 160, applied as negative
                    // margins above and below.
                    int adjust  = (int)(( (double)ranksAvatarVideo.getWidth() / (double)1080 * (double)1920) - (double)ranksAvatarVideo.getHeight()) / 2;
                    Log.d("PT", "OLCL adjusted by " + adjust + CPLibrary.isPortrait());
                    layoutParams2.setMargins(0,-adjust,0,-adjust);
                    ranksAvatarVideo.setLayoutParams(layoutParams2);
                    ranksAvatarVideo.setTop(adjust * -1);
                    ranksAvatarVideo.setBottom(ranksAvatarVideo.getBottom() + adjust);
                } else {
                    // Landscape: grow sideways to 1728 by 1080 proportions, by half the extra
                    // width on each side.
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
                // In portrait the frame is enlarged only when wider than 0.857 of its height: a
                // 600 by 600 frame gives (600/0.857)/600, about 1.17.
                if(((double)theTempAvatar.getWidth()/theTempAvatar.getHeight()) > 0.857) {
                    float scale = (float) ((theTempAvatar.getWidth()/0.857)/theTempAvatar.getHeight());
                    Log.d("PT", "ScaleRF: "+scale);
                    theTempAvatar.setScaleX(scale);
                    theTempAvatar.setScaleY(scale);
                }

                Log.d("PT", "BodyRF : "+theTempAvatar.getHeight()+"/"+theTempAvatar.getWidth()+"/"+theTempAvatar.getLeft()+"/"+theTempAvatar.getRight()+"/"+theTempAvatar.getTop()+"/"+theTempAvatar.getBottom());
                double divisor = 0.5625;
                // This works out to the screen width divided by 0.5625, the height a 9:16 clip
                // would take at that width: 1080 gives 1920.
                int adjustedHeight = (int)( ((double)displaymetrics.widthPixels/displaymetrics.heightPixels) / (double) divisor * displaymetrics.heightPixels);
                double coefficient = 0.41625 / ((double)displaymetrics.widthPixels/displaymetrics.heightPixels);
                // With the coefficient the product reduces to 0.74 of the screen height, so the
                // frame's bottom is moved to 74 percent of the screen: on a 1920 pixel screen,
                // about 1420 minus the frame's bottom.
                int adjustedAdjust = (int)(adjustedHeight * coefficient) - theTempAvatar.getBottom();
                Log.d("PT", "HeightRF : "+adjustedHeight+"/"+theTempAvatar.getBottom()+"/"+adjustedAdjust);
                theTempAvatar.setTranslationY(adjustedAdjust);
            }else {
                Log.d("PT", "BodyRF : "+theTempAvatar.getHeight()+"/"+theTempAvatar.getWidth()+"/"+theTempAvatar.getLeft()+"/"+theTempAvatar.getRight()+"/"+theTempAvatar.getTop()+"/"+theTempAvatar.getBottom());
                // Landscape uses the builder's rule: scale 0.57 over the frame's width-to-height
                // ratio, and the bottom moved to 94 percent of the frame's height.
                float scale = (float) (0.57f/((double)theTempAvatar.getWidth()/theTempAvatar.getHeight()));
                Log.d("PT", "ScaleRF : "+scale);
                theTempAvatar.setScaleX(scale);
                theTempAvatar.setScaleY(scale);
                double screenRatio = (double)displaymetrics.widthPixels/displaymetrics.heightPixels;
                Log.d("PT", "ScreenSF : H"+displaymetrics.heightPixels+"/W"+displaymetrics.widthPixels);
                Log.d("PT", "BodySF : H"+theTempAvatar.getHeight()+"/W"+theTempAvatar.getWidth()+"/L"+theTempAvatar.getLeft()+"/R"+theTempAvatar.getRight()+"/T"+theTempAvatar.getTop()+"/B"+theTempAvatar.getBottom());
                int adjustedHeight = (int)(theTempAvatar.getHeight() * 0.94);
                int adjustedAdjust = adjustedHeight - theTempAvatar.getBottom();
                Log.d("PT", "HeightSF : H"+theTempAvatar.getHeight()+"/B"+theTempAvatar.getBottom()+"/Adj"+adjustedAdjust);
                theTempAvatar.setTranslationY(adjustedAdjust);
            }
            File bkgFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_" + Integer.toString(bkg) + ".mp4");
            File videoFile = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_"  + Integer.toString(bkg) + ".mp4");
            File videoFileLights = new File(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_lights_" + Integer.toString(bkg) + ".mp4");
            Uri videoURI = Uri.parse(CPLibrary.contxt.getFilesDir() + "/bodyparts/pops_bg_"  + Integer.toString(bkg) + ".mp4");

            Log.v("PT", "AND HERE WE ARE SETTING FILE: "+bkgFile);
            // Only a stored video plays; the still image stays visible until playback starts.
            if(bkgFile.exists() ) {
                Log.v("PT", "SETTING UP VIDEO....");
                ranksAvatarVideo.setVisibility(View.VISIBLE);

                ranksAvatarVideo.setVideoURI(videoURI);
                ranksAvatarVideo.addOnLayoutChangeListener(olcl);
                ranksAvatarVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Runs once; the still backdrop is hidden only when the video actually
                        // starts.
                        ranksAvatarVideo.setOnPreparedListener(null);
                        mp.setLooping(true);
                        ranksAvatarVideo.start();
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
                            // Broken videos are deleted so they are not tried again.
                            videoFile.delete();
                        }
                        if (videoFileLights.exists()) {
                            videoFileLights.delete();
                        }
                        // Handled here, so VideoView shows no error dialog.
                        return true;
                    }
                });
            }else{
                Log.v("PT", "WTF? IT THINKS FILE DOESNT EXIST?????");
                ranksAvatarVideo.setVisibility(View.GONE);
                view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            Log.v("PT", "THIS VIODEO EXCEPTION");
            // Any setup failure falls back to the still backdrop.
            view.findViewById(R.id.iv_Ranks_SA_bkg).setVisibility(View.VISIBLE);
            ranksAvatarVideo.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    private void startCountDownTimer() {
        // Schedules a tick only when no countdown is running and the end time is still ahead.
        if (!timerRunning & !(System.currentTimeMillis() >= endTime)) {
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScreen();
                    // Each tick updates the display and schedules the next one a second later.
                    h.postDelayed(this, 1000);
                    // The flag is set from the first tick onward, one second after scheduling.
                    timerRunning = true;
                }
            }, 1000);
        }
    }

    private void stopTimer(){
        timerRunning = false;
        if (h != null) {
            // Removes every pending callback on this handler, which ends the countdown loop.
            h.removeCallbacksAndMessages(null);
        }
    }


    protected void showVoteHistory(boolean forceClose){
        Log.v("PT", "AS FAR AS I CAN TELL THIS SHOULD NEVER FIRE........");
    }

    private void resetThreadPoolExecutor(){
        // Takes the thread pool of whichever host activity is present and stores it in the shared
        // CPLibrary field, for this and other requests.
        if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
            CPLibrary.threadPoolExecutor = ((MainActivity) getActivity()).threadPoolExecutor;
        }else{
            CPLibrary.threadPoolExecutor = ((MultiPlayer) getActivity()).threadPoolExecutor;
        }
    }


    /**
     * Returning with the builder marked up rebuilds it from the saved avatar, so edits made before
     * leaving are lost; a stats overlay left open is closed and its images and video released.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(CPLibrary.screenUp.equals("SHBA")){
            goAvatarScreen(null);
        }
        RelativeLayout ll_Ranks_ShowAvatar = (RelativeLayout) view.findViewById(R.id.ll_Ranks_ShowAvatar);
        if(ll_Ranks_ShowAvatar.getVisibility()==View.VISIBLE){
            // Both conditions are evaluated, since the operator is &, so ranksAvatarVideo is
            // dereferenced even when it is null.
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
            // Zero forces the builder's backdrop video to reload when it is next drawn.
            currentlyPlayingVideoId = 0;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    // VARIABLES

    // FRAGMENT LIFE CYCLE FUNCTIONS

    @Override
    public void onDestroy()
    {
        // Unbinds only while a service connection exists, then stops the countdown so it does not
        // tick after the fragment is gone.
        super.onDestroy();
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }

        stopTimer();
    }


    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        // Dropping the root lets callbacks that check view for null, such as the strip's scroll
        // listener, skip work after the views are gone.
        this.view = null;
    }

    // AVATAR FUNCTIONS


    // ADAPTERS

    public class PremiumContentAdapter extends ArrayAdapter<Movies> {
        Context context;
        List<Movies> data;

        /**
         * Resource id -1 is a placeholder, since getView inflates every row itself.
         */
        public PremiumContentAdapter(Context pContext, boolean isPortrait, List<Movies> pData) {
            super(pContext, -1, pData);
            context = pContext;
            data = pData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.shopping_pc_item, parent, false);
            final Movies thisMovie = data.get(position);

            TextView _title = (TextView) rowView.findViewById(R.id.tv_shopping_pc_title);
            TextView _acts = (TextView) rowView.findViewById(R.id.tv_shopping_pc_acts);
            TextView _questions = (TextView) rowView.findViewById(R.id.tv_shopping_pc_questions);
            TextView _price = (TextView) rowView.findViewById(R.id.tv_shopping_pc_price);
            ImageView _boxart = (ImageView) rowView.findViewById(R.id.iv_shopping_pc_boxart);
            TextView _purchaseBtn = (TextView) rowView.findViewById(R.id.tv_Shopping_PC_purchaaseTxt);

            // A movie counts as three acts; a series uses its episode count, and questions are ten
            // per act or episode, so a five-episode series shows "5 Episodes" and "50 Questions".
            int acts = 3;

            if(thisMovie.series) {
                if(thisMovie.episodes != null) {
                    acts = thisMovie.episodes.size();
                }
            }

            _title.setText(thisMovie.title);
            _acts.setText(new StringBuilder().append(Integer.toString(acts)).append(thisMovie.series ? " Episodes" : " Acts").toString());
            _questions.setText(Integer.toString(acts * 10) + " Questions");
            _price.setText(NumberFormat.getNumberInstance(Locale.US).format(thisMovie.price));

            // Box art is read from the cached file whose path the movie reports.
            Picasso.with(context).load(new File(thisMovie.getcacheBoxart(context))).into(_boxart);

            // Owned movies get Play, which hands the movie to the host's movieSelectedFromStats;
            // others get Purchase, which goes through buyPC.
            if((userData.myMovies != null) && userData.myMovies.contains(Integer.parseInt(thisMovie.id))) {
                _purchaseBtn.setBackgroundResource(R.drawable.bg_blck_border_blue_rounded);
                _purchaseBtn.setText("     Play     ");

                _purchaseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host is identified by the static context's class name, not through
                        // getActivity.
                        if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity")) {
                            ((MainActivity) CPLibrary.contxt).movieSelectedFromStats(thisMovie);
                        }

                        if (CPLibrary.contxt.getClass().getSimpleName().equals("MultiPlayer")) {
                            ((MultiPlayer) CPLibrary.contxt).movieSelectedFromStats(thisMovie,"shopping");
                        }
                    }
                });
            } else {
                _purchaseBtn.setBackgroundResource(R.drawable.bg_border_blue_rounded);
                _purchaseBtn.setText(" Purchase! ");

                _purchaseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyPC(thisMovie);
                    }
                });
            }

            return rowView;
        }
    }

    /**
     * Rows for the winners list: sponsor name, title with status and result, box art and the
     * sponsor's avatar, which opens their stats when tapped.
     */
    public class SponsorWinnersAdapter extends BaseAdapter {
        Context context;
        JSONArray pMovies;
        LayoutInflater inflater;

        public SponsorWinnersAdapter(Context pContext, JSONArray movies) {
            context = pContext;
            pMovies = movies;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pMovies.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows read their data straight from the array.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated fresh for each row without reusing convertView.
            View rowView = inflater.inflate(R.layout.item_sponsor_winners, null);

            final ImageView img_sponsor_avatar = (ImageView) rowView.findViewById(R.id.img_sponsor_avatar);
            ImageView img_sponsor_boxart = (ImageView) rowView.findViewById(R.id.img_sponsor_boxart);
            TextView lbl_sponsor_name = (TextView) rowView.findViewById(R.id.lbl_sponsor_name);
            TextView lbl_sponsor_titleinfo = (TextView) rowView.findViewById(R.id.lbl_sponsor_titleinfo);

            JSONObject thisItem;

            try {
                thisItem = pMovies.getJSONObject(position);
                String titleinfo = thisItem.getString("title");
                titleinfo += "\n";

                // Status "1" reads as coming soon and "2" as available; other values add no status
                // text.
                if(thisItem.getString("status").equals("1")) {
                    titleinfo += "Status: Coming Soon!";
                }

                if(thisItem.getString("status").equals("2")) {
                    titleinfo += "Status: Available in the app!";
                }

                titleinfo += "\n";

                // Vote counts are shown only when the settings' winner_votes value is "0".
                if (sponsored.getJSONObject("settings").getString("winner_votes").equals("0")) {
                    titleinfo += "Received " + thisItem.getString("supporters") + " votes.";
                    titleinfo += "\n";
                }

                // ourpick "1" marks an editors' choice; anything else is reported as a win by
                // votes.
                if(thisItem.getString("ourpick").equals("1")) {
                    titleinfo += "Editors Pick.";
                } else {
                    titleinfo += "Winner by Votes.";
                }

                lbl_sponsor_name.setText(thisItem.getString("name"));
                lbl_sponsor_titleinfo.setText(titleinfo);

                Picasso.with(CPLibrary.contxt).load(thisItem.getString("boxart")).into(img_sponsor_boxart);

                final JSONObject _avatar = thisItem.getJSONObject("avatar");
                final JSONObject _stats = thisItem.getJSONObject("stats");

                final int[] avatar = {
                    _avatar.getInt("Backdrop"),
                    _avatar.getInt("Body"),
                    _avatar.getInt("Eyes"),
                    _avatar.getInt("Mouth"),
                    _avatar.getInt("Hat"),
                    _avatar.getInt("Left Arm"),
                    _avatar.getInt("Right Arm"),
                    _avatar.getInt("Weapon")
                };

                CPLibrary.createAvatar(avatar, avatarParts, img_sponsor_avatar, 3);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStats(_avatar, avatar, _stats);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }

    // Recyclers ========================================================
    public class Adapter_BodyParts extends RecyclerView.Adapter<Adapter_BodyParts.Holder> {
        /**
         * The filtered parts the strip displays, not the full catalogue of the fragment.
         */
        List<AvatarPart> avatarParts;
        private LayoutInflater inflater=null;
        Context context;

        int onDensity;

        public Adapter_BodyParts(Context pContext, boolean isPortrait, List<AvatarPart> pAvatarParts) {
            // Set from orientation; not read by the methods shown.
            onDensity = (isPortrait) ? 960 : 480;
            avatarParts = pAvatarParts;
            context = pContext;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_bodyparts, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Binds a thumbnail, name, and either "Owned" or the price; a part selected in the
            // working avatar gets the blue highlight.
            AvatarPart thisPart = avatarParts.get(position);

            // Thumbnails are stored beside the full images with a "thumb_" prefix.
            File file = new File(context.getFilesDir() + "/bodyparts/thumb_" + thisPart.fileName);
            Picasso.with(context).load(file).into(holder.bodypart);

            holder.bodyPartName.setText(thisPart.name.trim());

            if(userData.ownedBodyParts.contains(thisPart.id)) {
                holder.bodyPartPrice.setText("Owned");
                holder.bodyPartPrice.setTextColor(getResources().getColor(R.color.CPblue));
                holder.popcorn.setVisibility(View.GONE);
            } else {
                holder.bodyPartPrice.setText(NumberFormat.getInstance().format(thisPart.price));
                holder.bodyPartPrice.setTextColor(getResources().getColor(R.color.white));
                holder.popcorn.setVisibility(View.VISIBLE);
            }

            // binarySearch is only meaningful on the sorted copy, which is why orderedSession is
            // kept apart from sessionBP.
            if(Arrays.binarySearch(orderedSession, thisPart.id) > -1) {
                holder.bodypart.setBackgroundResource(R.drawable.bg_border_cpbluebg);
            } else {
                holder.bodypart.setBackgroundResource(R.drawable.bg_border_blackbg);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return avatarParts.size();
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView bodypart;
            TextView bodyPartName, bodyPartPrice;
            ImageView popcorn;

            /**
             * The whole row is clickable and routed to this holder's onClick.
             */
            public Holder(View view) {
                super(view);
                bodypart = (ImageView) view.findViewById(R.id.iv_BPItem_image);
                bodyPartName = (TextView) view.findViewById(R.id.iv_BPItem_name);
                bodyPartPrice = (TextView) view.findViewById(R.id.iv_BPItem_price);
                popcorn = (ImageView) view.findViewById(R.id.iv_Shopping_BuildAvatarItem_popcorn);

                view.setOnClickListener(this);
            }

            /**
             * Toggles the tapped part in the working avatar, then re-sorts the lookup copy,
             * rebinds every row, redraws the avatar and reprices the difference.
             */
            @Override
            public void onClick(View v) {
                // Uses the adapter's list, so positions refer to the strip's shown parts.
                AvatarPart selectedPart = avatarParts.get(getAdapterPosition());

                if(selectedPart != null) {
                    // A part already selected is deselected; otherwise it is placed in its
                    // category's slot.
                    if(Arrays.binarySearch(orderedSession, selectedPart.id) >= 0) {
                        // A non-negative result is treated as the slot where the saved avatar
                        // holds this part.
                        int pos = CPLibrary.contains(userData.currentAvatar, selectedPart.id);

                        if(pos >= 0) {
                            // Deselecting a part of the current avatar puts the default part back in its slot
                            if(pos == 0) sessionBP[0] = 0xA9;
                            if(pos == 1) sessionBP[1] = 0x01;
                            if(pos == 2) sessionBP[2] = 0x00;
                            if(pos == 3) sessionBP[3] = 0x00;
                            if(pos == 4) sessionBP[4] = 0x00;
                            if(pos == 5) sessionBP[5] = 0x6A;
                            if(pos == 6) sessionBP[6] = 0x6B;
                            if(pos == 7) sessionBP[7] = 0x00;
                        } else {
                            // A selected part that is not in the saved avatar reverts its slot to
                            // what the saved avatar holds there.
                            pos = CPLibrary.contains(sessionBP, selectedPart.id);
                            sessionBP[pos] = userData.currentAvatar[pos];
                        }
                    } else {
                        // The category names must match exactly; a part whose category matches
                        // none of these is shown but never placed.
                        if(selectedPart.category.equals("Backdrop")) sessionBP[0] = selectedPart.id;
                        if(selectedPart.category.equals("Body")) sessionBP[1] = selectedPart.id;
                        if(selectedPart.category.equals("Eyes")) sessionBP[2] = selectedPart.id;
                        if(selectedPart.category.equals("Mouth")) sessionBP[3] = selectedPart.id;
                        if(selectedPart.category.equals("Hat")) sessionBP[4] = selectedPart.id;
                        if(selectedPart.category.equals("Left Arm")) sessionBP[5] = selectedPart.id;
                        if(selectedPart.category.equals("Right Arm")) sessionBP[6] = selectedPart.id;
                        if(selectedPart.category.equals("Weapon")) sessionBP[7] = selectedPart.id;

                        // The bonus message appears only when a part is added, not when one is
                        // removed.
                        animatedMessage(selectedPart);
                    }
                }

                // Must follow every change to sessionBP so highlights and the next toggle see the
                // new selection.
                orderedSession = sessionBP.clone();
                Arrays.sort(orderedSession);

                // Every row is rebound because selecting one part can unselect another in the same
                // slot.
                notifyDataSetChanged();
                displayAvatar(sessionBP, (FrameLayout) view.findViewById(R.id.fl_BA_AvatarBodyParts));
                calculatePops();
            }
        }
    }

    public class MyGestureDetectorPopcorn extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling counts when it travels more than 120 pixels sideways, drifts at most 250 pixels
         * vertically, and moves faster than 200 pixels per second horizontally.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * Returning true for the down event is what lets GestureDetector go on and report flings.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Moving from right to left shows the next pack: a fling from x 500 to x 300 with
                // 30 pixels of vertical drift at 900 pixels per second counts. Left to right shows
                // the previous pack; too much vertical drift matches neither.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipePopcornsNext();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipePopcornsPrev();
                }
            } catch (Exception e) {
            }
            // Returning false leaves the event unconsumed by this listener.
            return false;
        }
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * Which control the gestures drive; only "CAT", the category selector, does anything.
         */
        private String component;

        public MyGestureDetector(String pComponent) {
            this.component = pComponent;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Same thresholds as the pack carousel: a right-to-left fling moves to the next
                // category and a left-to-right fling to the previous one.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if ("CAT".equals(component)) leftSwipeCat();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if ("CAT".equals(component)) rightSwipeCat();
                }
            } catch (Exception e) {}
            return false;
        }

        /**
         * A tap steps the category as a swipe would, according to which half of the label it lands
         * on.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TextView pPW = null;

            // The label is found only in "CAT" mode; in any other mode it stays null and the call
            // below throws.
            if ("CAT".equals(component)) pPW = (TextView) view.findViewById(R.id.tv_BA_CatSelTxt);

            int[] pLoc = new int[2];
            pPW.getLocationOnScreen(pLoc);

            // Taps right of the label's midpoint go forward: with the label at screen x 100 and
            // 400 pixels wide the midpoint is 300, so a tap at 350 moves to the next category.
            if (e.getRawX() > (pLoc[0] + (pPW.getWidth() / 2))) {
                if ("CAT".equals(component)) leftSwipeCat();
            } else {
                if ("CAT".equals(component)) rightSwipeCat();
            }

            return false;
        }
    }


}
