package Zenrovik;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Saves a selection to a file (mode 25): BookPageView's selection action 17 hands it the selected
 * text. setText shows the text as a page; fire or the right soft key returns to the book page and
 * writes the text to data.txt on the memory card through SaveFileThread, whose popup then reports
 * the result; the left soft key returns without saving. The page is rebuilt from the position
 * given to setPosition, as ContentView.applyRequest does.
 */
public final class CardSaveScreen implements ItemSource {

	private GameCanvas canvas;
	private boolean active;
	private int left;
	private int top;
	private int width;
	private int height;
	private byte[] text;
	// The position given to setPosition: book key, page, first line, line offset and cursor.
	private String key;
	private int page;
	private int firstLine;
	private int lineOffset;
	private int cursor;

	/**
	 * Set from GameCanvas.paused, so the rotated layout comes back with the page.
	 */
	public boolean pageRotated = false;

	public CardSaveScreen(GameCanvas canvas, int left, int top, int w, int h) {
		this.canvas = canvas;
		this.left = left;
		this.top = top;
		width = w;
		height = h;
		canvas.resetPanels();
		active = true;
		GameCanvas.currentMode = 25;
		if (canvas.inputBuffer == null) canvas.inputBuffer = new InputBuffer(canvas);
	}

	public final void paint(Graphics g) {
		if (GameCanvas.pointerMode) canvas.pointerPanel.setCommands(canvas.imageBb, null, canvas.imageP);
		else canvas.frameView.drawCommands(g, canvas.imageBb, null, canvas.imageP, true);
	}

	/**
	 * Keeps the selected text and shows it.
	 */
	public final void setText(byte[] data) {
		text = data;
		canvas.bookPage = new BookPageView(canvas, left, top, width, height, data);
		canvas.textView.highlightRanges = null;
		active = true;
		if (GameCanvas.pointerMode) {
			canvas.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
	}

	public final void handleKey(int keyCode) {
		switch (keyCode) {
			case -6:
				returnToPage();
				break;
			case -5:
			case -7:
				returnToPage();
				save();
				break;
			case -1:
			case -2:
			case -3:
			case -4:
				canvas.bookPage.handleKey(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * The bytes are glyph codes, stored signed; decodeText turns them into the text.
	 */
	private void save() {
		Vector codes = new Vector();
		for (int i = 0; i < text.length; i++) {
			if (text[i] < 0) {
				codes.addElement(text[i] + 256 + "");
			} else {
				codes.addElement(text[i] + "");
			}
		}
		new SaveFileThread(this, GameCanvas.decodeText(codes));
	}

	public final void setPosition(String key, int page, int firstLine, int lineOffset, int cursor) {
		this.key = key;
		this.page = page;
		this.firstLine = firstLine;
		this.lineOffset = lineOffset;
		this.cursor = cursor;
	}

	private void returnToPage() {
		returnToPage(canvas, left, top, width, height, key, page, firstLine, lineOffset, cursor, pageRotated);
		canvas.cardSaveScreen = null;
	}

	/**
	 * Rebuilds the book page, which reloads its marks, and restores page, line and cursor, as
	 * ContentView.applyRequest does; also used by AnnotationEditor and AnnotationViewer.
	 */
	static void returnToPage(GameCanvas canvas, int left, int top, int width, int height, String key, int page,
			int firstLine, int lineOffset, int cursor, boolean rotated) {
		canvas.textView.reset();
		canvas.bookPage = null;
		canvas.bookPage = new BookPageView(canvas, left, top, width, height, key);
		canvas.bookPage.openPage(page, firstLine, false);
		canvas.textView.highlightRanges = null;
		canvas.textView.setPageStart(firstLine);
		canvas.textView.startMarkingAt(cursor, lineOffset);
		canvas.textView.scrollPaused = false;
		canvas.bookPage.inMenu = false;
		canvas.textView.markingMode = false;
		canvas.scrollPanel.reset();
		canvas.scrollPanel.scroll(firstLine);
		if (GameCanvas.pointerMode) {
			canvas.pointerPanel.reset();
			canvas.pointerPanel.setDirty(true);
			canvas.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		} else {
			canvas.frameView.reset();
			canvas.frameView.setDirty(true);
		}
		if (rotated) {
			GameCanvas.paused = false;
			canvas.textView.toggleOrientation();
		}
	}

	public final GameCanvas getCanvas() {
		return canvas;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * The flag is not read.
	 */
	public final void deactivate(boolean flag) {
		active = false;
	}
}
