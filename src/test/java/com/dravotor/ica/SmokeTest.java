package com.dravotor.ica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmokeTest {
    @Test
    public void starts() {
        Sim s = Sim.start(null);
        ICA a = s.app;
        s.frames(12);
        System.out.println("run=" + a.runCount + " alpha=" + a.buttonAlpha + " unit=" + a.unit);
        s.tap(600, 170);
        File f = Sim.image("p.jpg", 400, 300);
        s.pick(f).settle();
        System.out.println("canvas=" + a.canvas.width + "x" + a.canvas.height + " zoom=" + a.zoom + " crop=" + a.cropActive + " cache=" + a.cachePath + " sel=" + a.imageLeft + "," + a.imageY + "," + a.cropWidth + "," + a.cropHeight);
        System.out.println(Integer.toHexString(s.screen(200, 640)) + " " + Integer.toHexString(s.screen(500, 640)));
        // open main menu and apply blur to selection
        s.tap(200, 1280 - 50).frames(12);
        System.out.println("blurDir=" + a.blurDir + " alpha=" + a.blurAlpha);
    }
}
