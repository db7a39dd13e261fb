/*
 * Opens the single-player pick grid after a normal start and checks it against the movies the
 * bootstrap stored: one cell per movie, covers decoded from the cached box-art files, and a lock
 * badge only on the premium cell. It then taps a letter to jump, a free cover to open its acts,
 * and after Back a locked cover to open the shop at that movie.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the pick grid lists the server's movies from the box-art cache; letters jump; covers open acts or the premium shop. */
@RunWith(RobolectricTestRunner.class)
public class PickMovieTest {

    @Test
    public void pickGridOpensActsOrPremiumShop() {
        MainActivity a = Host.startMainActivity("pick-test-device");
        a.findViewById(R.id.tv_Main_SinglePlayerBtn).performClick();
        Host.idle(300);

        // Sorted by sort title: Laugh Track Diner (102, premium), Night Harbor (101), Station Nine (103).
        GridView grid = a.findViewById(R.id.gv_SPG_PickMovie);
        assertEquals(Movies.getMoviesLocal().size(), grid.getAdapter().getCount());
        // A null convertView builds each cell fresh; by the sort order, position 0 is the premium
        // movie and 1 is a free one.
        View locked = grid.getAdapter().getView(0, null, grid);
        View free = grid.getAdapter().getView(1, null, grid);
        ImageView freeCover = free.findViewById(R.id.iv_SPG_PickMovie_Boxart);
        // Robolectric records the path a bitmap was decoded from, which shows the cover came from
        // the box-art files.
        String art = shadowOf(((BitmapDrawable) freeCover.getDrawable()).getBitmap()).getCreatedFromPath();
        assertEquals(a.getFilesDir() + "/boxarts/101.jpg", art);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_SPG_PickMovie_BadgeLocked).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.iv_SPG_PickMovie_BadgeLocked).getVisibility());

        LinearLayout letters = a.findViewById(R.id.ll_SPG_PickMovieLetters);
        // One letter for each distinct first letter of the three sort titles: L, N and S.
        assertEquals(3, letters.getChildCount());
        assertEquals("S", ((TextView) letters.getChildAt(2)).getText().toString());
        letters.getChildAt(2).performClick();
        // S jumps to the first movie starting with it, Station Nine at position 2.
        assertEquals(2, grid.getSelectedItemPosition());

        freeCover.performClick();
        Host.idle(300);
        PlayActsFragment acts = (PlayActsFragment) a.prePlayFragment;
        assertEquals("101", acts.currentMovie.getId());
        assertTrue(acts.wasMoviePicked);
        assertEquals("SPPA", CPLibrary.screenUp);
        assertEquals(View.VISIBLE, a.findViewById(R.id.prePlayFragment).getVisibility());
        assertEquals(3, ((ListView) acts.view.findViewById(R.id.lv_SPG_PrePlay_Acts)).getAdapter().getCount());

        a.onBackPressed();
        // Lets the closing of the acts screen run before the locked cover is tapped.
        Host.idle(700);
        locked.findViewById(R.id.iv_SPG_PickMovie_Boxart).performClick();
        Host.idle(300);
        shoppingFragment shop = (shoppingFragment) a.bonusMoviesFragment;
        assertEquals("SHPC", CPLibrary.screenUp);
        // The shop opens on the tapped movie, 102, which also heads its premium list.
        assertEquals(102, shop.initOnMovie);
        ListView premium = shop.view.findViewById(R.id.lv_shopping_PC);
        assertEquals("102", ((Movies) premium.getAdapter().getItem(0)).getId());
    }
}
