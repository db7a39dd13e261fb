/*
 * Checks that the backup agent named in the manifest, built through Robolectric as the backup host
 * would build it, registers a SharedPreferences helper for the file the app writes through
 * CPLibrary. It saves a user id first so that the file exists, then reads the agent's dispatcher
 * by reflection.
 */
package com.ixvimex.popcorntrivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Job 24: the backup agent the manifest names, created as the backup host does, backs up the app's preferences file. */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void manifestAgentBacksUpThePreferencesTheAppWrites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // CPLibrary writes through this static context, so it must be set before saveUserId
        // creates the preferences file checked at the end.
        CPLibrary.contxt = app;
        CPLibrary.saveUserId("42");

        // The class comes from the manifest's application info, so renaming the agent without
        // updating the manifest fails here.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        BackupAgentHelper agent = (BackupAgentHelper) Robolectric
                .buildBackupAgent(Class.forName(name).asSubclass(BackupAgentHelper.class)).create().get();

        // The helpers are handed to the dispatcher that onBackup/onRestore run through.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        BackupHelper helper = helpers.get("myPrefs");
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
        // The helper must sit under the key "myPrefs" and back up exactly one group,
        // "myPreferences".
        String[] groups = ReflectionHelpers.getField(helper, "mPrefGroups");
        assertArrayEquals(new String[] { "myPreferences" }, groups);
        assertTrue("the file backed up is the one the app wrote", app.getSharedPreferencesPath(groups[0]).exists());
    }
}
