package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.FutureTask;

/** Job 18: a challenged player accepts one challenge (then the game can be played) and declines another (the
 *  game goes and the challenger gets the notice). */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Test
    public void acceptThenPlayAndDeclineNotifiesTheChallenger() throws Exception {
        Host.prepare("challenge-test-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> main.loaded, 30000));
        String me = CPLibrary.getUserId();
        String x = post("request", "getUserInfo", "uuid", "challenge-test-x").getString("uid");
        for (int k = 0; k < 2; k++) post("request", "multiGameChallengeRequest", "uid", x, "category", "0", "opponent", me);

        ActivityController<MultiPlayer> c = openHub(main);
        MultiPlayer hub = c.get();
        ListView list = rows(hub, 2);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(Host.idleUntil(() -> hub.findViewById(R.id.ll_MPG_Challenge_Options).getVisibility() == View.VISIBLE, 5000));
        hub.findViewById(R.id.tv_MPG_ChallengeAccept).performClick();
        assertTrue("accepted, playable", Host.idleUntil(() -> hub.canPlayGame == 1, 10000));
        assertTrue("data loaded", Host.idleUntil(() -> hub.findViewById(R.id.rl_MPG_PrePlay_GameContent).hasOnClickListeners(), 20000));

        hub.onBackPressed();
        c.pause().stop().destroy();
        MultiPlayer hub2 = openHub(main).get();
        ListView list2 = rows(hub2, 2);
        assertEquals("Your turn!", status(list2, 0));
        list2.getAdapter().getView(1, null, list2).performClick();
        assertTrue(Host.idleUntil(() -> hub2.findViewById(R.id.ll_MPG_Challenge_Options).getVisibility() == View.VISIBLE, 5000));
        hub2.findViewById(R.id.tv_MPG_ChallengeDecline).performClick();
        assertTrue("declined game gone", Host.idleUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1
                && "MP".equals(CPLibrary.screenUp), 10000));
        JSONObject challenger = post("request", "multiGameList", "uid", x);
        assertEquals(UserData.getUserData(me).userNameV2, challenger.getJSONArray("expired").getString(0));
    }

    private static ListView rows(MultiPlayer hub, int count) {
        ListView list = hub.findViewById(R.id.lv_MP_ActiveGames);
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 20000));
        return list;
    }

    private static String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_GameStatus)).getText().toString();
    }

    private static ActivityController<MultiPlayer> openHub(MainActivity main) {
        main.findViewById(R.id.tv_Main_MultiPlayerBtn).performClick();
        return Robolectric.buildActivity(MultiPlayer.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static JSONObject post(String... kv) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        for (int k = 0; k < kv.length; k += 2) p.put(kv[k], kv[k + 1]);
        FutureTask<String> call = new FutureTask<>(() -> CPLibrary.performPostCall("https://api.trivia-service.example/v2/index-tv.php", p));
        new Thread(call).start();
        return new JSONObject(call.get());
    }
}
