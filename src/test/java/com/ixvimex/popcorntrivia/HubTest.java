/*
 * Drives the multiplayer hub against the server through Host.post. It first builds three games
 * between me and X in different score states, an open challenge from X, and a challenge that Y
 * declines, then opens MainActivity from two invite links. It then checks the four hub rows with
 * their status text and colors, the reminder and declined-challenge dialogs, that the timer
 * refresh adds a fifth game without repeating the notice, and that backing out of a game posts its
 * score. The shown and find helpers scan the dialogs Robolectric recorded as shown, matching on
 * message text.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 15: the hub lists the active games with their states, refreshes them on the timer, and brings up the
 *  declined-challenge notice once and the invitation reminder of an invite link; Back inside a game ends it. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Test
    public void hubListsGamesRefreshesAndShowsNotices() throws Exception {
        MainActivity main = Host.startMainActivity("hub-test-device");
        String me = CPLibrary.getUserId();
        JSONObject x = Host.post("request", "getUserInfo", "uuid", "hub-test-x");
        String xid = x.getString("uid"), yid = Host.post("request", "getUserInfo", "uuid", "hub-test-y").getString("uid");
        String[] g = new String[3];
        // Each of the three games is challenged by me and accepted by X, so all start alike; the
        // score posts below make g[0] my turn, g[1] waiting for X and g[2] finished.
        for (int k = 0; k < 3; k++) {   // my turn; played, waiting for X; both played
            g[k] = Host.post("request", "multiGameChallengeRequest", "uid", me, "category", "1", "opponent", xid).getString("gid");
            Host.post("request", "multiGameChallengeAccept", "uid", xid, "gid", g[k]);
        }
        // With 20 in from me and nothing from X, g[1] becomes the waiting row.
        Host.post("request", "multiGameScore", "uid", me, "gid", g[1], "score", "20");
        // g[2] gets both scores, 30 against 10, so it shows as won.
        Host.post("request", "multiGameScore", "uid", me, "gid", g[2], "score", "30");
        Host.post("request", "multiGameScore", "uid", xid, "gid", g[2], "score", "10");
        // X's challenge to me is the fourth row, "challenged you".
        Host.post("request", "multiGameChallengeRequest", "uid", xid, "category", "1", "opponent", me);
        // The game declined by Y is not expected among the four rows; it only appears in the
        // declined notice checked further down.
        String declined = Host.post("request", "multiGameChallengeRequest", "uid", me, "category", "1", "opponent", yid).getString("gid");
        Host.post("request", "multiGameChallengeDecline", "uid", yid, "gid", declined);
        // A link whose uid is beyond an int names nobody.
        Intent overlong = new Intent(Intent.ACTION_VIEW, Uri.parse("https://moviequiz.example/invite/?i=99999999999"));
        // 99999999999 is larger than the int maximum 2147483647, so invitedBy is expected to stay
        // at 0.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, overlong).setup().get();
        assertTrue(Host.idleUntil(() -> opened.loaded, 30000));
        assertEquals(0, opened.userData.invitedBy);
        // The app opened again from X's invite link: X invited me.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://moviequiz.example/invite/?i=" + xid));
        // The package manager must map the invite link to MainActivity for the second start to
        // follow the same path a tapped link would.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(Host.idleUntil(() -> linked.loaded, 30000));

        MultiPlayer hub = Host.openMultiPlayerHub(linked).get();
        // Returns the active-games list once it holds four rows: three own games and X's
        // challenge.
        ListView list = Host.waitForActiveGames(hub, 4);
        String xn = x.getString("name");
        String[] texts = {"Your turn!", "Waiting for " + xn, "You won!", xn + " challenged you!"};
        // -1 means no color check for the waiting row; since Color.WHITE is also -1, a white
        // status could not be checked this way.
        int[] colors = {hub.getResources().getColor(R.color.CPblue), -1, Color.GREEN, Color.RED};
        for (int k = 0; k < 4; k++) {
            // A null convertView makes the adapter build a fresh row, so each status is read from
            // its own view.
            TextView status = list.getAdapter().getView(k, null, list).findViewById(R.id.tv_GameStatus);
            assertEquals(texts[k], status.getText().toString());
            if (colors[k] != -1) assertEquals(colors[k], status.getCurrentTextColor());
        }
        // The reminder about X must appear exactly once, and invitedBy then reads -1 on the hub.
        assertTrue(Host.idleUntil(() -> shown("Remember " + xn + " challenged you") == 1, 10000));
        assertEquals(-1, hub.userData.invitedBy);
        AlertDialog notice = (AlertDialog) find("expired or was declined");
        // Y's name must sit on its own line inside the notice, with a newline on each side.
        assertTrue(shadowOf(notice).getMessage().toString().contains("\n" + Host.post("request", "getUserInfo", "uuid", "hub-test-y").getString("name") + "\n"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new challenge from Y only reaches the list through a refresh, since nothing else
        // reloads the hub here.
        Host.post("request", "multiGameChallengeRequest", "uid", yid, "category", "2", "opponent", me);
        // Moves the main looper 30 s forward so the hub's refresh timer can fire.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("refreshed on the timer", Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
        // After the refresh the declined notice has still been shown only once.
        assertEquals("notice once", 1, shown("expired or was declined"));

        // Back inside my-turn game ends it: the score so far goes in and it is my turn no more.
        list.getAdapter().getView(0, null, list).performClick();
        View content = hub.findViewById(R.id.rl_MPG_PrePlay_GameContent);
        // The resourceCount > 0 part stops 0 == 0 from passing before any download has started.
        assertTrue(Host.idleUntil(() -> content.hasOnClickListeners() && hub.resourceCount > 0 && hub.resourceProgress == hub.resourceCount, 30000));
        content.performClick();
        // Tapping the content starts the game; its intent is reused below to build the game
        // activity and to deliver its result.
        Intent game = shadowOf(hub).getNextStartedActivity();
        GamesMovieMasterMain gmm = Robolectric.buildActivity(GamesMovieMasterMain.class, game).setup().get();
        gmm.onBackPressed();
        assertTrue("score sent", Host.idleUntil(gmm::isFinishing, 15000));
        // Hands the game's result code and intent back to the hub, as the platform would on
        // return.
        shadowOf(hub).receiveResult(game, shadowOf(gmm).getResultCode(), shadowOf(gmm).getResultIntent());
        // my_status 1 on the server's first game shows the score went in even though the game was
        // left early.
        assertEquals(1, Host.post("request", "multiGameList", "uid", me).getJSONArray("games").getJSONObject(0).getInt("my_status"));
        // The count stays 5 and the first row turns from my turn to waiting for X.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 5 && ("Waiting for " + xn).equals(Host.gameStatus(list, 0)), 15000));
        assertEquals("reminder once", 1, shown("Remember " + xn + " challenged you"));
    }

    /**
     * String.valueOf turns a null message into "null" so a dialog without a message is skipped
     * instead of throwing.
     */
    private static long shown(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)).count();
    }

    private static Dialog find(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) return d;
        // Reached only when no shown AlertDialog matches, which fails the caller with the missing
        // text.
        throw new AssertionError("no dialog: " + text);
    }
}
