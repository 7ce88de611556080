package com.dravotor.ica;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import com.google.android.gms.ads.reward.RewardItem;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The about panel's share link, the back key's order and the shape-row unlocks, driven by touches, keys and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelJobsTest {
    /**
     * The exact store link: the share text must contain it and the rate row must open it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.dravotor.ica";
    // Shapes panel rows 2..4 (polygon, star, custom) at unit 112 on 720x1280
    private static final int ROW2 = 950, ROW3 = 1032, ROW4 = 1113, PANEL_RIGHT = 400;

    /** A run started by sharing a 400x300 picture in. */
    private static Sim loaded() {
        Uri uri = Uri.fromFile(Sim.image("p.png", 400, 300));
        return Sim.start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).settle();
    }

    /** A loaded run with the main menu's Shape panel fully shown. */
    private static Sim shapesPanel() {
        // Opens the main menu, then its Shape panel; two frames let the fade reach 255 before any
        // pixel is read.
        Sim s = loaded().tap(200, 1230).tap(248, 1120).frames(2);
        assertEquals(255f, s.app.shapesAlpha, 0);
        return s;
    }

    private static SharedPreferences prefs(ICA a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    /** Whether rows 2..4 of the shapes panel show their FREE/RATE cover at the panel's right edge (white without). */
    private static void covers(Sim s, boolean poly, boolean star, boolean custom) {
        // Two frames let the panel redraw after the last state change before its pixels are read.
        s.frames(2);
        assertEquals(poly, s.screen(PANEL_RIGHT, ROW2) != 0xFFFFFFFF);
        assertEquals(star, s.screen(PANEL_RIGHT, ROW3) != 0xFFFFFFFF);
        assertEquals(custom, s.screen(PANEL_RIGHT, ROW4) != 0xFFFFFFFF);
    }

    /**
     * Taken just before the call under test, so the stored time can be a little later; callers
     * allow 5000 ms.
     */
    private static long ahead(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    @Test // Once the about panel has faded in, its Share App row shares the store link through a chooser
    public void aboutPanelSharesStoreLink() {
        Sim s = Sim.start(null).frames(12);
        s.touch(ACTION_DOWN, 50, 50).touch(ACTION_UP, 50, 50);
        assertEquals(1, s.app.aboutPanel);
        // A tap while the panel fades in must start nothing, which is why the later frames(12) is
        // needed before the real tap.
        s.touch(ACTION_DOWN, 100, 1100).touch(ACTION_UP, 100, 1100); // still fading in: the row is not live
        assertNull(shadowOf(s.app).getNextStartedActivity());
        s.frames(12);
        // A white centre shows the panel is fully drawn, so its rows are live.
        assertEquals(0xFFFFFFFF, s.screen(300, 640));
        s.tap(100, 1100);
        Intent chooser = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        assertEquals(1, s.app.aboutPanel);
    }

    @Test // Back closes the saved prompt, then the open panels, then leaves the selection, and only then backgrounds the task
    public void backKeyOrder() {
        Sim s = loaded();
        ICA a = s.app;
        s.tap(680, 50).tap(600, 250).settle(); // options menu, Save
        assertTrue(a.saveDialogVisible);
        s.key(KeyEvent.KEYCODE_BACK);
        assertFalse(a.saveDialogVisible);
        assertEquals(1, a.cropActive);
        s.tap(200, 1230).tap(248, 1120).tap(50, 50); // main menu, its Shape panel, the about panel
        assertEquals(1, a.mainMenu);
        assertEquals(1, a.shapesPanel);
        assertEquals(1, a.aboutPanel);
        s.key(KeyEvent.KEYCODE_BACK);
        assertEquals(-1, a.mainMenu);
        assertEquals(-1, a.shapesPanel);
        assertEquals(-1, a.aboutPanel);
        assertEquals(1, a.cropActive);
        s.key(KeyEvent.KEYCODE_BACK);
        assertEquals(-1, a.cropActive);
        // The third back only leaves the selection; just the fourth moves the task back.
        assertFalse(shadowOf(a).isTaskMovedToBack());
        s.key(KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // Back moves the task behind others without finishing the activity.
        assertFalse(a.isFinishing());
    }

    @Test // A fresh install starts locked; the reward for the tapped polygon row unlocks it for a month, in later runs too
    public void rewardUnlocksPolygonRow() {
        Sim s = shapesPanel();
        ICA a = s.app;
        assertArrayEquals(new int[] {-1, -1, -1, -1}, new int[] {a.colorStatus, a.blurState, a.freeFlagC, a.cropState});
        covers(s, true, true, true);
        s.tap(248, ROW2);
        assertEquals(1, a.rewardItem);
        // No video ever loads here, so the tap only shows this toast and the row is not selected
        // (shapeType stays 0).
        assertEquals("No video available, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.shapeType);
        // The ad's listener never fires in this run, so the test calls onRewarded itself; due is
        // taken first.
        long due = ahead(Calendar.MONTH, 1);
        a.onRewarded(new RewardItem() {});
        assertEquals("Polygon Shapes Unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.blurState);
        assertEquals(due, prefs(a).getLong("DatePoly", 0), 5000);
        covers(s, false, true, true);
        // Once unlocked, the row selects the polygon with 3 sides.
        s.tap(118, ROW2);
        assertEquals(2, a.shapeType);
        assertEquals(3, a.polygonSides);
        s.controller.pause().stop().destroy();
        // A new run reads the stored dates: polygon stays unlocked, star was never rewarded.
        ICA later = Sim.start(null).app;
        assertEquals(1, later.blurState);
        assertEquals(-1, later.freeFlagC);
    }

    @Test // The RATE row opens the store page; the custom row unlocks only on a resume 7 s after that
    public void ratingUnlocksCustomRow() {
        Sim s = shapesPanel();
        ICA a = s.app;
        long now = System.currentTimeMillis();
        s.tap(248, ROW4);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        SharedPreferences p = prefs(a);
        assertEquals(0, p.getInt("Rated", -1));
        long due = p.getLong("DateCustom", 0);
        // The date is 7 s after some moment during the tap, so it lies between these bounds.
        assertTrue(due >= now + 7000 && due <= System.currentTimeMillis() + 7000);
        // A resume before the 7 s have passed unlocks nothing.
        s.controller.pause().resume();
        assertEquals(0, a.cropState);
        assertNotEquals("Custom Shapes Unlocked", ShadowToast.getTextOfLatestToast());
        covers(s, true, true, true);
        // One ms more than 7 s back, so the date is strictly past rather than equal to now.
        p.edit().putLong("DateCustom", due - 7001).commit(); // the 7 s have passed
        s.controller.pause().resume();
        assertEquals("Custom Shapes Unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.cropState);
        // Rated turns 1 only with the unlock, not when the store page opens.
        assertEquals(1, p.getInt("Rated", 0));
        covers(s, true, true, false);
        s.tap(204, ROW4);
        assertEquals(4, a.shapeType);
    }
}
