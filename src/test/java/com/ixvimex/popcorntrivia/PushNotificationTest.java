/*
 * Hands messages straight to PushNotificationService.onMessageReceived, as the messaging library
 * would, using a Bundle from message that holds "message" and "pn". While MainActivity is paused,
 * a notification under NOTIFICATION_ID is expected, and its content intent opens MainActivity with
 * pn. After resume, no notification should appear; instead a "pushnotifrcvd" broadcast carries
 * both values, and a registered receiver matches it. The second test sends a message before any
 * activity has been built and still expects the notification.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Job 23: GCM hands a message to the service; app down gives a notification, app up the "pushnotifrcvd" broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void messageIsNotifiedWhenDownAndBroadcastWhenUp() {
        Host.prepare("push-test-device");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait lasts until MainActivity reports loaded, up to 30 seconds, before the service
        // is built.
        assertTrue(Host.idleUntil(() -> main.get().loaded, 30000));
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();

        // For the service, a paused activity counts as the app being down.
        main.pause();
        service.onMessageReceived("gcm", message("Your move", "7"));
        Notification n = shadowOf(nm).getNotification(PushNotificationService.NOTIFICATION_ID);
        assertEquals("Your move", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("pn"));

        // Clearing the first notification means the null check below reflects only the second
        // message.
        nm.cancelAll();
        main.resume();
        service.onMessageReceived("gcm", message("Challenge!", "3"));
        assertNull(shadowOf(nm).getNotification(PushNotificationService.NOTIFICATION_ID));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The latest broadcast is the one sent for this message.
        Intent bc = sent.get(sent.size() - 1);
        assertEquals("pushnotifrcvd", bc.getAction());
        assertEquals("Challenge!", bc.getStringExtra("message"));
        assertEquals("3", bc.getStringExtra("pn"));
        // A non-empty list means some registered receiver matches the broadcast's action.
        assertFalse("the running activity receives it", shadowOf(app).getReceiversForIntent(bc).isEmpty());
    }

    @Test
    public void messageIsNotifiedBeforeTheAppEverRan() {
        // There is no Host.prepare and no activity here: the service builds the notification by
        // itself.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived("gcm", message("Your move", "7"));
        assertEquals("Your move", shadowOf(shadowOf(nm).getNotification(PushNotificationService.NOTIFICATION_ID)).getContentText());
    }

    private static Bundle message(String text, String pn) {
        Bundle b = new Bundle();
        b.putString("message", text);
        b.putString("pn", pn);
        return b;
    }
}
