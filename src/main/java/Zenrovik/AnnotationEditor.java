package Zenrovik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The annotation editor (mode 23) that BookPageView.addAnnotation opens at the caret. The text is
 * typed on an empty page like a new note. The right soft key stores it in annotateRS as
 * "key:offset:length:b1:...:bn:", the only writer of that store, and both soft keys then rebuild
 * the book page from the position given to setPosition, as ContentView.applyRequest does.
 */
public final class AnnotationEditor {

	private GameCanvas canvas;
	private boolean running;
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Absolute text offset of the caret the annotation belongs to.
	 */
	private int offset;
	/**
	 * Set only by setPosition; returnToPage reads it without a check.
	 */
	private NodeEntry position;

	/**
	 * Set from GameCanvas.paused, so the rotated layout comes back with the page.
	 */
	public boolean pageRotated = false;

	public AnnotationEditor(GameCanvas canvas, int left, int top, int w, int h, int offset) {
		this.canvas = canvas;
		this.left = left;
		this.top = top;
		width = w;
		height = h;
		this.offset = offset;
		canvas.resetPanels();
		running = true;
		GameCanvas.currentMode = 23;
		if (canvas.inputBuffer == null) canvas.inputBuffer = new InputBuffer(canvas);
	}

	public final void paint(Graphics g) {
		if (GameCanvas.pointerMode) canvas.pointerPanel.setCommands(canvas.imageBb, null, canvas.imageP);
		else canvas.frameView.drawCommands(g, canvas.imageBb, null, canvas.imageP, true);
	}

	/**
	 * Opens the empty editor page.
	 */
	public final void show() {
		canvas.bookPage = new BookPageView(canvas, left, top, width, height, new byte[]{});
		canvas.textView.highlightRanges = null;
		canvas.textView.startMarking();
		canvas.bookPage.inMenu = false;
		canvas.textView.scrollPaused = true;
		running = true;
		if (GameCanvas.pointerMode) {
			canvas.pointerPanel.setMode(2);
			GameCanvas.inputMode = 2;
		}
	}

	/**
	 * The soft and navigation keys act only while no typed glyph is waiting in inputBuffer.
	 */
	public final void handleCommand(int keyCode) {
		switch (keyCode) {
			case -6:
				if (!canvas.inputBuffer.isActive()) return;
				returnToPage();
				break;
			case -7:
				if (!canvas.inputBuffer.isActive()) return;
				saveAnnotation();
				returnToPage();
				break;
			case -1:
			case -2:
			case -3:
			case -4:
				if (!canvas.inputBuffer.isActive()) return;
				canvas.bookPage.handleKey(keyCode);
				break;
			// Fire, '#', '*' and the digits edit the text.
			case -5:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				canvas.textView.handleKey(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the typed text, without the page's end marker, as one record. The edits are committed
	 * first. Nothing is written when no text was typed.
	 */
	private void saveAnnotation() {
		canvas.bookPage.commitEdits();
		byte[] data = canvas.bookPage.getData();
		int length = data.length - 1;
		if (length > 0) {
			StringBuffer record = new StringBuffer();
			record.append(position.key).append(":").append(offset).append(":").append(length).append(":");
			for (int i = 0; i < length; i++) {
				record.append(data[i]).append(":");
			}
			try {
				RecordStore store = RecordStore.openRecordStore("annotateRS", true);
				// The record holds only ASCII, so its length in characters is its length in bytes.
				store.addRecord(record.toString().getBytes(), 0, record.length());
				store.closeRecordStore();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the page position to return to, as ContentView.queueRequest does.
	 */
	public final void setPosition(String key, int page, int firstLine, int lineOffset, int cursor) {
		position = new NodeEntry(this);
		position.key = key;
		position.page = page;
		position.firstLine = firstLine;
		position.lineOffset = lineOffset;
		position.cursor = cursor;
	}

	private void returnToPage() {
		CardSaveScreen.returnToPage(canvas, left, top, width, height, position.key, position.page, position.firstLine,
				position.lineOffset, position.cursor, pageRotated);
		canvas.annotationEditor = null;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void setRunning(boolean flag) {
		running = flag;
	}
}
