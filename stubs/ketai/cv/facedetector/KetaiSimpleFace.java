// Stand-in for the Ketai library's KetaiSimpleFace: one detected face (eyes' midpoint and eye distance, in image pixels).
package ketai.cv.facedetector;

import processing.core.PVector;

public class KetaiSimpleFace {
  public PVector location;
  public float distance;

  public KetaiSimpleFace(PVector location, float distance) {
    this.location = location;
    this.distance = distance;
  }
}
