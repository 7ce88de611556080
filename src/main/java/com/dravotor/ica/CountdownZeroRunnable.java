package com.dravotor.ica;

/** Ends a banner show: the container slides out. */
class CountdownZeroRunnable implements Runnable {
    private final ICA ica;

    CountdownZeroRunnable(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        // The container stays VISIBLE here; CountdownFinalRunnable hides it afterwards.
        ica.adContainer.startAnimation(ica.slideOutAnimation);
    }
}
