package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 19: a matched game is played: multiGamePlay, multiGameData, the images, GamesMovieMasterMain (MPG), multiGameScore. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGameTest {

    @Test
    public void aMatchedGameIsPlayedAndItsScoreReachesTheServer() throws Exception {
        MainActivity main = Host.startMainActivity("mpg-play-device");
        String me = CPLibrary.getUserId();
        // A second player waits in the queue of the featured category (ALL, id 0).
        String other = Host.post("request", "getUserInfo", "uuid", "mpg-play-other").get("uid").toString();
        assertEquals("waiting", Host.post("request", "multiGameStartV2", "uid", other, "category", "0").getString("status"));

        MultiPlayer mp = Host.openMultiPlayerHub(main).get();
        // No games yet: the new-game screen opens by itself; continue with the featured category.
        assertTrue(Host.idleUntil(() -> mp.findViewById(R.id.ll_MPG_StartGame).getVisibility() == View.VISIBLE, 15000));
        mp.findViewById(R.id.iv_MPG_StartGame_Continue).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Matched, then multiGamePlay, multiGameData and every image: the content area turns into the play button.
        View content = mp.findViewById(R.id.rl_MPG_PrePlay_GameContent);
        assertTrue("ready to play", Host.idleUntil(() -> content.hasOnClickListeners() && mp.resourceCount > 0
                && mp.resourceProgress == mp.resourceCount, 30000));
        assertFalse(mp.questions.isEmpty());
        content.performClick();

        Intent game = shadowOf(mp).getNextStartedActivity();
        assertEquals("MPG", game.getStringExtra("gameType"));
        GamesMovieMasterMain gmm = Robolectric.buildActivity(GamesMovieMasterMain.class, game).setup().get();
        int n = gmm.questions.size();
        assertEquals(mp.questions.size(), n);
        // Each question runs out of time, shows its answer and goes on; the last one ends the game.
        for (int q = 0; q < n && !gmm.isFinishing(); q++) {
            ShadowLooper.idleMainLooper(GamesMovieMasterMain.questionSeconds + 1, TimeUnit.SECONDS);
            View next = gmm.findViewById(R.id.btn_GMM_Next);
            assertTrue("answer shown for question " + q, Host.idleUntil(() -> next.getVisibility() == View.VISIBLE, 10000));
            next.performClick();
        }
        assertTrue("score sent", Host.idleUntil(gmm::isFinishing, 15000));
        shadowOf(mp).receiveResult(game, shadowOf(gmm).getResultCode(), shadowOf(gmm).getResultIntent());

        // The stand-in has the score, and the hub shows the game as waiting for the other player.
        JSONObject row = Host.post("request", "multiGameList", "uid", me).getJSONArray("games").getJSONObject(0);
        assertEquals(1, row.getInt("my_status"));
        assertEquals("0", row.getString("my_score"));
        ListView list = mp.findViewById(R.id.lv_MP_ActiveGames);
        assertTrue(row.getString("statustext").startsWith("Waiting for"));
        assertTrue("the hub shows it", Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && row.optString("statustext").equals(Host.gameStatus(list, 0)), 15000));
    }
}
