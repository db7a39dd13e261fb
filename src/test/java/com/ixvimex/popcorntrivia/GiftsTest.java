package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 8: the awards list, unlocking by sharing and following, collecting a ready award. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

    @Test
    public void sharesAndFollowUnlockAndAReadyAwardIsCollected() {
        Host.prepare("gifts-test-device");
        PackageInfo insta = new PackageInfo();
        insta.packageName = "com.instagram.android";
        insta.applicationInfo = new ApplicationInfo();
        insta.applicationInfo.packageName = insta.packageName;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getPackageManager()).installPackage(insta);
        assertTrue(Host.idleUntil(() -> a.loaded, 30000));

        a.findViewById(R.id.tv_Main_GiftsBtn).performClick();
        assertTrue(Host.idleUntil(() -> gifts(a) != null && grid(a).getChildCount() > 0, 10000));
        assertEquals(24, grid(a).getAdapter().getCount());
        for (int id : new int[] {1, 2, 3, 13}) assertEquals("NA", status(a, id));

        unlock(a, 1);   // Facebook: the stand-in's share dialog reports success
        assertTrue(Host.idleUntil(() -> "0".equals(status(a, 1)), 5000));

        ShadowActivity sa = shadowOf(a);
        unlock(a, 2);   // Twitter: a send intent, its result (request 5)
        Intent tweet = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertNotNull("picture attached", tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        sa.receiveResult(tweet, Activity.RESULT_OK, null);
        Host.idle(200);
        assertEquals("0", status(a, 2));

        unlock(a, 3);   // Instagram: a send intent to its app, its result (request 6)
        Intent post = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.instagram.android", post.getPackage());
        sa.receiveResult(post, Activity.RESULT_OK, null);
        Host.idle(200);
        assertEquals("0", status(a, 3));

        unlock(a, 13);  // Follow: the follow panel, a page opened, its result (request 7)
        ((ViewGroup) gifts(a).view.findViewById(R.id.ll_Bonus_Follow)).getChildAt(1).performClick();
        Intent follow = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        sa.receiveResult(follow, Activity.RESULT_OK, null);
        Host.idle(200);
        assertEquals("0", status(a, 13));
        assertEquals("4", ((TextView) a.findViewById(R.id.tv_BonusReady)).getText().toString());
        assertEquals("0", UserData.getUserData(a.userName).bonusStatus.get("13"));

        // Collecting the ready Facebook award gives a part for the avatar's eyes.
        ArrayList<Integer> before = new ArrayList<>(UserData.getUserData(a.userName).ownedBodyParts);
        ShadowAlertDialog.reset();
        row(a, 1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        assertEquals("1", status(a, 1));
        UserData after = UserData.getUserData(a.userName);
        assertEquals(before.size() + 1, after.ownedBodyParts.size());
        int part = after.ownedBodyParts.get(after.ownedBodyParts.size() - 1);
        assertEquals("Eyes", AvatarPart.getPartPlacementFromId(part, CPLibrary.getAvatarPartsLocal()).category);
    }

    private static BonusMovies gifts(MainActivity a) {
        return (BonusMovies) a.getFragmentManager().findFragmentById(R.id.screensfragment);
    }

    private static GridView grid(MainActivity a) {
        return gifts(a).view.findViewById(R.id.gv_bonusGridView);
    }

    private static int position(MainActivity a, int id) {
        AwardsAdapter ad = (AwardsAdapter) grid(a).getAdapter();
        for (int p = 0; p < ad.getCount(); p++) if (ad.bonusList.get(p).id == id) return p;
        return -1;
    }

    private static String status(MainActivity a, int id) {
        return ((AwardsAdapter) grid(a).getAdapter()).bonusList.get(position(a, id)).status;
    }

    /** The award's row on screen, scrolled to as the user would. */
    private static View row(MainActivity a, int id) {
        grid(a).setSelection(position(a, id));
        Host.idleUntil(() -> grid(a).getChildAt(position(a, id) - grid(a).getFirstVisiblePosition()) != null, 3000);
        return grid(a).getChildAt(position(a, id) - grid(a).getFirstVisiblePosition());
    }

    /** Taps the award and its "Unlock Now!". */
    private static void unlock(MainActivity a, int id) {
        row(a, id).performClick();
        gifts(a).view.findViewById(R.id.tv_BonusPopup_Unlock).performClick();
        Host.idle(100);
    }
}
