package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the leaderboard with the user's own place, and renaming the character. */
@RunWith(RobolectricTestRunner.class)
public class RanksTest {

    @Test
    public void leaderboardShowsOwnPlaceAndRenameGoesThroughTheServer() {
        // Ten players without points join first, so the user's own place is past the first page whatever ran before.
        Host.prepare("ranks-test-device");
        for (int k = 0; k < 10; k++) Host.postText("request", "getUserInfo", "uuid", "ranks-test-other-" + k);
        MainActivity a = Host.startMainActivity("ranks-test-device");

        a.findViewById(R.id.tv_Main_RankBtn).performClick();
        assertTrue("leaderboard loaded", Host.idleUntil(() -> ranks(a) != null && ranks(a).myPosition > 0, 15000));
        RanksFragment r = ranks(a);
        String name = a.userData.userNameV2;
        assertEquals(r.myPosition + ". " + name, Host.text(r.view, R.id.tv_Ranks_Leaderboard_OwnName));
        // The own place: its page lists the user at that position.
        assertTrue(r.myPosition > 10);
        r.view.findViewById(R.id.tv_Ranks_Leaderboard_MyPositionBtn).performClick();
        assertTrue(Host.idleUntil(() -> r.leaderboardPage == (r.myPosition - 1) / 10 && r.playersLeaderboard != null
                && row(r, (r.myPosition - 1) % 10).endsWith(name), 15000));
        assertEquals(r.myPosition + ". " + name, row(r, (r.myPosition - 1) % 10));

        // A name the server refuses (taken) brings up the error dialog and changes nothing.
        r.view.findViewById(R.id.tv_Rank_Leaderboard_changename).performClick();
        Host.idle(200);
        NameCharacter_fragment n = (NameCharacter_fragment) a.getFragmentManager().findFragmentByTag("NAMECHAR");
        assertNotNull(n);
        ShadowAlertDialog.reset();
        save(n, "Alice");
        assertTrue("error dialog", Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("taken"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(name, UserData.getUserData(a.userName).userNameV2);

        // A free name is sent with updateUsername; the board then shows it from the server.
        String newName = "Ranky" + a.userName;
        save(n, newName);
        assertTrue("renamed", Host.idleUntil(() -> row(r, (r.myPosition - 1) % 10).equals(r.myPosition + ". " + newName), 15000));
        assertEquals(r.myPosition + ". " + newName, Host.text(r.view, R.id.tv_Ranks_Leaderboard_OwnName));
        assertEquals(newName, UserData.getUserData(a.userName).userNameV2);

        // Back from the ranks list leads home, where the new name shows.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(newName, ((TextView) a.findViewById(R.id.tv_Main_OwnName)).getText().toString());
    }

    private static RanksFragment ranks(MainActivity a) {
        return (RanksFragment) a.getFragmentManager().findFragmentById(R.id.screensfragment);
    }

    private static String row(RanksFragment r, int pos) {
        ListView lv = r.view.findViewById(R.id.lv_SPG_Leaderboard_players);
        if (lv.getAdapter() == null || lv.getAdapter().getCount() <= pos) return "";
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tv_MPG_Leaderboard_ItemName)).getText().toString();
    }

    private static void save(NameCharacter_fragment n, String name) {
        ((EditText) n.view.findViewById(R.id.et_namecharacter)).setText(name);
        n.view.findViewById(R.id.tv_NameCharacter_Save).performClick();
    }
}
