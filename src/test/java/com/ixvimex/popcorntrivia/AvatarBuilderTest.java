package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 11: the avatar builder: parts by category, the avatar redrawn, parts bought (newBodyparts), equipped, changes discarded. */
@RunWith(RobolectricTestRunner.class)
public class AvatarBuilderTest {

    @Test
    public void partsAreTriedBoughtEquippedAndDiscarded() throws Exception {
        // This device's player has an empty right-arm slot (0); the avatar is still drawn.
        Host.prepare("avatar-test-device");
        String uid = Host.post("request", "getUserInfo", "uuid", "avatar-test-device").getString("uid");
        Host.postText("request", "saveUserInfo", "uuid", "avatar-test-device", "uid", uid, "popcorn", "100", "pops_right_arm", "0");
        MainActivity a = Host.startMainActivity("avatar-test-device");
        Host.idle(500);
        a.findViewById(R.id.tv_Main_ShopBtn).performClick();
        Host.idle(300);
        shoppingFragment shop = (shoppingFragment) a.bonusMoviesFragment;
        a.findViewById(R.id.iv_Shopping_CustomAvatar).performClick();
        Host.idle(300);
        TextView cat = a.findViewById(R.id.tv_BA_CatSelTxt);
        assertEquals("Bodies", cat.getText().toString());
        assertEquals("Body", shop.filtered.get(0).category);

        // A fling to the left goes to the next category and jumps the list to its first part.
        Host.flingLeft(a.findViewById(R.id.fl_BA_CatSelector));
        Host.idle(600);
        assertEquals("Backgrounds", cat.getText().toString());
        RecyclerView rv = a.findViewById(R.id.rv_bodyparts);
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("Backdrop", shop.filtered.get(first).category);

        // Trying eyes 302 (75 popcorn) draws them on the avatar.
        ImageView eyes = a.findViewById(R.id.iv_buildavatar_eyes);
        assertEquals(View.INVISIBLE, eyes.getVisibility());
        tap(a, shop, 302);
        assertTrue(Host.idleUntil(() -> eyes.isShown() && eyes.getDrawable() != null, 5000));
        // The part's own file is fetched for the avatar (and for next time).
        assertTrue(Host.idleUntil(() -> new File(a.getFilesDir(), "bodyparts/pops_eyes_302.png").exists(), 5000));
        assertEquals("Purchase\n75", Host.text(a, R.id.tv_Shopping_BA_PopsPurchase));

        a.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Shadows.shadowOf(d).getMessage().toString().startsWith("It will cost you 75 popcorn"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> a.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).getVisibility() == View.INVISIBLE, 15000));
        assertTrue(shop.userData.popcorn == 25 && shop.userData.currentAvatar[2] == 302 && shop.userData.ownedBodyParts.contains(302));
        assertTrue(Host.serverUserInfo(), Host.serverUserInfo().contains("\"popcorn\":25") && Host.serverUserInfo().contains("\"Eyes\":302") && Host.serverUserInfo().contains("\"mybodyparts\":[302]"));

        // Equipping: the free eyes, then the owned 302 again, with no popcorn taken.
        tap(a, shop, 301);
        assertEquals("   Equip   ", Host.text(a, R.id.tv_Shopping_BA_PopsPurchase));
        a.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).performClick();
        assertTrue(Host.idleUntil(() -> Host.serverUserInfo().contains("\"Eyes\":301"), 5000));
        tap(a, shop, 302);
        a.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).performClick();
        assertTrue(Host.idleUntil(() -> Host.serverUserInfo().contains("\"Eyes\":302") && Host.serverUserInfo().contains("\"popcorn\":25"), 5000));

        // Unselecting the equipped backdrop puts the default backdrop 169 back.
        tap(a, shop, 201);
        a.findViewById(R.id.ll_Shopping_BA_PurchaseContainer).performClick();
        assertTrue(Host.idleUntil(() -> Host.serverUserInfo().contains("\"Backdrop\":201"), 5000));
        tap(a, shop, 201);
        assertTrue(shop.sessionBP[0] == 169 && "   Equip   ".equals(Host.text(a, R.id.tv_Shopping_BA_PopsPurchase)));

        // Leaving with an unsaved mouth asks to discard it.
        tap(a, shop, 402);
        a.onBackPressed();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to leave without equipping your item(s)?", Shadows.shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(View.GONE, a.findViewById(R.id.fl_Shopping_AvatarScreen).getVisibility());
        assertTrue("SH".equals(CPLibrary.screenUp) && shop.userData.currentAvatar[3] == 0);
    }

    /** Scrolls the part into view and taps its row. */
    private static void tap(MainActivity a, shoppingFragment shop, int partId) {
        int pos = 0;
        while (shop.filtered.get(pos).id != partId) pos++;
        RecyclerView rv = a.findViewById(R.id.rv_bodyparts);
        rv.scrollToPosition(pos);
        Host.idle(200);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull(h);
        h.itemView.performClick();
        Host.idle(100);
    }
}
