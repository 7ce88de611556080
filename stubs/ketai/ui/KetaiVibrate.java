// Stand-in for the Ketai library's KetaiVibrate: hands vibrate(ms) on to the platform Vibrator.
package ketai.ui;

import android.content.Context;
import android.os.Vibrator;
import processing.core.PApplet;

public class KetaiVibrate {
  private final Vibrator vibrator;

  @SuppressWarnings("deprecation")
  public KetaiVibrate(PApplet sketch) {
    vibrator = (Vibrator) sketch.getSystemService(Context.VIBRATOR_SERVICE);
  }

  @SuppressWarnings("deprecation")
  public void vibrate(long ms) {
    if (vibrator != null) vibrator.vibrate(ms);
  }
}
