// Stand-in for the Processing-for-Android core, written for this app (com.dravotor.ica): only what it uses.
package processing.core;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * An image of ARGB pixels. A plain PImage keeps {@link #pixels} as its truth once they exist and is
 * drawn through a Bitmap built from them (cached until updatePixels() or PApplet.removeCache()); a
 * loaded image keeps its decoded Bitmap until loadPixels() is first called. A PGraphics draws into
 * its Bitmap instead.
 */
public class PImage {
  public int width, height;
  public int[] pixels;
  Bitmap bitmap;

  PImage(int w, int h) {
    width = w;
    height = h;
    pixels = new int[w * h];
  }

  PImage(Bitmap b) {
    bitmap = b;
    width = b.getWidth();
    height = b.getHeight();
  }

  /** Makes pixels hold the image (read from the decoded bitmap the first time). */
  public void loadPixels() {
    if (pixels == null) {
      pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }
  }

  /** Takes changed pixels: the bitmap is rebuilt from them when next drawn. */
  public void updatePixels() {
    if (pixels != null) bitmap = null;
  }

  Bitmap bitmap() {
    if (bitmap == null) bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    return bitmap;
  }

  /** Writes a JPEG (.jpg/.jpeg, quality 100) or else a PNG, making missing parent folders. */
  public boolean save(String path) {
    String p = path.toLowerCase(Locale.ROOT);
    boolean jpeg = p.endsWith(".jpg") || p.endsWith(".jpeg");
    File dir = new File(path).getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    try (OutputStream out = new FileOutputStream(path)) {
      return bitmap().compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      return false;
    }
  }
}
