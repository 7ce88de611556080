package com.dravotor.ica;

import android.view.Gravity;
import android.widget.Toast;

/** The UI-thread side of Save; savingIMG writes the file on its own thread. */
class SaveUiTask implements Runnable {
    private final ICA ica;

    SaveUiTask(ICA ica) {
        this.ica = ica;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(ica, "Saving Image", Toast.LENGTH_SHORT);
        // The y offset is rounded to whole pixels: a 100 px unit puts the toast 120 px down.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.round(ica.unit * 1.2f));
        toast.show();
    }
}
