package Zenrovik;

import javax.microedition.lcdui.Graphics;

/**
 * The annotation viewer (mode 24) that BookPageView.openAnnotation opens. setText shows the
 * annotation as a page that can be scrolled and turned; the left soft key rebuilds the book page
 * from the position given to setPosition, as ContentView.applyRequest does.
 */
public final class AnnotationViewer {

	private GameCanvas canvas;
	private boolean active;
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Set only by setPosition; returnToPage reads it without a check.
	 */
	private TextEntry position;

	/**
	 * Set from GameCanvas.paused, so the rotated layout comes back with the page.
	 */
	public boolean pageRotated = false;

	public AnnotationViewer(GameCanvas canvas, int left, int top, int w, int h) {
		this.canvas = canvas;
		this.left = left;
		this.top = top;
		width = w;
		height = h;
		canvas.resetPanels();
		active = true;
		GameCanvas.currentMode = 24;
		if (canvas.inputBuffer == null) canvas.inputBuffer = new InputBuffer(canvas);
	}

	public final void paint(Graphics g) {
		if (GameCanvas.pointerMode) canvas.pointerPanel.setCommands(canvas.imageBb, null, null);
		else canvas.frameView.drawCommands(g, canvas.imageBb, null, null, true);
	}

	/**
	 * Shows the annotation text.
	 */
	public final void setText(byte[] data) {
		canvas.bookPage = new BookPageView(canvas, left, top, width, height, data);
		canvas.textView.highlightRanges = null;
		active = true;
		if (GameCanvas.pointerMode) {
			canvas.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
	}

	public final void handleCommand(int keyCode) {
		switch (keyCode) {
			case -6:
				returnToPage();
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
	 * Keeps the page position to return to, as ContentView.queueRequest does.
	 */
	public final void setPosition(String key, int page, int firstLine, int lineOffset, int cursor) {
		position = new TextEntry(this);
		position.key = key;
		position.page = page;
		position.firstLine = firstLine;
		position.lineOffset = lineOffset;
		position.cursor = cursor;
	}

	private void returnToPage() {
		CardSaveScreen.returnToPage(canvas, left, top, width, height, position.key, position.page, position.firstLine,
				position.lineOffset, position.cursor, pageRotated);
		canvas.annotationViewer = null;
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
