package com.dravotor.ica;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.f_2;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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
 */
public class ICA extends PApplet implements com.google.android.gms.ads.f.d {

    KetaiVibrate vibrator;
    com.google.android.gms.ads.f.c adLoader;
    com.google.android.gms.ads.i interstitialAd;
    f_2 adView;
    RelativeLayout adContainer;
    TranslateAnimation slideInAnimation, slideOutAnimation;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;

    int networkConnected, drawState = 1, mode;
    float zoom = 1, maxDim, handleSize, panX = 0, panY = 0,
            borderSize, dragOffsetX2, dragOffsetY2;
    int runCount = 0, lastTouchY;

    KetaiGesture gestureDetector;

    int colorStatus = -1, blurState = -1, freeFlagC = -1,
            gridCols, imageLeft, imageTop, shapeType, starPoints, touchCount,
            imageY, cropWidth, cropHeight;
    float scale, strokeWidth;
    int fillColor;
    PImage bottomRightHandle, rotateHandle, iconShare, iconGrid, shareIcon;
    boolean handleTopLeft = false;
    PGraphics canvas, backBuffer, cropBuffer;

    PShape shape;
    String fileName = "a", imageUri, levelC = "a", cachePath = "a";
    boolean applyMask = false, dragImage = false, rotating = false, clearPressed = false,
            applyPressed = false, needsReset = false, isSaved = false, exportPending = false;

    int cropState = -1, cropActive = -1;
    PImage applyIcon, iconFlip, iconDelete, arrowIcon, cornerIcon, shapeIcon, sourceImage, previewImage,
            saveIcon, colorIcon, blurIcon, modeIcon, aboutIcon, nextIcon;
    int dragDirection = -1, aspectMode = -1;
    float baseZoom = 0, minZoom = 1, pinchDeltaX, pinchDeltaY, screenOffset;
    int blurLevel = 1;
    int cornerMode, gridRows = 1;
    int[] palette;

    float[] angleTable = {-HALF_PI, -HALF_PI, -HALF_PI, -HALF_PI, -HALF_PI, -PI / 8, -HALF_PI};
    int[] colorPalette = {0xFF2F2F2F, 0xFF00796B, 0xFF1B1B1B, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    int[] frameColors = {0xFF000000, 0xFFFFFFFF, 0xFF00796B};
    int[] buttonColors = {0xFF00796B, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,
            0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,
            0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F, 0xFF2F2F2F,};
    boolean saveStart = false, hasActiveDialog = false, justTouch = false;
    int blurDir = -1, activeTool = -1, menuState = -1,
            aboutState = -1, colorPanelOpen = -1,
            activeIndex = 1, dragDir = 1, dragState = -1;
    float faceScale = 1;
    float offsetX = 0;
    float blurAlpha = 0;
    float dragOffsetX = 0, dragOffsetY = 0;
    float lastTouchY_shapes = 0, startY = 0, velocityY = 0;
    int scrollSize = 0, currentSize = 0;
    float colorAlpha = 0, colorAlpha2 = 0, buttonAlpha = 0, targetTime = 0, startTime = 0,
            blurStartTime = 0, shapeStartTime = 0;
    int onAction = -1, selectedLevel = -1;
    PGraphics colorBuffer, iconLayerA, iconLayerB, maskLayer, clearIcon;
    boolean faceDetected = false;
    KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
    int faceCount = 0;
    float rotationAngle = 0;
    int animationDuration = 400;
    int drawIndex = 0;
    int adState = -1, rewardState = -1, customUnlocked = -1;
    int startAngle = -90, baseWidth = 840, stepSize = 2;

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

            testDir.delete();
            // The scan keeps going after a match, so a later writable candidate replaces an
            // earlier one, and the order of candidates decides which mount wins.
            bestPath = realPath;
        }

        // When no candidate survives, the path falls back to the primary external storage
        // directory, so the result is never null.
        File result = bestPath != null
                ? new File(bestPath)
                : new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        return result.getAbsolutePath();
    }

    Uri fileUri;
    int sampleSize;
    float textPosition, unit;
    int maxMemory = 0;
    BitmapFactory.Options decodeOptions;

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

                // The loop runs until the pixel count divided by sampleSize squared fits the
                // limit, because n-- undoes each pass that is still too large. sampleSize
                // therefore stays a power of two. For example, 4000 x 3000 = 12,000,000 pixels
                // exceeds 9,216,000, so sampleSize 2 gives 3,000,000 pixels and the loop stops.
                for (int n = 0; n < 1; n++) {
                    sampleSize *= 2;
                    if ((memoryUsage / (sampleSize * sampleSize)) > maxMemoryUsage) {
                        n--;
                    }
                }
            }
            inputStream.close();


            // Decode bitmap with inSampleSize set
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;

            // The bounds pass has already read the first stream, so the full decode needs a fresh
            // stream.
            InputStream inputStream1 = getContentResolver().openInputStream(imageUri);


            Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream1, null, decodeOptions);
            inputStream1.close();
            return tempBitmap;
        } catch (IOException e) {
            return null;
        }
    }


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

    private void loadAd() {
        adLoader.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder()
                        .build());
    }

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
    public void C() {
        loadAd();
    }

    @Override
    public void E() {
    }

    @Override
    public void O() {
    }

    @Override
    public void a() {
    }

    public void drawSelectionFrame(float x, float y, float w, float h) {

        strokeWeight(strokeWidth);
        stroke(255, 160);
        noFill();
        if (mode == 3) {
            fill(fillColor, 60);
        }
        if (handleTopLeft) {
            fill(palette[1], 60);
        }
        // Mode 1 draws the source image as the frame, whatever shapeType is. While handleTopLeft
        // is set, the palette fill overrides the mode 3 fill.
        drawShape(mode == 1 ? 7 : shapeType, x, y, w, h);
        noStroke();
    }

    public void updateAndDrawHandles(float x, float y, float w, float h, int type) {


        if (handleTopLeft) {

            float halfX = width >> 1;
            float halfY = height >> 1;

            float maxPan = (canvas.width >> 1) * zoom;

            float maxPanY = (canvas.height >> 1) * zoom;

            float deltaX = 0;
            float deltaY = 0;
            // While the selection touches a screen edge, the finger movement also pans the image
            // the opposite way. This lets a move continue past what is currently visible.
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

            float hX = constrain(halfX - handleSize / 2, 0, maxPan);
            float hY = constrain(halfY - handleSize / 2 - unit, 0, maxPanY);

            // Pan is clamped so that the canvas edge can't leave a handle-sized margin from the
            // screen centre.
            panX = halfX + constrain(panX - halfX - deltaX, -maxPan + hX, +maxPan - hX);
            panY = halfY + constrain(panY - halfY - deltaY, -maxPanY + hY, +maxPanY - hY);

            // The selection's left edge stays inside both the drawn image and the screen, with
            // half a handle kept free on each side. The vertical bounds below also exclude a band
            // of unit at the top and bottom.
            float minX = constrain(panX - (canvas.width >> 1) * zoom, handleSize / 2, x + w - handleSize / 2);

            float maxX = constrain(((canvas.width * zoom) - w) + panX - (canvas.width >> 1) * zoom, minX, width - handleSize / 2 - w);

            imageLeft = round(constrain(x + (mouseX - pmouseX), minX, maxX));

            float minY = constrain(panY - (canvas.height >> 1) * zoom, handleSize / 2 + unit, height - unit - handleSize / 2);
            float maxY = constrain(((canvas.height * zoom) - h) + panY - (canvas.height >> 1) * zoom, minY,
                    height - unit - handleSize / 2 - h);

            imageY = round(constrain(y + (mouseY - pmouseY), minY, maxY));

        }
        if (dragImage) {
            if (needsReset) {
                // Stores the selection corner in canvas units once per resize gesture. This lets
                // the zoom steps below recompute pan so that the selection keeps its place on the
                // image.
                dragOffsetX2 = (imageLeft - panX) / zoom;
                dragOffsetY2 = (imageY - panY) / zoom;
                needsReset = false;
            }
            // The zoom step per frame scales with screen width. For example, 1080 * 0.008 / 450
            // gives 0.0192.
            float sensitivity = (float) width * 0.008f / 450f;
            // While the resize handle presses against the right or bottom screen edge, the view
            // zooms out, but never below minZoom. This gives the selection more room to grow.
            if ((x + w > width - handleSize / 2 - 1)) {
                zoom = constrain(zoom - sensitivity, minZoom, minZoom * 8);
                panX = imageLeft + (-dragOffsetX2) * zoom;
                panY = imageY + (-dragOffsetY2) * zoom;
            }

            if ((y + h > height - unit - handleSize / 2 - 1)) {
                if (zoom > minZoom) {
                    zoom = constrain(zoom - sensitivity, minZoom, minZoom * 8);
                    panX = imageLeft + (-dragOffsetX2) * zoom;
                    panY = imageY + (-dragOffsetY2) * zoom;
                }
            }
            float maxX = constrain(((canvas.width * zoom) - x + panX) - (canvas.width >> 1) * zoom,
                    borderSize,
                    width - handleSize / 2 - x);

            float maxY = constrain(((canvas.height * zoom) - y + panY) - (canvas.height >> 1) * zoom,
                    borderSize,
                    height - handleSize / 2 - unit - y);

            if (dragDirection != -1) {
                if (dragDirection == 1) {

                    if (mode == 1 || shapeType == 7) {
                        // The selection keeps the source image's aspect ratio. The growing axis is
                        // chosen by comparing the image's ratio with the room left (maxY / maxX),
                        // so the other axis can't overrun its limit.
                        if (((float) sourceImage.height / (float) sourceImage.width) >= (maxY / maxX)) {
                            cropHeight = round(constrain(h + (mouseY - pmouseY), borderSize, maxY));
                            cropWidth = cropHeight * sourceImage.width / sourceImage.height;
                        } else {
                            cropWidth = round(constrain(w + (mouseX - pmouseX), borderSize, maxX));
                            cropHeight = cropWidth * sourceImage.height / sourceImage.width;
                        }

                    } else {
                        // Other shapes stay square, sized along the axis with less room.
                        if (maxX <= maxY) {
                            cropWidth = round(constrain((w + (mouseX - pmouseX)), borderSize, maxX));
                            cropHeight = cropWidth;
                        } else {
                            cropHeight = round(constrain((h + (mouseY - pmouseY)), borderSize, maxY));
                            cropWidth = cropHeight;
                        }
                    }


                }

            } else {

                cropWidth = round(constrain(w + (mouseX - pmouseX), borderSize, maxX));

                cropHeight = round(constrain((h + (mouseY - pmouseY)), borderSize, maxY));

            }
        }


        drawSelectionFrame(x, y, w, h); //current shape size

        noStroke();

        float bSize = handleSize / 1.6f;
        tint(palette[1]);
        fill(palette[3]);
        if (clearPressed) {
            fill(palette[1]);
            tint(255);
        }

        // The four corner buttons are, in order: clear at top-left, apply at top-right, resize at
        // bottom-right and the arrow at bottom-left. Each button swaps fill and tint while its
        // flag is set.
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

        if (dragImage) {
            fill(palette[1]);
            tint(255);
        }

        if (dragDirection == 1) {
            stroke(palette[1]);
        }

        ellipse(x + w, y + h, bSize, bSize);
        noStroke();
        image(bottomRightHandle, x + w, y + h);

        tint(palette[1]);
        fill(palette[3]);
        ellipse(x, y + h, bSize, bSize);
        tint(200);
        image(arrowIcon, x, y + h);
        noTint();
        noStroke();
    }

    @Override
    public void a(int i) {

        loadAd();

    }

    public void drawShape(int type, float x, float y, float w, float h) {
        // Type values outside 0..7 draw nothing.
        switch (type) {
            case 0:
                // cornerMode 2 rounds by half the width and cornerMode 1 by a quarter of it. Any
                // other value gives square corners.
                rect(x, y, w, h,
                        cornerMode == 2 ? w / 2 : cornerMode == 1 ? w / 4 : 0);
                break;
            case 1:
                ellipse(x + w / 2, y + h / 2, w, h);
                break;
            case 2:
                drawPolygon(g, x, y, w, h, gridCols);
                break;
            case 3:
                drawStar(g, x, y, w, h, starPoints, scale);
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

                // Outside mode 1, the image drawn as a shape is dimmed to black at alpha 120.
                if (mode != 1) {
                    tint(0, 120);
                }
                image(sourceImage, (x + w / 2), (y + h / 2), w, h);
                noTint();

                break;

        }
    }


    public void updateUnlockDate(int select, int status) {
        long timeInMillis;
        Calendar cal = Calendar.getInstance(), now = Calendar.getInstance();
        switch (select) {
            // First run only: the three expiry dates are set six months in the past so that these
            // features start locked, and Rated is set to -1.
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
                // A missing key reads as 0, the epoch, which counts as expired. Status 1 moves the
                // expiry to one month from now. The read-back sees the new value because apply()
                // updates the in-memory preferences at once.
                timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateColor", 0);
                if (status == 1) {
                    cal.add(Calendar.MONTH, 1);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("DateColor", cal.getTimeInMillis())
                            .apply();
                    timeInMillis = PreferenceManager.getDefaultSharedPreferences(this).getLong("DateColor", 0);
                }

                cal.setTime(new Date(timeInMillis));

                // The flag is 1 while the expiry lies in the future and -1 once it has passed.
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

                if (status == 1) {

                    // Status 1 schedules the custom unlock 7 seconds ahead.
                    cal.add(Calendar.SECOND, 7);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putLong("DateCustom", cal.getTimeInMillis()).apply();
                }

                // The unlock check runs only while cropState is 0. A missing DateCustom reads as
                // 0, which is already before now, so the unlock fires.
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

                // cropState is always refreshed from Rated, whose default is 0. Once the unlock is
                // stored it becomes 1.
                cropState = PreferenceManager.getDefaultSharedPreferences(this).getInt("Rated", 0);

                break;

        }


    }


}
