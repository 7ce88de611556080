package com.dravotor.ica;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

public class ICA extends PApplet implements com.google.android.gms.ads.f.d {

	float handleSize;
	PImage icon;
	PImage shareIcon;
	PGraphics canvas;
	PShape vectorShape;
	int currentMode;
	PGraphics backBuffer;
	PGraphics cropBuffer;
	int[] palette;
	float unit;
	float zoom = 1.0f;
	float panX = 0;
	float panY = 0;
	int multibreakDivider = 1;
	int unionDivider = 1;
	int activeTool = -1;
	int fadeDirection = 1;
	float buttonAlpha = 0;
	boolean isSaved = false;
	boolean exportPending = false;
	int activeButton = -1;
	int touchCount = 0;
	boolean busy = false;

	public void drawToolbar3() {

		// Fade the menu in or out depending on the current direction
		if (buttonAlpha < 255 && fadeDirection == 1) buttonAlpha += 25.5f;
		if (buttonAlpha > 0 && fadeDirection == -1) buttonAlpha -= 25.5f;
		
		float buttonWidth = unit * 2.2f;
		float buttonHeight = unit * 2.475f;
		float buttonX = width - buttonWidth - unit / 4;
		// The menu slides down as it fades in: top at unit - buttonHeight/2 when alpha is 0, and
		// at unit when alpha is 255.
		float buttonY = unit - buttonHeight + buttonHeight / 2
				+ (buttonHeight / 2) * buttonAlpha / 255;
		float iconSize = unit * 0.725f;

		noStroke();
		fill(0, 120 * buttonAlpha / 255);
		rect(0, unit, width, height - unit * 2);

		fill(255, buttonAlpha);
		rect(buttonX, buttonY, buttonWidth, buttonHeight);

		tint(palette[1], buttonAlpha);
		image(icon, unit / 2 + buttonX, buttonY + buttonHeight / 2
				- iconSize);
		
		// The if governs only the tint below it, so the save icon is dimmed only while disabled.
		if (isSaved || canvas == null )
		// Alpha to 70 for disabled
		
		tint(palette[1], 70 * buttonAlpha / 255);
		
		image(cropBuffer, unit / 2 + buttonX, buttonY + buttonHeight / 2);

		// Reset the tint so a dimmed save icon does not carry over to share.
		tint(palette[1], buttonAlpha);
		if (exportPending || canvas == null )
		// Alpha 70 also for disabled
		tint(palette[1], 70 * buttonAlpha / 255);
		
		image(shareIcon, unit / 2 + buttonX, buttonY + buttonHeight / 2
				+ iconSize);
		noTint();
		textAlign(21, 3);
		fill(palette[1], buttonAlpha);
		text("Load", buttonX + unit, buttonY + buttonHeight / 2 - iconSize);
		
		// Alpha 70 also for disabled
		if (isSaved || canvas == null ) fill(palette[1], 70 * buttonAlpha / 255);
		
		text("Save", buttonX + unit, buttonY + buttonHeight / 2);
		fill(palette[1], buttonAlpha);
		// Alpha 70 also for disabled
		if (exportPending || canvas == null ) fill(palette[1], 70 * buttonAlpha / 255);
		
		text("Share", buttonX + unit, buttonY + buttonHeight / 2 + iconSize);
	}

	public void createIcon2(int size) {
		PGraphics pg = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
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
		// Black bars through the middle cut the frame's edges, leaving four corner brackets.
		pg.rect(size / 2, size / 2, size * 208 / 512, size);
		pg.rect(size / 2, size / 2, size, size * 208 / 512);
		
		pg.endDraw();
		
		backBuffer = pg;
		createStateBuffer(size, 11);
		
	}

	@Override
	public void mouseDragged() {

		// Pan only for a single-touch drag between the bars, while no button is held.
		if (mouseY > unit && mouseY < height - unit && !busy && touchCount == 1
				&& activeButton == -1 ) {
			
			if (activeTool == -1) { 
				
				multibreakDivider = 1;
				unionDivider = 1; 
			}
			
			
			float panMoveX = mouseX - pmouseX, panMoveY = mouseY - pmouseY;

			float panMaxX = (width >> 1), panMaxY = height / 2;
			float zoomX = canvas.width / 2 * zoom, zoomY = canvas.height / 2 * zoom;
			
			// Distance from screen center to image border
			float edgeX = constrain(panMaxX - handleSize / 2, 0,
					zoomX);
			float edgeY = constrain(panMaxY - handleSize / 2
					- unit, 0, zoomY);
			
			// The pan is kept relative to the screen center and clamped so the image edge can
			// travel at most zoomX - edgeX. Example: width 1080, canvas 1000, zoom 1, handleSize
			// 100 gives edgeX 490, so the offset stays within ±10. An image that fits gives offset
			// 0 and stays centered.
			panX = constrain(panX - panMaxX + panMoveX, -zoomX
					+ edgeX, zoomX - edgeX)
					+ panMaxX;
			
			panY = constrain(panY - panMaxY + panMoveY, -zoomY
					+ edgeY, zoomY - edgeY)
					+ panMaxY;
			
		}

	}
}
