package com.dravotor.ica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import java.io.IOException;
import java.io.InputStream;
import ketai.cv.facedetector.KetaiSimpleFace;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * Processing sketch that also takes rewarded-video callbacks. Image, crop and view state live in
 * fields that gesture handlers, activity callbacks and the threads started with thread() all
 * share.
 */
public class ICA extends PApplet implements RewardedVideoAdListener {

    RewardedVideoAd adLoader;
    // Ad
    AdView adView;
    RelativeLayout adContainer;
    TranslateAnimation slideInAnimation;
    TranslateAnimation slideOutAnimation;
    // Action bar object
    float actionBarHeight;
    float handleSize;
    float borderSize;
    PImage icon;
    PImage sourceImage;
    PImage previewImage;
    // Store image
    PGraphics canvas;
    PShape shape;
    PImage compositeIcon;
    float lastTouchX;
    float lastTouchY;
    int imageX;
    float pinchDeltaX;
    int imageY;
    float pinchDeltaY;
    int cropWidth;
    int cropHeight;
    int mode;
    int shapeType;
    PGraphics backBuffer;
    int inpaintMode;
    // Vibrator object
    KetaiVibrate vibrator;
    int gridCols;
    int cornerMode;
    PGraphics iconLayerA;
    int lastX;
    PGraphics iconLayerB;
    int lastY;
    float strokeWidth;
    // Image path
    String imageUri;
    float iconScale;
    // URI for activity resume
    Uri fileUri;
    float unit;
    int drawIndex;
    // Interstitial ad object
    InterstitialAd interstitialAd;
    // Menu States
    int drawState = 1;
    float zoom = 1.0F;
    float panX = 0.0F;
    float panY = 0.0F;
    int runCount = 0;
    int colorStatus = -1;
    int blurState = -1;
    int freeFlagC = -1;
    int cropState = -1;
    boolean dragImage = false;
    boolean clearPressG = false;
    boolean clearPressH = false;
    int cropActive = -1;
    int dragDirection = -1;
    int aspectMode = -1;
    int blurLevel = 1;
    int gridRows = 1;
    int[] buttonColors = {0xFF00796B, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,
            0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,};
    int blurDir = -1;
    int activeButton = -1;
    int buttonState = -1;
    int aboutState = -1;
    int activeIndex = 1;
    float faceScale = 1.0F;
    float scaleOffset = 0.0F;
    float blurAlpha = 0.0F;
    float dragOffsetX = 0.0F;
    float dragOffsetY = 0.0F;
    float colorAlpha = 0.0F;
    float colorAlpha2 = 0.0F;
    float minZoom = 1.0F;
    boolean dirty = false;
    int activeMenu = -1;
    float deltaX = 0.0F;
    float deltaY = 0.0F;
    float cropWidthDelta = 0.0F;
    float cropHeightDelta = 0.0F;
    float extraZoom = 0.0F;
    String cachePath = "a";
    int touchCount = 0;
    boolean busy = false;
    KetaiSimpleFace[] faces = new KetaiSimpleFace[]{};
    int faceIndex = 0;
    int secretTapCount = 0;
    float faceScore = 0.0F;
    int maxCacheSize = 400;
    int filterType = 0;
    int colorUnlocked = -1;
    int customUnlocked = -1;
    int countdownA = -90;
    int pauseState = 2;

    /**
     * Draws iconLayerB over iconLayerA on one size-by-size buffer. Both layers must be set before
     * the call; buildIcons fills them just before this and clears them just after.
     */
    public void mergeLayers(int size) {

        PGraphics tempBuffer = createGraphics(size, size, JAVA2D);
        // Draw both layers onto one buffer.
        tempBuffer.beginDraw();
        tempBuffer.image(iconLayerA, 0, 0);
        tempBuffer.image(iconLayerB, 0, 0);
        tempBuffer.endDraw();
        compositeIcon = tempBuffer;
    }

    public void startImagePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Every coordinate is a fixed fraction of size, worked out in int arithmetic and so truncated.
     * For size 128: stroke 10, frameInset 21, frameSize 85 (85.5 truncated), lineY 101.
     */
    public void drawIcon(int size) {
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
        // 2 is Processing's CLOSE, which joins the last vertex back to the first.
        tempBuffer.endShape(2);
        tempBuffer.endDraw();
        icon = tempBuffer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    if (data != null) {
                        // A new photo resets all view, crop and menu state, so nothing from the
                        // previous image carries over.
                        if (drawState == 1) {

                            imageUri = data.getData().toString();
                            fileUri = data.getData();

                            InputStream is = null;

                            is = getContentResolver().openInputStream(fileUri);
                            Bitmap bitmap = decodeBitmapByArea(fileUri, width, height);

                            canvas = createGraphics(bitmap.getWidth(), bitmap.getHeight(), JAVA2D);
                            canvas.beginDraw();
                            canvas.loadPixels();
                            // Android ARGB ints and Processing pixels share one layout, so the
                            // pixels are copied straight across with no conversion.
                            bitmap.getPixels(canvas.pixels, 0, bitmap.getWidth(), 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight());
                            canvas.updatePixels();
                            canvas.endDraw();
                            bitmap = null;
                            is = null;
                            // cachePath goes back to "a" and faces are emptied before the
                            // background save and scan start. onRotate stays inactive until
                            // cachePath changes again.
                            cachePath = "a";
                            faces = new KetaiSimpleFace[]{};
                            faceIndex = 0;
                            thread("saveCache");
                            thread("faceScan");
                            // Fits the image to the area between the two unit-high bars, less one
                            // handle. For a 1080x1920 screen, unit 160, handleSize 80, the area is
                            // 1000x1520 (ratio 1.52). A 4000x3000 image has ratio 0.75, which is
                            // not above 1.52, so width limits it and zoom = 1000/4000 = 0.25.
                            if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                                    (float) canvas.height / (float) canvas.width) {
                                zoom = (width - handleSize) / (float) canvas.width;
                            } else {
                                zoom = (height - unit * 2 - handleSize) / (float) canvas.height;
                            }
                            // minZoom is the fit zoom; onPinch keeps zoom between it and 12 times
                            // it.
                            minZoom = zoom;
                            panX = width / 2;
                            panY = height / 2;
                            // extraZoom carries the difference left by the last double tap, so the
                            // crop box can start larger or smaller than the fitted image.
                            imageX = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                            imageY = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                            cropWidth = round(canvas.width * (zoom + extraZoom));
                            cropHeight = round(canvas.height * (zoom + extraZoom));
                            mode = 0;
                            blurDir = -1;
                            activeButton = -1;
                            buttonState = -1;
                            activeIndex = -1;
                            cropActive = 1;
                            aboutState = -1;
                            blurAlpha = 0;
                            dragOffsetX = 0;
                            dragOffsetY = 0;
                            colorAlpha = 0;
                            colorAlpha2 = 0;
                            dirty = false;
                            blurLevel = 1;
                            gridRows = 1;
                            faceScale = 1;
                            scaleOffset = 0;
                            shapeType = 0;
                            lastY = lastX = 0;
                            for (int i = 0; i < 16; i++) {
                                buttonColors[i] = color(0xFF2F2F2F);
                            }
                            buttonColors[0] = color(0xFF00796B);
                            dragDirection = aspectMode = -1;
                            filterType = 0;

                        }

                        if (drawState == 2) {

                            Uri uri = data.getData();
                            InputStream is = getContentResolver().openInputStream(uri);
                            Bitmap bitmap = decodeBitmapByAreaDiv9(uri, width, height);

                            sourceImage = createImage(bitmap.getWidth(), bitmap.getHeight(), ARGB);
                            bitmap.getPixels(sourceImage.pixels, 0, bitmap.getWidth(), 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight());
                            // Shifting left by one keeps the size even. For unit 160: ceil(30) <<
                            // 1 = 60.
                            int maskLayerSize = (ceil((unit * 30) / 160) << 1);
                            buildWhiteMask(maskLayerSize);

                            // With aboutState at -1 this switches mode. Otherwise it highlights
                            // only button 15 and picks shape 7.
                            if (aboutState == -1) {
                                mode = 1;
                            } else {
                                for (int i = 0; i < 16; i++) {
                                    buttonColors[i] = color(0xFF2F2F2F);
                                }
                                buttonColors[15] = color(0xFF00796B);
                                shapeType = 7;
                            }

                        }
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.view.Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestStoragePermission();

        final TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // The TypedArray must be recycled once the one attribute is read.
        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        customUnlocked = PreferenceManager.getDefaultSharedPreferences(this).getInt("OK", -1);

        loadSharedImage(getIntent());

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Initialize an interstitial ad object
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // The interstitial loads only when runCount is above 1, not a multiple of 3, and
        // customUnlocked is -1. The banner below uses the opposite multiple-of-3 test, so a given
        // run loads one ad type or none.
        if (runCount % 3 == 0 || runCount <= 1 || customUnlocked != -1) {

        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        adLoader = MobileAds.getRewardedVideoAdInstance(this);
        adLoader.setRewardedVideoAdListener(this);

        updateCounter(1, 0);
        for (int i = -1; i < 4; i++) {
            updateUnlockDate(i, 0);
        }

        if (colorStatus == -1 || blurState == -1 || freeFlagC == -1) {
            if (customUnlocked == -1) {
                loadAd();
            }
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The container fills the screen below the status bar; line 301 keeps that bar visible,
        // and the banner sits at the container's bottom.
        int heightD = metrics.heightPixels - getStatusBarHeight();
        // 100 dp in pixels is how far the banner slides. fillAfter keeps it at the end position
        // after the animation ends.
        float trans = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f,
                getResources().getDisplayMetrics());

        adContainer = new RelativeLayout(this);
        // Initialize the banner ad
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                heightD
        );
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        adContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.g);
        if (runCount % 3 != 0 || runCount <= 1 || customUnlocked != -1) {

        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }
        adContainer.addView(adView);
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
        // Ad resources are released before the superclass tears down the activity.
        adLoader.destroy(this);
        super.onDestroy();
    }

    @Keep
    public void onDoubleTap(float px, float py) {
        if (canvas != null) {
            // Only taps between the top and bottom bars count, and only while not busy and with no
            // menu open.
            if (mouseY > unit && mouseY < height - unit && !busy && activeMenu == -1) {
                // extraZoom ends up as the old zoom minus the new fit zoom, which keeps the crop
                // box's on-screen size across the reset.
                extraZoom = zoom;
                if ((height - unit * 2 - handleSize) / (width - handleSize) >=
                        (float) canvas.height / (float) canvas.width) {
                    zoom = (width - handleSize) / (float) canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / (float) canvas.height;
                }
                minZoom = zoom;
                extraZoom -= zoom;
                float cX = width >> 1;
                float cY = height / 2;
                // canvas.width / 2 is integer division, so an odd width drops half a pixel. For
                // width 4001 at zoom 0.25 this gives 2000 * 0.25 = 500.
                float iW = canvas.width / 2 * zoom;
                float iH = canvas.height / 2 * zoom;
                float markX = panX;
                float markY = panY;
                float markX3 = cropWidth;
                float markY3 = cropHeight;
                float marginX = constrain(cX - (handleSize / 2), 0, iW);
                float marginY = constrain(cY - (handleSize / 2) - unit, 0, iH);
                // Keep the image centre inside the visible area
                panX = constrain(panX - cX, -iW + marginX, iW - marginX) + cX;
                panY = constrain(panY - cY, -iH + marginY, iH - marginY) + cY;
                // deltaX/deltaY and the crop deltas record how far the view and box moved,
                // measured against the values saved before clamping.
                deltaX = markX - panX;
                deltaY = markY - panY;
                // The crop box is clamped to the image's on-screen bounds and kept half a handle
                // from the screen edges so its corner handle stays reachable. Width and height
                // never drop below borderSize.
                float minX = constrain(panX - canvas.width / 2 * zoom,
                        handleSize / 2,
                        imageX + cropWidth - handleSize / 2);
                float maxX = constrain((canvas.width * zoom) - cropWidth + panX - (canvas.width / 2 * zoom),
                        minX,
                        width - (handleSize / 2) - cropWidth);
                imageX = round(constrain(imageX, minX, maxX));
                float minY = constrain(panY - canvas.height / 2 * zoom,
                        handleSize / 2 + unit,
                        height - unit - handleSize / 2);
                float maxY = constrain((canvas.height * zoom) - cropHeight + panY - (canvas.height / 2 * zoom),
                        minY,
                        height - unit - (handleSize / 2) - cropHeight);
                imageY = round(constrain(imageY, minY, maxY));
                float maxWidth = constrain((canvas.width * zoom) - imageX + panX - (canvas.width / 2 * zoom),
                        borderSize, width - handleSize / 2 - imageX);
                cropWidth = round(constrain(cropWidth, borderSize, maxWidth));
                float maxHeight = constrain((canvas.height * zoom) - imageY + panY - (canvas.height / 2 * zoom),
                        borderSize, height - handleSize / 2 - unit - imageY);
                cropHeight = round(constrain(cropHeight, borderSize, maxHeight));
                cropWidthDelta = markX3 - cropWidth;
                cropHeightDelta = markY3 - cropHeight;
                if (activeButton == -1) {
                    blurLevel = 1;
                    gridRows = 1;
                }
            }
        }
        // A double tap on the bottom-right crop handle flips dragDirection between -1 and 1.
        if (dist(mouseX, mouseY, imageX + cropWidth, imageY + cropHeight) < handleSize / 2 && cropActive == 1
                && activeMenu == -1) {
            dragDirection *= -1;
            vibrator.vibrate(75);
        }
        // Only when runCount is 1 and no image is loaded: seven taps in the left column of the
        // second bar store "OK" and "Rated". onCreate reads "OK" back into customUnlocked. The
        // action fires only on the seventh tap.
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

    @Keep
    public void onLongPress(float px, float py) {
        if (canvas != null) {
            // Same hit area as the hint toast in onTap. A long press reloads the cached image and
            // reapplies the current quarter turn.
            if (mouseX > width - unit * 3 && mouseX < width - unit * 2 && mouseY < unit) {
                PImage temp = loadImage(cachePath);
                canvas.beginDraw();
                // The red background shows wherever the reloaded image does not cover the canvas.
                canvas.background(255, 0, 0);
                canvas.pushMatrix();
                switch (filterType) {
                    case 0:
                        canvas.image(temp, 0, 0);
                        break;
                    case 1:
                        // rotate(HALF_PI) turns clockwise about the origin, so drawing at (0,
                        // -height) brings the image back into the positive quadrant. Cases 2 and 3
                        // offset the same way for 180 and 270 degrees.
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
                blurLevel = 1;
                gridRows = 1;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A share intent that arrives while the activity is running is loaded the same way as at
        // creation.
        loadSharedImage(intent);
    }

    @Override
    public void onPause() {
        adLoader.pause(this);
        super.onPause();
        // The ad container is hidden and its animation cleared, so a fillAfter position is not
        // restored on return.
        countdownA = -90;
        pauseState = 1;
        runOnUiThread(new Runnable() {
            public void run() {
                adContainer.setVisibility(View.GONE);
                adContainer.clearAnimation();
            }
        });
    }

    @Keep
    public void onPinch(float fX, float fY, float foc) {
        // touchCount 1 marks the first pinch event. It stores the image-space point under the
        // fingers, in unzoomed pixels from the pan centre.
        if (touchCount == 1) {
            lastTouchX = fX;
            lastTouchY = fY;
            pinchDeltaX = (fX - panX) / zoom;
            pinchDeltaY = (fY - panY) / zoom;
            touchCount = 2;
            dragImage = false;
            clearPressG = false;
            clearPressH = false;
            if (activeButton == -1) {
                blurLevel = 1;
                gridRows = 1;
            }
        }
        if (touchCount == 2) {
            // Each step scales zoom by foc/400. For example, foc 40 raises zoom by 10%, capped
            // between minZoom and 12 times minZoom.
            zoom = constrain(zoom + zoom * (foc / 400), minZoom, minZoom * 12);
            // Placing the stored image point back under the fingers makes the zoom centre on the
            // pinch.
            panX = -pinchDeltaX * zoom + fX;
            panY = -pinchDeltaY * zoom + fY;
            // Update both lasts TouchX and TouchY
            lastTouchX = fX;
            lastTouchY = fY;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 also starts the image picker, but permission results arrive here and
        // picker results arrive in onActivityResult.
        if (requestCode != 1) return;


        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            colorUnlocked = 1;
        } else {
            // Denying the permission ends the process.
            System.exit(0);
        }

    }

    @Override
    public void onResume() {
        adLoader.resume(this);
        updateUnlockDate(3, 0);
        super.onResume();
    }

    @Keep
    public void onRotate(float fX, float fY, float foc) {
        if (cachePath != "a") {
            // faceScore sums rotation angles in radians while two fingers are down. It stops
            // growing past plus or minus PI/3, and a quarter turn fires at PI/4 (45 degrees).
            if (faceScore > -PI / 3 && faceScore < PI / 3) {
                if (touchCount == 2) {
                    faceScore += foc;
                }
            }
            if (faceScore >= PI / 4) {
                vibrator.vibrate(75);
                // Setting touchCount to 0 ends the current pinch, so the next one re-anchors on
                // the turned image.
                touchCount = 0;
                activeButton = -1;
                faces = new KetaiSimpleFace[]{};
                faceIndex = 0;
                // maxCacheSize starts at 400, a multiple of 4, so filterType starts at 0. Each
                // right turn adds one and each left turn subtracts one.
                maxCacheSize++;
                faceScore = 0;
                filterType = maxCacheSize % 4;
                // Width and height swap for a quarter turn. Face results are cleared and scanned
                // again because their coordinates no longer apply.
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
                        (float) canvas.height / (float) canvas.width) {
                    zoom = (width - handleSize) / (float) canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / (float) canvas.height;
                }
                minZoom = zoom;
                panX = width / 2;
                panY = height / 2;
                imageX = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                imageY = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                cropWidth = round(canvas.width * (zoom + extraZoom));
                cropHeight = round(canvas.height * (zoom + extraZoom));
                faceScore = 0;
                thread("faceScan");
            }
            if (faceScore <= -PI / 4) {
                vibrator.vibrate(75);
                touchCount = 0;
                activeButton = -1;
                faces = new KetaiSimpleFace[]{};
                faceIndex = 0;
                maxCacheSize--;
                faceScore = 0;
                filterType = maxCacheSize % 4;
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
                        (float) canvas.height / (float) canvas.width) {
                    zoom = (width - handleSize) / (float) canvas.width;
                } else {
                    zoom = (height - unit * 2 - handleSize) / (float) canvas.height;
                }
                minZoom = zoom;
                panX = width / 2;
                panY = height / 2;
                imageX = round((width / 2) - (canvas.width * (zoom + extraZoom) / 2));
                imageY = round((height / 2) - (canvas.height * (zoom + extraZoom) / 2));
                cropWidth = round(canvas.width * (zoom + extraZoom));
                cropHeight = round(canvas.height * (zoom + extraZoom));
                faceScore = 0;
                thread("faceScan");
            }
        }
    }

    @Keep
    public void onTap(float px, float py) {

        if (canvas != null) {
            // This area is the same one that onLongPress reloads from; a plain tap only shows the
            // hint, 1.2 units below the top.
            if (mouseX > width - unit * 3 && mouseX < width - unit * 2 && mouseY < unit) {
                Toast mCustomToast = Toast.makeText(this, "Long Press to Reload", Toast.LENGTH_SHORT);
                mCustomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, round(1.2f * unit));
                mCustomToast.show();
            }
        }
    }

    public void buildIcons() {
        // Ceiling and a left shift give even pixel sizes. For unit 160: size 76, miniSize 80,
        // miniSize2 58, miniSize3 68, miniSize4 88.
        int size = (ceil((unit * (38) / 160)) << 1);
        int miniSize = (ceil((unit * (40) / 160)) << 1);
        int miniSize2 = (ceil((unit * (26) / 73 / 2)) << 1);
        int miniSize3 = (ceil((unit * (34) / 160)) << 1);
        int miniSize4 = (ceil((unit * (44) / 160)) << 1);
        ceil(unit * (42) / 160);

        buildEditIcon(size);

        createOverlayIcon(miniSize2);

        makeEyeIcon(miniSize);

        createIcon2(miniSize);
        // This must follow the two layer builders and come before the layers are cleared.
        mergeLayers(miniSize); // Combine

        // Discard LayerA and LayerB
        iconLayerA = null;
        iconLayerB = null;

        drawIcon(size);

        buildFlowerIcon(size);

        buildMoreIcon(size);

        createCropIcon(miniSize3);

        createIcon(miniSize2);

        buildShareIcon(size);

        makeCrosshairIcon(miniSize2);

        buildNextIcon(miniSize);

        makeCloseIcon(miniSize2);

        createGridIcon(miniSize4);

        buildNoiseTexture(miniSize4);

        makeRotateIcon(miniSize4);

        makeFlipIcon(miniSize4);

        createCloseIcon(size);

        buildRotateIcon(miniSize2);

        buildPhotoIcon(miniSize);

        backBuffer = null;

        buildPlayIcon(size);
    }


}
