package Zenrovik;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

// renders the page frame, the background and the marquee bar

public final class FrameView {

	// parent canvas
	private GameCanvas app;

	// state controllers
	private boolean paused;
	/**
	 * Set false at construction and on every startSlide, and set true by setDirty.
	 */
	private boolean complete;
	private boolean slideActive;
	private boolean fullscreen;
	/**
	 * Recorded on every drawCommands call; while true, startSlide keeps the current barY instead of
	 * moving the bar back below the view.
	 */
	private boolean barLocked;
	/**
	 * True when measureText finds the text wider than viewWidth - 90 px.
	 */
	private boolean overflowing;
	/**
	 * startScroll acts only while this is true and clears it after scheduling, so a repeated call
	 * does not restart the marquee until measureText or requestScroll sets it again.
	 */
	private boolean needsScroll;

	// visual canvas dimensions
	private int viewWidth;
	/**
	 * Taken once from GameCanvas in the constructor; later changes to the screen size are not
	 * picked up.
	 */
	private int viewHeight;

	// visual elements for render loop
	private int scrollX;
	private int scrollY;
	
	/**
	 * Right edge of the marquee text; paint draws the characters leftwards from here.
	 */
	private int textX;
	/**
	 * Top of the bottom bar; scrollY + viewHeight puts the bar fully below the visible area.
	 */
	private int barY;
	private int dragY;
	/**
	 * Refreshed on every non-fullscreen paint, so it stays 0 until the first such paint.
	 */
	private int textWidth;

	// lifecycle helpers
	private long startTime;
	private long frameTime;


	// game layers for background
	private TiledLayer footer;
	private TiledLayer background;
	private TiledLayer topBorder;
	private TiledLayer rightBorder;
	private TiledLayer leftBorder;
	private TiledLayer bottomBorder;

	/**
	 * Null again whenever clear has cancelled the timer.
	 */
	private TitleMarqueeTask scrollTask = null;
	private LayerManager layers;
	/**
	 * A cancelled Timer cannot be scheduled again, so startScroll creates a new one each time.
	 */
	private Timer scrollTimer;
	private ScrollThread slideThread;

	//==========================================
	// create canvas skeleton for drawing page
	//==========================================	
	public FrameView(GameCanvas app) {
		//--------------------------------------------
		// attach GameCanvas instance to local variable
		//--------------------------------------------			
		this.app = app;
		
		//---------------------------------
		// init default scroll offsets x & y
		//---------------------------------
		paused  = false;
		// No method of this class changes scrollX or scrollY, so every offset built from them uses
		// 0.
		scrollX = 0;
		scrollY = 0;	

		//------------------------------
		// set base size of view dimension
		//------------------------------
		viewWidth  = GameCanvas.screenWidth;
		// The view size is fixed here; the background, borders and footer below are all sized from
		// these two values.
		viewHeight = GameCanvas.screenHeight;

		//-------------------------
		// initialize game layer bg painter
		//-------------------------
		layers = new LayerManager();

		//-------------------------
		// viewport for painting the layers
		//-------------------------		
		layers.setViewWindow(0, 0, viewWidth, viewHeight);	

		//-------------------------
		// create background image : 
		// scales according to screen dimensions
		//-------------------------
		background = new TiledLayer(viewWidth / app.frameTile.getWidth()+1,
				viewHeight / app.frameTile.getHeight()+1, app.frameTile,
				app.frameTile.getWidth(), app.frameTile.getHeight());

		//-------------------------
		// fill background cells
		//-------------------------		
		background.fillCells(0, 0, viewWidth  / app.frameTile.getWidth()+1, 
				viewHeight / app.frameTile.getHeight()+1, 1);

		//-------------------------
		// create right-side border
		//-------------------------
		rightBorder = new TiledLayer(1, viewHeight / 30, app.frameRight,
				app.frameRight.getWidth(), app.frameRight.getHeight());
		
		//-------------------------
		// create left-side border
		//-------------------------
		leftBorder = new TiledLayer(1, viewHeight / 30, app.frameLeft,
				app.frameLeft.getWidth(), app.frameLeft.getHeight());

		//-------------------------
		// fill leftborder n right border
		//-------------------------		
		rightBorder.fillCells(0, 0, 1, viewHeight / 30, 1);
		// Border rows are viewHeight / 30 with the remainder dropped, e.g. 320 / 30 = 10 rows; the
		// top and bottom borders use viewWidth / 30 columns the same way.
		leftBorder.fillCells(0, 0, 1, viewHeight / 30, 1);

		//-------------------------
		// append side borders
		//-------------------------		
		layers.append(leftBorder);
		// LayerManager paints index 0 on top, so the borders appended here stay above the
		// background appended after them.
		layers.append(rightBorder);

		//------------------------
		// works with setViewWindow()
		//------------------------
		leftBorder.setPosition(scrollX, scrollY);
		// The right border is placed so its own width ends flush with the right edge of the view.
		rightBorder.setPosition(scrollX + viewWidth - app.frameRight.getWidth(), scrollY);

		//------------------------
		// create top border
		//------------------------
		topBorder = new TiledLayer(viewWidth / 30, 1, app.frameTop,
				app.frameTop.getWidth(), app.frameTop.getHeight());
		
		//------------------------
		// fill layer cells
		//------------------------
		topBorder.fillCells(0, 0, viewWidth / 30, 1, 1);
		
		//------------------------
		// add top border to layer manager
		//------------------------
		layers.append(topBorder);
		
		//------------------------
		// place it at top of viewport
		//------------------------
		topBorder.setPosition(scrollX, scrollY);
		
		//------------------------
		// create bottom border
		//------------------------
		bottomBorder = new TiledLayer(viewWidth / 30, 1, app.frameBottom,
				app.frameBottom.getWidth(), app.frameBottom.getHeight());
		
		//------------------------
		// fill layer cells
		//------------------------
		bottomBorder.fillCells(0, 0, viewWidth / 30, 1, 1);
		
		//------------------------
		// add bottom border to layer manager
		//------------------------
		layers.append(bottomBorder);
		
		//------------------------
		// put it at bottom of viewport
		//------------------------
		bottomBorder.setPosition(scrollX, scrollY + viewHeight - app.frameBottom.getHeight());

		//------------------------
		// add background layer: AFTER BORDERS !
		//------------------------
		layers.append(background);

		//------------------------
		// footer bar
		//------------------------
		footer = new TiledLayer(viewWidth - 26, 1, app.softBarTile,
				app.softBarTile.getWidth(), app.softBarTile.getHeight());

		//------------------------
		// fill layout cells
		//------------------------
		footer.fillCells(0, 0, viewWidth - 26, 1, 1);

		//------------------------
		// bar scrolling state
		//------------------------
		complete = false;

		//------------------------
		//  bar location: before animation
		//------------------------
		barY = scrollY + viewHeight;
	}

	/**
	 * Fullscreen draws only the background. Otherwise the layers, the four corner images and the
	 * clipped marquee are drawn. The arrow hint is drawn in both cases when not in pointer mode.
	 */
	public final void paint(Graphics graphics) {

		//------------------------
		// full-screen or small-screen ?
		//------------------------
		if (fullscreen) {
			//-----------------------
			// full screen background
			//-----------------------
			background.setPosition(0, 0);
			background.paint(graphics);

		} else {
			//-----------------------
			// paint  background
			//----------------------
			layers.paint(graphics, scrollX, scrollY);

			//------------------------
			// paint the corner pictures of the page border
			//------------------------
			graphics.drawImage(app.frameTopLeft, scrollX, scrollY,
					Graphics.TOP | Graphics.LEFT);

			// Bottom-left corner, lifted by its own height so it ends at the bottom edge.
			graphics.drawImage(app.frameBottomLeft, scrollX, scrollY + viewHeight
					- app.frameBottomLeft.getHeight(), Graphics.TOP | Graphics.LEFT);

			// Top-right corner, moved in by its own width.
			graphics.drawImage(app.frameTopRight, scrollX + viewWidth
					- app.frameTopRight.getWidth(), scrollY, Graphics.TOP
					| Graphics.LEFT);

			// Bottom-right corner, moved in by both its width and its height.
			graphics.drawImage(app.frameBottomRight, scrollX + viewWidth
					- app.frameBottomRight.getWidth(), scrollY + viewHeight
					- app.frameBottomRight.getHeight(), Graphics.TOP | Graphics.LEFT);

			//------------------------
			// get vector for character for marquee string
			//------------------------
			Vector messages = app.messageList;

			//------------------------
			// allocate clip for message to slide
			//------------------------		
			graphics.setClip(scrollX + app.frameTopLeft.getWidth() + 2, scrollY,
					viewWidth - 94, 45);

			//------------------------
			//  counters
			//------------------------
			int letterHeight = 0;
			// Widths are summed again on every paint, so textWidth always matches the current
			// messageList.
			int letterWidth = 0;

			//------------------------
			// characters are drawn leftwards from this x-position
			//------------------------			
			int messageX = textX;

			//------------------------
			//	walk raw character vector
			//------------------------					
			for (int i = 0; i < messages.size(); i++) {
				//------------------------
				// read character from vector
				//------------------------										
				int label = Integer.parseInt(messages.elementAt(i) + "");
				
				//------------------------
				// draw a character
				//------------------------										
				MBook.fonts.drawGlyph(graphics, messageX, 0, label);
				
				//------------------------
				// step left by the character width
				//------------------------										
				messageX = messageX - MBook.fonts.charWidth(label);
				
				//------------------------
				// accumulate width for total marquee
				//------------------------										
				letterWidth += MBook.fonts.charWidth(label);
			}
			//------------------------
			// got length of total characters
			//------------------------									
			textWidth = letterWidth;

			//------------------------
			// reset clip to full-screen
			//------------------------									
			graphics.setClip(0, 0, viewWidth, viewHeight);
		}

		//------------------------
		// arrow hint when not in pointer mode
		//------------------------									
		if (!GameCanvas.pointerMode) {
			//------------------------
			// draw arrow image at bottom of screen
			//------------------------									
			graphics.drawImage(app.imageJ, (GameCanvas.screenWidth / 2),
					GameCanvas.screenHeight - 15, 17);
		}

	}

	//------------------------
	// paint the bottom bar with optional left, center and right images
	//------------------------							
	public final void drawCommands(Graphics graphics, Image leftImage,
			Image centerImage, Image rightImage, boolean isBarLocked) {
		//------------------------
		// save lock state of bar
		//------------------------											
		barLocked = isBarLocked;

		//------------------------
		// paint left & right ending of bar
		//------------------------											
		graphics.drawImage(app.softBarLeft, scrollX, barY, 20);

		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
		graphics.drawImage(app.softBarRight, scrollX + viewWidth
				- app.softBarLeft.getWidth(), barY, 20);

		//------------------------
		// locate footer tiles between the bar ends
		//------------------------																		
		footer.setPosition(scrollX + app.softBarLeft.getWidth(), barY);

		//------------------------
		// paint footer
		//------------------------																		
		footer.paint(graphics);

		// The left image sits at a fixed x of 8 px, independent of scrollX, and 2 px below the bar
		// top.
		if (leftImage != null) {
			//------------------------
			// if provided, draw left image
			//------------------------																		
			graphics.drawImage(leftImage, 8, barY + 2, 20);
		}

		// The right image ends 8 px in from the right edge of the view.
		if (rightImage != null) {
			//------------------------
			// if provided, draw right image
			//------------------------																		
			graphics.drawImage(rightImage, scrollX + viewWidth
					- rightImage.getWidth() - 8, barY + 2, 20);

		}

		// Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 + 1), which centers the image on the
		// middle of the view.
		if (centerImage != null) {
			//------------------------
			// if provided, draw center image
			//------------------------																		
			graphics.drawImage(centerImage, scrollX + viewWidth / 2, barY + 2, 17);
		}

	}

	//------------------------
	// measure marquee text and decide whether it has to scroll
	//------------------------																		
	public final void measureText() {
		//------------------------
		// reset width
		//------------------------																		
		int letterWidth = 0;

		//------------------------
		// walk vector
		//------------------------																		
		for (int i = 0; i < app.messageList.size(); i++) {
			//------------------------
			// get width of character
			//------------------------																		
			int label = Integer.parseInt(app.messageList.elementAt(i) + "");
			
			//------------------------
			// add width
			//------------------------																		
			letterWidth += MBook.fonts.charWidth(label);
		}

		//------------------------
		// does it exceed view width
		//------------------------																		
		if (letterWidth > viewWidth - 90) {
			//------------------------
			// scrolling is necessary
			//------------------------																		
			needsScroll = true;
			//------------------------
			// save overflow state
			//------------------------																		
			overflowing = true;

		} else {
			//------------------------
			// reset scroll flag
			//------------------------																		
			needsScroll  = false;
			//------------------------
			// reset overflow mark
			//------------------------																		
			overflowing = false;
			//------------------------
			// center text x- position
			//------------------------																		
			textX = scrollX + viewWidth / 2 + letterWidth / 2;
		}
	}

	//------------------------
	// start scrolling
	//------------------------																		
	public final void startScroll() {
		//------------------------
		// is marquee scrolling necessary
		//------------------------																		
		if (needsScroll) {
			//------------------------
			// stop the scrolling
			//------------------------																		
			clear();

			//------------------------
			// create timer for scrolling
			//------------------------																		
			scrollTimer = new Timer();

			//------------------------
			// assign schedule timer task to local reference variable
			//------------------------																		
			scrollTask = new TitleMarqueeTask(this);

			//------------------------
			// start after 500 ms, then run every 150 ms
			//------------------------																		
			scrollTimer.schedule(scrollTask, 500, 150);

			//------------------------
			// text at very right side of panel/canvas
			//------------------------																		
			textX = scrollX + viewWidth - 47;
			//------------------------
			// unmark marquee
			//------------------------																		
			needsScroll = false;
		}
	}

	//------------------------
	// stop scrolling
	//------------------------																		
	public final void clear() {
		//------------------------
		// is timer running, if so terminate now
		//------------------------																		
		if (scrollTimer != null) {
			//------------------------
			// terminate
			//------------------------																		
			scrollTimer.cancel();
			//------------------------
			// erase timer task
			//------------------------																		
			scrollTask = null;
			//------------------------
			// forget timer
			//------------------------																		
			scrollTimer = null;
		}
	}

	//------------------------
	// activate bar slide animation
	//------------------------																		
	public final void startSlide() {
		//------------------------
		// unless the bar is locked, stop any old task and reset the bar
		//------------------------																		
		if (!barLocked) {
			//------------------------
			// terminate any old task
			//------------------------																		
			reset();

			//------------------------
			// bar needs to be out, before being brought in
			//------------------------																		
			barY = scrollY + viewHeight;

			//------------------------
			// consider slide going on
			//------------------------																		
			slideActive = true;
		}

		//------------------------
		// create thread
		//------------------------																		
		slideThread = new ScrollThread(this);

		//------------------------
		// start running
		//------------------------															
		slideThread.start();

		// Reset for every slide, whether or not the bar was locked.
		complete = false;

	}

	//------------------------
	// stop bar animation
	//------------------------																		
	public final void reset() {
		// Does nothing when no slide thread exists, so barY and slideActive keep their values.
		if (slideThread != null) {
			ScrollThread.stopRunning(slideThread, false);
			// Moves the bar back below the view so the next slide starts from outside.
			barY = scrollY + viewHeight;

			slideActive = true;

			// After this, getSlideThread returns null until startSlide creates a new thread.
			slideThread = null;

		}
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void setActive(boolean paused) {
		this.paused = paused;
	}

	public final boolean isOverflowing() {
		return overflowing;
	}

	public final ScrollThread getSlideThread() {
		return slideThread;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final void setDirty(boolean isComplete) {
		this.complete = true;

	}

	public final void clearOverflow(boolean isOverflowing) {
		this.overflowing = false;

	}

	public final void requestScroll(boolean needsScroll) {
		this.needsScroll = true;

	}

	public final void setFullScreen(boolean isFullscreen) {
		this.fullscreen = isFullscreen;
	}


	/**
	 * Package-level static accessors give other classes in this package read and write access to
	 * the private marquee and bar state; each setter returns the new value.
	 */
	static int getTextX(FrameView instance) {
		return instance.textX;

	}

	static int getViewWidth(FrameView instance) {
		return instance.viewWidth;

	}

	/**
	 * Moves the marquee left by the given amount.
	 */
	static int moveTextX(FrameView instance, int amount) {
		return instance.textX -= amount;

	}

	static GameCanvas getApp(FrameView instance) {
		return instance.app;
	}

	static int getTextWidth(FrameView instance) {
		return instance.textWidth;
	}

	/**
	 * Moves the marquee right by 15 px per call.
	 */
	static int advanceTextX(FrameView instance, int amount) {
		return instance.textX += 15;
	}

	static long setStartTime(FrameView instance, long value) {
		return instance.startTime = value;
	}

	static long setFrameTime(FrameView instance, long frameTime) {
		return instance.frameTime = frameTime;
	}

	static long getStartTime(FrameView instance) {
		return instance.startTime;
	}

	static int setDragY(FrameView instance, int startY) {
		return instance.dragY = startY;
	}

	static long getFrameTime(FrameView instance) {
		return instance.frameTime;
	}

	static boolean isSlideActive(FrameView instance) {
		return instance.slideActive;
	}

	/**
	 * Lowering barY raises the bar on screen.
	 */
	static int moveBarY(FrameView instance, int amount) {
		return instance.barY -= amount;
	}

	static int getDragY(FrameView instance) {
		return instance.dragY ;
	}

	static int getBarY(FrameView instance) {
		return instance.barY;
	}

	static int setBarY(FrameView instance, int value) {
		return instance.barY = value;
	}

	static int getViewHeight(FrameView instance) {
		return instance.viewHeight;
	}

	/**
	 * Raising barY moves the bar down, back toward scrollY + viewHeight.
	 */
	static int moveBarDown(FrameView instance, int amount) {
		return instance.barY += amount;
	}

	static boolean clearSlideActive(FrameView instance, boolean flag) {
		return instance.slideActive = false;
	}

	static boolean isBarLocked(FrameView instance) {
		return instance.barLocked;
	}


}
