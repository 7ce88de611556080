package com.dravotor.ica;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Rate to unlock the fourth row of shapes: Rated becomes 0 and the unlock is set 7 seconds ahead,
 * then the store page opens. onResume's updateUnlockDate(3, 0) unlocks the row once that time
 * has passed.
 */
class MainThreadTask implements Runnable {
    private final ICA ica;

    MainThreadTask(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        // apply writes in the background, so the store page can open without waiting on the disk
        // write.
        PreferenceManager.getDefaultSharedPreferences(ica).edit().putInt("Rated", 0).apply();
        ica.updateUnlockDate(3, 1);
        // The store page opens last, so Rated and the unlock time are already set when the app
        // leaves the foreground.
        ica.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.dravotor.ica")));
    }
}
