package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The hub's list, an act's data-pack download and unzip, a replay and a premium purchase when they fail. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    private static final String NO_CONNECTION = "Sorry, we had a problem communicating with our server. Please make sure your internet connection is working\n ";

    @Test
    public void hubWithTheServerDownSaysNoConnectionAndRecovers() {
        Host.prepare("errors-hub-device");
        StubServer.stop();   // a fresh stand-in, so this device is its first new user after each restart too
        StubServer.start();
        MainActivity main = Host.startMainActivity("errors-hub-device");
        String me = CPLibrary.getUserId();
        StubServer.stop();
        final MultiPlayer hub;
        try {   // opened while down: no list adapter yet, so only the progress dialog goes
            hub = Host.openMultiPlayerHub(main).get();
            assertTrue(Host.idleUntil(() -> !hub.mProgressDialog.isShowing(), 10000));
            assertNull(hub.noConectionDialog);
        } finally {
            StubServer.start();
        }
        assertEquals(me, Host.post("request", "getUserInfo", "uuid", "errors-hub-device").optString("uid"));
        Host.post("request", "multiGameChallengeRequest", "uid", me, "category", "1", "opponent", "3");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ListView list = Host.waitForActiveGames(hub, 1);

        StubServer.stop();
        try {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertTrue(Host.idleUntil(() -> hub.noConectionDialog != null && hub.noConectionDialog.isShowing(), 10000));
        } finally {
            StubServer.start();
        }
        assertEquals(NO_CONNECTION, shadowOf(hub.noConectionDialog).getMessage().toString());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(hub.mProgressDialog.isShowing() || hub.isFinishing());
        assertEquals(me, Host.post("request", "getUserInfo", "uuid", "errors-hub-device").optString("uid"));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("closed by the next refresh", Host.idleUntil(() -> !hub.noConectionDialog.isShowing(), 10000));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.iv_MPG_StartGameOverlay).getVisibility());
    }

    @Test
    public void actDownloadWithTheServerDownSaysSoAndRetries() {
        MainActivity a = Host.startMainActivity("errors-acts-device");
        PlayActsFragment acts = Host.openNightHarborActs(a);
        ListView list = acts.view.findViewById(R.id.lv_SPG_PrePlay_Acts);
        StubServer.stop();
        try {
            list.getChildAt(0).performClick();
            assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            Host.idle(2000);   // past the one-second check and the 1.5 s reset
        } finally {
            StubServer.start();
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, download failed... Please verify that you're connected to internet and try again.",
                shadowOf(error).getMessage().toString());
        assertFalse(acts.mProgressDialog.isShowing());
        assertNull("no game", shadowOf(a).peekNextStartedActivity());
        assertFalse(new File(a.getFilesDir(), "movies/datapack.zip").exists());
        assertFalse(new File(a.getFilesDir(), "movies/101/101.s3db").exists());

        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(300);
        list.getChildAt(0).performClick();
        assertTrue("retry starts the game", Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 30000));
    }

    @Test
    public void packThatCannotBeUnzippedSaysSoOnce() throws IOException {
        MainActivity a = Host.startMainActivity("errors-unzip-device");
        PlayActsFragment acts = Host.openNightHarborActs(a);
        File folder = new File(a.getFilesDir(), "movies/101/AppleTVAssets");
        folder.getParentFile().mkdirs();
        folder.createNewFile();   // a file where the pack's pictures go, so they cannot be written
        ((ListView) acts.view.findViewById(R.id.lv_SPG_PrePlay_Acts)).getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);   // past the check's 120 s limit
        assertSame("no second error", error, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void replayTheServerFailsShowsTheMovieUnplayed() {
        MainActivity a = Host.startMainActivity("errors-replay-device");
        HashMap<String, Integer[]> played = new HashMap<>();
        for (int act = 1; act <= 3; act++) played.put("Act" + act, new Integer[] { 10, 0 });
        a.userData._AllPlayedGames.put("101", played);
        a.userData.popcorn = 1000;
        View replay = Host.openNightHarborActs(a).view.findViewById(R.id.tv_SPG_PP_Replay);
        replay.performClick();
        StubServer.stop();
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle(1000);
        } finally {
            StubServer.start();
        }
        assertEquals(View.INVISIBLE, replay.getVisibility());
        replay.performClick();   // a second tap replays nothing
        assertEquals(500, UserData.getUserData(CPLibrary.getUserId()).popcorn);
    }

    @Test
    public void premiumPurchaseTheServerRefusesIsRefunded() {
        MainActivity a = Host.startMainActivity("errors-shop-device");
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(300);
        shoppingFragment shop = (shoppingFragment) a.bonusMoviesFragment;
        shop.userData.popcorn = 300;
        a.findViewById(R.id.iv_Shopping_PremiumContent).performClick();
        Host.idle(300);
        StubServer.stop();   // the reloaded stand-in no longer knows this user
        StubServer.start();
        ListView rows = a.findViewById(R.id.lv_shopping_PC);
        View row = rows.getChildAt(0);
        for (int i = 1; !Host.text(row, R.id.tv_shopping_pc_title).equals("The Laugh Track Diner"); i++) row = rows.getChildAt(i);
        row.findViewById(R.id.tv_Shopping_PC_purchaaseTxt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> "Unknown user, please restart the app.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000));
        assertEquals(300, shop.userData.popcorn);
        assertFalse(shop.userData.myMovies.contains(102));
    }
}
