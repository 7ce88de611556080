// Stand-in for the Processing-for-Android core, written for this app (com.dravotor.ica): only what it uses.
package processing.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import java.util.ArrayDeque;

/**
 * A drawing surface: an ARGB_8888 Bitmap drawn through android.graphics.Canvas. Colours are ARGB
 * ints; an int 0..255 without an alpha byte given as a colour is a grey level, as is any float.
 * Defaults: white fill, black stroke of weight 1, ROUND caps, MITER joins, CORNER rect/image/shape
 * modes, ellipses and arcs centred on x,y, text size 12 on the baseline, anti-aliased.
 * Methods the app only reaches through PApplet are package-private.
 */
public class PGraphics extends PImage {
  private final Canvas cv;
  private final Paint fp = new Paint(), sp = new Paint(), ip = new Paint();
  private final ArrayDeque<Style> styles = new ArrayDeque<>();
  private Style s = new Style();
  private boolean smooth = true, drawn;
  private Path poly;
  private int vertices;

  private static final class Style implements Cloneable {
    int fill = 0xFFFFFFFF, stroke = 0xFF000000, tint, cap = PApplet.ROUND, join = PApplet.MITER;
    int rectMode, imageMode, shapeMode, alignX = PApplet.LEFT, alignY;
    boolean doFill = true, doStroke = true, tinted;
    float weight = 1, textSize = 12;

    Style copy() {
      try {
        return (Style) clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }

  PGraphics(int w, int h) {
    super(Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888));
    cv = new Canvas(bitmap);
    fp.setStyle(Paint.Style.FILL);
    sp.setStyle(Paint.Style.STROKE);
  }

  /** Starts drawing with the identity transform. */
  public void beginDraw() {
    cv.restoreToCount(1);
    cv.setMatrix(null);
  }

  public void endDraw() {
    cv.restoreToCount(1);
  }

  /** Reads the bitmap into pixels, unless nothing was drawn since the last load or update. */
  @Override
  public void loadPixels() {
    if (pixels == null || drawn) {
      if (pixels == null) pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      drawn = false;
    }
  }

  @Override
  public void updatePixels() {
    if (pixels != null) bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /** Turns off anti-aliasing and bitmap filtering, so shapes give exact colours. */
  public void noSmooth() {
    smooth = false;
  }

  // ---- colours

  static int clamp(float v) {
    return v < 0 ? 0 : v > 255 ? 255 : (int) v;
  }

  static int gray(float v, float a) {
    int c = clamp(v);
    return clamp(a) << 24 | c << 16 | c << 8 | c;
  }

  static int argb(int c) {
    return (c & 0xFF000000) == 0 && c <= 255 ? gray(c, 255) : c;
  }

  static int rgb(float r, float g, float b) {
    return 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
  }

  private static int alpha(int c, float a) {
    return argb(c) & 0xFFFFFF | clamp(a) << 24;
  }

  public void background(int c) {
    c().drawColor(argb(c), PorterDuff.Mode.SRC);
  }

  public void background(float r, float g, float b) {
    background(rgb(r, g, b));
  }

  public void fill(int c) {
    setFill(argb(c));
  }

  public void fill(int c, float a) {
    setFill(alpha(c, a));
  }

  public void fill(float v) {
    setFill(gray(v, 255));
  }

  void fill(float v, float a) {
    setFill(gray(v, a));
  }

  public void fill(float r, float g, float b) {
    setFill(rgb(r, g, b));
  }

  private void setFill(int c) {
    s.fill = c;
    s.doFill = true;
  }

  public void noFill() {
    s.doFill = false;
  }

  public void stroke(int c) {
    setStroke(argb(c));
  }

  public void stroke(int c, float a) {
    setStroke(alpha(c, a));
  }

  void stroke(float v, float a) {
    setStroke(gray(v, a));
  }

  private void setStroke(int c) {
    s.stroke = c;
    s.doStroke = true;
  }

  public void noStroke() {
    s.doStroke = false;
  }

  public void strokeWeight(float w) {
    s.weight = w;
  }

  /** SQUARE gives butt ends, PROJECT square ends, ROUND round ends. */
  public void strokeCap(int cap) {
    s.cap = cap;
  }

  /** MITER or ROUND. */
  public void strokeJoin(int join) {
    s.join = join;
  }

  /** Images drawn afterwards are multiplied by the colour, alpha included. */
  void tint(int c) {
    setTint(argb(c));
  }

  void tint(int c, float a) {
    setTint(alpha(c, a));
  }

  private void setTint(int c) {
    s.tint = c;
    s.tinted = true;
  }

  void noTint() {
    s.tinted = false;
  }

  // ---- modes, style and transform

  public void rectMode(int m) {
    s.rectMode = m;
  }

  public void imageMode(int m) {
    s.imageMode = m;
  }

  void shapeMode(int m) {
    s.shapeMode = m;
  }

  void textAlign(int x, int y) {
    s.alignX = x;
    s.alignY = y;
  }

  void textSize(float size) {
    s.textSize = size;
  }

  void pushStyle() {
    styles.push(s);
    s = s.copy();
  }

  void popStyle() {
    s = styles.pop();
  }

  public void pushMatrix() {
    cv.save();
  }

  public void popMatrix() {
    cv.restore();
  }

  public void translate(float x, float y) {
    cv.translate(x, y);
  }

  /** Radians, clockwise on screen. */
  public void rotate(float a) {
    cv.rotate((float) Math.toDegrees(a));
  }

  public void scale(float f) {
    cv.scale(f, f);
  }

  void scale(float x, float y) {
    cv.scale(x, y);
  }

  // ---- drawing

  private Canvas c() {
    drawn = true;
    return cv;
  }

  private Paint fillPaint() {
    fp.setColor(s.fill);
    fp.setAntiAlias(smooth);
    return fp;
  }

  private Paint strokePaint() {
    sp.setColor(s.stroke);
    sp.setStrokeWidth(s.weight);
    sp.setStrokeCap(s.cap == PApplet.SQUARE ? Paint.Cap.BUTT
        : s.cap == PApplet.PROJECT ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
    sp.setStrokeJoin(s.join == PApplet.ROUND ? Paint.Join.ROUND : Paint.Join.MITER);
    sp.setAntiAlias(smooth);
    return sp;
  }

  /** Fills (an open outline is filled as if closed) and strokes the outline. */
  private void draw(Path p) {
    if (s.doFill) c().drawPath(p, fillPaint());
    if (s.doStroke) c().drawPath(p, strokePaint());
  }

  private static RectF box(float x, float y, float w, float h) {
    RectF r = new RectF(x, y, x + w, y + h);
    r.sort();
    return r;
  }

  public void rect(float x, float y, float w, float h) {
    rect(x, y, w, h, 0);
  }

  /** A rectangle with corner radius r, placed by rectMode (CORNER or CENTER). */
  public void rect(float x, float y, float w, float h, float r) {
    // CORNERS and RADIUS are drawn as CORNER here; Processing's rectMode honours both.
    RectF b = s.rectMode == PApplet.CENTER ? box(x - w / 2, y - h / 2, w, h) : box(x, y, w, h);
    Path p = new Path();
    if (r > 0) p.addRoundRect(b, r, r, Path.Direction.CW);
    else p.addRect(b, Path.Direction.CW);
    draw(p);
  }

  /** Centred on x,y; w and h are the diameters. */
  public void ellipse(float x, float y, float w, float h) {
    Path p = new Path();
    // There is no ellipseMode, so ellipses are always centred here. Processing also offers CORNER,
    // CORNERS and RADIUS.
    p.addOval(box(x - w / 2, y - h / 2, w, h), Path.Direction.CW);
    draw(p);
  }

  /** Part of the ellipse at x,y from angle start to stop (radians, clockwise from +x): a filled pie slice and an open stroked arc. */
  public void arc(float x, float y, float w, float h, float start, float stop) {
    RectF b = box(x - w / 2, y - h / 2, w, h);
    float a = (float) Math.toDegrees(start), sweep = (float) Math.toDegrees(stop - start);
    if (s.doFill) c().drawArc(b, a, sweep, true, fillPaint());
    if (s.doStroke) c().drawArc(b, a, sweep, false, strokePaint());
  }

  public void line(float x1, float y1, float x2, float y2) {
    if (s.doStroke) c().drawLine(x1, y1, x2, y2, strokePaint());
  }

  public void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
    beginShape();
    vertex(x1, y1);
    vertex(x2, y2);
    vertex(x3, y3);
    endShape(PApplet.CLOSE);
  }

  public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    beginShape();
    vertex(x1, y1);
    vertex(x2, y2);
    vertex(x3, y3);
    vertex(x4, y4);
    endShape(PApplet.CLOSE);
  }

  public void beginShape() {
    poly = new Path();
    vertices = 0;
  }

  public void vertex(float x, float y) {
    if (vertices++ == 0) poly.moveTo(x, y);
    else poly.lineTo(x, y);
  }

  /** Fills the polygon; its outline stays open. */
  public void endShape() {
    if (vertices > 0) draw(poly);
    poly = null;
  }

  /** With CLOSE the outline also returns to the first vertex. */
  public void endShape(int mode) {
    if (mode == PApplet.CLOSE && vertices > 0) poly.close();
    endShape();
  }

  public void image(PImage img, float x, float y) {
    if (img != null) image(img, x, y, img.width, img.height);
  }

  /** Draws img scaled into w x h, placed by imageMode (CORNER or CENTER), multiplied by the tint. */
  public void image(PImage img, float x, float y, float w, float h) {
    if (img == null) return;
    // imageMode CORNERS is drawn as CORNER here, unlike Processing, which reads x,y,w,h as two
    // corners.
    RectF b = s.imageMode == PApplet.CENTER ? box(x - w / 2, y - h / 2, w, h) : box(x, y, w, h);
    ip.setFilterBitmap(smooth);
    ip.setAntiAlias(smooth);
    ColorMatrixColorFilter f = null;
    if (s.tinted) {
      int t = s.tint;
      float[] m = new float[20];
      m[0] = (t >> 16 & 255) / 255f;
      m[6] = (t >> 8 & 255) / 255f;
      m[12] = (t & 255) / 255f;
      m[18] = (t >>> 24) / 255f;
      f = new ColorMatrixColorFilter(m);
    }
    ip.setColorFilter(f);
    c().drawBitmap(img.bitmap(), null, b, ip);
  }

  /** Draws the outline scaled into w x h, placed by shapeMode; in the svg's fill unless disableStyle() was called. */
  public void shape(PShape sh, float x, float y, float w, float h) {
    if (s.shapeMode == PApplet.CENTER) {
      x -= w / 2;
      y -= h / 2;
    }
    Matrix m = new Matrix();
    m.setScale(w / sh.w, h / sh.h);
    m.postTranslate(x, y);
    Path p = new Path();
    sh.path.transform(m, p);
    if (!sh.styled) {
      draw(p);
    } else if (sh.fill != 0) {
      Paint f = fillPaint();
      f.setColor(sh.fill);
      c().drawPath(p, f);
    }
  }

  /** In the fill colour; textAlign's vertical CENTER centres the text's height on y, else y is the baseline. */
  void text(String str, float x, float y) {
    Paint p = fillPaint();
    p.setTextSize(s.textSize);
    p.setTextAlign(s.alignX == PApplet.CENTER ? Paint.Align.CENTER
        : s.alignX == PApplet.RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
    // TOP and BOTTOM fall back to the baseline here; Processing puts the text's top or bottom at
    // y.
    if (s.alignY == PApplet.CENTER) y += (-p.ascent() - p.descent()) / 2;
    c().drawText(str, x, y, p);
  }
}
