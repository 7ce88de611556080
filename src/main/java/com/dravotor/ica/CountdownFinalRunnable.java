package com.dravotor.ica;

import android.view.View;

/** After the slide-out the container is hidden and its animation cleared, as onPause does. */
class CountdownFinalRunnable implements Runnable {
    private final ICA ica;

    CountdownFinalRunnable(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        ica.adContainer.setVisibility(View.GONE);
        // Clearing the finished slide-out leaves the container with no animation until the next
        // slide-in.
        ica.adContainer.clearAnimation();
    }
}
