/*
 * Drives a movie's acts screen under Robolectric. Tapping an act shows a progress dialog while the
 * movie's data pack downloads and unzips into the app's files folder, and then the game activity
 * starts with the movie, act and player in its extras. The first test hands back a game result
 * with all three acts stored as played, then checks the act scores and the replay link, and
 * confirms that a replay clears the movie's data, its 60 points and the 500 popcorn. The second
 * test leaves for home during the download and checks that no game starts once the pack is in
 * place.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;

/** Job 4: an act downloads and unzips the data pack, then starts the game; a played movie is replayed for popcorn. */
@RunWith(RobolectricTestRunner.class)
public class PlayActsTest {

    @Test
    public void actDownloadsPackStartsGameAndReplayCostsPopcorn() {
        MainActivity a = Host.startMainActivity("acts-test-device");
        PlayActsFragment acts = Host.openNightHarborActs(a);
        ListView list = acts.view.findViewById(R.id.lv_SPG_PrePlay_Acts);
        // Nothing has been played yet, so the replay link is hidden; it is expected to be visible
        // once the result with all three acts comes back.
        assertEquals(View.INVISIBLE, acts.view.findViewById(R.id.tv_SPG_PP_Replay).getVisibility());

        list.getChildAt(0).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("game started", Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 30000));
        // The progress bar should be past 80 when the game starts, since the download fills it up
        // to 80 and the unzip adds the rest.
        assertTrue("unzip progress after the download's 80", progress.getProgress() > 80);
        // The pack is stored as movies/<id>/<id>.s3db under the files folder, and it is checked
        // before the game's intent is read.
        assertTrue(new File(a.getFilesDir(), "movies/101/101.s3db").exists());
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GamesMovieMasterMain.class.getName(), game.getComponent().getClassName());
        // Each default passed to a getter differs from the expected value (activeBonus -1 against
        // 0, robot true against false, wasPicked false against true), so a missing extra fails
        // rather than matching by chance.
        assertEquals("101", ((Movies) game.getSerializableExtra("movie")).getId());
        assertEquals(1, game.getIntExtra("act", 0));
        assertEquals(CPLibrary.getUserId(), game.getStringExtra("userName"));
        assertEquals("SPG", game.getStringExtra("gameType"));
        assertTrue(game.getBooleanExtra("wasPicked", false));
        assertEquals(0, game.getIntExtra("activeBonus", -1));
        assertFalse(game.getBooleanExtra("robot", true));

        // The game comes back with all three acts played (as it stores them) and popcorn to spend.
        UserData user = UserData.getUserData(CPLibrary.getUserId());
        // Each act maps to a two-element Integer array, as UserData stores it; the first values
        // (10, 20 and 30) add up to the 60 points added below.
        HashMap<String, Integer[]> played = new HashMap<>();
        played.put("Act1", new Integer[] { 10, 0 });
        played.put("Act2", new Integer[] { 20, 0 });
        played.put("Act3", new Integer[] { 30, 0 });
        user._AllPlayedGames.put("101", played);
        user.sp_Points += 60;
        // With popcorn at exactly 500, a replay should leave 500 − 500 = 0, which is what the
        // server poll below waits for.
        user.popcorn = 500; // exactly the replay's price
        user.saveData(false);
        int points = user.sp_Points;
        // The game's own intent comes back with RESULT_OK, as a finished game would send it; the
        // list is then expected to show the stored scores.
        shadowOf(a).receiveResult(game, Activity.RESULT_OK, new Intent());
        Host.idle(300);
        // Row 2 is built through the adapter and is the third act, so it shows the 30 from Act3.
        assertEquals("Your Score: 30 points",
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_SPG_PlayActs_ActScore)).getText().toString());

        View replay = acts.view.findViewById(R.id.tv_SPG_PP_Replay);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("500 popcorn"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is polled with getUserInfo until popcorn reads 0; the default of -1 keeps a
        // missing field from passing.
        assertTrue("server confirmed", Host.idleUntil(() -> Host.post("request", "getUserInfo", "uuid", CPLibrary.android_id).optInt("popcorn", -1) == 0, 15000));
        assertEquals(View.INVISIBLE, replay.getVisibility());
        user = UserData.getUserData(CPLibrary.getUserId());
        assertEquals(0, user.popcorn);
        // points was read after the 60 were added, so points − 60 is the total from before the
        // three acts.
        assertEquals(points - 60, user.sp_Points);
        assertEquals(null, user.getMovieData("101"));
        assertNotNull(list.getChildAt(0));
    }

    @Test
    public void leavingWhileThePackDownloadsStartsNoGame() {
        MainActivity a = Host.startMainActivity("acts-leave-device");
        ((ListView) Host.openNightHarborActs(a).view.findViewById(R.id.lv_SPG_PrePlay_Acts)).getChildAt(0).performClick();
        // Going home here happens right after the tap, while the pack is still downloading.
        a.findViewById(R.id.tv_Main_HomeBtn).performClick();   // left while the pack downloads
        // The download and unzip still finish after the screen has been left.
        assertTrue("pack unzipped", Host.idleUntil(() -> new File(a.getFilesDir(), "movies/101/101.s3db").exists(), 30000));
        Host.idle(1500);   // past the next one-second check
        // Nothing started means the game launch was dropped because the screen had been left.
        assertNull("no game", shadowOf(a).peekNextStartedActivity());
    }
}
