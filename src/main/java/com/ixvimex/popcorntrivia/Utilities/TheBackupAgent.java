package com.ixvimex.popcorntrivia.Utilities;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TheBackupAgent extends BackupAgentHelper {
    // The name of the SharedPreferences file
    static final String PREFS = "myPreferences";

    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "myPrefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
        // Restore matches data by this key.
        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
