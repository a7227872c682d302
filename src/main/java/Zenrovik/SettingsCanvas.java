/*
 * Shows and edits the program's settings on a panel: loadSettings copies the current values from
 * static MBook fields into local flags and indexes, paintOptions draws them as labelled rows, and
 * handleKey changes them from key codes. The host calls paintOptions and handleKey repeatedly, and
 * each change sets needsRedraw and asks the host to repaint. Slider rows also restart a 100 ms
 * AnimTask timer, which reads this object through the static accessors at the end. saveSettings
 * writes every value as one colon-separated record in "mainRS" and shows a confirmation popup. Key
 * -6 leaves without saving and hands control back to the shelf view.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings screen with 13 selectable rows, drawn right-to-left as fixed lines of
 * GlyphSet.altGlyphHeight each. Selectable rows 9 to 12 sit below caption-only lines, so they
 * are drawn on lines 11, 13, 15 and 17, not 9 to 12. Scrolling must keep that mapping.
 */
public final class SettingsCanvas {

	/**
	 * Each label below is a list of glyph codes for MBook.fonts, drawn right-to-left by drawText;
	 * paintOptions alone decides which screen line each one sits on.
	 */
	private final short[] fourteenthRowLabel = { 119, 130, 96, 14 };
	private final short[] fourteenthRowAltLabel = { 87, 26, 67, 59 };
	private final short[] sixteenthRowLabel = { 29, 67, 31 };
	private final short[] fifteenthRowLabel = { 83, 124, 106, 130, 62, 83, 8,
			29, 129, 24, 113, 121, 30, 73, 233 };
	/**
	 * Caption and message for the confirmation popup that opens when Select is pressed on row 7
	 * while its checkbox is on.
	 */
	private final short[] showCaption = { 99, 112, 30, 93, 68, 7, 125, 26, 97,
			26, 232, 7, 25, 7, 122, 70, 227 };
	private final short[] showMessage = { 122, 26, 13, 31, 122, 8, 63, 122,
			104, 8, 119, 108, 70 };
	/**
	 * Caption and message for the popup shown by saveSettings after it writes the record.
	 */
	private final short[] saveCaption = { 122, 88, 26, 25, 7, 107, 121, 8, 59,
			122, 130, 118, 30, 25, 25 };
	private final short[] saveMessage = { 83, 110, 130, 130, 30, 7, 13, 82, 36,
			7, 31, 7, 87, 30, 7, 73 };
	private final short[] seventeenthRowLabel = { 122, 68, 113, 108, 130, 14,
			233 };
	private final short[] fourthRowLabel = { 79, 8, 29, 117, 28, 7, 29, 73, 233 };
	private final short[] fifthRowLabel = { 113, 120, 62, 233 };
	private final short[] fifthRowAltLabel = { 123, 68, 47 };

	private final short[] sixthRowLabel = { 7, 123, 26, 7, 31, 69 };
	private final short[] seventhRowLabel = { 82, 68, 95, 84, 70 };
	private final short[] eighthRowLabel = { 7, 111, 116, 14, 122, 124, 68, 233 };
	private final short[] tenthRowLabel = { 95, 30, 107, 14, 82, 130, 121, 8,
			129, 38, 233 };
	private final short[] eleventhRowLabel = { 7, 29, 95, 8, 59, 82, 130, 8,
			122, 56, 233 };
	private final short[] ninthRowLabel = { 123, 121, 8, 129, 38, 31, 122, 8,
			63, 122, 104, 8, 119, 108, 70, 233 };
	private final short[] thirteenthRowLabel = { 123, 121, 8, 129, 38, 122,
			124, 68, 79, 100, 68, 29, 13, 233 };
	private final short[] twelfthRowLabel = { 163, 157, 163 };
	private final short[] twelfthRowAltLabel = { 163, 157, 157 };
	private final short[] firstRowLabel = { 123, 68, 115, 130, 8 };
	private final short[] firstRowAltLabel = { 95, 68, 123, 74 };
	private final short[] secondRowLabel = { 122, 68, 113, 14 };
	private final short[] secondRowAltLabel = { 25, 7, 127, 62 };
	private final short[] titleRowLabel = { 99, 112, 92, 70, 115, 120, 130, 26,
			233 };

	/**
	 * Highlight strip for the selected row, built in loadSettings and painted between the two
	 * end-cap images by drawCursor.
	 */
	private TiledLayer cursorBar;
	/**
	 * Set by paintOptions just before it calls drawCursor, one pixel above the selected row's top
	 * (two pixels for row 9).
	 */
	private int cursorY;
	/**
	 * Zero or negative; paintOptions adds it to every line's y, so the list moves up as the
	 * selection goes past visibleRows.
	 */
	private int scrollOffset;
	/**
	 * Count of lines below the title that fit in height, worked out in loadSettings.
	 */
	private int visibleRows;
	/**
	 * Index of the highlighted row, 0 to 12; the up and down keys wrap it at both ends.
	 */
	private int selectedRow;
	/**
	 * Drawing pen shared by the steps of paintOptions: cursorX moves left as each piece is drawn,
	 * and rowTop is the top of the current line.
	 */
	private int cursorX;
	private int rowTop;
	private GameCanvas host;
	private boolean ready;
	/**
	 * Panel rectangle that drawing is clipped to, set by the constructor.
	 */
	private int originX;
	private int originY;
	private int width;
	private int height;

	/**
	 * Pixel width of each host.glyphWords entry, filled in loadSettings and used to centre the row
	 * 12 text.
	 */
	private int[] cityWidths = new int[30];
	private Image[] fontIcons;
	private Image sliderKnob;
	private Image sliderEnd;
	private Image[] loadIcons;
	private Image radioOff;
	private Image radioOn;
	private Image[] calendarIcons;
	private Image scrollUpIcon;
	private Image scrollDownIcon;
	private Image[] fontSizeIcons;
	private Image checkOffIcon;
	private Image checkOnIcon;
	/**
	 * Row 0 choice: true draws the filled radio next to firstRowLabel, false next to
	 * firstRowAltLabel; loadSettings maps MBook.KEYBOARD 0 to true.
	 */
	private boolean keyboardFlag;

	/**
	 * Row 1 radio choice, loaded from MBook.KSHOW where 1 means true.
	 */
	private boolean keyShowFlag;

	/**
	 * Row 7 checkbox; turning it off with Select goes through a confirmation dialog, and saving
	 * with it off zeroes MBook.HREAD, MREAD and SREAD.
	 */
	private boolean showTimeFlag;

	/**
	 * Row 9 radio choice, from MBook.SEND.
	 */
	private boolean sendFlag;

	/**
	 * Row 10 radio choice, from MBook.MSHOW.
	 */
	private boolean menuShowFlag;

	/**
	 * fontIndex and skinIndex both run 0 to 3 and pick from fontIcons; they are stored in MBook as
	 * the index plus one.
	 */
	private int fontIndex;

	private int skinIndex;

	/**
	 * Runs 0 to 2, stored as MBook.FSIZE minus one.
	 */
	private int fontSizeIndex;

	/**
	 * Runs 0 to 2; loadSettings and saveSettings map 0, 1 and 2 to the MBook.LOAD values 255, 511
	 * and 1023 and back.
	 */
	private int loadIndex;

	/**
	 * Seven slider rows by two offsets: [i][1] is added to the knob's x and [i][0] subtracted from
	 * the end image's x. The order is load, font, font size, skin, scroll speed, calendar, city.
	 */
	private int[][] offsetX;

	/**
	 * Runs 0 to 2 and picks from loadIcons, like loadIndex.
	 */
	private int scrollSpeedIndex;

	/**
	 * Runs -2 to 2, so calendarIndex + 2 picks one of the five calendarIcons.
	 */
	private int calendarIndex;

	/**
	 * Index into host.glyphWords and cityWidths, kept within 0 to 29 by the right and left keys.
	 */
	private int cityIndex;

	/**
	 * At most one timer runs at a time; every slider change cancels the old one before scheduling
	 * a new AnimTask.
	 */
	private Timer effectTimer;

	private AnimTask effectTask;
	private RecordStore recordStore;

	// Set once a setting has been changed; settings are only saved when set
	private boolean needsRedraw;

	/**
	 * When set, paintOptions calls host.exitApp before drawing; loadSettings clears it.
	 */
	public boolean pendingUpdate;

	/**
	 * Set by the up and down keys to draw the scroll arrows after the clip is reset.
	 */
	private boolean showUpArrow;

	private boolean showDownArrow;

	private boolean effectFlag;
	/**
	 * True while the row 7 confirmation popup is up; handleKey then accepts only keys -6 and -7.
	 */
	public boolean dialogOpen = false;

	/**
	 * Sets up the panel rectangle and images, then calls loadSettings, which needs height and the
	 * loaded images. For example, with a 128-pixel-wide screen the panel becomes x 5 and width
	 * 118, whatever x and w were passed.
	 */
	public SettingsCanvas(GameCanvas host, int x, int y, int w, int h) {
		// In pointer mode, the host's pointer panel and input mode are switched to mode 1 for this
		// screen.
		if (GameCanvas.pointerMode) {
			host.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
		this.host = host;

		if (GameCanvas.screenWidth > 128) {
			originX = x;
			originY = y;
			width = w;
			height = h;
		} else {
			originX = 5;
			originY = y;
			width = GameCanvas.screenWidth - (originX << 1);
			height = h;
		}

		fontIcons = new Image[4];
		loadIcons = new Image[3];
		calendarIcons = new Image[5];
		fontSizeIcons = new Image[3];
		// One [knob, end] pair of offsets for each of the seven slider rows, all starting at zero.
		offsetX = new int[7][2];
		for (int i = 0; i < offsetX.length; i++) {
			for (int j = 0; j < offsetX[i].length; j++) {
				offsetX[i][j] = 0;
			}
		}
		// One try covers every image, so an IOException stops the loading at that file and leaves
		// the later entries null.
		try {
			fontIcons[0] = Image.createImage("/gfx/st1.png");
			fontIcons[1] = Image.createImage("/gfx/st2.png");
			fontIcons[2] = Image.createImage("/gfx/st3.png");
			fontIcons[3] = Image.createImage("/gfx/st4.png");
			sliderKnob = Image.createImage("/gfx/st6.png");
			sliderEnd = Image.createImage("/gfx/st5.png");
			loadIcons[0] = Image.createImage("/gfx/st8.png");
			loadIcons[2] = Image.createImage("/gfx/st9.png");
			loadIcons[1] = Image.createImage("/gfx/st10.png");
			fontSizeIcons[0] = Image.createImage("/gfx/93.png");
			fontSizeIcons[1] = Image.createImage("/gfx/st10.png");
			fontSizeIcons[2] = Image.createImage("/gfx/94.png");
			checkOffIcon = Image.createImage("/gfx/62.png");
			checkOnIcon = Image.createImage("/gfx/61.png");
			radioOn = Image.createImage("/gfx/r2.png");
			radioOff = Image.createImage("/gfx/r1.png");
			scrollUpIcon = Image.createImage("/gfx/st19.png");
			scrollDownIcon = Image.createImage("/gfx/st18.png");
			calendarIcons[0] = Image.createImage("/gfx/st32.png");
			calendarIcons[1] = Image.createImage("/gfx/st33.png");
			calendarIcons[2] = Image.createImage("/gfx/st34.png");
			calendarIcons[3] = Image.createImage("/gfx/st35.png");
			calendarIcons[4] = Image.createImage("/gfx/st36.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Must come after the images load, because it reads host images and sets up the cursor
		// bar.
		loadSettings();
	}

	public final void paintOptions(Graphics g) {
		// Drawing carries on after exitApp is requested.
		if (pendingUpdate) {
			host.exitApp();
		}
		// Soft-key images depend on whether there are unsaved changes: imageX while needsRedraw is
		// set, imageV otherwise.
		if (needsRedraw) {
			if (GameCanvas.pointerMode) {
				host.pointerPanel.setCommands(host.imageW, null, host.imageX);
			} else {
				host.frameView.drawCommands(g, host.imageW, null, host.imageX, false);
			}
		} else {
			if (GameCanvas.pointerMode) {
				host.pointerPanel.setCommands(host.imageW, null, host.imageV);
			} else {
				host.frameView.drawCommands(g, host.imageW, null, host.imageV, false);
			}
		}
		// Clips to the panel so lines scrolled above or below it are cut off; the clip is widened
		// again before the arrows are drawn.
		g.setClip(originX, originY, width, height);
		rowTop = originY + scrollOffset;
		cursorX = originX + width - 5;
		drawText(g, titleRowLabel, cursorX, rowTop);
		rowTop = originY + GlyphSet.altGlyphHeight + scrollOffset;
		// Row 0 is a radio pair: the filled radio goes next to the label that matches keyboardFlag
		// and the empty one next to the other label.
		cursorX -= drawText(g, firstRowLabel, cursorX, rowTop) + 3;
		if (keyboardFlag) {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		}
		cursorX -= radioOn.getWidth() + 3;
		cursorX -= drawText(g, firstRowAltLabel, cursorX, rowTop) + 3;
		if (keyboardFlag) {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		}
		if (selectedRow == 0) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight << 1) + scrollOffset;
		cursorX -= drawText(g, secondRowLabel, cursorX, rowTop) + 3;
		if (keyShowFlag) {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		}
		cursorX -= radioOn.getWidth() + 3;
		cursorX -= drawText(g, secondRowAltLabel, cursorX, rowTop) + 3;
		if (keyShowFlag) {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		}
		if (selectedRow == 1) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 3 + scrollOffset;
		cursorX -= drawText(g, fourthRowLabel, cursorX, rowTop) + 3;
		// Slider layout, right to left: knob, 10 px gap, current value icon, then the end image;
		// offsetX moves the knob right and the end image left.
		g.drawImage(sliderKnob, cursorX + offsetX[0][1], rowTop + 5, 24);
		cursorX -= 10;
		g.drawImage(loadIcons[loadIndex], cursorX, rowTop + 5, 24);
		// Steps over loadIcons[1]'s width, not the drawn icon's, so the end image sits at the same
		// place for every value.
		cursorX -= loadIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[0][0], rowTop + 5, 24);
		if (selectedRow == 2) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight << 2) + scrollOffset;
		cursorX -= drawText(g, fifthRowLabel, cursorX, rowTop) + 3;
		cursorX -= drawText(g, fifthRowAltLabel, cursorX, rowTop) + 3;
		g.drawImage(sliderKnob, cursorX + offsetX[1][1], rowTop + 5, 24);
		cursorX -= 10;
		g.drawImage(fontIcons[fontIndex], cursorX, rowTop + 5, 24);

		cursorX -= fontIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[1][0], rowTop + 5, 24);
		if (selectedRow == 3) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 5 + scrollOffset;
		cursorX -= drawText(g, sixthRowLabel, cursorX, rowTop) + 3;
		g.drawImage(sliderKnob, cursorX + offsetX[2][1], rowTop + 5, 24);
		cursorX -= 10;
		g.drawImage(fontSizeIcons[fontSizeIndex], cursorX, rowTop + 5, 24);
		cursorX -= fontSizeIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[2][0], rowTop + 5, 24);
		if (selectedRow == 4) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 6 + scrollOffset;
		cursorX -= drawText(g, seventhRowLabel, cursorX, rowTop) + 3;
		g.drawImage(sliderKnob, cursorX + offsetX[3][1], rowTop + 5, 24);
		cursorX -= 10;
		g.drawImage(fontIcons[skinIndex], cursorX, rowTop + 5, 24);
		cursorX -= fontIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[3][0], rowTop + 5, 24);
		if (selectedRow == 5) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 7 + scrollOffset;
		cursorX -= drawText(g, eighthRowLabel, cursorX, rowTop) + 3;
		// Checkbox icons sit one pixel higher than the radios (y + 4).
		if (effectFlag) {
			g.drawImage(checkOnIcon, cursorX, rowTop + 4, 24);
		} else {
			g.drawImage(checkOffIcon, cursorX, rowTop + 4, 24);
		}
		if (selectedRow == 6) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight << 3) + scrollOffset;
		cursorX -= drawText(g, ninthRowLabel, cursorX, rowTop) + 3;

		if (showTimeFlag) {
			g.drawImage(checkOnIcon, cursorX, rowTop + 4, 24);
		} else {
			g.drawImage(checkOffIcon, cursorX, rowTop + 4, 24);
		}
		if (selectedRow == 7) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 9 + scrollOffset;
		cursorX -= drawText(g, tenthRowLabel, cursorX, rowTop) + 3;
		g.drawImage(sliderKnob, cursorX + offsetX[4][1], rowTop + 7, 24);
		cursorX -= 10;
		g.drawImage(loadIcons[scrollSpeedIndex], cursorX, rowTop + 5, 24);
		cursorX -= loadIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[4][0], rowTop + 5, 24);
		if (selectedRow == 8) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 10 + scrollOffset;
		// Caption-only line above row 9; it leaves cursorX unchanged, so row 9 starts from the
		// right edge.
		drawText(g, eleventhRowLabel, cursorX, rowTop);
		rowTop = originY + ( GlyphSet.altGlyphHeight  ) * 11 + scrollOffset;
		cursorX -= drawText(g, twelfthRowLabel, cursorX, rowTop) + 3;
		if (sendFlag) {
			g.drawImage(radioOn, cursorX, rowTop + 4, 24);
		} else {
			g.drawImage(radioOff, cursorX, rowTop + 4, 24);
		}
		cursorX -= radioOn.getWidth() + 3;
		cursorX -= drawText(g, twelfthRowAltLabel, cursorX, rowTop) + 4;
		if (sendFlag) {
			g.drawImage(radioOff, cursorX, rowTop + 4, 24);
		} else {
			g.drawImage(radioOn, cursorX, rowTop + 4, 24);
		}
		if (selectedRow == 9) {
			// Row 9 draws its cursor two pixels above the line instead of one.
			cursorY = rowTop - 2;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 12 + scrollOffset;
		drawText(g, thirteenthRowLabel, cursorX, rowTop);
		rowTop = originY + (GlyphSet.altGlyphHeight) * 13 + scrollOffset;

		cursorX -= drawText(g, fourteenthRowLabel, cursorX, rowTop) + 3;
		if (menuShowFlag) {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		}
		cursorX -= radioOn.getWidth() + 3;
		cursorX -= drawText(g, fourteenthRowAltLabel, cursorX, rowTop) + 3;
		if (menuShowFlag) {
			g.drawImage(radioOff, cursorX, rowTop + 5, 24);
		} else {
			g.drawImage(radioOn, cursorX, rowTop + 5, 24);
		}
		if (selectedRow == 10) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight) * 14 + scrollOffset;
		drawText(g, fifteenthRowLabel, cursorX, rowTop);
		rowTop = originY + (GlyphSet.altGlyphHeight) * 15 + scrollOffset;
		cursorX -= 5;
		g.drawImage(sliderKnob, cursorX + offsetX[5][1], rowTop + 5, 24);
		cursorX -= 10;
		// calendarIndex runs -2 to 2, so adding 2 gives icons 0 to 4; for example -2 shows
		// calendarIcons[0].
		g.drawImage(calendarIcons[calendarIndex + 2], cursorX, rowTop + 5,
				24);
		cursorX -= calendarIcons[1].getWidth() + 2;
		g.drawImage(sliderEnd, cursorX - offsetX[5][0], rowTop + 5, 24);
		if (selectedRow == 11) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		// sixteenthRowLabel goes 13 px to the left of the calendar slider's end, on the same line.
		cursorX -= 13;
		drawText(g, sixteenthRowLabel, cursorX, rowTop);
		cursorX = originX + width - 5;
		rowTop = originY + (GlyphSet.altGlyphHeight << 4) + scrollOffset;
		drawText(g, seventeenthRowLabel, cursorX, rowTop);
		rowTop = originY + (GlyphSet.altGlyphHeight) * 17 + scrollOffset;
		cursorX -= 5;
		g.drawImage(sliderKnob, cursorX + offsetX[6][1], rowTop + 5, 24);
		// draw box for text
		g.setColor(0xffffff);
		g.fillRoundRect(cursorX - 90, rowTop + 4, 80,
				GlyphSet.altGlyphHeight - 8, 8, 8);
		g.setColor(0x000000);
		g.drawRoundRect(cursorX - 91, rowTop + 4, 80,
				GlyphSet.altGlyphHeight - 8, 8, 8);

		cursorX -= 49 + 2;
		// drawText draws leftwards from x, so starting half the cached width to the right centres
		// the word on cursorX. For example, a 40 px word starts at cursorX + 20 and ends at
		// cursorX - 20.
		drawText(g, host.glyphWords[cityIndex], cursorX + cityWidths[cityIndex] / 2, rowTop);
		cursorX -= 42;
		g.drawImage(sliderEnd, cursorX - offsetX[6][0], rowTop + 5, 24);
		if (selectedRow == 12) {
			cursorY = rowTop - 1;
			drawCursor(g);
		}
		// Arrows are centred across the full screen (anchor 17 is HCENTER|TOP): the down arrow is
		// 17 px above the bottom with its own height, and the up arrow is stacked above it with a
		// further 2 px gap.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (showDownArrow) {
			g.drawImage(scrollDownIcon, GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - scrollDownIcon.getHeight() - 17,
					17);
		}
		if (showUpArrow) {
			g.drawImage(scrollUpIcon, GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - scrollDownIcon.getHeight()
							- scrollUpIcon.getHeight() - 19, 17);
		}
	}

	/**
	 * Routes one key code. While the confirmation dialog is open, -6 just closes it and -7 turns
	 * the row 7 checkbox off; any other key does nothing. Otherwise -5 acts on the selected row,
	 * -6 leaves, -7 saves, -4 and -3 raise or lower the selected row's value, and -1 and -2 move
	 * the selection.
	 */
	public final void handleKey(int keyCode) {
		if (dialogOpen) {
			// Closes the dialog and stops and drops the host popup, leaving showTimeFlag on.
			if (keyCode == (-6)) {
				host.repaint();
				dialogOpen = false;
				if (host.popupView != null) {
					host.popupView.stop();
					host.popupView = null;
				}
				return;
			} else if (keyCode == (-7)) {
				// Confirms the change: the checkbox goes off and counts as unsaved, but nothing is
				// written until a save.
				showTimeFlag = false;
				needsRedraw = true;
				host.repaint();
				dialogOpen = false;
				if (host.popupView != null) {
					host.popupView.stop();
					host.popupView = null;
				}
				return;
			}
		} else {
			switch (keyCode) {
			case -5: {
				// Select saves on rows 0 to 5 and 8 to 10, toggles the checkbox on row 6 and
				// handles row 7 below; rows 11 and 12 have no Select action.
				switch (selectedRow) {
				case 9:
				case 10:
				case 4:
				case 3:
				case 5:
				case 2:
				case 1:
				case 0:
					saveSettings();
					break;
				case 8:
					saveSettings();
					break;
				case 6: {
					if (effectFlag) {
						effectFlag = false;
					} else {
						effectFlag = true;
					}
					this.needsRedraw = true;
					host.repaint();
					break;
				}
				case 7: {
					// Turning row 7 off first opens a Popup with no timeout (-1L) and sets
					// dialogOpen, so the next -6 or -7 decides. Turning it on happens at once.
					if (showTimeFlag) {

						host.repaint();
						// The caret is stopped and any open popup is stopped before it is replaced
						// by the new one.
						host.caretIcon.stop();
						host.caretIcon.setActive(false);
						if (host.popupView != null) {
							host.popupView.stop();
							host.popupView = null;
						}
						host.popupView = new Popup(host, showMessage,
								showCaption, -1L);

						host.repaint();
						dialogOpen = true;
						GameCanvas.started = true;
					} else {
						showTimeFlag = true;
						needsRedraw = true;
						host.repaint();
					}
					break;
				}
				}
				return;
			}
			case -6: {

				// Leaving cancels the slider timer and stops the caret, item list and popup, so
				// none of them runs after this screen is dropped. Unsaved changes are discarded.
				if (effectTimer != null) {
					effectTask = null;
					effectTimer.cancel();
					effectTimer = null;
				}

				host.caretIcon.stop();
				host.caretIcon.setActive(false);

				if (host.itemListPanel != null) {
					host.itemListPanel.stopScroll();
					host.itemListPanel = null;

				}

				if (host.popupView != null) {
					host.popupView.stop();
					host.popupView = null;

				}

				host.offsetX = GameCanvas.screenWidth;
				host.shelfView.activate();
				// The transition flag comes from the stored MBook.MSHOW, not the edited
				// menuShowFlag.
				if (MBook.MSHOW == 0) {
					new ScreenTransition(host, 2, new boolean[] { false, false });
				} else {
					new ScreenTransition(host, 2, new boolean[] { true, false });
				}

				// The host drops its reference to this screen once the transition has started.
				host.settingsCanvas = null;
				return;
			}
			case -7: {
				saveSettings();
				break;
			}

			case -4: {
				switch (selectedRow) {

				// The right key raises the value up to each row's limit (calendar 2, city 29,
				// load, font size and scroll speed 2, font and skin 3) and sets radio rows to
				// true. When a value is already at its limit, it is put back and nothing else
				// happens: no redraw, no unsaved mark and no animation.
				case 11:
					calendarIndex++;
					if (calendarIndex > 2) {
						calendarIndex = 2;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						// AnimTask with 1 is used for every increase and 0 for every decrease, run
						// every 100 ms from now.
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 12: {
					cityIndex++;
					// cityIndex is capped at 29 to stay inside cityWidths, which has 30 entries.
					// host.glyphWords should not hold more entries than that.
					if (cityIndex > 29) {
						cityIndex = 29;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				}
				case 10: {
					// A radio that is already true is left unchanged, so needsRedraw is only set
					// by a real change.
					if (menuShowFlag) {

					} else {
						menuShowFlag = true;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 1: {
					if (keyShowFlag) {

					} else {
						keyShowFlag = true;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 2: {
					loadIndex++;
					if (loadIndex > 2) {
						loadIndex = 2;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				}
				case 0: {
					if (keyboardFlag) {

					} else {
						keyboardFlag = true;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 9: {
					if (sendFlag) {

					} else {
						sendFlag = true;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 4:
					this.fontSizeIndex++;
					if (this.fontSizeIndex > 2) {
						this.fontSizeIndex = 2;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 3:
					this.fontIndex++;
					if (this.fontIndex > 3) {
						this.fontIndex = 3;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 5:
					this.skinIndex++;
					if (this.skinIndex > 3) {
						this.skinIndex = 3;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 8:
					this.scrollSpeedIndex++;
					if (this.scrollSpeedIndex > 2) {
						this.scrollSpeedIndex = 2;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 1);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;

				}
				break;
			}
			case -3: {
				switch (selectedRow) {

				// The left key mirrors the right: it lowers the value down to 0 (calendar -2) and
				// sets radio rows to false. Some rows repaint before the timer is restarted and
				// some after.
				case 11:
					calendarIndex--;
					if (calendarIndex < (-2)) {
						calendarIndex = -2;
					} else {
						this.needsRedraw = true;
						host.repaint();
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);

					}
					break;
				case 12:	
					cityIndex--;
					if (cityIndex < 0) {
						cityIndex = 0;
					} else {
						this.needsRedraw = true;
						host.repaint();
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);

					}
					break;

				case 10: {
					if (menuShowFlag) {
						menuShowFlag = false;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 1: {
					if (keyShowFlag) {
						keyShowFlag = false;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 2: {
					loadIndex--;
					if (loadIndex < 0) {
						loadIndex = 0;
					} else {
						this.needsRedraw = true;
						host.repaint();

						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);

					}
					break;
				}
				case 0: {
					if (keyboardFlag) {
						keyboardFlag = false;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 9: {
					if (sendFlag) {
						sendFlag = false;
						this.needsRedraw = true;
						host.repaint();
					}
					break;
				}
				case 4:
					this.fontSizeIndex--;
					if (this.fontSizeIndex < 0) {
						this.fontSizeIndex = 0;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 3:
					this.fontIndex--;
					if (this.fontIndex < 0) {
						this.fontIndex = 0;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 5:
					this.skinIndex--;
					if (this.skinIndex < 0) {
						this.skinIndex = 0;
					} else {
						this.needsRedraw = true;
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
						host.repaint();
					}
					break;
				case 8:
					this.scrollSpeedIndex--;
					if (this.scrollSpeedIndex < 0) {
						this.scrollSpeedIndex = 0;
					} else {
						this.needsRedraw = true;
						host.repaint();
						if (this.effectTimer != null) {
							effectTask = null;
							this.effectTimer.cancel();
							this.effectTimer = null;
						}
						effectTask = new AnimTask(this, 0);
						effectTimer = new Timer();
						effectTimer.schedule(effectTask, 0, 100);
					}
					break;

				}
				break;
			}
			case -1: {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = 12;
				}
				if ((selectedRow - visibleRows) >= 0) {
					showUpArrow = true;
					scrollOffset = -(GlyphSet.altGlyphHeight * (selectedRow
							- visibleRows + 1));
					if (selectedRow == 9) {
						scrollOffset -= GlyphSet.altGlyphHeight;
					} else if (selectedRow == 10) {
						scrollOffset -= (GlyphSet.altGlyphHeight << 1);
					} else if (selectedRow == 11) {
						scrollOffset -= GlyphSet.altGlyphHeight * 3;
					}
					else if (selectedRow == 12) {
						scrollOffset -= (GlyphSet.altGlyphHeight << 2);
					}
				} else {
					showUpArrow = false;
					scrollOffset = 0;
				}
				// The last row, 12, always hides the down arrow. Elsewhere it is only switched on,
				// never off, while visibleRows < 12.
				if (selectedRow == 12) {
					showDownArrow = false;
				}else if (visibleRows < 12) {
					showDownArrow = true;
				}
				host.repaint();
				return;
			}
			case -2: {
				// Same scroll rule as the up key; moving past row 12 wraps to 0, which resets
				// scrollOffset and hides the up arrow.
				selectedRow++;
				if (selectedRow > 12) {
					selectedRow = 0;
				}
				if (selectedRow >= visibleRows) {
					showUpArrow = true;
					scrollOffset = -(GlyphSet.altGlyphHeight * (selectedRow
							- visibleRows + 1));
					if (selectedRow == 9) {
						scrollOffset -= GlyphSet.altGlyphHeight;
					} else if (selectedRow == 10) {
						scrollOffset -= (GlyphSet.altGlyphHeight << 1);
					} else if (selectedRow == 11) {
						scrollOffset -= GlyphSet.altGlyphHeight * 3;
					}
					else if (selectedRow == 12) {
						scrollOffset -= (GlyphSet.altGlyphHeight << 2);
					}
				} else {
					showUpArrow = false;
					scrollOffset = 0;
				}
				if (selectedRow == 12) {
					showDownArrow = false;
				} else if (visibleRows < 12) {
					showDownArrow = true;
				}
				host.repaint();
				return;
			}
			}
		}
	}

	/**
	 * Sets up this screen as the host's current mode (0x09) and copies the MBook settings into the
	 * fields. An MBook value outside the recognised codes leaves the field at its default from the
	 * lines above, or at zero for loadIndex. It also caches the city word widths and builds the
	 * cursor bar. It needs height and the host images to be ready.
	 */
	private void loadSettings() {

		host.resetPanels();
		ready = true;
		host.frameView.setActive(true);

		GameCanvas.currentMode = 0x09;

		scrollOffset = 0;

		// One line is taken by the title. For example, a height of 160 with 20 px lines gives 8 -
		// 1 = 7.
		visibleRows = height / GlyphSet.altGlyphHeight - 1;

		selectedRow = 0;

		keyboardFlag = true;
		keyShowFlag = true;
		needsRedraw = false;
		if (MBook.KEYBOARD == 0) {
			keyboardFlag = true;
		} else if (MBook.KEYBOARD == 1) {
			keyboardFlag = false;
		}

		if (MBook.KSHOW == 1) {
			keyShowFlag = true;
		} else if (MBook.KSHOW == 0) {
			keyShowFlag = false;
		}

		if (MBook.LOAD == 255) {
			loadIndex = 0;
		} else if (MBook.LOAD == 511) {
			loadIndex = 1;
		} else if (MBook.LOAD == 1023) {
			loadIndex = 2;
		}
		fontIndex = MBook.FONT - 1;
		skinIndex = MBook.SKIN - 1;
		fontSizeIndex = MBook.FSIZE - 1;
		if (MBook.EFFECT == 0) {
			effectFlag = false;
		} else if (MBook.EFFECT == 1) {
			effectFlag = true;
		}
		if (MBook.SHOWTIME == 0) {
			showTimeFlag = false;
		} else if (MBook.SHOWTIME == 1) {
			showTimeFlag = true;
		}
		this.scrollSpeedIndex = MBook.SSPEED;
		if (MBook.SEND == 0) {
			sendFlag = false;
		} else if (MBook.SEND == 1) {
			sendFlag = true;
		}
		if (MBook.MSHOW == 0) {
			menuShowFlag = false;
		} else if (MBook.MSHOW == 1) {
			menuShowFlag = true;
		}
		calendarIndex = MBook.CALCAL;
		cityIndex = MBook.CITY;
		// Text widths are cached per glyphWords entry, so row 12 can centre its text without
		// measuring it on every paint. The loop-local width shadows the field only inside this
		// loop.
		for (int k = 0; k < host.glyphWords.length; k++) {
			// This width is a local that measures one host.glyphWords entry. The cityWidths array
			// has 30 slots, which limits how many entries can be cached.
			int width = 0;
			for (int j = 0; j < host.glyphWords[k].length; j++) {
				width += MBook.fonts.altGlyphWidth(host.glyphWords[k][j]);
			}
			cityWidths[k] = width;
		}

		// One row of tile 1, with one column for each pixel of panel width left between the two
		// end-cap images.
		cursorBar = new TiledLayer(width
				- (host.imageK.getWidth()  + host.imageL.getWidth() ), 1,
				host.highlightTile, host.highlightTile.getWidth(), host.highlightTile.getHeight());
		cursorBar.fillCells(0, 0, width - (host.imageK.getWidth() + host.imageL.getWidth())
				, 1, 1);

		pendingUpdate = false;
		showUpArrow = false;
		// The down arrow starts on only when the panel can't show every row.
		if (visibleRows < 11) {
			showDownArrow = true;
		} else {
			showDownArrow = false;
		}
	}

	/**
	 * Does nothing unless something has changed. Otherwise it stops the slider timer, deletes and
	 * recreates "mainRS", and writes one record of 18 values, each followed by ':'. In order:
	 * keyboard, load code, font, font size, skin, key show, effect, MBook.FULLSCR, show time,
	 * scroll speed, HREAD, MREAD, SREAD, send, menu show, calendar, MBook.SECURITY, city. Any
	 * record store exception skips the rest of the write, but the confirmation popup is still
	 * shown.
	 */
	private void saveSettings() {
		if (needsRedraw) {
			int fieldValue = 0;
			if (effectTimer != null) {
				effectTask = null;
				effectTimer.cancel();
				effectTimer = null;
			}
			try {
				// Deleting the store first leaves the new record as the only one in it.
				RecordStore.deleteRecordStore("mainRS");
				recordStore = RecordStore.openRecordStore("mainRS", true);

				StringBuffer sb = new StringBuffer();
				if (keyboardFlag) {
					// Keyboard is stored the other way round from the flag: true is written as 0.
					fieldValue = 0;
				} else {
					fieldValue = 1;
				}
				sb.append(fieldValue);
				sb.append(":");
				if (loadIndex == 0) {

					fieldValue = 255;
				} else if (loadIndex == 1) {

					fieldValue = 511;

				} else if (loadIndex == 2) {
					fieldValue = 1023;
				}
				sb.append(fieldValue);
				sb.append(":");

				sb.append(this.fontIndex + 1);
				sb.append(":");
				sb.append(this.fontSizeIndex + 1);
				sb.append(":");
				sb.append(this.skinIndex + 1);
				sb.append(":");
				if (keyShowFlag) {
					fieldValue = 1;
				} else {
					fieldValue = 0;
				}
				sb.append(fieldValue);
				sb.append(":");
				if (this.effectFlag) {
					fieldValue = 1;
				} else {
					fieldValue = 0;
				}
				sb.append(fieldValue);
				sb.append(":");
				sb.append(MBook.FULLSCR);
				sb.append(":");
				if (this.showTimeFlag) {
					fieldValue = 1;
				} else {
					fieldValue = 0;
					// When show time is off, the three read counters are cleared in MBook before
					// they are written, so both memory and the record hold zeros.
					MBook.HREAD = 0;
					MBook.MREAD = 0;
					MBook.SREAD = 0;
				}
				sb.append(fieldValue);
				sb.append(":");
				sb.append(this.scrollSpeedIndex);
				sb.append(":");
				sb.append(MBook.HREAD);
				sb.append(":");
				sb.append(MBook.MREAD);
				sb.append(":");
				sb.append(MBook.SREAD);
				sb.append(":");
				if (this.sendFlag) {
					fieldValue = 1;
				} else {
					fieldValue = 0;
				}
				sb.append(fieldValue);
				sb.append(":");
				if (this.menuShowFlag) {
					fieldValue = 1;
				} else {
					fieldValue = 0;
				}
				sb.append(fieldValue);
				sb.append(":");
				sb.append(this.calendarIndex);
				sb.append(":");
				sb.append(MBook.SECURITY);
				sb.append(":");
				sb.append(this.cityIndex);
				sb.append(":");
				recordStore.addRecord(sb.toString().getBytes(), 0, sb.length());
				recordStore.closeRecordStore();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			// The existing popup is reused if one is open. The confirmation stays up for 2500
			// ms.
			if (host.popupView == null) {
				host.popupView = new Popup(host, saveMessage, saveCaption,
						2500L);
			} else {
				host.popupView.setContent(saveMessage, saveCaption, 2500L);
			}
			host.repaint();
			host.popupView.start();

		}
	}

	/**
	 * Draws the selection bar: right cap at the panel's right edge, left cap at originX, and
	 * cursorBar filling between them.
	 */
	private void drawCursor(Graphics g) {
		g.drawImage(host.imageL, originX + width - 1, cursorY, 24);
		g.drawImage(host.imageK, originX, cursorY, 20);
		this.cursorBar.setPosition(originX + host.imageK.getWidth(),
				cursorY);
		this.cursorBar.paint(g);
	}

	/**
	 * Draws each glyph with its right edge-walk starting at x and moving left by each glyph's
	 * width, and returns the total width used. For example, glyph widths 5 and 6 return 11, so
	 * callers can subtract it from their own cursor.
	 */
	private static int drawText(Graphics g, short[] glyphCodes, int x,
			int y) {
		int cursorX = x;
		for (int i = 0; i < glyphCodes.length; i++) {
			MBook.fonts.drawAltGlyph(g, cursorX, y, glyphCodes[i]);
			cursorX -= MBook.fonts.altGlyphWidth(glyphCodes[i]);
		}
		return x - cursorX;
	}

	/**
	 * True from loadSettings on until resetReady clears it.
	 */
	public final boolean isReady() {
		return ready;
	}

	public final void resetReady(boolean status) {
		ready = false;
	}

	// Accessors for AnimTask
	static int getSelectedRow(SettingsCanvas canvas) {
		return canvas.selectedRow;
	}

	static int[][] getSliderOffsets(SettingsCanvas canvas) {
		return canvas.offsetX;
	}

	static GameCanvas getCanvas(SettingsCanvas canvas) {
		return canvas.host;
	}

	/**
	 * Clears the canvas's effectTask and returns null.
	 */
	static AnimTask clearAnimTask(SettingsCanvas canvas, AnimTask task) {
		canvas.effectTask = null;
		return null;
	}

	static Timer getAnimTimer(SettingsCanvas canvas) {
		return canvas.effectTimer;
	}

	/**
	 * Clears the canvas's effectTimer without cancelling it, and returns null.
	 */
	static Timer clearAnimTimer(SettingsCanvas canvas, Timer timer) {
		canvas.effectTimer = null;
		return null;
	}
}
