package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Job 16: a new game against a random opponent - category on the new-game screen, the waiting screen, then a
 *  robot ("Play robot") or a matched player starts the game. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @Test
    public void newGameWaitsThenPlaysARobotOrAMatchedPlayer() throws Exception {
        Host.prepare("newgame-test-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> main.loaded, 30000));

        ActivityController<MultiPlayer> c = openHub(main);
        MultiPlayer hub = c.get();
        assertTrue("no games: the new-game screen opens", Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 20000));
        TextView cat = hub.findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        assertEquals("ALL", cat.getText().toString());
        tap(hub.findViewById(R.id.fl_MPG_NewGame_CatSelector), 10000);
        assertEquals("Action", cat.getText().toString());
        play(hub, "Play a game in Action category.");
        assertTrue(Host.idleUntil(() -> waiting(hub).startsWith("Looking for an opponent in the Action"), 10000));
        TextView waiting = hub.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        hub.findViewById(R.id.tv_MPG_WaitingScreen_PlayRobot).performClick();
        assertGameStarts(hub, waiting, "RoboPop");

        hub.onBackPressed();
        c.pause().stop().destroy();
        MultiPlayer hub2 = openHub(main).get();
        ListView list = hub2.findViewById(R.id.lv_MP_ActiveGames);
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 20000));
        hub2.findViewById(R.id.tv_MPG_NewGameBtn).performClick();
        tap(hub2.findViewById(R.id.fl_MPG_NewGame_CatSelector), -10000);
        play(hub2, "Play a game in Drama category.");
        assertTrue(Host.idleUntil(() -> waiting(hub2).startsWith("Looking for an opponent in the Drama"), 10000));
        JSONObject other = post("request", "getUserInfo", "uuid", "newgame-test-other");
        assertEquals("game", post("request", "multiGameStartV2", "uid", other.getString("uid"), "category", "3").getString("status"));
        TextView waiting2 = hub2.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertGameStarts(hub2, waiting2, other.getString("name"));
    }

    private static void assertGameStarts(MultiPlayer hub, TextView waiting, String opponent) {
        TextView name = hub.findViewById(R.id.tv_MPG_PrePlay_OpponentName);
        assertTrue("game against " + opponent, Host.idleUntil(() -> opponent.equals(name.getText().toString()), 15000));
        assertEquals("You have been matched against " + opponent, waiting.getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.rl_MPG_preScreen).getVisibility());
    }

    private static String waiting(MultiPlayer hub) {
        TextView t = hub.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        return t == null ? "" : t.getText().toString();
    }

    private static ActivityController<MultiPlayer> openHub(MainActivity main) {
        main.findViewById(R.id.tv_Main_MultiPlayerBtn).performClick();
        return Robolectric.buildActivity(MultiPlayer.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** A tap on the selector right (x > 0) or left of its text; it waits out the double-tap time and the slide. */
    private static void tap(View selector, float x) {
        long t = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 1, 0));
        Host.idle(1000);
    }

    private static void play(MultiPlayer hub, String confirm) {
        hub.findViewById(R.id.iv_MPG_StartGame_Continue).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject post(String... kv) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        for (int k = 0; k < kv.length; k += 2) p.put(kv[k], kv[k + 1]);
        FutureTask<String> call = new FutureTask<>(() -> CPLibrary.performPostCall("https://api.trivia-service.example/v2/index-tv.php", p));
        new Thread(call).start();
        return new JSONObject(call.get());
    }
}
