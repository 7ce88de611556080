/*
 * Robolectric tests that drive ICA through the Sim helper on a 360×640 dp xhdpi screen, which the
 * pixel coordinates treat as 720×1280, and check the editing side of the app. Each test starts its
 * own Sim and feeds taps, drags and frame steps at screen coordinates. It then asserts on ICA's
 * public fields, on pixels of the working canvas, or on the rendered screen. The helpers px and
 * near read and compare colours, and loaded gives the shared starting state of a picked and
 * settled photo. Bitmaps made by Sim.image are two-coloured, left half then right half, red and
 * blue unless other colours are given.
 */
package com.dravotor.ica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import processing.core.PImage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditJobsTest {
    /**
     * TEAL is what the top bar is drawn with and also the colour picked from the colour panel in
     * the effects test; DOWN and UP shorten the raw actions passed to Sim.touch.
     */
    private static final int TEAL = 0xFF00796B, DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;

    /**
     * Runs 12 frames so the start-up drawing is done, taps (600, 170), hands f to the open picker
     * and settles, so the callers see the loaded photo with its fitted zoom and full selection.
     */
    private static Sim loaded(File f) {
        Sim s = Sim.start(null).frames(12);
        s.tap(600, 170);
        return s.pick(f).settle();
    }

    /**
     * loadPixels must come first so pixels reflects the image's current content; the index is
     * row-major, so (100, 150) on a 400-wide canvas reads element 150 × 400 + 100 = 60100.
     */
    private static int px(PImage img, int x, int y) {
        img.loadPixels();
        return img.pixels[y * img.width + x];
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; for example
     * 0xFFF00000 against Color.RED differs by 15 in red only, so it passes with tol 40.
     */
    private static boolean near(int a, int b, int tol) {
        for (int sh = 0; sh < 24; sh += 8) {
            if (Math.abs((a >> sh & 255) - (b >> sh & 255)) > tol) return false;
        }
        return true;
    }

    // Bars and icons drawn at start; first run asks for storage, a later run opens the picker.
    @Test
    public void startDrawsBarsAsksPermissionThenPicks() {
        // Only three frames run, so the asserts see the first drawn state: teal top bar, dark
        // bottom bar and a white icon near the top right.
        Sim s = Sim.start(null, false).frames(3);
        assertEquals(TEAL, s.screen(360, 8));
        assertEquals(0xFF1B1B1B, s.screen(20, 1275));
        assertTrue(near(s.screen(664, 56), Color.WHITE, 40));
        ShadowActivity.PermissionsRequest req = shadowOf(s.app).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, req.requestedPermissions);
        // RunCount is stored as 1 after the first start; the second start below relies on it being
        // non-zero.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(s.app).getInt("RunCount", 0));
        // Exactly one activity-for-result with request code 1 is queued on the first run; the null
        // on the next line proves there is no second.
        assertEquals(1, shadowOf(s.app).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(s.app).getNextStartedActivityForResult());
        s.controller.pause().stop().destroy();
        // With RunCount already 1, this start goes straight to ACTION_PICK with the same request
        // code 1 that the picker result is matched on.
        Sim s2 = Sim.start(null);
        ShadowActivity.IntentForResult pick = shadowOf(s2.app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
    }

    // A picked photo fills the canvas, is fitted between the bars, selected whole and cached.
    @Test
    public void pickedPhotoIsLoadedFittedSelectedAndCached() {
        Sim s = loaded(Sim.image("p.png", 400, 300));
        ICA a = s.app;
        assertEquals(400, a.canvas.width);
        assertEquals(300, a.canvas.height);
        assertEquals(Color.RED, px(a.canvas, 100, 150));
        assertEquals(Color.BLUE, px(a.canvas, 300, 150));
        // The fit zoom leaves 46 px at each side: (720 − 92) / 400 = 1.57, so the 400×300 photo is
        // shown 628×471.
        assertEquals((720 - 92) / 400f, a.zoom, 1e-4);
        assertEquals(a.zoom, a.minZoom, 0);
        assertEquals(1, a.cropActive);
        assertEquals(46, a.cropLeft);
        // The selection is centred vertically: (1280 − 471) / 2 = 404.5, hence the tolerance of 1.
        assertEquals(405, a.cropTop, 1);
        assertEquals(628, a.cropWidth);
        assertEquals(471, a.cropHeight);
        assertTrue(a.cropTop > a.unit && a.cropTop + a.cropHeight < 1280 - a.unit);
        s.frames(12);
        // Screen x 50 and 670 fall just inside the picture edges 46 and 674, so they show the red
        // and blue halves.
        assertTrue(near(s.screen(50, 640), Color.RED, 8));
        assertTrue(near(s.screen(670, 640), Color.BLUE, 8));
        // Screen y 400 lies just above the picture top at about 405, so it shows the background
        // grey.
        assertEquals(0xFF2F2F2F, s.screen(360, 400));
        assertTrue(a.cachePath.endsWith("Pictures/Blur Easy/.cache/a.jpg"));
        PImage cache = a.loadImage(a.cachePath);
        assertEquals(400, cache.width);
        // The cache is a JPEG, so its colours are only compared within 24.
        assertTrue(near(px(cache, 100, 150), Color.RED, 24));
    }

    // A shared picture opens at start and through a new intent.
    @Test
    public void sharedPictureOpensAtStartAndOnNewIntent() {
        File f1 = Sim.image("s1.png", 300, 200, Color.GREEN, Color.YELLOW);
        // The shared file arrives as a file URI in EXTRA_STREAM of an ACTION_SEND start intent and
        // replaces the canvas without a picker.
        Sim s = Sim.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f1))).settle();
        assertEquals(300, s.app.canvas.width);
        assertEquals(200, s.app.canvas.height);
        assertEquals(Color.GREEN, px(s.app.canvas, 50, 100));
        assertEquals(Color.YELLOW, px(s.app.canvas, 250, 100));
        File f2 = Sim.image("s2.png", 160, 240, Color.CYAN, Color.MAGENTA);
        // A new intent on the running activity loads the second picture in place of the first, as
        // the 160×240 size shows.
        s.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f2)));
        s.settle();
        assertEquals(160, s.app.canvas.width);
        assertEquals(240, s.app.canvas.height);
        assertEquals(Color.CYAN, px(s.app.canvas, 20, 120));
        assertEquals(Color.MAGENTA, px(s.app.canvas, 140, 120));
    }

    // One-finger pan only when zoomed, pinch zoom bounded at 12x fit, double tap refits.
    @Test
    public void panPinchAndDoubleTapRefit() {
        Sim s = loaded(Sim.image("p.png", 400, 300));
        ICA a = s.app;
        float fit = a.zoom;
        // At fit zoom a one-finger drag leaves the view centred at panX 360, half the 720 px
        // width.
        s.drag(200, 200, 400, 300, 5);
        assertEquals(360, a.panX, 0.01);
        // The two-finger spread widens from 50 to 1400 with no turn; the zoom stops at exactly 12
        // times the fit value.
        s.twoFingers(360, 640, 50, 1400, 0, 10);
        assertEquals(12 * fit, a.zoom, 1e-3);
        s.drag(200, 200, 400, 300, 5);
        // Zoomed in, the same (200, 100) drag now moves the pan from the centre (360, 640) to
        // (560, 740).
        assertEquals(560, a.panX, 0.5);
        assertEquals(740, a.panY, 0.5);
        // Two taps three frames apart, then a third press, form a double tap, which refits zoom
        // and pan.
        s.touch(DOWN, 360, 200).touch(UP, 360, 200).frames(3).touch(DOWN, 360, 200);
        assertEquals(fit, a.zoom, 1e-4);
        assertEquals(fit, a.minZoom, 0);
        // extraZoom may hold the 11 × fit gap between the pinched and fitted zoom, or that gap
        // divided by 1.4; with fit 1.57 that is about 12.3 to 17.3.
        assertTrue(a.extraZoom > 11 * fit / 1.4f - 0.01f && a.extraZoom <= 11 * fit + 0.01f);
        assertEquals(360, a.panX, 0.01);
        assertEquals(640, a.panY, 0.01);
        s.touch(UP, 360, 200).frames(20);
    }

    // The selection toggles, moves, resizes, applies inside itself only and clears from the cache.
    @Test
    public void selectionToggleMoveResizeApplyClear() {
        Sim s = loaded(Sim.image("p.png", 400, 300));
        ICA a = s.app;
        // The bottom-bar button at (600, 1250) toggles cropActive between 1 and −1.
        s.tap(600, 1250);
        assertEquals(-1, a.cropActive);
        s.tap(600, 1250);
        assertEquals(1, a.cropActive);
        // The drag starts near the selection's bottom-right corner (674, 876) and moves it by
        // (−300, −200), so 628×471 becomes about 328×271 while the left edge stays at 46.
        s.drag(670, 872, 370, 672, 10);
        assertEquals(328, a.cropWidth, 2);
        assertEquals(271, a.cropHeight, 2);
        assertEquals(46, a.cropLeft);
        // A drag that starts inside the selection moves it by (100, 60), giving left 146 and top
        // 465.
        s.drag(200, 540, 300, 600, 5);
        assertEquals(146, a.cropLeft, 1);
        assertEquals(465, a.cropTop, 2);
        // In canvas units the moved selection spans about y 38 to 211 at x 198, so row 120 is
        // inside and rows 20 and 250 are outside.
        int in = px(a.canvas, 198, 120), out = px(a.canvas, 198, 20);
        // A tap at the top-right corner applies the current effect; only pixels inside the
        // selection may change.
        s.tap(a.cropLeft + a.cropWidth - 4, a.cropTop + 4);
        assertFalse(near(px(a.canvas, 198, 120), in, 40));
        assertEquals(out, px(a.canvas, 198, 20));
        assertEquals(out, px(a.canvas, 198, 250));
        String cache = a.cachePath;
        a.cachePath = "a"; // as before saveCache has written the copy: clearing leaves the picture as it is
        int applied = px(a.canvas, 198, 120);
        s.tap(a.cropLeft + 4, a.cropTop + 4);
        assertEquals(applied, px(a.canvas, 198, 120));
        a.cachePath = cache;
        // With the real cache path back, a tap at the top-left corner restores the selected area
        // from the cache, within JPEG tolerance.
        s.tap(a.cropLeft + 4, a.cropTop + 4);
        assertTrue(near(px(a.canvas, 198, 120), in, 24));
    }

    // Each effect chosen in the main menu and applied with the selection's check mark; shape panel.
    @Test
    public void effectsAppliedAndShapePanel() {
        Sim s = loaded(Sim.image("p.png", 400, 300));
        ICA a = s.app;
        // The button at (200, 1250) opens the main menu; the 12 frames let it appear before an
        // item is tapped.
        s.tap(200, 1250).frames(12);
        assertEquals(1, a.mainMenu);
        s.tap(300, 752);
        assertEquals(0, a.mode);
        // (670, 410) is the top-right corner of the full-picture selection, the same apply spot
        // used in the selection test.
        s.tap(670, 410);
        int edge = px(a.canvas, 198, 150);
        // Mode 0 mixes colours across the red/blue border at canvas x 200, so x 198 gets some blue
        // and loses some red, while x 50, far from the border, stays red within 2.
        assertTrue((edge & 255) > 40 && (edge >> 16 & 255) < 230);
        assertTrue(near(px(a.canvas, 50, 150), Color.RED, 2));
        assertNotEquals(px(a.canvas, 195, 150), px(a.canvas, 199, 150));
        s.tap(200, 1250).frames(12);
        s.tap(300, 1029);
        assertEquals(2, a.mode);
        s.tap(670, 410);
        // Mode 2 gives equal pixels at x 195 and 199 but a step between 199 and 200, so whole runs
        // of pixels share one value.
        assertEquals(px(a.canvas, 195, 152), px(a.canvas, 199, 150));
        assertNotEquals(px(a.canvas, 199, 150), px(a.canvas, 200, 150));
        s.tap(200, 1250).frames(12);
        s.tap(158, 845).frames(12);
        assertEquals(3, a.mode);
        assertEquals(1, a.colorPanel);
        s.tap(290, 870);
        s.tap(670, 410);
        assertEquals(TEAL, px(a.canvas, 50, 150));
        assertEquals(TEAL, px(a.canvas, 350, 150));
        s.tap(200, 1250).frames(12);
        assertEquals(-1, a.colorPanel);
        s.tap(158, 937);
        // Choosing this item opens the picker; the picked 120×90 image becomes sourceImage and
        // mode 1 paints it, scaled, over the selection.
        s.pick(Sim.image("m.png", 120, 90, Color.YELLOW, Color.MAGENTA));
        assertEquals(1, a.mode);
        assertEquals(120, a.sourceImage.width);
        s.tap(670, 410);
        assertTrue(near(px(a.canvas, 50, 150), Color.YELLOW, 8));
        assertTrue(near(px(a.canvas, 350, 150), Color.MAGENTA, 8));
        s.tap(200, 1250).frames(12);
        s.tap(300, 845);
        assertEquals(3, a.mode);
        s.tap(300, 1122).frames(12);
        assertEquals(1, a.shapesPanel);
        s.tap(378, 870);
        assertEquals(1, a.shapeType);
        s.tap(250, 970);
        // Tapping the locked shape sets rewardItem and tries the rewarded video; none is loaded in
        // the test, so the toast text is checked instead.
        assertEquals(1, a.rewardItem);
        assertEquals("No video available, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, a.blurState);
        int corner = px(a.canvas, 2, 2);
        s.tap(670, 410);
        assertEquals(TEAL, px(a.canvas, 200, 150));
        // With shape 1 set, applying fills the centre with teal but leaves the corner pixel (2, 2)
        // as it was.
        assertEquals(corner, px(a.canvas, 2, 2));
        assertEquals(1, a.shapeType);
    }
}
