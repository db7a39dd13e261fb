/*
 * Seeds a player's stats directly in UserData, opens the stats screen and checks that each of its
 * three tabs (movies, ranks, multiplayer) builds its top text and grid from them. It then opens a
 * played movie's acts from the grid and returns, with far more points, to check that the ranks
 * grid scrolls down to the player's rank. The single-player points are 90 + 60 = 150; adding the
 * 100 multiplayer points gives 250 in all.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Job 6: the stats screen shows the movies played, the ranks ladder and the multiplayer record; a movie opens its acts. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void statsShowPlayedMoviesRanksAndMultiplayerThenOpenActs() {
        MainActivity a = Host.startMainActivity("stats-test-device");

        // Two acts of Night Harbor and five multiplayer games, stored as the games store them.
        UserData user = UserData.getUserData(CPLibrary.getUserId());
        HashMap<String, Integer[]> played = new HashMap<>();
        played.put("Act1", new Integer[] { 90, 0 });
        played.put("Act2", new Integer[] { 60, 0 });
        // Keyed by movie id, then act name; each act's first value is its score, so 90 + 60 gives
        // the 150 shown below.
        user._AllPlayedGames.put("101", played);
        user.sp_Points = 150;
        user.mp_Points = 100;
        user.mp_Games = 5;
        user.mp_Wins = 3;
        user.mp_Draws = 1;
        // Saved before the stats button is pressed so the screen reads these values when it
        // builds.
        user.saveData(false);

        a.findViewById(R.id.tv_Main_StatsBtn).performClick();
        Host.idle(300);
        Stats_fragment stats = (Stats_fragment) a.bonusMoviesFragment;
        TextView top = stats.view.findViewById(R.id.tv_Stats_TopText);
        GridView grid = stats.view.findViewById(R.id.gv_SPG_Stats_Ranks);
        // One movie with two played acts, and sp_Points alone gives the total.
        assertEquals("2 Acts played in 1 Movies\n150 Total Points", top.getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        View movie = grid.getAdapter().getView(0, null, grid);
        assertEquals("Played 2 of 3 Acts\nScored 150 of 300",
                ((TextView) movie.findViewById(R.id.tv_stats_SPG_ItemText)).getText().toString());

        // 250 points in all: the second rank, 500 is the next floor.
        stats.view.findViewById(R.id.tv_SPG_Stats_TabsRanks).performClick();
        assertEquals("Studio Security Guard\n250 Points to the Next Level", top.getText().toString());
        // The ranks tab lists every rank, not only those reached.
        assertEquals(Ranks.getListOfRanks().size(), grid.getAdapter().getCount());

        stats.view.findViewById(R.id.tv_SPG_Stats_Multiplayer).performClick();
        // Losses are what is left over: 5 games minus 3 wins minus 1 draw is 1.
        assertEquals("5 Games Played\n3 Wins, 1 Draws, 1 Losses", top.getText().toString());
        assertEquals(View.VISIBLE, stats.view.findViewById(R.id.iv_Stats_MP_Avatar).getVisibility());

        stats.view.findViewById(R.id.tv_SPG_Stats_TabsMovies).performClick();
        grid.getAdapter().getView(0, null, grid).performClick();
        Host.idle(300);
        PlayActsFragment acts = (PlayActsFragment) a.prePlayFragment;
        assertEquals("101", acts.currentMovie.getId());
        // prevScreen "ST" records that the acts screen came from stats, which the back press below
        // depends on.
        assertEquals("ST", a.prevScreen);
        assertEquals("SPPA", CPLibrary.screenUp);
        assertEquals(View.VISIBLE, a.findViewById(R.id.prePlayFragment).getVisibility());

        // Back on stats with a high rank (index 18): the ranks ladder scrolls to its row.
        user.sp_Points = 25000;
        user.saveData(false);
        a.onBackPressed();
        Host.idle(300);
        View again = ((Stats_fragment) a.bonusMoviesFragment).view;
        again.findViewById(R.id.tv_SPG_Stats_TabsRanks).performClick();
        Host.idle(300);
        assertEquals(6, ((GridView) again.findViewById(R.id.gv_SPG_Stats_Ranks)).getFirstVisiblePosition());
    }
}
