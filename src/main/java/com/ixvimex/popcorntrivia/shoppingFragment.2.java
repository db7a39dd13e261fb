package com.ixvimex.popcorntrivia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Referral screen where Facebook friends you invited earn you popcorn to collect. Every method
 * reads view and userData, so both must be set before any of them runs, since userData starts as
 * null.
 */
public class shoppingFragment extends Fragment {

  View view;
  UserData userData = null;

  /**
   * Picks the login or stats panel from the Facebook token, resets the stats to placeholders and
   * wires the buttons. Calling it again replaces the listeners rather than adding more.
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
      // The stats request is asynchronous, so the placeholders set below apply first and are
      // overwritten when the reply arrives.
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
    // Must match the text checked in pyramidCollectPopcorn, or a zero balance could be collected.
    lbl_pyramid_popcorn.setText("COLLECT: 0");
    lbl_pyramid_friends.setText("0");
    img_pyramid_bucket.setVisibility(View.INVISIBLE);
    scroll_pyramid_friends.setVisibility(View.INVISIBLE);
    wrapper_logout.setVisibility(View.VISIBLE);
    // Setup listeners
    // LOG IN ------------------------
    view.findViewById(R.id.btn_facebook_login).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        LoginManager.getInstance().logInWithReadPermissions(
          getActivity(), Arrays.asList("public_profile", "user_friends")
        );
      }
    });
    // LOG OUT ------------------------
    view.findViewById(R.id.btn_facebook_logout).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        LoginManager.getInstance().logOut();
        // Only the panels are swapped here; the stats keep their values until the next
        // setupPyramid resets them.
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
            fbid = jsonObject.getString("id");
            // Registering the fbid and looking for invites happen only while userData.fbid is
            // empty. The screen is rebuilt either way.
            if(userData.fbid.length() == 0) {
              updateMyFacebookStatus(fbid);
              // Look for friend invites
              checkForFacebookInvites();
            }
            setupPyramid();
          } catch (JSONException e) {
            // A reply without "id" ends in a logout and an alert instead of a half set up screen.
            e.printStackTrace();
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
    // Only "id" is read from this reply.
    param.putString("fields", "id, name, friends");
    graphRequest.setParameters(param);
    graphRequest.executeAsync();
  }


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
    // If the shared executor is still null after the reset, the task falls back to AsyncTask's
    // default execute.
    if(CPLibrary.threadPoolExecutor == null) resetThreadPoolExecutor();
    if (CPLibrary.threadPoolExecutor != null)
      httpPostCall.executeOnExecutor(CPLibrary.threadPoolExecutor, params);
    else
      httpPostCall.execute(params);
  }

  public void checkForFacebookInvites() {
    // Set up Facebook request
    AccessToken token = AccessToken.getCurrentAccessToken();
    GraphRequest graphRequest = GraphRequest.newMeRequest(
      token,
      new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
          try {
            // With no "apprequests" field in the reply this throws, and no inviter is sent to the
            // server.
            JSONArray jsonArray = jsonObject.getJSONObject("apprequests").getJSONArray("data");
            String inviter = "";
            Date inviteDate = null;
            boolean haveInvite = false;
            // Keep the sender of the earliest invite
            for(int i = 0; i < jsonArray.length(); i++) {
              String dateString = jsonArray.getJSONObject(i).getString("created_time");
              SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
              // If parsing fails the date stays as the current time, so an unreadable entry wins
              // only when no other entry has an earlier date.
              Date convertedDate = new Date();
              try {
                convertedDate = format.parse(dateString);
              } catch (ParseException e) {
                e.printStackTrace();
              }
              // The first entry seeds the earliest date. Later entries replace it only when
              // strictly earlier, so on equal times the sender listed first wins.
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
          int popEarned = Integer.parseInt(jsonObject.getString("popcorn_earned"));
          // Fill pyramid jar
          String usersettings = CPLibrary.getLocalData("usersettings", false);
          JSONObject jsonObjectUS = new JSONObject(usersettings);
          float popBucketSize = Float.parseFloat(jsonObjectUS.getString("pyramidbucket"));
          // The bucket image comes from popcorn earned against the "pyramidbucket" setting. With a
          // bucket of 1000, 50 shows image 1, 300 image 2, 700 image 3, 900 image 4, and 1000 or
          // more image 5. Only exactly zero shows the empty image.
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
          scroll_pyramid_friends.setVisibility(View.GONE);
          // Cleared before refilling so repeated refreshes don't stack duplicate friend rows. The
          // list starts hidden until "friends" is tapped.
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

  public void pyramidSeeFriends() {
    Log.v("PT", "Tap see friends");
    // Setup UI
    ImageView img_pyramid_bucket = (ImageView) view.findViewById(R.id.img_pyramid_bucket);
    LinearLayout wrapper_logout = (LinearLayout) view.findViewById(R.id.wrapper_logout);
    ScrollView scroll_pyramid_friends = (ScrollView) view.findViewById(R.id.scroll_pyramid_friends);
    // Toggles between the friends list and the bucket with the logout row; this method never shows
    // both at once.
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

  boolean collectingPopcornFromPyramid = false;
  public void pyramidCollectPopcorn() {
    TextView lbl_pyramid_popcorn = (TextView) view.findViewById(R.id.lbl_pyramid_popcorn);
    // The label text is the gate: collecting is refused while it reads exactly "COLLECT: 0", so
    // the placeholder in setupPyramid and the text built from popcorn_earned must keep this
    // format. The flag blocks a second request while one is pending.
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
            int popAward = Integer.parseInt(jsonObject.getString("popaward"));
            String usersettings = CPLibrary.getLocalData("usersettings", false);
            JSONObject jsonObjectUS = new JSONObject(usersettings);
            // Here pyramidbucket is parsed as a whole number, while getPyramidData parses it as a
            // float for the fill levels.
            int popBucketSize = Integer.parseInt(jsonObjectUS.getString("pyramidbucket"));
            // Update popcorn
            userData.popcorn += popAward;
            userData.saveData();
            // Update UI
            getPyramidData();
            String message = "You've been credited " + popAward + " popcorn.";
            // An award equal to the bucket size means the bucket was full, so the message adds a
            // warning to collect more often.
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
            collectingPopcornFromPyramid = false;
          } catch (JSONException e) {
            e.printStackTrace();
            // The flag is cleared on a JSON failure too; otherwise collecting would stay blocked
            // for this fragment.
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

  public void pyramidInviteFriends() {
    String appLinkUrl = "https://game.example/applink/" + userData.uidV2;
    String previewImageUrl = "https://game.example/images/Facebook_Share_Photo.jpg";
    // When the invite dialog can't be shown, the tap does nothing. The app link ends with the
    // user's uidV2.
    if (AppInviteDialog.canShow()) {
      AppInviteContent content = new AppInviteContent.Builder()
        .setApplinkUrl(appLinkUrl)
        .setPreviewImageUrl(previewImageUrl)
        .build();
      AppInviteDialog.show(this, content);
    }
  }

  /**
   * Picasso transformation that clips the image to a rounded rectangle inset by margin on every
   * side. The output keeps the source size, and the margin area stays transparent.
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
      canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
      // Picasso expects a transformation that returns a new bitmap to recycle the source. The
      // check avoids recycling a bitmap that is also being returned.
      if (source != output) source.recycle();
      return output;
    }

    /**
     * Picasso uses this key when caching transformed images; it is the same for every radius and
     * margin.
     */
    @Override
    public String key() { return "rounded"; }
  }
}
