package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: from the hub, invite a friend by SMS, open and close the help page, change the name. */
@RunWith(RobolectricTestRunner.class)
public class InviteHelpTest {

    @Test
    public void invitesHelpsAndRenamesFromTheHub() throws Exception {
        MainActivity main = Host.startMainActivity("mpg-invite-device");
        String me = CPLibrary.getUserId();
        MultiPlayer mp = Host.openMultiPlayerHub(main).get();
        // First visit with no games: the name screen and then the new-game screen open; Back leaves them for the hub.
        assertTrue(Host.idleUntil(() -> "MPNG".equals(CPLibrary.screenUp), 15000));
        mp.onBackPressed();
        assertEquals("MP", CPLibrary.screenUp);
        View root = mp.findViewById(R.id.ll_MP_MenuScreen);

        // Invite: the dialog, then an SMS with the invite link that names this player.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = sms.activityInfo.name = "sms";
        shadowOf(mp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), sms);
        Host.findViewByText(root, "Invite").performClick();
        assertEquals(View.VISIBLE, mp.findViewById(R.id.screensfragment).getVisibility());
        mp.findViewById(R.id.bt_InviteFriend_sms).performClick();
        Intent sent = shadowOf(mp).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sent.getType());
        assertTrue(sent.getStringExtra("sms_body"), sent.getStringExtra("sms_body").endsWith("/invite/?i=" + me));
        assertEquals(View.GONE, mp.findViewById(R.id.screensfragment).getVisibility());

        // Help: the multiplayer help page, closed with its button.
        Host.findViewByText(root, "Help").performClick();
        WebView help = mp.findViewById(R.id.wv_HelpScreen);
        assertEquals(View.VISIBLE, mp.findViewById(R.id.helpScreen).getVisibility());
        assertEquals("https://moviequiz.example/app-help.php?section=multi", shadowOf(help).getLastLoadedUrl());
        mp.findViewById(R.id.iv_HelpScreenClose).performClick();
        assertEquals(View.GONE, mp.findViewById(R.id.helpScreen).getVisibility());
        assertEquals("about:blank", shadowOf(help).getLastLoadedUrl());

        // Change name: the hub's button opens the name screen; the new name is saved and shown.
        View change = mp.findViewById(R.id.tv_MPG_Main_ChangeNameBtn);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        Host.idle(200);
        assertEquals("MPNC", CPLibrary.screenUp);
        String name = "Renamed" + me;
        ((EditText) mp.findViewById(R.id.et_namecharacter)).setText(name);
        mp.findViewById(R.id.tv_NameCharacter_Save).performClick();
        TextView own = mp.findViewById(R.id.tv_MPG_Main_OwnName);
        assertTrue(Host.idleUntil(() -> name.equals(own.getText().toString()), 10000));
        assertEquals("MP", CPLibrary.screenUp);
        assertEquals(View.INVISIBLE, change.getVisibility());
        assertTrue(Host.postText("request", "getUserInfo", "uuid", "mpg-invite-device").contains("\"name\":\"" + name + "\""));
    }
}
