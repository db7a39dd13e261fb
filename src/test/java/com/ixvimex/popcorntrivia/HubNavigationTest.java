package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: stats, ranks, gifts, shop and share open from the hub and close; Back steps back as onBackPressed says. */
@RunWith(RobolectricTestRunner.class)
public class HubNavigationTest {

    /** Presses a hub button and checks the screen it opens in the screens container. */
    static void open(MultiPlayer mp, View button, String screen, Class<? extends Fragment> type) {
        button.performClick();
        Host.idle(1500);
        assertEquals(screen, CPLibrary.screenUp);
        assertTrue(type.isInstance(mp.bonusMoviesFragment) && mp.bonusMoviesFragment.isAdded());
        assertEquals(View.VISIBLE, mp.findViewById(R.id.screensfragment).getVisibility());
    }

    /** The hub is back: its state, the container hidden and empty. */
    static void home(MultiPlayer mp) {
        Host.idle(300);
        assertEquals("MP", CPLibrary.screenUp);
        assertTrue(mp.findViewById(R.id.screensfragment).getVisibility() != View.VISIBLE);
        assertEquals(0, ((android.view.ViewGroup) mp.findViewById(R.id.screensfragment)).getChildCount());
    }

    @Test
    public void hubScreensOpenAndCloseAndBackStepsBack() {
        MainActivity main = Host.startMainActivity("mpg-nav-device");
        MultiPlayer mp = Host.openMultiPlayerHub(main).get();
        // First visit with no games: the new-game screen opens; Back (MPNG) closes it.
        assertTrue(Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 15000));
        mp.onBackPressed();
        home(mp);

        open(mp, mp.findViewById(R.id.iv_Stats_btn), "ST", Stats_fragment.class);
        mp.onBackPressed();
        home(mp);
        open(mp, mp.findViewById(R.id.iv_Rank_btn), "RN", RanksFragment.class);
        mp.findViewById(R.id.iv_Home_btn).performClick();
        home(mp);
        open(mp, mp.findViewById(R.id.iv_Bonus_Btn), "GI", BonusMovies.class);
        mp.onBackPressed();
        home(mp);
        open(mp, mp.findViewById(R.id.iv_Shop_btn), "SH", shoppingFragment.class);
        mp.onBackPressed();
        home(mp);
        // Share keeps the hub's state; following one of its links closes it.
        open(mp, Host.findViewByText(mp.findViewById(R.id.ll_MP_MenuScreen), "Share"), "MP", Share.class);
        mp.findViewById(R.id.ll_Settings_Customplay).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(mp).getNextStartedActivity().getAction());
        home(mp);

        // Back on the hub leaves it.
        assertTrue(!mp.isFinishing());
        mp.onBackPressed();
        assertTrue(mp.isFinishing());

        // So does its Home button, starting no refresh on the way out.
        MultiPlayer hub = Host.openMultiPlayerHub(main).get();
        assertTrue(Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 15000));
        hub.onBackPressed();
        home(hub);
        hub.findViewById(R.id.iv_Home_btn).performClick();
        assertTrue(hub.isFinishing() && !hub.isTimerActive);
    }
}
