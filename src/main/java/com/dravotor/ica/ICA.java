package com.dravotor.ica;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ketai.cv.facedetector.KetaiFaceDetector;
import ketai.cv.facedetector.KetaiSimpleFace;
import ketai.ui.KetaiGesture;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * A Processing sketch that draws the editor. It also receives the callbacks of the ad interface it
 * implements.
 * <p>Main activity class of the Image Cropping & Alteration.
 * <p>Uses Processing for the user interface and the Ketai library for face detection.
 * <p>Processing sketch that covers regions of a shared image with blur, overlay, mosaic or solid
 * shapes drawn into an offscreen canvas.
 * <p>Processing sketch; draw() repaints everything each frame from these fields. Many int fields act
 * as flags, with 1 for on and -1 for off.
 * <p>Image, crop and view state live in
 * fields that gesture handlers, activity callbacks and the threads started with thread() all
 * share.
 */
public class ICA extends PApplet implements RewardedVideoAdListener {

    /**
     * Vibrates for 75 ms as feedback on the aspect lock toggle, a quarter turn, a reload and the
     * seventh hidden tap.
     */
    KetaiVibrate vibrator;
    /**
     * Rewarded video ad with this sketch as its listener, so onRewarded unlocks the feature named
     * by rewardItem for a month, and a close or a failed load requests the next video.
     */
    RewardedVideoAd adLoader;
    /**
     * Interstitial ad; onCreate requests one only on runs where runCount is above 1, not a
     * multiple of 3, and nothing is unlocked.
     */
    InterstitialAd interstitialAd;
    /**
     * Banner view held by adContainer; loaded only on runs where runCount is a multiple of 3 above
     * 1 and customUnlocked is -1.
     */
    AdView adView;
    /**
     * Full-height layer added over the sketch by addContentView; it starts GONE and onPause hides
     * it again.
     */
    RelativeLayout adContainer;
    /**
     * Slide the banner container down by 100 dp or back up over one second; both keep their end
     * position.
     */
    TranslateAnimation slideInAnimation, slideOutAnimation;
    /**
     * Used only by updateNetworkState, which draw() calls on the first frame and every 6300 frames
     * on banner runs.
     */
    ConnectivityManager connectivityManager;
    NetworkInfo activeNetwork;
    // Action bar object
    float actionBarHeight;

    /**
     * networkConnected is 1 after updateNetworkState found a connection, and only then does
     * updateCountdown tick. pickTarget tells onActivityResult whether the picked picture replaces
     * the canvas (1) or becomes the mask picture (2). mode picks the effect: 0 blur, 1 picture, 2
     * mosaic, 3 solid color.
     */
    int networkConnected, pickTarget = 1, mode;
    /**
     * zoom is screen pixels per canvas pixel, and panX, panY is the screen point of the canvas
     * centre because imageMode is CENTER. The resize anchor is the canvas point under the frame's
     * top-left corner, in canvas pixels from the canvas centre.
     */
    float zoom = 1, handleSize, panX = 0, panY = 0,
            minCropSize, resizeAnchorX, resizeAnchorY;
    /**
     * Number of recorded launches; updateCounter(0, 1) reads and increments it when storage
     * permission is already held at launch, and requestStoragePermission sets it to 1 when it had
     * to ask.
     */
    int runCount = 0;
    /**
     * Number of saves, kept in the SaveCount preference by updateCounter(1, ...).
     */
    int saveCount;

    /**
     * Receives touch events from surfaceTouchEvent and calls onTap, onDoubleTap, onLongPress,
     * onPinch and onRotate by name.
     */
    KetaiGesture gestureDetector;

    /**
     * colorStatus, blurState and freeFlagC are 1 while the color picker, the polygon row and the
     * star row are unlocked, as set by updateUnlockDate. cropLeft, cropTop, cropWidth and
     * cropHeight are the selection frame in screen pixels. touchCount is 1 during a one-finger
     * press and 2 once onPinch takes over.
     */
    int colorStatus = -1, blurState = -1, freeFlagC = -1,
            polygonSides, cropLeft, shapeType, starPoints, touchCount,
            cropTop, cropWidth, cropHeight;
    /**
     * starRatio divides the radius for the inner star vertices; strokeWidth is the outline width
     * in screen pixels, set in setup.
     */
    float starRatio, strokeWidth;
    /**
     * Color painted in mode 3: a swatch, or the last color taken from the chart by the picker.
     */
    int fillColor;
    int lastX;
    int lastY;
    /**
     * Last pinch focus point, written by onPinch.
     */
    float lastTouchX;
    float lastTouchY;
    /**
     * Icons built once by buildIcons for the resize handle, the crop button, the paint bucket and
     * the Share row.
     */
    PImage bottomRightHandle, cropIcon, bucketIcon, shareIcon;
    /**
     * True while the top-left handle is pressed; the release restores the frame area from the
     * cache.
     */
    boolean handleTopLeft = false;
    /**
     * canvas holds the working picture at decoded resolution and receives every edit. backBuffer
     * is a scratch black-and-white drawing that createStateBuffer turns into an icon's alpha;
     * saveIcon is one such icon.
     */
    PGraphics canvas, backBuffer, saveIcon;

    /**
     * Custom shape 6, loaded from an SVG in setup with its own style turned off so fill() colors
     * it.
     */
    PShape shape;
    /**
     * fileName is "a" until the picture is saved, and each edit or cache write resets it, so
     * sharing saves again after a change. cachePath is "a" until saveCache has run. imageUri keeps
     * the last picked picture's address as text.
     */
    String fileName = "a", imageUri, cachePath = "a";
    String folderPath = "a";
    /**
     * Press flags: applyMask is the top-right handle, draggingBottomRight the resize handle,
     * clearPressed and applyPressed the face panel rows; mouseReleased acts on each and clears it.
     * needsReset makes the next resize frame record its anchor.
     */
    boolean applyMask = false, draggingBottomRight = false, clearPressed = false,
            applyPressed = false, needsReset = false, saveRequested = false, shareRequested = false;
    /**
     * Set by a press on the bottom-left handle and cleared on every release.
     */
    boolean draggingBottomLeft = false;
    /**
     * Set by a press inside the frame, so updateAndDrawHandles moves the frame with the finger.
     */
    boolean draggingSelection = false;

    /**
     * cropState holds the Rated preference: 1 unlocks the fourth shape row, while 0 or -1 shows
     * the RATE badge. cropActive is 1 while the selection frame and its handles are shown.
     */
    int cropState = -1, cropActive = -1;
    /**
     * sourceImage is the second picture used by mode 1 and shape 7; it stays null until one is
     * picked. paletteImage is the color chart the picker samples.
     */
    PImage applyIcon, moreIcon, pixelIcon, arrowIcon, sourceImage, paletteImage,
            colorIcon, blurIcon, reloadIcon;
    /**
     * Top bar face button, merged from two masked layers by mergeLayers.
     */
    PImage faceIcon;
    PImage gearIcon;
    PImage closeIcon;
    PImage crossIcon;
    /**
     * Play badge shown on locked rows, built by buildPlayIcon.
     */
    PImage freeBadge;
    PImage loadIcon;
    /**
     * aspectLock, toggled by a double tap on the resize handle, holds the frame to a square or to
     * the mask picture's shape. aspectMode, toggled in the face panel, does the same for face
     * boxes.
     */
    int aspectLock = -1, aspectMode = -1;
    /**
     * minZoom is the zoom that fits the canvas between the bars; a pinch can reach 12 times it.
     * pinchDeltaX and pinchDeltaY hold the canvas point under the pinch, in canvas pixels from the
     * canvas centre.
     */
    float minZoom = 1, pinchDeltaX, pinchDeltaY;
    /**
     * Extra scale added to zoom when drawing, so a double tap can ease from the old zoom to the
     * fitted one; decayMomentum shrinks it each frame.
     */
    float extraZoom = 0;
    /**
     * Screen offsets added to the pan when drawing; a clamp sets them to the jump it made so the
     * picture eases into place, and decayMomentum shrinks them.
     */
    float deltaX = 0, deltaY = 0;
    /**
     * Offsets added to the drawn frame in the same way, eased by decayFling.
     */
    float flingX = 0.0f, flingY = 0.0f, cropWidthDelta = 0.0f, cropHeightDelta = 0.0f;
    /**
     * Mosaic coarseness multiplier. Each repeated application raises it, up to 128; pans and
     * pinches with the face panel closed, handle presses, reloads and new pictures reset it to 1.
     */
    int mosaicLevel = 1;
    /**
     * cornerMode 0, 1 and 2 give shape 0 no corner radius, a quarter of the width or half of it.
     * blurLevel multiplies the blur step the way mosaicLevel does, up to 4.
     */
    int cornerMode, blurLevel = 1;
    int cornerSize;
    int colorIndex;
    /**
     * The same array as colorPalette, assigned in setup: index 0 background, 1 top bar and accent,
     * 2 bottom bar, 3 handle fill.
     */
    int[] palette;

    // Start angle per polygon side count, indexed from 3 sides
    float[] polygonStartAngles = {-HALF_PI, -HALF_PI, -HALF_PI, -HALF_PI, -HALF_PI, -0.3926991F, -HALF_PI};
    /**
     * Read through palette by the bars, handles and menus.
     */
    int[] colorPalette = {0xFF2F2F2F, 0xFF00796B, 0xFF1B1B1B, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    /**
     * Three fill colors chosen by colorIndex, which must stay 0 to 2; index 2 is replaced by the
     * color picker.
     */
    int[] fillColors = {0xFF000000, 0xFFFFFFFF, 0xFF00796B};
    /**
     * Fill of each of the 16 shapes panel buttons in reading order; the chosen button gets the
     * accent color and the rest dark grey.
     */
    int[] shapeButtonColors = {0xFF00796B, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,
            0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,
            0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,};
    // Panel states: 1 open, -1 closed
    int mainMenu = -1, faceMenu = -1, aboutPanel = -1,
            shapesPanel = -1, colorPanel = -1,
            optionsMenu = 1, sliderDragging = -1;
    /**
     * Which part of the color chart the picking finger last entered: 1 the top strip, -1 the lower
     * left part.
     */
    int dragDirX = 1;
    int touchHandled = -1;	// 1 once a control has taken the current press
    /**
     * 1 while a drag on the color chart picks colors; mouseReleased puts it back to -1.
     */
    int colorPickerActive = -1;
    /**
     * True while a handle or the frame is held, which keeps mouseDragged from panning and a double
     * tap from refitting.
     */
    boolean dragging = false;
    /**
     * Set when savingIMG finishes, which shows the saved prompt in place of the bottom bar.
     */
    boolean saveDialogVisible = false;
    /**
     * Face box scale from the face panel slider, 0.5 to 1.5.
     */
    float faceScale = 1;
    /**
     * Slider knob offset from the panel centre in pixels, kept between presses.
     */
    float offsetX = 0;
    /**
     * faceMenuAlpha, aboutAlpha, mainMenuAlpha and optionsMenuAlpha keep their panels drawn while
     * above 0, even after the matching flag leaves 1.
     */
    float mainMenuAlpha = 0;
    /**
     * Each fade alpha steps by 25.5 per frame, so a panel opens or closes in ten frames.
     */
    float faceMenuAlpha = 0, aboutAlpha = 0;
    // Fade alphas of the panels, 255 when fully shown
    float shapesAlpha = 0, colorAlpha = 0, optionsMenuAlpha = 0;
    /**
     * colorBuffer is a white silhouette of sourceImage used as its preview; iconLayerA and
     * iconLayerB are the two layers of faceIcon; photoIcon and clearIcon are masked white icons.
     */
    PGraphics colorBuffer, iconLayerA, iconLayerB, photoIcon, clearIcon;
    /**
     * Starts empty, so the face loop draws nothing and faceIcon stays greyed until faces are
     * set.
     */
    KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
    /**
     * 0 until faceScan has run on the current canvas, then 1; a new picture or a turn sets it back
     * to 0.
     */
    int faceDetectState = 0;
    /**
     * A value of 1 makes faceIcon swing; each mask copy resets it to 0.
     */
    int faceScanActive = 0, quarterTurns = 0, storageGranted = -1;
    /**
     * Counts quarter turns from 400; quarterTurns is its remainder by 4.
     */
    int turnCount = 400;
    /**
     * Twist gathered by onRotate since the last turn or release, in radians.
     */
    float rotateAngle = 0.0F;
    /**
     * Counts qualifying double taps on the first run; the seventh unlocks everything.
     */
    int secretTapCount = 0;
    int rewardItem = -1;	// Which locked feature the rewarded video unlocks
    /**
     * rewardState becomes 1 after a reward. customUnlocked comes from the OK preference and
     * becomes 1 after the rating wait or the hidden taps; any value but -1 stops the ad tasks in
     * draw().
     */
    int rewardState = -1, customUnlocked = -1;
    /**
     * 840 calls until the first reset; bannerHideCountdown starts below zero.
     */
    int bannerShowCountdown = 840, bannerHideCountdown = -90, pauseState = 2;

    /**
     * Returns a writable storage root. Each /mnt candidate that is a writable folder and accepts a
     * test folder becomes the choice, so the last one that passes wins, while one that refuses the
     * test folder clears an earlier choice. With no choice left it falls back to the primary
     * external storage folder.
     */
    public static String findExternalStorage() {
        List<String> candidates = Arrays.asList("external_sd", "ext_sd", "external", "extSdCard", "sdcard2");

        String bestPath = null;

        for (String candidate : candidates) {
            File mount = new File("/mnt/", candidate);

            if (!mount.isDirectory() || !mount.canWrite()) {
                continue;
            }

            String realPath = mount.getAbsolutePath();
            File testDir = new File(realPath, "test_");

            // A writable mount that refuses the test folder discards the earlier find
            if (!testDir.mkdirs()) {
                bestPath = null;
                continue;
            }

            // The test folder was only a probe, so it is removed at once.
            testDir.delete();
            bestPath = realPath;
        }

        File result = bestPath != null
                ? new File(bestPath)
                : new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        return result.getAbsolutePath();
    }

    Uri fileUri;
    int sampleSize;
    float unit;
    BitmapFactory.Options decodeOptions;

    /**
     * Decodes a picture at a power-of-two sample size that keeps its pixel count under a limit set
     * by device memory. The stream is opened twice: the first pass reads only the size, the second
     * decodes; decodeOptions keeps the final options in a field.
     */
    private Bitmap decodeBitmapByArea(Uri imageUri, int reqWidth, int reqHeight) {
        try {


            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            removeCache(canvas);
            // Decode dimensions first
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Calculate inSampleSize
            sampleSize = 1;
            // Compute approximate memory usage and reduce dimensions by powers of two
            long memoryUsage = options.outWidth * options.outHeight;
            // Set limits
            long maxMemoryUsage = constrain(round(round(getTotalMemory() / 1000000) / 512f), 1, 3) * 3 * (1024 * 1000);
// reduce the dimensions by powers of two until we are under the limit:
            if (memoryUsage > maxMemoryUsage) {

                // The limit in pixels is total memory in MB over 512, rounded and held to 1..3,
                // times 3,072,000; about 2,000,000,000 bytes gives round(3.9) = 4, held to 3, so
                // 9,216,000, and an unreadable /proc/meminfo (-1) gives tier 1 and 3,072,000. The
                // loop doubles the sample size and n-- repeats it while the sampled count is still
                // over: a 4000x3000 picture stops at 2, giving 2000x1500.
                for (int n = 0; n < 1; n++) {
                    sampleSize *= 2;
                    if ((memoryUsage / (sampleSize * sampleSize)) > maxMemoryUsage) {
                        n--;
                    }
                }
            }
            // The bounds pass has read this stream, so it is closed and a new one opened for the
            // real decode.
            inputStream.close();


            // Decode bitmap with inSampleSize set
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;

            InputStream inputStream1 = getContentResolver().openInputStream(imageUri);


            Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream1, null, decodeOptions);
            inputStream1.close();
            return tempBitmap;
        } catch (IOException e) {
            // Any IO error gives null instead of a bitmap.
            return null;
        }
    }


    /**
     * Same two-pass decode as decodeBitmapByArea with a limit nine times smaller, for the mask
     * picture: 1,024,000 pixels at the top tier, so a 4000x3000 picture is sampled at 4 into
     * 1000x750.
     */
    private Bitmap decodeBitmapByAreaDiv9(Uri imageUri, int reqWidth, int reqHeight) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);

            removeCache(sourceImage);
            // Decode dimensions first
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // Calculate inSampleSize
            int inSampleSize = 1;
            // Compute approximate memory usage and reduce dimensions by powers of two
            long memoryUsage = options.outWidth * options.outHeight;
            // Set limits
            long maxMemoryUsage = (constrain(round(round(getTotalMemory() / 1000000) / 512f), 1, 3) * 3 * (1024 * 1000)) / 9;
            // reduce the dimensions by powers of two until we are under the limit:
            if (memoryUsage > maxMemoryUsage) {
                for (int n = 0; n < 1; n++) {
                    inSampleSize *= 2;
                    if ((memoryUsage / (inSampleSize * inSampleSize)) > maxMemoryUsage) {
                        n--;
                    }
                }
            }
            inputStream.close();

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = inSampleSize;

            InputStream inputStream1 = getContentResolver().openInputStream(imageUri);


            Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream1, null, options1);
            inputStream1.close();
            return tempBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Requests the next rewarded video; called at start while something is locked and again after
     * a video closes or fails to load.
     */
    private void loadAd() {
        adLoader.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder()
                        .build());
    }

    /**
     * Shares the last saved file by rebuilding its path from fileName under the storage root, so
     * the file must already be there; mouseReleased saves first whenever fileName is "a".
     */
    private void shareImage() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        // Create the URI from the media
        File media = new File(new File(findExternalStorage(), "Pictures/Blur Easy") + "/" + fileName);
        Uri uri = Uri.fromFile(media);

        // Add the URI to the Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
// For N and above:
            uri = FileProvider.getUriForFile(ICA.this, "com.dravotor.ica.provider", media);
        }

        share.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(share, "Share Image"));
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Reloads at once so another video is ready for the next locked tap.
        loadAd();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Draws the frame at the given screen rectangle with a translucent white outline; mode 3
     * previews the fill color at alpha 60.
     */
    public void drawSelectionFrame(float x, float y, float w, float h) {

        strokeWeight(strokeWidth);
        stroke(255, 160);
        noFill();
        if (mode == 3) {
            fill(fillColor, 60);
        }
        if (draggingSelection) {
            fill(palette[1], 60);
        }
        // Mode 1 draws the source image as the frame, whatever shapeType is. While draggingSelection
        // is set, the palette fill overrides the mode 3 fill.
        drawShape(mode == 1 ? 7 : shapeType, x, y, w, h);
        noStroke();
    }

    /**
     * Moves, resizes and draws the selection frame for one frame. The x, y, w, h passed in already
     * include the easing offsets, and results go back to cropLeft, cropTop, cropWidth and
     * cropHeight, so each call builds on the previous frame plus the finger movement since then
     * (mouseX - pmouseX).
     */
    public void updateAndDrawHandles(float x, float y, float w, float h, int type) {


        // Moving the frame: at a screen edge the finger movement also pans the picture, then the
        // frame is kept over the picture and half a handle inside the screen.
        if (draggingSelection) {

            float halfX = width >> 1;
            float halfY = height >> 1;

            float maxPan = (canvas.width >> 1) * zoom;

            float maxPanY = (canvas.height >> 1) * zoom;

            float deltaX = 0;
            float deltaY = 0;
            // Each edge test takes the whole finger movement as pan, so the picture scrolls under
            // the frame while the frame rests at the edge.
            if (x < 1 + handleSize / 2) {
                deltaX = mouseX - pmouseX;
            }
            if (x + w > width - handleSize / 2 - 1) {
                deltaX = mouseX - pmouseX;
            }
            if (y < 1 + unit + handleSize / 2) {
                deltaY = mouseY - pmouseY;
            }

            if (y + h > height - unit - handleSize / 2 - 1) {
                deltaY = mouseY - pmouseY;

            }

            // hX and hY limit how far the canvas centre may move from the screen centre: half the
            // screen less half a handle (and a bar), capped at half the scaled canvas.
            float hX = constrain(halfX - handleSize / 2, 0, maxPan);
            float hY = constrain(halfY - handleSize / 2 - unit, 0, maxPanY);

            // panX - deltaX moves the picture against the finger. Example: screen 1080 wide,
            // handleSize 132, canvas 2000 at zoom 1 gives maxPan 1000 and hX 474, so panX stays
            // within 540 ± 526.
            panX = halfX + constrain(panX - halfX - deltaX, -maxPan + hX, +maxPan - hX);
            panY = halfY + constrain(panY - halfY - deltaY, -maxPanY + hY, +maxPanY - hY);

            // minX is the picture's left edge on screen but at least half a handle from the screen
            // edge; maxX is the picture's right edge less the frame width, held inside the screen.
            float minX = constrain(panX - (canvas.width >> 1) * zoom, handleSize / 2, x + w - handleSize / 2);

            float maxX = constrain(((canvas.width * zoom) - w) + panX - (canvas.width >> 1) * zoom, minX, width - handleSize / 2 - w);

            // The frame follows the finger's movement since the last frame, clamped to that range.
            cropLeft = round(constrain(x + (mouseX - pmouseX), minX, maxX));

            float minY = constrain(panY - (canvas.height >> 1) * zoom, handleSize / 2 + unit, height - unit - handleSize / 2);
            float maxY = constrain(((canvas.height * zoom) - h) + panY - (canvas.height >> 1) * zoom, minY,
                    height - unit - handleSize / 2 - h);

            cropTop = round(constrain(y + (mouseY - pmouseY), minY, maxY));

        }
        // Resizing from the bottom-right handle. When the frame reaches the right or bottom screen
        // edge, zoom shrinks a little each frame while the canvas point under the frame's top-left
        // corner stays put, so the frame can keep covering more of the picture.
        if (draggingBottomRight) {
            // First frame of a resize: record that corner in canvas pixels from the canvas centre.
            if (needsReset) {
                resizeAnchorX = (cropLeft - panX) / zoom;
                resizeAnchorY = (cropTop - panY) / zoom;
                needsReset = false;
            }
            // Zoom step per frame; at 1080 pixels wide it is 1080 * 0.008 / 450 = 0.0192.
            float sensitivity = width * 0.008f / 450f;
            // At the right edge zoom steps down, held between minZoom and 8 times it.
            if ((x + w > width - handleSize / 2 - 1)) {
                zoom = constrain(zoom - sensitivity, minZoom, minZoom * 8);
                panX = cropLeft + (-resizeAnchorX) * zoom;
                panY = cropTop + (-resizeAnchorY) * zoom;
            }

            // At the bottom edge zoom steps only while it is above minZoom.
            if ((y + h > height - unit - handleSize / 2 - 1)) {
                if (zoom > minZoom) {
                    zoom = constrain(zoom - sensitivity, minZoom, minZoom * 8);
                    panX = cropLeft + (-resizeAnchorX) * zoom;
                    panY = cropTop + (-resizeAnchorY) * zoom;
                }
            }
            // Largest frame size: from the frame corner to the picture's right or bottom edge on
            // screen, no more than the space to the screen edge less half a handle and the bottom
            // bar, and no less than minCropSize.
            float maxX = constrain(((canvas.width * zoom) - x + panX) - (canvas.width >> 1) * zoom,
                    minCropSize,
                    width - handleSize / 2 - x);

            float maxY = constrain(((canvas.height * zoom) - y + panY) - (canvas.height >> 1) * zoom,
                    minCropSize,
                    height - handleSize / 2 - unit - y);

            // With aspectLock 1 the frame grows along whichever side runs out of room first and
            // the other side follows: the mask picture's proportions in mode 1 or with shape 7, a
            // square otherwise.
            if (aspectLock != -1) {
                if (aspectLock == 1) {

                    if (mode == 1 || shapeType == 7) {
                        // If the picture's proportion is taller than the free space, height leads;
                        // with a 400x200 mask picture a height of 300 gives a width of 600.
                        if (((float) sourceImage.height / sourceImage.width) >= (maxY / maxX)) {
                            cropHeight = round(constrain(h + (mouseY - pmouseY), minCropSize, maxY));
                            cropWidth = cropHeight * sourceImage.width / sourceImage.height;
                        } else {
                            cropWidth = round(constrain(w + (mouseX - pmouseX), minCropSize, maxX));
                            cropHeight = cropWidth * sourceImage.height / sourceImage.width;
                        }

                    } else {
                        // A square takes the smaller limit so both sides fit.
                        if (maxX <= maxY) {
                            cropWidth = round(constrain((w + (mouseX - pmouseX)), minCropSize, maxX));
                            cropHeight = cropWidth;
                        } else {
                            cropHeight = round(constrain((h + (mouseY - pmouseY)), minCropSize, maxY));
                            cropWidth = cropHeight;
                        }
                    }


                }

            } else {

                // Unlocked, each side follows the finger on its own.
                cropWidth = round(constrain(w + (mouseX - pmouseX), minCropSize, maxX));

                cropHeight = round(constrain((h + (mouseY - pmouseY)), minCropSize, maxY));

            }
        }


        // Draws the frame at the values passed in, then the four corner handles: clear at
        // top-left, apply at top-right, resize at bottom-right and the turn arrows at bottom-left.
        drawSelectionFrame(x, y, w, h); //current shape size

        noStroke();

        // Handle discs are handleSize / 1.6 across; a pressed handle is filled with the accent and
        // its icon drawn white.
        float bSize = handleSize / 1.6f;
        tint(palette[1]);
        fill(palette[3]);
        if (handleTopLeft) {
            fill(palette[1]);
            tint(255);
        }

        ellipse(x, y, bSize, bSize);
        image(clearIcon, x, y);
        tint(palette[1]);

        fill(palette[3]);
        if (applyMask) {
            fill(palette[1]);
            tint(255);
        }

        ellipse(x + w, y, bSize, bSize);
        image(applyIcon, x + w, y);

        tint(palette[1]);

        fill(palette[3]);

        if (draggingBottomRight) {
            fill(palette[1]);
            tint(255);
        }

        // A locked aspect shows as an accent ring around the resize handle.
        if (aspectLock == 1) {
            stroke(palette[1]);
        }

        ellipse(x + w, y + h, bSize, bSize);
        noStroke();
        image(bottomRightHandle, x + w, y + h);

        tint(palette[1]);
        fill(palette[3]);
        ellipse(x, y + h, bSize, bSize);
        // The bottom-left icon is drawn grey.
        tint(200);
        image(arrowIcon, x, y + h);
        noTint();
        noStroke();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

        // A failed load retries at once.
        loadAd();

    }

    /**
     * Draws a shape into the screen renderer with its top-left at x, y using the current fill and
     * stroke. Shapes 6 and 7 are placed by their centre because shapeMode and imageMode are
     * CENTER; shape 7 draws sourceImage, darkened to alpha 120 outside mode 1.
     */
    public void drawShape(int type, float x, float y, float w, float h) {
        switch (type) {
            case 0:
                // Corner radius 0, a quarter or a half of the width for cornerMode 0, 1 and 2.
                rect(x, y, w, h,
                        cornerMode == 2 ? w / 2 : cornerMode == 1 ? w / 4 : 0);
                break;
            case 1:
                ellipse(x + w / 2, y + h / 2, w, h);
                break;
            case 2:
                drawPolygon(g, x, y, w, h, polygonSides);
                break;
            case 3:
                drawStar(g, x, y, w, h, starPoints, starRatio);
                break;
            case 4:
                drawHeart(g, x, y, w, h);
                break;
            case 5:
                drawPetal(g, x, y, w, h);
                break;
            case 6:
                shape(shape, (x + w / 2), (y + h / 2), w, h);
                break;
            case 7:

                if (mode != 1) {
                    tint(0, 120);
                }
                image(sourceImage, (x + w / 2), (y + h / 2), w, h);
                noTint();

                break;

        }
    }


    /**
     * Reads and writes the unlock dates in the default shared preferences. select -1 seeds them,
     * 0, 1 and 2 refresh colorStatus, blurState and freeFlagC, and 3 handles the rating unlock. A
     * status of 1 first moves the chosen date to one month from now; a flag is 1 while its date
     * lies in the future, so a reward unlocks a row for a month.
     */
    public void updateUnlockDate(int select, int status) {
        long timeInMillis;
        Calendar cal = Calendar.getInstance(), now = Calendar.getInstance();
        switch (select) {
            // First run only: with no color date stored, all three dates are set six months back
            // so every row starts locked, and Rated becomes -1.
            case -1:
                timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateColor", 0);
                if (timeInMillis == 0) {
                    cal.add(Calendar.MONTH, -6);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DateColor", cal.getTimeInMillis())
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DatePoly", cal.getTimeInMillis())
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DateStar", cal.getTimeInMillis())
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Rated", -1).apply();
                }
                break;
            case 0: // color
                timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateColor", 0);
                if (status == 1) {
                    cal.add(Calendar.MONTH, 1);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DateColor", cal.getTimeInMillis())
                            .apply();
                    timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateColor", 0);
                }

                // cal is reused to hold the stored time and compared with the current time in now.
                cal.setTime(new Date(timeInMillis));

                if (cal.before(now)) {
                    colorStatus = -1;
                } else {
                    colorStatus = 1;
                }
                break;
            case 1: // polygon
                timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DatePoly", 0);
                if (status == 1) {
                    cal.add(Calendar.MONTH, 1);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DatePoly", cal.getTimeInMillis())
                            .apply();
                    timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DatePoly", 0);
                }

                cal.setTime(new Date(timeInMillis));

                if (cal.before(now)) {
                    blurState = -1;
                } else {
                    blurState = 1;
                }
                break;
            case 2: //star

                timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateStar", 0);
                if (status == 1) {
                    cal.add(Calendar.MONTH, 1);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DateStar", cal.getTimeInMillis())
                            .apply();
                    timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateStar", 0);
                }
                cal.setTime(new Date(timeInMillis));

                if (cal.before(now)) {
                    freeFlagC = -1;
                } else {
                    freeFlagC = 1;
                }
                break;
            case 3: // rate to enable custom settings

                // Rating: status 1 stores a time seven seconds ahead. On a later call, such as
                // onResume's with status 0, while cropState is 0 and that time has passed, Rated
                // becomes 1, a toast shows and customUnlocked becomes 1.
                if (status == 1) {

                    cal.add(Calendar.SECOND, 7);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putLong("DateCustom", cal.getTimeInMillis()).apply();
                }

                if (cropState == 0) {
                    timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateCustom", 0);

                    cal.setTime(new Date(timeInMillis));
                    if (cal.before(now)) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Rated", 1).apply();
                        Toast toast = Toast.makeText(this, "Custom Shapes Unlocked", Toast
                                .LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, round(unit * 1.2f));
                        toast.show();
                        customUnlocked = 1;
                    }
                }

                // cropState always ends as the stored Rated value, 0 when none is stored.
                cropState = PreferenceManager.getDefaultSharedPreferences(this).getInt("Rated", 0);

                break;

        }


    }

    /**
     * Applies the current effect inside the selection frame. The frame is mapped from screen to
     * canvas pixels, then mode 0 blurs, mode 2 pixelates, mode 1 draws sourceImage and mode 3
     * fills with fillColor, each in the chosen shape; any other mode returns without drawing.
     */
    public void applyCensor(int touchX, int touchY, int touchWidth, int touchHeight) {
        fileName = "a";
        saveDialogVisible = false;
        // Screen to canvas is (screen - pan) / zoom plus half the canvas; touchX 600, panX 540,
        // zoom 0.5 and a canvas 2000 wide give left 120 + 1000 = 1120.
        int left = PApplet.round((touchX - panX) / zoom + canvas.width / 2);
        int top = PApplet.round((touchY - panY) / zoom + canvas.height / 2);
        int scaledWidth = PApplet.round(touchWidth / zoom);
        int scaledHeight = PApplet.round(touchHeight / zoom);
        // Keeps the region inside the canvas and at least minCropSize screen pixels wide and
        // high.
        int regionX = PApplet.constrain(left, 0, canvas.width - PApplet.round(minCropSize / zoom));
        int regionY = PApplet.constrain(top, 0, canvas.height - PApplet.round(minCropSize / zoom));
        int regionW = PApplet.constrain(scaledWidth, PApplet.round(minCropSize / zoom), canvas.width - regionX);
        int regionH = PApplet.constrain(scaledHeight, PApplet.round(minCropSize / zoom), canvas.height - regionY);
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode != 3) {
                        return;
                    }
                    canvas.beginDraw();
                    canvas.noSmooth();
                    canvas.noStroke();
                    drawShape(shapeType, regionX, regionY, regionW, regionH, fillColor);
                } else {
                    // Mosaic: sample the region into a small grid, then scale it back over the shape
                    canvas.beginDraw();
                    canvas.noSmooth();
                    canvas.noStroke();
                    // Cell size is the average side over at most 64, times mosaicLevel. A 640x640
                    // region at level 1 gives 10, so 64x64 cells; a second application at level 2
                    // gives 20 and 32x32 cells.
                    int average = (regionW + regionH) / 2;
                    int step = average / PApplet.constrain(64, 1, average);
                    int divisor = step * mosaicLevel;
                    // A cell of one pixel would show no blocks, so the level is raised for the
                    // next call.
                    if (divisor == 1) {
                        mosaicLevel++;
                    }
                    // At least 4 cells across and each cell at least two pixels wide.
                    int cellsX = PApplet.constrain(regionW / divisor, 4, regionW / 2);
                    int cellsY = PApplet.constrain(regionH / divisor, 4, regionH / 2);
                    mosaicLevel = PApplet.constrain(mosaicLevel + 1, 2, 128);
                    PGraphics graphics = createGraphics(cellsX, cellsY, JAVA2D);
                    graphics.beginDraw();
                    graphics.loadPixels();
                    // The region is sampled at each cell centre before the green marker is
                    // painted, so the grid holds the picture rather than the marker.
                    canvas.loadPixels();
                    int index = 0;
                    for (int row = 0; row < cellsY; row++) {
                        for (int col = 0; col < cellsX; col++) {
                            int cellWidth = regionW / cellsX;
                            int sampleX = regionX + cellWidth * col + cellWidth / 2;
                            int cellHeight = regionH / cellsY;
                            int sampleY = regionY + cellHeight * row + cellHeight / 2;
                            // Clamped so a sample stays inside the pixel array.
                            int pixelIndex = PApplet.constrain(sampleX + sampleY * canvas.width, 0, canvas.pixels.length - 1);
                            int pixel = canvas.pixels[pixelIndex];
                            graphics.pixels[index] = pixel;
                            index++;
                        }
                    }
                    graphics.updatePixels();
                    graphics.endDraw();
                    // Paints the shape in pure green as a marker; fillMaskScaled then stretches
                    // the grid over the region and replaces only green pixels, which gives the
                    // blocks the shape's outline.
                    drawShape(shapeType, regionX, regionY, regionW, regionH, color(0, 255, 0));
                    fillMaskScaled(graphics, canvas, regionX, regionY, regionW, regionH);
                }
            } else {
                if (sourceImage == null) {
                    return;
                }
                canvas.beginDraw();
                // Draws sourceImage stretched over the region with its edges blended by alpha; no
                // marker is used, so its transparent parts leave the picture visible.
                resampleBilinear(sourceImage, sourceImage.width, sourceImage.height, canvas, regionX, regionY, regionW, regionH);
            }
        } else {
            // Blur: downsample the region, blur it, then scale it back over the shape
            int average = (regionW + regionH) / 2;
            // Step is the average side over at most 256, times blurLevel. An 800x600 region gives
            // 700 / 256 = 2, so 400x300 cells at level 1 and 200x150 at level 2.
            int step = average / PApplet.constrain(256, 1, average) * blurLevel;
            // At least 16 cells each way.
            int cellsX = PApplet.constrain(regionW / step, 16, regionW);
            int cellsY = PApplet.constrain(regionH / step, 16, regionH);
            // Raised after use, so repeated applications on the same spot blur harder, up to 4.
            blurLevel = PApplet.constrain(blurLevel + 1, 1, 4);
            canvas.beginDraw();
            canvas.noSmooth();
            canvas.noStroke();
            PGraphics graphics = createGraphics(cellsX, cellsY, JAVA2D);
            graphics.beginDraw();
            graphics.loadPixels();
            canvas.loadPixels();
            int index = 0;
            for (int row = 0; row < cellsY; row++) {
                for (int col = 0; col < cellsX; col++) {
                    int cellWidth = regionW / cellsX;
                    int sampleX = cellWidth * col + regionX + cellWidth / 2;
                    int cellHeight = regionH / cellsY;
                    int sampleY = regionY + cellHeight * row + cellHeight / 2;
                    int pixelIndex = sampleX + sampleY * canvas.width;
                    int pixel = canvas.pixels[pixelIndex];
                    graphics.pixels[index] = pixel;
                    index++;
                }
            }
            graphics.updatePixels();
            // A radius of 6 cells on the small copy; at a step of 2 that spreads over about 12
            // canvas pixels each way.
            stackBlur(graphics, 6);
            graphics.endDraw();
            drawShape(shapeType, regionX, regionY, regionW, regionH, color(0, 255, 0));
            // Scales the blurred grid back over the region with bilinear filtering, writing only
            // where the green marker is.
            blendMasked(graphics, graphics.width, graphics.height, canvas, regionX, regionY, regionW, regionH);
        }
        // Every branch that reaches here has called canvas.beginDraw.
        canvas.endDraw();
    }

    /**
     * Canvas version of drawShape: fills the shape in shapeColor at canvas pixels, without stroke
     * as its callers set. Shape 7 paints shapeColor wherever the scaled sourceImage is not fully
     * transparent.
     */
    public void drawShape(int type, int x, int y, int shapeWidth, int shapeHeight, int shapeColor) {
        canvas.fill(shapeColor);
        switch (type) {
            case 0:
                {
                    int radius = 0;
                    if (cornerMode != 1) {
                        if (cornerMode == 2) {
                            radius = shapeWidth / 2;
                        }
                    } else {
                        radius = shapeWidth / 4;
                    }
                    canvas.rect(x, y, shapeWidth, shapeHeight, radius);
                    break;
                }
            case 1:
                canvas.ellipse(shapeWidth / 2 + x, shapeHeight / 2 + y, shapeWidth, shapeHeight);
                break;
            case 2:
                drawPolygon(canvas, x, y, shapeWidth, shapeHeight, polygonSides);
                break;
            case 3:
                drawStar(canvas, x, y, shapeWidth, shapeHeight, starPoints, starRatio);
                break;
            case 4:
                drawHeart(canvas, x, y, shapeWidth, shapeHeight);
                break;
            case 5:
                drawPetal(canvas, x, y, shapeWidth, shapeHeight);
                break;
            case 6:
                canvas.shape(shape, x, y, shapeWidth, shapeHeight);
                break;
            case 7:
                {
                    // Shape 7 needs sourceImage to be set.
                    drawImageMask(sourceImage, sourceImage.width, sourceImage.height, canvas, x, y, shapeWidth, shapeHeight, shapeColor);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Loads a picture sent in through a share intent's stream extra and prepares it like a gallery
     * pick: canvas from the decoded bitmap, cache and face scan on background threads, zoom fitted
     * between the bars, frame over the whole picture and menus closed. Without a stream it does
     * nothing.
     */
    public void loadSharedImage(Intent intent) {
        Uri streamUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
        if (streamUri != null) {
            fileUri = streamUri;
            pickTarget = 1;
            Bitmap bitmap = decodeBitmapByArea(fileUri, this.width, this.height);
            canvas = createGraphics(bitmap.getWidth(), bitmap.getHeight(), JAVA2D);
            canvas.beginDraw();
            canvas.loadPixels();
            // Copies the ARGB pixels straight into the canvas array; updatePixels makes them take
            // effect.
            bitmap.getPixels(canvas.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.updatePixels();
            canvas.endDraw();
            faceDetectState = 0;
            cachePath = "a";
            // saveCache and faceScan run by name on their own threads, so cachePath and faces fill
            // in later while draw() keeps running.
            thread("saveCache");
            thread("faceScan");
            float availableWidth = this.width;
            float availableHeight = this.height - unit * 2.0F;
            // Fit the image into the area between the bars
            if (availableHeight / availableWidth >= (float) canvas.height / canvas.width) {
                zoom = (availableWidth - handleSize) / canvas.width;
            } else {
                zoom = (availableHeight - handleSize) / canvas.height;
            }
            minZoom = zoom;
            panX = width / 2;
            panY = this.height / 2;
            quarterTurns = 0;
            // The frame starts over the whole picture; extraZoom is added so it matches the
            // picture as drawn.
            cropLeft = PApplet.round(width / 2 - canvas.width * (zoom + extraZoom) / 2.0F);
            cropTop = PApplet.round(this.height / 2 - canvas.height * (zoom + extraZoom) / 2.0F);
            cropWidth = PApplet.round(canvas.width * (zoom + extraZoom));
            cropHeight = PApplet.round(canvas.height * (zoom + extraZoom));
            mode = 0;
            mainMenu = -1;
            faceMenu = -1;
            aboutPanel = -1;
            optionsMenu = -1;
            cropActive = 1;
            mainMenuAlpha = 0.0F;
            faceMenuAlpha = 0.0F;
            aboutAlpha = 0.0F;
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // rewardItem was set by the locked row that started the video: 0 color picker, 1 polygons,
        // 2 stars.
        int feature = rewardItem;
        Toast toast = Toast.makeText(this,
                feature != 0 ? feature != 1 ? feature != 2 ? "Unlocked" : "Star Shapes Unlocked" : "Polygon Shapes Unlocked"
                : "Color Palette Unlocked", Toast.LENGTH_SHORT);
        // The toast sits 1.2 bar heights below the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, PApplet.round(unit * 1.2F));
        toast.show();
        updateUnlockDate(rewardItem, 1);
        // rewardState becomes 1 only after updateUnlockDate has been called.
        rewardState = 1;
    }

    // Teardrop curve: x = sin(t) * sin(t / 2)^m, y = cos(t)
    public void drawPetal(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight) {
        // The exponent is 56 mapped from 0..400 onto 0..5, which is 0.7.
        float exponent = PApplet.map(56.0F, 0.0F, 400.0F, 0.0F, 5.0F);
        float halfWidth = shapeWidth / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        graphics.beginShape();
        // 90 points 4 degrees apart. sin(t / 2) is 0 at both ends, which pulls the outline to a
        // point at the top centre while the bottom stays round; 0.85 narrows the width.
        for (int step = 0; step < 90; step++) {
            float angle = step * 4;
            float yOffset = PApplet.cos(PApplet.radians(angle)) * halfHeight + halfHeight;
            graphics.vertex(PApplet.sin(PApplet.radians(angle)) * PApplet.pow(PApplet.sin(PApplet.radians(angle) / 2.0F), exponent)
                    * halfWidth * 0.85F + halfWidth + x, y + shapeHeight - yOffset);
        }
        // Repeats the first point, the tip at x + halfWidth, y.
        float closingOffset = halfHeight + PApplet.cos(PApplet.radians(0.0F)) * halfHeight;
        graphics.vertex(x + (halfWidth + PApplet.sin(PApplet.radians(0.0F))
                * PApplet.pow(PApplet.sin(PApplet.radians(0.0F) / 2.0F), exponent) * halfWidth * 0.85F), y + shapeHeight - closingOffset);
        graphics.endShape(CLOSE);
    }

    /**
     * Draws a regular polygon inside the box, inset by half the stroke so the outline stays in it.
     * The start angle comes from polygonStartAngles at sides - 3, so sides must be 3 to 9;
     * -HALF_PI there puts the first vertex straight up.
     */
    public void drawPolygon(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight, int sides) {
        float halfWidth = shapeWidth / 2.0F;
        float radiusX = halfWidth - strokeWidth / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        float radiusY = halfHeight - strokeWidth / 2.0F;
        graphics.beginShape();
        int angleIndex = sides - 3;
        // Steps 2π / sides around from the start angle; CLOSE joins the last vertex back to the
        // first.
        for (float angle = -polygonStartAngles[angleIndex]; angle <= TWO_PI - polygonStartAngles[angleIndex]; angle += TWO_PI / sides) {
            graphics.vertex(x + halfWidth + PApplet.cos(angle) * radiusX, y + halfHeight - PApplet.sin(angle) * radiusY);
        }
        graphics.endShape(CLOSE);
    }

    /**
     * Draws a star whose outer points start straight up, each followed by an inner vertex half a
     * step later at the radius divided by ratio; a ratio of 2.617801 puts the inner vertices at
     * about 0.382 of the outer radius.
     */
    public void drawStar(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight, int points, float ratio) {
        float halfWidth = shapeWidth / 2.0F;
        float radiusX = halfWidth - strokeWidth / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        float radiusY = halfHeight - strokeWidth / 2.0F;
        graphics.beginShape();
        // From -3π/2, where cosine is 0 and sine 1, to π/2: one lap.
        for (float angle = -4.712389F; angle <= 1.5707965F; angle += TWO_PI / points) {
            float centerX = x + halfWidth;
            float outerX = PApplet.cos(angle) * radiusX + centerX;
            float centerY = y + halfHeight;
            graphics.vertex(outerX, centerY - PApplet.sin(angle) * radiusY);
            float innerAngle = TWO_PI / (points * 2) + angle;
            graphics.vertex(centerX + PApplet.cos(innerAngle) * radiusX / ratio, centerY - PApplet.sin(innerAngle) * radiusY / ratio);
        }
        graphics.endShape(CLOSE);
    }

    // Uses the blue channel of the mask as alpha wherever the target is not transparent
    public void applyAlphaMask(PGraphics target, PGraphics mask) {
        // The mask must have no more pixels than the target. Transparent target pixels stay
        // transparent; createStateBuffer passes an all-white square, so the icon turns white where
        // the drawing was white and clear where it was black.
        target.loadPixels();
        mask.loadPixels();
        for (int index = 0; index < mask.pixels.length; index++) {
            if (alpha(target.pixels[index]) != 0.0F) {
                int[] pixels = target.pixels;
                pixels[index] = (mask.pixels[index] & 0xff) << 24 | pixels[index] & 0xffffff;
            }
        }
        target.updatePixels();
    }

    // Stack blur, horizontal pass then vertical pass; the result is fully opaque
    public void stackBlur(PImage image, int radius) {
        // Blurs in place with triangular weights, radius + 1 - |offset| for each neighbour within
        // radius; pixels past the border repeat the edge pixel.
        image.loadPixels();
        // A radius below 1 leaves the pixels as loaded, without updatePixels.
        if (radius < 1) {
            return;
        }
        int[] pixels = image.pixels;
        int width = image.width;
        int height = image.height;
        int widthMax = width - 1;
        int heightMax = height - 1;
        int pixelCount = width * height;
        int diameter = radius + radius + 1;
        // Per-channel results of the horizontal pass, read by the vertical pass.
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        int[] limits = new int[PApplet.max(width, height)];
        // The weights add up to (radius + 1)², which is divisor: 49 for radius 6. divide[] turns a
        // weighted sum straight into the average, and 49 * 256 entries cover every possible sum.
        int half = diameter + 1 >> 1;
        int divisor = half * half;
        int tableSize = divisor * 256;
        int[] divide = new int[tableSize];
        for (int value = 0; value < tableSize; value++) {
            divide[value] = value / divisor;
        }
        // A ring holding the 2 * radius + 1 pixels under the window.
        int[][] stack = new int[diameter][3];
        int radiusPlusOne = radius + 1;
        int pixelIndex = 0;
        int rowStart = 0;
        for (int row = 0; row < height; row++) {
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            // Fills the window for a row's first pixel, with positions left of the row repeating
            // pixel 0. outSum gathers the centre and left half and inSum the right half, so moving
            // one pixel on subtracts outSum and adds inSum instead of summing again.
            for (int offset = -radius; offset <= radius; offset++) {
                int pixel = pixels[pixelIndex + PApplet.min(widthMax, PApplet.max(offset, 0))];
                int[] entry = stack[offset + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - PApplet.abs(offset);
                redSum += entry[0] * weight;
                greenSum += entry[1] * weight;
                blueSum += entry[2] * weight;
                if (offset > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
            }
            int stackPointer = radius;
            // Slides the window right: every left pixel loses one weight and every right pixel,
            // including the newly entered one, gains one; the ring entry that leaves is
            // overwritten by the new pixel.
            for (int column = 0; column < width; column++) {
                reds[pixelIndex] = divide[redSum];
                greens[pixelIndex] = divide[greenSum];
                blues[pixelIndex] = divide[blueSum];
                int redRemaining = redSum - redOutSum;
                int greenRemaining = greenSum - greenOutSum;
                int blueRemaining = blueSum - blueOutSum;
                int[] entry = stack[(stackPointer - radius + diameter) % diameter];
                int newRedOut = redOutSum - entry[0];
                int newGreenOut = greenOutSum - entry[1];
                int newBlueOut = blueOutSum - entry[2];
                // The entering column, clamped to the last column, is the same for every row, so
                // it is computed once on row 0.
                if (row == 0) {
                    limits[column] = PApplet.min(column + radius + 1, widthMax);
                }
                int pixel = pixels[rowStart + limits[column]];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int newRedIn = redInSum + entry[0];
                int newGreenIn = greenInSum + entry[1];
                int newBlueIn = blueInSum + entry[2];
                redSum = redRemaining + newRedIn;
                greenSum = greenRemaining + newGreenIn;
                blueSum = blueRemaining + newBlueIn;
                stackPointer++;
                stackPointer %= diameter;
                int[] next = stack[stackPointer % diameter];
                redOutSum = newRedOut + next[0];
                greenOutSum = newGreenOut + next[1];
                blueOutSum = newBlueOut + next[2];
                redInSum = newRedIn - next[0];
                greenInSum = newGreenIn - next[1];
                blueInSum = newBlueIn - next[2];
                pixelIndex++;
            }
            rowStart += width;
        }
        // Vertical pass over the horizontal results with the same sliding window down each column;
        // it writes back with alpha forced to 255.
        for (int column = 0; column < width; column++) {
            int offset = -radius;
            int sourceRow = offset * width;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            for (; offset <= radius; offset++) {
                int sourceIndex = PApplet.max(0, sourceRow) + column;
                int[] entry = stack[offset + radius];
                entry[0] = reds[sourceIndex];
                entry[1] = greens[sourceIndex];
                entry[2] = blues[sourceIndex];
                int weight = radiusPlusOne - PApplet.abs(offset);
                redSum += reds[sourceIndex] * weight;
                greenSum += greens[sourceIndex] * weight;
                blueSum += blues[sourceIndex] * weight;
                if (offset > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                // Above the image the first row repeats, and sourceRow stops advancing at the last
                // row.
                if (offset < heightMax) {
                    sourceRow += width;
                }
            }
            int stackPointer = radius;
            int targetIndex = column;
            for (int row = 0; row < height; row++) {
                pixels[targetIndex] = divide[redSum] << 16 | 0xff000000 | divide[greenSum] << 8 | divide[blueSum];
                int redRemaining = redSum - redOutSum;
                int greenRemaining = greenSum - greenOutSum;
                int blueRemaining = blueSum - blueOutSum;
                int[] entry = stack[(stackPointer - radius + diameter) % diameter];
                int newRedOut = redOutSum - entry[0];
                int newGreenOut = greenOutSum - entry[1];
                int newBlueOut = blueOutSum - entry[2];
                // limits now holds row offsets already multiplied by width, again computed once,
                // in column 0.
                if (column == 0) {
                    limits[row] = PApplet.min(row + radiusPlusOne, heightMax) * width;
                }
                int sourceIndex = limits[row] + column;
                entry[0] = reds[sourceIndex];
                entry[1] = greens[sourceIndex];
                entry[2] = blues[sourceIndex];
                int newRedIn = redInSum + entry[0];
                int newGreenIn = greenInSum + entry[1];
                int newBlueIn = blueInSum + entry[2];
                redSum = redRemaining + newRedIn;
                greenSum = greenRemaining + newGreenIn;
                blueSum = blueRemaining + newBlueIn;
                stackPointer++;
                stackPointer %= diameter;
                int[] next = stack[stackPointer];
                redOutSum = newRedOut + next[0];
                greenOutSum = newGreenOut + next[1];
                blueOutSum = newBlueOut + next[2];
                redInSum = newRedIn - next[0];
                greenInSum = newGreenIn - next[1];
                blueInSum = newBlueIn - next[2];
                targetIndex += width;
            }
        }
        image.updatePixels();
    }

    // Puts the source pixels back wherever the target is marked green
    public void copyMask(PImage source, int startX, int startY, PImage target, int targetX, int targetY, int regionWidth, int regionHeight) {
        // Used when the canvas is not turned (quarterTurns 0): the cache has the same layout, so
        // each green pixel takes the cache pixel at the same index. The cache must be at least as
        // large as the target. Clears faceScanActive at the end.
        source.loadPixels();
        target.loadPixels();
        for (int row = startY; row < regionHeight + startY; row++) {
            for (int col = startX; col < regionWidth + startX; col++) {
                int index = PApplet.constrain(target.width * row + col, 0, target.pixels.length - 1);
                // color(0, 255, 0) is opaque green, the marker drawShape painted.
                if (target.pixels[index] == color(0, 255, 0)) {
                    int pixel = source.pixels[index];
                    target.pixels[index] = pixel;
                }
            }
        }
        target.updatePixels();
        faceScanActive = 0;
    }

    // Paints the color wherever the bilinearly scaled mask image is not fully transparent
    public void drawImageMask(PImage mask, int maskWidth, int maskHeight, PImage target, int x, int y, int regionWidth, int regionHeight, int shapeColor) {
        // Samples the mask's alpha at each region pixel with bilinear weights and paints
        // shapeColor where the result is above 0, so the shape is the mask's silhouette stretched
        // over the region. Target positions use canvas.width as the row length.
        mask.loadPixels();
        target.loadPixels();
        // Steps use width - 1 so the right and lower neighbours stay inside the mask; a 200x100
        // mask over a region 400 wide steps 199 / 400 = 0.4975 mask pixels per target pixel.
        float stepX = (float) (maskWidth - 1) / regionWidth;
        float stepY = (float) (maskHeight - 1) / regionHeight;
        for (int row = 0; row < regionHeight; row++) {
            for (int col = 0; col < regionWidth; col++) {
                float sourceX = col * stepX;
                int left = (int) sourceX;
                float sourceY = row * stepY;
                int top = (int) sourceY;
                float fracX = sourceX - left;
                float fracY = sourceY - top;
                int index = top * maskWidth + left;
                int[] pixels = mask.pixels;
                int topLeft = pixels[index];
                int topRight = pixels[index + 1];
                int belowIndex = index + maskWidth;
                int bottomLeft = pixels[belowIndex];
                int bottomRight = pixels[belowIndex + 1];
                float invX = 1.0F - fracX;
                float invY = 1.0F - fracY;
                if ((topLeft >> 24 & 0xff) * invX * invY + (topRight >> 24 & 0xff) * fracX * invY + (bottomLeft >> 24 & 0xff) * fracY * invX
                        + (bottomRight >> 24 & 0xff) * (fracX * fracY) > 0.0F) {
                    int targetIndex = PApplet.constrain(x + y * canvas.width + col + canvas.width * row, 0, target.pixels.length - 1);
                    target.pixels[targetIndex] = shapeColor;
                }
            }
        }
        target.updatePixels();
    }

    // Nearest-neighbour scales the source into the region, only over green-marked pixels
    public void fillMaskScaled(PImage source, PImage target, int x, int y, int regionWidth, int regionHeight) {
        // Nearest-neighbour stretch without floating point: each target column moves the source
        // index by colStep, plus one more whenever the remainder error passes regionWidth, and
        // rows work the same way. A 64x48 grid over 640x480 has colStep 0 and colRemainder 64, so
        // the index moves one source pixel every ten target pixels.
        source.loadPixels();
        target.loadPixels();
        int sourceHeight = source.height;
        int rowStep = sourceHeight / regionHeight;
        int sourceWidth = source.width;
        // After a row the index has moved one full source width, so rowSkip moves it on by rowStep
        // - 1 more rows; with rowStep 0 it is -64 for a 64-wide grid, returning to the row start
        // until the row error adds one.
        int rowSkip = rowStep * sourceWidth - sourceWidth;
        int rowRemainder = sourceHeight % regionHeight;
        int colStep = sourceWidth / regionWidth;
        int colRemainder = sourceWidth % regionWidth;
        int sourceIndex = 0;
        int rowError = 0;
        for (int rowsLeft = regionHeight; rowsLeft > 0; rowsLeft--) {
            int colError = 0;
            for (int colsLeft = regionWidth; colsLeft > 0; colsLeft--) {
                int index = PApplet.constrain(x + y * canvas.width + (regionWidth - colsLeft) + (regionHeight - rowsLeft) * canvas.width, 0,
                        target.pixels.length - 1);
                // Only green marker pixels are replaced, so the shape's outline cuts the blocks.
                if (target.pixels[index] == color(0, 255, 0)) {
                    target.pixels[index] = source.pixels[sourceIndex];
                }
                sourceIndex += colStep;
                colError += colRemainder;
                if (colError >= regionWidth) {
                    colError -= regionWidth;
                    sourceIndex++;
                }
            }
            sourceIndex += rowSkip;
            rowError += rowRemainder;
            if (rowError >= regionHeight) {
                rowError -= regionHeight;
                sourceIndex += source.width;
            }
        }
        target.updatePixels();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    /**
     * White check mark: a corner of two strokes turned 45 degrees, stroke size / 12, stored as
     * applyIcon.
     */
    public void createCheckIcon(int size) {
        PGraphics graphics = createGraphics(size, size, JAVA2D);
        graphics.beginDraw();
        graphics.strokeCap(SQUARE);
        graphics.noFill();
        graphics.stroke(-1);
        graphics.strokeWeight(size / 12);
        graphics.pushMatrix();
        float center = size >> 1;
        graphics.translate(center, center);
        graphics.rotate(0.7853982F);
        float stemX = size * 5 / 64;
        float baseY = size * 131 / 512;
        graphics.beginShape();
        int negativeSize = -size;
        graphics.vertex(stemX, negativeSize * 105 / 256);
        graphics.vertex(stemX, baseY);
        graphics.vertex(negativeSize * 55 / 256, baseY);
        graphics.endShape();
        graphics.popMatrix();
        graphics.endDraw();
        applyIcon = graphics;
    }

    /**
     * Keeps the launch and save counters in the default shared preferences. counter 0 reads
     * RunCount, adds one when increment is 1 and always writes it back; counter 1 reads SaveCount
     * into saveCount and writes only when increment is 1. Any other counter does nothing.
     */
    public void updateCounter(int counter, int increment) {
        String key;
        SharedPreferences.Editor editor;
        int value;
        if (counter != 0) {
            if (counter != 1) {
                return;
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            key = "SaveCount";
            this.saveCount = defaultSharedPreferences.getInt("SaveCount", 0);
            if (increment != 1) {
                return;
            }
            this.saveCount++;
            editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            value = this.saveCount;
        } else {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            key = "RunCount";
            runCount = defaultSharedPreferences.getInt("RunCount", 0);
            if (increment == 1) {
                runCount++;
            }
            editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            value = runCount;
        }
        editor.putInt(key, value).apply();
    }

    // --- Heart outline built from the parametric heart curve ---
    public void drawHeart(PGraphics graphics, float x, float y, float w, float h) {
        // Heart curve x = 16 sin³t, y = 13 cos t - 5 cos 2t - 2 cos 3t - cos 4t, scaled by w / 32
        // and h / 32; x spans -16 to 16 so the heart fills the width, and the curve is placed
        // around 6/13 of the height.
        graphics.beginShape();
        // 90 steps of 4° cover 0..356°. endShape(CLOSE) joins the last point back to the
        // first.
        for (int i = 0; i < 90; i++) {
            float t = radians(i * 4);
            graphics.vertex(
                    x + w / 2 - 16 * pow(sin(t), 3) * (w / 32),
                    y + h * 6 / 13 - (13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)) * (h / 32)
            );
        }
        graphics.endShape(CLOSE);
    }

    // --- Fill the green pixels of dest with pixels read from source in reverse order ---
    public void copyGreenMask(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        // Used for quarterTurns 2: reading the cache from its last pixel backwards is a half turn
        // of a picture of the same size, so each green pixel takes the pixel at the mirrored
        // index.
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = destY; y < h + destY; y++) {
            for (int x = destX; x < w + destX; x++) {
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    int srcIdx = (lastIdx - destIdx);
                    srcIdx = constrain(srcIdx, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        // Clearing this stops the faceIcon swing in drawToolbar.
        faceScanActive = 0;
    }

    // --- Posts a task to the UI thread ---
    public void showInterstitial() {
        // Posted to the UI thread; draw() posts it every frame on interstitial runs.
        runOnUiThread(new ShowInterstitialRunnable(this));
    }

    // --- Arrow icon: a corner and a diagonal, turned by 45 degrees ---
    public void createCloseIcon(int dim) {
        // Arrow from a right-angle corner and its diagonal, turned 45 degrees so it points up; the
        // toolbar turns it by -PI to point down while the main menu is open.
        PGraphics g = createGraphics(dim, dim, JAVA2D);
        g.beginDraw();
        g.noFill();
        // SQUARE caps and MITER joins keep the corner sharp.
        g.strokeCap(SQUARE);
        g.strokeJoin(MITER);
        g.stroke(255, 255);
        g.strokeWeight(g.width * 16 / 192);
        g.translate(g.width / 2, g.height / 2);
        g.rotate(HALF_PI / 2);
        g.beginShape();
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
        // Makes a white square of the given size and, for ids 8 to 11 and 13, takes its alpha from
        // backBuffer through applyAlphaMask, storing the result in that id's icon field. Id 12
        // stores the plain square and any other id stores nothing. backBuffer must hold that
        // icon's drawing at the same size.
        PGraphics g = createGraphics(size, size, JAVA2D);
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
                saveIcon = g;
                target = saveIcon;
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
                bucketIcon = g;
                return;
            case 13:
                photoIcon = g;
                target = photoIcon;
                break;
        }
        applyAlphaMask(target, backBuffer);
    }

    // --- Fill the green pixels of dest with pixels read from source turned by 90° ---
    public void copyMaskTransposed(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        // Used for quarterTurns 1, one clockwise turn: green pixel (x, y) takes the cache pixel at
        // column y, row height - 1 - x, where it sat before the turn.
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = destY; y < h + destY; y++) {
            for (int x = destX; x < w + destX; x++) {
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    int srcIdx = constrain((source.height - 1 - x) * source.width + y, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        faceScanActive = 0;
    }

    // --- Posts a task to the UI thread ---
    public void checkBannerPause() {
        // Posted to the UI thread every frame on banner runs.
        runOnUiThread(new BannerPauseRunnable(this));
    }

    // --- Icon of dots: the same group of circles drawn in four rotations ---
    public void createGridIcon(int size) {
        // Six white dots of three sizes fanning out from the centre, repeated at four quarter
        // turns; stored as blurIcon. a is negative, so each group points up and left before
        // turning.
        PGraphics g = createGraphics(size, size, JAVA2D);
        g.beginDraw();
        g.noStroke();
        g.fill(255);
        float a = -size * 43 / 512;
        float b = size * 66 / 512;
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
        blurIcon = g;
    }

    // --- Fill the green pixels of dest with pixels read from source turned by 90° the other way ---
    public void copyMaskRotated(PImage source, int srcX, int srcY, PImage dest, int destX, int destY, int w, int h) {
        // Used for quarterTurns 3, one counter-clockwise turn: green pixel (x, y) takes the cache
        // pixel at column width - 1 - y, row x.
        source.loadPixels();
        dest.loadPixels();
        int lastIdx = source.pixels.length - 1;
        for (int y = destY; y < h + destY; y++) {
            for (int x = destX; x < w + destX; x++) {
                int destIdx = constrain(dest.width * y + x, 0, lastIdx);
                if (dest.pixels[destIdx] == color(0, 255, 0)) {
                    int srcIdx = (source.width - 1 - y) + (source.width * x);
                    srcIdx = constrain(srcIdx, 0, lastIdx);
                    int c = source.pixels[srcIdx];
                    dest.pixels[destIdx] = c;
                }
            }
        }
        dest.updatePixels();
        faceScanActive = 0;
    }

    // --- Main draw loop ---
    @Override
    public void draw() {
        // Paints in order: background, eased picture, face boxes, frame and handles, face panel
        // and main menu, then the options menu, share panel, bars and saved prompt on top, then
        // the ad tasks; later layers cover earlier ones.
        PImage img;
        int idx;

        // Fill background
        background(colorPalette[0]);

        if (canvas != null) {
            // Eases extraZoom and the pan offsets before they are used this frame.
            decayMomentum();

            // Draw the working image
            img = canvas;
            // imageMode is CENTER, so panX, panY is where the canvas centre lands.
            image(img, panX + deltaX, panY + deltaY, img.width * (zoom + extraZoom), img.height * (zoom + extraZoom));

            idx = 0;
            // Face boxes, shown while faceMenuAlpha > 0 and faceDetectState == 1
            if (faceMenuAlpha > 0 && faceDetectState == 1) {
                while (idx < faces.length) {
                    // Compute face box dimensions in screen px
                    int faceW = round(faceScale * 2.9f * faces[idx].distance);
                    int faceH = round(faceScale * 4.0f * faces[idx].distance);

                    // Adjust box for aspect mode and shape type
                    if (aspectMode == 1) {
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
                    stroke(255.0f, faceMenuAlpha * 160 / 255);
                    // The drawing is scaled by zoom below, so the stroke is divided by it to keep
                    // its screen width.
                    strokeWeight(strokeWidth / zoom);
                    noFill();
                    if (mode == 3) {
                        fill(fillColor, 60);
                    }

                    pushMatrix();
                    // Moves to the canvas's top-left on screen and scales to canvas pixels, so
                    // boxes use the same coordinates the effects use.
                    translate(panX + deltaX - canvas.width / 2 * zoom, panY + deltaY - canvas.height / 2 * zoom);
                    scale(zoom);

                    int drawType = shapeType;
                    if (mode == 1) drawType = 7;
                    // Shape 6 is lowered by 1/24 of the height, as in the blur, mosaic, color and
                    // clear paths.
                    int vertOff = (shapeType == 6) ? (faceH / 24) : 0;

                    drawShape(drawType, faceX, faceOffY + vertOff, faceW, faceH);

                    popMatrix();
                    noFill();
                    idx++;
                }
            }

            // Crop handles
            if (cropActive == 1) {
                // Eases the frame offsets a clamp left behind before drawing.
                decayFling();
                float l = cropLeft + flingX;
                float t = cropTop + flingY;
                float r = cropWidth + cropWidthDelta;
                float b = cropHeight + cropHeightDelta;
                updateAndDrawHandles(l, t, r, b, mode);
            }

            if (faceMenu == 1 || faceMenuAlpha > 0) {
                drawFacePanel();
            }
            if (mainMenu == 1 || mainMenuAlpha > 0) {
                drawMainMenu();
            }
        }

        if (optionsMenu == 1 || optionsMenuAlpha > 0) {
            drawOptionsMenu();
        }
        if (aboutPanel == 1 || aboutAlpha > 0) {
            drawSharePanel();
        }
        drawToolbar();
        if (canvas != null && saveDialogVisible) {
            drawSavedDialog();
        }

        // runCount % 3 splits runs. Remainder 0 runs the countdown and posts the banner pause task
        // on every frame; other remainders post the interstitial task on every frame. runCount 0 or
        // 1, or any customUnlocked other than -1, does neither.
        if (runCount % 3 == 0 && runCount > 1 && customUnlocked == -1) {
            // At 60 frames a second, 6300 frames is 105 seconds.
            if (frameCount == 1 || frameCount % (3 * 2100) == 0) {
                updateNetworkState();
            }
            updateCountdown();
            checkBannerPause();
        }
        if (runCount % 3 != 0 && runCount > 1 && customUnlocked == -1) {
            showInterstitial();
        }
    }

    // --- Top and bottom bars with their icons ---
    public void drawToolbar() {
    // --- Top bar background ---
        noStroke();
        // palette[1] colors the top bar and palette[2] the bottom bar.
        fill(palette[1]);
        rect(0, 0, width, unit);

    // --- Bottom bar background ---
        fill(palette[2]);
        rect(0, height - unit, width, unit);

    // Gear button (turns by up to 90° as aboutAlpha grows to 255)
    pushMatrix();
        translate(unit / 2, unit / 2);
        // The gear turns a quarter turn as the share panel opens.
        rotate((-aboutAlpha * HALF_PI) / 255.0f);
        image(gearIcon, 0, 0);
        popMatrix();

    // Title text (left part of top bar)
    fill(255);
    textAlign(LEFT, CENTER);
    text("Blur Easy", 1.0f * unit, unit / 2);

    // Right-side toolbar icons
    image(moreIcon, width - unit / 2, unit / 2);

    // faceIcon greys out when no faces detected
    if (faces.length == 0) tint(255, 70);
    // 21.99115 is 7π, so the swing repeats about every 138 frames (2π · 7π) over ±0.6 radians.
    if (faceScanActive == 1) {
        // Swinging icon, driven by the frame count
        pushMatrix();
        translate(width - 1.5f * unit, unit / 2);
        rotate(0.6f * cos(frameCount / 21.99115f + 0.4f));
        image(faceIcon, 0, 0);
        popMatrix();
    } else {
        image(faceIcon, width - 1.5f * unit, unit / 2);
    }
    noTint(); // ensure subsequent drawing is not affected by the tint

    // Reload button — turned by 90° unless cachePath == "a", then greyed and spinning
        if (cachePath != "a") {
            // Mirrored and turned a quarter so the arrow faces the right way; while the cache is
            // still missing the icon greys and spins instead.
            pushMatrix();
            translate(width - 2.5f * unit, unit / 2);
            scale(-1.0f, 1.0f);
            rotate(-HALF_PI);
        } else {
            tint(255, 70);
            pushMatrix();
            translate(width - 2.5f * unit, unit / 2);
            scale(-1.0f, 1.0f);
            if (canvas != null) {
                // Continuous spin driven by the frame count
                rotate(frameCount / 21.99115f + 0.4f + (-HALF_PI));
            }
        }
        image(reloadIcon, 0, 0);
        popMatrix();
        noTint();

    // Grid/tool button
        if (canvas == null) tint(255, 70);

        // With the main menu closed the button shows the current mode's icon; with it open, the
        // arrow pointing down.
        if (mainMenu == -1) {
            switch (mode) {
                case 1:
                    image(photoIcon, width / 2 - unit, height - unit / 2);
                    break;
                case 2:
                    image(pixelIcon, width / 2 - unit, height - unit / 2);
                    break;
                case 3:
                    // colorIndex indexes fillColors, so it must stay within 0..2.
                    tint(fillColors[colorIndex]);
                    image(colorIcon, width / 2 - unit, height - unit / 2);
                    noTint();
                    // The bucket outline is drawn over the paint icon tinted with the current
                    // fill.
                    image(bucketIcon, width / 2 - unit, height - unit / 2);
                    break;
                case 0:
                    image(blurIcon, width / 2 - unit, height - unit / 2);
                    break;
                default:
                    break;
            }
        } else if (mainMenu == 1) {
            pushMatrix();
            translate(width / 2 - unit, height - unit / 2);
            rotate(-PI);
            image(closeIcon, 0, 0);
            popMatrix();
        }

    // Crop button — tinted while the crop tool is active
        if (cropActive == 1) {
            // The crop button takes the accent color while the frame is shown.
            tint(palette[1]);
        }
        image(cropIcon, width / 2 + unit, height - unit / 2);

        noTint();
    }

    // --- Four rings at the corners joined by lines ---
    public void createCropIcon(int dim) {
        // Four rings at the corners of the icon joined by edge lines, all in integer fractions of
        // dim.
        PGraphics g = createGraphics(dim, dim, JAVA2D);
        g.beginDraw();
        g.strokeCap(ROUND);
        g.strokeWeight(dim / 12);
        g.stroke(255);
        g.noFill();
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
        // Stored as the crop button icon.
        cropIcon = g;
    }

    // --- Bilinear resample of src into a region of dst, blending partly transparent pixels ---
    public void resampleBilinear(PImage src, int srcW, int srcH, PImage dst, int dstX, int dstY, int regionW, int regionH) {
        // Bilinearly scales src over the region. Opaque results overwrite the pixel, partly
        // transparent ones are blended in, and fully transparent ones leave it. Steps use width -
        // 1 so the right and lower neighbours stay inside src.
        src.loadPixels();
        dst.loadPixels();
        float scaleX = (float) (srcW - 1) / regionW;
        float scaleY = (float) (srcH - 1) / regionH;

        for (int y = 0; y < regionH; y++) {
            for (int x = 0; x < regionW; x++) {
                int dstIdx = dstX + (dstY * canvas.width) + x + (canvas.width * y);
                dstIdx = constrain(dstIdx, 0, dst.pixels.length - 1);
                float srcX = x * scaleX;
                float srcY = y * scaleY;
                int x1 = (int) srcX;
                int y1 = (int) srcY;
                float wX = srcX - x1;
                float wY = srcY - y1;
                int srcBase = y1 * srcW + x1;
                int pix00 = src.pixels[srcBase];
                int pix10 = src.pixels[srcBase + 1];
                int pix01 = src.pixels[srcBase + srcW];
                int pix11 = src.pixels[srcBase + srcW + 1];
                float oneMinusWX = 1.0f - wX;
                float oneMinusWY = 1.0f - wY;
                float alphaW = wX * wY;
                float a = (pix00 >> 24 & 255) * oneMinusWX * oneMinusWY
                        + (pix10 >> 24 & 255) * wX * oneMinusWY
                        + (pix01 >> 24 & 255) * wY * oneMinusWX
                        + (pix11 >> 24 & 255) * alphaW;
                if (a > 0.0f) {
                    // r gathers the low byte and b the byte at bit 16, and both are put back at
                    // the same places, so channel order is kept.
                    float r = (pix00 & 255) * oneMinusWX * oneMinusWY
                            + (pix10 & 255) * wX * oneMinusWY
                            + (pix01 & 255) * wY * oneMinusWX
                            + (pix11 & 255) * alphaW;
                    float g = (pix00 >> 8 & 255) * oneMinusWX * oneMinusWY
                            + (pix10 >> 8 & 255) * wX * oneMinusWY
                            + (pix01 >> 8 & 255) * wY * oneMinusWX
                            + (pix11 >> 8 & 255) * alphaW;
                    float b = (pix00 >> 16 & 255) * oneMinusWX * oneMinusWY
                            + (pix10 >> 16 & 255) * wX * oneMinusWY
                            + (pix01 >> 16 & 255) * wY * oneMinusWX
                            + (pix11 >> 16 & 255) * alphaW;
                    if (a == 255.0f) {
                        int blended = (int) r | ((int) g << 8 & 0xFF00) | ((int) b << 16 & 0xFF0000) | 0xFF000000;
                        dst.pixels[dstIdx] = blended;
                    } else {
                        int src2 = (int) r | ((int) g << 8 & 0xFF00) | ((int) b << 16 & 0xFF0000) | ((int) a << 24 & 0xFF000000);
                        // Mode 1 is Processing's BLEND.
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
        // Ticks only while updateNetworkState found a connection, so offline the countdowns hold
        // still.
        if (networkConnected == 1) {
            // bannerHideCountdown starts at -90 and moves away from 0 until the first reset. After a
            // reset it reaches 0 after 360 more calls and -74 after 434, and the next reset comes
            // after 11160.
            bannerShowCountdown--;
            bannerHideCountdown--;

            // Full reset: post a task and restart both countdowns
            if (bannerShowCountdown == 0) {
                runOnUiThread(new CountdownResetRunnable(this));
                // pauseState is 2 after a reset; onPause sets it to 1.
                pauseState = 2;
                bannerHideCountdown = 360;
                bannerShowCountdown = 11160;
            }

            if (bannerHideCountdown == 0) {
                runOnUiThread(new CountdownZeroRunnable(this));
            }

            if (bannerHideCountdown == -74) {
                runOnUiThread(new CountdownFinalRunnable(this));
            }
        }
    }

    // --- Layered diamond icon crossed by a diagonal line; stored in backBuffer ---
    public void createClearIcon(int dim) {
        // Drawn white on black because createStateBuffer reads the blue channel as alpha: black
        // turns clear and white opaque. A black diamond between two white ones leaves the lower
        // one as a band under the top diamond, and a diagonal stroke with a black shadow crosses
        // them.
        PGraphics g = createGraphics(dim, dim, JAVA2D);
        g.beginDraw();

        // Inset offsets applied everywhere
        float insetX = 0; // horizontal inset
        // Integer division: dim 512 gives insetY 21, which shifts the whole drawing down.
        float insetY = dim * 21 / 512;

        g.background(0);
        g.noStroke();
        g.pushMatrix();
        g.translate(insetX, insetY);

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
        g.strokeCap(SQUARE);

        g.stroke(255, 255);
        float x1 = dim * 56 / 512;
        float y1 = dim * 34 / 512;
        float x2 = dim * 456 / 512;
        float y2 = dim * 434 / 512;
        g.line(x1, y1, x2, y2);

        // === BLACK DIAGONAL LINE (shadow) ===
        g.pushMatrix();
        g.translate(dim * 11 / 192, -dim * 11 / 192);
        g.stroke(0, 255);
        g.line(x1, y1, x2, y2);
        g.popMatrix();

        g.popMatrix();
        g.endDraw();

        backBuffer = g;
        // Turns the drawing into the white clearIcon.
        createStateBuffer(dim, 8);
    }

    ////////////////////////////////////////////////// DRAG/POSITION FUNCTIONS ////////////////////////////////////////////////
    public void blendMasked(PImage src1, int srcWidth, int srcHeight, PImage src2, int destX, int destY, int destWidth, int destHeight) {
        // Writes into src2 only where it is green, each pixel interpolated from four src1 pixels
        // and made opaque. Steps use width - 1 so the right and lower neighbours stay inside src1:
        // a 400x300 copy over an 800x600 area steps 399 / 800 = 0.49875.
        src1.loadPixels();
        src2.loadPixels();
        // scale to source size from destination, since it can be buffered or resized as well.
        float scaleX = ((float) (srcWidth - 1) / destWidth);
        float scaleY = ((float) (srcHeight - 1) / destHeight);
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                // Positions use canvas.width as the row length.
                int loc = constrain(destX + (destY * canvas.width) + x + (canvas.width * y), 0, src2.pixels.length - 1);
                if (src2.pixels[loc] == color(0, 255, 0)) { // only pixels covered by the green mask are replaced.
                    // bilinear interpolation between the four neighbouring source pixels.
                    float colorX = x * scaleX, colorY = y * scaleY, ratioX = colorX - ((int) colorX), ratioY = colorY - ((int) colorY);
                    int topLeftIndex = (int) colorX + (int) colorY * srcWidth,
                            source = src1.pixels[topLeftIndex],
                            nextX = src1.pixels[topLeftIndex + 1],
                            nextY = src1.pixels[topLeftIndex + srcWidth],
                            nextXY = src1.pixels[topLeftIndex + 1 + srcWidth];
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
        // faceScanActive stays 1 only while detection runs on the canvas.
        faceScanActive = 1;
        // Runs on its own thread, found by name by thread(), which is why the method is kept
        // through code shrinking. With no canvas, faces stays as it was.
        if (canvas != null) {
            faces = KetaiFaceDetector.findFaces(canvas, 42);
            // faceDetectState is set to 1 whenever detection runs, whatever number of faces was found.
            faceDetectState = 1;
        }
        faceScanActive = 0;
    }

    ////////////////////////////////////////////////// IMAGE FILE FUNCTIONS ////////////////////////////////////////////////
    public void renderFaceEffect() { // applies the current mode's effect to every detected face.
        // A turn clears the faces; if its scan finds none, there is nothing to cover.
        if (faces.length == 0) return;
        // Every effect resets fileName and the saveDialogVisible flag before drawing.
        fileName = "a";
        saveDialogVisible = false;
        // Each case works in canvas pixels, since face locations come from the canvas, and builds
        // the same boxes draw() shows.
        switch (mode) {
            case 2: { // pixelate the faces.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                // The copy below is taken from the picture as it was before the green masks.
                PGraphics unmasked = createGraphics(canvas.width, canvas.height, JAVA2D);
                unmasked.beginDraw();
                unmasked.image(canvas, 0, 0);
                unmasked.endDraw();
                // The sums give the average box size that sets the cell size.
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
                // Cell size from the average box: sides 145 and 200 average 172, and 172 / min(64,
                // 172) is 2 at mosaicLevel 1, so a 2000x1500 canvas is copied at 1000x750.
                gridSize /= constrain(64, 1, gridSize);
                gridSize *= mosaicLevel;
                if (gridSize == 1) mosaicLevel++;
                int sizeX = constrain(canvas.width / gridSize, 4, canvas.width / 2);
                int sizeY = constrain(canvas.height / gridSize, 4, canvas.height / 2);
                // mosaicLevel grows on every call, capped at 128. Each repeated application
                // therefore gives a larger gridSize, a smaller copy and coarser blocks.
                mosaicLevel = constrain(mosaicLevel + 1, 2, 128);
                PGraphics scaledCopy = createGraphics(sizeX, sizeY, JAVA2D);
                scaledCopy.beginDraw();
                scaledCopy.image(unmasked, 0, 0, sizeX, sizeY);
                scaledCopy.endDraw();
                // The whole picture is stretched back, but only green pixels change, so only the
                // faces get blocks.
                fillMaskScaled(scaledCopy, canvas, 0, 0, canvas.width, canvas.height);
                break;
            }
            case 0: { // blurred mosaic over the faces.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                // The copy below is taken from the picture as it was before the green masks.
                PGraphics unmasked = createGraphics(canvas.width, canvas.height, JAVA2D);
                unmasked.beginDraw();
                unmasked.image(canvas, 0, 0);
                unmasked.endDraw();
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
                // 256. blurLevel then multiplies the result, rising by one per call up to 4.
                gridSize /= constrain(256, 1, gridSize);
                gridSize *= blurLevel;
                // Example: the same 172 average gives 172 / 172 = 1 at blurLevel 1, so the copy
                // keeps full size and only the radius 6 blur softens it; at blurLevel 2 it is half
                // size.
                int sizeX = constrain(canvas.width / gridSize, 16, canvas.width);
                int sizeY = constrain(canvas.height / gridSize, 16, canvas.height);
                blurLevel = constrain(blurLevel + 1, 1, 4);
                PGraphics scaledCopy = createGraphics(sizeX, sizeY, JAVA2D);
                scaledCopy.beginDraw();
                scaledCopy.image(unmasked, 0, 0, sizeX, sizeY);
                stackBlur(scaledCopy, 6);
                scaledCopy.endDraw();
                // blend the downscaled copy back into the masked area.
                blendMasked(scaledCopy, scaledCopy.width, scaledCopy.height, canvas, 0, 0, canvas.width, canvas.height);
                break;
            }
            case 3: { // fill the faces with a solid colour.
                canvas.beginDraw();
                canvas.noSmooth();
                canvas.noStroke();
                // Shapes are filled directly in fillColor, with no marker.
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
                // Returns before beginDraw when there is no mask picture.
                if (sourceImage == null) return;
                canvas.beginDraw();
                for (int i = 0; i < faces.length; i++) {
                    int effectWidth = round(2.9f * faceScale * faces[i].distance), effectHeight = round(4 * faceScale * faces[i].distance);
                    if (aspectMode == 1) {
                        // Here aspectMode always gives the mask picture's shape rather than a
                        // square.
                        effectWidth = (effectHeight * sourceImage.width / sourceImage.height);
                    }
                    final int x = round(faces[i].location.x - (effectWidth / 2)), y = round(faces[i].location.y - (effectHeight / 2)); // shift offset.
                    resampleBilinear(sourceImage, sourceImage.width, sourceImage.height, canvas, x, y, effectWidth, effectHeight);
                }
                break;
            }
            default:
                return;
        }
        canvas.endDraw();
    }

    /**
     * Puts the cached picture back inside the frame (mode 0) or inside every face box (mode 1).
     * The shapes are painted green, then one of four copy routines reads the cache turned to match
     * quarterTurns. The parameter hides the field; this.mode is the effect mode, and 1 there
     * forces shape 7.
     */
    public void restoreFromCache(int mode) {
        // Clearing restores from the cached copy, so it waits until saveCache has written it.
        if (cachePath == "a") return;
        fileName = "a";
        saveDialogVisible = false;
        int mask = shapeType;
        // The cache is loaded from storage on every call.
        PImage src = loadImage(cachePath);
        if (this.mode == 1) { // image mode always uses shape 7.
            mask = 7;
        }
        canvas.beginDraw();
        canvas.noSmooth();
        canvas.noStroke();
        canvas.fill(0, 255, 0);
        // One shape for the frame, one per face otherwise; with no faces, mode 1 paints nothing.
        int maskSize = (mode == 1 ? faces.length : 1), x = 0, y = 0, w = 0, h = 0;
        for (int i = 0; i < maskSize; i++) {
            switch (mode) {
                case 0: // the manually selected crop area.
                    // This converts screen coordinates to canvas coordinates. With cropLeft 600,
                    // panX 100, zoom 2 and a canvas width of 1000, the result is 250 + 500 = 750.
                    x = round(((cropLeft - panX) / zoom) + (canvas.width / 2));
                    y = round(((cropTop - panY) / zoom) + (canvas.height / 2));
                    w = round(cropWidth / zoom);
                    h = round(cropHeight / zoom);
                    // The clamps keep at least minCropSize / zoom of the crop on the canvas and its
                    // size at least that large.
                    x = constrain(x, 0, canvas.width - round(minCropSize / zoom));
                    y = constrain(y, 0, canvas.height - round(minCropSize / zoom));
                    w = constrain(w, round(minCropSize / zoom), canvas.width);
                    h = constrain(h, round(minCropSize / zoom), canvas.height);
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
            // Green whatever the effect, marking the pixels the copy below replaces.
            drawShape(mask, x, y, w, h, color(0, 255, 0));
        }
        // apply the selected filter through the mask.
        switch (quarterTurns) {
            // quarterTurns 0 to 3 picks the copy that undoes the canvas's turns; the canvas has
            // the cache's size, or the swapped size after an odd number of turns.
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
        // Asks for storage write permission with request code 1, which onRequestPermissionsResult
        // checks; when it is already held, the launch counter goes up.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            // setup skips opening the picker when runCount is 1, and draw() runs ad tasks only
            // when runCount is above 1.
            runCount = 1;
            // runCount is stored as 1 in the default shared preferences only when the permission
            // had to be requested.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putInt("RunCount", runCount)
                    .apply();
        } else {
            // Permission has already been granted
            storageGranted = 1;
            updateCounter(0, 1);
        }
    }

    /**
     * White outline of a square turned 45 degrees, its top edge extended past the corner; stored
     * as bucketIcon and drawn over the paint icon.
     */
    public void makeBucketIcon(int size) {
        PGraphics icon = createGraphics(size, size, JAVA2D);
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
        bucketIcon = icon;
    }

    /**
     * Fades and slides the face panel under the face button and draws its four rows, Apply, Clear,
     * the size slider and Aspect, which roughly line up with the quarter-height bands mousePressed
     * tests.
     */
    public void drawFacePanel() { // draws the face panel and its size slider.
        // slide the tool panel in and out
        if (faceMenuAlpha < 255 && faceMenu == 1) {
            // The panel fades over ten frames of 25.5. faceMenuAlpha runs from 0 to
            // 255.
            faceMenuAlpha += 255 / 10f;
        }
        if (faceMenuAlpha > 0 & faceMenu == -1) {
            faceMenuAlpha -= 255 / 10f;
        }
        // 2.2 by 3.3 units, the box mousePressed tests.
        float toolWidth = unit * (4 - 1.8f), toolHeight = unit * (6 - 2.7f);
        // While opening, the panel slides down by half its height as faceMenuAlpha goes from 0 to
        // 255.
        float x = width - (unit * 1.5f) - (toolWidth / 2), y = unit - toolHeight + (toolHeight / 2) + (faceMenuAlpha * (toolHeight / 2) / 255);
        float iconSize = unit * 0.725f;
        noStroke();
        fill(255, faceMenuAlpha);
        rect(x, y, toolWidth, toolHeight);
        tint(palette[1], faceMenuAlpha);
        image(applyIcon, x + (unit / 2), (y + (toolHeight / 2)) - (iconSize * 3 / 2));
        image(clearIcon, x + (unit / 2), (y + (toolHeight / 2)) - (iconSize / 2));
        noTint();
        textAlign(CENTER, CENTER);
        fill(palette[1], faceMenuAlpha);
        if (aspectMode == -1) text("Off", x + (unit / 2), (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        else text("1:1", x + (unit / 2), (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        textAlign(LEFT, CENTER);
        fill(palette[1], faceMenuAlpha);
        // A pressed row dims to alpha 70 of 255.
        if (applyPressed) fill(palette[1], (faceMenuAlpha * 70) / 255);
        text("Apply", x + unit, (y + (toolHeight / 2)) - (iconSize * 3 / 2));
        fill(palette[1], faceMenuAlpha);
        if (clearPressed) fill(palette[1], (faceMenuAlpha * 70) / 255);
        text("Clear", x + unit, (y + (toolHeight / 2)) - (iconSize / 2));
        fill(palette[1], faceMenuAlpha);
        text("Aspect", x + unit, (y + (toolHeight / 2)) + (iconSize * 3 / 2));
        float margin = toolWidth / 6, lineWidth;
        stroke(palette[1], (faceMenuAlpha * 160) / 255);
        strokeWeight(strokeWidth);
        line(x + margin, (y + (toolHeight / 2)) + (iconSize / 2), (x + toolWidth) - margin, (y + (toolHeight / 2)) + (iconSize / 2));
        fill(palette[1], faceMenuAlpha);
        // The slider only moves while sliderDragging is 1. Otherwise the knob keeps its last offsetX.
        if (sliderDragging == 1) {
            // the slider position sets the face scale between 0.5 and 1.5
            lineWidth = (mouseX - x) - (toolWidth / 2);
            offsetX = constrain(lineWidth, -toolWidth / 2 + margin, toolWidth / 2 - margin);
            faceScale = map(offsetX, -toolWidth / 2 + margin, toolWidth / 2 - margin, 0.5f, 1.5f);
        }
        ellipse((x + toolWidth / 2) + offsetX, (y + (toolHeight / 2)) + (iconSize / 2), iconSize / 3, iconSize / 3);
        noStroke();
    }

    /**
     * Filled half-square turned 45 degrees with a drop beside it: an arc of about 254 degrees in
     * one-degree steps, closed by a point above its centre. Stored as colorIcon and tinted with
     * the fill color.
     */
    public void makePaintIcon(int size) {
        PGraphics icon = createGraphics(size, size, JAVA2D);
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

    /**
     * A plus turned 45 degrees into an X, stored as crossIcon for the saved prompt's close button.
     */
    public void makeCrossIcon(int size) {
        PGraphics icon = createGraphics(size, size, JAVA2D);
        icon.beginDraw();
        icon.strokeCap(SQUARE);
        icon.noFill();
        icon.stroke(255);
        icon.strokeWeight(icon.width * 16 / 192);
        icon.pushMatrix();
        icon.translate(icon.width / 2, icon.height / 2);
        icon.rotate(PI / 4f);
        icon.line(-icon.width * 190 / 512, 0, icon.width * 190 / 512, 0);
        icon.line(0, -icon.width * 190 / 512, 0, icon.width * 190 / 512);
        icon.popMatrix();
        icon.endDraw();
        crossIcon = icon;
    }

    /**
     * Height of the system status bar from the platform's status_bar_height dimension, or 0 when
     * that resource is missing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android"); // for the status bar
        if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Two corner arrowheads with their stems, the second turned a half turn about the centre,
     * giving a diagonal double arrow for the resize handle.
     */
    public void makeResizeIcon(int size) {
        PGraphics icon = createGraphics(size, size, JAVA2D);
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

    /**
     * Total memory in bytes from the first line of /proc/meminfo, whose second field is in kB:
     * "MemTotal: 2000000 kB" gives 2,048,000,000. Returns -1 on an IO error; each field is also
     * logged with the line as tag.
     */
    public long getTotalMemory() {
        String firstLine;
        String[] fields;
        long totalMemory = -1;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            firstLine = reader.readLine();//meminfo
            fields = firstLine.split("\\s+");
            for (String num : fields) {
                Log.i(firstLine, num + "\t");
            }
            //total Memory
            totalMemory = Integer.valueOf(fields[1]).intValue() * 1024L;
            reader.close();

        } catch (IOException e) {
            return -1L;
        }
        return totalMemory;
    }

    /**
     * Mask drawing for the first layer of faceIcon, on black for createStateBuffer: two small
     * dots, two large discs and a ring, after which a wide black ring clears everything beyond
     * about 173/512 of the size from the centre, so only the parts within the ring's edge remain.
     */
    public void makeEyeIcon(int size) {
        PGraphics icon = createGraphics(size, size, JAVA2D);
        icon.beginDraw();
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
        createStateBuffer(size, 10);
    }

	/**
	 * Fades the options menu over ten frames, dims the picture behind it and draws Load, Save and
	 * Share rows, with Save and Share at alpha 70 while their request is pending or there is no
	 * canvas. The box, 2.2 by 2.475 units with rows 0.725 units apart around its middle, matches
	 * the hit test in mousePressed.
	 */
	public void drawOptionsMenu() {

		// Fade the menu in or out depending on the current direction
		if (optionsMenuAlpha < 255 && optionsMenu == 1) optionsMenuAlpha += 25.5f;
		if (optionsMenuAlpha > 0 && optionsMenu == -1) optionsMenuAlpha -= 25.5f;
		
		float buttonWidth = unit * 2.2f;
		float buttonHeight = unit * 2.475f;
		float buttonX = width - buttonWidth - unit / 4;
		float buttonY = unit - buttonHeight + buttonHeight / 2
				+ (buttonHeight / 2) * optionsMenuAlpha / 255;
		float iconSize = unit * 0.725f;

		noStroke();
		// The dimming reaches alpha 120 when fully open.
		fill(0, 120 * optionsMenuAlpha / 255);
		rect(0, unit, width, height - unit * 2);

		fill(255, optionsMenuAlpha);
		rect(buttonX, buttonY, buttonWidth, buttonHeight);

		tint(palette[1], optionsMenuAlpha);
		image(loadIcon, unit / 2 + buttonX, buttonY + buttonHeight / 2
				- iconSize);
		
		// Without braces this if governs only the next tint call.
		if (saveRequested || canvas == null )
		// Alpha to 70 for disabled
		
		tint(palette[1], 70 * optionsMenuAlpha / 255);
		
		image(saveIcon, unit / 2 + buttonX, buttonY + buttonHeight / 2);

		tint(palette[1], optionsMenuAlpha);
		if (shareRequested || canvas == null )
		// Alpha 70 also for disabled
		tint(palette[1], 70 * optionsMenuAlpha / 255);
		
		image(shareIcon, unit / 2 + buttonX, buttonY + buttonHeight / 2
				+ iconSize);
		noTint();
		textAlign(LEFT, CENTER);
		fill(palette[1], optionsMenuAlpha);
		text("Load", buttonX + unit, buttonY + buttonHeight / 2 - iconSize);
		
		// Alpha 70 also for disabled
		if (saveRequested || canvas == null ) fill(palette[1], 70 * optionsMenuAlpha / 255);
		
		text("Save", buttonX + unit, buttonY + buttonHeight / 2);
		fill(palette[1], optionsMenuAlpha);
		// Alpha 70 also for disabled
		if (shareRequested || canvas == null ) fill(palette[1], 70 * optionsMenuAlpha / 255);
		
		text("Share", buttonX + unit, buttonY + buttonHeight / 2 + iconSize);
	}

	/**
	 * Rounded square outline, then black bars across the middle both ways leave only its four
	 * corners; the mask for iconLayerB, the second layer of faceIcon.
	 */
	public void createFrameCornersIcon(int size) {
		PGraphics pg = createGraphics(size, size, JAVA2D);
		pg.beginDraw();
		pg.background(0);
		pg.stroke(-1, 255);

		pg.strokeWeight(size * 16 / 192);
		pg.noFill();
		pg.rectMode(CENTER);
		pg.rect(size / 2, size / 2, size * 384 / 512, size * 384
				/ 512, size * 20 / 512);
		pg.fill(0, 255);
		pg.noStroke();
		pg.rect(size / 2, size / 2, size * 208 / 512, size);
		pg.rect(size / 2, size / 2, size, size * 208 / 512);
		
		pg.endDraw();
		
		backBuffer = pg;
		createStateBuffer(size, 11);
		
	}

	/**
	 * Pans the picture with one finger between the bars, while no handle is held and no control
	 * took the press.
	 */
	@Override
	public void mouseDragged() {

		if (mouseY > unit && mouseY < height - unit && !dragging && touchCount == 1
				&& touchHandled == -1 ) {
			
			// A pan with the face panel closed resets the effect levels so the next application
			// starts light.
			if (faceMenu == -1) { 
				
				mosaicLevel = 1;
				blurLevel = 1; 
			}
			
			
			float panMoveX = mouseX - pmouseX, panMoveY = mouseY - pmouseY;

			float panMaxX = (width >> 1), panMaxY = height / 2;
			float zoomX = canvas.width / 2 * zoom, zoomY = canvas.height / 2 * zoom;
			
			// Distance from screen center to image border
			float edgeX = constrain(panMaxX - handleSize / 2, 0,
					zoomX);
			float edgeY = constrain(panMaxY - handleSize / 2
					- unit, 0, zoomY);
			
			// The canvas centre may move from the screen centre by half the scaled canvas less
			// edgeX. Screen 1080 wide, handleSize 132 and a canvas 2000 wide: at zoom 0.5 edgeX is
			// 474 and the range ±26; at zoom 1 it is ±526.
			panX = constrain(panX - panMaxX + panMoveX, -zoomX
					+ edgeX, zoomX - edgeX)
					+ panMaxX;
			
			panY = constrain(panY - panMaxY + panMoveY, -zoomY
					+ edgeY, zoomY - edgeY)
					+ panMaxY;
			
		}

	}

	/**
	 * Routes a press to the controls under it, from the top bar's options and share buttons to the
	 * bottom bar, saved prompt, face panel, main menu, shapes and color panels and frame handles.
	 * A control that takes the press sets touchHandled to 1, which keeps the frame handles, the
	 * panel closing at the end, mouseDragged and onDoubleTap from acting on it.
	 */
	@Override
	public void mousePressed()
	{
		// Every press starts unclaimed.
		touchHandled=-1;

		// Options menu button in the top right corner
		if(mouseX>width-unit&&mouseY<unit){optionsMenu*=-1;aboutPanel=-1;faceMenu=-1;touchHandled=1;}
		// Items respond only once the menu has fully faded in; a press anywhere else closes it.
		if(optionsMenu==1&&optionsMenuAlpha==255)
		{
			// Rows are 0.725 units tall around centerY, the menu's middle when fully open, as
			// drawOptionsMenu lays them out.
			float menuHeight=2.475f*unit;
			float left=width-2.2f*unit-unit/4;
			float rowHeight=0.725f*unit;
			float centerY=menuHeight/2+unit;

			// Open picture
			if(mouseX>left&&mouseY>centerY-1.5f*rowHeight&&mouseY<centerY-rowHeight/2){pickTarget=1;startImagePicker();touchHandled=1;}

			// Save
			if(mouseX>left&&mouseY>centerY-rowHeight/2&&mouseY<centerY+rowHeight/2){if(canvas!=null){saveRequested=true;}touchHandled=1;}

			// Share
			if(mouseX>left&&mouseY>rowHeight/2+centerY&&mouseY<centerY+rowHeight*1.5f){if(canvas!=null){shareRequested=true;}touchHandled=1;}

			if(touchHandled==-1){optionsMenu=-1;touchHandled=1;}
		}

		// About panel button in the top left corner
		if(mouseX<unit&&mouseY<unit){aboutPanel*=-1;optionsMenu=-1;touchHandled=1;}
		// Same rule for the share panel: a press outside its four-unit strip between the bars
		// closes it.
		if(aboutPanel==1&&aboutAlpha==255)
		{
			// Share link
			{
				// The Share App row sits one unit above the bottom bar, two units wide.
				if(mouseX<2*unit&&mouseY>height-2*unit&&mouseY<height-unit)
				{
					try
					{
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_SUBJECT, "Blur Easy");
						String text = "\nLet me recommend you this application.\n\n";
						text = text + "https://play.google.com/store/apps/details?id=com.dravotor.ica\n\n";
						share.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(share, "Share Blur Easy Link"));

					} catch(Exception e) {
					}
				}
			}

			// Presses inside the panel keep it open
			{if(mouseX<(unit*4)&&mouseY>unit&&mouseY<height-unit){touchHandled=1;}}

			if(touchHandled==-1){aboutPanel=-1;touchHandled=1;}
		}

		if(canvas != null)
		{
			// Each press clears dragging; a handle press below sets it again.
			dragging=false;

			// Main menu button

			{	if(!saveDialogVisible&&mouseX<width/2&&mouseY>height-unit)
				{
					// The bottom-left button closes an open shapes or color panel first and
					// toggles the main menu only when neither is open.
					if(shapesPanel==-1&&colorPanel==-1){mainMenu*=-1;}
					else{shapesPanel=-1;colorPanel=-1;}
				}
			}

			// Selection button

			{	if(!saveDialogVisible&&mouseX>width/2&&mouseY>height-unit)
				{
					// The bottom-right button shows or hides the frame and closes the face panel.
					cropActive*=-1;
					faceMenu=-1;
				}
			}

			// Saved dialog: open the picture or close

			{	if(saveDialogVisible&&mainMenu==-1)
				{
					// The saved prompt takes the bottom bar: its right unit opens the saved file
					// in a viewer, its left unit dismisses it.
					if(mouseY>height-unit)
					{
						if(mouseX>width-unit)
						{
							String p = new File(findExternalStorage(), "Pictures/Blur Easy")+"/"+fileName;
							File f = new File(p);

							Uri u;
							Intent it;

							// From API 24 the file goes through the FileProvider with read and
							// write grants.
							if (Build.VERSION.SDK_INT >= 24)
							{
								u = FileProvider.getUriForFile(this, "com.dravotor.ica.provider", f);
								it = new Intent();
								it.setAction(Intent.ACTION_VIEW);
								it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							else {
								u = Uri.fromFile(f);
								it = new Intent();
								it.setAction(Intent.ACTION_VIEW);
							}
							it.setDataAndType(u, "image/*");
							startActivity(it);
							saveDialogVisible=false;
						}
						if(mouseX<unit){saveDialogVisible=false;}
					}
				}
			}

			// Face menu button

			{if(faces.length!=0){if(mouseX>width-(unit*2)&&mouseX<width-unit&&mouseY<unit){faceMenu*=-1;if(optionsMenuAlpha>0&&faceMenuAlpha>0){faceMenu=1;}cropActive=-1;}}}

			// The panels below take presses only while the share panel is fully closed; the face
			// button above works only when faces were found, and it hides the frame.
			if(aboutAlpha==0)
			{

				// Face menu items

				{	float itemWidth = 2.2f*unit;
					// The face panel is 2.2 by 3.3 units under the face button, split into four
					// bands of menuHeight / 4.
					float menuHeight = 3.3f*unit;
					float panelLeft = width-1.5f*unit-itemWidth/2;

					// Apply and Clear act on release; Clear also resets the effect levels.
					if(faceMenu==1&&mouseX>panelLeft&&mouseX<panelLeft+itemWidth){if(mouseY>unit&&mouseY<menuHeight/4+unit){
						applyPressed=true;
						touchHandled=1;
					}}

					if(faceMenu==1&&mouseX>panelLeft&&mouseX<panelLeft+itemWidth){if(mouseY>menuHeight/4+unit&&mouseY<menuHeight/2+unit){
						clearPressed=true;
						mosaicLevel=1;
						blurLevel=1;
						touchHandled=1;
					}}

					// The slider band starts a drag that drawFacePanel follows until release.
					if(faceMenu==1&&mouseX>panelLeft&&mouseX<panelLeft+itemWidth){if(mouseY>unit+menuHeight/2&&mouseY<menuHeight*3/4+unit){sliderDragging=1;touchHandled=1;}}

					// The last band toggles the face box aspect.
					if(faceMenu==1&&mouseX>panelLeft&&mouseX<panelLeft+itemWidth){if(mouseY>menuHeight*3/4+unit&&mouseY<unit+menuHeight){aspectMode*=-1;touchHandled=1;}}
				}

				// Main menu items

				{	if(mainMenu==1&&shapesPanel==-1&&colorPanel==-1)
					{
						// Five rows of panelHeight/5. Rows two and three split into a left button one unit
						// wide and a wider right part. With unit 100: rows 82.5 tall, panelTop =
						// height-512.5.
						float panelWidth = 2.6f*unit;
						float panelHeight = 4.125f*unit;
						// Rows top to bottom: Blur, Color, Mask, Pixel and Shape; the Color row's
						// left button also opens the color panel, and the Shape row opens the
						// shapes panel except in mode 1.
						float panelLeft = width/2-unit-panelWidth/2;
						float panelTop = height-unit-panelHeight;

					{	if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelTop&&mouseY<panelHeight/5+panelTop){mode=0;touchHandled=1;}}}

					{	if(mouseX>unit+panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){mode=3;touchHandled=1;}}}

					{	if(mouseX>panelLeft&&mouseX<unit+panelLeft){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){mode=3;touchHandled=1;colorPanel=1;}}}

						// The Mask row's right part switches to mode 1, or opens the picker for a
						// mask picture when none exists; its left button always opens the picker.
						if(mouseX>unit+panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							if(sourceImage==null){pickTarget=2;startImagePicker();}else{mode=1;}
							touchHandled=1;
						}}

						{if(mouseX>panelLeft&&mouseX<unit+panelLeft){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							pickTarget=2;
							startImagePicker();
							touchHandled=1;
						}}}

						{if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*3/5+panelTop&&mouseY<panelHeight*4/5+panelTop){mode=2;touchHandled=1;}}}

						{if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*4/5+panelTop&&mouseY<panelTop+panelHeight){if(shapesPanel==-1&&mode!=1){shapesPanel=1;}touchHandled=1;}}}
					}
				}

				// Shapes panel

				if(shapesPanel==1&&shapesAlpha==255)
				{
					// The panel is split into four columns of panelWidth/4. The first row starts at
					// panelTop-rowHeight/2, and the close strip sits above it. With unit 100: rowHeight
					// 72.5, panelWidth 310, columns 77.5 wide, panelTop = height-380.
					float rowHeight = .725f*unit;
					float panelWidth = 3.1f*unit;
					float panelHeight = 4.125f*unit+unit/8-rowHeight;
					float halfWidth = panelWidth/2;
					float panelLeft = width/2-unit-halfWidth;
					float panelTop = height-unit-panelHeight+rowHeight;
					// Rows of panelHeight / 5 below panelTop: corners and ellipse, polygons,
					// stars, then custom shape, heart, petal and picture. Each button lights its
					// own shapeButtonColors entry, 0 to 15 in reading order, and darkens the rest.
					float column2Left = panelWidth/4+panelLeft;
					float column3Left = halfWidth+panelLeft;
					float column4Left = panelLeft+panelWidth*3/4;

					// Close
					if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelTop-rowHeight*2&&mouseY<panelTop-rowHeight/2){shapesPanel=-1;touchHandled=1;}}

					// Rectangle corners
					if(mouseX>panelLeft&&mouseX<column2Left){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){
						// Square corners: cornerMode 0.
						for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
						shapeButtonColors[0]=color(0xff00796b);
						shapeType=0;
						cornerSize=0;
						cornerMode=0;
						touchHandled=1;}}

					if(mouseX>column2Left&&mouseX<panelLeft+halfWidth){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){
						for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
						shapeButtonColors[1]=color(0xff00796b);
						shapeType=0;
						// Taken from the selection width at the moment of the tap. A cropWidth of
						// 200 gives 50.
						cornerSize=cropWidth/4;
						cornerMode=1;
						touchHandled=1;}}

					if(mouseX>column3Left&&mouseX<column4Left){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){
						for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
						shapeButtonColors[2]=color(0xff00796b);
						shapeType=0;
						cornerSize=cropWidth/2;
						cornerMode=2;
						touchHandled=1;}}

					// The fourth button of the first row picks the ellipse.
					if(mouseX>column4Left&&mouseX<panelLeft+panelWidth){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){
						for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
						shapeButtonColors[3]=color(0xff00796b);
						shapeType=1;
						touchHandled=1;}}

					// Pixelate row
					if(blurState==1)
					{
						// blurState 1 unlocks the polygon row: 3, 4, 5 and 6 sides.
						if(mouseX>panelLeft&&mouseX<column2Left){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[4]=color(0xff00796b);
							shapeType=2;
							polygonSides=3;
							touchHandled=1;}}

						if(mouseX>column2Left&&mouseX<column3Left){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[5]=color(0xff00796b);
							shapeType=2;
							polygonSides=4;
							touchHandled=1;}}

						if(mouseX>column3Left&&mouseX<column4Left){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[6]=color(0xff00796b);
							shapeType=2;
							polygonSides=5;
							touchHandled=1;}}

						if(mouseX>column4Left&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[7]=color(0xff00796b);
							shapeType=2;
							polygonSides=6;
							touchHandled=1;}}
					}
					if(blurState==-1)
					{
						// Locked, a press anywhere on the row asks for a rewarded video for item
						// 1.
						if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight/5+panelTop&&mouseY<panelHeight*2/5+panelTop){rewardItem=1;showRewardedVideo();touchHandled=1;}}
					}

					// Pattern row
					if(freeFlagC==1)
					{
						// freeFlagC 1 unlocks the star row; the point counts and ratios match the
						// buttons drawMainMenu draws.
						if(mouseX>panelLeft&&mouseX<column2Left){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[8]=color(0xff00796b);
							shapeType=3;
							starPoints=5;
							starRatio=2.617801f;
							touchHandled=1;}}

						if(mouseX>column2Left&&mouseX<column3Left){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[9]=color(0xff00796b);
							shapeType=3;
							starPoints=6;
							starRatio=1.7361112f;
							touchHandled=1;}}

						if(mouseX>column3Left&&mouseX<column4Left){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[10]=color(0xff00796b);
							shapeType=3;
							starPoints=11;
							starRatio=1.14f;
							touchHandled=1;}}

						if(mouseX>column4Left&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[11]=color(0xff00796b);
							shapeType=3;
							starPoints=19;
							starRatio=1.2f;
							touchHandled=1;}}
					}
					if(freeFlagC==-1)
					{
						// Locked, the row asks for a rewarded video for item 2.
						if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*2/5+panelTop&&mouseY<panelHeight*3/5+panelTop){rewardItem=2;showRewardedVideo();touchHandled=1;}}
					}

					// Extra effects row
					int extraState=cropState;
					// cropState is the Rated value; 1 unlocks the custom shape, heart, petal and
					// picture shape.
					if(extraState==1)
					{
						if(mouseX>panelLeft&&mouseX<column2Left){if(mouseY>panelTop+panelHeight*3/5&&mouseY<panelHeight*4/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[12]=color(0xff00796b);
							shapeType=6;
							touchHandled=1;}}

						if(mouseX>column2Left&&mouseX<column3Left){if(mouseY>panelHeight*3/5+panelTop&&mouseY<panelHeight*4/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[13]=color(0xff00796b);
							shapeType=4;
							touchHandled=1;}}

						if(mouseX>column3Left&&mouseX<column4Left){if(mouseY>panelHeight*3/5+panelTop&&mouseY<panelHeight*4/5+panelTop){
							for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
							shapeButtonColors[14]=color(0xff00796b);
							shapeType=5;
							touchHandled=1;}}

						if(mouseX>column4Left&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*3/5+panelTop&&mouseY<panelTop+panelHeight*4/5){
							// The picture shape needs sourceImage, so without one the picker opens
							// first, and onActivityResult picks shape 7 if the shapes panel is
							// still open.
							if(sourceImage==null){pickTarget=2;startImagePicker();}
							else
							{
								for(int i=0;i<16;i++){shapeButtonColors[i]=color(0xff2f2f2f);}
								shapeButtonColors[15]=color(0xff00796b);
								shapeType=7;
							}
							touchHandled=1;}}
					}
					else if(extraState==-1)
					{
						// With Rated at -1 the row posts MainThreadTask to the UI thread; with
						// Rated 0 no button in the row responds.
						if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight*3/5+panelTop&&mouseY<panelTop+panelHeight*4/5){runOnUiThread(new MainThreadTask(this));touchHandled=1;}}
					}
				}

				// Colour panel

				if(colorPanel==1&&colorAlpha==255)
				{
					float rowHeight = .725f*unit;
					float panelWidth = 3.1f*unit;
					float panelHeight = 4.125f*unit+unit/8-rowHeight;
					float halfWidth = panelWidth/2;
					float panelLeft = width/2-unit-halfWidth;
					float panelTop = height-unit-panelHeight+rowHeight;

					// The strip above the panel closes it, and presses inside the panel are
					// claimed so they don't close the menus.
					if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelTop-rowHeight*2&&mouseY<panelTop-rowHeight/2){colorPanel=-1;touchHandled=1;}}
					if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelTop&&mouseY<panelTop+panelHeight){touchHandled=1;}}

					{if(mouseX>panelLeft&&mouseX<panelWidth/4+panelLeft){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){colorIndex=0;fillColor=0xff000000;touchHandled=1;}}}

					{if(mouseX>panelWidth/4+panelLeft&&mouseX<panelLeft+halfWidth){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){colorIndex=1;fillColor=0xffffffff;touchHandled=1;}}}

					{if(mouseX>halfWidth+panelLeft&&mouseX<panelWidth*3/4+panelLeft){if(mouseY>panelTop-rowHeight/2&&mouseY<panelHeight/5+panelTop){colorIndex=2;fillColor=fillColors[2];touchHandled=1;}}}

					{if(mouseX>panelLeft&&mouseX<panelLeft+panelWidth){if(mouseY>panelHeight/5+panelTop&&mouseY<panelTop+panelHeight){
							// Rows below the swatches start the picker when colorStatus is 1,
							// selecting the third swatch the picker writes into; locked, they ask
							// for a rewarded video for item 0.
							if(colorStatus==1){colorPickerActive=1;colorIndex=2;
							}else{rewardItem=0;showRewardedVideo();}
							touchHandled=1;}}}
				}

				// Selection handles

				if(cropActive==1&&touchHandled==-1)
				{
					// A handle is hit within half a handle of its corner. Top-left restores on
					// release, top-right applies the effect and bottom-right resizes.
					if(PApplet.dist(mouseX,mouseY,cropLeft,cropTop)<handleSize/2){handleTopLeft=true;dragging=true;mosaicLevel=1;blurLevel=1;}
					if(PApplet.dist(mouseX,mouseY,cropLeft+cropWidth,cropTop)<handleSize/2){applyMask=true;dragging=true;}
					if(PApplet.dist(mouseX,mouseY,cropLeft+cropWidth,cropTop+cropHeight)<handleSize/2){draggingBottomRight=true;dragging=true;needsReset=true;mosaicLevel=1;blurLevel=1;}
					if(PApplet.dist(mouseX,mouseY,cropLeft,cropTop+cropHeight)<handleSize/2){draggingBottomLeft=true;dragging=true;mosaicLevel=1;blurLevel=1;}

					// Press inside the selection moves it
					if(mouseX>cropLeft&&mouseX<cropLeft+cropWidth&&mouseY>cropTop&&mouseY<cropTop+cropHeight&&!handleTopLeft&&!applyMask&&!draggingBottomRight&&!draggingBottomLeft)
					{
						// A press inside the frame but on no handle moves the frame.
						draggingSelection=true;
						dragging=true;
						mosaicLevel=1;
						blurLevel=1;
					}
				}
				// Marks a one-finger press; onPinch replaces it with 2.
				touchCount=1;
			}
		}

		// A press on the picture that no control took closes the panels
		if(touchHandled==-1)
		{
			// Closing happens only for presses on the picture area, and the face panel stays open
			// while faces exist.
			if(mouseY>unit&&mouseY<height-unit)
			{
				mainMenu=-1;
				shapesPanel=-1;
				colorPanel=-1;
				if(faces.length==0){faceMenu=-1;}
			}
		}
	}

	/**
	 * Asks the media scanner to index one saved file: it connects on construction, scans once
	 * connected and disconnects when the scan completes, so the file appears in gallery apps.
	 */
	public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private File file;
		private MediaScannerConnection connection;

		public MediaFileScanner(Context context, File file) {
			this.file = file;
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			connection.scanFile(file.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
	}

	/**
	 * Ends a press: clears the picker, slider and twist state, then runs each action the press
	 * armed, in order face apply, face clear, frame restore, frame apply, the clamp after a resize
	 * or pinch, save and share, clearing each action's flag after it runs.
	 */
	@Override
	public void mouseReleased() {
		colorPickerActive = -1;
		sliderDragging = -1;
		rotateAngle = 0.0F;
		// With faceDetectState -1 the faces are found here, synchronously, before the actions
		// below use them.
		if (faceDetectState == -1) {
			faces = KetaiFaceDetector.findFaces(canvas, 42);
			faceDetectState = 1;
		}
		if (applyPressed) {
			renderFaceEffect();
			applyPressed = false;
		}
		if (clearPressed) {
			restoreFromCache(1);
			clearPressed = false;
		}
		if (handleTopLeft) {
			restoreFromCache(0);
			handleTopLeft = false;
		}
		if (applyMask) {
			applyCensor(cropLeft, cropTop, cropWidth, cropHeight);
			applyMask = false;
		}
		if (draggingBottomRight) {
			// Keep the canvas on screen and the crop frame inside the canvas after a drag
			float centerX = width >> 1;
			float centerY = height / 2;
			float scaledHalfWidth = canvas.width / 2 * zoom;
			float scaledHalfHeight = canvas.height / 2 * zoom;
			float oldPanX = panX;
			float oldPanY = panY;
			float marginX = constrain(centerX - handleSize / 2.0F, 0.0F, scaledHalfWidth);
			float marginY = constrain(centerY - handleSize / 2.0F - unit, 0.0F, scaledHalfHeight);
			panX = constrain(panX - centerX, -scaledHalfWidth + marginX, scaledHalfWidth - marginX) + centerX;
			panY = constrain(panY - centerY, -scaledHalfHeight + marginY, scaledHalfHeight - marginY) + centerY;
			deltaX = oldPanX - panX;
			deltaY = oldPanY - panY;
			float minLeft = constrain(panX - canvas.width / 2 * zoom, handleSize / 2.0F,
					cropLeft + cropWidth - handleSize / 2.0F);
			float maxLeft = constrain(canvas.width * zoom - cropWidth + panX - canvas.width / 2 * zoom, minLeft,
					width - handleSize / 2.0F - cropWidth);
			cropLeft = round(constrain(cropLeft, minLeft, maxLeft));
			float minTop = constrain(panY - canvas.height / 2 * zoom, handleSize / 2.0F + unit,
					height - unit - handleSize / 2.0F);
			float maxTop = constrain(canvas.height * zoom - cropHeight + panY - canvas.height / 2 * zoom, minTop,
					height - unit - handleSize / 2.0F - cropHeight);
			cropTop = round(constrain(cropTop, minTop, maxTop));
			draggingBottomRight = false;
		}
		// Handle release: pan and position are clamped as for a drag, then the crop size is held
		// between minCropSize and the space left to the canvas and screen edges.
		if (touchCount == 2) {
			float centerX = width >> 1;
			float centerY = height / 2;
			float scaledHalfWidth = canvas.width / 2 * zoom;
			float scaledHalfHeight = canvas.height / 2 * zoom;
			float oldPanX = panX;
			float oldPanY = panY;
			float oldCropWidth = cropWidth;
			float oldCropHeight = cropHeight;
			float marginX = constrain(centerX - handleSize / 2.0F, 0.0F, scaledHalfWidth);
			float marginY = constrain(centerY - handleSize / 2.0F - unit, 0.0F, scaledHalfHeight);
			panX = constrain(panX - centerX, -scaledHalfWidth + marginX, scaledHalfWidth - marginX) + centerX;
			panY = constrain(panY - centerY, -scaledHalfHeight + marginY, scaledHalfHeight - marginY) + centerY;
			deltaX = oldPanX - panX;
			deltaY = oldPanY - panY;
			float minLeft = constrain(panX - canvas.width / 2 * zoom, handleSize / 2.0F,
					cropLeft + cropWidth - handleSize / 2.0F);
			float maxLeft = constrain(canvas.width * zoom - cropWidth + panX - canvas.width / 2 * zoom, minLeft,
					width - handleSize / 2.0F - cropWidth);
			cropLeft = round(constrain(cropLeft, minLeft, maxLeft));
			float minTop = constrain(panY - canvas.height / 2 * zoom, handleSize / 2.0F + unit,
					height - unit - handleSize / 2.0F);
			float maxTop = constrain(canvas.height * zoom - cropHeight + panY - canvas.height / 2 * zoom, minTop,
					height - unit - handleSize / 2.0F - cropHeight);
			cropTop = round(constrain(cropTop, minTop, maxTop));
			// Clamps width only after cropLeft is final, since the limit depends on it.
			float maxCropWidth = constrain(canvas.width * zoom - cropLeft + panX - canvas.width / 2 * zoom, minCropSize,
					width - handleSize / 2.0F - cropLeft);
			cropWidth = round(constrain(cropWidth, minCropSize, maxCropWidth));
			float maxCropHeight = constrain(canvas.height * zoom - cropTop + panY - canvas.height / 2 * zoom, minCropSize,
					height - handleSize / 2.0F - unit - cropTop);
			cropHeight = round(constrain(cropHeight, minCropSize, maxCropHeight));
			// The size change is kept in cropWidthDelta and cropHeightDelta for decayFling to
			// ease.
			cropWidthDelta = oldCropWidth - cropWidth;
			cropHeightDelta = oldCropHeight - cropHeight;
			// Ends the pinch so the next press starts fresh.
			touchCount = 0;
		}
		if (saveRequested) {
			// Writes the file on a background thread and posts SaveUiTask to the UI thread.
			thread("savingIMG");
			runOnUiThread(new SaveUiTask(this));
		}
		if (shareRequested) {
			// fileName is "a" when the picture changed since the last save or was never saved, so
			// it is written first under a timestamp name and scanned.
			if (fileName == "a") {
				fileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-"
						+ minute() + "-" + second() + ".jpg";
				File file = new File(findExternalStorage(), "Pictures/Blur Easy");
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = file + "/" + fileName;
				canvas.save(path);
				new MediaFileScanner(this, new File(findExternalStorage(), "Pictures/Blur Easy/" + fileName));
			}
			shareImage();
			shareRequested = false;
			optionsMenu = -1;
		}
		draggingBottomLeft = false;
		draggingSelection = false;
	}

	/**
	 * Fades and grows the main menu and the shapes and color panels by 25.5 alpha per frame, then
	 * draws the rows and whichever panel shows. The row layout matches the hit bands in
	 * mousePressed, and a check mark marks the current mode.
	 */
	public void drawMainMenu() {
		// Fade the menu and both panels in or out
		if (mainMenuAlpha < 255F && mainMenu == 1) {
			mainMenuAlpha += 25.5F;
		}
		if (mainMenuAlpha > 0.0F && mainMenu == -1) {
			mainMenuAlpha -= 25.5F;
		}
		if (shapesAlpha < 255F && shapesPanel == 1) {
			shapesAlpha += 25.5F;
		}
		if (shapesAlpha > 0.0F && shapesPanel == -1) {
			shapesAlpha -= 25.5F;
		}
		if (colorAlpha < 255F && colorPanel == 1) {
			colorAlpha += 25.5F;
		}
		if (colorAlpha > 0.0F && colorPanel == -1) {
			colorAlpha -= 25.5F;
		}
		float menuWidth = unit * 2.6F;
		float halfMenuWidth = menuWidth / 2.0F;
		float menuLeft = width / 2 - unit - halfMenuWidth;
		float halfMenuHeight = 4.125F * unit / 2.0F;
		// The menu grows upward from halfMenuHeight to twice that as mainMenuAlpha goes 0 to 255; with
		// unit 160, that is 330 to 660 pixels.
		float menuTop = height - unit - halfMenuHeight - mainMenuAlpha * halfMenuHeight / 255.0F;
		noStroke();
		// The menu greys as a panel opens over it, down to 191.25 with one panel fully shown.
		fill(255.0F - shapesAlpha / 4.0F - colorAlpha / 4.0F, mainMenuAlpha);
		rect(menuLeft, menuTop, menuWidth, mainMenuAlpha * halfMenuHeight / 255.0F + halfMenuHeight);
		textAlign(LEFT, CENTER);
		float rowHeight = unit * 0.725F;
		fill(47, mainMenuAlpha);
		if (mode == 0) {
			tint(47, mainMenuAlpha);
			image(applyIcon, menuLeft + menuWidth - unit / 2.0F, menuTop + halfMenuHeight - rowHeight * 2.0F);
			noTint();
		}
		float labelX = menuLeft + unit;
		float rowBase = menuTop + halfMenuHeight;
		float twoRows = rowHeight * 2.0F;
		float blurRowY = rowBase - twoRows;
		text("Blur", labelX, blurRowY);
		tint(47, mainMenuAlpha);
		float halfUnit = unit / 2.0F;
		float iconX = menuLeft + halfUnit;
		image(blurIcon, iconX, blurRowY);
		// Preview size in pixels, always even: unit 160 gives 60.
		int iconSize = ceil(unit * 30.0F / 160.0F) << 1;
		// The other rows hide while either panel is fully shown.
		if (shapesAlpha != 255F && colorAlpha != 255F) {
			fill(47, mainMenuAlpha);
			if (mode == 3) {
				tint(47, mainMenuAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase - rowHeight);
				noTint();
			}
			text("Color", labelX, rowBase - 1.0F * rowHeight);
			fill(47, mainMenuAlpha);
			text("Mask", labelX, rowBase);
			if (mode == 1) {
				tint(47, mainMenuAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase);
				noTint();
			}
			fill(47, mainMenuAlpha);
			if (mode == 2) {
				tint(47, mainMenuAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase + rowHeight);
				noTint();
			}
			float pixelRowY = rowBase + rowHeight;
			text("Pixel", labelX, pixelRowY);
			fill(47, mainMenuAlpha);
			if (mode == 1) {
				fill(180, mainMenuAlpha);
			}
			float shapeRowY = rowBase + twoRows;
			text("Shape", labelX, shapeRowY);
			fill(47, mainMenuAlpha);
			tint(47, mainMenuAlpha);
			if (mode == 3) {
				tint(fillColors[colorIndex], mainMenuAlpha);
				pushMatrix();
				translate(iconX, rowBase - rowHeight);
				rotate(cos(frameCount / 21.99115F + 0.4F) * 0.6F);
				image(colorIcon, 0.0F, 0.0F);
				tint(47, mainMenuAlpha);
				image(bucketIcon, 0.0F, 0.0F);
				popMatrix();
			} else {
				tint(fillColors[colorIndex], mainMenuAlpha);
				float colorRowY = rowBase - rowHeight;
				image(colorIcon, iconX, colorRowY);
				tint(47, mainMenuAlpha);
				image(bucketIcon, iconX, colorRowY);
			}
			tint(47, mainMenuAlpha);
			if (mode == 1) {
				pushMatrix();
				translate(iconX, rowBase);
				rotate(cos(frameCount / 21.99115F + 0.4F) * 0.6F);
				image(photoIcon, 0.0F, 0.0F);
				popMatrix();
			} else {
				image(photoIcon, iconX, rowBase);
			}
			tint(255, mainMenuAlpha);
			image(pixelIcon, iconX, pixelRowY);
			noTint();
			fill(47, mainMenuAlpha);
			if (mode == 1) {
				if (colorBuffer != null) {
					tint(47, mainMenuAlpha);
					image(colorBuffer, iconX, shapeRowY);
				}
				noTint();
			} else {
				// The Shape row previews the current shape at icon size.
				switch (shapeType) {
					case 0: {
						float radius;
						if (cornerMode == 1) {
							radius = iconSize / 4;
						} else if (cornerMode == 2) {
							radius = iconSize / 2;
						} else {
							radius = 0.0F;
						}
						float half = iconSize / 2;
						rect(iconX - half, shapeRowY - half, iconSize, iconSize, radius);
						break;
					}

					case 1: {
						ellipse(iconX, shapeRowY, iconSize, iconSize);
						break;
					}

					case 2: {
						float half = iconSize / 2;
						drawPolygon(g, iconX - half, shapeRowY - half, iconSize, iconSize, polygonSides);
						break;
					}

					case 3: {
						float half = iconSize / 2;
						drawStar(g, iconX - half, shapeRowY - half, iconSize, iconSize, starPoints, starRatio);
						break;
					}

					case 4: {
						float half = iconSize / 2;
						drawHeart(g, iconX - half, shapeRowY - half, iconSize, iconSize);
						break;
					}

					case 5: {
						float half = iconSize / 2;
						drawPetal(g, iconX - half, shapeRowY - half, iconSize, iconSize);
						break;
					}

					case 6: {
						// The custom shape is drawn larger: 96 pixels at unit 160.
						int shapeSize = ceil(unit * 48.0F / 160.0F) << 1;
						shape(shape, iconX, shapeRowY, shapeSize, shapeSize);
						break;
					}

					case 7:
						if (colorBuffer != null) {
							tint(47, mainMenuAlpha);
							image(colorBuffer, iconX, shapeRowY);
						}
						noTint();
						break;

					default:
						break;
				}
			}
		}
		noTint();
		if (shapesAlpha > 0.0F) {
			// Panel height and position follow shapesAlpha, so the panel slides and widens as it
			// fades in.
			float panelHeight = 5.9375F * unit + 2.175F * unit * shapesAlpha / 255.0F - rowHeight;
			float panelTop = height - unit - mainMenuAlpha * panelHeight / 255.0F
					- unit * 3.2625F * shapesAlpha / 255.0F / 2.0F + rowHeight;
			fill(255);
			float inset = unit / 4.0F * shapesAlpha / 255.0F;
			float panelCenterY = panelTop + panelHeight / 2.0F;
			float threeRows = rowHeight * 4.5F;
			rect(menuLeft - inset, panelCenterY + twoRows, inset * 2.0F + menuWidth,
					rowHeight + threeRows + rowHeight / 2.0F);
			// Buttons are even-sized, 68 pixels at unit 160, centred at 1/8, 3/8, 5/8 and 7/8 of
			// the grid width.
			int buttonSize = ceil(unit * 34.0F / 160.0F) << 1;
			float halfInset = inset / 2.0F;
			fill(shapeButtonColors[0], shapesAlpha);
			float gridLeft = menuLeft - halfInset;
			float gridWidth = menuWidth + halfInset * 2.0F;
			float column1X = gridLeft + gridWidth / 8.0F;
			float halfButton = buttonSize / 2;
			float column1Left = column1X - halfButton;
			float row1Y = panelCenterY + 2.5F * rowHeight + halfInset;
			float row1Top = row1Y - halfButton;
			float side = buttonSize;
			// Row one: square, quarter-rounded and half-rounded squares, then the ellipse, buttons
			// 0 to 3.
			rect(column1Left, row1Top, side, side);
			fill(shapeButtonColors[1], shapesAlpha);
			float column2Left = gridWidth * 3.0F / 8.0F + gridLeft - halfButton;
			float cornerRadius = buttonSize / 4;
			rect(column2Left, row1Top, side, side, cornerRadius);
			fill(shapeButtonColors[2], shapesAlpha);
			float column3Left = 5.0F * gridWidth / 8.0F + gridLeft - halfButton;
			rect(column3Left, row1Top, side, side, halfButton);
			fill(shapeButtonColors[3], shapesAlpha);
			float column4X = gridLeft + gridWidth * 7.0F / 8.0F;
			ellipse(column4X, row1Y, side, side);
			fill(shapeButtonColors[4], shapesAlpha);
			float row2Center = panelCenterY + 3.5F * rowHeight;
			float row2Top = row2Center - halfButton + halfInset;
			// Row two: polygons of 3 to 6 sides; the triangle is lowered by an eighth of the
			// button.
			drawPolygon(g, column1Left, row2Top + buttonSize / 8, side, side, 3);
			fill(shapeButtonColors[5], shapesAlpha);
			drawPolygon(g, column2Left, row2Top, side, side, 4);
			fill(shapeButtonColors[6], shapesAlpha);
			drawPolygon(g, column3Left, row2Top, side, side, 5);
			fill(shapeButtonColors[7], shapesAlpha);
			float column4Left = column4X - halfButton;
			drawPolygon(g, column4Left, row2Top, side, side, 6);
			fill(shapeButtonColors[8], shapesAlpha);
			float row3Center = panelCenterY + threeRows;
			float row3Top = row3Center - halfButton + halfInset;
			// Row three uses the same star settings mousePressed applies.
			drawStar(g, column1Left, row3Top, side, side, 5, 2.617801F);
			fill(shapeButtonColors[9], shapesAlpha);
			drawStar(g, column2Left, row3Top, side, side, 6, 1.7361112F);
			fill(shapeButtonColors[10], shapesAlpha);
			drawStar(g, column3Left, row3Top, side, side, 11, 1.14F);
			fill(shapeButtonColors[11], shapesAlpha);
			drawStar(g, column4Left, row3Top, side, side, 19, 1.2F);
			int largeShapeSize = ceil(unit * 52.0F / 160.0F) << 1;
			fill(shapeButtonColors[12], shapesAlpha);
			float row4Y = panelCenterY + 5.5F * rowHeight + halfInset;
			// Row four: custom shape, heart, petal, and the picture's silhouette, or the photo
			// icon while no picture is loaded.
			shape(shape, column1X, row4Y, largeShapeSize, largeShapeSize);
			fill(shapeButtonColors[13], shapesAlpha);
			float heartTop = row4Y - buttonSize / 13 - halfButton;
			drawHeart(g, column2Left, heartTop, side, side);
			fill(shapeButtonColors[14], shapesAlpha);
			float row4Top = row4Y - halfButton;
			drawPetal(g, column3Left, row4Top, side, side);
			tint(shapeButtonColors[15], shapesAlpha);
			if (sourceImage != null) {
				if (colorBuffer != null) {
					image(colorBuffer, column4X, row4Y);
				}
			} else {
				image(photoIcon, column4X, row4Y);
			}
			noTint();
			// A locked row gets a translucent accent badge with FREE and the play icon over it.
			if (blurState == -1) {
				fill(palette[1], shapesAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				float rowY = row2Center + halfInset;
				rect(column1X - badgeOffset, rowY - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, shapesAlpha);
				textAlign(CENTER, CENTER);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("FREE", rowHeight / 4.0F + menuCenterX, rowY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, rowY);
			}
			if (freeFlagC == -1) {
				fill(palette[1], shapesAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				float rowY = row3Center + halfInset;
				rect(column1X - badgeOffset, rowY - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, shapesAlpha);
				textAlign(CENTER, CENTER);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("FREE", rowHeight / 4.0F + menuCenterX, rowY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, rowY);
			}
			// The fourth row shows RATE unless Rated is 1.
			if (cropState == -1 || cropState == 0) {
				fill(palette[1], shapesAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				rect(column1X - badgeOffset, row4Y - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, shapesAlpha);
				textAlign(CENTER, CENTER);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("RATE", rowHeight / 4.0F + menuCenterX, row4Y);
				fill(255);
				drawStar(g, menuCenterX - rowHeight * 3.0F / 4.0F - halfButton, row4Top, side, side, 5, 2.0F);
			}
		}
		if (colorAlpha > 0.0F) {
			float panelHeight = 5.9375F * unit + 2.175F * unit * colorAlpha / 255.0F - rowHeight;
			float panelTop = height - unit - mainMenuAlpha * panelHeight / 255.0F
					- unit * 3.2625F * colorAlpha / 255.0F / 2.0F + rowHeight;
			fill(255);
			float inset = unit / 4.0F * colorAlpha / 255.0F;
			float panelCenterY = panelTop + panelHeight / 2.0F;
			float threeRows = 4.5F * rowHeight;
			rect(menuLeft - inset, twoRows + panelCenterY, inset * 2.0F + menuWidth,
					rowHeight + threeRows + rowHeight / 2.0F);
			fill(47, colorAlpha);
			int buttonSize = ceil(unit * 34.0F / 160.0F) << 1;
			float halfInset = inset / 2.0F;
			// Three swatches from fillColors; the selected one has a stroke a quarter of the
			// button wide.
			for (int index = 0; index < 3; index++) {
				pushStyle();
				fill(fillColors[index], colorAlpha);
				stroke(210, colorAlpha);
				strokeWeight(strokeWidth);
				if (colorIndex == index) {
					strokeWeight(buttonSize / 4);
				}
				float side = buttonSize;
				ellipse(menuLeft - halfInset + (halfInset * 2.0F + menuWidth) * (index * 2 + 1) / 8.0F,
						2.5F * rowHeight + panelCenterY + halfInset, side, side);
				noStroke();
				popStyle();
			}
			float menuCenterX = menuLeft + halfMenuWidth;
			float pickerY = threeRows + panelCenterY + halfInset;
			// The chart keeps a 19:14 shape and the menu's width.
			float pickerHeight = 14.0F * menuWidth / 19.0F;
			image(paletteImage, menuCenterX, pickerY, menuWidth, pickerHeight);
			if (colorPickerActive == 1) {
				// Pick a color from the palette image under the finger
				float pickX = constrain(mouseX, menuLeft, menuLeft + menuWidth - 1.0F);
				float halfPicker = pickerHeight / 2.0F;
				float pickerTop = pickerY - halfPicker + 1.0F;
				float pickY = constrain(mouseY - unit, pickerTop, halfPicker + pickerY - 1.0F);
				touchHandled = 1;
				// The chart is split at 3/19 of the width below its centre and at 16/19 across. In
				// the lower right part the point is pushed out: held above splitY when the finger
				// came from the top strip, held left of splitX when it came from the lower left.
				float splitY = menuWidth * 3.0F / 19.0F + pickerY;
				if (pickY < splitY) {
					dragDirX = 1;
				}
				float splitX = 16.0F * menuWidth / 19.0F + menuLeft;
				if (mouseX < splitX && pickY > splitY) {
					dragDirX = -1;
				}
				if (mouseX > splitX) {
					if (mouseY > splitY && dragDirX == 1) {
						pickY = constrain(mouseY - unit, pickerTop, splitY - 1.0F);
					}
				}
				if (mouseX > splitX && mouseY > splitY && dragDirX == -1) {
					pickX = constrain(mouseX, menuLeft, splitX - 1.0F);
				}
				// get() reads the screen pixel under the point, which is the chart drawn just
				// above in this frame.
				fillColor = get(round(pickX), round(pickY));
				// fillColors[2] always holds the last picked color; indexes 0 and 1 are never
				// changed here.
				fillColors[2] = fillColor;
				noFill();
				stroke(255, colorAlpha);
				ellipse(pickX, pickY, unit / 4.0F, unit / 4.0F);
			}
			if (colorStatus == -1) {
				float cornerRadius = buttonSize / 4;
				fill(palette[1], colorAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				rect(menuLeft - halfInset + (halfInset * 2.0F + menuWidth) / 8.0F - badgeOffset,
						panelCenterY + 3.5F * rowHeight + halfInset - badgeOffset,
						menuWidth + buttonSize / 2, buttonSize * 5, cornerRadius);
				fill(255);
				textAlign(CENTER, CENTER);
				text("FREE", rowHeight / 4.0F + menuCenterX, pickerY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, pickerY);
			}
		}
	}

    /**
     * Draws iconLayerA and then iconLayerB onto one buffer as faceIcon; both must exist, and
     * buildIcons drops them afterwards.
     */
    public void mergeLayers(int size) {

        PGraphics tempBuffer = createGraphics(size, size, JAVA2D);
        // Draw both layers onto one buffer.
        tempBuffer.beginDraw();
        tempBuffer.image(iconLayerA, 0, 0);
        tempBuffer.image(iconLayerB, 0, 0);
        tempBuffer.endDraw();
        faceIcon = tempBuffer;
    }

    /**
     * Opens the gallery picker with request code 1; the caller sets pickTarget to tell
     * onActivityResult what the picture is for.
     */
    public void startImagePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Picture frame outline with a line under it and a filled mountain shape inside, stored as
     * loadIcon.
     */
    public void buildLoadIcon(int size) {
        PGraphics tempBuffer = createGraphics(size, size, JAVA2D);
        tempBuffer.beginDraw();
        tempBuffer.stroke(0xFFFFFFFF);
        tempBuffer.strokeWeight(size / 12);
        tempBuffer.noFill();
        float frameInset = size * 21 / 128;
        float frameSize = size * 171 / 256;
        float lineInset = size * 53 / 256;
        float lineY = size * 101 / 128;
        tempBuffer.rect(frameInset, frameInset, frameSize, frameSize, size * 5 / 128);
        tempBuffer.line(lineInset, lineY, size - lineInset, lineY);
        tempBuffer.noStroke();
        tempBuffer.fill(0xFFFFFFFF);
        tempBuffer.beginShape();
        float leftX = size * 23 / 128;
        float topY = size * 47 / 256;
        tempBuffer.vertex(leftX, topY);
        tempBuffer.vertex(size * 13 / 16, topY);
        float rightX = size * 417 / 512;
        float bottomY = size * 25 / 32;
        tempBuffer.vertex(rightX, bottomY);
        tempBuffer.vertex(size * 77 / 128, size >> 1);
        tempBuffer.vertex(size * 235 / 512, size * 353 / 512);
        tempBuffer.vertex(size * 91 / 256, size * 9 / 16);
        tempBuffer.vertex(size * 93 / 512, bottomY);
        tempBuffer.endShape(CLOSE);
        tempBuffer.endDraw();
        loadIcon = tempBuffer;
    }

    /**
     * Handles the gallery result for request code 1. With pickTarget 1 the picture replaces the
     * canvas and nearly every edit and view setting is reset; with pickTarget 2 it becomes
     * sourceImage for mode 1 and shape 7. IO errors are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    if (data != null) {
                        if (pickTarget == 1) {

                            imageUri = data.getData().toString();
                            fileUri = data.getData();

                            InputStream is = null;

                            is = getContentResolver().openInputStream(fileUri);
                            // decodeBitmapByArea opens its own streams.
                            Bitmap bitmap = decodeBitmapByArea(fileUri, width, height);
                            is.close();

                            canvas = createGraphics(bitmap.getWidth(), bitmap.getHeight(), JAVA2D);
                            canvas.beginDraw();
                            canvas.loadPixels();
                            bitmap.getPixels(canvas.pixels, 0, bitmap.getWidth(), 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight());
                            canvas.updatePixels();
                            canvas.endDraw();
                            bitmap = null;
                            is = null;
                            cachePath = "a";
                            faces = new KetaiSimpleFace[]{};
                            faceDetectState = 0;
                            // Both run by name on their own threads; cachePath stays "a" and faces
                            // empty until they finish.
                            thread("saveCache");
                            thread("faceScan");
                            // Example: a 1080x1920 screen with unit 160 and handleSize 132 leaves
                            // 948x1468; a 2000x1500 canvas is wider in proportion (0.75 against
                            // 1.55), so zoom is 948 / 2000 = 0.474 and, with extraZoom 0, the
                            // frame covers 948x711.
                            if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                                    (float) canvas.height / canvas.width) {
                                zoom = (width - handleSize) / canvas.width;
                            } else {
                                zoom = (height - unit * 2 - handleSize) / canvas.height;
                            }
                            minZoom = zoom;
                            panX = width / 2;
                            panY = height / 2;
                            cropLeft = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                            cropTop = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                            cropWidth = round(canvas.width * (zoom + extraZoom));
                            cropHeight = round(canvas.height * (zoom + extraZoom));
                            mode = 0;
                            mainMenu = -1;
                            faceMenu = -1;
                            aboutPanel = -1;
                            optionsMenu = -1;
                            cropActive = 1;
                            shapesPanel = -1;
                            mainMenuAlpha = 0;
                            faceMenuAlpha = 0;
                            aboutAlpha = 0;
                            shapesAlpha = 0;
                            colorAlpha = 0;
                            saveDialogVisible = false;
                            mosaicLevel = 1;
                            blurLevel = 1;
                            faceScale = 1;
                            offsetX = 0;
                            shapeType = 0;
                            lastY = lastX = 0;
                            // Only the first shape button is lit, matching shapeType 0.
                            for (int i = 0; i < 16; i++) {
                                shapeButtonColors[i] = color(0xFF2F2F2F);
                            }
                            shapeButtonColors[0] = color(0xFF00796B);
                            aspectLock = aspectMode = -1;
                            quarterTurns = 0;

                        }

                        if (pickTarget == 2) {

                            Uri uri = data.getData();
                            InputStream is = getContentResolver().openInputStream(uri);
                            // The mask picture uses the smaller pixel limit.
                            Bitmap bitmap = decodeBitmapByAreaDiv9(uri, width, height);
                            is.close();

                            sourceImage = createImage(bitmap.getWidth(), bitmap.getHeight(), ARGB);
                            bitmap.getPixels(sourceImage.pixels, 0, bitmap.getWidth(), 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight());
                            // Preview size matches the Shape row icon: 60 at unit 160.
                            int whiteMaskSize = (ceil((unit * 30) / 160) << 1);
                            buildWhiteMask(whiteMaskSize);

                            // With shapesPanel at -1 this switches mode. Otherwise it highlights
                            // only button 15 and picks shape 7.
                            if (shapesPanel == -1) {
                                mode = 1;
                            } else {
                                for (int i = 0; i < 16; i++) {
                                    shapeButtonColors[i] = color(0xFF2F2F2F);
                                }
                                shapeButtonColors[15] = color(0xFF00796B);
                                shapeType = 7;
                            }

                        }
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sets up permission, counters, unlock flags and ads before the sketch starts; setup later
     * turns actionBarHeight into unit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.view.Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs before the counters are read, since it sets runCount to 1 or raises the stored
        // launch count.
        requestStoragePermission();

        final TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // The platform action bar height becomes the bar size unit in setup.
        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // OK is the preference written by the hidden unlock; -1 when absent.
        customUnlocked = PreferenceManager.getDefaultSharedPreferences(this).getInt("OK", -1);

        // A picture shared into the app is loaded at once.
        loadSharedImage(getIntent());

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Initialize an interstitial ad object
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // Interstitials load only on runs draw() will post them on: runCount above 1, not a
        // multiple of 3, nothing unlocked.
        if (runCount % 3 == 0 || runCount <= 1 || customUnlocked != -1) {

        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        adLoader = MobileAds.getRewardedVideoAdInstance(this);
        adLoader.setRewardedVideoAdListener(this);

        // Reads saveCount without changing it.
        updateCounter(1, 0);
        // Seeds the dates on first run, then sets colorStatus, blurState, freeFlagC and cropState
        // in turn.
        for (int i = -1; i < 4; i++) {
            updateUnlockDate(i, 0);
        }

        // A rewarded video is loaded only while something is locked.
        if (colorStatus == -1 || blurState == -1 || freeFlagC == -1) {
            if (customUnlocked == -1) {
                loadAd();
            }
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The banner container is as tall as the screen less the status bar and holds the banner
        // at its bottom.
        int contentHeight = metrics.heightPixels - getStatusBarHeight();
        // 100 dp in pixels, the distance the banner slides.
        float trans = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f,
                getResources().getDisplayMetrics());

        adContainer = new RelativeLayout(this);
        // Initialize the banner ad
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                contentHeight
        );
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        adContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);
        // Banners load only on runs where runCount is a multiple of 3 above 1 and nothing is
        // unlocked.
        if (runCount % 3 != 0 || runCount <= 1 || customUnlocked != -1) {

        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }
        adContainer.addView(adView);
        // Hidden until a UI task shows it.
        adContainer.setVisibility(View.GONE);

        slideOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, trans);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setDuration(1000L);
        slideOutAnimation.setInterpolator(new DecelerateInterpolator());

        slideInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, trans,
                Animation.ABSOLUTE, 0);
        slideInAnimation.setFillAfter(true);
        slideInAnimation.setDuration(1000L);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());

        window.addContentView(adContainer,
                adParams);
    }

    @Override
    public void onDestroy() {
        adLoader.destroy(this);
        super.onDestroy();
    }

    /**
     * A double tap between the bars refits the picture with an eased zoom; on the resize handle it
     * toggles the aspect lock; on the first run, with no picture, seven taps in the strip under
     * the gear unlock everything.
     */
    @Keep
    public void onDoubleTap(float px, float py) {
        if (canvas != null) {
            // Only taps between the top and bottom bars count, and only while not dragging and with no
            // menu open.
            if (mouseY > unit && mouseY < height - unit && !dragging && touchHandled == -1) {
                // extraZoom becomes old zoom minus fitted zoom, so the drawn scale starts where it
                // was and decayMomentum eases it down: from zoom 2 to 0.5 the extra is 1.5, then
                // about 1.07, 0.77 and so on.
                extraZoom = zoom;
                if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                        (float) canvas.height / canvas.width) {
                    zoom = (width - handleSize) / canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / canvas.height;
                }
                minZoom = zoom;
                extraZoom -= zoom;
                float cX = width >> 1;
                float cY = height / 2;
                float iW = canvas.width / 2 * zoom;
                float iH = canvas.height / 2 * zoom;
                float oldPanX = panX;
                float oldPanY = panY;
                float oldCropWidth = cropWidth;
                float oldCropHeight = cropHeight;
                float marginX = constrain(cX - (handleSize / 2), 0, iW);
                float marginY = constrain(cY - (handleSize / 2) - unit, 0, iH);
                // Keep the image centre inside the visible area
                panX = constrain(panX - cX, -iW + marginX, iW - marginX) + cX;
                panY = constrain(panY - cY, -iH + marginY, iH - marginY) + cY;
                // The clamp's jump is kept for easing, as after a drag.
                deltaX = oldPanX - panX;
                deltaY = oldPanY - panY;
                // The crop box is clamped to the image's on-screen bounds and kept half a handle
                // from the screen edges so its corner handle stays reachable. Width and height
                // never drop below minCropSize.
                float minX = constrain(panX - canvas.width / 2 * zoom,
                        handleSize / 2,
                        cropLeft + cropWidth - handleSize / 2);
                float maxX = constrain((canvas.width * zoom) - cropWidth + panX - (canvas.width / 2 * zoom),
                        minX,
                        width - (handleSize / 2) - cropWidth);
                cropLeft = round(constrain(cropLeft, minX, maxX));
                float minY = constrain(panY - canvas.height / 2 * zoom,
                        handleSize / 2 + unit,
                        height - unit - handleSize / 2);
                float maxY = constrain((canvas.height * zoom) - cropHeight + panY - (canvas.height / 2 * zoom),
                        minY,
                        height - unit - (handleSize / 2) - cropHeight);
                cropTop = round(constrain(cropTop, minY, maxY));
                float maxWidth = constrain((canvas.width * zoom) - cropLeft + panX - (canvas.width / 2 * zoom),
                        minCropSize, width - handleSize / 2 - cropLeft);
                cropWidth = round(constrain(cropWidth, minCropSize, maxWidth));
                float maxHeight = constrain((canvas.height * zoom) - cropTop + panY - (canvas.height / 2 * zoom),
                        minCropSize, height - handleSize / 2 - unit - cropTop);
                cropHeight = round(constrain(cropHeight, minCropSize, maxHeight));
                cropWidthDelta = oldCropWidth - cropWidth;
                cropHeightDelta = oldCropHeight - cropHeight;
                if (faceMenu == -1) {
                    mosaicLevel = 1;
                    blurLevel = 1;
                }
            }
        }
        // A double tap on the bottom-right crop handle flips aspectLock between -1 and 1.
        if (dist(mouseX, mouseY, cropLeft + cropWidth, cropTop + cropHeight) < handleSize / 2 && cropActive == 1
                && touchHandled == -1) {
            aspectLock *= -1;
            vibrator.vibrate(75);
        }
        // Counts double taps only on the first run with no picture, in the strip below the gear;
        // the seventh stores OK and Rated as 1 and unlocks every row.
        if (runCount == 1) {
            if (canvas == null) {
                if (mouseX < unit && mouseY > unit && mouseY < unit * 2) {
                    secretTapCount++;
                    if (secretTapCount == 7) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("OK", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Rated", 1).apply();
                        blurState = 1;
                        freeFlagC = 1;
                        colorStatus = 1;
                        cropState = 1;
                        customUnlocked = 1;
                        vibrator.vibrate(75);
                    }
                }
            }
        }
    }

    /**
     * A long press on the reload button, the third unit from the right in the top bar, redraws the
     * cached picture into the canvas turned by quarterTurns, which undoes every edit.
     */
    @Keep
    public void onLongPress(float px, float py) {
        if (canvas != null && cachePath != "a") {
            if (mouseX > width - unit * 3 && mouseX < width - unit * 2 && mouseY < unit) {
                PImage temp = loadImage(cachePath);
                canvas.beginDraw();
                // Red fills the canvas first; the turned cache covers it when sizes match.
                canvas.background(255, 0, 0);
                canvas.pushMatrix();
                // Each case turns about the top-left corner and offsets the image so it lands
                // inside the canvas.
                switch (quarterTurns) {
                    case 0:
                        canvas.image(temp, 0, 0);
                        break;
                    case 1:
                        canvas.rotate(HALF_PI);
                        canvas.image(temp, 0, -temp.height);
                        break;
                    case 2:
                        canvas.rotate(PI);
                        canvas.image(temp, -temp.width, -temp.height);
                        break;
                    case 3:
                        canvas.rotate(-HALF_PI);
                        canvas.image(temp, -temp.width, 0);
                        break;
                }
                canvas.popMatrix();
                canvas.endDraw();
                vibrator.vibrate(75);
                mosaicLevel = 1;
                blurLevel = 1;
            }
        }
    }

    /**
     * A picture shared while the app runs is loaded the same way as at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        loadSharedImage(intent);
    }

    /**
     * Pauses rewarded ads, puts the banner hide countdown back to -90, sets pauseState 1 and hides
     * the banner container on the UI thread.
     */
    @Override
    public void onPause() {
        adLoader.pause(this);
        super.onPause();
        bannerHideCountdown = -90;
        pauseState = 1;
        runOnUiThread(new Runnable() {
            public void run() {
                adContainer.setVisibility(View.GONE);
                adContainer.clearAnimation();
            }
        });
    }

    /**
     * Pinch zoom around the fingers: the first call records the canvas point under the focus and
     * switches touchCount to 2, ending any frame drag; later calls scale zoom and set the pan so
     * that point stays under the focus.
     */
    @Keep
    public void onPinch(float fX, float fY, float distanceChange) {
        if (touchCount == 1) {
            lastTouchX = fX;
            lastTouchY = fY;
            pinchDeltaX = (fX - panX) / zoom;
            pinchDeltaY = (fY - panY) / zoom;
            touchCount = 2;
            draggingBottomRight = false;
            draggingBottomLeft = false;
            draggingSelection = false;
            if (faceMenu == -1) {
                mosaicLevel = 1;
                blurLevel = 1;
            }
        }
        if (touchCount == 2) {
            // Each step scales zoom by distanceChange/400. For example, distanceChange 40 raises
            // zoom by 10%, capped between minZoom and 12 times minZoom.
            zoom = constrain(zoom + zoom * (distanceChange / 400), minZoom, minZoom * 12);
            // panX = focus - point * zoom keeps the same canvas point under fX.
            panX = -pinchDeltaX * zoom + fX;
            panY = -pinchDeltaY * zoom + fY;
            // Update both lasts TouchX and TouchY
            lastTouchX = fX;
            lastTouchY = fY;
        }
    }

    /**
     * Denied storage permission ends the process.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) return;


        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storageGranted = 1;
        } else {
            System.exit(0);
        }

    }

    /**
     * updateUnlockDate(3, 0) checks on each return whether the rating wait has passed.
     */
    @Override
    public void onResume() {
        adLoader.resume(this);
        updateUnlockDate(3, 0);
        super.onResume();
    }

    /**
     * Turns the canvas a quarter turn with a two-finger twist once the cached copy exists.
     * rotateAngle gathers the twist while two fingers are down; at ±45 degrees old faces are
     * dropped, the canvas is redrawn into a buffer with swapped sides, refitted, given a frame
     * over the whole picture and scanned for faces again.
     */
    @Keep
    public void onRotate(float fX, float fY, float angle) {
        if (cachePath != "a") {
            // rotateAngle sums rotation angles in radians while two fingers are down. It stops
            // growing past plus or minus PI/3, and a quarter turn fires at PI/4 (45 degrees).
            if (rotateAngle > -PI / 3 && rotateAngle < PI / 3) {
                if (touchCount == 2) {
                    rotateAngle += angle;
                }
            }
            if (rotateAngle >= PI / 4) {
                vibrator.vibrate(75);
                touchCount = 0;
                faceMenu = -1;
                faces = new KetaiSimpleFace[]{};
                faceDetectState = 0;
                // turnCount starts at 400, a multiple of 4, so quarterTurns starts at 0. Each
                // right turn adds one and each left turn subtracts one.
                turnCount++;
                rotateAngle = 0;
                quarterTurns = turnCount % 4;
                // Turned clockwise about the corner, the picture would land left of the buffer, so
                // it is drawn at -canvas.height to fall inside.
                PGraphics tempBuffer = createGraphics(canvas.height, canvas.width, JAVA2D);
                tempBuffer.beginDraw();
                tempBuffer.background(255, 0, 0);
                tempBuffer.pushMatrix();
                tempBuffer.rotate(HALF_PI);
                tempBuffer.image(canvas, 0, -canvas.height);
                tempBuffer.popMatrix();
                tempBuffer.endDraw();
                canvas = tempBuffer;
                canvas.imageMode(CORNER);

                if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                        (float) canvas.height / canvas.width) {
                    zoom = (width - handleSize) / canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / canvas.height;
                }
                minZoom = zoom;
                panX = width / 2;
                panY = height / 2;
                cropLeft = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                cropTop = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                cropWidth = round(canvas.width * (zoom + extraZoom));
                cropHeight = round(canvas.height * (zoom + extraZoom));
                rotateAngle = 0;
                // Faces are searched again on the turned picture, on a thread.
                thread("faceScan");
            }
            if (rotateAngle <= -PI / 4) {
                vibrator.vibrate(75);
                touchCount = 0;
                faceMenu = -1;
                faces = new KetaiSimpleFace[]{};
                faceDetectState = 0;
                // turnCount starts at 400 so it stays positive and the Java remainder stays 0 to
                // 3: one left turn gives 399 % 4 = 3.
                turnCount--;
                rotateAngle = 0;
                quarterTurns = turnCount % 4;
                PGraphics tempBuffer = createGraphics(canvas.height, canvas.width, JAVA2D);
                tempBuffer.beginDraw();
                tempBuffer.background(255, 0, 0);
                tempBuffer.pushMatrix();
                tempBuffer.rotate(-HALF_PI);
                tempBuffer.image(canvas, -canvas.width, 0);
                tempBuffer.popMatrix();
                tempBuffer.endDraw();
                canvas = tempBuffer;
                canvas.imageMode(CORNER);
                if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                        (float) canvas.height / canvas.width) {
                    zoom = (width - handleSize) / canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / canvas.height;
                }
                minZoom = zoom;
                panX = width / 2;
                panY = height / 2;
                cropLeft = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                cropTop = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                cropWidth = round(canvas.width * (zoom + extraZoom));
                cropHeight = round(canvas.height * (zoom + extraZoom));
                rotateAngle = 0;
                thread("faceScan");
            }
        }
    }

    /**
     * A tap on the reload button only shows a hint that it needs a long press.
     */
    @Keep
    public void onTap(float px, float py) {

        if (canvas != null) {
            if (mouseX > width - unit * 3 && mouseX < width - unit * 2 && mouseY < unit) {
                Toast mCustomToast = Toast.makeText(this, "Long Press to Reload", Toast.LENGTH_SHORT);
                mCustomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, round(1.2f * unit));
                mCustomToast.show();
            }
        }
    }

    /**
     * Builds every icon once at sizes scaled from unit, in an order that matters: each masked icon
     * draws into backBuffer just before createStateBuffer reads it, and both face layers exist
     * before mergeLayers. At unit 160 the sizes are 76, 80, 58, 68 and 88 pixels.
     */
    public void buildIcons() {
        int size = ceil(unit * 38 / 160) << 1;
        int miniSize = ceil(unit * 40 / 160) << 1;
        int miniSize2 = ceil(unit * 26 / 73 / 2) << 1;
        int miniSize3 = ceil(unit * 34 / 160) << 1;
        int miniSize4 = ceil(unit * 44 / 160) << 1;

        buildSaveIcon(size);

        createClearIcon(miniSize2);

        makeEyeIcon(miniSize);

        createFrameCornersIcon(miniSize);
        mergeLayers(miniSize); // Combine

        // Discard LayerA and LayerB
        iconLayerA = null;
        iconLayerB = null;

        buildLoadIcon(size);

        buildGearIcon(size);

        buildMoreIcon(size);

        createCropIcon(miniSize3);

        createCheckIcon(miniSize2);

        buildShareIcon(size);

        makeCrossIcon(miniSize2);

        buildReloadIcon(miniSize);

        makeResizeIcon(miniSize2);

        createGridIcon(miniSize4);

        buildPixelIcon(miniSize4);

        makeBucketIcon(miniSize4);

        makePaintIcon(miniSize4);

        createCloseIcon(size);

        buildRotateIcon(miniSize2);

        buildPhotoIcon(miniSize);

        // backBuffer is no longer needed once the last masked icon is built.
        backBuffer = null;

        buildPlayIcon(size);
    }

    /**
     * Shapes are laid out on a 512 grid and strokes on a 192 grid, both scaled to size in integer
     * arithmetic, so fractions are dropped.
     */
    public void buildPhotoIcon(int size) {
      // Rounded picture frame with mountains, then a black disc clears its top-right corner for a
      // white plus.
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.strokeCap(SQUARE);
      g.strokeCap(PROJECT);
      g.stroke(255, 255);
      g.strokeWeight(size * 16 / 192);
      g.noFill();
      float cx = size * 84 / 512, cy = size * 127 / 512,
            s = size * 300 / 512;
      g.rect(cx, cy, s, s, size * 20 / 512);
      g.noStroke();
      g.fill(255, 255);
      g.beginShape();
      g.vertex(size*92/512, size*130/512);
      g.vertex(size*376/512, size*130/512);
      g.vertex(size*376/512, size*422/512);
      g.vertex(size*277/512, size*298/512);
      g.vertex(size*214/512, size*382/512);
      g.vertex(size*171/512, size*318/512);
      g.vertex(size*93/512, size*424/512);
      g.endShape(CLOSE);
      g.fill(0, 255);
      g.ellipse(size*384/512, size*128/512, size*250/512, size*250/512);
      g.fill(255, 255);
      g.rect(size*299/512, size*107/512, size*170/512, size*42/512);
      g.rect(size*363/512, size*43/512, size*42/512, size*170/512);
      g.endDraw();
      // backBuffer is shared with buildSaveIcon; whichever builder runs last leaves its image
      // there.
      backBuffer = g;
      createStateBuffer(size, 13);
    }
    /**
     * Sets networkConnected to 1 when the system reports a connected active network, 0 otherwise.
     */
    public void updateNetworkState() {
      connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      activeNetwork = connectivityManager.getActiveNetworkInfo();
      networkConnected = activeNetwork != null && activeNetwork.isConnected() ? 1 : 0;
    }
    /**
     * Makes colorBuffer, a square preview of sourceImage: the picture is letterboxed, then every
     * pixel with any alpha becomes opaque white, ready to be tinted.
     */
    public void buildWhiteMask(int size) {
      colorBuffer = createGraphics(size, size, JAVA2D);
      int w = sourceImage.width, h = sourceImage.height;
      int dw = size * w / h, dh = size;
      // Letterbox into an size square, with the longer side filling size. A 400x200 source at size=100
      // is drawn 100x50, and a 200x400 source is drawn 50x100.
      if (w > h) { dh = h * size / w; dw = size; }
      colorBuffer.beginDraw();
      colorBuffer.imageMode(CENTER);
      colorBuffer.image(sourceImage, size/2, size/2, dw, dh);
      colorBuffer.loadPixels();
      for (int i=0; i<colorBuffer.pixels.length; i++) {
        if (alpha(colorBuffer.pixels[i]) > 0) colorBuffer.pixels[i] = color(255);
      }
      colorBuffer.updatePixels();
      colorBuffer.endDraw();
    }
    /**
     * Draws the saved prompt over the bottom bar: check on the right to open the file, cross on
     * the left to dismiss, the places mousePressed tests.
     */
    public void drawSavedDialog() {
      noStroke();
      fill(palette[2]);
      rect(0, height - unit, width, unit);
      tint(palette[1]);
      image(applyIcon, width - unit/2.0f, height - unit/2.0f);
      image(crossIcon, unit/2.0f, height - unit/2.0f);
      noTint();
      fill(255);
      textAlign(CENTER, CENTER);
      text("Image saved. View in Gallery?", width/2, height - unit/2.0f);
    }
    /**
     * Three vertical dots for the options button.
     */
    public void buildMoreIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.fill(255, 255);
      g.noStroke();
      g.ellipse(size/2, size/4, size/6, size/6);
      g.ellipse(size/2, size/2, size/6, size/6);
      g.ellipse(size/2, size*3/4, size/6, size/6);
      g.endDraw();
      moreIcon = g;
    }
    /**
     * Eases the frame offsets: each frame divides them by 1.4 and zeroes any within ±1, so an
     * offset of 10 reaches 0 after seven frames.
     */
    public void decayFling() {
      flingX /= 1.4f;
      flingY /= 1.4f;
      cropWidthDelta /= 1.4f;
      cropHeightDelta /= 1.4f;
      if (flingX > -1 && flingX < 1) flingX = 0;
      if (flingY > -1 && flingY < 1) flingY = 0;
      if (cropWidthDelta > -1 && cropWidthDelta < 1) cropWidthDelta = 0;
      if (cropHeightDelta > -1 && cropHeightDelta < 1) cropHeightDelta = 0;
    }
    /**
     * 5x5 grid of grey cells for the mosaic icon; each grey is random between 47 and 200, so the
     * icon differs on each build.
     */
    public void buildPixelIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.noStroke();
      int cells = 5, cellSize = g.width * 74 / 512;
      // Centre a 5x5 grid. At size=512 each cell is 74, the origin is 256-185 = 71, and the grid
      // spans 71 to 441.
      float origin = g.width/2 - (cells / 2.0f) * cellSize;
      for (int row=0; row<cells; row++)
        for (int col=0; col<cells; col++) {
          g.fill(random(47.0f, 200.0f));
          g.rect(origin + col*cellSize, origin + row*cellSize, cellSize, cellSize);
        }
      g.endDraw();
      pixelIcon = g;
    }
    /**
     * Runs on its own thread, started by name. Saves the current canvas as a JPEG in a hidden
     * cache folder under the pictures folder; restoring, reloading and turning need it. The cache
     * matches the canvas as it is now, so turnCount goes back to 400.
     */
    @Keep
    public void saveCache() {
      if (canvas != null) {
        turnCount = 400;
        fileName = "a";
        File cacheDir = new File(findExternalStorage(), "Pictures/Blur Easy/.cache");
        folderPath = cacheDir + "/";
        if (!cacheDir.exists()) cacheDir.mkdirs();
        cachePath = cacheDir + "/a.jpg";
        canvas.save(cachePath);
      }
    }
    /**
     * Runs on its own thread: saves the canvas under a name from year to second without padding,
     * asks the media scanner to index it, then shows the saved prompt, closes the menus and counts
     * the save.
     */
    @Keep
    public void savingIMG() {
      fileName = year()+"-"+month()+"-"+day()+"-"+hour()+"-"+minute()+"-"+second()+".jpg";
      File outDir = new File(findExternalStorage(), "Pictures/Blur Easy");
      if (!outDir.exists()) outDir.mkdirs();
      String outPath = outDir + "/" + fileName;
      canvas.save(outPath);
      new MediaFileScanner(this, new File(findExternalStorage(), "Pictures/Blur Easy/" + fileName));
      saveRequested = false;
      // saveDialogVisible is set here, so the next back press dismisses the saved prompt.
      saveDialogVisible = true;
      optionsMenu = -1; shapesPanel = -1; colorPanel = -1;
      mainMenu = -1; updateCounter(1, 1);
    }
    @Keep
    void setWallAndLock(int size) {
      File outDir = new File(findExternalStorage(), "Pictures/Blur Easy");
      if (!outDir.exists()) outDir.mkdirs();
      String outPath = outDir + "/" + fileName;
    }
    @Override
    public void setup() {
      background(0xFF2F2F2F);
      int width = this.width, height = this.height;
      unit = round(actionBarHeight);
      // At unit 160, minCropSize is 219.2 and handleSize is round(65.75) = 66 doubled to 132, so
      // it is always even.
      minCropSize = 100f * unit / 73.0f;
      handleSize = round(60f * unit / 73.0f / 2) << 1;
      // Integer pixels: 2 * 1920 / 854 = 4; below 854 pixels of height the result is held at 2.
      int strokeW = 2 * height / 854;
      strokeWidth = constrain(strokeW, 2, strokeW);
      noStroke();
      fill(0xFF00796B);
      rect(0, 0, width, unit );
      fill(0xFF1B1B1B);
      rect(0, height - unit, width, unit );
      textSize(unit / 4.0f);
      // palette is the same array as colorPalette, not a copy.
      palette = colorPalette;
      frameRate(60);
      // All later image() and shape() positions on screen are centres.
      imageMode(CENTER);
      shapeMode(CENTER);
      gestureDetector = new KetaiGesture(this);
      vibrator = new KetaiVibrate(this);
      if (canvas != null) {
        panX = width / 2;
        panY = height / 2;
        float maxW = this.width - handleSize;
        float maxH = this.height - unit * 2 - handleSize;
        float srcRatio = (float)canvas.height / canvas.width;
        if (maxH / maxW >= srcRatio) {
          zoom = maxW / canvas.width;
        } else {
          zoom = maxH / canvas.height;
        }
        minZoom = zoom;
        cropLeft = round(this.width/2 - canvas.width * (zoom + extraZoom) / 2);
        cropTop = round(this.height/2 - canvas.height * (zoom + extraZoom) / 2);
        cropWidth = round(canvas.width * (zoom + extraZoom));
        cropHeight = round(canvas.height * (zoom + extraZoom));
        mosaicLevel = 1;
        blurLevel = 1;
      } else if (runCount != 1) {
        pickTarget = 1;
        startImagePicker();
        mosaicLevel = 1;
        blurLevel = 1;
      }
      shape = loadShape("sg410.svg");
      // Lets fill() and stroke() color the custom shape.
      shape.disableStyle();
      paletteImage = loadImage("pal2.png");
      mode = 0; shapeType = 0; lastX = 0; cornerMode = 0;
      polygonSides = 4; starPoints = 6; starRatio = 2.0f;
      colorIndex = 0; fillColor = 0xFF000000;
      buildIcons();
      // customUnlocked from the OK preference unlocks every row at start.
      if (customUnlocked == 1) {
        blurState = 1; freeFlagC = 1; colorStatus = 1; cropState = 1;
      }
    }
    /**
     * The sketch fills the whole display with the JAVA2D renderer.
     */
    @Override
    public int sketchHeight() { return displayHeight; }
    @Override
    public String sketchRenderer() { return JAVA2D; }
    @Override
    public int sketchWidth() { return displayWidth; }
    // Android events
    @Override
    public boolean surfaceKeyDown(int keyCode, KeyEvent event) {
      // Back closes any open panel or the saved prompt first, then hides the frame, and only then
      // moves the app to the background; it returns false without passing the key on.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if (aboutPanel == 1 || mainMenu == 1 || faceMenu == 1 || optionsMenu == 1 || saveDialogVisible) {
          aboutPanel = -1; mainMenu = -1; faceMenu = -1; optionsMenu = -1; shapesPanel = -1; colorPanel = -1; saveDialogVisible = false;
        } else if (cropActive == 1) cropActive = -1;
        else moveTaskToBack(true);
        return false;
      }
      return super.surfaceKeyDown(keyCode, event);
    }
    @Override
    public boolean surfaceKeyUp(int keyCode, KeyEvent event) { return super.surfaceKeyDown(keyCode, event); }
    /**
     * When a pinch drops to the second finger alone (pointer id 1), the release runs at once so
     * the pinch clamp and reset happen; then the event goes to Processing and to the Ketai gesture
     * detector, whose result is returned.
     */
    @Override
    public boolean surfaceTouchEvent(MotionEvent event) {
      if (event.getPointerCount() == 1 && event.getPointerId(0) == 1 && touchCount == 2) mouseReleased();
      super.surfaceTouchEvent(event);
      return gestureDetector.surfaceTouchEvent(event);
    }
    /**
     * Eases the pan offsets like decayFling; extraZoom is divided by 1.4 as well but is not
     * snapped to 0.
     */
    public void decayMomentum() {
      extraZoom /= 1.4f;
      deltaX /= 1.4f;
      deltaY /= 1.4f;
      if (deltaX > -1 && deltaX < 1) deltaX = 0;
      if (deltaY > -1 && deltaY < 1) deltaY = 0;
    }
    /**
     * Circle with a right-pointing triangle, the play badge on locked rows.
     */
    public void buildPlayIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.strokeCap(SQUARE);
      g.strokeCap(PROJECT);
      g.stroke(255, 255);
      g.strokeWeight(size * 16 / 192);
      g.noFill();
      float cx = size/2, cy = size/2, d = size * 3 / 4;
      g.ellipse(cx, cy, d, d);
      float s = size / 5;
      // The vertices lie on a circle of radius s at 120°, 0° and -120°, so the triangle points
      // right.
      final float vertexAngle = TWO_PI/3, firstAngle = 0;
      float vx1 = s * cos(vertexAngle), vy1 = s * sin(vertexAngle),
            vx2 = s * cos(firstAngle), vy2 = s * sin(firstAngle),
            vx3 = s * cos(-vertexAngle), vy3 = s * sin(-vertexAngle);
      g.fill(255);
      g.triangle(cx + vx1, cy + vy1, cx + vx2, cy + vy2, cx + vx3, cy + vy3);
      g.endDraw();
      freeBadge = g;
    }
    /**
     * Slides a white panel up to four units wide in from the left and darkens the rest; its text
     * moves with the panel edge.
     */
    public void drawSharePanel() {
      // aboutAlpha runs from 0 to 255 in steps of 25.5, so opening or closing takes ten frames.
      // It drives both the panel width (up to 4*unit) and the overlay alpha.
      if (aboutAlpha < 255 && aboutPanel == 1) aboutAlpha += 25.5f;
      if (aboutAlpha > 0 && aboutPanel == -1) aboutAlpha -= 25.5f;
      noStroke();
      fill(255);
      rect(0, unit, unit * 4 * aboutAlpha / 255.0f, height - unit * 2);
      // The overlay stays invisible until aboutAlpha passes 115 and reaches alpha 140 when fully
      // open.
      fill(0, aboutAlpha - 115);
      rect(unit * 4 * aboutAlpha / 255.0f, unit, width - unit * 4 * aboutAlpha / 255.0f, height - unit * 2);
      textAlign(LEFT, CENTER);
      fill(47);
      text("Share App", unit/2.0f + unit * 4 * aboutAlpha / 255.0f - unit * 4, height - unit * 1.5f);
      textAlign(RIGHT, CENTER);
      fill(180);
      text("v.0.3.141[svgd]", -unit/2.0f + 4 * unit * aboutAlpha / 255.0f, height - unit * 1.5f);
    }
    /**
     * Open circular arc with an arrowhead at its end, stored as reloadIcon.
     */
    public void buildReloadIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.strokeCap(ROUND);
      g.stroke(255, 255);
      g.strokeWeight(size * 16 / 192);
      g.noFill();
      g.arc(size/2 - size*16/512, size/2 + size*16/512, size/1.71f, size/1.71f, 0.44879895f, 5.4564505f);
      g.fill(255);
      g.noStroke();
      g.triangle(size*262/512, size*250/512, size*412/512, size*100/512, size*412/512, size*250/512);
      g.endDraw();
      reloadIcon = g;
    }
    /**
     * Posts RewardedVideoTask to the UI thread; rewardItem must be set first, since onRewarded
     * reads it.
     */
    public void showRewardedVideo() { runOnUiThread(new RewardedVideoTask(this)); }
    /**
     * Scaled arc with an arrowhead at each end, the icon of the bottom-left frame handle.
     */
    public void buildRotateIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.noFill();
      g.strokeCap(SQUARE);
      g.strokeJoin(MITER);
      g.stroke(0xFFFFFFFF, 255);
      g.strokeWeight(g.width * 16 / 192);
      g.translate(g.width/2 + g.width*74/512, g.height/2 - g.width*74/512);
      g.scale(1.2f);
      g.arc(0, 0, g.width*300/512, g.width*300/512, 1.4398967f, 3.2724924f);
      g.noStroke();
      g.fill(255, 255);
      float hw = g.width * 100 / 512, hh = g.width * 100 / 512;
      float off = g.width * 150 / 512;
      g.triangle(-off - hw, 0, -off, 0 - hh, -off + hw, 0);
      g.triangle(0, off - hw, hh, off, 0, off + hw);
      g.endDraw();
      arrowIcon = g;
    }
    /**
     * White on black for createStateBuffer: a rounded square with a dark disc, a notched corner
     * and an outlined label at the top.
     */
    public void buildSaveIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.background(0xFF000000);
      g.strokeJoin(ROUND);
      g.strokeCap(PROJECT);
      g.stroke(0xFFFFFFFF);
      g.strokeWeight(size/12);
      g.fill(0xFFFFFFFF);
      g.rect(size*83/512, size*83/512, size*173/256, size*173/256, size*7/128);
      g.fill(0xFF000000);
      g.strokeWeight(size/24);
      g.ellipse(size>>1, size*341/512, size*77/256, size*77/256);
      g.stroke(0xFF000000);
      g.triangle(size*177/256, size*7/64 - size*9/256, size*227/256, size*156/512 - size*9/256, size*227/256, size*7/64 - size*9/256);
      g.stroke(0xFFFFFFFF);
      g.rect(size*47/256, size*47/256, size*237/512, size*55/256);
      g.endDraw();
      backBuffer = g;
      createStateBuffer(size, 9);
    }
    // Listener callback, intentionally empty
    @Override
    public void onRewardedVideoCompleted() { }
    /**
     * Thick ring with six trapezoid teeth; each pass turns a further 60 degrees before drawing.
     */
    public void buildGearIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.noFill();
      g.stroke(0xFFFFFFFF, 255);
      g.strokeWeight(g.width * 28 / 192);
      g.translate(g.width/2, g.height/2);
      g.ellipse(0, 0, g.width*230/512, g.width*230/512);
      g.noStroke();
      g.fill(0xFFFFFFFF, 255);
      for (int i=0; i<6; i++) {
        g.rotate(PI/3);
        float pw = g.width * 48 / 512, ph = g.width * 204 / 512;
        float tw = g.width * 62 / 512, th = g.width * 108 / 512;
        g.quad(-pw, -ph, pw, -ph, tw, -th, -tw, -th);
      }
      g.endDraw();
      gearIcon = g;
    }
    /**
     * Three dots joined by two lines, stored as shareIcon.
     */
    public void buildShareIcon(int size) {
      PGraphics g = createGraphics(size, size, JAVA2D);
      g.beginDraw();
      g.stroke(0xFFFFFFFF, 255);
      g.strokeWeight(g.width * 16 / 192);
      g.line(g.width*384/512, g.width*106/512, g.width*128/512, g.width*256/512);
      g.line(g.width*128/512, g.width*256/512, g.width*384/512, g.width*406/512);
      g.noStroke();
      g.fill(0xFFFFFFFF, 255);
      float dotR = g.width*128/512;
      g.ellipse(g.width*384/512, g.width*106/512, dotR, dotR);
      g.ellipse(g.width*384/512, g.width*406/512, dotR, dotR);
      g.ellipse(g.width*128/512, g.width*256/512, dotR, dotR);
      g.endDraw();
      shareIcon = g;
    }
}
