package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 15: the hub lists the active games with their states, refreshes them on the timer, and brings up the
 *  declined-challenge notice once and the invitation reminder. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Test
    public void hubListsGamesRefreshesAndShowsNotices() throws Exception {
        MainActivity main = Host.startMainActivity("hub-test-device");
        String me = CPLibrary.getUserId();
        JSONObject x = Host.post("request", "getUserInfo", "uuid", "hub-test-x");
        String xid = x.getString("uid"), yid = Host.post("request", "getUserInfo", "uuid", "hub-test-y").getString("uid");
        String[] g = new String[3];
        for (int k = 0; k < 3; k++) {   // my turn; played, waiting for X; both played
            g[k] = Host.post("request", "multiGameChallengeRequest", "uid", me, "category", "1", "opponent", xid).getString("gid");
            Host.post("request", "multiGameChallengeAccept", "uid", xid, "gid", g[k]);
        }
        Host.post("request", "multiGameScore", "uid", me, "gid", g[1], "score", "20");
        Host.post("request", "multiGameScore", "uid", me, "gid", g[2], "score", "30");
        Host.post("request", "multiGameScore", "uid", xid, "gid", g[2], "score", "10");
        Host.post("request", "multiGameChallengeRequest", "uid", xid, "category", "1", "opponent", me);
        String declined = Host.post("request", "multiGameChallengeRequest", "uid", me, "category", "1", "opponent", yid).getString("gid");
        Host.post("request", "multiGameChallengeDecline", "uid", yid, "gid", declined);
        UserData user = UserData.getUserData(me);
        user.invitedBy = Integer.parseInt(xid);
        user.saveData(false);

        MultiPlayer hub = Host.openMultiPlayerHub(main).get();
        ListView list = Host.waitForActiveGames(hub, 4);
        String xn = x.getString("name");
        String[] texts = {"Your turn!", "Waiting for " + xn, "You won!", xn + " challenged you!"};
        int[] colors = {hub.getResources().getColor(R.color.CPblue), -1, Color.GREEN, Color.RED};
        for (int k = 0; k < 4; k++) {
            TextView status = list.getAdapter().getView(k, null, list).findViewById(R.id.tv_GameStatus);
            assertEquals(texts[k], status.getText().toString());
            if (colors[k] != -1) assertEquals(colors[k], status.getCurrentTextColor());
        }
        assertTrue(Host.idleUntil(() -> shown("Remember " + xn + " challenged you") == 1, 10000));
        assertEquals(-1, hub.userData.invitedBy);
        AlertDialog notice = (AlertDialog) find("expired or was declined");
        assertTrue(shadowOf(notice).getMessage().toString().contains("\n" + Host.post("request", "getUserInfo", "uuid", "hub-test-y").getString("name") + "\n"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.post("request", "multiGameChallengeRequest", "uid", yid, "category", "2", "opponent", me);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("refreshed on the timer", Host.idleUntil(() -> list.getAdapter().getCount() == 5, 10000));
        assertEquals("notice once", 1, shown("expired or was declined"));
    }

    private static long shown(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)).count();
    }

    private static Dialog find(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) return d;
        throw new AssertionError("no dialog: " + text);
    }
}
