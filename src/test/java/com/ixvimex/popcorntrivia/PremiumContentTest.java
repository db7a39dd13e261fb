/*
 * Buys a premium movie in the shop with popcorn, then plays it. The row helper finds the title's
 * row in the premium list, checks its price and returns the button, which is tapped three times.
 * The first tap, with a new user's popcorn, brings the not-enough dialog, whose positive button
 * leads to Buy Popcorn. The second, after popcorn is set to 300, asks for confirmation and, once
 * confirmed, turns the button to Play, leaves 50 popcorn and records movie 102 both locally and on
 * the server. The third tap, now on Play, opens the pre-play screen.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: premium movies listed with prices, bought with popcorn (saveUserInfo newPremiumContent), then played. */
@RunWith(RobolectricTestRunner.class)
public class PremiumContentTest {

    @Test
    public void premiumMovieIsBoughtWithPopcornAndOffersPlay() {
        MainActivity a = Host.startMainActivity("premium-test-device");
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(300);
        // The shop is reached through bonusMoviesFragment; its userData is the object whose
        // popcorn is changed below.
        shoppingFragment shop = (shoppingFragment) a.bonusMoviesFragment;
        a.findViewById(R.id.iv_Shopping_PremiumContent).performClick();
        TextView buy = row(a, "The Laugh Track Diner", "250");

        // A new user has 100 popcorn: the code's own message and the Buy Popcorn link.
        buy.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Sorry, it seems you don't have enough popcorn"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // After the dialog's positive button, screenUp is expected to read SHBP and the Buy
        // Popcorn price label to be showing.
        assertEquals("SHBP", CPLibrary.screenUp);
        assertTrue(a.findViewById(R.id.tv_Shopping_BP_Price).isShown());
        // Back returns to the shop, so the premium list can be opened again.
        a.onBackPressed();

        // 300 is above the 250 price, so the purchase path runs and should leave 300 − 250 = 50.
        shop.userData.popcorn = 300;
        a.findViewById(R.id.iv_Shopping_PremiumContent).performClick();
        row(a, "The Laugh Track Diner", "250").performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("It will cost you 250 popcorn to purchase this content.", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is polled until it reads Play, because the purchase waits on the server; trim
        // drops any spaces around the label text.
        assertTrue(Host.idleUntil(() -> row(a, "The Laugh Track Diner", "250").getText().toString().trim().equals("Play"), 15000));
        assertEquals(50, shop.userData.popcorn);
        assertEquals("50", ((TextView) a.findViewById(R.id.tv_Shopping_PC_availPops)).getText().toString());
        // myMovies holds movie ids as ints, and this title is 102.
        assertTrue(UserData.getUserData(shop.userName).myMovies.contains(102));
        String server = Host.postText("request", "getUserInfo", "uuid", "premium-test-device");
        // The raw reply is the failure message; spaces are removed only for the mymovies array
        // check.
        assertTrue(server, server.contains("\"popcorn\":50") && server.replace(" ", "").contains("\"mymovies\":[102]"));

        // The same button, now reading Play, opens the pre-play fragment.
        row(a, "The Laugh Track Diner", "250").performClick();
        Host.idle(300);
        assertTrue(a.findViewById(R.id.prePlayFragment).isShown());
    }

    /** The premium list's row for the title, checked to show its price; returns its Purchase/Play button. */
    private static TextView row(MainActivity a, String title, String price) {
        ListView list = a.findViewById(R.id.lv_shopping_PC);
        // The idle lets the list lay out its rows before they are counted.
        Host.idle(100);
        // Only rows that are laid out as children are searched, so the title has to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (((TextView) r.findViewById(R.id.tv_shopping_pc_title)).getText().toString().equals(title)) {
                assertEquals(price, ((TextView) r.findViewById(R.id.tv_shopping_pc_price)).getText().toString());
                return r.findViewById(R.id.tv_Shopping_PC_purchaaseTxt);
            }
        }
        throw new AssertionError("no row for " + title);
    }
}
