package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 3: the reels spin over the playable movies' cached box art, settle, tally BONUS tiles; a highlighted cover opens its acts. */
@RunWith(RobolectricTestRunner.class)
public class SpinWheelTest {

    private static final int[] CENTRES = { R.id.iv_SPG_Reel1_3, R.id.iv_SPG_Reel2_3, R.id.iv_SPG_Reel3_3 };
    private static final int[] STRIPS = { R.id.iv_SPG_Reel1_Highlight, R.id.iv_SPG_Reel2_Highlight, R.id.iv_SPG_Reel3_Highlight };

    @Test
    public void spinSettlesAndHighlightedBoxartOpensActsWithBonus() {
        MainActivity a = Host.startMainActivity("spin-test-device");
        a.findViewById(R.id.tv_Main_SinglePlayerBtn).performClick();
        Host.idle(300);

        // Movie 102 is premium and locked, so only 101 and 103 are on the reels.
        String dir = a.getFilesDir() + "/boxarts/";
        for (List<String> reel : a.reelBoxArts)
            assertEquals(new HashSet<>(Arrays.asList(dir + "101.jpg", dir + "103.jpg")), new HashSet<>(reel));

        // BONUS tiles are random (about 1 in 13): spin until one reel ends on BONUS and another on a movie.
        int bonusReels = 0;
        int highlighted = -1;
        for (int spin = 0; spin < 80 && (bonusReels == 0 || highlighted < 0); spin++) {
            a.findViewById(R.id.tv_SPG_SpinBtn).performClick();
            Host.idle(150);
            for (int n = 0; n < 400 && a.areSpinning > 0; n++)
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            assertEquals("reels settled", 0, a.areSpinning);
            bonusReels = 0;
            highlighted = -1;
            for (int reel = 0; reel < 3; reel++) {
                if (a.findViewById(STRIPS[reel]).getVisibility() == View.VISIBLE)
                    highlighted = reel;
                else
                    bonusReels++;
            }
            assertEquals(Math.min(bonusReels, 2), a.activeBonus);
            assertEquals(View.VISIBLE, a.findViewById(R.id.tv_SPG_SpinBtn).getVisibility());
        }
        assertTrue(((TextView) a.findViewById(R.id.tv_SPG_SpinInfo)).getText().toString().endsWith("(Bonus " + a.activeBonus + ")"));

        a.findViewById(CENTRES[highlighted]).performClick();
        Host.idle(300);
        PlayActsFragment acts = (PlayActsFragment) a.prePlayFragment;
        assertTrue(a.reelBoxArts.get(0).contains(acts.currentMovie.getcacheBoxart(a)));
        assertFalse(acts.wasMoviePicked);
        assertTrue(acts.activeBonus > 0);
        assertEquals(a.activeBonus, acts.activeBonus);

        // The bonus stays with the first movie played with it: the spin's other movie plays without it.
        assertEquals(a.activeBonus, playFirstAct(a, acts));
        a.onBackPressed();
        Host.idle(700);
        a.highlightedBoxartClick(dir + (acts.currentMovie.getId().equals("101") ? "103" : "101") + ".jpg");
        Host.idle(300);
        assertEquals(0, playFirstAct(a, (PlayActsFragment) a.prePlayFragment));

        // Home, then Single Player: new reels, and the last spin is gone with the old ones.
        a.goHomeScreenLog(null);
        a.findViewById(R.id.tv_Main_SinglePlayerBtn).performClick();
        Host.idle(300);
        assertFalse("centre tile opens nothing", a.findViewById(CENTRES[highlighted]).performClick());
        assertEquals("", ((TextView) a.findViewById(R.id.tv_SPG_SpinInfo)).getText().toString());
        assertEquals(0, a.activeBonus);
    }

    /** Taps the acts screen's first act and returns the bonus the game is started with. */
    private static int playFirstAct(MainActivity a, PlayActsFragment acts) {
        ListView list = acts.view.findViewById(R.id.lv_SPG_PrePlay_Acts);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        assertTrue("game started", Host.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 30000));
        return shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("activeBonus", -1);
    }
}
