package com.dravotor.ica;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.content.FileProvider;
import java.io.File;
import ketai.cv.facedetector.KetaiSimpleFace;
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

public class ICA extends PApplet implements com.google.android.gms.ads.f.d
{

	float handleSize;		// Diameter of the selection corner handles
	int fillColor;			// Colour used to fill the selection
	PImage overlayImage;	// Second image picked by the user
	PGraphics canvas;		// Off-screen layer holding the edited picture
	PShape shape;

	/**
	 * Selection rectangle
	 */

	int selX;
	int selY;
	int selWidth;
	int selHeight;

	/**
	 * Effect settings
	 */

	int editMode;
	int effectType;
	int effectLevel;
	int patternSize;
	int fillColorIndex;
	int blurAmount;
	int blurLevelIndex;
	float patternScale;
	float scaleFactor;
	float unit;				// Size of one UI button

	/**
	 * UI state variables
	 */

	int pickTarget = 1;		// Which image the picker loads (1 main picture, 2 overlay)
	float zoom = 1.0f;
	/**
	 * Unlock flags: 1 unlocked, -1 locked.
	 */
	int customColorUnlocked = -1;
	int pixelateUnlocked = -1;
	int patternUnlocked = -1;
	int extraEffectsUnlocked = -1;
	boolean draggingTopLeft = false;
	boolean draggingTopRight = false;
	boolean draggingBottomRight = false;
	boolean draggingBottomLeft = false;
	boolean draggingSelection = false;
	boolean faceSelectRequested = false;
	boolean faceBlurRequested = false;
	boolean resizing = false;
	int selectionMode = -1;
	int faceOutlineMode = -1;
	int dragDirectionX = 1;
	int dragDirectionY = 1;
	int[] fillColors = {0xff000000, 0xffffffff, 0xff00796b};
	int[] effectButtonColors = {0xff00796b, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f,
			0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f};

	// Panel states: 1 open, -1 closed
	int mainMenu = -1;
	int faceMenu = -1;
	int aboutPanel = -1;
	int effectsPanel = -1;
	int colorPanel = -1;
	int optionsMenu = 1;
	int faceFrameMode = -1;

	// Fade alphas of the panels, 255 when fully shown
	float faceMenuAlpha = 0.0f;
	float aboutAlpha = 0.0f;
	float effectsAlpha = 0.0f;
	float colorAlpha = 0.0f;
	float optionsMenuAlpha = 0.0f;

	String savedFileName = "a";
	boolean saveRequested = false;
	boolean shareRequested = false;
	boolean saveDialogVisible = false;
	int touchHandled = -1;	// 1 once a control has taken the current press
	int customColorPickerOpen = -1;
	int touchStarted = 0;
	boolean dragging = false;
	/**
	 * An empty array rather than null, so faces.length is readable before any detection.
	 */
	KetaiSimpleFace[] faces = new KetaiSimpleFace[0];
	/**
	 * 0 custom colour, 1 pixelate, 2 pattern.
	 */
	int rewardItem = -1;	// Which locked feature the rewarded video unlocks

	@Override
	public void mousePressed()
	{
		// Reset on every press. Each control sets it to 1, and the later blocks only act while it
		// is still -1.
		touchHandled=-1;

		// Options menu button in the top right corner
		if(mouseX>width-unit&&mouseY<unit){optionsMenu*=-1;aboutPanel=-1;faceMenu=-1;touchHandled=1;}
		// Rows only respond once the fade-in reaches 255, so the press that opens the menu cannot
		// also hit a row.
		if(optionsMenu==1&&optionsMenuAlpha==255)
		{
			float menuHeight=2.475f*unit;
			float left=width-2.2f*unit-unit/4;
			float rowHeight=0.725f*unit;
			// Three rows of rowHeight are centred on centerY. With unit 100: open 115 to 187.5,
			// save 187.5 to 260, share 260 to 332.5, all right of width-245.
			float centerY=menuHeight/2+unit;

			// Open picture
			if(mouseX>left&&mouseY>centerY-1.5f*rowHeight&&mouseY<centerY-rowHeight/2){pickTarget=1;startImagePicker();touchHandled=1;}

			// Save
			if(mouseX>left&&mouseY>centerY-rowHeight/2&&mouseY<centerY+rowHeight/2){if(canvas!=null){saveRequested=true;}touchHandled=1;}

			// Share
			if(mouseX>left&&mouseY>rowHeight/2+centerY&&mouseY<centerY+rowHeight*1.5f){if(canvas!=null){shareRequested=true;}touchHandled=1;}

			// Any other press while the menu is fully shown closes it and is consumed, so it
			// reaches nothing below.
			if(touchHandled==-1){optionsMenu=-1;touchHandled=1;}
		}

		// About panel button in the top left corner
		if(mouseX<unit&&mouseY<unit){aboutPanel*=-1;optionsMenu=-1;touchHandled=1;}
		if(aboutPanel==1&&aboutAlpha==255)
		{
			// Share link
			{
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

			// Presses outside the panel that nothing took close it.
			if(touchHandled==-1){aboutPanel=-1;touchHandled=1;}
		}

		if(canvas != null)
		{
			dragging=false;

			// Main menu button

			{	if(!saveDialogVisible&&mouseX<width/2&&mouseY>height-unit)
				{
					// With a sub-panel open, the button closes it instead of toggling the main
					// menu.
					if(effectsPanel==-1&&colorPanel==-1){mainMenu*=-1;}
					else{effectsPanel=-1;colorPanel=-1;}
				}
			}

			// Selection button

			{	if(!saveDialogVisible&&mouseX>width/2&&mouseY>height-unit)
				{
					selectionMode*=-1;
					faceMenu=-1;
				}
			}

			// Saved dialog: open the picture or close

			{	if(saveDialogVisible&&mainMenu==-1)
				{
					if(mouseY>height-unit)
					{
						if(mouseX>width-unit)
						{
							String p = new File(findExternalStorage(), "Pictures/Blur Easy")+"/"+savedFileName;
							File f = new File(p);

							Uri u;
							Intent it;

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

			{if(faces.length!=0){if(mouseX>width-(unit*2)&&mouseX<width-unit&&mouseY<unit){faceMenu*=-1;if(optionsMenuAlpha>0&&faceMenuAlpha>0){faceMenu=1;}selectionMode=-1;}}}

			// Menu items, panels and handles only take presses once the about panel has fully
			// faded out.
			if(aboutAlpha==0)
			{

				// Face menu items

				{	float itemWidth = 2.2f*unit;
					float menuHeight = 3.3f*unit;
					float xc = width-1.5f*unit-itemWidth/2;

					if(faceMenu==1&&mouseX>xc&&mouseX<xc+itemWidth){if(mouseY>unit&&mouseY<menuHeight/4+unit){
						faceBlurRequested=true;
						touchHandled=1;
					}}

					if(faceMenu==1&&mouseX>xc&&mouseX<xc+itemWidth){if(mouseY>menuHeight/4+unit&&mouseY<menuHeight/2+unit){
						faceSelectRequested=true;
						dragDirectionX=1;
						dragDirectionY=1;
						touchHandled=1;
					}}

					if(faceMenu==1&&mouseX>xc&&mouseX<xc+itemWidth){if(mouseY>unit+menuHeight/2&&mouseY<menuHeight*3/4+unit){faceFrameMode=1;touchHandled=1;}}

					if(faceMenu==1&&mouseX>xc&&mouseX<xc+itemWidth){if(mouseY>menuHeight*3/4+unit&&mouseY<unit+menuHeight){faceOutlineMode*=-1;touchHandled=1;}}
				}

				// Main menu items

				{	if(mainMenu==1&&effectsPanel==-1&&colorPanel==-1)
					{
						// Five rows of y1/5. Rows two and three split into a left button one unit
						// wide and a wider right part. With unit 100: rows 82.5 tall, yc =
						// height-512.5.
						float x1 = 2.6f*unit;
						float y1 = 4.125f*unit;
						float xc = width/2-unit-x1/2;
						float yc = height-unit-y1;

					{	if(mouseX>xc&&mouseX<xc+x1){if(mouseY>yc&&mouseY<y1/5+yc){editMode=0;touchHandled=1;}}}

					{	if(mouseX>unit+xc&&mouseX<xc+x1){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){editMode=3;touchHandled=1;}}}

					{	if(mouseX>xc&&mouseX<unit+xc){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){editMode=3;touchHandled=1;colorPanel=1;}}}

						if(mouseX>unit+xc&&mouseX<xc+x1){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							// The right part reuses a loaded overlay. The left part always picks a
							// new one.
							if(overlayImage==null){pickTarget=2;startImagePicker();}else{editMode=1;}
							touchHandled=1;
						}}

						{if(mouseX>xc&&mouseX<unit+xc){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							pickTarget=2;
							startImagePicker();
							touchHandled=1;
						}}}

						{if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1*3/5+yc&&mouseY<y1*4/5+yc){editMode=2;touchHandled=1;}}}

						{if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1*4/5+yc&&mouseY<yc+y1){if(effectsPanel==-1&&editMode!=1){effectsPanel=1;}touchHandled=1;}}}
					}
				}

				// Effects panel

				if(effectsPanel==1&&effectsAlpha==255)
				{
					// The panel is split into four columns of x1/4. The first row starts at
					// yc-dv/2, and the close strip sits above it. With unit 100: dv 72.5, x1 310,
					// columns 77.5 wide, yc = height-380.
					float dv = .725f*unit;
					float x1 = 3.1f*unit;
					float y1 = 4.125f*unit+unit/8-dv;
					float half = x1/2;
					float xc = width/2-unit-half;
					float yc = height-unit-y1+dv;
					float q1 = x1/4+xc;
					float q2 = half+xc;
					float q3 = xc+x1*3/4;

					// Close
					if(mouseX>xc&&mouseX<xc+x1){if(mouseY>yc-dv*2&&mouseY<yc-dv/2){effectsPanel=-1;touchHandled=1;}}

					// Blur levels
					if(mouseX>xc&&mouseX<q1){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){
						// The 16 highlight slots form a 4x4 grid in row order. Every choice greys
						// all of them, then marks its own slot.
						for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
						effectButtonColors[0]=color(0xff00796b);
						effectType=0;
						blurAmount=0;
						blurLevelIndex=0;
						touchHandled=1;}}

					if(mouseX>q1&&mouseX<xc+half){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){
						for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
						effectButtonColors[1]=color(0xff00796b);
						effectType=0;
						// Taken from the selection width at the moment of the tap. A selWidth of
						// 200 gives 50.
						blurAmount=selWidth/4;
						blurLevelIndex=1;
						touchHandled=1;}}

					if(mouseX>q2&&mouseX<q3){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){
						for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
						effectButtonColors[2]=color(0xff00796b);
						effectType=0;
						blurAmount=selWidth/2;
						blurLevelIndex=2;
						touchHandled=1;}}

					if(mouseX>q3&&mouseX<xc+x1){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){
						for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
						effectButtonColors[3]=color(0xff00796b);
						effectType=1;
						touchHandled=1;}}

					// Pixelate row
					if(pixelateUnlocked==1)
					{
						if(mouseX>xc&&mouseX<q1){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[4]=color(0xff00796b);
							effectType=2;
							effectLevel=3;
							touchHandled=1;}}

						if(mouseX>q1&&mouseX<q2){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[5]=color(0xff00796b);
							effectType=2;
							effectLevel=4;
							touchHandled=1;}}

						if(mouseX>q2&&mouseX<q3){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[6]=color(0xff00796b);
							effectType=2;
							effectLevel=5;
							touchHandled=1;}}

						if(mouseX>q3&&mouseX<xc+x1){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[7]=color(0xff00796b);
							effectType=2;
							effectLevel=6;
							touchHandled=1;}}
					}
					if(pixelateUnlocked==-1)
					{
						// While locked, the whole row starts a rewarded video. rewardItem records
						// which feature it is for: 0 custom colour, 1 pixelate, 2 pattern.
						if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1/5+yc&&mouseY<y1*2/5+yc){rewardItem=1;showRewardedVideo();touchHandled=1;}}
					}

					// Pattern row
					if(patternUnlocked==1)
					{
						if(mouseX>xc&&mouseX<q1){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[8]=color(0xff00796b);
							effectType=3;
							patternSize=5;
							patternScale=2.617801f;
							touchHandled=1;}}

						if(mouseX>q1&&mouseX<q2){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[9]=color(0xff00796b);
							effectType=3;
							patternSize=6;
							patternScale=1.7361112f;
							touchHandled=1;}}

						if(mouseX>q2&&mouseX<q3){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[10]=color(0xff00796b);
							effectType=3;
							patternSize=11;
							patternScale=1.14f;
							touchHandled=1;}}

						if(mouseX>q3&&mouseX<xc+x1){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[11]=color(0xff00796b);
							effectType=3;
							patternSize=19;
							patternScale=1.2f;
							touchHandled=1;}}
					}
					if(patternUnlocked==-1)
					{
						if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1*2/5+yc&&mouseY<y1*3/5+yc){rewardItem=2;showRewardedVideo();touchHandled=1;}}
					}

					// Extra effects row
					int extraState=extraEffectsUnlocked;
					if(extraState==1)
					{
						if(mouseX>xc&&mouseX<q1){if(mouseY>yc+y1*3/5&&mouseY<y1*4/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[12]=color(0xff00796b);
							effectType=6;
							touchHandled=1;}}

						if(mouseX>q1&&mouseX<q2){if(mouseY>y1*3/5+yc&&mouseY<y1*4/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[13]=color(0xff00796b);
							effectType=4;
							touchHandled=1;}}

						if(mouseX>q2&&mouseX<q3){if(mouseY>y1*3/5+yc&&mouseY<y1*4/5+yc){
							for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
							effectButtonColors[14]=color(0xff00796b);
							effectType=5;
							touchHandled=1;}}

						if(mouseX>q3&&mouseX<xc+x1){if(mouseY>y1*3/5+yc&&mouseY<yc+y1*4/5){
							// The overlay effect needs an overlay. Without one, the picker opens
							// and the highlight stays as it was.
							if(overlayImage==null){pickTarget=2;startImagePicker();}
							else
							{
								for(int i=0;i<16;i++){effectButtonColors[i]=color(0xff2f2f2f);}
								effectButtonColors[15]=color(0xff00796b);
								effectType=7;
							}
							touchHandled=1;}}
					}
					else if(extraState==-1)
					{
						// The locked extra row runs MainThreadTask on the UI thread.
						if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1*3/5+yc&&mouseY<yc+y1*4/5){runOnUiThread(new MainThreadTask(this));touchHandled=1;}}
					}
				}

				// Colour panel

				if(colorPanel==1&&colorAlpha==255)
				{
					float dv = .725f*unit;
					float x1 = 3.1f*unit;
					float y1 = 4.125f*unit+unit/8-dv;
					float half = x1/2;
					float xc = width/2-unit-half;
					float yc = height-unit-y1+dv;

					if(mouseX>xc&&mouseX<xc+x1){if(mouseY>yc-dv*2&&mouseY<yc-dv/2){colorPanel=-1;touchHandled=1;}}
					// Any press in the panel body is consumed so it cannot move the selection or
					// close the panels.
					if(mouseX>xc&&mouseX<xc+x1){if(mouseY>yc&&mouseY<yc+y1){touchHandled=1;}}

					{if(mouseX>xc&&mouseX<x1/4+xc){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){fillColorIndex=0;fillColor=0xff000000;touchHandled=1;}}}

					{if(mouseX>x1/4+xc&&mouseX<xc+half){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){fillColorIndex=1;fillColor=0xffffffff;touchHandled=1;}}}

					{if(mouseX>half+xc&&mouseX<x1*3/4+xc){if(mouseY>yc-dv/2&&mouseY<y1/5+yc){fillColorIndex=2;fillColor=fillColors[2];touchHandled=1;}}}

					{if(mouseX>xc&&mouseX<xc+x1){if(mouseY>y1/5+yc&&mouseY<yc+y1){
							if(customColorUnlocked==1){customColorPickerOpen=1;fillColorIndex=2;
							}else{rewardItem=0;showRewardedVideo();}
							touchHandled=1;}}}
				}

				// Selection handles

				if(selectionMode==1&&touchHandled==-1)
				{
					if(PApplet.dist(mouseX,mouseY,selX,selY)<handleSize/2){draggingTopLeft=true;dragging=true;dragDirectionX=1;dragDirectionY=1;}
					if(PApplet.dist(mouseX,mouseY,selX+selWidth,selY)<handleSize/2){draggingTopRight=true;dragging=true;}
					if(PApplet.dist(mouseX,mouseY,selX+selWidth,selY+selHeight)<handleSize/2){draggingBottomRight=true;dragging=true;resizing=true;dragDirectionX=1;dragDirectionY=1;}
					if(PApplet.dist(mouseX,mouseY,selX,selY+selHeight)<handleSize/2){draggingBottomLeft=true;dragging=true;dragDirectionX=1;dragDirectionY=1;}

					// Press inside the selection moves it
					if(mouseX>selX&&mouseX<selX+selWidth&&mouseY>selY&&mouseY<selY+selHeight&&!draggingTopLeft&&!draggingTopRight&&!draggingBottomRight&&!draggingBottomLeft)
					{
						draggingSelection=true;
						dragging=true;
						dragDirectionX=1;
						dragDirectionY=1;
					}
				}
				// Set on every press that gets this far, even one a control consumed.
				touchStarted=1;
			}
		}

		// A press on the picture that no control took closes the panels
		if(touchHandled==-1)
		{
			// Only presses between the top and bottom bars close panels. The face menu stays open
			// while faces are known.
			if(mouseY>unit&&mouseY<height-unit)
			{
				mainMenu=-1;
				effectsPanel=-1;
				colorPanel=-1;
				if(faces.length==0){faceMenu=-1;}
			}
		}
	}

}
