package com.dravotor.ica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the device's part for the tests and the launcher: starts ICA and sends it touches, keys and results. */
public final class Sim {
    public final ActivityController<ICA> controller;
    public final ICA app;
    /**
     * Set only on ACTION_DOWN and kept for the MOVE and UP events of the same gesture.
     */
    private long downTime;

    private Sim(ActivityController<ICA> controller) {
        this.controller = controller;
        this.app = controller.get();
    }

    /** Starts ICA with the intent (null: the launcher intent), granting storage first when asked. */
    public static Sim start(Intent intent, boolean grant) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() takes the activity through create, start and resume.
        Sim sim = new Sim(Robolectric.buildActivity(ICA.class, intent).setup());
        sim.frames(2);
        return sim;
    }

    /** A run whose storage permission is already granted. */
    public static Sim start(Intent intent) {
        return start(intent, true);
    }

    /** Runs the main looper for n frames of 1/60 s. */
    public Sim frames(int n) {
        // 17 ms per frame, 1/60 s rounded up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17L * n));
        return this;
    }

    /** One finger: MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP at (x, y). */
    public Sim touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Reusing the DOWN time ties MOVE and UP to the same gesture.
        send(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        return this;
    }

    /** Two fingers: action is a masked action, pointer 1's index goes in for POINTER_DOWN/UP. */
    public Sim touch2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // POINTER_DOWN and POINTER_UP carry pointer index 1 in the action's index bits; MOVE
        // carries none.
        int full = action == MotionEvent.ACTION_MOVE ? action : action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Two pointers; meta and button state 0, precision 1, device, edge flags, source and flags
        // 0.
        send(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), full, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        return this;
    }

    private void send(MotionEvent e) {
        // Sent through the decor view so the view tree routes it; one frame lets the app handle
        // it.
        app.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        frames(1);
    }

    /** A tap, then enough frames for the tap to be confirmed as single. */
    public Sim tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y).touch(MotionEvent.ACTION_UP, x, y);
        // 20 frames, about 340 ms, pass the wait that tells a single tap from a double.
        return frames(20);
    }

    public Sim doubleTap(float x, float y) {
        // About 51 ms between the taps.
        touch(MotionEvent.ACTION_DOWN, x, y).touch(MotionEvent.ACTION_UP, x, y).frames(3);
        touch(MotionEvent.ACTION_DOWN, x, y).touch(MotionEvent.ACTION_UP, x, y);
        return frames(20);
    }

    public Sim longPress(float x, float y) {
        // Held 50 frames, about 850 ms.
        touch(MotionEvent.ACTION_DOWN, x, y).frames(50);
        return touch(MotionEvent.ACTION_UP, x, y).frames(2);
    }

    /** Drags one finger in steps from (x0, y0) to (x1, y1). */
    public Sim drag(float x0, float y0, float x1, float y1, int steps) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        return touch(MotionEvent.ACTION_UP, x1, y1).frames(2);
    }

    /**
     * Two fingers about (cx, cy): their distance goes from d0 to d1 while their angle turns from 0
     * by the given radians, in steps.
     */
    public Sim twoFingers(float cx, float cy, float d0, float d1, float turn, int steps) {
        float[] p = new float[4];
        for (int i = 0; i <= steps; i++) {
            // d is half the finger distance: each finger sits d from the centre, opposite the
            // other.
            float d = (d0 + (d1 - d0) * i / steps) / 2, t = turn * i / steps;
            p[0] = cx - d * (float) Math.cos(t);
            p[1] = cy - d * (float) Math.sin(t);
            p[2] = cx + d * (float) Math.cos(t);
            p[3] = cy + d * (float) Math.sin(t);
            if (i == 0) {
                touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
                // The first finger goes down alone, then the second joins.
                touch2(MotionEvent.ACTION_POINTER_DOWN, p[0], p[1], p[2], p[3]);
            }
            touch2(MotionEvent.ACTION_MOVE, p[0], p[1], p[2], p[3]);
        }
        touch2(MotionEvent.ACTION_POINTER_UP, p[0], p[1], p[2], p[3]);
        return touch(MotionEvent.ACTION_UP, p[0], p[1]).frames(2);
    }

    public Sim key(int code) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return frames(2);
    }

    /** Answers the last started activity (the picker) with the image file, as the gallery would. */
    public Sim pick(File image) {
        return pick(image, shadowOf(app).getNextStartedActivity());
    }

    /** Answers the given picker intent with the image file. */
    public Sim pick(File image, Intent picker) {
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return frames(2);
    }

    /** Waits for the threads that thread() started (cache, faces, saving) to finish. */
    public Sim settle() {
        // Threads are found by name and each waited on at most 20 s; one not yet started is not
        // waited on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("saveCache") || t.getName().equals("faceScan") || t.getName().equals("savingIMG")) {
                try {
                    t.join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return frames(2);
    }

    /** The screen's pixel at (x, y). */
    public int screen(int x, int y) {
        app.g.loadPixels();
        // Row-major index into the app's drawing surface.
        return app.g.pixels[y * app.g.width + x];
    }

    /** Writes a w x h JPEG or PNG (by the name) under external storage: left half colour a, right half b. */
    public static File image(String name, int w, int h, int a, int b) {
        return image(new File(Environment.getExternalStorageDirectory(), name), w, h, a, b);
    }

    /** Writes the picture to the file (JPEG, or PNG by the name). */
    public static File image(File file, int w, int h, int a, int b) {
        String name = file.getName();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For an odd w the middle column takes b.
                bitmap.setPixel(x, y, x < w / 2 ? a : b);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    public static File image(String name, int w, int h) {
        return image(name, w, h, Color.RED, Color.BLUE);
    }
}
