package com.dravotor.ica;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * Processing sketch that covers regions of a shared image with blur, overlay, mosaic or solid
 * shapes drawn into an offscreen canvas.
 */
public class ICA extends PApplet implements com.google.android.gms.ads.f.d {
    float imageMargin;
    int fillColor;
    float minRegionSize;
    PImage overlayImage;
    PImage baseImage;
    PGraphics canvas;
    PShape customShape;
    int imageX;
    int imageY;
    int imageWidth;
    PImage checkIcon;
    int imageHeight;
    int effectMode;
    int shapeType;
    int polygonSides;
    int starPoints;
    int cornerStyle;
    float starRatio;
    float shapeInset;
    Uri imageUri;
    float barHeight;
    int saveCount;
    int imageState = 1;
    float zoom = 1.0F;
    float panX = 0.0F;
    float panY = 0.0F;
    int runCount = 0;
    int editState = -1;
    int mosaicLevel = 1;
    int blurLevel = 1;
    // Start angle per polygon side count, indexed from 3 sides
    float[] polygonStartAngles = {-1.5707964F, -1.5707964F, -1.5707964F, -1.5707964F, -1.5707964F, -0.3926991F, -1.5707964F};
    int activeTool = -1;
    int activeSubTool = -1;
    int activeOption = -1;
    int toolState = 1;
    float touchStartX = 0.0F;
    float touchStartY = 0.0F;
    float touchDistance = 0.0F;
    float initialZoom = 1.0F;
    String actionKey = "a";
    boolean actionPending = false;
    float extraZoom = 0.0F;
    int pendingChanges = 0;
    int historyIndex = 0;
    int rewardTarget = -1;
    int rewardState = -1;

    public void applyCensor(int touchX, int touchY, int touchWidth, int touchHeight) {
        actionKey = "a";
        actionPending = false;
        // Maps the touch from screen to canvas pixels. panX/panY is the screen position of the
        // canvas centre. Example: zoom 2, panX 540, canvas width 1000, touchX 740 gives 200 / 2 +
        // 500 = 600.
        int left = PApplet.round((touchX - panX) / zoom + canvas.width / 2);
        int top = PApplet.round((touchY - panY) / zoom + canvas.height / 2);
        int scaledWidth = PApplet.round(touchWidth / zoom);
        int scaledHeight = PApplet.round(touchHeight / zoom);
        // Keeps the region inside the canvas and at least minRegionSize screen pixels wide and
        // high.
        int regionX = PApplet.constrain(left, 0, canvas.width - PApplet.round(minRegionSize / zoom));
        int regionY = PApplet.constrain(top, 0, canvas.height - PApplet.round(minRegionSize / zoom));
        int regionW = PApplet.constrain(scaledWidth, PApplet.round(minRegionSize / zoom), canvas.width - regionX);
        int regionH = PApplet.constrain(scaledHeight, PApplet.round(minRegionSize / zoom), canvas.height - regionY);
        // Effect modes: 0 blur, 1 overlay image, 2 mosaic, 3 solid shape. Any other value draws
        // nothing.
        int mode = this.effectMode;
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
                    int average = (regionW + regionH) / 2;
                    // Integer division: regions averaging under 64 px get step 1, larger ones get
                    // average / 64. Example: a 640x640 region at mosaicLevel 1 gives divisor 10
                    // and a 64x64 sample grid.
                    int step = average / PApplet.constrain(64, 1, average);
                    int level = mosaicLevel;
                    int divisor = step * level;
                    if (divisor == 1) {
                        mosaicLevel = level + 1;
                    }
                    int cellsX = PApplet.constrain(regionW / divisor, 4, regionW / 2);
                    int cellsY = PApplet.constrain(regionH / divisor, 4, regionH / 2);
                    // Each call coarsens the next mosaic, up to level 128.
                    mosaicLevel = PApplet.constrain(mosaicLevel + 1, 2, 128);
                    PGraphics graphics = createGraphics(cellsX, cellsY, "processing.core.PGraphicsAndroid2D");
                    graphics.beginDraw();
                    graphics.loadPixels();
                    canvas.loadPixels();
                    int index = 0;
                    for (int row = 0; row < cellsY; row++) {
                        for (int col = 0; col < cellsX; col++) {
                            int cellWidth = regionW / cellsX;
                            int sampleX = regionX + cellWidth * col + cellWidth / 2;
                            int cellHeight = regionH / cellsY;
                            int sampleY = regionY + cellHeight * row + cellHeight / 2;
                            // Samples the centre of each cell. The index is clamped so it never
                            // leaves the pixel array.
                            int pixelIndex = PApplet.constrain(sampleX + sampleY * canvas.width, 0, canvas.pixels.length - 1);
                            int pixel = canvas.pixels[pixelIndex];
                            graphics.pixels[index] = pixel;
                            index++;
                        }
                    }
                    graphics.updatePixels();
                    graphics.endDraw();
                    // Pure green marks the shape on the canvas. The fill step below replaces only
                    // those marked pixels, so the grid shows through just inside the shape.
                    drawShape(shapeType, regionX, regionY, regionW, regionH, color(0, 255, 0));
                    fillMaskScaled(graphics, canvas, regionX, regionY, regionW, regionH);
                }
            } else {
                if (this.overlayImage == null) {
                    return;
                }
                canvas.beginDraw();
                PImage overlay = this.overlayImage;
                drawOverlay(overlay, overlay.width, overlay.height, canvas, regionX, regionY, regionW, regionH);
            }
        } else {
            // Blur: downsample the region, blur it, then scale it back over the shape
            int average = (regionW + regionH) / 2;
            // Parsed as (average / 256) * blurLevel. Example: a 512x512 region at blurLevel 1
            // gives step 2 and a 256x256 grid, never fewer than 16 cells a side. blurLevel rises
            // to at most 4 on later calls.
            int step = average / PApplet.constrain(256, 1, average) * blurLevel;
            int cellsX = PApplet.constrain(regionW / step, 16, regionW);
            int cellsY = PApplet.constrain(regionH / step, 16, regionH);
            blurLevel = PApplet.constrain(blurLevel + 1, 1, 4);
            canvas.beginDraw();
            canvas.noSmooth();
            canvas.noStroke();
            PGraphics graphics = createGraphics(cellsX, cellsY, "processing.core.PGraphicsAndroid2D");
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
                    // cellWidth * cellsX never exceeds regionW, so sample points stay inside the
                    // region.
                    int pixelIndex = sampleX + sampleY * canvas.width;
                    int pixel = canvas.pixels[pixelIndex];
                    graphics.pixels[index] = pixel;
                    index++;
                }
            }
            graphics.updatePixels();
            stackBlur(graphics, 6);
            graphics.endDraw();
            drawShape(shapeType, regionX, regionY, regionW, regionH, color(0, 255, 0));
            fillMaskSmooth(graphics, graphics.width, graphics.height, canvas, regionX, regionY, regionW, regionH);
        }
        canvas.endDraw();
    }

    public void drawShape(int shape, int x, int y, int shapeWidth, int shapeHeight, int shapeColor) {
        canvas.fill(shapeColor);
        switch (shape) {
            case 0:
                {
                    int radius = 0;
                    // Corner style 1 rounds with a quarter of the width. Style 2 uses half the
                    // width, giving a pill or circle. Any other style keeps square corners.
                    int style = this.cornerStyle;
                    if (style != 1) {
                        if (style == 2) {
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
                drawTeardrop(canvas, x, y, shapeWidth, shapeHeight);
                break;
            case 6:
                canvas.shape(customShape, x, y, shapeWidth, shapeHeight);
                break;
            case 7:
                {
                    // Shape 7 needs overlayImage to be set.
                    PImage overlay = this.overlayImage;
                    drawImageMask(overlay, overlay.width, overlay.height, canvas, x, y, shapeWidth, shapeHeight, shapeColor);
                    break;
                }
            default:
                break;
        }
    }

    public void handleSharedImage(Intent intent) {
        Uri streamUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
        // Without a stream extra nothing changes and the previous image stays.
        if (streamUri != null) {
            imageUri = streamUri;
            imageState = 1;
            Bitmap bitmap = loadScaledBitmap(imageUri, this.width, this.height);
            canvas = createGraphics(bitmap.getWidth(), bitmap.getHeight(), "processing.core.PGraphicsAndroid2D");
            canvas.beginDraw();
            canvas.loadPixels();
            bitmap.getPixels(canvas.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.updatePixels();
            canvas.endDraw();
            // Processing's thread() calls these methods by name on new threads, so the names must
            // stay in sync. They start only after canvas holds the pixels.
            thread("saveCache");
            thread("faceScan");
            float availableWidth = this.width;
            float availableHeight = this.height - barHeight * 2.0F;
            int canvasWidth = canvas.width;
            int canvasHeight = canvas.height;
            // Fit the image into the area between the bars
            if (availableHeight / availableWidth >= (float) canvasHeight / canvasWidth) {
                zoom = (availableWidth - imageMargin) / canvasWidth;
            } else {
                zoom = (availableHeight - imageMargin) / canvasHeight;
            }
            initialZoom = zoom;
            int screenWidth = this.width;
            // Centres the canvas on screen. This matches the pan offset that applyCensor
            // subtracts.
            panX = screenWidth / 2;
            panY = this.height / 2;
            historyIndex = 0;
            imageX = PApplet.round(screenWidth / 2 - canvas.width * (zoom + extraZoom) / 2.0F);
            imageY = PApplet.round(this.height / 2 - canvas.height * (zoom + extraZoom) / 2.0F);
            imageWidth = PApplet.round(canvas.width * (zoom + extraZoom));
            imageHeight = PApplet.round(canvas.height * (zoom + extraZoom));
            effectMode = 0;
            activeTool = -1;
            activeSubTool = -1;
            activeOption = -1;
            toolState = -1;
            editState = 1;
            touchStartX = 0.0F;
            touchStartY = 0.0F;
            touchDistance = 0.0F;
        }
    }

    @Override
    public void a(com.google.android.gms.ads.f.b_2 reward) {
        int feature = rewardTarget;
        Toast toast = Toast.makeText(this,
                feature != 0 ? feature != 1 ? feature != 2 ? "Unlocked" : "Star Shapes Unlocked" : "Polygon Shapes Unlocked"
                : "Color Palette Unlocked", 0);
        // 49 is Gravity.TOP | CENTER_HORIZONTAL. The toast sits 1.2 bar heights below the top, and
        // duration 0 is LENGTH_SHORT.
        toast.setGravity(49, 0, PApplet.round(barHeight * 1.2F));
        toast.show();
        setUnlocked(rewardTarget, 1);
        // rewardState becomes 1 only after setUnlocked has been called.
        rewardState = 1;
    }

    // Teardrop curve: x = sin(t) * sin(t / 2)^m, y = cos(t)
    public void drawTeardrop(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight) {
        // map(56, 0, 400, 0, 5) is 0.7.
        float exponent = PApplet.map(56.0F, 0.0F, 400.0F, 0.0F, 5.0F);
        float halfWidth = shapeWidth / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        graphics.beginShape();
        // Angles 0..356 in 4-degree steps. t / 2 stays within 0..178 degrees, so pow never gets a
        // negative base. The final vertex repeats the angle-0 point at the top.
        for (int step = 0; step < 90; step++) {
            float angle = step * 4;
            float yOffset = PApplet.cos(PApplet.radians(angle)) * halfHeight + halfHeight;
            graphics.vertex(PApplet.sin(PApplet.radians(angle)) * PApplet.pow(PApplet.sin(PApplet.radians(angle) / 2.0F), exponent)
                    * halfWidth * 0.85F + halfWidth + x, y + shapeHeight - yOffset);
        }
        float closingOffset = halfHeight + PApplet.cos(PApplet.radians(0.0F)) * halfHeight;
        graphics.vertex(x + (halfWidth + PApplet.sin(PApplet.radians(0.0F))
                * PApplet.pow(PApplet.sin(PApplet.radians(0.0F) / 2.0F), exponent) * halfWidth * 0.85F), y + shapeHeight - closingOffset);
        graphics.endShape(2);
    }

    public void drawPolygon(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight, int sides) {
        float halfWidth = shapeWidth / 2.0F;
        float inset = this.shapeInset;
        float radiusX = halfWidth - inset / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        float radiusY = halfHeight - inset / 2.0F;
        graphics.beginShape();
        float[] startAngles = polygonStartAngles;
        // polygonStartAngles has 7 entries, so sides must be 3 to 9.
        int angleIndex = sides - 3;
        // Starting at minus the table angle puts a vertex at the top. For 8 sides the start is
        // pi/8, which puts a flat edge on top instead.
        for (float angle = -startAngles[angleIndex]; angle <= 6.2831855F - polygonStartAngles[angleIndex]; angle += 6.2831855F / sides) {
            graphics.vertex(x + halfWidth + PApplet.cos(angle) * radiusX, y + halfHeight - PApplet.sin(angle) * radiusY);
        }
        graphics.endShape(2);
    }

    public void drawStar(PGraphics graphics, float x, float y, float shapeWidth, float shapeHeight, int points, float ratio) {
        float halfWidth = shapeWidth / 2.0F;
        float inset = this.shapeInset;
        float radiusX = halfWidth - inset / 2.0F;
        float halfHeight = shapeHeight / 2.0F;
        float radiusY = halfHeight - inset / 2.0F;
        graphics.beginShape();
        // -3pi/2 and pi/2 are the same direction, so the first outer point is at the top. There
        // are points outer vertices.
        for (float angle = -4.712389F; angle <= 1.5707965F; angle += 6.2831855F / points) {
            float centerX = x + halfWidth;
            float outerX = PApplet.cos(angle) * radiusX + centerX;
            float centerY = y + halfHeight;
            graphics.vertex(outerX, centerY - PApplet.sin(angle) * radiusY);
            float innerAngle = 6.2831855F / (points * 2) + angle;
            // Inner vertices sit halfway between outer ones at radius / ratio. Ratio must be
            // nonzero, and values above 1 keep them inside the outer points.
            graphics.vertex(centerX + PApplet.cos(innerAngle) * radiusX / ratio, centerY - PApplet.sin(innerAngle) * radiusY / ratio);
        }
        graphics.endShape(2);
    }

    // Uses the blue channel of the mask as alpha wherever the target is not transparent
    public void applyAlphaMask(PGraphics target, PGraphics mask) {
        target.loadPixels();
        mask.loadPixels();
        // Loops over mask.pixels, so target needs at least as many pixels as mask. Fully
        // transparent target pixels keep alpha 0.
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
        image.loadPixels();
        // A radius below 1 leaves the pixels untouched.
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
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        int[] limits = new int[PApplet.max(width, height)];
        // The weights run from 1 at the ends to radius + 1 at the centre and sum to (radius +
        // 1)^2. For radius 6: diameter 13, divisor 49, table 12544 entries. Any sum (at most 255 *
        // 49) therefore stays inside the lookup table.
        int half = diameter + 1 >> 1;
        int divisor = half * half;
        int tableSize = divisor * 256;
        int[] divide = new int[tableSize];
        for (int value = 0; value < tableSize; value++) {
            divide[value] = value / divisor;
        }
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
            for (int offset = -radius; offset <= radius; offset++) {
                // Pixels beyond the row ends are clamped to the edge pixel, so borders are
                // replicated rather than darkened.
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
                // The clamped source column is the same for every row, so it is computed on the
                // first row and cached.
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
                // Stops the start row from moving past the last row, so images shorter than the
                // radius still index inside the buffers.
                if (offset < heightMax) {
                    sourceRow += width;
                }
            }
            int stackPointer = radius;
            int targetIndex = column;
            for (int row = 0; row < height; row++) {
                // Alpha is dropped here. Every output pixel is written fully opaque.
                pixels[targetIndex] = divide[redSum] << 16 | 0xff000000 | divide[greenSum] << 8 | divide[blueSum];
                int redRemaining = redSum - redOutSum;
                int greenRemaining = greenSum - greenOutSum;
                int blueRemaining = blueSum - blueOutSum;
                int[] entry = stack[(stackPointer - radius + diameter) % diameter];
                int newRedOut = redOutSum - entry[0];
                int newGreenOut = greenOutSum - entry[1];
                int newBlueOut = blueOutSum - entry[2];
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
    public void restoreMasked(PImage source, int startX, int startY, PImage target, int targetX, int targetY, int regionWidth, int regionHeight) {
        source.loadPixels();
        target.loadPixels();
        for (int row = startY; row < regionHeight + startY; row++) {
            for (int col = startX; col < regionWidth + startX; col++) {
                // The same index reads source and target, so both must share dimensions.
                int index = PApplet.constrain(target.width * row + col, 0, target.pixels.length - 1);
                if (target.pixels[index] == color(0, 255, 0)) {
                    int pixel = source.pixels[index];
                    target.pixels[index] = pixel;
                }
            }
        }
        target.updatePixels();
        // Clears the change counter once the masked pixels are restored.
        pendingChanges = 0;
    }

    // Paints the color wherever the bilinearly scaled mask image is not fully transparent
    public void drawImageMask(PImage mask, int maskWidth, int maskHeight, PImage target, int x, int y, int regionWidth, int regionHeight, int shapeColor) {
        mask.loadPixels();
        target.loadPixels();
        // Uses (size - 1) / region steps so left + 1 and top + 1 stay inside the mask for bilinear
        // reads. Example: a 101-wide mask over 50 px gives step 2, and the last column reads 98
        // and 99.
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
                // Any interpolated alpha above zero paints the pixel, so soft mask edges are
                // painted solid.
                if ((topLeft >> 24 & 0xff) * invX * invY + (topRight >> 24 & 0xff) * fracX * invY + (bottomLeft >> 24 & 0xff) * fracY * invX
                        + (bottomRight >> 24 & 0xff) * (fracX * fracY) > 0.0F) {
                    int canvasWidth = canvas.width;
                    // The index uses the canvas width, so target must be as wide as canvas.
                    int targetIndex = PApplet.constrain(x + y * canvasWidth + col + canvasWidth * row, 0, target.pixels.length - 1);
                    target.pixels[targetIndex] = shapeColor;
                }
            }
        }
        target.updatePixels();
    }

    // Nearest-neighbour scales the source into the region, only over green-marked pixels
    public void fillMaskScaled(PImage source, PImage target, int x, int y, int regionWidth, int regionHeight) {
        source.loadPixels();
        target.loadPixels();
        int sourceHeight = source.height;
        int rowStep = sourceHeight / regionHeight;
        int sourceWidth = source.width;
        // Each target column advances the source index by sourceWidth / regionWidth plus one extra
        // whenever the remainder error reaches regionWidth, so a full row advances exactly
        // sourceWidth. rowSkip then adds the remaining (rowStep - 1) rows. When the source is
        // smaller than the region, rowStep is 0 and rowSkip is -sourceWidth, which rewinds and
        // repeats the same source row.
        int rowSkip = rowStep * sourceWidth - sourceWidth;
        int rowRemainder = sourceHeight % regionHeight;
        // Example: a 64-pixel source row over a 640-pixel region gives colStep 0 and remainder 64,
        // so the source index steps by one every 10 target columns.
        int colStep = sourceWidth / regionWidth;
        int colRemainder = sourceWidth % regionWidth;
        int sourceIndex = 0;
        int rowError = 0;
        for (int rowsLeft = regionHeight; rowsLeft > 0; rowsLeft--) {
            int colError = 0;
            for (int colsLeft = regionWidth; colsLeft > 0; colsLeft--) {
                int canvasWidth = canvas.width;
                int index = PApplet.constrain(x + y * canvasWidth + (regionWidth - colsLeft) + (regionHeight - rowsLeft) * canvasWidth, 0,
                        target.pixels.length - 1);
                // Only pixels that drawShape just painted pure green are replaced. A pixel of the
                // image that already was exactly that green is replaced too.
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
    public void b() {}

    public void createCheckIcon(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.beginDraw();
        graphics.strokeCap(1);
        graphics.noFill();
        graphics.stroke(-1);
        graphics.strokeWeight(size / 12);
        graphics.pushMatrix();
        // The L drawn here is rotated 45 degrees about the centre into a check mark. Example for
        // size 64: stem x 5, base y 16, top y -26 and foot x -13, with integer division truncating
        // toward zero. Stroke -1 is opaque white.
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
        checkIcon = graphics;
    }

    public void updateCount(int counter, int increment) {
        String key;
        SharedPreferences.Editor editor;
        int value;
        // Counter 0 is RunCount, which is always written back and incremented only when increment
        // is 1. Counter 1 is SaveCount, written only when incremented. Other counters are ignored.
        // apply() writes asynchronously.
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
}
