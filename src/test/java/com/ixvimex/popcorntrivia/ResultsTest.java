package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 20: results of finished games: win (prize wheel, popcorn), loss, tie (rematch), the favourite star. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /** A game between me and the other player, both scores in (the scores GamesMovieMasterMain sends). */
    static void finishedGame(String me, String other, int mine, int theirs) throws Exception {
        String gid = Host.post("request", "multiGameChallengeRequest", "uid", other, "opponent", me, "category", "0").getString("gid");
        Host.postText("request", "multiGameChallengeAccept", "uid", me, "gid", gid);
        Host.postText("request", "multiGameScore", "uid", me, "gid", gid, "score", Integer.toString(mine));
        Host.postText("request", "multiGameScore", "uid", other, "gid", gid, "score", Integer.toString(theirs));
    }

    /** Clicks the hub's row with this status once the list shows it, and waits for the result screen. */
    static void open(MultiPlayer mp, String status) {
        ListView list = mp.findViewById(R.id.lv_MP_ActiveGames);
        View[] row = new View[1];
        assertTrue(status, Host.idleUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                row[0] = list.getAdapter().getView(i, null, list);
                if (((TextView) row[0].findViewById(R.id.tv_GameStatus)).getText().toString().equals(status)) return true;
            }
            return false;
        }, 20000));
        row[0].performClick();
        assertTrue(Host.idleUntil(() -> mp.findViewById(R.id.rl_MPG_ViewResults_Content).getVisibility() == View.VISIBLE, 5000));
        Host.idle(300);
    }

    static int image(MultiPlayer mp, int id) {
        return shadowOf(((ImageView) mp.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void winLossAndTieShowTheirResults() throws Exception {
        MainActivity main = Host.startMainActivity("mpg-results-device");
        String me = CPLibrary.getUserId();
        JSONObject other = Host.post("request", "getUserInfo", "uuid", "mpg-results-other");
        String op = other.get("uid").toString();
        finishedGame(me, op, 60, 30);
        finishedGame(me, op, 0, 30);
        finishedGame(me, op, 20, 20);

        main.userData.sp_Points = Ranks.limits[15] - 60; // the win's 60 points reach Visual Effects Genius (award 20)
        main.userData.saveData();
        MultiPlayer mp = Host.openMultiPlayerHub(main).get();

        // Win: green ribbon, the star adds the opponent to the favourites, the prize wheel adds popcorn.
        open(mp, "You won!");
        assertEquals(R.drawable.challenge_win, image(mp, R.id.iv_MPG_ViewResults_Ribbon));
        assertEquals(R.drawable.btn_favorite_off, image(mp, R.id.iv_MPG_ViewResults_add_favorite));
        mp.findViewById(R.id.iv_MPG_ViewResults_add_favorite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> Host.postText("request", "userFavorites", "uid", me).contains("\"uid\":" + op), 10000));
        int popcorn = mp.userData.popcorn;
        mp.findViewById(R.id.tv_MPG_ViewResults_Prize).performClick();
        assertEquals(View.VISIBLE, mp.findViewById(R.id.rl_MPG_prizeWheel).getVisibility());
        mp.findViewById(R.id.iv_MPG_Prize_SpinBtn).performClick();
        assertTrue("wheels stopped", Host.idleUntil(() -> mp.findViewById(R.id.ll_MPG_Prize_Buttons).getVisibility() == View.VISIBLE, 60000));
        String total = ((TextView) mp.findViewById(R.id.tv_MPG_Prize_PopsTotal)).getText().toString();
        int won = Integer.parseInt(total.replaceAll("[^0-9]", ""));
        assertTrue(total, won > 0);
        assertTrue("popcorn saved", Host.idleUntil(() -> Host.postText("request", "getUserInfo", "uuid", "mpg-results-device")
                .contains("\"popcorn\":" + (popcorn + won) + ","), 10000));
        assertEquals("0", mp.userData.bonusStatus.get("20"));
        mp.findViewById(R.id.iv_MPG_Prize_Exit).performClick();

        // Loss: red ribbon; the opponent is a favourite now.
        open(mp, "You lost");
        assertEquals(R.drawable.challenge_lose, image(mp, R.id.iv_MPG_ViewResults_Ribbon));
        assertEquals(R.drawable.btn_favorite_on, image(mp, R.id.iv_MPG_ViewResults_add_favorite));
        mp.findViewById(R.id.iv_MPG_ViewResults_Exit).performClick();

        // Tie: the tie ribbon; rematch opens the new-game screen on that opponent.
        open(mp, "It's a tie");
        assertEquals(R.drawable.challenge_tie, image(mp, R.id.iv_MPG_ViewResults_Ribbon));
        mp.findViewById(R.id.iv_MPG_ViewResults_Rematch).performClick();
        assertEquals("MPNG", CPLibrary.screenUp);
        assertEquals(View.VISIBLE, mp.findViewById(R.id.ll_MPG_StartGame).getVisibility());
        assertEquals(other.getString("name"), ((TextView) mp.findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).getText().toString());
        // Every result viewed: the server lists none of these games any more.
        assertTrue(Host.idleUntil(() -> Host.postText("request", "multiGameList", "uid", me).contains("\"games\":[]"), 10000));
    }
}
