/*
 * Drives the settings screen of a started MainActivity through its two mute switches and checks
 * that each click flips the matching CPLibrary sound preference, and that the music switch is
 * visible only while the app-mute switch is unchecked. The screen is opened from the home screen's
 * settings button, left through the home button, then opened again so the switches must show the
 * stored preferences. The open helper finds the Share fragment in the screens container, and sw
 * looks up a switch inside that fragment's own view.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the mute switches of the settings screen set the sound preferences, which show again when it reopens. */
@RunWith(RobolectricTestRunner.class)
public class ShareSettingsTest {

    @Test
    public void muteSwitchesSetThePreferencesAndShowThemAgain() {
        MainActivity a = Host.startMainActivity("settings-test-device");

        Share s = open(a);
        // On a fresh device the app-mute switch starts checked while the game-sounds preference
        // reads false, so switch state and preference run opposite ways throughout.
        assertTrue(sw(s, R.id.sw_MuteApp).isChecked());
        assertEquals(View.INVISIBLE, sw(s, R.id.sw_musicSound).getVisibility());
        assertFalse(CPLibrary.getGameSoundsPreference());

        sw(s, R.id.sw_MuteApp).performClick();           // sounds off: the music switch shows
        assertTrue(CPLibrary.getGameSoundsPreference());
        assertEquals(View.VISIBLE, sw(s, R.id.sw_musicSound).getVisibility());
        assertFalse(CPLibrary.getMusicSoundsPreference());
        sw(s, R.id.sw_musicSound).performClick();        // music off
        assertTrue(CPLibrary.getMusicSoundsPreference());

        // Leaving and reopening makes the new screen show what was stored above: app-mute
        // unchecked, music visible and unchecked.
        a.findViewById(R.id.tv_Main_HomeBtn).performClick();
        Host.idle(300);
        Share again = open(a);
        assertFalse(sw(again, R.id.sw_MuteApp).isChecked());
        assertEquals(View.VISIBLE, sw(again, R.id.sw_musicSound).getVisibility());
        assertFalse(sw(again, R.id.sw_musicSound).isChecked());

        // Undoing both clicks leaves both preferences as they were at the start.
        sw(again, R.id.sw_musicSound).performClick();    // music back on
        assertFalse(CPLibrary.getMusicSoundsPreference());
        sw(again, R.id.sw_MuteApp).performClick();       // sounds back on: the music switch hides
        assertFalse(CPLibrary.getGameSoundsPreference());
        assertEquals(View.INVISIBLE, sw(again, R.id.sw_musicSound).getVisibility());
    }

    /**
     * Waits 300 ms after the click before the lookup so the settings screen is in place; the cast
     * fails if another fragment holds the container.
     */
    private static Share open(MainActivity a) {
        a.findViewById(R.id.tv_Main_SettingsBtn).performClick();
        Host.idle(300);
        return (Share) a.getFragmentManager().findFragmentById(R.id.screensfragment);
    }

    private static Switch sw(Share s, int id) {
        return s.view.findViewById(id);
    }
}
