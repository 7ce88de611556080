/*
 * Robolectric tests for face detection, quarter turns, cache reload, saving and sharing, and the
 * banner and interstitial runs of ICA. Most tests call load, which fakes a second run so the
 * picker opens at once and then picks a 400×300 JPEG. The OneFace shadow replaces the platform
 * face detector so a face can be found without a real photo. Helpers read canvas pixels, compare
 * colours per channel, total the vibration time, locate the saved file and check FileProvider
 * URIs. A @Before step clears FileProvider's static cache so each test resolves URIs against its
 * own storage root.
 */
package com.dravotor.ica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaceAndFileJobsTest {
    /** The platform detector, reporting one face in a landscape picture: mid point (200, 150), eyes 40 apart; none once it is turned upright. */
    @Implements(FaceDetector.class)
    public static class OneFace {
        /**
         * Robolectric injects the detector this shadow stands in for; Face is built through a
         * constructor that takes that detector, which is why it is kept.
         */
        @RealObject FaceDetector real;

        @Implementation
        protected int findFaces(Bitmap b, FaceDetector.Face[] out) {
            // A portrait bitmap, as produced by one quarter turn of the 400×300 picture, yields no
            // face.
            if (b.getHeight() > b.getWidth()) return 0;
            FaceDetector.Face f = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, real));
            // Face exposes no setters, so its private fields are written by reflection to fix the
            // mid point, eye distance and confidence.
            ReflectionHelpers.setField(f, "mMidPointX", 200f);
            ReflectionHelpers.setField(f, "mMidPointY", 150f);
            ReflectionHelpers.setField(f, "mEyesDist", 40f);
            ReflectionHelpers.setField(f, "mConfidence", 0.9f);
            out[0] = f;
            return 1;
        }
    }

    @Before
    public void clearProviderCache() { // FileProvider keeps the first test's storage root in a static cache
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * Fakes the second run, whose start opens the picker directly, then picks a 400×300 red/blue
     * JPEG and settles.
     */
    private static Sim load() {
        return run(2).pick(Sim.image("p.jpg", 400, 300)).settle();
    }

    private static int px(Sim s, int x, int y) {
        s.app.canvas.loadPixels();
        return s.app.canvas.pixels[y * s.app.canvas.width + x];
    }

    private static boolean near(int a, int b, int tol) {
        for (int sh = 0; sh < 24; sh += 8) {
            if (Math.abs((a >> sh & 255) - (b >> sh & 255)) > tol) return false;
        }
        return true;
    }

    /**
     * Returns the vibration time recorded by the Robolectric shadow; the quarter-turn test checks
     * it is 75 ms.
     */
    private static long vibrated(Sim s) {
        return shadowOf((Vibrator) s.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * The path is rebuilt from ICA's fileName so tests can check what Save or Share actually
     * wrote.
     */
    private static File saved(Sim s) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/Blur Easy/" + s.app.fileName);
    }

    /**
     * Checks a FileProvider content URI: scheme content, the app's provider authority, and a path
     * ending in the saved file's name.
     */
    private static void assertProviderUri(Uri u, File f) {
        assertEquals("content", u.getScheme());
        assertEquals("com.dravotor.ica.provider", u.getAuthority());
        assertTrue(u.getPath(), u.getPath().endsWith("/Pictures/Blur Easy/" + f.getName()));
    }

    /**
     * Looks along row y from x0 to x1 for any near-white pixel (within 60 per channel); the save
     * test uses it to tell whether the saved bar is drawn.
     */
    private static boolean whiteIn(Sim s, int x0, int x1, int y) {
        for (int x = x0; x < x1; x++) {
            if (near(s.screen(x, y), 0xFFFFFFFF, 60)) return true;
        }
        return false;
    }

    // Found face, face panel, Apply / Clear / size slider / aspect rows.
    @Test
    @Config(shadows = OneFace.class)
    public void facePanelAppliesClearsScalesAndSquares() {
        Sim s = load();
        ICA a = s.app;
        // OneFace reports a single face at (200, 150), so faces holds one entry and detection is
        // marked done with state 1.
        assertEquals(1, a.faces.length);
        assertEquals(1, a.faceDetectState);
        int red0 = px(s, 160, 150), in0 = px(s, 197, 150), out0 = px(s, 197, 40), far0 = px(s, 50, 150);
        // The icon at (552, 56) opens the face menu; its alpha is already 255 when asserted.
        s.tap(552, 56);
        assertEquals(1, a.faceMenu);
        assertEquals(255f, a.faceMenuAlpha, 0.01f);
        // Apply changes the pixel just left of the face's mid point, but (160, 150), 40 px away,
        // stays near its red, and points far above or to the side stay exact.
        s.tap(550, 158);
        int in1 = px(s, 197, 150);
        assertFalse(near(in1, in0, 40));
        assertTrue(near(px(s, 160, 150), red0, 40));
        assertEquals(out0, px(s, 197, 40));
        assertEquals(far0, px(s, 50, 150));
        // Clear restores the face area to within 16 of the original JPEG value.
        s.tap(550, 250);
        assertTrue(near(px(s, 197, 150), in0, 16));
        // Dragging the size slider 150 px to the right sets faceScale to 1.5.
        s.drag(550, 343, 700, 343, 5);
        assertEquals(1.5f, a.faceScale, 1e-4f);
        s.tap(550, 435);
        assertEquals(1, a.aspectMode);
        int face = px(s, 200, 150);
        s.twoFingers(700, 158, 300, 300, 1f, 10).settle(); // the first finger holds Apply while the second turns the picture, whose scan then finds no face
        assertEquals(1, a.quarterTurns);
        assertEquals(0, a.faces.length);
        // The face's centre (200, 150) lands near (150, 200) on the turned 300×400 canvas, and the
        // value matches because releasing Apply with no face found changes nothing.
        assertEquals(face, px(s, 150, 200)); // the face's pixel, turned, with no effect on release
    }

    // A two-finger turn past PI/4 turns the canvas; a long press reloads the cache.
    @Test
    public void quarterTurnAndLongPressReload() {
        Sim s = load();
        ICA a = s.app;
        String cache = a.cachePath;
        // Restored on the next line, so the later long press reloads from the real cache.
        a.cachePath = "a"; // as right after a pick, before saveCache has written the copy: a long press keeps the picture
        int kept = px(s, 300, 150);
        s.longPress(440, 56);
        assertEquals(kept, px(s, 300, 150));
        a.cachePath = cache;
        // Equal spreads with a turn of 1 radian, past PI/4, give one quarter turn: the canvas
        // becomes 300×400 and the phone vibrates for 75 ms.
        s.twoFingers(360, 640, 300, 300, 1f, 10).settle();
        assertEquals(300, a.canvas.width);
        assertEquals(400, a.canvas.height);
        assertEquals(1, a.quarterTurns);
        assertEquals(75, vibrated(s));
        // After the turn the red left half is on top and the blue right half below, so y 197 sits
        // just above the new border.
        int red = px(s, 150, 50), blue = px(s, 150, 350), edge = px(s, 150, 197);
        assertTrue(near(red, 0xFFFF0000, 30));
        assertTrue(near(blue, 0xFF0000FF, 30));
        // Tapping the selection's top-right corner applies the effect and changes the border
        // pixel.
        s.tap(a.cropLeft + a.cropWidth, a.cropTop);
        assertFalse(near(px(s, 150, 197), edge, 40));
        ShadowVibrator.reset();
        s.longPress(440, 56);
        // The long press restores the border pixel of the turned picture, so the cache holds the
        // picture as turned, not the original 400×300 one.
        assertTrue(near(px(s, 150, 197), edge, 16));
        assertEquals(75, vibrated(s));
    }

    /**
     * Loads a picture and opens the options menu with the icon at (680, 56); the asserted alpha of
     * 255 means the menu is fully shown before any item is tapped.
     */
    private static Sim openMenu() {
        Sim s = load();
        s.tap(680, 56);
        assertEquals(255f, s.app.optionsMenuAlpha, 0.01f);
        return s;
    }

    // Save writes the JPEG, toasts, shows the saved bar whose right button views the file.
    @Test
    public void saveWritesFileAndOffersView() {
        Sim s = openMenu();
        ICA a = s.app;
        // Before saving, no white appears in the saved-bar area.
        assertFalse(whiteIn(s, 300, 420, 1224));
        // Settling lets the background save finish before the file is checked.
        s.tap(600, 250).settle();
        File f = saved(s);
        assertTrue(f.getPath(), f.exists());
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        // The saved JPEG has the canvas size, so it is written at full resolution.
        assertEquals(a.canvas.width, b.getWidth());
        assertEquals(a.canvas.height, b.getHeight());
        assertEquals("Saving Image", ShadowToast.getTextOfLatestToast());
        assertTrue(a.saveDialogVisible);
        assertTrue(whiteIn(s, 300, 420, 1224));
        s.tap(680, 1230);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertProviderUri(view.getData(), f);
    }

    // Share saves the canvas and starts a SEND chooser with the file's content URI.
    @Test
    public void shareStartsSendChooser() {
        Sim s = openMenu();
        // Share writes the file itself first, so the file exists without a separate Save.
        s.tap(600, 330);
        Intent chooser = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File f = saved(s);
        assertTrue(f.getPath(), f.exists());
        assertProviderUri(send.getParcelableExtra(Intent.EXTRA_STREAM), f);
    }

    /**
     * Stores count − 1 with commit, which writes synchronously before the activity starts; the app
     * then increments the value, so runCount equals count.
     */
    private static Sim run(int count) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("RunCount", count - 1).commit();
        Sim s = Sim.start(null);
        assertEquals(count, s.app.runCount);
        return s;
    }

    // Third run: banner slides in after 840 frames, out 360 later, hides 74 later; onPause hides it.
    @Test
    public void bannerCycleOnThirdRun() {
        Sim s = run(3);
        ICA a = s.app;
        // The banner cycle depends on networkConnected being 1.
        assertEquals(1, a.networkConnected);
        // At 820 frames the banner is still hidden; by 850 the countdown of 840 has reached the
        // reset step and the container slides in.
        s.frames(820);
        assertEquals(View.GONE, a.adContainer.getVisibility());
        s.frames(30);
        assertEquals(View.VISIBLE, a.adContainer.getVisibility());
        assertSame(a.slideInAnimation, a.adContainer.getAnimation());
        s.frames(360);
        assertSame(a.slideOutAnimation, a.adContainer.getAnimation());
        assertEquals(View.VISIBLE, a.adContainer.getVisibility());
        // 74 frames after the slide-out starts, the container has been hidden again.
        s.frames(74);
        assertEquals(View.GONE, a.adContainer.getVisibility());
        a.adContainer.setVisibility(View.VISIBLE); // as if a banner were on show
        s.controller.pause();
        // onPause sets pauseState 1, and the frame that follows hides the banner that was forced
        // visible.
        s.frames(1);
        assertEquals(View.GONE, a.adContainer.getVisibility());
        assertEquals(1, a.pauseState);
    }

    // Second run: only the interstitial is tried; nothing loads, the banner stays hidden.
    @Test
    public void interstitialRunShowsNoBanner() {
        Sim s = run(2);
        s.frames(900);
        assertEquals(View.GONE, s.app.adContainer.getVisibility());
        // On the interstitial run the banner countdown never moves from its starting 840.
        assertEquals(840, s.app.bannerShowCountdown);
    }
}
