package com.dravotor.ica;
import ketai.cv.facedetector.KetaiSimpleFace;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * Processing sketch; draw() repaints everything each frame from these fields. Many int fields act
 * as flags, with 1 for on and -1 for off.
 */
public class ICA extends PApplet implements com.google.android.gms.ads.f.d {
    // --- Image buffers & icons ---
    PGraphics backBuffer;
    PImage compositeIcon;
    PImage blurIcon;
    PImage iconDelete;
    PImage iconGrid;
    PImage iconBack;
    PImage iconFlip;
    PGraphics maskLayer;
    PImage iconShare;
    PGraphics clearIcon;
    PGraphics cropBuffer;
    PGraphics iconLayerA;
    PGraphics iconLayerB;

    PImage nextIcon, closeIcon;
    PShape shape;
    PImage colorIcon;
    PGraphics canvas;
    PImage previewImage, sourceImage;

    // --- Image placement ---
    float scale;
    int imageLeft;
    int imageY;
    int cropWidth, cropHeight;

    // --- Input & geometry ---
    float unit;
    float strokeWidth;
    int drawState = 1;
    float zoom = 1, panX = 0, panY = 0;
    int runCount = 0;
    int mode;            // active tool mode
    int cropActive = -1; // crop tool
    int aspectMode = -1; // aspect ratio preset
    int colorIndex, fillColor;

    // -----------------------------------------------------------------------
    // Palette & color systems
    // -----------------------------------------------------------------------
    int shapeType;
    /**
     * Entry 0 fills the background every frame.
     */
    int[] colorPalette = {0xFF30323F, 0xFF00596B, 0xFF1B1B1B, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    int[] palette;
    /**
     * Indexed by colorIndex for the mode-3 tool icon.
     */
    int[] frameColors = {0xFF000000, 0xFFFFFFFF, 0xFF00596B};
    int starPoints, cornerMode, toolOption;
    int blurDir = -1, activeTool = -1, menuState = -1, activeIndex = 1;
    float faceScale = 1;
    /**
     * dragOffsetX, dragOffsetY, blurAlpha and buttonAlpha keep their panels drawn while above 0,
     * even after the matching flag leaves 1.
     */
    float blurAlpha = 0, dragOffsetX = 0, dragOffsetY = 0, buttonAlpha = 0;
    boolean dirty = false;
    float deltaX = 0, deltaY = 0;
    float blurRadius = 0;
    float cropTopF = 0, cropRightF = 0, cropBottomF = 0;
    float extraZoom = 0;
    /**
     * A value of 1 makes compositeIcon swing; each mask copy resets it to 0.
     */
    int blendPending = 0;
    String cachePath = "a";
    /**
     * Starts empty, so the face loop draws nothing and compositeIcon stays greyed until faces are
     * set.
     */
    KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
    int faceCount = 0;
    int customUnlocked = -1;
    int networkConnected;
    /**
     * 810 + 30 = 840 calls until the first reset; countdownA starts below zero.
     */
    int countdownB = 810 + 30, countdownA = 0 - 90, pauseState = 2;

    // --- Heart outline built from the parametric heart curve ---
    public void drawHeart(PGraphics graphics, float x, float y, float w, float h) {
        graphics.beginShape();
        // 90 steps of 4° cover 0..356°. endShape(2) (CLOSE) joins the last point back to the
        // first.
        for (int i = 0; i < 90; i++) {
            float t = radians(i * 4);
            graphics.vertex(
                    x + w / 2 - 16 * pow(sin(t), 3) * (w / 32),
                    y + h * 6 / 13 - (13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)) * (h / 32)
            );
        }
        graphics.endShape(2);
    }

    // --- Fill the green pixels of dest with pixels read from source in reverse order ---
    public void copyGreenMask(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = srcY; y < h + srcY; y++) {
            for (int x = srcX; x < w + srcX; x++) {
                // Both indices are clamped to the source pixel range, so out-of-range coordinates
                // land on the first or last pixel instead of throwing.
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                // Only pixels exactly equal to opaque pure green are replaced; every other dest
                // pixel is kept.
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    // Reads source back to front. With lastIdx 99, dest index 0 takes source index
                    // 99 and index 99 takes 0, which turns a same-sized image by 180°.
                    int srcIdx = (lastIdx - destIdx);
                    srcIdx = constrain(srcIdx, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        // Clearing this stops the compositeIcon swing in drawToolbar.
        blendPending = 0;
    }

    // --- Posts a task to the UI thread ---
    public void showStartDialog() {
        runOnUiThread(new StartDialogRunnable(this));
    }

    // --- Arrow icon: a corner and a diagonal, turned by 45 degrees ---
    public void createCloseIcon(int dim) {
        PGraphics g = createGraphics(dim, dim, "processing.core.PGraphicsAndroid2D");
        g.beginDraw();
        g.noFill();
        // Cap 1 is SQUARE and join 8 is MITER, so the corner stays sharp.
        g.strokeCap(1);
        g.strokeJoin(8);
        g.stroke(255, 255);
        g.strokeWeight(g.width * 16 / 192);
        g.translate(g.width / 2, g.height / 2);
        // After the 45° turn the corner points straight up and the diagonal becomes its vertical
        // shaft.
        g.rotate(HALF_PI / 2);
        g.beginShape();
        // Integer arithmetic: dim 512 puts the points at -100 and 120, with a stroke of 42.
        float neg = -dim * 100 / 512;
        float pos = dim * 120 / 512;
        g.vertex(neg, pos);
        g.vertex(neg, neg);
        g.vertex(pos, neg);
        g.endShape();
        g.line(neg, neg, pos, pos);
        g.endDraw();
        closeIcon = g;
    }

    // --- White square buffer stored by id, then combined with backBuffer ---
    public void createStateBuffer(int size, int nMode) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.beginDraw();
        g.background(255);
        g.endDraw();
        PGraphics target;
        switch (nMode) {
            default:
                return;
            case 8:
                clearIcon = g;
                target = clearIcon;
                break;
            case 9:
                cropBuffer = g;
                target = cropBuffer;
                break;
            case 10:
                iconLayerA = g;
                target = iconLayerA;
                break;
            case 11:
                iconLayerB = g;
                target = iconLayerB;
                break;
            case 12:
                iconGrid = g;
                return;
            case 13:
                maskLayer = g;
                target = maskLayer;
                break;
        }
        applyAlphaMask(target, backBuffer);
    }

    // --- Fill the green pixels of dest with pixels read from source turned by 90° ---
    public void copyMaskTransposed(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = destY; y < h + destY; y++) {
            for (int x = destX; x < w + destX; x++) {
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    // Dest column x reads source row height-1-x, and dest row y reads source
                    // column y. For example, (0,0) reads the first pixel of the last source row.
                    int srcIdx = constrain((source.height - 1 - x) * source.width + y, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        blendPending = 0;
    }

    // --- Posts a task to the UI thread ---
    public void showHelpDialog() {
        runOnUiThread(new HelpDialogRunnable(this));
    }

    // --- Icon of dots: the same group of circles drawn in four rotations ---
    public void createGridIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.beginDraw();
        g.noStroke();
        g.fill(255);
        // Integer division: size 512 gives a = -43 and b = 66, so the middle circles are 44 and
        // the small ones 22.
        float a = -size * 43 / 512;
        float b = size * 66 / 512;
        // The six circles sit in the upper-left quadrant. The four turns about the centre (0, 90°,
        // 180°, -90°) repeat them in every quadrant.
        g.pushMatrix();
        float cx = size / 2, cy = size / 2;
        g.translate(cx, cy);
        g.ellipse(a, a, b, b);
        g.ellipse(a * 3, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 3, a, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 4.5f, a, b / 3, b / 3);
        g.ellipse(a, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a, a * 4.5f, b / 3, b / 3);
        g.popMatrix();
        g.pushMatrix();
        g.translate(cx, cy);
        g.rotate(HALF_PI);
        g.ellipse(a, a, b, b);
        g.ellipse(a * 3, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 3, a, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 4.5f, a, b / 3, b / 3);
        g.ellipse(a, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a, a * 4.5f, b / 3, b / 3);
        g.popMatrix();
        g.pushMatrix();
        g.translate(cx, cy);
        g.rotate(PI);
        g.ellipse(a, a, b, b);
        g.ellipse(a * 3, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 3, a, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 4.5f, a, b / 3, b / 3);
        g.ellipse(a, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a, a * 4.5f, b / 3, b / 3);
        g.popMatrix();
        g.pushMatrix();
        g.translate(cx, cy);
        g.rotate(-HALF_PI);
        g.ellipse(a, a, b, b);
        g.ellipse(a * 3, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 3, a, b * 2 / 3, b * 2 / 3);
        g.ellipse(a * 4.5f, a, b / 3, b / 3);
        g.ellipse(a, a * 3, b * 2 / 3, b * 2 / 3);
        g.ellipse(a, a * 4.5f, b / 3, b / 3);
        g.popMatrix();
        g.endDraw();
        // The result goes to blurIcon, which the tool button shows in mode 0.
        blurIcon = g;
    }

    // --- Fill the green pixels of dest with pixels read from source turned by 90° the other way ---
    public void copyMaskRotated(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = destY; y < h + destY; y++) {
            for (int x = destX; x < w + destX; x++) {
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    // Dest (x, y) reads source row x, column width-1-y. For example, (0,0) reads
                    // the last pixel of the first source row.
                    int srcIdx = (source.width - 1 - y) + (source.width * x);
                    srcIdx = constrain(srcIdx, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        blendPending = 0;
    }

    // --- Main draw loop ---
    @Override
    public void draw() {
        PImage img;
        int idx;

        // Fill background
        background(colorPalette[0]);

        if (canvas != null) {
            decayMomentum();

            // Draw the working image
            img = canvas;
            image(img, panX + deltaX, panY + deltaY, img.width * (zoom + extraZoom), img.height * (zoom + extraZoom));

            idx = 0;
            // Face boxes, shown while dragOffsetX > 0 and faceCount == 1
            if (dragOffsetX > 0 && faceCount == 1) {
                while (idx < faces.length) {
                    // Compute face box dimensions in screen px
                    int faceW = round(faceScale * 2.9f * faces[idx].distance);
                    int faceH = round(faceScale * 4.0f * faces[idx].distance);

                    // Adjust box for aspect mode and shape type
                    if (aspectMode == 1) {
                        // With aspectMode 1 the box becomes square, except for shape 7 or mode 1,
                        // where it takes the source image's aspect. A 3000 × 4000 source with
                        // faceH 200 gives faceW 150.
                        if (shapeType != 7 && mode != 1) {
                            faceW = faceH;
                        } else {
                            faceW = sourceImage.width * faceH / sourceImage.height;
                        }
                    }

                    // Top-left corner of face box
                    int faceX = round(faces[idx].location.x - faceW / 2);
                    int faceOffY = round(faces[idx].location.y - faceH / 2);

                    // Draw translucent white face bounding box
                    stroke(255.0f, dragOffsetX * 160 / 255);
                    // Dividing by zoom cancels the later scale(zoom), so the outline keeps
                    // strokeWidth on screen. A strokeWidth of 6 at zoom 2 draws 3 canvas units.
                    strokeWeight(strokeWidth / zoom);
                    noFill();
                    if (mode == 3) {
                        fill(fillColor, 60);
                    }

                    pushMatrix();
                    float panOfsX = panX + deltaX;
                    PImage tmpImg = canvas;
                    // Face coordinates are canvas pixels. This shift and scale(zoom) place them
                    // over the canvas, with (panX+deltaX, panY+deltaY) as its centre.
                    translate(panOfsX - tmpImg.width / 2 * zoom, panY + deltaY - tmpImg.height / 2 * zoom);
                    scale(zoom);

                    int drawType = shapeType;
                    // Mode 1 always draws shape 7, matching the aspect rule above.
                    if (mode == 1) drawType = 7;
                    // Shape 6 is pushed down by a 24th of the box height (integer division).
                    int vertOff = (shapeType == 6) ? (faceH / 24) : 0;

                    drawShape(drawType, (float) faceX, (float) (faceOffY + vertOff), (float) faceW, (float) faceH);

                    popMatrix();
                    noFill();
                    idx++;
                }
            }

            // Crop handles
            if (cropActive == 1) {
                decayFling();
                float l = imageLeft + blurRadius;
                float t = imageY + cropTopF;
                float r = cropWidth + cropRightF;
                float b = cropHeight + cropBottomF;
                updateAndDrawHandles(l, t, r, b, mode);
            }

            if (activeTool == 1 || dragOffsetX > 0) {
                drawToolbar2();
            }
            if (blurDir == 1 || blurAlpha > 0) {
                drawControls();
            }
        }

        if (activeIndex == 1 || buttonAlpha > 0) {
            drawToolbar3();
        }
        if (menuState == 1 || dragOffsetY > 0) {
            drawSharePanel();
        }
        drawToolbar();
        if (canvas != null && dirty) {
            drawSavedDialog();
        }

        int strat = 3;
        int rem = runCount % strat;
        // runCount % 3 splits runs. Remainder 0 runs the countdown and posts the help task on
        // every frame; other remainders post the start task on every frame. runCount 0 or 1, or
        // any customUnlocked other than -1, does neither.
        if (rem == 0 && runCount > 1 && customUnlocked == -1) {
            // Network state is refreshed on the first frame and then every 6300 frames (3 × 2100).
            if (frameCount == 1 || frameCount % (strat * 2100) == 0) {
                updateNetworkState();
            }
            updateCountdown();
            showHelpDialog();
        }
        if (runCount % strat != 0 && runCount > 1 && customUnlocked == -1) {
            showStartDialog();
        }
    }

    // --- Top and bottom bars with their icons ---
    public void drawToolbar() {
    // --- Top bar background ---
        noStroke();
        fill(palette[1]);
        rect(0, 0, width, unit);

    // --- Bottom bar background ---
        fill(palette[2]);
        rect(0, height - unit, width, unit);

    // Back arrow button (turns by up to 90° as dragOffsetY grows to 255)
    pushMatrix();
        translate(unit / 2, unit / 2);
        rotate((-dragOffsetY * HALF_PI) / 255.0f);
        image(iconBack, 0, 0);
        popMatrix();

    // Title text (left part of top bar)
    fill(255);
    textAlign(LEFT, CENTER);
    text("Blur Easy", 1.0f * unit, unit / 2);

    // Right-side toolbar icons
    image(iconFlip, (float) width - unit / 2, unit / 2);

    // compositeIcon greys out when no faces detected
    if (faces.length == 0) tint(255, 70);
    if (blendPending == 1) {
        // Swinging icon, driven by the frame count
        pushMatrix();
        translate((float) width - 1.5f * unit, unit / 2);
        // Swings ±0.6 rad about the icon's centre in step with frameCount.
        rotate(0.6f * cos(frameCount / 21.99115f + 0.4f));
        image(compositeIcon, 0, 0);
        popMatrix();
    } else {
        image(compositeIcon, (float) width - 1.5f * unit, unit / 2);
    }
    noTint(); // ensure subsequent drawing is not affected by the tint

    // Next button — turned by 90° unless cachePath == "a", then greyed and spinning
        if (cachePath != "a") {
            pushMatrix();
            translate((float) width - 2.5f * unit, unit / 2);
            scale(-1.0f, 1.0f);
            rotate(-HALF_PI);
        } else {
            tint(255, 70);
            pushMatrix();
            translate((float) width - 2.5f * unit, unit / 2);
            scale(-1.0f, 1.0f);
            if (canvas != null) {
                // Continuous spin driven by the frame count
                rotate(frameCount / 21.99115f + 0.4f + (-HALF_PI));
            }
        }
        image(nextIcon, 0, 0);
        popMatrix();
        noTint();

    // Grid/tool button
        if (canvas == null) tint(255, 70);

        if (blurDir == -1) {
            switch (mode) {
                case 1:
                    image(maskLayer, width / 2 - unit, (float) height - unit / 2);
                    break;
                case 2:
                    image(iconDelete, width / 2 - unit, (float) height - unit / 2);
                    break;
                case 3:
                    // colorIndex indexes frameColors, so it must stay within 0..2.
                    tint(frameColors[colorIndex]);
                    image(colorIcon, width / 2 - unit, (float) height - unit / 2);
                    noTint();
                    image(iconGrid, width / 2 - unit, (float) height - unit / 2);
                    break;
                case 0:
                    image(blurIcon, width / 2 - unit, (float) height - unit / 2);
                    break;
                default:
                    break;
            }
        } else if (blurDir == 1) {
            pushMatrix();
            translate(width / 2 - unit, (float) height - unit / 2);
            rotate(-PI);
            image(closeIcon, 0, 0);
            popMatrix();
        }

    // Share button — tinted while the crop tool is active
        if (cropActive == 1) {
            tint(palette[1]);
        }
        image(iconShare, width / 2 + unit, (float) height - unit / 2);

        noTint();
    }

    // --- Four rings at the corners joined by lines ---
    public void createCropIcon(int dim) {
        PGraphics g = createGraphics(dim, dim, "processing.core.PGraphicsAndroid2D");
        g.beginDraw();
        g.strokeCap(2);
        g.strokeWeight(dim / 12);
        g.stroke(255);
        g.noFill();
        // For dim 192 the rings have diameter 40 and are centred at 32 and 160. The lines run from
        // 54 to 138, and their round caps of weight 16 reach into the rings.
        float r = dim * 5 / 24;
        float half = dim / 6;
        float cx = dim * 9 / 32;
        float cy = dim * 23 / 32;
        g.ellipse(half, half, r, r);
        g.ellipse(dim * 5 / 6, half, r, r);
        g.ellipse(dim * 5 / 6, dim * 5 / 6, r, r);
        g.ellipse(half, dim * 5 / 6, r, r);
        g.line(cx, half, cy, half);
        g.line(dim * 5 / 6, cx, dim * 5 / 6, cy);
        g.line(cy, dim * 5 / 6, cx, dim * 5 / 6);
        g.line(half, cy, half, cx);
        g.endDraw();
        // Stored as the share button icon.
        iconShare = g;
    }

    // --- Bilinear resample of src into a region of dst, blending partly transparent pixels ---
    public void resampleBilinear(PImage src, int srcW, int srcH, PImage dst, int dstX, int dstY, int regionW, int regionH) {
        src.loadPixels();
        dst.loadPixels();
        // Dividing srcW - 1 by regionW keeps srcX below srcW - 1, so x1 + 1 and y1 + 1 stay inside
        // src. Example: srcW 101 and regionW 50 give a scale of 2, and x = 49 samples columns 98
        // and 99.
        float scaleX = (float) (srcW - 1) / (float) regionW;
        float scaleY = (float) (srcH - 1) / (float) regionH;

        for (int y = 0; y < regionH; y++) {
            for (int x = 0; x < regionW; x++) {
                // Rows are stepped by canvas.width, not dst.width, so dst is expected to be as
                // wide as canvas. The index is then clamped into dst.pixels.
                int dstIdx = dstX + (dstY * canvas.width) + x + (canvas.width * y);
                dstIdx = constrain(dstIdx, 0, dst.pixels.length - 1);
                float srcX = x * scaleX;
                float srcY = y * scaleY;
                int x1 = (int) srcX;
                int y1 = (int) srcY;
                float wX = srcX - (float) x1;
                float wY = srcY - (float) y1;
                int srcBase = y1 * srcW + x1;
                int pix00 = src.pixels[srcBase];
                int pix10 = src.pixels[srcBase + 1];
                int pix01 = src.pixels[srcBase + srcW];
                int pix11 = src.pixels[srcBase + srcW + 1];
                float oneMinusWX = 1.0f - wX;
                float oneMinusWY = 1.0f - wY;
                float alphaW = wX * wY;
                // The four weights sum to 1, so a stays within 0..255. A sample with a == 0 leaves
                // the dst pixel as it was.
                float a = (float) (pix00 >> 24 & 255) * oneMinusWX * oneMinusWY
                        + (float) (pix10 >> 24 & 255) * wX * oneMinusWY
                        + (float) (pix01 >> 24 & 255) * wY * oneMinusWX
                        + (float) (pix11 >> 24 & 255) * alphaW;
                if (a > 0.0f) {
                    // The low byte goes back into the low byte and bits 16-23 back into bits
                    // 16-23, so each channel keeps its place whatever it is called here.
                    float r = (float) (pix00 & 255) * oneMinusWX * oneMinusWY
                            + (float) (pix10 & 255) * wX * oneMinusWY
                            + (float) (pix01 & 255) * wY * oneMinusWX
                            + (float) (pix11 & 255) * alphaW;
                    float g = (float) (pix00 >> 8 & 255) * oneMinusWX * oneMinusWY
                            + (float) (pix10 >> 8 & 255) * wX * oneMinusWY
                            + (float) (pix01 >> 8 & 255) * wY * oneMinusWX
                            + (float) (pix11 >> 8 & 255) * alphaW;
                    float b = (float) (pix00 >> 16 & 255) * oneMinusWX * oneMinusWY
                            + (float) (pix10 >> 16 & 255) * wX * oneMinusWY
                            + (float) (pix01 >> 16 & 255) * wY * oneMinusWX
                            + (float) (pix11 >> 16 & 255) * alphaW;
                    // Only an exact 255 takes the opaque path. Anything less is blended onto the
                    // existing dst pixel (mode 1 is BLEND).
                    if (a == 255.0f) {
                        int blended = (int) r | ((int) g << 8 & '\uff00') | ((int) b << 16 & 16711680) | -16777216;
                        dst.pixels[dstIdx] = blended;
                    } else {
                        int src2 = (int) r | ((int) g << 8 & '\uff00') | ((int) b << 16 & 16711680) | ((int) a << 24 & -16777216);
                        dst.pixels[dstIdx] = blendColor(dst.pixels[dstIdx], src2, 1);
                    }
                }
            }
        }
        dst.updatePixels();
    }

    // --- Periodic countdown with UI-thread tasks ---
    // Called from draw() when runCount % 3 == 0 and customUnlocked == -1
    public void updateCountdown() {
        // Counting stops entirely while networkConnected is anything but 1.
        if (networkConnected == 1) {
            // countdownA starts at -90 and moves away from 0 until the first reset. After a reset
            // it reaches 0 after 360 more calls and -74 after 434, and the next reset comes after
            // 11160.
            countdownB--;
            countdownA--;

            // Full reset: post a task and restart both countdowns
            if (countdownB == 0) {
                runOnUiThread(new CountdownResetRunnable(this));
                pauseState = 2;
                countdownA = 360;
                countdownB = 11160;
            }

            if (countdownA == 0) {
                runOnUiThread(new CountdownZeroRunnable(this));
            }

            if (countdownA == -74) {
                runOnUiThread(new CountdownFinalRunnable(this));
            }
        }
    }

    // --- Layered diamond icon crossed by a diagonal line; stored in backBuffer ---
    public void createOverlayIcon(int dim) {
        PGraphics g = createGraphics(dim, dim, "processing.core.PGraphicsAndroid2D");
        g.beginDraw();

        // Inset offsets applied everywhere
        float Ox = 0; // horizontal inset
        // Integer division: dim 512 gives Oy 21, which shifts the whole drawing down.
        float Oy = dim * 21 / 512;

        g.background(0);
        g.noStroke();
        g.pushMatrix();
        g.translate(Ox, Oy);

        // === BASE SHAPE ===
        g.fill(255, 255);
        g.pushMatrix();
        g.translate(0, dim * 108 / 512);
        g.quad(
                dim * 66 / 512, dim * 192 / 512,   // left point
                dim / 2, dim * 42 / 512,   // top point
                dim - dim * 66 / 512, dim * 192 / 512,   // right point
                dim / 2, dim * 342 / 512    // bottom point
        );
        g.popMatrix();

        // === BLACK OFFSET SHAPE ===
        g.fill(0, 255);
        g.pushMatrix();
        g.translate(0, dim * 54 / 512);
        g.quad(
                dim * 66 / 512, dim * 192 / 512,   // left point
                dim / 2, dim * 42 / 512,   // top point
                dim - dim * 66 / 512, dim * 192 / 512,   // right point
                dim / 2, dim * 342 / 512    // bottom point
        );
        g.popMatrix();

        // === FINAL WHITE SHAPE ===
        g.fill(255, 255);
        g.quad(
                dim * 66 / 512, dim * 192 / 512,   // left point
                dim / 2, dim * 42 / 512,   // top point
                dim - dim * 66 / 512, dim * 192 / 512,   // right point
                dim / 2, dim * 342 / 512    // bottom point
        );

        // === DIAGONAL LINE ===
        g.stroke(255, 255);
        g.strokeWeight(dim * 16 / 192);
        g.strokeCap(1);

        g.stroke(255, 255);
        float x1 = dim * 56 / 512;
        float y1 = dim * 34 / 512;
        float x2 = dim * 456 / 512;
        float y2 = dim * 434 / 512;
        g.line(x1, y1, x2, y2);

        // === BLACK DIAGONAL LINE (shadow) ===
        g.pushMatrix();
        // The shadow shifts up-right by dim × 11/192 and is drawn after the white line, so it lies
        // over it.
        g.translate(dim * 11 / 192, -dim * 11 / 192);
        g.stroke(0, 255);
        g.line(x1, y1, x2, y2);
        g.popMatrix();

        g.popMatrix();
        g.endDraw();

        // backBuffer must be assigned before createStateBuffer, which passes it to applyAlphaMask.
        backBuffer = g;
        createStateBuffer(dim, 8);
    }

}
