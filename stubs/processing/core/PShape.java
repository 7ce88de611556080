// Stand-in for the Processing-for-Android core, written for this app (com.dravotor.ica): only what it uses.
package processing.core;

import android.graphics.Color;
import android.graphics.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The outline of an SVG as one Path: every {@code <path d>} (commands M L H V C Q Z, absolute or
 * relative); no transforms. Its size is the viewBox (whose origin moves to 0,0), else the
 * svg's width/height, else the outline's extent. The first fill found (attribute or style, on any of
 * these or on svg or g) colours it, black by default, "none" for none.
 */
public class PShape {
  private static final Pattern NUM = Pattern.compile("[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");
  private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|" + NUM.pattern());
  final Path path = new Path();
  float w, h;
  int fill = 0xFF000000;
  boolean styled = true;
  private boolean filled;

  @SuppressWarnings("deprecation") // computeBounds(RectF) only exists from API 35
  PShape(String svg) {
    float[] size = {};
    Matcher m = Pattern.compile("<(\\w+)([^>]*)>").matcher(svg);
    while (m.find()) {
      String tag = m.group(1), a = m.group(2);
      switch (tag) {
        case "svg":
          float[] vb = nums(attr(a, "viewBox"));
          size = vb.length == 4 ? vb : new float[] {0, 0, first(attr(a, "width")), first(attr(a, "height"))};
          break;
        case "path":
          pathData(attr(a, "d"));
          break;
        case "g":
          break;
        default:
          continue;
      }
      readFill(a);
    }
    android.graphics.RectF b = new android.graphics.RectF();
    path.computeBounds(b, true);
    if (size.length == 4) path.offset(-size[0], -size[1]);
    w = size.length == 4 && size[2] > 0 ? size[2] : b.right > 0 ? b.right : 1;
    h = size.length == 4 && size[3] > 0 ? size[3] : b.bottom > 0 ? b.bottom : 1;
  }

  /** Drawn afterwards in the sketch's current fill and stroke instead of the svg's fill. */
  public void disableStyle() {
    styled = false;
  }

  private void readFill(String a) {
    String f = attr(a, "fill");
    Matcher st = Pattern.compile("fill\\s*:\\s*([^;]+)").matcher(String.valueOf(attr(a, "style")));
    if (st.find()) f = st.group(1).trim();
    if (f == null || filled) return;
    filled = true;
    try {
      fill = f.equals("none") ? 0 : Color.parseColor(f);
    } catch (IllegalArgumentException e) {
      fill = 0xFF000000;
    }
  }

  private void pathData(String d) {
    if (d == null) return;
    List<String> t = new ArrayList<>();
    Matcher m = TOKEN.matcher(d);
    while (m.find()) t.add(m.group());
    float x = 0, y = 0, sx = 0, sy = 0;
    char cmd = 'M';
    for (int i = 0; i < t.size(); ) {
      String tok = t.get(i);
      if (Character.isLetter(tok.charAt(0))) {
        cmd = tok.charAt(0);
        i++;
        if (cmd == 'Z' || cmd == 'z') {
          path.close();
          x = sx;
          y = sy;
          continue;
        }
      }
      boolean rel = Character.isLowerCase(cmd);
      float ox = rel ? x : 0, oy = rel ? y : 0;
      switch (Character.toUpperCase(cmd)) {
        case 'M':
          x = ox + f(t, i++);
          y = oy + f(t, i++);
          path.moveTo(x, y);
          sx = x;
          sy = y;
          cmd = rel ? 'l' : 'L';
          break;
        case 'L':
          x = ox + f(t, i++);
          y = oy + f(t, i++);
          path.lineTo(x, y);
          break;
        case 'H':
          x = ox + f(t, i++);
          path.lineTo(x, y);
          break;
        case 'V':
          y = oy + f(t, i++);
          path.lineTo(x, y);
          break;
        case 'C':
          float x1 = ox + f(t, i++), y1 = oy + f(t, i++), x2 = ox + f(t, i++), y2 = oy + f(t, i++);
          x = ox + f(t, i++);
          y = oy + f(t, i++);
          path.cubicTo(x1, y1, x2, y2, x, y);
          break;
        case 'Q':
          float qx = ox + f(t, i++), qy = oy + f(t, i++);
          x = ox + f(t, i++);
          y = oy + f(t, i++);
          path.quadTo(qx, qy, x, y);
          break;
        // S, T and A commands throw here, unlike Processing, whose SVG loader draws them.
        default:
          throw new IllegalArgumentException("svg path command " + cmd + " is not supported");
      }
    }
  }

  private static float f(List<String> t, int i) {
    return Float.parseFloat(t.get(i));
  }

  private static String attr(String a, String name) {
    Matcher m = Pattern.compile("(?<![\\w-])" + name + "\\s*=\\s*[\"']([^\"']*)").matcher(a);
    return m.find() ? m.group(1) : null;
  }

  private static float[] nums(String s) {
    List<Float> out = new ArrayList<>();
    if (s != null) for (Matcher m = NUM.matcher(s); m.find(); ) out.add(Float.parseFloat(m.group()));
    float[] r = new float[out.size()];
    for (int i = 0; i < r.length; i++) r[i] = out.get(i);
    return r;
  }

  private static float first(String s) {
    float[] n = nums(s);
    return n.length > 0 ? n[0] : 0;
  }
}
