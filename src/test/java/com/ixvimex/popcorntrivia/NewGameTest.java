/*
 * Plays two new-game flows on the multiplayer hub. With no games the new-game screen opens; one
 * selector tap moves the category from ALL to Action, the confirm dialog is accepted, and Play
 * robot on the waiting screen matches the game with RoboPop. The hub is then destroyed and opened
 * again with one game listed; the selector goes the other way to Drama, a second player joins
 * through multiGameStartV2, and after 30 s of looper time the hub's waiting screen picks up the
 * match. The helpers share the confirm step, the waiting-text read and the pre-play checks.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 16: a new game against a random opponent - category on the new-game screen, the waiting screen, then a
 *  robot ("Play robot") or a matched player starts the game. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @Test
    public void newGameWaitsThenPlaysARobotOrAMatchedPlayer() throws Exception {
        MainActivity main = Host.startMainActivity("newgame-test-device");

        ActivityController<MultiPlayer> c = Host.openMultiPlayerHub(main);
        MultiPlayer hub = c.get();
        assertTrue("no games: the new-game screen opens", Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 20000));
        TextView cat = hub.findViewById(R.id.tv_MPG_StartGame_CatSelTxt);
        assertEquals("ALL", cat.getText().toString());
        // A positive amount moves the selector one step from ALL to Action; the negative amount
        // below moves it the other way to Drama.
        Host.tapSelector(hub.findViewById(R.id.fl_MPG_NewGame_CatSelector), 10000);
        assertEquals("Action", cat.getText().toString());
        play(hub, "Play a game in Action category.");
        assertTrue(Host.idleUntil(() -> waiting(hub).startsWith("Looking for an opponent in the Action"), 10000));
        TextView waiting = hub.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        hub.findViewById(R.id.tv_MPG_WaitingScreen_PlayRobot).performClick();
        assertGameStarts(hub, waiting, "RoboPop");

        // Back leaves the pre-play screen, and the controller then runs the first hub through
        // pause, stop and destroy so the next open builds a new one.
        hub.onBackPressed();
        c.pause().stop().destroy();
        MultiPlayer hub2 = Host.openMultiPlayerHub(main).get();
        // With the robot game listed, the new-game screen no longer opens by itself, so its button
        // is pressed.
        Host.waitForActiveGames(hub2, 1);
        hub2.findViewById(R.id.tv_MPG_NewGameBtn).performClick();
        Host.tapSelector(hub2.findViewById(R.id.fl_MPG_NewGame_CatSelector), -10000);
        play(hub2, "Play a game in Drama category.");
        assertTrue(Host.idleUntil(() -> waiting(hub2).startsWith("Looking for an opponent in the Drama"), 10000));
        JSONObject other = Host.post("request", "getUserInfo", "uuid", "newgame-test-other");
        // The answer "game" instead of "waiting" shows the other player met the hub already queued
        // in this category.
        assertEquals("game", Host.post("request", "multiGameStartV2", "uid", other.getString("uid"), "category", "3").getString("status"));
        TextView waiting2 = hub2.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        // Moves the main looper 30 s forward so the waiting hub can notice the match.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertGameStarts(hub2, waiting2, other.getString("name"));
    }

    /**
     * Waits up to 15 s for the opponent's name on the pre-play screen, then checks the waiting
     * text names the same opponent and the pre-screen is visible.
     */
    private static void assertGameStarts(MultiPlayer hub, TextView waiting, String opponent) {
        TextView name = hub.findViewById(R.id.tv_MPG_PrePlay_OpponentName);
        assertTrue("game against " + opponent, Host.idleUntil(() -> opponent.equals(name.getText().toString()), 15000));
        assertEquals("You have been matched against " + opponent, waiting.getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.rl_MPG_preScreen).getVisibility());
    }

    private static String waiting(MultiPlayer hub) {
        TextView t = hub.findViewById(R.id.tv_MPG_CreateGame_WaitingTxt);
        // Returns "" while the view is missing, so a startsWith check keeps waiting instead of
        // throwing.
        return t == null ? "" : t.getText().toString();
    }

    private static void play(MultiPlayer hub, String confirm) {
        hub.findViewById(R.id.iv_MPG_StartGame_Continue).performClick();
        // The latest dialog is the confirm opened by Continue; its message must name the chosen
        // category.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
