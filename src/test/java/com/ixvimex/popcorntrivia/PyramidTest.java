/*
 * Walks through the shop's pyramid screen. Before sign-in, the Facebook layout shows; signing in
 * reveals the stats panel, and the current AccessToken's user id becomes the inviter of a second
 * server user. Reopening the screen should show COLLECT: 100, one friend and a single friend row.
 * Collecting credits 100 popcorn locally and brings the count to COLLECT: 0, and back in the shop
 * the balance shows the new total.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.NumberFormat;

/** Job 13: the shop's pyramid: Facebook sign-in, stats and friends from userPyramidStats, collect, invite. */
@RunWith(RobolectricTestRunner.class)
public class PyramidTest {

    @Test
    public void signInShowsStatsFriendsAndCollects() throws Exception {
        MainActivity a = Host.startMainActivity("pyramid-test-device");
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(200);
        a.findViewById(R.id.iv_Shopping_Pyramid).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_facebook).getVisibility());

        a.findViewById(R.id.btn_facebook_login).performClick();
        // The id is read after the login tap and serves as the inviter for the friend below.
        String fbid = AccessToken.getCurrentAccessToken().getUserId();
        assertTrue("stats panel after sign-in", Host.idleUntil(() -> a.findViewById(R.id.layout_stats).getVisibility() == View.VISIBLE, 10000));
        // The extra idle lets the work after sign-in settle before the server is changed.
        Host.idle(500);

        // Another player, invited by this one, joins on the server.
        String friend = Host.post("request", "getUserInfo", "uuid", "pyramid-friend-device").getString("uid");
        // The friend first gets a Facebook id and is then tied to this player through inviter.
        Host.post("request", "userFacebook", "uid", friend, "fbid", "700777");
        Host.post("request", "userUpdateFacebookInvites", "uid", friend, "inviter", fbid);

        // Leaving and reopening the pyramid makes it load the stats again, now including the
        // friend.
        a.onBackPressed();
        a.findViewById(R.id.iv_Shopping_Pyramid).performClick();
        TextView collect = a.findViewById(R.id.lbl_pyramid_popcorn);
        assertTrue(Host.idleUntil(() -> collect.getText().toString().equals("COLLECT: 100"), 10000));
        assertEquals("1", ((TextView) a.findViewById(R.id.lbl_pyramid_friends)).getText().toString());
        ViewGroup friends = a.findViewById(R.id.wrapper_friends);
        assertEquals(1, friends.getChildCount());
        // A friend's label is "Pop" plus the friend's uid, then what they earned on a second line.
        assertEquals("Pop" + friend + "\nEarned 100 popcorn", ((TextView) friends.getChildAt(0).findViewById(R.id.lbl_friend)).getText().toString());
        a.findViewById(R.id.btn_pyramid_friends).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_pyramid_friends).getVisibility());

        UserData user = UserData.getUserData(CPLibrary.getUserId());
        int before = user.popcorn;
        // The dialog from before is kept so the wait below can tell when a new one has appeared.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_pyramid_collect).performClick();
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 10000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You've been credited 100 popcorn.", shadowOf(d).getMessage().toString());
        assertEquals(before + 100, UserData.getUserData(CPLibrary.getUserId()).popcorn);
        // The collect label drops to 0 once the 100 has been credited.
        assertTrue(Host.idleUntil(() -> collect.getText().toString().equals("COLLECT: 0"), 10000));

        a.findViewById(R.id.btn_pyramid_invite).performClick();
        a.onBackPressed();
        // The shop balance is formatted with NumberFormat's default locale, so before + 100 is
        // compared in that same format.
        assertEquals(NumberFormat.getInstance().format(before + 100), ((TextView) a.findViewById(R.id.tv_Shopping_BA_CurrentPops)).getText().toString());
    }
}
