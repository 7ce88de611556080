/*
 * Runs ICA from a text script as a phone would and prints what the app does outward, for manual
 * checks. run reads the script line by line, strips text from "#" on, splits on whitespace and
 * sends each command to command; report then prints new toasts, started activities, new or changed
 * files under external storage, vibration and a task moved to back. State shared across commands:
 * sim is the running app, picker holds the pending picker intent that report found and pick uses,
 * stopped says whether the activity is paused and stopped, toasts counts toasts already printed,
 * and files is the last storage snapshot. When a denied permission makes the app call System.exit,
 * a temporary SecurityManager turns that into Exit, which ends the script normally.
 */
package com.dravotor.ica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.*;
import java.security.Permission;
import java.util.*;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs ICA as a phone would, from a script: mvn -q test -Dtest=IcaLauncher -Dica.script=FILE.
 * Commands are listed in the README ("## Run"); what the app does outward is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IcaLauncher {
    private Sim sim;
    /**
     * Set by report when an activity with request code 1 is started, and cleared by pick and by
     * each launch.
     */
    private Intent picker;
    private boolean stopped;
    /**
     * Index of the first shown toast not yet printed, so report prints each toast once.
     */
    private int toasts;
    /**
     * Maps each file's path, relative to the storage root, to "length@lastModified"; a different
     * value marks the file as changed.
     */
    private Map<String, String> files = new HashMap<>();
    private File root;

    /**
     * Extends SecurityException so it can be thrown from SecurityManager.checkExit and escape
     * System.exit.
     */
    private static class Exit extends SecurityException {}

    @Test
    public void run() throws Exception {
        String script = System.getProperty("ica.script");
        if (script == null || script.isBlank()) {
            throw new AssertionError("No script: run mvn -q test -Dtest=IcaLauncher -Dica.script=FILE");
        }
        root = Environment.getExternalStorageDirectory();
        say("storage: " + root);
        // Takes a first snapshot without printing, so files already on storage are not reported as
        // new.
        scan(false);
        int n = 0;
        for (String line : Files.readAllLines(file(script).toPath())) {
            n++;
            line = line.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            say("> " + line);
            try {
                command(line.split("\\s+"));
            } catch (Exit e) {
                say("exit: the app ended the process");
                return;
            } catch (Exception | AssertionError e) {
                // Any failure, including a missing or non-numeric argument from num, is rethrown
                // with script name, line number and command.
                throw new AssertionError(script + ":" + n + ": " + line + ": " + e, e);
            }
            report();
        }
        if (sim != null) {
            if (!stopped) sim.controller.pause().stop();
            sim.controller.destroy();
        }
    }

    private void command(String[] a) throws java.io.IOException {
        // Only these commands work before an app exists; everything else needs sim.
        if (sim == null && !List.of("start", "share", "restart", "makeimage", "pull").contains(a[0])) {
            throw new IllegalStateException("start the app first");
        }
        // While stopped, touch, key and pause commands are skipped; while in front, resume is
        // skipped.
        if (stopped ? List.of("pick", "tap", "doubletap", "longpress", "drag", "pinch", "turn", "back", "pause").contains(a[0])
                : a[0].equals("resume")) {
            say("skipped: the app is " + (stopped ? "not " : "") + "in front");
            return;
        }
        switch (a[0]) {
            case "start": launch(null, a); break;
            case "share": launch(file(a[1]), a); break;
            // restart behaves as start: launch destroys the running instance and starts a new one.
            case "restart": launch(null, a); break;
            case "makeimage":
                File f = file(a[1]);
                f.getAbsoluteFile().getParentFile().mkdirs();
                // The made image has a red left half and a blue right half, the same layout the
                // tests use.
                Sim.image(f, (int) num(a, 2), (int) num(a, 3), Color.RED, Color.BLUE);
                say("made: " + a[1] + " " + describe(f));
                break;
            case "pick":
                if (picker == null) throw new IllegalStateException("no picker is open");
                sim.pick(file(a[1]), picker);
                picker = null;
                break;
            case "tap": sim.tap(num(a, 1), num(a, 2)); break;
            case "doubletap": sim.doubleTap(num(a, 1), num(a, 2)); break;
            case "longpress": sim.longPress(num(a, 1), num(a, 2)); break;
            case "drag": sim.drag(num(a, 1), num(a, 2), num(a, 3), num(a, 4), 10); break;
            // Pinch changes the spread between the fingers with no turn; turn keeps both spreads
            // at 300 so only the angle given in argument 3 changes.
            case "pinch": sim.twoFingers(num(a, 1), num(a, 2), num(a, 3), num(a, 4), 0, 10); break;
            case "turn": sim.twoFingers(num(a, 1), num(a, 2), 300, 300, num(a, 3), 10); break;
            case "back": sim.key(KeyEvent.KEYCODE_BACK); break;
            case "wait": sim.frames((int) num(a, 1)); break;
            case "pause":
                // Pause also stops the activity, as leaving it would; resume below brings it back
                // through restart.
                sim.controller.pause().stop();
                stopped = true;
                break;
            case "resume":
                sim.controller.restart().resume();
                stopped = false;
                sim.frames(2);
                break;
            case "screenshot":
                // Reads the app's main Processing graphics buffer, which holds the last drawn
                // frame, and writes it as a lossless PNG.
                sim.app.g.loadPixels();
                int w = sim.app.g.width, h = sim.app.g.height;
                File out = file(a[1]);
                out.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream o = new FileOutputStream(out)) {
                    Bitmap.createBitmap(sim.app.g.pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                say("screenshot: " + a[1] + " " + w + "x" + h);
                break;
            case "pull":
                // Copies every regular file under the storage-relative path a[1] to the local path
                // a[2], keeping subfolders and overwriting copies that exist.
                Path from = root.toPath().resolve(a[1]), to = file(a[2]).toPath();
                try (Stream<Path> tree = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) tree.filter(Files::isRegularFile)::iterator) {
                        String rel = from.relativize(p).toString();
                        Files.createDirectories(to.resolve(rel).toAbsolutePath().getParent());
                        Files.copy(p, to.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                        say("pulled: " + Paths.get(a[2], rel));
                    }
                }
                break;
            default: throw new IllegalArgumentException("unknown command");
        }
    }

    /** Starts ICA (launcher intent, or SEND with the image) in place of the running one; answers the permission dialog. */
    private void launch(File image, String[] a) {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (image != null) {
            i = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        }
        // Only one instance runs at a time: the old one is paused and stopped if needed, then
        // destroyed.
        if (sim != null) {
            if (!stopped) sim.controller.pause().stop();
            sim.controller.destroy();
        }
        stopped = false;
        picker = null;
        sim = Sim.start(i.setClass(c, ICA.class), false);
        ShadowActivity.PermissionsRequest r = shadowOf(sim.app).getLastRequestedPermission();
        // Without a permission request there is nothing to answer and the app is already running.
        if (r == null) return;
        boolean deny = Arrays.asList(a).contains("deny");
        say("permission: asks " + String.join(" ", r.requestedPermissions) + ", user " + (deny ? "denies" : "grants"));
        // The activity is paused as a system dialog would pause it while the user answers.
        sim.controller.pause();
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        // On grant the shadow application also records the permissions, so later permission checks
        // by the app pass.
        if (!deny) shadowOf(sim.app.getApplication()).grantPermissions(r.requestedPermissions);
        SecurityManager old = System.getSecurityManager();
        if (deny) {
            // The replacement manager allows every permission check and only turns exit into Exit;
            // the finally block restores the previous manager even when Exit is thrown.
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission p) {}
                @Override public void checkPermission(Permission p, Object ctx) {}
                @Override public void checkExit(int status) { throw new Exit(); }
            });
        }
        try {
            // The permission request is delivered back through the activity-result path, with the
            // names and the granted or denied results of each permission as extras.
            shadowOf(sim.app).receiveResult(shadowOf(sim.app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
        } finally {
            if (deny) System.setSecurityManager(old);
        }
        sim.controller.resume();
        sim.frames(2);
    }

    /** Prints what the app did since the last command: toasts, started activities, files, vibration. */
    private void report() {
        if (sim == null) return;
        // Settles first so work posted by the command finishes before anything is read.
        sim.settle();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            say("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (ShadowActivity.IntentForResult s; (s = shadowOf(sim.app).getNextStartedActivityForResult()) != null; ) {
            // Permission requests show up as started activities; launch handles them, so they are
            // skipped here.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) continue;
            // Plain startActivity calls have a negative request code and print without the "for
            // result" note.
            say("activity: " + describe(s.intent) + (s.requestCode >= 0 ? " (for result " + s.requestCode + ")" : ""));
            if (s.requestCode == 1) picker = s.intent;
        }
        scan(true);
        ShadowVibrator v = shadowOf((Vibrator) sim.app.getSystemService(Context.VIBRATOR_SERVICE));
        if (v.getMilliseconds() > 0) {
            say("vibrate: " + v.getMilliseconds() + " ms");
            ShadowVibrator.reset();
        }
        ShadowActivity sa = shadowOf(sim.app);
        if (sa.isTaskMovedToBack()) {
            // The shadow's flag is reset so the next report does not announce the same move again.
            ReflectionHelpers.setField(sa, "isTaskMovedToBack", false);
            say("task: moved to back, the activity stops (resume brings it back)");
            if (!stopped) sim.controller.pause().stop();
            stopped = true;
        }
    }

    /** Snapshots external storage; prints files that are new or changed. */
    private void scan(boolean print) {
        // A TreeMap prints new files in path order; a file that has gone is simply left out of the
        // new snapshot.
        Map<String, String> now = new TreeMap<>();
        walk(root, now);
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (print && !e.getValue().equals(files.get(e.getKey()))) {
                File f = new File(root, e.getKey());
                say("file: " + (files.containsKey(e.getKey()) ? "changed " : "new ") + e.getKey() + " " + describe(f));
            }
        }
        files = now;
    }

    private static void walk(File dir, Map<String, String> into) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) walk(f, into);
            else into.put(f.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1), f.length() + "@" + f.lastModified());
        }
    }

    private static String describe(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded; a positive outWidth means the file is a readable image,
        // giving for example "12345 bytes, image/png 400x300".
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return f.length() + " bytes" + (o.outWidth > 0 ? ", " + o.outMimeType + " " + o.outWidth + "x" + o.outHeight : "");
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getData() != null) s.append(" data=").append(i.getData());
        Bundle b = i.getExtras();
        if (b != null) {
            for (String k : new TreeSet<>(b.keySet())) {
                Object v = b.get(k);
                s.append(' ').append(k.replace("android.intent.extra.", "")).append('=')
                        .append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v).replace("\n", "\\n"));
            }
        }
        return s.toString();
    }

    private static File file(String path) {
        File f = new File(path);
        // Relative script paths resolve against the working directory the test JVM runs in.
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
    }

    private static float num(String[] a, int i) {
        return Float.parseFloat(a[i]);
    }

    private static void say(String s) {
        // Flushing after each line keeps the report in order with other output even if the run
        // then fails.
        System.out.println(s);
        System.out.flush();
    }
}
