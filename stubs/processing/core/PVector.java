// Stand-in for the Processing-for-Android core, written for this app (com.dravotor.ica): only what it uses.
package processing.core;

/** A 2D point; the face detector stand-in reports each face's location with one. */
public class PVector {
  /**
   * No z, unlike Processing.
   */
  public float x, y;

  public PVector(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
