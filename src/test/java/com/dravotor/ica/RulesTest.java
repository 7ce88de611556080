package com.dravotor.ica;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.IntBinaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import processing.core.PGraphics;
import processing.core.PImage;

/** The pixel, decoding, date and region rules that the editing and unlock jobs rest on, called on a started ICA. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RulesTest {
    /**
     * GREEN is the mask colour the masked copies fill; GREY marks pixels they must leave alone.
     */
    private static final int GREEN = 0xFF00FF00, GREY = 0xFF808080;

    /** A w x h surface holding the given pixels (row order), the rest transparent. */
    private static PGraphics img(ICA a, int w, int h, int... px) {
        PGraphics g = a.createGraphics(w, h, ICA.JAVA2D);
        g.loadPixels();
        // Pixels past px.length keep what createGraphics gave them.
        System.arraycopy(px, 0, g.pixels, 0, px.length);
        g.updatePixels();
        return g;
    }

    /** Asserts every pixel of the w-wide image against want(x, y). */
    private static void check(PImage im, IntBinaryOperator want) {
        im.loadPixels();
        for (int i = 0; i < im.pixels.length; i++) {
            int x = i % im.width, y = i / im.width;
            // Hex strings with the coordinates make a failing pixel readable.
            assertEquals("(" + x + "," + y + ")", Integer.toHexString(want.applyAsInt(x, y)), Integer.toHexString(im.pixels[i]));
        }
    }

    private static boolean in(int x, int y, int x0, int y0, int w, int h) {
        return x >= x0 && x < x0 + w && y >= y0 && y < y0 + h;
    }

    /** An 8x8 grey canvas whose 4x4 region at (2,2) is green except (3,3); (7,7) is green outside the region. */
    private static PGraphics marked(ICA a) {
        int[] px = new int[64];
        for (int i = 0; i < 64; i++) {
            // && binds before ||: index 27 is (3,3), the hole in the region, and 63 is (7,7), the
            // stray green outside it.
            px[i] = in(i % 8, i / 8, 2, 2, 4, 4) && i != 27 || i == 63 ? GREEN : GREY;
        }
        // Also made the canvas, because the masked calls write into a.canvas.
        return a.canvas = img(a, 8, 8, px);
    }

    private static int orig(int x, int y) {
        return in(x, y, 2, 2, 4, 4) && !(x == 3 && y == 3) || x == 7 && y == 7 ? GREEN : GREY;
    }

    @Test // stackBlur: flat stays flat (edges and rows fewer than the radius too); a dot spreads evenly, keeps ~its light, comes out opaque; radius 0 changes nothing
    public void stackBlur() {
        ICA a = Sim.start(null).app;
        PImage flat = a.createImage(30, 4, ICA.ARGB);
        Arrays.fill(flat.pixels, 0xFF336699);
        a.stackBlur(flat, 6);
        check(flat, (x, y) -> 0xFF336699);
        PImage dot = a.createImage(11, 11, ICA.ARGB);
        // Index 60 is (5,5), the centre of the 11x11 image.
        dot.pixels[60] = 0xFFFFFFFF;
        int[] before = dot.pixels.clone();
        a.stackBlur(dot, 0);
        assertArrayEquals(before, dot.pixels);
        a.stackBlur(dot, 2);
        int sum = 0;
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                int v = dot.pixels[y * 11 + x];
                assertEquals(0xFF, v >>> 24);
                // Red equals blue: a white dot blurs to greys only.
                assertEquals(v & 255, v >> 16 & 255);
                // This and the next two lines ask for left-right, top-bottom and diagonal symmetry
                // around the centre.
                assertEquals(v, dot.pixels[y * 11 + 10 - x]);
                assertEquals(v, dot.pixels[(10 - y) * 11 + x]);
                assertEquals(v, dot.pixels[x * 11 + y]);
                // Radius 2 reaches only the 5x5 square around the centre; every other pixel stays
                // black.
                assertEquals(Math.abs(x - 5) <= 2 && Math.abs(y - 5) <= 2, (v & 255) > 0);
                assertTrue((v & 255) <= (dot.pixels[60] & 255));
                sum += v & 255;
            }
        }
        // The blue channel of a single 255 dot should sum back to about 255; rounding may lose a
        // little, never add.
        assertTrue("sum " + sum, sum > 230 && sum <= 255);
    }

    @Test // blendMasked and fillMaskScaled fill only the green pixels of their region with the scaled source; resampleBilinear and drawImageMask act where the source is not transparent
    public void maskedFills() {
        ICA a = Sim.start(null).app;
        int p = 0xFF102030, q = 0xFF405060, r = 0xFF708090, t = 0xFFA0B0C0;
        a.fillMaskScaled(img(a, 2, 2, p, q, r, t), marked(a), 2, 2, 4, 4);
        // The 2x2 source stretched over the 4x4 region at (2,2) gives each source pixel a 2x2
        // block; grey (3,3) and the outside (7,7) keep their colour.
        check(a.canvas, (x, y) -> orig(x, y) == GREEN && in(x, y, 2, 2, 4, 4) ? (y < 4 ? x < 4 ? p : q : x < 4 ? r : t) : orig(x, y));
        a.blendMasked(img(a, 2, 2, q, q, q, q), 2, 2, marked(a), 2, 2, 4, 4);
        check(a.canvas, (x, y) -> orig(x, y) == GREEN && in(x, y, 2, 2, 4, 4) ? q : orig(x, y));
        a.resampleBilinear(img(a, 2, 2, r, r, r, r), 2, 2, marked(a), 2, 2, 4, 4);
        // Unlike the green-mask fills, the whole region is painted, the grey (3,3) too, since an
        // opaque source decides.
        check(a.canvas, (x, y) -> in(x, y, 2, 2, 4, 4) ? r : orig(x, y));
        a.resampleBilinear(img(a, 2, 2, 0, 0, 0, 0), 2, 2, marked(a), 2, 2, 4, 4);
        // A fully transparent source leaves the canvas as it was.
        check(a.canvas, RulesTest::orig);
        a.resampleBilinear(img(a, 2, 2, 0x80FF0000, 0x80FF0000, 0x80FF0000, 0x80FF0000), 2, 2, marked(a), 2, 2, 4, 4);
        // Alpha 0x80 red over green gives about 128 red and 127 green, opaque, within 4.
        int half = a.canvas.pixels[2 * 8 + 2]; // half red over green
        assertTrue(Integer.toHexString(half), half >>> 24 == 255 && Math.abs((half >> 16 & 255) - 128) < 4 && Math.abs((half >> 8 & 255) - 127) < 4);
        // mask columns 0-1 opaque, 2-3 transparent: interpolated alpha > 0 paints region columns 0-2
        int w = 0xFFFFFFFF;
        a.drawImageMask(img(a, 4, 4, w, w, 0, 0, w, w, 0, 0, w, w, 0, 0, w, w, 0, 0), 4, 4, marked(a), 2, 2, 4, 4, t);
        // Columns 0-2 of the region are canvas columns 2-4, so a 3-wide band takes colour t.
        check(a.canvas, (x, y) -> in(x, y, 2, 2, 3, 4) ? t : orig(x, y));
    }

    @Test // the turn copies give each green pixel the source pixel their comments name, as the canvas shows it after the app's own turns
    public void maskCopiesFollowTurns() {
        Sim s = Sim.start(null);
        ICA a = s.app;
        int[] src = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006}; // 3 wide, 2 high
        IntBinaryOperator[] want = {
            (x, y) -> src[y * 3 + x], // same orientation
            (x, y) -> src[(1 - x) * 3 + y], // (0,0) reads the first pixel of the last source row
            (x, y) -> src[5 - (y * 3 + x)], // dest index 0 takes source index lastIdx
            (x, y) -> src[x * 3 + 2 - y]}; // (0,0) reads the last pixel of the first source row
        a.canvas = img(a, 3, 2, src);
        a.cachePath = "cache";
        for (int turn = 0; turn < 4; turn++) {
            if (turn > 0) {
                a.touchCount = 2;
                // touchCount is set to 2 as during a two-finger turn.
                a.onRotate(0, 0, 0.8f); // a quarter turn to the right
            }
            assertEquals(turn, a.quarterTurns);
            // Each turn swaps the sides: 3x2, then 2x3; 5 - w gives the other side.
            int w = turn % 2 == 0 ? 3 : 2, h = 5 - w;
            int[] marks = new int[6];
            Arrays.fill(marks, GREEN);
            // Index 1 is (1,0) in both shapes; it stays grey and must not be written.
            marks[1] = GREY;
            PGraphics d = img(a, w, h, marks);
            if (turn == 0) a.copyMask(img(a, 3, 2, src), 0, 0, d, 0, 0, w, h);
            if (turn == 1) a.copyMaskTransposed(img(a, 3, 2, src), 0, 0, d, 0, 0, w, h);
            if (turn == 2) a.copyGreenMask(img(a, 3, 2, src), 0, 0, d, 0, 0, w, h);
            if (turn == 3) a.copyMaskRotated(img(a, 3, 2, src), 0, 0, d, 0, 0, w, h);
            IntBinaryOperator f = want[turn];
            check(d, (x, y) -> x == 1 && y == 0 ? GREY : f.applyAsInt(x, y));
            // The canvas itself, after the app's turns, must show the same mapping as the copy.
            check(a.canvas, f);
        }
        PGraphics d = img(a, 3, 2, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN);
        // With the region at x 1, destination column 0 lies outside it and stays green.
        a.copyGreenMask(img(a, 3, 2, src), 0, 0, d, 1, 0, 2, 2); // the region starts at the destination offset
        check(d, (x, y) -> x == 0 ? GREEN : src[5 - (y * 3 + x)]);
        s.settle();
    }

    @Test // the decode sample size is 1 for a picture under the memory limit and 2 for 4000x3000 (over any limit, under it at half size)
    public void decodeSampleSize() throws Exception {
        ICA a = Sim.start(null).app;
        // Reached by reflection because the method is private.
        Method decode = ICA.class.getDeclaredMethod("decodeBitmapByArea", Uri.class, int.class, int.class);
        decode.setAccessible(true);
        // Each case is {width, height, expected sample size}.
        int[][] cases = {{1600, 1200, 1}, {4000, 3000, 2}};
        for (int[] c : cases) {
            Bitmap b = Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFF336699);
            File f = new File(Environment.getExternalStorageDirectory(), c[0] + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Bitmap got = (Bitmap) decode.invoke(a, Uri.fromFile(f), 720, 1280);
            assertEquals(c[2], a.sampleSize);
            // The decoded size is the file size over the sample: 4000 / 2 = 2000 wide.
            assertEquals(c[0] / c[2], got.getWidth());
            assertEquals(c[1] / c[2], got.getHeight());
        }
    }

    @Test // unlock dates: the first run sets them six months back and Rated -1, once only; status 1 is a month ahead (flag 1); a past or missing date is expired (-1)
    public void unlockDates() {
        ICA a = Sim.start(null).app;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        String[] keys = {"DateColor", "DatePoly", "DateStar"};
        for (String k : keys) {
            // Six months back, within 5 s.
            assertEquals(k, ahead(-6), p.getLong(k, 0), 5000);
        }
        assertEquals(-1, p.getInt("Rated", 0));
        for (int sel = 0; sel < 3; sel++) {
            // sel 0, 1, 2 go with DateColor, DatePoly, DateStar and the flags colorStatus,
            // blurState, freeFlagC.
            a.updateUnlockDate(sel, 1);
            assertEquals(1, flag(a, sel));
            assertEquals(keys[sel], ahead(1), p.getLong(keys[sel], 0), 5000);
        }
        p.edit().putInt("Rated", 1).commit();
        // With Rated 1, a call for sel -1 leaves every date a month ahead and Rated unchanged.
        a.updateUnlockDate(-1, 0);
        for (String k : keys) {
            assertEquals(k, ahead(1), p.getLong(k, 0), 5000);
        }
        assertEquals(1, p.getInt("Rated", 0));
        for (int sel = 0; sel < 3; sel++) {
            p.edit().putLong(keys[sel], System.currentTimeMillis() - 1000).commit();
            a.updateUnlockDate(sel, 0);
            assertEquals(-1, flag(a, sel));
            // The flag is set back to 1 first, so that the missing date must visibly turn it to
            // -1.
            a.updateUnlockDate(sel, 1);
            p.edit().remove(keys[sel]).commit();
            a.updateUnlockDate(sel, 0);
            assertEquals(-1, flag(a, sel));
        }
    }

    private static long ahead(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    private static int flag(ICA a, int sel) {
        return sel == 0 ? a.colorStatus : sel == 1 ? a.blurState : a.freeFlagC;
    }

    @Test // applyCensor clamps a selection past the canvas corner inside it and enlarges a tiny one to minCropSize/zoom; nothing else changes
    public void censorRegionClamp() {
        Uri uri = Uri.fromFile(Sim.image("c.png", 300, 200));
        ICA a = Sim.start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).settle().app;
        // n is the least side in canvas pixels, e.g. minCropSize 100 at zoom 2 gives 50.
        int n = Math.round(a.minCropSize / a.zoom), w = 300, h = 200;
        a.canvas.loadPixels();
        int[] before = a.canvas.pixels.clone();
        // The screen point of canvas (w - 20, h - 20): the canvas is centred at pan and scaled by
        // zoom; the 400x400 selection runs past the corner.
        int sx = Math.round(a.panX + (w - 20 - w / 2) * a.zoom), sy = Math.round(a.panY + (h - 20 - h / 2) * a.zoom);
        a.mode = 0; // blur past the corner
        a.applyCensor(sx, sy, 400, 400);
        // Only the n x n corner may change; its blurred values are not predicted, so it is
        // compared with itself.
        check(a.canvas, (x, y) -> in(x, y, w - n, h - n, n, n) ? a.canvas.pixels[y * w + x] : before[y * w + x]);
        a.mode = 3;
        a.fillColor = 0xFF000000;
        a.applyCensor(sx, sy, 400, 400);
        // A 1x1 selection at canvas (50, 40) grows to n x n.
        a.applyCensor(Math.round(a.panX + (50 - w / 2) * a.zoom), Math.round(a.panY + (40 - h / 2) * a.zoom), 1, 1);
        check(a.canvas, (x, y) -> in(x, y, w - n, h - n, n, n) || in(x, y, 50, 40, n, n) ? 0xFF000000 : before[y * w + x]);
    }
}
