package com.dravotor.ica;
import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import ketai.cv.facedetector.KetaiFaceDetector;
import ketai.cv.facedetector.KetaiSimpleFace;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * <p>Main activity class of the Image Cropping & Alteration.
 * <p>Uses Processing for the user interface and the Ketai library for face detection.
 */
public class ICA extends PApplet implements com.google.android.gms.ads.f.d { // interface from the Google Play Services ads library.
    int mode, shapeType, imageLeft, imageY, cropWidth, cropHeight, lastX, fillColor, palette[];
    int viewMode = 1, RunCount = 0, aspectMode = -1, blurLevel = 1, gridRows = 1, activeTool = -1, dragState = -1;
    float borderSize, unit, strokeWidth, zoom = 1, panX = 0, panY = 0, faceScale = 1, offsetX = 0, dragOffsetX = 0;
    String fileName = "a", cachePath = "a";
    PShape shape;
    PImage sourceImage, previewImage, iconGrid, colorIcon, crosshairIcon, applyIcon, bottomRightHandle;
    PGraphics canvas, backBuffer, clearIcon;
    boolean dirty = false, clearPressed = false, applyPressed = false;
    KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
    int blendPending = 0, faceCount = 0, filterType = 0, colorUnlocked = -1;


    ////////////////////////////////////////////////// DRAG/POSITION FUNCTIONS ////////////////////////////////////////////////
    public void blendMasked(PImage src1, int srcWidth, int srcHeight, PImage src2, int destX, int destY, int destWidth, int destHeight) {
        // The pixel arrays must be loaded before reading, and updatePixels writes the changes back
        // to src2.
        src1.loadPixels();
        src2.loadPixels();
        // scale to source size from destination, since it can be buffered or resized as well.
        float scaleX = ((float) (srcWidth - 1) / destWidth);
        float scaleY = ((float) (srcHeight - 1) / destHeight);
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                // The index uses canvas.width as the row stride, so src2 must have the canvas's
                // width. Out-of-range positions are clamped to the first or last pixel rather than
                // throwing.
                int loc = constrain(destX + (destY * canvas.width) + x + (canvas.width * y), 0, src2.pixels.length - 1);
                if (src2.pixels[loc] == color(0, 255, 0)) { // only pixels covered by the green mask are replaced.
                    // bilinear interpolation between the four neighbouring source pixels.
                    float colorX = ((float) x) * scaleX, colorY = ((float) y) * scaleY, ratioX = colorX - ((int) colorX), ratioY = colorY - ((int) colorY);
                    int firstLoop = (int) colorX + (int) colorY * srcWidth,
                            source = src1.pixels[firstLoop],
                            nextX = src1.pixels[firstLoop + 1],
                            nextY = src1.pixels[firstLoop + srcWidth],
                            nextXY = src1.pixels[firstLoop + 1 + srcWidth];
                    // The four weights sum to 1, so each blended channel stays within 0..255
                    // before being masked back into its byte.
                    src2.pixels[loc] = 0xFF000000 // fully opaque.
                            |
                            (((int) ((0xFF & (source >> 16)) * (1 - ratioX) * (1 - ratioY) +
                                    (0xFF & (nextX >> 16)) * (ratioX) * (1 - ratioY) +
                                    (0xFF & (nextY >> 16)) * (ratioY) * (1 - ratioX) +
                                    (0xFF & (nextXY >> 16)) * (ratioX * ratioY))) << 16 & 0xFF0000)
                            | (((int) ((0xFF & (source >> 8)) * (1 - ratioX) * (1 - ratioY) +
                            (0xFF & (nextX >> 8)) * (ratioX) * (1 - ratioY) +
                            (0xFF & (nextY >> 8)) * (ratioY) * (1 - ratioX) +
                            (0xFF & (nextXY >> 8)) * (ratioX * ratioY))) << 8 & 0xFF00)
                            | (((int) ((0xFF & source) * (1 - ratioX) * (1 - ratioY) +
                            (0xFF & nextX) * (ratioX) * (1 - ratioY) +
                            (0xFF & nextY) * (ratioY) * (1 - ratioX) +
                            (0xFF & nextXY) * (ratioX * ratioY))));
                }

            }
        }
        src2.updatePixels();
    }

    ////////////////////////////////////////////////// DRAW FUNCTION ////////////////////////////////////////////////
    @Keep
    public void faceScan() {
        // blendPending stays 1 only while detection runs on the canvas.
        blendPending = 1;
        if (canvas != null) {
            faces = KetaiFaceDetector.findFaces(canvas, 42);
            // faceCount is set to 1 whenever detection runs, whatever number of faces was found.
            faceCount = 1;
        }
        blendPending = 0;
    }

    ////////////////////////////////////////////////// IMAGE FILE FUNCTIONS ////////////////////////////////////////////////
    public void renderFaceEffect() { // applies the current mode's effect to every detected face.
        // Every effect resets fileName and the dirty flag before drawing.
        fileName = "a";
        dirty = false;
        switch (mode) {
            case 2: { // pixelate the faces.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                int sumWidth = 0, sumHeight = 0;
                for (int i = 0; i < faces.length; i++) { // sums the face sizes to average them.
                    // The effect box is 2.9 by 4 times the detector's distance, scaled by the
                    // slider. A distance of 50 at scale 1 gives 145 by 200.
                    int effectWidth = round(2.9f * faceScale * faces[i].distance), effectHeight = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        effectWidth = effectHeight;
                        if (shapeType == 7) {
                            effectWidth = (effectHeight * sourceImage.width / sourceImage.height);
                        }
                    }
                    // The half sizes use integer division before rounding, so odd sizes shift the
                    // box by up to half a pixel.
                    int x = round(faces[i].location.x - (effectWidth / 2)), y = round(faces[i].location.y - (effectHeight / 2)); // shift offset.
                    // Shape 6 is moved down by a 24th of its height, for example 8 pixels for a
                    // height of 200.
                    if (shapeType == 6) y += (effectHeight / 24);
                    sumWidth += effectWidth;
                    sumHeight += effectHeight;
                    drawShape(shapeType, x, y, effectWidth, effectHeight, color(0, 255, 0)); // green mask for the blend function.
                }
                // grid size from the average face size.
                int gridSize = ((sumWidth / faces.length) + (sumHeight / faces.length)) / 2;
                // This divides by the smaller of 64 and gridSize. An average of 172 becomes 172 /
                // 64 = 2, while an average of 40 becomes 40 / 40 = 1.
                gridSize /= constrain(64, 1, gridSize);
                gridSize *= blurLevel;
                if (gridSize == 1) blurLevel++;
                // The copy is the canvas divided by gridSize, kept between 4 and half the canvas.
                // For example, 1080 / 6 gives 180 pixels across.
                int sizeX = constrain(canvas.width / gridSize, 4, canvas.width / 2);
                int sizeY = constrain(canvas.height / gridSize, 4, canvas.height / 2);
                // blurLevel grows on every call, capped at 128. Each repeated application
                // therefore gives a larger gridSize, a smaller copy and coarser blocks.
                blurLevel = constrain(blurLevel + 1, 2, 128);
                PGraphics caFilter = createGraphics(sizeX, sizeY, "processing.core.PGraphicsAndroid2D");
                caFilter.beginDraw();
                caFilter.image(canvas, 0, 0, sizeX, sizeY);
                caFilter.endDraw();
                pixelateMasked(caFilter, canvas, 0, 0, canvas.width, canvas.height);
                break;
            }
            case 0: { // blurred mosaic over the faces.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                int sumWidth = 0, sumHeight = 0;
                for (int i = 0; i < faces.length; i++) { // sums the face sizes to average them.
                    int effectWidth = round(2.9f * faceScale * faces[i].distance), effectHeight = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        effectWidth = effectHeight;
                        if (shapeType == 7) {
                            effectWidth = (effectHeight * sourceImage.width / sourceImage.height);
                        }
                    }
                    int x = round(faces[i].location.x - (effectWidth / 2)), y = round(faces[i].location.y - (effectHeight / 2)); // shift offset.
                    if (shapeType == 6) y += (effectHeight / 24);
                    sumWidth += effectWidth;
                    sumHeight += effectHeight;
                    drawShape(shapeType, x, y, effectWidth, effectHeight, color(0, 255, 0)); // green mask for the blend function.
                }
                // grid size from the average face size.
                int gridSize = ((sumWidth / faces.length) + (sumHeight / faces.length)) / 2;
                // This is the same averaging as the pixelate case, but the divisor is capped at
                // 256. gridRows then multiplies the result, rising by one per call up to 4.
                gridSize /= constrain(256, 1, gridSize);
                gridSize *= gridRows;
                // The blurred copy is never smaller than 16 pixels and never larger than the
                // canvas.
                int sizeX = constrain(canvas.width / gridSize, 16, canvas.width);
                int sizeY = constrain(canvas.height / gridSize, 16, canvas.height);
                gridRows = constrain(gridRows + 1, 1, 4);
                PGraphics caFilter = createGraphics(sizeX, sizeY, "processing.core.PGraphicsAndroid2D");
                caFilter.beginDraw();
                caFilter.image(canvas, 0, 0, sizeX, sizeY);
                blurImage(caFilter, 6);
                caFilter.endDraw();
                // blend the downscaled copy back into the masked area.
                blendMasked(caFilter, caFilter.width, caFilter.height, canvas, 0, 0, canvas.width, canvas.height);
                break;
            }
            case 3: { // fill the faces with a solid colour.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                canvas.fill(fillColor);
                for (int i = 0; i < faces.length; i++) {
                    int effectWidth = round(2.9f * faceScale * faces[i].distance), effectHeight = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        effectWidth = effectHeight;
                        if (shapeType == 7) {
                            effectWidth = (effectHeight * sourceImage.width / sourceImage.height);
                        }
                    }
                    int x = round(faces[i].location.x - (effectWidth / 2)), y = round(faces[i].location.y - (effectHeight / 2)); // shift offset.
                    if (shapeType == 6) y += (effectHeight / 24);
                    drawShape(shapeType, x, y, effectWidth, effectHeight, fillColor);
                }
                break;
            }
            case 1: { // draw the source image over each face.
                // Returning before beginDraw keeps the final endDraw from running unpaired. The
                // default branch does the same.
                if (sourceImage == null) return;
                canvas.beginDraw();
                for (int i = 0; i < faces.length; i++) {
                    int effectWidth = round(2.9f * faceScale * faces[i].distance), effectHeight = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        // In image mode the box takes the source image's aspect ratio. A height of
                        // 200 with a 300x150 source gives a width of 400.
                        effectWidth = (effectHeight * sourceImage.width / sourceImage.height);
                    }
                    final int x = round(faces[i].location.x - (effectWidth / 2)), y = round(faces[i].location.y - (effectHeight / 2)); // shift offset.
                    drawScaledImage(sourceImage, sourceImage.width, sourceImage.height, canvas, x, y, effectWidth, effectHeight);
                }
                break;
            }
            default:
                return;
        }
        // This closes the beginDraw opened by whichever case ran.
        canvas.endDraw();
    }

    /**
     * The parameter mode chooses where the mask goes, while this.mode is the effect mode. Any
     * value other than 0 or 1 draws a single zero-size shape at the origin.
     */
    public void renderFaceMask(int mode) {
        fileName = "a";
        dirty = false;
        int mask = shapeType;
        PImage src = loadImage(cachePath);
        // In image mode the mask always uses shape 7, whatever shapeType is.
        if (this.mode == 1) { // image mode always uses shape 7.
            mask = 7;
        }
        canvas.beginDraw();
        canvas.noSmooth();
        canvas.noStroke();
        canvas.fill(0, 255, 0);
        int maskSize = (mode == 1 ? faces.length : 1), x = 0, y = 0, w = 0, h = 0;
        for (int i = 0; i < maskSize; i++) {
            switch (mode) {
                case 0: // the manually selected crop area.
                    // This converts screen coordinates to canvas coordinates. With imageLeft 600,
                    // panX 100, zoom 2 and a canvas width of 1000, the result is 250 + 500 = 750.
                    x = round(((imageLeft - panX) / zoom) + (canvas.width / 2));
                    y = round(((imageY - panY) / zoom) + (canvas.height / 2));
                    w = round(cropWidth / zoom);
                    h = round(cropHeight / zoom);
                    // The clamps keep at least borderSize / zoom of the crop on the canvas and its
                    // size at least that large.
                    x = constrain(x, 0, canvas.width - round(borderSize / zoom));
                    y = constrain(y, 0, canvas.height - round(borderSize / zoom));
                    w = constrain(w, round(borderSize / zoom), canvas.width);
                    h = constrain(h, round(borderSize / zoom), canvas.height);
                    break;
                case 1: // every detected face.
                    w = round(2.9f * faceScale * faces[i].distance);
                    h = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        w = h;
                        if (shapeType == 7 || this.mode == 1) {
                            w = (h * sourceImage.width / sourceImage.height);
                        }
                    }
                    x = round(faces[i].location.x - (w / 2));
                    y = round(faces[i].location.y - (h / 2));
                    if (shapeType == 6) y += (h / 24);
                    break;
            }
            drawShape(mask, x, y, w, h, color(0, 255, 0));
        }
        // apply the selected filter through the mask.
        switch (filterType) {
            case 0:
                copyMask(src, 0, 0, canvas, 0, 0, canvas.width, canvas.height);
                break;
            case 1:
                copyMaskTransposed(src, 0, 0, canvas, 0, 0, canvas.width, canvas.height);
                break;
            case 2:
                copyGreenMask(src, 0, 0, canvas, 0, 0, canvas.width, canvas.height);
                break;
            case 3:
                copyMaskRotated(src, 0, 0, canvas, 0, 0, canvas.width, canvas.height);
                break;
        }
        canvas.endDraw();
    }

    ////////////////////////////////////////////////// CUSTOM BUTTON DRAW FUNCTIONS ////////////////////////////////////////////////
    void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            RunCount = 1;
            // RunCount is stored as 1 in the default shared preferences only when the permission
            // had to be requested.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putInt("RunCount", RunCount)
                    .apply();
        } else {
            // Permission has already been granted
            colorUnlocked = 1;
            updateCounter(0, 1);
        }
    }

    public void makeRotateIcon(int size) {
        PGraphics icon = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        icon.beginDraw();
        icon.pushMatrix();
        // icon rotate
        icon.translate(size * 53 / 128, size * 131 / 256);
        icon.rotate(PI / 4f);
        float offset = size * 47 / 256;
        icon.fill(0xFFFFFFFF);
        icon.noStroke();
        icon.strokeCap(SQUARE);
        icon.strokeJoin(ROUND);
        icon.stroke(0xFFFFFFFF);
        icon.strokeWeight(size / 12);
        // noFill overrides the earlier fill, so only the open stroke outline is drawn.
        icon.noFill();
        icon.beginShape();
        icon.vertex(-size * 93 / 256, -offset); // starting point
        icon.vertex(offset, -offset);
        icon.vertex(offset, offset);
        icon.vertex(-offset, offset);
        icon.vertex(-offset, -offset);
        icon.endShape();
        icon.popMatrix();
        icon.endDraw();
        iconGrid = icon;
    }

    public void drawToolbar2() { // draws the tool panel and its size slider.
        // slide the tool panel in and out
        if (dragOffsetX < 255 && activeTool == 1) {
            // The panel fades over ten frames of 25.5. dragOffsetX doubles as its alpha, from 0 to
            // 255.
            dragOffsetX += 255 / 10f;
        }
        if (dragOffsetX > 0 & activeTool == -1) {
            dragOffsetX -= 255 / 10f;
        }
        float toolWidth = unit * (4 - 1.8f), toolHeight = unit * (6 - 2.7f);
        // While opening, the panel slides down by half its height as dragOffsetX goes from 0 to
        // 255.
        float x = width - (unit * 1.5f) - (toolWidth / 2), y = unit - toolHeight + (toolHeight / 2) + (dragOffsetX * (toolHeight / 2) / 255);
        float iconSize = unit * 0.725f;
        noStroke();
        fill(255, dragOffsetX);
        rect(x, y, toolWidth, toolHeight);
        tint(palette[1], dragOffsetX);
        image(applyIcon, x + (unit / 2), (y + (toolHeight / 2)) - (iconSize * 3 / 2));
        image(clearIcon, x + (unit / 2), (y + (toolHeight / 2)) - (iconSize / 2));
        noTint();
        textAlign(CENTER, CENTER);
        fill(palette[1], dragOffsetX);
        if (aspectMode == -1) text("Off", x + (unit / 2), (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        else text("1:1", x + (unit / 2), (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        textAlign(LEFT, CENTER);
        fill(palette[1], dragOffsetX);
        // A pressed label is drawn at 70/255 of the panel's current alpha.
        if (applyPressed) fill(palette[1], (dragOffsetX * 70) / 255);
        text("Apply", x + unit, (y + (toolHeight / 2)) - (iconSize * 3 / 2));
        fill(palette[1], dragOffsetX);
        if (clearPressed) fill(palette[1], (dragOffsetX * 70) / 255);
        text("Clear", x + unit, (y + (toolHeight / 2)) - (iconSize / 2));
        fill(palette[1], dragOffsetX);
        text("Aspect", x + unit, (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        float margin = toolWidth / 6, lineWidth;
        stroke(palette[1], (dragOffsetX * 160) / 255);
        strokeWeight(strokeWidth);
        line(x + margin, (y + (toolHeight / 2)) + (iconSize / 2), (x + toolWidth) - margin, (y + (toolHeight / 2)) + (iconSize / 2));
        fill(palette[1], dragOffsetX);
        // The slider only moves while dragState is 1. Otherwise the knob keeps its last offsetX.
        if (dragState == 1) {
            // the slider position sets the face scale between 0.5 and 1.5
            lineWidth = (mouseX - x) - (toolWidth / 2);
            offsetX = constrain(lineWidth, -toolWidth / 2 + margin, toolWidth / 2 - margin);
            // The centre of the track gives a face scale of 1.0, and the two ends give 0.5 and
            // 1.5.
            faceScale = map(offsetX, -toolWidth / 2 + margin, toolWidth / 2 - margin, 0.5f, 1.5f);
        }
        ellipse((x + toolWidth / 2) + offsetX, (y + (toolHeight / 2)) + (iconSize / 2), iconSize / 3, iconSize / 3);
        noStroke();
    }

    public void makeFlipIcon(int size) {
        PGraphics icon = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        icon.beginDraw();
        icon.pushMatrix();
        // icon rotate
        icon.translate(size * 53 / 128, size * 131 / 256);
        icon.rotate(PI / 4f);
        float offset = size * 47 / 256;
        icon.fill(0xFFFFFFFF);
        icon.noStroke();
        icon.beginShape();
        icon.vertex(offset, -offset); // starting point
        icon.vertex(offset, offset);
        icon.vertex(-offset, offset);
        // CLOSE joins the triangle back to its first vertex. The arc below is left open.
        icon.endShape(CLOSE);
        icon.popMatrix();
        icon.fill(0xFFFFFFFF);
        icon.noStroke();
        icon.pushMatrix();
        icon.translate(size * 405 / 512, size * 185 / 256);
        icon.beginShape();
        float pol = size * 11 / 128;
        // arc in one-degree steps, closed by a point above the centre
        for (float q = -0.64577180E+0f; q < 3.78736450E+0f; q = q + 1.74532930E-2f) {
            icon.vertex(pol * PApplet.cos(q), pol * PApplet.sin(q));
        }
        icon.vertex(0, -(size * 37 / 256));
        icon.endShape();
        icon.popMatrix();
        icon.endDraw();
        colorIcon = icon;
    }

    public void makeCrosshairIcon(int size) {
        PGraphics icon = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        icon.beginDraw();
        icon.strokeCap(SQUARE);
        icon.noFill();
        icon.stroke(255);
        icon.strokeWeight(icon.width * 16 / 192);
        icon.pushMatrix();
        icon.translate(icon.width / 2, icon.height / 2);
        // Rotating by 45 degrees turns the plus into an X. Each arm reaches 190/512 of the width
        // from the centre.
        icon.rotate(PI / 4f);
        icon.line(-icon.width * 190 / 512, 0, icon.width * 190 / 512, 0);
        icon.line(0, -icon.width * 190 / 512, 0, icon.width * 190 / 512);
        icon.popMatrix();
        icon.endDraw();
        crosshairIcon = icon;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android"); // for the status bar
        // getIdentifier returns 0 when the resource is absent, so the height is then 0.
        if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public void makeCloseIcon(int size) {
        PGraphics icon = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        icon.beginDraw();
        icon.strokeCap(SQUARE);
        icon.strokeWeight(icon.width * 16 / 192);
        icon.stroke(255);
        icon.noFill();
        icon.pushMatrix();
        icon.translate(icon.width / 2, icon.height / 2);
        icon.beginShape();
        icon.vertex(icon.width * 84 / 512 - icon.width / 2, icon.width * 214 / 512 - icon.width / 2);
        icon.vertex(icon.width * 84 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2);
        icon.vertex(icon.width * 214 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2);
        icon.endShape();
        icon.line(icon.width * 84 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2,
                icon.width * 218 / 512 - icon.width / 2, icon.width * 218 / 512 - icon.width / 2);
        // Rotating by PI draws the same corner and diagonal mirrored through the centre, giving
        // the opposite corner.
        icon.rotate(PI);
        icon.beginShape();
        icon.vertex(icon.width * 84 / 512 - icon.width / 2, icon.width * 214 / 512 - icon.width / 2);
        icon.vertex(icon.width * 84 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2);
        icon.vertex(icon.width * 214 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2);
        icon.endShape();
        icon.line(icon.width * 84 / 512 - icon.width / 2, icon.width * 84 / 512 - icon.width / 2,
                icon.width * 218 / 512 - icon.width / 2, icon.width * 218 / 512 - icon.width / 2);
        icon.popMatrix();
        icon.endDraw();
        bottomRightHandle = icon;
    }

    public long getTotalMemory() {
        String str1 = "/proc/meminfo";
        String str2;
        String[] arrayOfString;
        long initial_memory = -1;
        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            str2 = localBufferedReader.readLine();//meminfo
            arrayOfString = str2.split("\\s+");
            for (String num : arrayOfString) {
                // The whole line is used as the log tag.
                Log.i(str2, num + "\t");
            }
            //total Memory
            initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            localBufferedReader.close();

        } catch (IOException e) {
            // -1 also marks an unreadable file.
            return -1L;
        }
        return initial_memory;
    }

    public void makeEyeIcon(int size) {
        PGraphics icon = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        icon.beginDraw();
        // The icon is drawn white on black. The last thick black ring clears everything outside
        // the eye outline.
        icon.background(0);
        icon.noStroke();
        icon.fill(0xFFFFFFFF, 255);
        icon.ellipse((size / 2) - size * 51 / 512, (size / 2) + size * 17 / 512, size * 42 / 512, size * 42 / 512);
        icon.ellipse((size / 2) + size * 51 / 512, (size / 2) + size * 17 / 512, size * 42 / 512, size * 42 / 512);
        icon.ellipse(size * 40 / 512, size * 75 / 512, size * 370 / 512, size * 370 / 512);
        icon.ellipse(size * 349 / 512, size * 52 / 512, size * 340 / 512, size * 340 / 512);
        icon.stroke(0xFFFFFFFF, 255);
        icon.strokeWeight(size * 16 / 192);
        icon.noFill();
        icon.ellipse(size / 2, size / 2, size * 310 / 512, size * 310 / 512);
        icon.stroke(0, 255);
        icon.strokeWeight(size * 200 / 512);
        icon.ellipse(size / 2, size / 2, size * 546 / 512, size * 546 / 512);
        icon.endDraw();
        backBuffer = icon;
        // createStateBuffer is called only after backBuffer has been set.
        createStateBuffer(size, 10);
    }
}
