package com.dravotor.ica;

import android.view.Gravity;
import android.widget.Toast;

/** Shows the rewarded video on the UI thread, or tells the user that none has loaded yet. */
class RewardedVideoTask implements Runnable {
    private final ICA ica;

    RewardedVideoTask(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        // This is checked on every call, so show is only reached once the video has loaded.
        if (ica.adLoader.isLoaded()) {
            ica.adLoader.show();
        } else {
            Toast toast = Toast.makeText(ica, "No video available, try again later", Toast.LENGTH_SHORT);
            // The toast sits 1.2 units below the top edge, the same place SaveUiTask uses.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.round(ica.unit * 1.2f));
            toast.show();
        }
    }
}
