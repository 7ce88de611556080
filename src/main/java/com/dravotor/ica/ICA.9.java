package com.dravotor.ica;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import java.io.File;
import ketai.ui.KetaiGesture;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

public class ICA extends PApplet implements com.google.android.gms.ads.f.d {
    float actionBarHeight, unit, borderSize, handleSize, scale, strokeWidth;
    // Tool & drawing state
    int mode, shapeType, lastX, cornerMode, gridCols, starPoints;
    int gridRows = 1;
    int colorIndex;
    /**
     * These flags use -1 for off and 1 for on.
     */
    int colorStatus = -1, colorPanelOpen = -1;
    int blurState = -1, freeFlagC = -1, aboutState = -1, cropState = -1;
    // Image state
    int imageLeft, imageY, cropWidth, cropHeight;
    int cropActive = -1;
    int[] palette;
    int[] colorPalette = {0xFF2F2F2F, 0xFF00796B, 0xFF1B1B1B, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    // Blur state
    int blurLevel = 1, blurDir = -1;
    // Drawing / UI
    int drawState = 1, menuState = -1, activeTool = -1, activeIndex = 1, faceCount = 0;
    float zoom = 1.0f, minZoom = 1.0f, extraZoom = 0.0f, panX = 0.0f, panY = 0.0f, dragOffsetY = 0.0f,
          deltaX = 0.0f, deltaY = 0.0f, flingX = 0.0f, flingY = 0.0f, cropTopF = 0.0f, cropRightF = 0.0f;
    // Color & fill
    int fillColor;
    int runCount = 0, touchCount = 0, auxState;
    boolean isSaved = false;
    boolean dirty = false;  // save prompt flag
    // Misc
    String fileName = "a", cachePath = "a", folderPath = "a";
    int maxCacheSize = 400;
    int networkConnected;
    int customUnlocked = -1;
    // Android / UI framework
    KetaiVibrate vibrator;
    KetaiGesture gestureDetector;
    ConnectivityManager connectivityManager;
    NetworkInfo activeNetwork;
    // Rendering targets
    PShape shape;
    PImage sourceImage, previewImage, freeBadge, arrowIcon, nextIcon;
    PImage iconBack, iconFlip, iconDelete, shareIcon, crosshairIcon, applyIcon;
    PGraphics canvas, backBuffer, colorBuffer;
    /**
     * Shapes are laid out on a 512 grid and strokes on a 192 grid, both scaled to r1 in integer
     * arithmetic, so fractions are dropped.
     */
    public void buildPhotoIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.strokeCap(SQUARE);
      _g.strokeCap(PROJECT);
      _g.stroke(255, 255);
      _g.strokeWeight(r1 * 16 / 192);
      _g.noFill();
      float _cx = r1 * 84 / 512, _cy = r1 * 127 / 512,
            _s = r1 * 300 / 512;
      _g.rect(_cx, _cy, _s, _s, r1 * 20 / 512);
      _g.noStroke();
      _g.fill(255, 255);
      _g.beginShape();
      _g.vertex(r1*92/512, r1*130/512);
      _g.vertex(r1*376/512, r1*130/512);
      _g.vertex(r1*376/512, r1*422/512);
      _g.vertex(r1*277/512, r1*298/512);
      _g.vertex(r1*214/512, r1*382/512);
      _g.vertex(r1*171/512, r1*318/512);
      _g.vertex(r1*93/512, r1*424/512);
      _g.endShape(CLOSE);
      _g.fill(0, 255);
      _g.ellipse(r1*384/512, r1*128/512, r1*250/512, r1*250/512);
      _g.fill(255, 255);
      _g.rect(r1*299/512, r1*107/512, r1*170/512, r1*42/512);
      _g.rect(r1*363/512, r1*43/512, r1*42/512, r1*170/512);
      _g.endDraw();
      // backBuffer is shared with buildEditIcon; whichever builder runs last leaves its image
      // there.
      backBuffer = _g;
      createStateBuffer(r1, 13);
    }
    public void updateNetworkState() {
      connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      activeNetwork = connectivityManager.getActiveNetworkInfo();
      // A null active network counts as disconnected (0).
      networkConnected = activeNetwork != null && activeNetwork.isConnected() ? 1 : 0;
    }
    public void buildWhiteMask(int r1) {
      colorBuffer = createGraphics(r1, r1, JAVA2D);
      int _w = sourceImage.width, _h = sourceImage.height;
      int _dw = r1 * _w / _h, _dh = r1;
      // Letterbox into an r1 square, with the longer side filling r1. A 400x200 source at r1=100
      // is drawn 100x50, and a 200x400 source is drawn 50x100.
      if (_w > _h) { _dh = _h * r1 / _w; _dw = r1; }
      colorBuffer.beginDraw();
      colorBuffer.imageMode(CENTER);
      colorBuffer.image(sourceImage, r1/2, r1/2, _dw, _dh);
      colorBuffer.loadPixels();
      // Any pixel with non-zero alpha becomes opaque white, giving a silhouette. Fully transparent
      // pixels are left as they are.
      for (int _i=0; _i<colorBuffer.pixels.length; _i++) {
        if (alpha(colorBuffer.pixels[_i]) > 0) colorBuffer.pixels[_i] = color(255);
      }
      colorBuffer.updatePixels();
      colorBuffer.endDraw();
    }
    public void drawSavedDialog() {
      noStroke();
      fill(palette[2]);
      rect(0, height - unit, width, unit);
      tint(palette[1]);
      image(applyIcon, width - unit/2.0f, height - unit/2.0f);
      image(crosshairIcon, unit/2.0f, height - unit/2.0f);
      noTint();
      fill(255);
      textAlign(CENTER, CENTER);
      text("Image saved. View in Gallery?", width/2, height - unit/2.0f);
    }
    public void buildMoreIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.fill(255, 255);
      _g.noStroke();
      _g.ellipse(r1/2, r1/4, r1/6, r1/6);
      _g.ellipse(r1/2, r1/2, r1/6, r1/6);
      _g.ellipse(r1/2, r1*3/4, r1/6, r1/6);
      _g.endDraw();
      iconFlip = _g;
    }
    public void decayFling() {
      // Each call divides by 1.4, and anything between -1 and 1 snaps to zero so motion stops
      // exactly. 10 goes to 7.14, 5.10, 3.64, 2.60, 1.86, 1.33, 0.95, and then 0.
      flingX /= 1.4f;
      flingY /= 1.4f;
      cropTopF /= 1.4f;
      cropRightF /= 1.4f;
      if (flingX > -1 && flingX < 1) flingX = 0;
      if (flingY > -1 && flingY < 1) flingY = 0;
      if (cropTopF > -1 && cropTopF < 1) cropTopF = 0;
      if (cropRightF > -1 && cropRightF < 1) cropRightF = 0;
    }
    public void buildNoiseTexture(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.noStroke();
      int _cells = 5, _cellSize = _g.width * 74 / 512;
      // Centre a 5x5 grid. At r1=512 each cell is 74, the origin is 256-185 = 71, and the grid
      // spans 71 to 441.
      float _origin = _g.width/2 - (_cells / 2.0f) * _cellSize;
      for (int _row=0; _row<_cells; _row++)
        for (int _col=0; _col<_cells; _col++) {
          // The grey levels are random, so each build produces a different texture.
          _g.fill(random(47.0f, 200.0f));
          _g.rect(_origin + _col*_cellSize, _origin + _row*_cellSize, _cellSize, _cellSize);
        }
      _g.endDraw();
      iconDelete = _g;
    }
    @Keep
    public void saveCache() {
      if (canvas != null) {
        maxCacheSize = 400;
        fileName = "a";
        // The cache always writes the same a.jpg, so only the latest canvas is kept. Nothing is
        // written while canvas is null.
        File _cacheDir = new File(findExternalStorage(), "Pictures/Blur Easy/.cache");
        folderPath = _cacheDir + "/";
        if (!_cacheDir.exists()) _cacheDir.mkdirs();
        cachePath = _cacheDir + "/a.jpg";
        canvas.save(cachePath);
      }
    }
    @Keep
    public void savingIMG() {
      // The date parts are not zero-padded. Two saves within the same second get the same name,
      // and the later file replaces the earlier one.
      fileName = year()+"-"+month()+"-"+day()+"-"+hour()+"-"+minute()+"-"+second()+".jpg";
      File _outDir = new File(findExternalStorage(), "Pictures/Blur Easy");
      if (!_outDir.exists()) _outDir.mkdirs();
      String _outPath = _outDir + "/" + fileName;
      canvas.save(_outPath);
      // The new file is handed to the media scanner so it becomes visible to other apps.
      new MediaFileScanner(this, new File(findExternalStorage(), "Pictures/Blur Easy/" + fileName));
      isSaved = false;
      // dirty is set here, so the next back press dismisses the saved prompt.
      dirty = true;
      activeIndex = -1; aboutState = -1; colorPanelOpen = -1;
      blurDir = -1; updateCounter(1, 1);
    }
    @Keep
    void setWallAndLock(int r1) {
      File _outDir = new File(findExternalStorage(), "Pictures/Blur Easy");
      if (!_outDir.exists()) _outDir.mkdirs();
      String _outPath = _outDir + "/" + fileName;
    }
    @Override
    public void setup() {
      background(0xFF2F2F2F);
      int width = this.width, height = this.height;
      unit = round(actionBarHeight);
      borderSize = 100f * unit / 73.0f;
      // Half the scaled size is rounded and then doubled by the shift, so handleSize is always
      // even. Unit 73 gives 30<<1 = 60, and unit 146 gives 120.
      handleSize = round(60f * unit / 73.0f / 2) << 1;
      int _strokeW = 2 * height / 854;
      // Integer division, then a floor of 2. For a height of 1920, 3840/854 = 4. For a height of
      // 480, the value is 1, which is raised to 2.
      strokeWidth = constrain(_strokeW, 2, _strokeW);
      noStroke();
      fill(0xFF00796B);
      rect(0, 0, width, unit );
      fill(0xFF1B1B1B);
      rect(0, height - unit, width, unit );
      textSize(unit / 4.0f);
      palette = colorPalette;
      frameRate(60);
      imageMode(CENTER);
      shapeMode(CENTER);
      gestureDetector = new KetaiGesture(this);
      vibrator = new KetaiVibrate(this);
      if (canvas != null) {
        panX = width / 2;
        panY = height / 2;
        float _maxW = this.width - handleSize;
        float _maxH = this.height - unit * 2 - handleSize;
        float _srcRatio = (float)canvas.height / canvas.width;
        // Fit the canvas inside the area between the two bars, less one handle. If the free area
        // is relatively taller than the image, width limits the zoom; otherwise height does. For
        // example, a 1080x1920 screen with unit 146 and handle 120 leaves 960x1508. A 4000x3000
        // canvas (ratio 0.75) is then width-bound, so zoom = 960/4000 = 0.24.
        if (_maxH / _maxW >= _srcRatio) {
          zoom = _maxW / canvas.width;
        } else {
          zoom = _maxH / canvas.height;
        }
        minZoom = zoom;
        faceCount = 0;
        // Centre the scaled canvas. The crop size matches the on-screen image size at the current
        // zoom.
        imageLeft = round(this.width/2 - canvas.width * (zoom + extraZoom) / 2);
        imageY = round(this.height/2 - canvas.height * (zoom + extraZoom) / 2);
        cropWidth = round(canvas.width * (zoom + extraZoom));
        cropHeight = round(canvas.height * (zoom + extraZoom));
        blurLevel = 1;
        gridRows = 1;
      } else if (runCount != 1) {
        drawState = 1;
        startImagePicker();
        blurLevel = 1;
        gridRows = 1;
      }
      shape = loadShape("sg410.svg");
      shape.disableStyle();
      previewImage = loadImage("pal2.png");
      mode = 0; shapeType = 0; lastX = 0; cornerMode = 0;
      gridCols = 4; starPoints = 6; scale = 2.0f;
      colorIndex = 0; fillColor = 0xFF000000;
      buildIcons();
      if (customUnlocked == 1) {
        blurState = 1; freeFlagC = 1; colorStatus = 1; cropState = 1;
      }
    }
    @Override
    public int sketchHeight() { return displayHeight; }
    @Override
    public String sketchRenderer() { return JAVA2D; }
    @Override
    public int sketchWidth() { return displayWidth; }
    // Android events
    @Override
    public boolean surfaceKeyDown(int keyCode, KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        // The back key first closes any open panel or the post-save prompt, then leaves crop, and
        // only then moves the task to the background without finishing it. Every back press is
        // reported as unhandled.
        if (menuState == 1 || blurDir == 1 || activeTool == 1 || activeIndex == 1 || dirty) {
          menuState = -1; blurDir = -1; activeTool = -1; activeIndex = -1; aboutState = -1; colorPanelOpen = -1; dirty = false;
        } else if (cropActive == 1) cropActive = -1;
        else moveTaskToBack(true);
        return false;
      }
      return super.surfaceKeyDown(keyCode, event);
    }
    @Override
    public boolean surfaceKeyUp(int keyCode, KeyEvent event) { return super.surfaceKeyDown(keyCode, event); }
    @Override
    public boolean surfaceTouchEvent(MotionEvent event) {
      // When a two-finger touch leaves only the pointer with id 1, a release is sent first so the
      // sketch sees the drag end before the framework handles the event.
      if (event.getPointerCount() == 1 && event.getPointerId(0) == 1 && touchCount == 2) mouseReleased();
      super.surfaceTouchEvent(event);
      // The gesture detector's result is returned, and the base class result is ignored.
      return gestureDetector.surfaceTouchEvent(event);
    }
    public void decayMomentum() {
      extraZoom /= 1.4f;
      deltaX /= 1.4f;
      deltaY /= 1.4f;
      if (deltaX > -1 && deltaX < 1) deltaX = 0;
      if (deltaY > -1 && deltaY < 1) deltaY = 0;
    }
    public void buildPlayIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.strokeCap(SQUARE);
      _g.strokeCap(PROJECT);
      _g.stroke(255, 255);
      _g.strokeWeight(r1 * 16 / 192);
      _g.noFill();
      float _cx = r1/2, _cy = r1/2, _d = r1 * 3 / 4;
      _g.ellipse(_cx, _cy, _d, _d);
      float _s = r1 / 5;
      // The vertices lie on a circle of radius _s at 120°, 0° and -120°, so the triangle points
      // right.
      final float _VT_A = TWO_PI/3, _VT_O = 0;
      float _vx1 = _s * cos(_VT_A), _vy1 = _s * sin(_VT_A),
            _vx2 = _s * cos(_VT_O), _vy2 = _s * sin(_VT_O),
            _vx3 = _s * cos(-_VT_A), _vy3 = _s * sin(-_VT_A);
      _g.fill(255);
      _g.triangle(_cx + _vx1, _cy + _vy1, _cx + _vx2, _cy + _vy2, _cx + _vx3, _cy + _vy3);
      _g.endDraw();
      freeBadge = _g;
    }
    public void drawSharePanel() {
      // dragOffsetY runs from 0 to 255 in steps of 25.5, so opening or closing takes ten frames.
      // It drives both the panel width (up to 4*unit) and the overlay alpha.
      if (dragOffsetY < 255 && menuState == 1) dragOffsetY += 25.5f;
      if (dragOffsetY > 0 && menuState == -1) dragOffsetY -= 25.5f;
      noStroke();
      fill(255);
      rect(0, unit, unit * 4 * dragOffsetY / 255.0f, height - unit * 2);
      // The overlay stays invisible until dragOffsetY passes 115 and reaches alpha 140 when fully
      // open.
      fill(0, dragOffsetY - 115);
      rect(unit * 4 * dragOffsetY / 255.0f, unit, width - unit * 4 * dragOffsetY / 255.0f, height - unit * 2);
      textAlign(LEFT, CENTER);
      fill(47);
      // The label is offset by the panel width, so it slides in with the panel and sits at unit/2
      // once fully open.
      text("Share App", unit/2.0f + unit * 4 * dragOffsetY / 255.0f - unit * 4, height - unit * 1.5f);
      textAlign(RIGHT, CENTER);
      fill(180);
      text("v.0.3.141[svgd]", -unit/2.0f + 4 * unit * dragOffsetY / 255.0f, height - unit * 1.5f);
    }
    public void buildNextIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.strokeCap(ROUND);
      _g.stroke(255, 255);
      _g.strokeWeight(r1 * 16 / 192);
      _g.noFill();
      _g.arc(r1/2 - r1*16/512, r1/2 + r1*16/512, r1/1.71f, r1/1.71f, 0.44879895f, 5.4564505f);
      _g.fill(255);
      _g.noStroke();
      _g.triangle(r1*262/512, r1*250/512, r1*412/512, r1*100/512, r1*412/512, r1*250/512);
      _g.endDraw();
      nextIcon = _g;
    }
    /**
     * UI work is posted to the Android main thread rather than run on the sketch thread.
     */
    public void postUiUpdate() { runOnUiThread(new UiUpdateTask(this)); }
    public void buildRotateIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.noFill();
      _g.strokeCap(SQUARE);
      _g.strokeJoin(MITER);
      _g.stroke(0xFFFFFFFF, 255);
      _g.strokeWeight(_g.width * 16 / 192);
      _g.translate(_g.width/2 + _g.width*74/512, _g.height/2 - _g.width*74/512);
      _g.scale(1.2f);
      _g.arc(0, 0, _g.width*300/512, _g.width*300/512, 1.4398967f, 3.2724924f);
      _g.noStroke();
      _g.fill(255, 255);
      float _hw = _g.width * 100 / 512, _hh = _g.width * 100 / 512;
      float _off = _g.width * 150 / 512;
      _g.triangle(-_off - _hw, 0, -_off, 0 - _hh, -_off + _hw, 0);
      _g.triangle(0, _off - _hw, _hh, _off, 0, _off + _hw);
      _g.endDraw();
      arrowIcon = _g;
    }
    public void buildEditIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.background(0xFF000000);
      _g.strokeJoin(ROUND);
      _g.strokeCap(PROJECT);
      _g.stroke(0xFFFFFFFF);
      _g.strokeWeight(r1/12);
      _g.fill(0xFFFFFFFF);
      _g.rect(r1*83/512, r1*83/512, r1*173/256, r1*173/256, r1*7/128);
      _g.fill(0xFF000000);
      _g.strokeWeight(r1/24);
      _g.ellipse(r1>>1, r1*341/512, r1*77/256, r1*77/256);
      _g.stroke(0xFF000000);
      _g.triangle(r1*177/256, r1*7/64 - r1*9/256, r1*227/256, r1*156/512 - r1*9/256, r1*227/256, r1*7/64 - r1*9/256);
      _g.stroke(0xFFFFFFFF);
      _g.rect(r1*47/256, r1*47/256, r1*237/512, r1*55/256);
      _g.endDraw();
      backBuffer = _g;
      createStateBuffer(r1, 9);
    }
    // Listener callback, intentionally empty
    @Override
    public void x() { }
    public void buildFlowerIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.noFill();
      _g.stroke(0xFFFFFFFF, 255);
      _g.strokeWeight(_g.width * 28 / 192);
      _g.translate(_g.width/2, _g.height/2);
      _g.ellipse(0, 0, _g.width*230/512, _g.width*230/512);
      _g.noStroke();
      _g.fill(0xFFFFFFFF, 255);
      for (int _i=0; _i<6; _i++) {
        // The rotation accumulates before each petal is drawn, giving six petals 60° apart. The
        // first is at 60° and the last at a full turn.
        _g.rotate(PI/3);
        float _pw = _g.width * 48 / 512, _ph = _g.width * 204 / 512;
        float _tw = _g.width * 62 / 512, _th = _g.width * 108 / 512;
        _g.quad(-_pw, -_ph, _pw, -_ph, _tw, -_th, -_tw, -_th);
      }
      _g.endDraw();
      iconBack = _g;
    }
    public void buildShareIcon(int r1) {
      PGraphics _g = createGraphics(r1, r1, JAVA2D);
      _g.beginDraw();
      _g.stroke(0xFFFFFFFF, 255);
      _g.strokeWeight(_g.width * 16 / 192);
      _g.line(_g.width*384/512, _g.width*106/512, _g.width*128/512, _g.width*256/512);
      _g.line(_g.width*128/512, _g.width*256/512, _g.width*384/512, _g.width*406/512);
      _g.noStroke();
      _g.fill(0xFFFFFFFF, 255);
      float _dotR = _g.width*128/512;
      _g.ellipse(_g.width*384/512, _g.width*106/512, _dotR, _dotR);
      _g.ellipse(_g.width*384/512, _g.width*406/512, _dotR, _dotR);
      _g.ellipse(_g.width*128/512, _g.width*256/512, _dotR, _dotR);
      _g.endDraw();
      shareIcon = _g;
    }
    // Nested class
    public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
      private File file;
      private MediaScannerConnection scanner;
      public MediaFileScanner(Context context, File f) {
        file = f;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
      }
      @Override
      public void onMediaScannerConnected() {
        scanner.scanFile(file.getAbsolutePath(), null);
      }
      @Override
      public void onScanCompleted(String path, Uri uri) {
        // Each scanner handles one file and disconnects after its first completed scan.
        scanner.disconnect();
      }
    }
}
