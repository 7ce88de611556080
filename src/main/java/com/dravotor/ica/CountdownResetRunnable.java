package com.dravotor.ica;

import android.view.View;

/** Starts a banner show: the container becomes visible and slides in. */
class CountdownResetRunnable implements Runnable {
    private final ICA ica;

    CountdownResetRunnable(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        // Visibility is set first because a GONE container would not show the slide-in.
        ica.adContainer.setVisibility(View.VISIBLE);
        ica.adContainer.startAnimation(ica.slideInAnimation);
    }
}
