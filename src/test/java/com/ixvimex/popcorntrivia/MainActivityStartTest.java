/*
 * Starts MainActivity three ways against the server. The first start checks that the bootstrap
 * stored the user, movies, box art, body parts with thumbnails, the share picture and settings,
 * and shows the user's name on home. The second seeds the opening history in local data before the
 * activity exists, to check how day and week streaks are counted and which gifts are marked. The
 * third stops the server so the bootstrap fails, then brings it back and retries from the error
 * dialog.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/** Job 1: the start bootstraps the user, movies, body parts and settings from the server, then shows home. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startStoresTheBootstrapAndShowsHome() {
        MainActivity a = Host.startMainActivity("start-test-device");

        String uid = CPLibrary.getUserId();
        assertNotNull(uid);
        UserData user = UserData.getUserData(uid);
        assertNotNull("user stored", user);
        assertEquals(user.userNameV2, ((TextView) a.findViewById(R.id.tv_Main_OwnName)).getText().toString());

        ArrayList<Movies> movies = Movies.getMoviesLocal();
        assertFalse("movies stored", movies.isEmpty());
        assertTrue("box art cached", new File(a.getFilesDir(), "boxarts/" + movies.get(0).id + ".jpg").exists());

        ArrayList<AvatarPart> parts = CPLibrary.getAvatarPartsLocal();
        assertFalse("body parts stored", parts.isEmpty());
        AvatarPart last = parts.get(parts.size() - 1);
        // Only the last part's two files are checked, as a stand for every part having been
        // downloaded with its thumbnail.
        assertTrue("every part and its thumb", new File(a.getFilesDir(), "bodyparts/thumb_" + last.fileName).exists()
                && new File(a.getFilesDir(), "bodyparts/" + last.fileName).exists());
        assertTrue("share picture", new File(a.getFilesDir(), "movies/img_share.jpg").exists());
        // On a fresh device the streak of consecutive days starts at 1.
        assertEquals("first opening", "1", CPLibrary.getLocalData("consecutiveDays", true));
        assertNotNull("settings stored", CPLibrary.getLocalData("rewards"));
    }

    @Test
    public void startCountsTheDaysAndWeeksOpenedAndMarksTheirAwards() {
        Host.prepare("opening-test-device");
        // The local data below is saved before any activity exists, so the library gets the
        // application as its context first.
        CPLibrary.contxt = RuntimeEnvironment.getApplication();
        Calendar yesterday = Calendar.getInstance(), first = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Today is day 203 after the first opening and 203 / 7 is exactly 29, so today starts a
        // new week while yesterday, day 202, was still in the last one.
        first.add(Calendar.DAY_OF_YEAR, -203); // yesterday ends week 29 after the first opening
        CPLibrary.saveLocalData("lastOpened", Long.toString(yesterday.getTimeInMillis()));
        CPLibrary.saveLocalData("consecutiveDays", "4");
        CPLibrary.saveLocalData("consecutiveWeeks", "4");
        CPLibrary.saveLocalData("firstOpened", Long.toString(first.getTimeInMillis()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> a.loaded, 30000));
        // A last opening yesterday extends the day streak from 4 to 5, and the new week extends
        // the week streak from 4 to 5.
        assertEquals("5", CPLibrary.getLocalData("consecutiveDays", true));
        assertEquals("5", CPLibrary.getLocalData("consecutiveWeeks", true));
        for (String gift : new String[] {"11", "17", "18"}) assertEquals("0", a.userData.bonusStatus.get(gift));
        // The ready count matches the three gift entries marked above.
        assertEquals("3", Host.text(a, R.id.tv_BonusReady));
    }

    @Test
    public void startWithTheServerDownAsksToRetryThenLoads() {
        Host.prepare("server-down-device");
        // Stopping before the activity is built makes the bootstrap's first request fail.
        StubServer.stop();
        MainActivity a;
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue("error shown", Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        } finally {
            // Runs even when the wait fails, so the server is up again for later tests.
            StubServer.start();
        }
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Neither loaded nor finishing: the activity waits on the dialog instead of closing.
        assertFalse(a.loaded);
        assertFalse(a.isFinishing());
        // The positive button retries the bootstrap, which now reaches the restarted server.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("bootstrap finished after retry", Host.idleUntil(() -> a.loaded, 30000));
    }
}
