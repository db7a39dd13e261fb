/*
 * Checks the opponent picker reached from the multiplayer new-game screen. The test first creates
 * player z, gives it a name, and makes it a favourite of this device's user. It then sets the
 * opponent selector to "Choose" and continues. On the one list view, the typed search, the
 * Facebook sign-in for friends and the favourites button each refill the list, checked through row
 * 0's name. Picking the favourite sends a challenge in all movies, which the hub's active games
 * then show as waiting for that player.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: "Choose" on the new-game screen opens MPG_ChooseOpponent: user search, Facebook friends (stand-in
 *  sign-in), favourites, and a challenge sent to the picked player. */
@RunWith(RobolectricTestRunner.class)
public class ChooseOpponentTest {

    @Test
    public void searchFriendsFavouritesThenChallenge() throws Exception {
        MainActivity main = Host.startMainActivity("choose-test-device");
        String me = CPLibrary.getUserId();
        String z = Host.post("request", "getUserInfo", "uuid", "choose-test-z").getString("uid");
        // This name is what the search, the favourites row and the confirmation message are
        // matched against.
        Host.post("request", "updateUsername", "uid", z, "name", "Zebulon Quill");
        // This favourite is the single row the favourites button later loads.
        Host.post("request", "userFavoritesAdd", "uid", me, "faveid", z);

        MultiPlayer hub = Host.openMultiPlayerHub(main).get();
        // The selector is used only once screenUp reads "MPNG".
        assertTrue(Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 20000));
        View opp = hub.findViewById(R.id.fl_MPG_NewGame_OpponentSelector);
        Host.tapSelector(opp, 10000);
        assertEquals("Choose", ((TextView) hub.findViewById(R.id.tv_MPG_StartGame_OppSelTxt)).getText().toString());
        hub.findViewById(R.id.iv_MPG_StartGame_Continue).performClick();
        Host.idle(500);

        ListView list = hub.findViewById(R.id.lv_MPG_ChoosePlayersGrid);
        ((EditText) hub.findViewById(R.id.et_MPG_ChooseOpponentName)).setText("zebulon");
        assertTrue("search", Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && "Zebulon Quill".equals(name(list)), 10000));

        hub.findViewById(R.id.btn_MPG_choose_friends).performClick();
        // The friends button first shows a sign-in view instead of filling the list.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.view_MPG_facebook_login).getVisibility());
        hub.findViewById(R.id.btn_MPG_facebook_login).performClick();
        // The server's copy of this user must come to hold the signed-in token's user id as
        // "fbid", which shows the app passed it on before asking for friends.
        String fbid = AccessToken.getCurrentAccessToken().getUserId();
        assertTrue("friends asked with my Facebook id", Host.idleUntil(() ->
                fbid.equals(Host.post("request", "getUserInfo", "uuid", "choose-test-device").optString("fbid")), 10000));
        // Three friends who play come back, with row 0 shown as a name followed by a full name in
        // parentheses.
        assertTrue("my Facebook friends who play", Host.idleUntil(() -> list.getAdapter().getCount() == 3
                && "Alice(Alice Brandt)".equals(name(list)), 10000));

        hub.findViewById(R.id.btn_MPG_choose_favorites).performClick();
        assertTrue("favourites", Host.idleUntil(() -> list.getAdapter().getCount() == 1 && "Zebulon Quill".equals(name(list)), 10000));
        // Tapping a player opens a confirmation before any challenge is sent.
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are challenging Zebulon Quill to play a game in all movies.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView games = hub.findViewById(R.id.lv_MP_ActiveGames);
        // After confirming, the screen returns to "MP" with one active game waiting for
        // acceptance.
        assertTrue("challenge sent", Host.idleUntil(() -> "MP".equals(CPLibrary.screenUp) && games.getAdapter().getCount() == 1
                && "Waiting for Zebulon Quill to accept".equals(Host.gameStatus(games, 0)), 10000));
    }

    /**
     * Builds row 0's view from the adapter and reads its name text, so every list check in the
     * test looks only at the first row.
     */
    private static String name(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_MPG_SearchUser_ItemName)).getText().toString();
    }
}
