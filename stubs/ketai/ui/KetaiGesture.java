// Stand-in for the Ketai library's KetaiGesture: recognises gestures with android.view.GestureDetector
// plus two-pointer tracking, and calls the sketch's onTap/onDoubleTap/onLongPress/onPinch/onRotate.
package ketai.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import processing.core.PApplet;

public class KetaiGesture {
  private final PApplet sketch;
  private final Method tap, doubleTap, longPress, pinch, rotate;
  private final GestureDetector detector;
  private boolean multi, tracking; // multi: this gesture had 2+ pointers
  private float lastDist, lastAngle;

  /** The detector's delayed messages (tap confirmation, long press) run on the main looper. */
  public KetaiGesture(PApplet sketch) {
    this.sketch = sketch;
    // No onFlick is looked up, so flings never reach the sketch, unlike Ketai, which calls
    // onFlick.
    tap = find("onTap", 2); doubleTap = find("onDoubleTap", 2); longPress = find("onLongPress", 2);
    pinch = find("onPinch", 3); rotate = find("onRotate", 3);
    detector = new GestureDetector(sketch, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onSingleTapConfirmed(MotionEvent e) { return single(tap, e); }
      @Override public boolean onDoubleTap(MotionEvent e) { return single(doubleTap, e); }
      @Override public void onLongPress(MotionEvent e) { single(longPress, e); }
    }, new Handler(Looper.getMainLooper()));
  }

  /** Feeds one touch event; always returns true so the rest of the touch stream keeps coming. */
  public boolean surfaceTouchEvent(MotionEvent e) {
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) multi = false;
    detector.onTouchEvent(e);
    if (e.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP
        || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      tracking = false;
      return true;
    }
    multi = true;
    float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
    float dist = (float) Math.hypot(dx, dy), angle = (float) Math.atan2(dy, dx);
    float cx = (e.getX(0) + e.getX(1)) / 2, cy = (e.getY(0) + e.getY(1)) / 2;
    if (tracking && action == MotionEvent.ACTION_MOVE) {
      float turn = angle - lastAngle;
      if (turn > Math.PI) turn -= 2 * Math.PI; else if (turn < -Math.PI) turn += 2 * Math.PI;
      call(pinch, cx, cy, dist - lastDist);
      call(rotate, cx, cy, turn);
    }
    tracking = true; // a new second pointer only sets the baseline
    lastDist = dist;
    lastAngle = angle;
    return true;
  }

  private boolean single(Method m, MotionEvent e) {
    if (multi) return false;
    call(m, e.getX(), e.getY());
    return m != null;
  }

  private Method find(String name, int floats) {
    Class<?>[] types = new Class<?>[floats];
    java.util.Arrays.fill(types, float.class);
    try { return sketch.getClass().getMethod(name, types); } catch (NoSuchMethodException e) { return null; }
  }

  private void call(Method m, Object... args) {
    if (m == null) return;
    try {
      m.invoke(sketch, args);
    } catch (InvocationTargetException e) { // a handler's own failure reaches the caller unchanged
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new RuntimeException(t);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
