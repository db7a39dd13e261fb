package com.ixvimex.popcorntrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ImageLoaderNew;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.InterstitialAd;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONObject;

public class shoppingFragment extends Fragment {

    enum sortOption {
        Az,
        VoteCount,
        Latest;

        //Falls back to Az when the string is not a known option
        public static sortOption toMyEnum(String myEnumString) {
            sortOption option;
            try {
                // valueOf throws for a null or unknown name; either case is caught here, so any
                // bad stored value reads back as Az.
                option = valueOf(myEnumString);
            } catch (Exception e) {
                option = Az;
            }
            return option;
        }
    }

    static final int RC_REQUEST = 10001;
    static final String myKey = "YOUR_BASE64_PUBLIC_KEY";

    String userName = "";       //User info
    UserData userData = null;

    ArrayList<AvatarPart> avatarParts = new ArrayList<AvatarPart>();    //Avatar Parts
    Adapter_BodyParts abp;
    int[] orderedSession;
    int[] sessionBP;
    ArrayList<AvatarPart> filtered;
    List<Movies> movies = new ArrayList<Movies>();
    WebView webView;
    Boolean isPortrait = true;
    VideoView backgroundVideo;
    CallbackManager calbackManager;
    int origPendingPurchases;
    Adapter_VoteMovies pickMoviesAdapter;
    PremiumContentAdapter premiumContentAdapter;
    ShareDialog shareDialog;
    JSONObject sponsored;

    protected String startAt = "";              //Start at a specific screen

    int current_popcorn = 0;                    //Current points

    boolean collectingPopcornFromPyramid = false;
    int initOnMovie = 1555;

    String screenUp = "MN";

    public GestureDetector gestureDetectorPopcorn;
    private GestureDetector gestureDetectorCat;
    int currentCat = 0;
    String selectedCategory = "";
    List<String> cats = new ArrayList<String>();
    GridLayoutManager gridLayoutManager;
    View view;

    int purchasePops = 0;

    boolean isDiff = false;

    boolean avatarBuildVisible = false;
    Context localContext;   //Context used for this fragment

    ImageLoaderNew imageDownloader;
    int currentlyPlayingVideoId = -1;

    Activity testing;

    /*This is for adjusting size of background video according to screen*/
    final View.OnLayoutChangeListener olclSF = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            CPLibrary.contxt.getResources().getDisplayMetrics();
            boolean banas169 = false;
            if (isPortrait) {
                // Exact double comparison, so only a layout whose width/height divides to exactly
                // this value skips the adjustment.
                if ( (double)(right-left)/(double)(bottom-top) == 1.6 )
                    banas169 = true; //Already at the target ratio, no adjustment needed
            }else{
                if ( (double)(right-left)/(double)(bottom-top) == .5625 )
                    banas169 = true; //Already at the target ratio, no adjustment needed
            }
            if (!banas169) {
                if ( isPortrait ) {
                    // Scales the video to a 1080x1920 frame at the view's width. For example,
                    // width 1080 and height 1800 give newHeight 1920 and vers 60, so top becomes
                    // -60 and bottom 1860, cropping 60 px from each edge.
                    double width = (double)right - left;
                    double ratio = width/1080;
                    double newHeight = ratio*1920;
                    // The cast applies before the division, so the result truncates. For example,
                    // a gap of 121.6 becomes 121, then 60.
                    int vers = (int)(newHeight-(bottom-top))/2;
                    // Only grows the view; a view already taller than the target is left as it is.
                    if (vers > 0) {
                        v.setTop(vers * -1);
                        v.setBottom(bottom + vers);
                    }
                }else{
                    // Landscape targets 1728x1080. For example, height 1080 and width 1600 give
                    // newWidth 1728 and horiz 64, so the view spans -64 to 1664.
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

    private Integer[] mThumbIds = {
            R.drawable.bp1_buckets, R.drawable.bp2_popcorn_maker,
            R.drawable.bp3_popcorn_machine, R.drawable.bp4_popcorn_small_cart,
            R.drawable.bp5_popcorn_large_cart, R.drawable.bp6_popcorn_buildings
    };
    private Double[] mPrice = {0.99, 4.99, 9.99, 19.99, 49.99, 99.99};
    /**
     * Indexed in parallel with mThumbIds, mPrice, mTitles and buckets; all five arrays must keep
     * the same length and order.
     */
    private Integer[] mPopcorns = {10000, 60000, 13660000, 28660000, 756660000, 2000000};
    private String[] mTitles = {"Popcorn Bucket", "Popcorn Popper", "Popcorn Machine", "Popcorn Stand", "Popcorn Truck", "Popcorn Factory"};

    int pendingPurchasesbeingConsumed = 0;

    IInAppBillingService mService;                  //Google in app billing
    InterstitialAd mInterstitialAd;
    /**
     * Order must match the mThumbIds, mPrice, mPopcorns and mTitles entries for the same product.
     */
    static final String[] buckets = {               //Product IDs for all IAPs
            "popcorn.bucket", "popcorn.popper", "popcorn.machine", "popcorn.stand", "popcorn.truck", "popcorn.factory",
    };

    /**
     * mService is null until the binding connects and again after a disconnect; pending purchases
     * are checked only once the service is live.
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

    sortOption currentPickMovieSort = sortOption.Latest;
    boolean avatarDetailsVisible = false;
    VideoView ranksAvatarVideo = null;

    final View.OnLayoutChangeListener olcl = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            boolean banas169 = false;
            if (!CPLibrary.isPortrait()) {
                if ( (double)(right-left)/(double)(bottom-top) == 1.6 )
                    banas169 = true; //Already at the target ratio, no adjustment needed
            }else{
                if ( (double)(right-left)/(double)(bottom-top) == .5625 )
                    banas169 = true; //Already at the target ratio, no adjustment needed
            }
            if (!banas169) {
                if ( CPLibrary.isPortrait() ) {
                    // Uses right and bottom as sizes, so this assumes the view starts at 0,0.
                    double width = (double)right;
                    double ratio = width/1080;
                    double newHeight = ratio*1920;
                    // Unlike olclSF, vers is applied even when negative, which shrinks the view
                    // instead of enlarging it.
                    int vers = (int)(newHeight-bottom)/2;
                    v.setTop(vers * -1);
                    v.setBottom(bottom + vers);
                }else{
                    double height = (double) bottom-top;
                    double ratio = height/1080;
                    double newWidth = ratio*1728;
                    int horiz = (int)(newWidth-(right-left))/2;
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

    long endTime = 0L;
    String marqueeText = "";
    boolean timerRunning = false;
    /**
     * Bound to the Looper of the thread that constructs the fragment.
     */
    Handler h = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        try {
            view = inflater.inflate(
                    R.layout.shopping_fragment, container, false);

            // token is null when nothing was stored under that key.
            CPLibrary.token = CPLibrary.contxt.getSharedPreferences("myPreferences", Activity.MODE_PRIVATE).getString("token", null);
            isPortrait = CPLibrary.isPortrait();
            localContext = CPLibrary.contxt;
            // Falls back to the host activity when CPLibrary.contxt has not been set.
            if (localContext == null)
                localContext = getActivity();

            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the intent explicit, which bindService requires on Android
            // 5.0 and later, and limits the binding to the Play Store app.
            serviceIntent.setPackage("com.android.vending");
            getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            movies = Movies.getMoviesLocal();

            if (getArguments() != null) {
                userName = getArguments().getString("userName");
                userData = UserData.getUserData(userName);
                // The arguments must carry avatarparts, a numeric startMovie and startAt. A
                // missing or non-numeric value throws further down, and the catch below closes the
                // shop.
                avatarParts = (ArrayList<AvatarPart>) getArguments().getSerializable("avatarparts");
                startAt = getArguments().getString("startAt");

                initOnMovie = Integer.parseInt(getArguments().getString("startMovie"));
            }

            //Sort by category order, then by price
            Collections.sort(avatarParts, new Comparator<AvatarPart>() {
                @Override
                public int compare(AvatarPart o1, AvatarPart o2) {
                    String compString1, compString2;
                    compString1 = o1.catSortOrder(o1.category) + String.format("%10d", o1.price);
                    compString2 = o2.catSortOrder(o2.category) + String.format("%10d", o2.price);
                    return compString1.compareTo(compString2);
                }
            });

            // The avatar screen stays hidden until goAvatarScreen opens it.
            view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.GONE);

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

            calbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(calbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // A success that leaves no current access token is treated like cancel
                            // and error, with the same failure dialog.
                            if (AccessToken.getCurrentAccessToken() == null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder
                                        .setTitle("PopcornTrivia")
                                        .setMessage("Sorry, Facebook login failed...")
                                        .setNegativeButton("OK...", null);
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else {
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

            // startAt lets the caller open a sub-screen directly: BA opens the avatar screen and
            // PC opens the premium screen.
            if (startAt.equals("BA"))
                goAvatarScreen(null);
            if (startAt.equals("PC"))
                goPremiumScreen(null);

        }catch (Exception ex) {
            // Any failure during setup closes the shop through the host. The host must be
            // MainActivity or MultiPlayer; any other host fails the cast.
            if (getActivity().getClass().getSimpleName().equals("MainActivity"))
                ((MainActivity)getActivity()).closeShop(null);
            else
                ((MultiPlayer)getActivity()).closeShop(null);
        }

        Log.v("PT", "CREATED SHOPPING");
        return view;
    }

    public void goPremiumScreen(View view) {
        CPLibrary.screenUp = "PC";
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        // attachToRoot is true, so the screen is added into the content container. The close
        // methods call removeAllViews so that repeated opens do not stack copies.
        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_pc_screen, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupPC();
    }

    public void closePremiumScreen() {
        ((RelativeLayout) view.findViewById(R.id.rl_Shopping_ContentScreen)).setVisibility(View.INVISIBLE);
        ((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        if (userData != null)
            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
        // When the premium screen was opened directly through startAt, closing it returns home
        // instead of to the shop; this path assumes MainActivity is the host.
        if (startAt.equals("PC"))
            ((MainActivity)getActivity()).backToHome();
        else
            CPLibrary.screenUp = "SH";
    }

    public void goAvatarScreen(View view) {
        CPLibrary.screenUp = "SHBA";
        selectedCategory = "";
        // Resets the avatar screen's state each time it opens.
        currentlyPlayingVideoId = 0;
        currentCat = 0;
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.GONE);
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            MainActivity ma = (MainActivity) getActivity();
            // Hides MainActivity's video view so that it does not show over the avatar screen.
            ma.findViewById(R.id.sv_video).setVisibility(View.INVISIBLE);
        }
        setupList();

        this.view.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viw) {
                payBodyParts();
            }
        });

        FrameLayout fl_Shopping_AvatarScreen = (FrameLayout) this.view.findViewById(R.id.fl_Shopping_AvatarScreen);
        fl_Shopping_AvatarScreen.setVisibility(View.VISIBLE);
    }

    public void closeAvatarScreen() {
        // Runs before isDiff is read; isDiff decides whether leaving needs confirmation.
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
                            // Stops playback and drops the reference before the screen is hidden.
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
                            // After confirmation, any non-empty startAt returns home, and only
                            // when the host is MainActivity. The unconfirmed path below reacts
                            // only to BA and sends the user to single player or the main screen.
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
            if (startAt.equals("BA")) {
                if (getActivity().getClass().getSimpleName().equals("MainActivity"))
                    ((MainActivity)getActivity()).goSinglePlayer(null);
                else
                    ((MultiPlayer)getActivity()).goMainScreen(null);
            }
        }
    }

    /**
     * Only records the screen code; no view changes are made here.
     */
    public void goSponsorScreen(View view) {
        CPLibrary.screenUp = "SM";

    }

    public void goBuyPopcornScreen(View view) {
        CPLibrary.screenUp = "SHBP";
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_buy_popcorn, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupBP();
    }

    public void closeBuyPopcornScreen() {
        ((RelativeLayout) view.findViewById(R.id.rl_Shopping_ContentScreen)).setVisibility(View.INVISIBLE);
        ((ViewGroup) view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        CPLibrary.screenUp = "SH";
        if (userData != null)
            ((TextView) view.findViewById(R.id.tv_Shopping_BA_CurrentPops)).setText(NumberFormat.getInstance().format(userData.popcorn));
    }

    public void goPyramidScreen(View view) {
        CPLibrary.screenUp = "SHPYRAMID";
        this.view.findViewById(R.id.fl_Shopping_AvatarScreen).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.rl_Shopping_ContentScreen).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shopping_pyramid_screen, (ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen), true);
        setupPyramid();
    }

    /**
     * Unlike the other close methods, this one does not refresh the popcorn count.
     */
    public void closePyramidScreen(View view) {
        ((RelativeLayout) this.view.findViewById(R.id.rl_Shopping_ContentScreen)).setVisibility(View.INVISIBLE);
        ((ViewGroup) this.view.findViewById(R.id.rl_Shopping_ContentScreen)).removeAllViews();
        CPLibrary.screenUp = "SH";
    }

}
