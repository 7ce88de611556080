package com.dravotor.ica;

/**
 * Shows the interstitial that onCreate loads on the runs it picks. draw() posts this on every
 * frame of those runs, so it only looks and, once the ad has loaded, shows it.
 */
class ShowInterstitialRunnable implements Runnable {
    private final ICA ica;

    ShowInterstitialRunnable(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        // Until the ad has loaded this does nothing, and the next frame's post checks again.
        if (ica.interstitialAd.isLoaded()) {
            ica.interstitialAd.show();
        }
    }
}
