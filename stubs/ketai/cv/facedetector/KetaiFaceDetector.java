// Stand-in for the Ketai library's KetaiFaceDetector: runs android.media.FaceDetector on an RGB_565 copy of a PImage.
package ketai.cv.facedetector;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import processing.core.PImage;
import processing.core.PVector;

public class KetaiFaceDetector {
  private KetaiFaceDetector() {}

  /** Up to max faces; the platform detector needs an even width, so an odd image loses its last column. */
  public static KetaiSimpleFace[] findFaces(PImage img, int max) {
    img.loadPixels();
    int w = img.width & ~1, h = img.height;
    if (max <= 0 || w <= 0 || h <= 0 || img.pixels == null) return new KetaiSimpleFace[0];
    Bitmap bmp = Bitmap.createBitmap(img.pixels, 0, img.width, w, h, Bitmap.Config.RGB_565);
    FaceDetector.Face[] found = new FaceDetector.Face[max];
    int n = new FaceDetector(w, h, max).findFaces(bmp, found);
    bmp.recycle();
    java.util.List<KetaiSimpleFace> faces = new java.util.ArrayList<>();
    PointF mid = new PointF();
    for (int i = 0; i < n && i < max; i++) {
      if (found[i] == null) continue;
      found[i].getMidPoint(mid);
      faces.add(new KetaiSimpleFace(new PVector(mid.x, mid.y), found[i].eyesDistance()));
    }
    return faces.toArray(new KetaiSimpleFace[0]);
  }
}
