/*
 * Runs the multiplayer challenge flow against the test host from the challenged side. A second
 * player x sends two challenges to this device's user. The first is accepted and waited on until
 * it can be played. The hub is then destroyed and reopened, the accepted game shows "Your turn!",
 * and the second is declined. The challenger's own game list must then name this user under
 * "expired".
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 18: a challenged player accepts one challenge (then the game can be played) and declines another (the
 *  game goes and the challenger gets the notice). */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Test
    public void acceptThenPlayAndDeclineNotifiesTheChallenger() throws Exception {
        MainActivity main = Host.startMainActivity("challenge-test-device");
        String me = CPLibrary.getUserId();
        String x = Host.post("request", "getUserInfo", "uuid", "challenge-test-x").getString("uid");
        // Two identical requests give two active games, so one can be accepted and the other
        // declined.
        for (int k = 0; k < 2; k++) Host.post("request", "multiGameChallengeRequest", "uid", x, "category", "0", "opponent", me);

        ActivityController<MultiPlayer> c = Host.openMultiPlayerHub(main);
        MultiPlayer hub = c.get();
        ListView list = Host.waitForActiveGames(hub, 2);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(Host.idleUntil(() -> hub.findViewById(R.id.ll_MPG_Challenge_Options).getVisibility() == View.VISIBLE, 5000));
        hub.findViewById(R.id.tv_MPG_ChallengeAccept).performClick();
        assertTrue("accepted, playable", Host.idleUntil(() -> hub.canPlayGame == 1, 10000));
        // The accepted game is ready to play once the hub has loaded its data and set a click
        // listener on the pre-play content.
        assertTrue("data loaded", Host.idleUntil(() -> hub.findViewById(R.id.rl_MPG_PrePlay_GameContent).hasOnClickListeners(), 20000));

        hub.onBackPressed();
        // Destroying the first hub makes the second one fetch the list again, so the assertions
        // read the server's state.
        c.pause().stop().destroy();
        MultiPlayer hub2 = Host.openMultiPlayerHub(main).get();
        ListView list2 = Host.waitForActiveGames(hub2, 2);
        assertEquals("Your turn!", Host.gameStatus(list2, 0));
        list2.getAdapter().getView(1, null, list2).performClick();
        assertTrue(Host.idleUntil(() -> hub2.findViewById(R.id.ll_MPG_Challenge_Options).getVisibility() == View.VISIBLE, 5000));
        hub2.findViewById(R.id.tv_MPG_ChallengeDecline).performClick();
        // The list must drop to one game and screenUp must be back at "MP".
        assertTrue("declined game gone", Host.idleUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1
                && "MP".equals(CPLibrary.screenUp), 10000));
        JSONObject challenger = Host.post("request", "multiGameList", "uid", x);
        assertEquals(UserData.getUserData(me).userNameV2, challenger.getJSONArray("expired").getString(0));
    }
}
