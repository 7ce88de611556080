// Stand-in for the Processing-for-Android core, written for this app (com.dravotor.ica): only what it uses.
package processing.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Random;
import java.util.Scanner;

/**
 * A sketch as an Activity. onCreate reads the display size, makes the screen graphics {@link #g}
 * (sketchWidth() x sketchHeight()) and a content View showing it, and posts setup() to the main
 * looper, so it runs once after the subclass's onCreate has returned. While resumed, draw() then
 * runs on the main looper at frameRate (60 by default); frameCount counts the draws. Touches reach
 * surfaceTouchEvent() from the View, keys reach surfaceKeyDown()/surfaceKeyUp() from
 * dispatchKeyEvent(). Drawing calls go to g.
 */
public class PApplet extends Activity {
  public static final float PI = (float) Math.PI, HALF_PI = PI / 2, TWO_PI = PI * 2;
  /**
   * LEFT and RIGHT differ from Processing's 37 and 39; the stub's own textAlign reads them only by
   * name.
   */
  public static final int CORNER = 0, SQUARE = 1, BLEND = 1, CLOSE = 2, ROUND = 2, ARGB = 2,
      CENTER = 3, PROJECT = 4, MITER = 8, LEFT = 21, RIGHT = 22;
  public static final String JAVA2D = "processing.core.PGraphicsAndroid2D";

  public int width, height, displayWidth, displayHeight, frameCount;
  /** In draw(), pmouseX/Y is where the touch was at the previous frame; in the touch handlers, at the previous event. */
  public int mouseX, mouseY, pmouseX, pmouseY;
  public PGraphics g;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Random rnd = new Random();
  private View view;
  private float rate = 60;
  private boolean ready, resumed;
  private int eventX, eventY, frameX, frameY;

  private final Runnable setupTask = () -> {
    g.beginDraw();
    setup();
    g.endDraw();
    ready = true;
    view.invalidate();
    loop();
  };

  private final Runnable frame = new Runnable() {
    @Override
    public void run() {
      frameCount++;
      pmouseX = frameX;
      pmouseY = frameY;
      g.beginDraw();
      draw();
      g.endDraw();
      frameX = mouseX;
      frameY = mouseY;
      view.invalidate();
      handler.postDelayed(this, Math.max(1, Math.round(1000 / rate)));
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    DisplayMetrics dm = getResources().getDisplayMetrics();
    displayWidth = dm.widthPixels;
    displayHeight = dm.heightPixels;
    width = sketchWidth();
    height = sketchHeight();
    g = createGraphics(width, height, sketchRenderer());
    view = new View(this) {
      @Override
      protected void onDraw(Canvas c) {
        c.drawBitmap(g.bitmap, 0, 0, null);
      }

      @Override
      public boolean onTouchEvent(MotionEvent e) {
        return surfaceTouchEvent(e);
      }
    };
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    setContentView(view);
    view.requestFocus();
    handler.post(setupTask);
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
    loop();
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
    handler.removeCallbacks(frame);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    resumed = false;
    super.onDestroy();
  }

  private void loop() {
    handler.removeCallbacks(frame);
    if (ready && resumed) handler.post(frame);
  }

  public int sketchWidth() {
    return displayWidth;
  }

  public int sketchHeight() {
    return displayHeight;
  }

  public String sketchRenderer() {
    return JAVA2D;
  }

  public void setup() {}

  public void draw() {}

  public void frameRate(float fps) {
    if (fps > 0) rate = fps;
  }

  // ---- input

  public void mousePressed() {}

  public void mouseDragged() {}

  public void mouseReleased() {}

  /** Tracks mouseX/Y and pmouseX/Y and calls mousePressed/mouseDragged/mouseReleased (on up or cancel). */
  public boolean surfaceTouchEvent(MotionEvent e) {
    int action = e.getActionMasked();
    pmouseX = eventX;
    pmouseY = eventY;
    mouseX = (int) e.getX();
    mouseY = (int) e.getY();
    if (action == MotionEvent.ACTION_DOWN) {
      pmouseX = frameX = mouseX;
      pmouseY = frameY = mouseY;
      mousePressed();
    } else if (action == MotionEvent.ACTION_MOVE) {
      mouseDragged();
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      mouseReleased();
    }
    eventX = mouseX;
    eventY = mouseY;
    return true;
  }

  /** Returns false: the key is not taken. */
  public boolean surfaceKeyDown(int code, KeyEvent event) {
    // Sets no key or keyCode and calls no keyPressed(), unlike Processing, which hands the key on
    // to keyPressed() here.
    return false;
  }

  public boolean surfaceKeyUp(int code, KeyEvent event) {
    return false;
  }

  /**
   * Hands key downs and ups to surfaceKeyDown/surfaceKeyUp first. A key they take (true) ends
   * there; the back key always ends there too, so the Activity never finishes on its own on back
   * (the sketch decides, e.g. finish() or moveTaskToBack()); other keys go on to the Activity.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    int code = e.getKeyCode(), action = e.getAction();
    boolean taken = action == KeyEvent.ACTION_DOWN ? surfaceKeyDown(code, e)
        : action == KeyEvent.ACTION_UP && surfaceKeyUp(code, e);
    return taken || code == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
  }

  /** Runs the sketch's public no-argument method of that name on a new thread. */
  public void thread(String name) {
    final Method m;
    try {
      m = getClass().getMethod(name);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("no public " + name + "() in " + getClass().getName(), e);
    }
    new Thread(() -> {
      try {
        m.invoke(this);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
      }
    }, name).start();
  }

  // ---- images and shapes

  /** An ARGB_8888 surface; the renderer name is accepted and ignored. */
  public PGraphics createGraphics(int w, int h, String renderer) {
    return new PGraphics(w, h);
  }

  /** A transparent image whose pixels exist at once. */
  public PImage createImage(int w, int h, int format) {
    return new PImage(w, h);
  }

  private InputStream open(String name) throws IOException {
    // Only absolute paths and assets are read here; Processing's loaders also take URLs.
    return new File(name).isAbsolute() ? new FileInputStream(name) : getAssets().open(name);
  }

  /** An image file (absolute path) or asset, decoded as ARGB_8888; null if it can't be read. */
  public PImage loadImage(String name) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap b;
    try (InputStream in = open(name)) {
      b = BitmapFactory.decodeStream(in, null, o);
    } catch (IOException e) {
      return null;
    }
    if (b == null) return null;
    if (b.getConfig() != Bitmap.Config.ARGB_8888) b = b.copy(Bitmap.Config.ARGB_8888, false);
    return new PImage(b);
  }

  /** An SVG file (absolute path) or asset as a PShape; null if it can't be read. */
  public PShape loadShape(String name) {
    try (InputStream in = open(name); Scanner sc = new Scanner(in, "UTF-8")) {
      return new PShape(sc.useDelimiter("\\A").hasNext() ? sc.next() : "");
    } catch (IOException e) {
      return null;
    }
  }

  /** Drops the Bitmap drawn for a plain image; it is rebuilt from its pixels when next drawn. */
  public void removeCache(PImage img) {
    if (img != null && !(img instanceof PGraphics) && img.pixels != null) img.bitmap = null;
  }

  /** The screen's ARGB pixel, 0 outside it. */
  public int get(int x, int y) {
    return x < 0 || y < 0 || x >= g.width || y >= g.height ? 0 : g.bitmap.getPixel(x, y);
  }

  // ---- colours

  /** A grey level 0..255 as an opaque colour; any other int is taken as ARGB. */
  public int color(int c) {
    return PGraphics.argb(c);
  }

  public int color(int r, int gr, int b) {
    return PGraphics.rgb(r, gr, b);
  }

  public float alpha(int c) {
    return c >>> 24;
  }

  /** b composited over a (source-over of unpremultiplied ARGB); mode is BLEND, the only one. */
  public static int blendColor(int a, int b, int mode) {
    // The mode is ignored, unlike Processing, whose blendColor also applies ADD, SUBTRACT, DARKEST
    // and other modes.
    float sa = (b >>> 24) / 255f, da = (a >>> 24) / 255f * (1 - sa), oa = sa + da;
    if (oa <= 0) return 0;
    int out = Math.round(oa * 255) << 24;
    for (int sh = 0; sh <= 16; sh += 8) {
      out |= Math.round(((b >> sh & 255) * sa + (a >> sh & 255) * da) / oa) << sh;
    }
    return out;
  }

  // ---- drawing on g

  public void background(int c) { g.background(c); }
  public void fill(int c) { g.fill(c); }
  public void fill(int c, float a) { g.fill(c, a); }
  public void fill(float v, float a) { g.fill(v, a); }
  public void noFill() { g.noFill(); }
  public void stroke(int c) { g.stroke(c); }
  public void stroke(int c, float a) { g.stroke(c, a); }
  public void stroke(float v, float a) { g.stroke(v, a); }
  public void noStroke() { g.noStroke(); }
  public void strokeWeight(float w) { g.strokeWeight(w); }
  public void tint(int c) { g.tint(c); }
  public void tint(int c, float a) { g.tint(c, a); }
  public void noTint() { g.noTint(); }
  public void imageMode(int m) { g.imageMode(m); }
  public void shapeMode(int m) { g.shapeMode(m); }
  public void textAlign(int x, int y) { g.textAlign(x, y); }
  public void textSize(float s) { g.textSize(s); }
  public void pushStyle() { g.pushStyle(); }
  public void popStyle() { g.popStyle(); }
  public void pushMatrix() { g.pushMatrix(); }
  public void popMatrix() { g.popMatrix(); }
  public void translate(float x, float y) { g.translate(x, y); }
  public void rotate(float a) { g.rotate(a); }
  public void scale(float s) { g.scale(s); }
  public void scale(float x, float y) { g.scale(x, y); }
  public void rect(float x, float y, float w, float h) { g.rect(x, y, w, h); }
  public void rect(float x, float y, float w, float h, float r) { g.rect(x, y, w, h, r); }
  public void ellipse(float x, float y, float w, float h) { g.ellipse(x, y, w, h); }
  public void line(float x1, float y1, float x2, float y2) { g.line(x1, y1, x2, y2); }
  public void image(PImage img, float x, float y) { g.image(img, x, y); }
  public void image(PImage img, float x, float y, float w, float h) { g.image(img, x, y, w, h); }
  public void shape(PShape s, float x, float y, float w, float h) { g.shape(s, x, y, w, h); }
  public void text(String s, float x, float y) { g.text(s, x, y); }

  // ---- maths and time

  public float random(float lo, float hi) {
    // With hi below lo this gives a value between them; Processing returns lo whenever lo >= hi.
    return lo + rnd.nextFloat() * (hi - lo);
  }

  public static int constrain(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
  public static float constrain(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
  public static int round(float v) { return Math.round(v); }
  public static int ceil(float v) { return (int) Math.ceil(v); }
  public static int min(int a, int b) { return Math.min(a, b); }
  public static int max(int a, int b) { return Math.max(a, b); }
  public static int abs(int v) { return Math.abs(v); }
  public static float pow(float a, float b) { return (float) Math.pow(a, b); }
  public static float sin(float a) { return (float) Math.sin(a); }
  public static float cos(float a) { return (float) Math.cos(a); }
  public static float radians(float deg) { return deg * PI / 180; }
  public static float dist(float x1, float y1, float x2, float y2) { return (float) Math.hypot(x2 - x1, y2 - y1); }

  /** v moved from the range a..b to c..d (not clamped). */
  public static float map(float v, float a, float b, float c, float d) {
    return c + (d - c) * (v - a) / (b - a);
  }

  public static int year() { return Calendar.getInstance().get(Calendar.YEAR); }
  public static int month() { return Calendar.getInstance().get(Calendar.MONTH) + 1; }
  public static int day() { return Calendar.getInstance().get(Calendar.DAY_OF_MONTH); }
  public static int hour() { return Calendar.getInstance().get(Calendar.HOUR_OF_DAY); }
  public static int minute() { return Calendar.getInstance().get(Calendar.MINUTE); }
  public static int second() { return Calendar.getInstance().get(Calendar.SECOND); }
}
