package com.dravotor.ica;

import android.view.View;

/**
 * Posted on every frame of the banner runs. After onPause (pauseState 1) the banner stays hidden
 * until the next countdown reset brings it back (pauseState 2).
 */
class BannerPauseRunnable implements Runnable {
    /**
     * Only pauseState 1 hides the container, and this runs every frame, so the banner stays down
     * until the state moves on.
     */
    private final ICA ica;

    BannerPauseRunnable(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        if (ica.pauseState == 1) {
            ica.adContainer.setVisibility(View.GONE);
        }
    }
}
