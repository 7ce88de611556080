package com.dravotor.ica;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import java.io.File;

import ketai.cv.facedetector.KetaiFaceDetector;
import ketai.cv.facedetector.KetaiSimpleFace;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

public class ICA
	extends PApplet
	implements com.google.android.gms.ads.f.d
{
	float handleSize;
	int fillColor;
	float borderSize;
	PImage sourceImage;
	PImage previewImage;
	PImage freeBadge;
	PGraphics canvas;
	PShape shape;
	PImage blurIcon;
	PImage iconDelete;
	PImage iconGrid;
	int imageLeft;
	PImage colorIcon;
	int imageY;
	int imgCropWidth;
	PImage applyIcon;
	int imgCropHeight;
	int mode;
	int shapeType;
	int gridCols;
	int starPoints;
	int colorIndex;
	int styleOption;
	int cornerMode;
	PGraphics maskLayer;
	float scale;
	PGraphics colorBuffer;
	float strokeWidth;
	int[] palette;
	float unit;
	int screenState;
	float zoom = 1.0F;
	float panX = 0.0F;
	float panY = 0.0F;
	int colorStatus = -1;
	int blurState = -1;
	int freeFlagC = -1;
	int cropState = -1;
	boolean handleTopLeft = false;
	boolean applyMask = false;
	boolean dragImage = false;
	boolean clearPressG = false;
	boolean clearPressH = false;
	boolean clearPressed = false;
	boolean applyPressed = false;
	/**
	 * Three frame colors chosen by colorIndex, which must stay 0 to 2; index 2 is replaced by the
	 * color picker.
	 */
	int[] frameColors = {-16777216, -1, -16746133};
	/**
	 * One fill per button in the shape panel, 16 in all; index 0 is filled differently from the
	 * rest.
	 */
	int[] buttonColors = {-16746133, -13684945, -13684945, -13684945, -13684945, -13684945, -13684945, -13684945, -13684945,
			-13684945, -13684945, -13684945, -13684945, -13684945, -13684945, -13684945};
	int blurDir = -1;
	int aboutState = -1;
	int colorPanelOpen = -1;
	int activeIndex = 1;
	int dragDirX = 1;
	int dragStartY = -1;
	float blurAlpha = 0.0F;
	float colorAlpha = 0.0F;
	float colorAlpha2 = 0.0F;
	String fileName = "a";
	boolean isSaved = false;
	boolean exportPending = false;
	int btActiveIndex = -1;
	int btPendingClick = -1;
	float deltaX = 0.0F;
	float deltaY = 0.0F;
	float deltaRightBottomX = 0.0F;
	float deltaRightBottomY = 0.0F;
	int handleState = 0;
	/**
	 * Starts empty so code that reads faces before any detection sees no faces.
	 */
	KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
	int faceDetectState = 0;
	float faceScore = 0.0F;

	/**
	 * Connects on construction, scans the one file once connected, and disconnects when the scan
	 * completes.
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

	@Override
	public void mouseReleased() {
		btPendingClick = -1;
		dragStartY = -1;
		faceScore = 0.0F;
		if (faceDetectState == -1) {
			// Detection runs once per request (state -1) and before the face effects below, so
			// they use the faces found on this release.
			faces = KetaiFaceDetector.findFaces(canvas, 42);
			faceDetectState = 1;
		}
		if (applyPressed) {
			renderFaceEffect();
			applyPressed = false;
		}
		if (clearPressed) {
			renderFaceMask(1);
			clearPressed = false;
		}
		if (handleTopLeft) {
			renderFaceMask(0);
			handleTopLeft = false;
		}
		if (applyMask) {
			applyEffectAt(imageLeft, imageY, imgCropWidth, imgCropHeight);
			applyMask = false;
		}
		if (dragImage) {
			// Keep the canvas on screen and the crop frame inside the canvas after a drag
			float centerX = width >> 1;
			float centerY = height / 2;
			float scaledHalfWidth = canvas.width / 2 * zoom;
			float scaledHalfHeight = canvas.height / 2 * zoom;
			float oldPanX = panX;
			float oldPanY = panY;
			// The margin limits how far the canvas centre may move from the screen centre. With
			// width 1080, handleSize 40, canvas width 1000 and zoom 1, the margin is 500 and the
			// offset 0, so a fitting canvas stays centred. At zoom 2 the offset is ±480, which
			// keeps the canvas edge at handleSize / 2 or further out.
			float marginX = constrain(centerX - handleSize / 2.0F, 0.0F, scaledHalfWidth);
			float marginY = constrain(centerY - handleSize / 2.0F - unit, 0.0F, scaledHalfHeight);
			panX = constrain(panX - centerX, -scaledHalfWidth + marginX, scaledHalfWidth - marginX) + centerX;
			panY = constrain(panY - centerY, -scaledHalfHeight + marginY, scaledHalfHeight - marginY) + centerY;
			// How far the clamp moved the pan on this release; zero when no clamp applied.
			deltaX = oldPanX - panX;
			deltaY = oldPanY - panY;
			// The crop frame must lie inside the scaled canvas and inside the screen, keeping
			// handleSize / 2 from the screen edge. The lower bound of maxLeft is minLeft, so the
			// range never inverts.
			float minLeft = constrain(panX - canvas.width / 2 * zoom, handleSize / 2.0F,
					imageLeft + imgCropWidth - handleSize / 2.0F);
			float maxLeft = constrain(canvas.width * zoom - imgCropWidth + panX - canvas.width / 2 * zoom, minLeft,
					width - handleSize / 2.0F - imgCropWidth);
			imageLeft = round(constrain(imageLeft, minLeft, maxLeft));
			// Vertically, one unit is reserved at both the top and bottom of the screen.
			float minTop = constrain(panY - canvas.height / 2 * zoom, handleSize / 2.0F + unit,
					height - unit - handleSize / 2.0F);
			float maxTop = constrain(canvas.height * zoom - imgCropHeight + panY - canvas.height / 2 * zoom, minTop,
					height - unit - handleSize / 2.0F - imgCropHeight);
			imageY = round(constrain(imageY, minTop, maxTop));
			dragImage = false;
		}
		// Handle release: pan and position are clamped as for a drag, then the crop size is held
		// between borderSize and the space left to the canvas and screen edges.
		if (handleState == 2) {
			float centerX = width >> 1;
			float centerY = height / 2;
			float scaledHalfWidth = canvas.width / 2 * zoom;
			float scaledHalfHeight = canvas.height / 2 * zoom;
			float oldPanX = panX;
			float oldPanY = panY;
			float oldCropWidth = imgCropWidth;
			float oldCropHeight = imgCropHeight;
			float marginX = constrain(centerX - handleSize / 2.0F, 0.0F, scaledHalfWidth);
			float marginY = constrain(centerY - handleSize / 2.0F - unit, 0.0F, scaledHalfHeight);
			panX = constrain(panX - centerX, -scaledHalfWidth + marginX, scaledHalfWidth - marginX) + centerX;
			panY = constrain(panY - centerY, -scaledHalfHeight + marginY, scaledHalfHeight - marginY) + centerY;
			deltaX = oldPanX - panX;
			deltaY = oldPanY - panY;
			float minLeft = constrain(panX - canvas.width / 2 * zoom, handleSize / 2.0F,
					imageLeft + imgCropWidth - handleSize / 2.0F);
			float maxLeft = constrain(canvas.width * zoom - imgCropWidth + panX - canvas.width / 2 * zoom, minLeft,
					width - handleSize / 2.0F - imgCropWidth);
			imageLeft = round(constrain(imageLeft, minLeft, maxLeft));
			float minTop = constrain(panY - canvas.height / 2 * zoom, handleSize / 2.0F + unit,
					height - unit - handleSize / 2.0F);
			float maxTop = constrain(canvas.height * zoom - imgCropHeight + panY - canvas.height / 2 * zoom, minTop,
					height - unit - handleSize / 2.0F - imgCropHeight);
			imageY = round(constrain(imageY, minTop, maxTop));
			int left = imageLeft;
			// Clamps width only after imageLeft is final, since the limit depends on it.
			float maxCropWidth = constrain(canvas.width * zoom - left + panX - canvas.width / 2 * zoom, borderSize,
					width - handleSize / 2.0F - left);
			imgCropWidth = round(constrain(imgCropWidth, borderSize, maxCropWidth));
			int top = imageY;
			float maxCropHeight = constrain(canvas.height * zoom - top + panY - canvas.height / 2 * zoom, borderSize,
					height - handleSize / 2.0F - unit - top);
			imgCropHeight = round(constrain(imgCropHeight, borderSize, maxCropHeight));
			// Positive when the clamp shrank the crop frame.
			deltaRightBottomX = oldCropWidth - imgCropWidth;
			deltaRightBottomY = oldCropHeight - imgCropHeight;
			handleState = 0;
		}
		if (isSaved) {
			// Processing's thread() runs the method named savingIMG on a new thread, while the
			// task is posted to the UI thread.
			thread("savingIMG");
			runOnUiThread(new SaveUiTask(this));
		}
		if (exportPending) {
			// A fileName of "a" means nothing has been written yet; once set, later exports share
			// the existing file without saving again.
			if (fileName == "a") {
				fileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-"
						+ minute() + "-" + second() + ".jpg";
				File file = new File(findExternalStorage(), "Pictures/Blur Easy");
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = file + "/" + fileName;
				canvas.save(path);
				// Registers the saved file with the media store; constructing the scanner is
				// enough to start the scan.
				new MediaFileScanner(this, new File(findExternalStorage(), "Pictures/Blur Easy/" + fileName));
			}
			shareImage();
			exportPending = false;
			activeIndex = -1;
		}
		// Cleared on every release regardless of the branches above.
		clearPressG = false;
		clearPressH = false;
	}

	public void drawControls() {
		// Fade the menu and both panels in or out
		if (blurAlpha < 255F && blurDir == 1) {
			blurAlpha += 25.5F;
		}
		if (blurAlpha > 0.0F && blurDir == -1) {
			blurAlpha -= 25.5F;
		}
		if (colorAlpha < 255F && aboutState == 1) {
			colorAlpha += 25.5F;
		}
		if (colorAlpha > 0.0F && aboutState == -1) {
			colorAlpha -= 25.5F;
		}
		if (colorAlpha2 < 255F && colorPanelOpen == 1) {
			colorAlpha2 += 25.5F;
		}
		if (colorAlpha2 > 0.0F && colorPanelOpen == -1) {
			colorAlpha2 -= 25.5F;
		}
		float menuWidth = unit * 2.6F;
		float halfMenuWidth = menuWidth / 2.0F;
		float menuLeft = width / 2 - unit - halfMenuWidth;
		float halfMenuHeight = 4.125F * unit / 2.0F;
		// The menu grows upward from halfMenuHeight to twice that as blurAlpha goes 0 to 255; with
		// unit 160, that is 330 to 660 pixels.
		float menuTop = height - unit - halfMenuHeight - blurAlpha * halfMenuHeight / 255.0F;
		noStroke();
		fill(255.0F - colorAlpha / 4.0F - colorAlpha2 / 4.0F, blurAlpha);
		rect(menuLeft, menuTop, menuWidth, blurAlpha * halfMenuHeight / 255.0F + halfMenuHeight);
		textAlign(21, 3);
		float rowHeight = unit * 0.725F;
		fill(47, blurAlpha);
		if (mode == 0) {
			tint(47, blurAlpha);
			image(applyIcon, menuLeft + menuWidth - unit / 2.0F, menuTop + halfMenuHeight - rowHeight * 2.0F);
			noTint();
		}
		float labelX = menuLeft + unit;
		float rowBase = menuTop + halfMenuHeight;
		float twoRows = rowHeight * 2.0F;
		float blurRowY = rowBase - twoRows;
		text("Blur", labelX, blurRowY);
		tint(47, blurAlpha);
		float halfUnit = unit / 2.0F;
		float iconX = menuLeft + halfUnit;
		image(blurIcon, iconX, blurRowY);
		// Shifting left doubles the value, so iconSize is always even and iconSize / 2 loses
		// nothing; unit 160 gives 60.
		int iconSize = ceil(unit * 30.0F / 160.0F) << 1;
		// While either panel is fully open, only the Blur row is drawn under it.
		if (colorAlpha != 255F && colorAlpha2 != 255F) {
			fill(47, blurAlpha);
			if (mode == 3) {
				tint(47, blurAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase - rowHeight);
				noTint();
			}
			text("Color", labelX, rowBase - 1.0F * rowHeight);
			fill(47, blurAlpha);
			text("Mask", labelX, rowBase);
			if (mode == 1) {
				tint(47, blurAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase);
				noTint();
			}
			fill(47, blurAlpha);
			if (mode == 2) {
				tint(47, blurAlpha);
				image(applyIcon, menuLeft + menuWidth - halfUnit, rowBase + rowHeight);
				noTint();
			}
			float pixelRowY = rowBase + rowHeight;
			text("Pixel", labelX, pixelRowY);
			fill(47, blurAlpha);
			if (mode == 1) {
				fill(180, blurAlpha);
			}
			float shapeRowY = rowBase + twoRows;
			text("Shape", labelX, shapeRowY);
			fill(47, blurAlpha);
			tint(47, blurAlpha);
			if (mode == 3) {
				tint(frameColors[colorIndex], blurAlpha);
				pushMatrix();
				translate(iconX, rowBase - rowHeight);
				// Rocks the icon of the active mode back and forth by up to 0.6 radians, driven by
				// frameCount.
				rotate(cos(frameCount / 21.99115F + 0.4F) * 0.6F);
				image(colorIcon, 0.0F, 0.0F);
				tint(47, blurAlpha);
				image(iconGrid, 0.0F, 0.0F);
				popMatrix();
			} else {
				tint(frameColors[colorIndex], blurAlpha);
				float colorRowY = rowBase - rowHeight;
				image(colorIcon, iconX, colorRowY);
				tint(47, blurAlpha);
				image(iconGrid, iconX, colorRowY);
			}
			tint(47, blurAlpha);
			if (mode == 1) {
				pushMatrix();
				translate(iconX, rowBase);
				rotate(cos(frameCount / 21.99115F + 0.4F) * 0.6F);
				image(maskLayer, 0.0F, 0.0F);
				popMatrix();
			} else {
				image(maskLayer, iconX, rowBase);
			}
			tint(255, blurAlpha);
			image(iconDelete, iconX, pixelRowY);
			noTint();
			fill(47, blurAlpha);
			if (mode == 1) {
				if (colorBuffer != null) {
					tint(47, blurAlpha);
					image(colorBuffer, iconX, shapeRowY);
				}
				noTint();
			} else {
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
						float side = iconSize;
						rect(iconX - half, shapeRowY - half, side, side, radius);
						break;
					}

					case 1: {
						float side = iconSize;
						ellipse(iconX, shapeRowY, side, side);
						break;
					}

					case 2: {
						float half = iconSize / 2;
						float side = iconSize;
						drawPolygon(g, iconX - half, shapeRowY - half, side, side, gridCols);
						break;
					}

					case 3: {
						float half = iconSize / 2;
						float side = iconSize;
						drawStar(g, iconX - half, shapeRowY - half, side, side, starPoints, scale);
						break;
					}

					case 4: {
						float half = iconSize / 2;
						float side = iconSize;
						drawHeart(g, iconX - half, shapeRowY - half, side, side);
						break;
					}

					case 5: {
						float half = iconSize / 2;
						float side = iconSize;
						drawPetal(g, iconX - half, shapeRowY - half, side, side);
						break;
					}

					case 6: {
						int shapeSize = ceil(unit * 48.0F / 160.0F) << 1;
						float side = shapeSize;
						shape(shape, iconX, shapeRowY, side, side);
						break;
					}

					case 7:
						if (colorBuffer != null) {
							tint(47, blurAlpha);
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
		if (colorAlpha > 0.0F) {
			// Panel height and position follow colorAlpha, so the panel slides and widens as it
			// fades in.
			float panelHeight = 5.9375F * unit + 2.175F * unit * colorAlpha / 255.0F - rowHeight;
			float panelTop = height - unit - blurAlpha * panelHeight / 255.0F
					- unit * 3.2625F * colorAlpha / 255.0F / 2.0F + rowHeight;
			fill(255);
			float inset = unit / 4.0F * colorAlpha / 255.0F;
			float panelCenterY = panelTop + panelHeight / 2.0F;
			float threeRows = rowHeight * 4.5F;
			rect(menuLeft - inset, panelCenterY + twoRows, inset * 2.0F + menuWidth,
					rowHeight + threeRows + rowHeight / 2.0F);
			// With unit 160 this is 68; cornerRadius is a quarter of it and halfButton half.
			int buttonSize = ceil(unit * 34.0F / 160.0F) << 1;
			float halfInset = inset / 2.0F;
			fill(buttonColors[0], colorAlpha);
			float gridLeft = menuLeft - halfInset;
			float gridWidth = menuWidth + halfInset * 2.0F;
			// Buttons sit in four columns centred at 1/8, 3/8, 5/8 and 7/8 of the panel width.
			float column1X = gridLeft + gridWidth / 8.0F;
			float halfButton = buttonSize / 2;
			float column1Left = column1X - halfButton;
			float row1Y = panelCenterY + 2.5F * rowHeight + halfInset;
			float row1Top = row1Y - halfButton;
			float side = buttonSize;
			rect(column1Left, row1Top, side, side);
			fill(buttonColors[1], colorAlpha);
			float column2Left = gridWidth * 3.0F / 8.0F + gridLeft - halfButton;
			float cornerRadius = buttonSize / 4;
			rect(column2Left, row1Top, side, side, cornerRadius);
			fill(buttonColors[2], colorAlpha);
			float column3Left = 5.0F * gridWidth / 8.0F + gridLeft - halfButton;
			rect(column3Left, row1Top, side, side, halfButton);
			fill(buttonColors[3], colorAlpha);
			float column4X = gridLeft + gridWidth * 7.0F / 8.0F;
			ellipse(column4X, row1Y, side, side);
			fill(buttonColors[4], colorAlpha);
			float row2Center = panelCenterY + 3.5F * rowHeight;
			float row2Top = row2Center - halfButton + halfInset;
			drawPolygon(g, column1Left, row2Top + buttonSize / 8, side, side, 3);
			fill(buttonColors[5], colorAlpha);
			drawPolygon(g, column2Left, row2Top, side, side, 4);
			fill(buttonColors[6], colorAlpha);
			drawPolygon(g, column3Left, row2Top, side, side, 5);
			fill(buttonColors[7], colorAlpha);
			float column4Left = column4X - halfButton;
			drawPolygon(g, column4Left, row2Top, side, side, 6);
			fill(buttonColors[8], colorAlpha);
			float row3Center = panelCenterY + threeRows;
			float row3Top = row3Center - halfButton + halfInset;
			drawStar(g, column1Left, row3Top, side, side, 5, 2.617801F);
			fill(buttonColors[9], colorAlpha);
			drawStar(g, column2Left, row3Top, side, side, 6, 1.7361112F);
			fill(buttonColors[10], colorAlpha);
			drawStar(g, column3Left, row3Top, side, side, 11, 1.14F);
			fill(buttonColors[11], colorAlpha);
			drawStar(g, column4Left, row3Top, side, side, 19, 1.2F);
			int largeShapeSize = ceil(unit * 52.0F / 160.0F) << 1;
			fill(buttonColors[12], colorAlpha);
			float row4Y = panelCenterY + 5.5F * rowHeight + halfInset;
			float largeSide = largeShapeSize;
			shape(shape, column1X, row4Y, largeSide, largeSide);
			fill(buttonColors[13], colorAlpha);
			float heartTop = row4Y - buttonSize / 13 - halfButton;
			drawHeart(g, column2Left, heartTop, side, side);
			fill(buttonColors[14], colorAlpha);
			float row4Top = row4Y - halfButton;
			drawPetal(g, column3Left, row4Top, side, side);
			tint(buttonColors[15], colorAlpha);
			// With sourceImage set, the last button shows colorBuffer, and nothing when that is
			// null.
			if (sourceImage != null) {
				if (colorBuffer != null) {
					image(colorBuffer, column4X, row4Y);
				}
			} else {
				image(maskLayer, column4X, row4Y);
			}
			noTint();
			// Each -1 flag draws a translucent cover with a label over one row of buttons.
			if (blurState == -1) {
				fill(palette[1], colorAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				float rowY = row2Center + halfInset;
				rect(column1X - badgeOffset, rowY - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, colorAlpha);
				textAlign(3, 3);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("FREE", rowHeight / 4.0F + menuCenterX, rowY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, rowY);
			}
			if (freeFlagC == -1) {
				fill(palette[1], colorAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				float rowY = row3Center + halfInset;
				rect(column1X - badgeOffset, rowY - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, colorAlpha);
				textAlign(3, 3);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("FREE", rowHeight / 4.0F + menuCenterX, rowY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, rowY);
			}
			if (cropState == -1 || cropState == 0) {
				fill(palette[1], colorAlpha * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				rect(column1X - badgeOffset, row4Y - badgeOffset, menuWidth + halfButton, side * 1.5F, cornerRadius);
				fill(255, colorAlpha);
				textAlign(3, 3);
				float menuCenterX = menuLeft + halfMenuWidth;
				text("RATE", rowHeight / 4.0F + menuCenterX, row4Y);
				fill(255);
				drawStar(g, menuCenterX - rowHeight * 3.0F / 4.0F - halfButton, row4Top, side, side, 5, 2.0F);
			}
		}
		if (colorAlpha2 > 0.0F) {
			float panelHeight = 5.9375F * unit + 2.175F * unit * colorAlpha2 / 255.0F - rowHeight;
			float panelTop = height - unit - blurAlpha * panelHeight / 255.0F
					- unit * 3.2625F * colorAlpha2 / 255.0F / 2.0F + rowHeight;
			fill(255);
			float inset = unit / 4.0F * colorAlpha2 / 255.0F;
			float panelCenterY = panelTop + panelHeight / 2.0F;
			float threeRows = 4.5F * rowHeight;
			rect(menuLeft - inset, twoRows + panelCenterY, inset * 2.0F + menuWidth,
					rowHeight + threeRows + rowHeight / 2.0F);
			fill(47, colorAlpha2);
			int buttonSize = ceil(unit * 34.0F / 160.0F) << 1;
			float halfInset = inset / 2.0F;
			for (int index = 0; index < 3; index++) {
				pushStyle();
				fill(frameColors[index], colorAlpha2);
				stroke(210, colorAlpha2);
				strokeWeight(strokeWidth);
				if (colorIndex == index) {
					strokeWeight(buttonSize / 4);
				}
				float side = buttonSize;
				// (index * 2 + 1) / 8 places the three swatches on the first three of the four
				// panel columns.
				ellipse(menuLeft - halfInset + (halfInset * 2.0F + menuWidth) * (index * 2 + 1) / 8.0F,
						2.5F * rowHeight + panelCenterY + halfInset, side, side);
				noStroke();
				popStyle();
			}
			float menuCenterX = menuLeft + halfMenuWidth;
			float pickerY = threeRows + panelCenterY + halfInset;
			// The palette image is drawn at a 19:14 width-to-height ratio.
			float pickerHeight = 14.0F * menuWidth / 19.0F;
			image(previewImage, menuCenterX, pickerY, menuWidth, pickerHeight);
			// Runs only after the palette image has been drawn this frame, because get() samples
			// the screen, not the image itself.
			if (btPendingClick == 1) {
				// Pick a color from the palette image under the finger
				float pickX = constrain(mouseX, menuLeft, menuLeft + menuWidth - 1.0F);
				float halfPicker = pickerHeight / 2.0F;
				float pickerTop = pickerY - halfPicker + 1.0F;
				// The sample point sits one unit above the finger so the finger does not hide it.
				float pickY = constrain(mouseY - unit, pickerTop, halfPicker + pickerY - 1.0F);
				btActiveIndex = 1;
				float splitY = menuWidth * 3.0F / 19.0F + pickerY;
				// dragDirX remembers which side of splitY the drag last crossed from: 1 above it,
				// -1 in the lower-left part. In the lower-right block, 1 clamps y above splitY and
				// -1 clamps x left of splitX, so that block is never sampled.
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
				fillColor = get(round(pickX), round(pickY));
				// frameColors[2] always holds the last picked color; indexes 0 and 1 are never
				// changed here.
				frameColors[2] = fillColor;
				noFill();
				stroke(255, colorAlpha2);
				ellipse(pickX, pickY, unit / 4.0F, unit / 4.0F);
			}
			if (colorStatus == -1) {
				float cornerRadius = buttonSize / 4;
				fill(palette[1], colorAlpha2 * 160.0F / 255.0F);
				float badgeOffset = buttonSize * 3 / 4;
				rect(menuLeft - halfInset + (halfInset * 2.0F + menuWidth) / 8.0F - badgeOffset,
						panelCenterY + 3.5F * rowHeight + halfInset - badgeOffset,
						menuWidth + buttonSize / 2, buttonSize * 5, cornerRadius);
				fill(255);
				textAlign(3, 3);
				text("FREE", rowHeight / 4.0F + menuCenterX, pickerY);
				image(freeBadge, menuCenterX - rowHeight * 3.0F / 4.0F, pickerY);
			}
		}
	}
}
