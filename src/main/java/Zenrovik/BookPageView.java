/*
 * Shows a book one page at a time on the host canvas and turns key presses into page turns, text
 * selection and hand-offs to the note, sign, highlight, annotation and compose screens. A book is
 * read from a resource named recordKey or taken from a byte array, split by loadBook or paginate
 * into the string offsets in pageOffsets, and each page is copied into pageData and given to
 * host.textView. paint applies the BookMenu choice as mode and draws the soft-key commands, page
 * counter and clock, while handleKey and handleSelect move between modes; all of them share mode,
 * selecting, empty, marks and selection. Highlights, signs, notes, annotations and the last
 * position are kept in RMS record stores as colon-separated text records, and every kind except
 * notes starts with recordKey.
 */
package Zenrovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The host holds the single live instance in host.bookPage, and every exit path clears that field.
 * Which constructor built the view decides whether it is active, and that flag gates select in
 * menu state, the clock and the mode 0 commands.
 */
public final class BookPageView {
	private GameCanvas host;
	/**
	 * Set to true by resetState; nothing in this class clears it.
	 */
	public boolean ready;

	/**
	 * True only for views built from a resource. The byte-array constructor leaves it false, so
	 * select does nothing in menu state, paintClock draws nothing and mode 0 shows no commands.
	 */
	public boolean active;
	// seven-segment patterns for the digits 0..9
	private boolean[][] digitSegments = new boolean[][] { { true, true, true, true, true, true, false },
			{ false, true, true, false, false, false, false }, { true, true, false, true, true, false, true },
			{ true, true, true, true, false, false, true }, { false, true, true, false, false, true, true },
			{ true, false, true, true, false, true, true }, { true, false, true, true, true, true, true },
			{ true, true, true, false, false, false, false }, { true, true, true, true, true, true, true },
			{ true, true, true, true, false, true, true } };
	/**
	 * The view's rectangle is kept as shorts and passed unchanged to every panel that takes over
	 * the screen. height also sets the text height in openPage's windowed layout.
	 */
	private short originX, originY, width, height;
	/**
	 * The name passed to getResourceAsStream in loadBook and the first field of highlight, sign,
	 * annotation and last-position records. RecordPrefixFilter is built from it to pick out this
	 * book's records.
	 */
	private String recordKey;

	/**
	 * pageOffsets holds page starts as decimal Strings, with "0" first and bookData.length last,
	 * so size() - 1 is the page count. Page n runs from offset n to one before offset n + 1. marks
	 * collects the codes typed into textInputPanel, also as Strings; every read parses them back
	 * with parseInt.
	 */
	public Vector pageOffsets, marks;
	/**
	 * Character codes as Strings, appended from textView.selectedChars each time a range closes in
	 * modes 3, 5, 12, 13 and 17. It is later converted to bytes for another screen or written by
	 * saveNote, and it is set to null when a hand-off takes the view away.
	 */
	private Vector selection;
	/**
	 * Each handle is opened and closed within a single method; the fields do not keep a store open
	 * between calls.
	 */
	private RecordStore highlightStore, signStore, noteStore, lastStore, annotateStore;
	/**
	 * bookData is the whole book, with each split byte overwritten by -1. originalData, set by the
	 * byte-array constructor and by commitEdits, keeps those bytes and is what getData returns.
	 * pageData is the copy of the current page that textView receives, or the converted selection
	 * just before a hand-off.
	 */
	private byte[] bookData, pageData, originalData;
	/**
	 * One byte array per annotation record, in the same order as the offset list passed to
	 * setHighlights. This lets openAnnotation index it with linkIndexAt.
	 */
	private byte[][] annotationData;

	/**
	 * Zero-based page index into pageOffsets; paint shows pageIndex + 1 and the offset count minus
	 * one.
	 */
	public int pageIndex;
	/**
	 * pageStart and pageEnd bound the current page in bookData. pageEnd is one below the next
	 * offset, which leaves out the -1 at the split. highlightStart is the caret where an open
	 * range began, or -1 when none is open. mode is the BookMenu index in force: 0 is plain
	 * reading and -1 matches no branch.
	 */
	private int pageStart, pageEnd, highlightStart, mode;
	/**
	 * Index into textView.highlightRanges, stepped by '#' and '*'. It starts at 0 by default, so
	 * the first '#' jumps to entry 1.
	 */
	public int selectIndex;

	/**
	 * inMenu is the state set by resetState, openPage and the mode 0 branch of -6. In it, -4 and
	 * -3 turn pages directly, -6 leaves the book and select enters reading. needsRedraw asks paint
	 * to draw the page counter.
	 */
	public boolean inMenu, needsRedraw;
	/**
	 * empty marks a submitted text entry with no text, which makes paint cancel back to mode 0.
	 * selecting is true while a range is open. pendingSync stops mode 1 from saving until a range
	 * closes. firstRun sends -6 back to signListScreen. advanced tells whether the last nextPage
	 * or previousPage actually moved.
	 */
	private boolean empty, selecting, pendingSync, firstRun, advanced;

	/**
	 * Created only by the resource constructor, and only when SHOWTIME is 1. paintClock reads its
	 * digit fields and schedules it on a Timer the first time it paints while active.
	 */
	private ClockTask clockTask;
	private Timer clockTimer;

	/**
	 * Opens the resource named recordKey on its first page in menu state. resetState has to run
	 * before loadBook, because loadBook clears and fills the pageOffsets Vector that resetState
	 * creates.
	 */
	public BookPageView(GameCanvas host, int x, int y, int w, int h, String recordKey) {
		this.host = host;
		originX = (short) x;
		originY = (short) y;
		width = (short) w;
		height = (short) h;
		this.recordKey = recordKey;
		GameCanvas.currentMode = 3;
		host.resetPanels();
		firstRun = false;
		resetState();
		loadBook(recordKey);
		// pageStart is 0 here, so copying with pageData[k] = bookData[k] puts byte k at index k;
		// the other page loaders need a separate counter. With offsets "0" and "6", pageEnd is 5
		// and the page holds bytes 0 to 4, leaving out the -1 at index 5.
		pageStart = Integer.parseInt(pageOffsets.elementAt(0) + "");
		pageEnd = Integer.parseInt(pageOffsets.elementAt(1) + "") - 1;
		pageData = null;
		pageData = new byte[pageEnd - pageStart];
		for (int k = pageStart; k < pageEnd; k++) {
			pageData[k] = bookData[k];
		}
		// This book's stored highlights and annotations go to textView before setText gives it the
		// page.
		loadHighlights();
		loadAnnotations();
		// The windowed layout starts text at (25, 45) with width screenWidth - 42, so a 240-pixel
		// screen gives 198. The full-screen layout starts at (10, 0) with width screenWidth - 12
		// and height screenHeight - 45.
		if (MBook.FULLSCR == 0) {
			host.frameView.setFullScreen(false);
			host.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, h);
		} else {
			host.frameView.setFullScreen(true);
			host.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
		}
		host.textView.setFontSize(false);
		host.textView.setText(pageData, pageStart);
		host.textView.setFlag(true);
		active = true;
		if (MBook.SHOWTIME == 1) {
			// paintClock checks SHOWTIME before it reads clockTask, so the task is only needed
			// when the flag is 1.
			clockTask = new ClockTask(this);
		}
	}

	/**
	 * Shows text passed in as bytes rather than a resource. Both bookData and originalData get one
	 * extra element set to -1 as a terminator, so 4 bytes become 5 with index 4 equal to -1.
	 * active stays false and mode is -1, so select in menu state does nothing and no clock is
	 * drawn.
	 */
	public BookPageView(GameCanvas host, int x, int y, int w, int h, byte[] data) {
		this.host = host;
		originX = (short) x;
		originY = (short) y;
		width = (short) w;
		height = (short) h;
		pageData = null;
		if (data.length > 0) {
			bookData = new byte[data.length + 1];
			originalData = new byte[data.length + 1];
			for (int k = 0; k < data.length; k++) {
				bookData[k] = data[k];
				originalData[k] = data[k];
			}
			firstRun = false;
			resetState();
			// The terminator is written after resetState and before paginate. It is never a split
			// byte, so the last page ends at the array end.
			bookData[bookData.length - 1] = -1;
			originalData[originalData.length - 1] = -1;
			paginate();
			pageStart = Integer.parseInt(pageOffsets.elementAt(0) + "");
			pageEnd = Integer.parseInt(pageOffsets.elementAt(1) + "") - 1;
			pageData = new byte[pageEnd - pageStart];
			for (int k = pageStart; k < pageEnd; k++) {
				pageData[k] = bookData[k];
			}
		} else {
			// With no data the book is the single -1 byte. paginate then yields only "0" and "1",
			// one page. pageData stays null, so textView receives null text and commitEdits later
			// takes its whole-book branch.
			bookData = new byte[1];
			bookData[0] = -1;
			originalData = new byte[1];
			originalData[0] = -1;
			firstRun = false;
			resetState();
			paginate();
		}
		if (MBook.FULLSCR == 0) {
			host.frameView.setFullScreen(false);
			host.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, h);
		} else {
			host.frameView.setFullScreen(true);
			host.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
		}
		host.textView.setFontSize(false);
		host.textView.setText(pageData, pageStart);
		// A null highlightRanges turns off stepping with '#' and '*'.
		host.textView.highlightRanges = null;
		host.textView.setFlag(true);
		active = false;
		mode = -1;
		// Dropping bookMenu keeps an old menu choice from changing this view's mode in paint. Mode
		// -1 matches no branch in paint, handleKey or handleSelect.
		host.bookMenu = null;
	}

	/**
	 * Draws the page counter when needsRedraw is set, then the clock. It then applies a pending
	 * BookMenu choice and text-input submission, and finally draws the commands for the current
	 * mode. paint also changes state: modes 4 and 5 save from here and several modes cancel back
	 * to mode 0, so results of handleKey and handleSelect that go through the menu or text input
	 * take effect only on the next paint.
	 */
	public final void paint(Graphics graphics) {
		if (this.needsRedraw) {
			Graphics g = graphics;
			BookPageView view = this;
			int cursorX = 0;
			int cursorY = 0;
			Vector pageNumberDigits;
			Vector pageCountDigits;
			// digits of the current page number and of the page count, around separator glyph 228
			pageNumberDigits = GameCanvas.encodeNumber(view.pageIndex + 1);
			// pageOffsets holds one more entry than there are pages. With offsets "0", "120",
			// "250", "400" the count is 3, and on page index 1 the counter reads 2 and 3.
			pageCountDigits = GameCanvas.encodeNumber(view.pageOffsets.size() - 1);
			// When paused, the counter runs down the screen at x = altGlyphHeight, centred on the
			// view's vertical middle. Otherwise it runs along the bottom, 15 pixels plus a glyph
			// height above the edge, centred horizontally.
			if (GameCanvas.paused) {
				int centerY = view.originY + view.height / 2;
				MBook.fonts.drawAltGlyph(g, GlyphSet.altGlyphHeight, centerY + MBook.fonts.altGlyphWidth(228) / 2, 228);
				cursorY = view.originY + view.height / 2 + MBook.fonts.altGlyphWidth(228);
			} else {
				int centerX = GameCanvas.screenWidth / 2;
				MBook.fonts.drawAltGlyph(g, centerX + MBook.fonts.altGlyphWidth(228) / 2,
						GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight, 228);
				cursorX = GameCanvas.screenWidth / 2 + MBook.fonts.altGlyphWidth(228);
			}
			// Count digits follow the separator. The cursor moves on by a glyph's width before
			// that glyph is drawn, so each digit starts past the previous one.
			for (int n = 0; n < pageCountDigits.size(); n++) {
				if (GameCanvas.paused) {
					cursorY += MBook.fonts.altGlyphWidth(Integer.parseInt(pageCountDigits.elementAt(n) + ""));
					MBook.fonts.drawAltGlyph(g, GlyphSet.altGlyphHeight, cursorY, Integer.parseInt(pageCountDigits.elementAt(n) + ""));
				} else {
					cursorX += MBook.fonts.altGlyphWidth(Integer.parseInt(pageCountDigits.elementAt(n) + ""));
					MBook.fonts.drawAltGlyph(g, cursorX, GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight,
							Integer.parseInt(pageCountDigits.elementAt(n) + ""));
				}
			}
			if (GameCanvas.paused) {
				cursorY = view.originY + view.height / 2 - MBook.fonts.altGlyphWidth(228);
			} else {
				cursorX = GameCanvas.screenWidth / 2 - MBook.fonts.altGlyphWidth(228);
			}
			// Page-number digits go before the separator. The loop walks the Vector from its last
			// element, so that element sits nearest the separator, and the cursor steps back after
			// each glyph.
			for (int n = pageNumberDigits.size() - 1; n > -1; n--) {
				if (GameCanvas.paused) {
					MBook.fonts.drawAltGlyph(g, GlyphSet.altGlyphHeight, cursorY,
							Integer.parseInt(pageNumberDigits.elementAt(n) + ""));
					cursorY -= MBook.fonts.altGlyphWidth(Integer.parseInt(pageNumberDigits.elementAt(n) + ""));
				} else {
					MBook.fonts.drawAltGlyph(g, cursorX, GameCanvas.screenHeight - 15 - GlyphSet.altGlyphHeight,
							Integer.parseInt(pageNumberDigits.elementAt(n) + ""));
					cursorX -= MBook.fonts.altGlyphWidth(Integer.parseInt(pageNumberDigits.elementAt(n) + ""));
				}
			}
		}
		// The clock is drawn on every paint, whether or not the counter is.
		paintClock(graphics);
		// A menu choice is used once: its index becomes mode, the menu index goes back to -1 and
		// the frame is marked dirty. pendingSync is set so that mode 1 saves nothing until a range
		// has been closed with -5.
		if (host.bookMenu != null && host.bookMenu.getSelectedIndex() != -1) {
			host.caretIcon.start();
			mode = host.bookMenu.getSelectedIndex();
			selecting = false;
			pendingSync = true;
			host.bookMenu.resetSelection(-1);
			host.frameView.setDirty(true);
		}
		// Input from textInputPanel is taken once: its codes are appended to marks and the input is
		// cleared. An empty entry sets empty, which makes the mode branches below return to mode
		// 0.
		if (this.host.textInputPanel != null && this.host.textInputPanel.isSubmitted()) {
			this.host.caretIcon.start();
			if (this.host.textInputPanel.getTexts().size() != 0) {
				empty = false;
				for (int i = 0; i < this.host.textInputPanel.getTexts().size(); i++) {
					marks.addElement(
							new StringBuffer().append(Short.parseShort(this.host.textInputPanel.getTexts().elementAt(i) + "")).append("")
									.toString());
				}
				this.host.textInputPanel.getTexts().removeAllElements();
				this.host.inputBuffer.clear();
			} else {
				empty = true;
			}
			this.host.textInputPanel.clearSubmitted(false);
		}
		// Each case draws its soft-key images into pointerPanel in pointer mode, or with
		// drawCommands onto frameView otherwise. Modes 1, 3, 5, 12, 13 and 17 share one layout: Bb
		// with Aa while a range is open, otherwise Bb and Z, plus a third image once
		// textView.ranges holds any bound.
		switch (mode) {
		case 0: {
			// Mode 0 draws commands only for active views. The third image is imageO in menu state
			// and imageY while reading.
			if (active) {
				if (inMenu) {
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setCommands(host.imageM, null, host.imageO);
					} else {
						host.frameView.drawCommands(graphics, host.imageM, null, host.imageO, false);
					}
				} else {
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setCommands(host.imageM, null, host.imageY);
					} else {
						host.frameView.drawCommands(graphics, host.imageM, null, host.imageY, false);
					}
				}
			}
		}
			break;
		case 1: {
			if (selecting) {
				if (GameCanvas.pointerMode) {
					host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
				} else {
					host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
				}
			} else {
				if (host.textView.ranges.size() > 0) {
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageP);
					} else {
						host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageP, true);
					}
				} else {
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
					} else {
						host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
					}
				}
			}
			// Clearing needsRedraw here keeps later paints in this mode from drawing the page
			// counter until some path sets the flag again.
			needsRedraw = false;
		}
			break;
		case 2: {
			if (GameCanvas.pointerMode) {
				host.pointerPanel.setCommands(host.imageBb, null, host.imageN);
			} else {
				host.frameView.drawCommands(graphics, host.imageBb, null, host.imageN, true);
			}
		}
			break;
		case 3: {
			// In modes 3, 12, 13 and 17, entries arriving in marks only clear selection and
			// selectedChars. An empty submission empties every selection list, turns off selecting
			// in textView and returns to mode 0.
			if (marks.size() == 0) {
				if (!empty) {
					if (selecting) {
						if (GameCanvas.pointerMode) {
							host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
						} else {
							host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
						}
					} else {
						if (host.textView.ranges.size() > 0) {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageQ);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageQ, true);
							}
						} else {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
							}
						}
					}
					needsRedraw = false;
				} else {
					host.textView.selectedChars.removeAllElements();
					selection.removeAllElements();
					empty = false;
					host.textView.ranges.removeAllElements();
					host.textView.setSelecting(false);
					mode = 0;
					host.frameView.setDirty(true);
				}
			} else {
				selection.removeAllElements();
				host.textView.selectedChars.removeAllElements();
				host.frameView.setDirty(true);
			}
		}
			break;
		case 4: {
			// Once a non-empty sign text has been copied into marks above, this paint saves it
			// through saveSign, which also returns to mode 0 and empties marks. It then shows the
			// popup with signTitle and savedText.
			if (marks.size() == 0) {
				if (!empty) {
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setCommands(host.imageBb, null, host.imageP);
					} else {
						host.frameView.drawCommands(graphics, host.imageBb, null, host.imageP, true);
					}
					// While mode 4 waits for sign text, imageU sits at the view's right edge, 2
					// pixels below its top.
					graphics.drawImage(host.imageU, originX + width, originY + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					empty = false;
					mode = 0;
					host.frameView.setDirty(true);
				}
			} else {
				saveSign();
				host.caretIcon.stop();
				host.caretIcon.setActive(true);
				if (host.popupView == null) {
					host.popupView = new Popup(host, host.signTitle, host.savedText, 1000L);
					host.popupView.start();
				} else {
					host.popupView.setContent(host.signTitle, host.savedText, 1000L);
					host.popupView.start();
				}
				host.frameView.setDirty(true);
			}
		}
			break;
		case 5: {
			// Mode 5 ends with saveNote as soon as marks holds the note text. An empty submission
			// cancels and clears ranges, selectedChars and selection instead. Both exits set
			// needsRedraw again unless paused, so the counter comes back.
			if (marks.size() == 0) {
				if (!empty) {
					if (selecting) {
						if (GameCanvas.pointerMode) {
							host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
						} else {
							host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
						}
					} else {
						if (host.textView.ranges.size() > 0) {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageP);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageP, true);
							}
						} else {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
							}
						}
					}
					needsRedraw = false;
					// This break leaves the switch and skips the cancel lines below, which run
					// only when empty is set.
					break;
				}
				empty = false;
				host.textView.ranges.removeAllElements();
				mode = 0;
				host.textView.selectedChars.removeAllElements();
				selection.removeAllElements();
				host.frameView.setDirty(true);
				if (!GameCanvas.paused) {
					needsRedraw = true;
				}
			} else {
				saveNote();
				if (!GameCanvas.paused) {
					needsRedraw = true;
				}
				selection.removeAllElements();
				host.textView.selectedChars.removeAllElements();
				if (host.popupView == null) {
					host.popupView = new Popup(host, host.noteTitle, host.noteSavedText, 1000L);
					host.popupView.start();
				} else {
					host.popupView.setContent(host.noteTitle, host.noteSavedText, 1000L);
					host.popupView.start();
				}
				host.frameView.setDirty(true);
			}
		}
			break;
		case 12: {
			if (marks.size() == 0) {
				if (!empty) {
					if (selecting) {
						if (GameCanvas.pointerMode) {
							host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
						} else {
							host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
						}
					} else {
						if (host.textView.ranges.size() > 0) {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageQ);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageQ, true);
							}
						} else {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
							}
						}
					}
					needsRedraw = false;
				} else {
					host.textView.selectedChars.removeAllElements();
					selection.removeAllElements();
					empty = false;
					host.textView.ranges.removeAllElements();
					host.textView.setSelecting(false);
					mode = 0;
					host.frameView.setDirty(true);
				}
			} else {
				selection.removeAllElements();
				host.textView.selectedChars.removeAllElements();
				host.frameView.setDirty(true);
			}
		}
			break;
		case 13: {
			if (marks.size() == 0) {
				if (!empty) {
					if (selecting) {
						if (GameCanvas.pointerMode) {
							host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
						} else {
							host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
						}
					} else {
						if (host.textView.ranges.size() > 0) {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageQ);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageQ, true);
							}
						} else {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
							}
						}
					}
					needsRedraw = false;
				} else {
					host.textView.selectedChars.removeAllElements();
					selection.removeAllElements();
					empty = false;
					host.textView.ranges.removeAllElements();
					host.textView.setSelecting(false);
					mode = 0;
					host.frameView.setDirty(true);
				}
			} else {
				selection.removeAllElements();
				host.textView.selectedChars.removeAllElements();
				host.frameView.setDirty(true);
			}
		}
			break;
		case 17: {
			if (marks.size() == 0) {
				if (!empty) {
					if (selecting) {
						if (GameCanvas.pointerMode) {
							host.pointerPanel.setCommands(host.imageBb, host.imageAa, null);
						} else {
							host.frameView.drawCommands(graphics, host.imageBb, host.imageAa, null, true);
						}
					} else {
						if (host.textView.ranges.size() > 0) {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, host.imageQ);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, host.imageQ, true);
							}
						} else {
							if (GameCanvas.pointerMode) {
								host.pointerPanel.setCommands(host.imageBb, host.imageZ, null);
							} else {
								host.frameView.drawCommands(graphics, host.imageBb, host.imageZ, null, true);
							}
						}
					}
					needsRedraw = false;
				} else {
					host.textView.selectedChars.removeAllElements();
					selection.removeAllElements();
					empty = false;
					host.textView.ranges.removeAllElements();
					host.textView.setSelecting(false);
					mode = 0;
					host.frameView.setDirty(true);
				}
			} else {
				selection.removeAllElements();
				host.textView.selectedChars.removeAllElements();
				host.frameView.setDirty(true);
			}
		}
			break;
		}
	}

	/**
	 * Maps device key codes to actions: -7 selects, -6 backs out, -5 opens or closes ranges, and
	 * -4 to -1 turn pages at the text's edges. Arrow keys are still passed on to textView, so this
	 * method adds only page changes and the selection bookkeeping that goes with them. '#' and '*'
	 * step through highlights, and 1, 3, 7 and 9 go to handleNavKey.
	 */
	public final void handleKey(int keyCode) {
		BookPageView bookpageview;
		switch (keyCode) {
		case -7:
			handleSelect();
			return;

		case -6:
			bookpageview = this;
			// In menu state the left soft key leaves the book. The return screen is chosen in this
			// order: signListScreen on a first run, then searchScreen, contentsView, else shelfView. The
			// last position is saved only when neither of the first two applies.
			if (inMenu) {
				bookpageview.stopClock();
				bookpageview.host.textView.resetInput();
				bookpageview.host.textView.reset();
				bookpageview.host.textView.handleKey(-6);
				if (bookpageview.firstRun) {
					bookpageview.host.frameView.setFullScreen(false);
					bookpageview.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
					if (GameCanvas.pointerMode) {
						bookpageview.host.pointerPanel.clear();
						bookpageview.host.pointerPanel.setMode(1);
						GameCanvas.inputMode = 1;
					}
					bookpageview.firstRun = false;
					bookpageview.host.offsetX = GameCanvas.screenWidth;
					bookpageview.host.signListScreen.show();
					bookpageview.host.frameView.clear();
					bookpageview.host.frameView.reset();
					new ScreenTransition(bookpageview.host, 2, new boolean[] { true, false });
				} else if (bookpageview.host.searchScreen != null) {
					bookpageview.host.frameView.setFullScreen(false);
					bookpageview.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
					if (GameCanvas.pointerMode) {
						bookpageview.host.pointerPanel.clear();
						bookpageview.host.pointerPanel.setMode(1);
						GameCanvas.inputMode = 1;
					}
					bookpageview.host.offsetX = GameCanvas.screenWidth;
					bookpageview.host.searchScreen.show();
					bookpageview.host.frameView.clear();
					bookpageview.host.frameView.reset();
					new ScreenTransition(bookpageview.host, 2, new boolean[] { true, false });
				} else {
					if (bookpageview.host.contentsView != null) {
						if (GameCanvas.pointerMode) {
							bookpageview.host.pointerPanel.clear();
							bookpageview.host.pointerPanel.setMode(2);
							GameCanvas.inputMode = 2;
						}
						bookpageview.host.offsetX = GameCanvas.screenWidth;
						bookpageview.host.contentsView.resetLayout(true);
						bookpageview.host.frameView.clear();
						bookpageview.host.frameView.reset();
						new ScreenTransition(bookpageview.host, 2, new boolean[] { true, false });
					} else {
						bookpageview.host.frameView.setFullScreen(false);
						bookpageview.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
						if (GameCanvas.pointerMode) {
							bookpageview.host.pointerPanel.clear();
							bookpageview.host.pointerPanel.setMode(1);
							GameCanvas.inputMode = 1;
						}
						bookpageview.host.offsetX = GameCanvas.screenWidth;
						bookpageview.host.shelfView.activate();
						if (MBook.EFFECT == 1) {
							if (MBook.MSHOW == 0) {
								new ScreenTransition(bookpageview.host, 2, new boolean[] { false, false });
							} else {
								new ScreenTransition(bookpageview.host, 2, new boolean[] { true, false });
							}
						} else if (MBook.MSHOW == 0) {
							new ScreenTransition(bookpageview.host, 2, new boolean[] { false, false });
						} else {
							new ScreenTransition(bookpageview.host, 2, new boolean[] { true, false });
						}
					}
					bookpageview.saveLastPosition();
				}
				bookpageview.host.bookPage = null;
			} else {
				// Outside menu state, -6 backs out one level. In a selection mode the first press
				// drops only an open range; the next press drops every range and returns to mode
				// 0. In mode 0 it returns to menu state. Modes 2 and 4 go straight back to mode 0.
				switch (bookpageview.mode) {
				case 0:
					bookpageview.host.textView.handleKey(-6);
					bookpageview.inMenu = true;
					break;

				case 1:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						// Every cancel path and saveNote set highlightColor back to 0xffff22. The
						// other selection modes set their own value when a range begins, and mode
						// 1 does not change it.
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
					}
					break;

				case 2:
					bookpageview.mode = 0;
					bookpageview.host.frameView.setDirty(true);
					break;

				case 3:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.selection.removeAllElements();
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
					}
					break;

				case 4:
					bookpageview.mode = 0;
					break;

				case 5:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.selection.removeAllElements();
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
						// Mode 5 also asks for the page counter again unless paused, matching
						// paint's own cancel path for this mode.
						if (!GameCanvas.paused)
							bookpageview.needsRedraw = true;
					}
					break;

				default:
					break;

				case 12:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.selection.removeAllElements();
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
					}
					break;

				case 13:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.selection.removeAllElements();
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
					}
					break;

				case 17:
					if (bookpageview.selecting) {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = -1;
						bookpageview.selecting = false;
					} else {
						bookpageview.host.textView.setSelecting(false);
						bookpageview.highlightStart = -1;
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.selection.removeAllElements();
						bookpageview.host.textView.ranges.removeAllElements();
						bookpageview.host.frameView.setDirty(true);
						bookpageview.host.textView.highlightColor = 0xffff22;
						bookpageview.mode = 0;
					}
					break;
				}
			}
			break;

		case -5:
			bookpageview = this;
			if (inMenu) {
				// In menu state -5 does nothing.
				return;
			} else {
				switch (bookpageview.mode) {
				case 0:
				case 2:
				case 4:
				default:
					break;

				case 1:
					if (bookpageview.selecting) {
						// A range closes only when the caret is past its start; fire at or before
						// the start leaves it open. The bounds go into textView.ranges as
						// consecutive start, end pairs.
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							bookpageview.host.textView.setSelecting(false);
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
							bookpageview.pendingSync = false;
						}
					} else {
						// Opening a range records the caret as highlightStart. Unlike the other
						// selection modes, mode 1 keeps the current highlightColor and does not
						// clear selectedChars.
						bookpageview.host.textView.setSelecting(true);
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;

				case 3:
					if (bookpageview.selecting) {
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.setSelecting(false);
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							// The closed range's characters from textView.selectedChars are
							// appended to selection. A "243" element is added after them only when
							// the last element is not already one.
							for (int k = 0; k < bookpageview.host.textView.selectedChars.size(); k++)
								bookpageview.selection.addElement(bookpageview.host.textView.selectedChars.elementAt(k));

							if (Short.parseShort(bookpageview.selection
									.elementAt(bookpageview.selection.size() - 1) + "") != 243)
								bookpageview.selection.addElement("243");
							bookpageview.host.textView.selectedChars.removeAllElements();
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
						}
					} else {
						// Each selection mode sets its own highlightColor when a range begins:
						// 0xff22ff for mode 3, 0x22ffff for 5, 0xff8822 for 12, 0x22ff22 for 13
						// and 0xdd9999 for 17.
						bookpageview.host.textView.highlightColor = 0xff22ff;
						bookpageview.host.textView.setSelecting(true);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;

				case 5:
					if (bookpageview.selecting) {
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.setSelecting(false);
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							for (int k = 0; k < bookpageview.host.textView.selectedChars.size(); k++)
								bookpageview.selection.addElement(bookpageview.host.textView.selectedChars.elementAt(k));

							if (Short.parseShort(bookpageview.selection
									.elementAt(bookpageview.selection.size() - 1) + "") != 243)
								bookpageview.selection.addElement("243");
							bookpageview.host.textView.selectedChars.removeAllElements();
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
						}
					} else {
						bookpageview.host.textView.highlightColor = 0x22ffff;
						bookpageview.host.textView.setSelecting(true);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;

				case 12:
					if (bookpageview.selecting) {
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.setSelecting(false);
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							for (int k = 0; k < bookpageview.host.textView.selectedChars.size(); k++)
								bookpageview.selection.addElement(bookpageview.host.textView.selectedChars.elementAt(k));

							if (Short.parseShort(bookpageview.selection
									.elementAt(bookpageview.selection.size() - 1) + "") != 243)
								bookpageview.selection.addElement("243");
							bookpageview.host.textView.selectedChars.removeAllElements();
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
						}
					} else {
						bookpageview.host.textView.highlightColor = 0xff8822;
						bookpageview.host.textView.setSelecting(true);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;

				case 13:
					if (bookpageview.selecting) {
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.setSelecting(false);
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							for (int k = 0; k < bookpageview.host.textView.selectedChars.size(); k++)
								bookpageview.selection.addElement(bookpageview.host.textView.selectedChars.elementAt(k));

							if (Short.parseShort(bookpageview.selection
									.elementAt(bookpageview.selection.size() - 1) + "") != 243)
								bookpageview.selection.addElement("243");
							bookpageview.host.textView.selectedChars.removeAllElements();
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
						}
					} else {
						bookpageview.host.textView.highlightColor = 0x22ff22;

						bookpageview.host.textView.setSelecting(true);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;

				case 17:
					if (bookpageview.selecting) {
						if (bookpageview.highlightStart < bookpageview.host.textView.getCaret()) {
							bookpageview.host.textView.setSelecting(false);
							bookpageview.host.textView.addRangeBound(bookpageview.highlightStart);
							bookpageview.host.textView.addRangeBound(bookpageview.host.textView.getCaret());
							for (int k = 0; k < bookpageview.host.textView.selectedChars.size(); k++)
								bookpageview.selection.addElement(bookpageview.host.textView.selectedChars.elementAt(k));

							if (Short.parseShort(bookpageview.selection
									.elementAt(bookpageview.selection.size() - 1) + "") != 243)
								bookpageview.selection.addElement("243");
							bookpageview.host.textView.selectedChars.removeAllElements();
							bookpageview.highlightStart = -1;
							bookpageview.selecting = false;
						}
					} else {
						bookpageview.host.textView.highlightColor = 0xdd9999;
						bookpageview.host.textView.setSelecting(true);
						bookpageview.host.textView.selectedChars.removeAllElements();
						bookpageview.highlightStart = bookpageview.host.textView.getCaret();
						bookpageview.selecting = true;
					}
					break;
				}
			}
			break;

		// In menu state -4 turns to the next page. While reading it goes back a page only when
		// textView reports atTop and this is not page 0; in every other case textView alone
		// handles the key.
		case -4:
			bookpageview = this;
			if (inMenu) {
				bookpageview.nextPage();
				bookpageview.host.repaint();
			} else if (bookpageview.host.textView.atTop) {
				if (bookpageview.pageIndex > 0) {
					// textView edits are pending when scrollPaused and needsRepaint are both set.
					// commitEdits splices them into the book before previousPage gives textView
					// the other page's text.
					if (bookpageview.host.textView.scrollPaused && bookpageview.host.textView.needsRepaint
							&& bookpageview.pageIndex > 0)
						bookpageview.commitEdits();
					if (bookpageview.host.textView.markingMode) {
						// When a selection crosses back to the previous page, the last
						// selectedEnd characters are removed from selectedChars. If no lines are
						// selected, the whole list is cleared.
						if (bookpageview.host.textView.cursor > bookpageview.host.textView.markStart) {
							for (int k = 0; k < bookpageview.host.textView.selectedEnd; k++) {
								bookpageview.host.textView.selectedChars.removeElementAt(bookpageview.host.textView.selectedChars.size() - 1);
							}
						} else if (bookpageview.host.textView.markDepth == 0)
							bookpageview.host.textView.selectedChars.removeAllElements();
					}
					bookpageview.previousPage();
					// pendingJump is set only when previousPage actually moved.
					if (bookpageview.advanced)
						bookpageview.host.textView.pendingJump = true;
					// textView still gets -4 after the turn, and pendingJump is set only if the
					// page really changed.
					bookpageview.host.textView.handleKey(-4);
				}
			} else {
				bookpageview.host.textView.handleKey(-4);
			}
			break;

		// In menu state -3 turns back a page. While reading it turns forward at atBottom, but only
		// if another page exists: with 4 offsets (3 pages), page 1 moves to 2 and page 2 stays
		// put.
		case -3:
			bookpageview = this;
			if (inMenu) {
				bookpageview.previousPage();
				bookpageview.host.repaint();
			} else if (bookpageview.host.textView.atBottom) {
				if (bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size()) {
					if (bookpageview.host.textView.scrollPaused && bookpageview.host.textView.needsRepaint
							&& bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size())
						bookpageview.commitEdits();
					if (bookpageview.host.textView.markingMode && bookpageview.host.textView.cursor > bookpageview.host.textView.markStart) {
						// Before moving forward during a selection, this page's characters from
						// selectedEnd up to the cursor are appended, and selectedEnd restarts
						// at 0 for the next page.
						for (int k = bookpageview.host.textView.selectedEnd; k < bookpageview.host.textView.cursor; k++)
							bookpageview.host.textView.selectedChars.addElement(bookpageview.host.textView.tokens.elementAt(k));

						// The outer check already ensured another page exists, so selectedEnd
						// restarts at 0 for the next page.
						if (bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size())
							bookpageview.host.textView.selectedEnd = 0;
						else
							bookpageview.host.textView.selectedEnd = bookpageview.host.textView.tokens.size() - 1;
					}
					bookpageview.nextPage();
					if (bookpageview.advanced)
						bookpageview.host.textView.pendingJump = true;
					bookpageview.host.textView.handleKey(-3);
				}
			} else {
				bookpageview.host.textView.handleKey(-3);
			}
			break;

		// -2 and -1 first reset textView's input. Outside menu state they turn pages only when
		// textView reports atLastPage or atFirstPage; in menu state they go straight to textView.
		case -2:
			bookpageview = this;
			bookpageview.host.textView.resetInput();
			if (!bookpageview.inMenu) {
				if (bookpageview.host.textView.atLastPage) {
					if (bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size()) {
						if (bookpageview.host.textView.scrollPaused && bookpageview.host.textView.needsRepaint
								&& bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size())
							bookpageview.commitEdits();
						// The test here is >= where -3 uses >, so a cursor sitting at markStart
						// still copies the page's remaining characters.
						if (bookpageview.host.textView.markingMode
								&& bookpageview.host.textView.cursor >= bookpageview.host.textView.markStart) {
							// Moving down copies up to the last element of tokens but not that
							// element itself.
							for (int k = bookpageview.host.textView.selectedEnd; k < bookpageview.host.textView.tokens
									.size() - 1; k++) {
								bookpageview.host.textView.selectedChars.addElement(bookpageview.host.textView.tokens.elementAt(k));
							}

							if (bookpageview.pageIndex + 2 < bookpageview.pageOffsets.size())
								bookpageview.host.textView.selectedEnd = 0;
							else
								bookpageview.host.textView.selectedEnd = bookpageview.host.textView.tokens.size() - 1;
						}
						bookpageview.nextPage();
						if (bookpageview.advanced)
							bookpageview.host.textView.pendingJump = true;
						bookpageview.host.textView.handleKey(-2);
					}
				} else {
					bookpageview.host.textView.handleKey(-2);
				}
			} else {
				bookpageview.host.textView.handleKey(-2);
			}
			break;

		case -1:
			bookpageview = this;
			bookpageview.host.textView.resetInput();
			if (!bookpageview.inMenu) {
				if (bookpageview.host.textView.atFirstPage) {
					if (bookpageview.pageIndex > 0) {
						if (bookpageview.host.textView.scrollPaused && bookpageview.host.textView.needsRepaint
								&& bookpageview.pageIndex > 0)
							bookpageview.commitEdits();
						// Same trimming as the -4 path: the characters this page added to
						// selectedChars are removed before going back, or the whole list is
						// cleared when markDepth is 0.
						if (bookpageview.host.textView.markingMode) {
							if (bookpageview.host.textView.cursor > bookpageview.host.textView.markStart) {
								for (int k = 0; k < bookpageview.host.textView.selectedEnd; k++) {
									bookpageview.host.textView.selectedChars.removeElementAt(bookpageview.host.textView.selectedChars.size() - 1);
								}
							} else if (bookpageview.host.textView.markDepth == 0)
								bookpageview.host.textView.selectedChars.removeAllElements();
						}
						bookpageview.previousPage();
						if (bookpageview.advanced)
							bookpageview.host.textView.pendingJump = true;
						bookpageview.host.textView.handleKey(-1);
					}
				} else {
					bookpageview.host.textView.handleKey(-1);
				}
			} else {
				bookpageview.host.textView.handleKey(-1);
			}
			break;

		case Canvas.KEY_POUND:
			if (host.textView.highlightRanges != null) {
				// '#' and '*' step through highlightRanges with wrap-around. With 3 offsets, '#' at
				// index 2 goes to 0 and '*' at index 0 goes to 2.
				selectIndex++;
				if (selectIndex == host.textView.highlightRanges.size())
					selectIndex = 0;
				goToOffset(Integer.parseInt(host.textView.highlightRanges.elementAt(selectIndex) + ""));
				host.repaint();
			}
			break;

		case Canvas.KEY_STAR:
			if (host.textView.highlightRanges != null) {
				selectIndex--;
				if (selectIndex == -1)
					selectIndex = host.textView.highlightRanges.size() - 1;
				goToOffset(Integer.parseInt(host.textView.highlightRanges.elementAt(selectIndex) + ""));
				host.repaint();
			}
			break;

		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM9:
			// The numeric corner keys go unchanged to textView's own navigation.
			host.textView.handleNavKey(keyCode);
			break;

		default:
			break;
		}
	}

	/**
	 * Puts the view in its starting state: menu state, mode 0, page 0, counter due, and new
	 * pageOffsets, marks and selection Vectors. In pointer mode it also switches pointerPanel and
	 * GameCanvas.inputMode to 1.
	 */
	private void resetState() {
		if (GameCanvas.pointerMode) {
			host.pointerPanel.clear();
			host.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
		ready = true;
		host.frameView.setActive(true);
		mode = 0;
		pageOffsets = new Vector();
		marks = new Vector();
		inMenu = true;
		selecting = false;
		empty = false;
		needsRedraw = true;
		pageIndex = 0;
		selection = new Vector();
	}

	/**
	 * Shows page page scrolled to line and leaves the view in menu state with mode 0. page must be
	 * below pageOffsets.size() - 1, because offset page + 1 is read and Vector.elementAt throws
	 * past the end. Unlike goToOffset, it does not reload highlights or annotations.
	 */
	public final void openPage(int page, int line, boolean firstRun) {
		this.firstRun = firstRun;
		mode = 0;
		pageIndex = page;
		int n = 0;
		pageStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
		pageEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
		pageData = null;
		pageData = new byte[pageEnd - pageStart];
		for (int k = pageStart; k < pageEnd; k++) {
			pageData[n] = bookData[k];
			n++;
		}

		if (MBook.FULLSCR == 0) {
			host.textView.setBounds(25, 45, GameCanvas.screenWidth - 15 - 15 - 12, height);
		} else {
			host.textView.setBounds(10, 0, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
		}
		host.textView.setText(pageData, pageStart);
		host.textView.scrollTo(line + 1); // line is a saved pageStart, from 0; scrollTo counts from 1
		inMenu = true;
		selecting = false;
		empty = false;
	}

	/**
	 * Reads the whole resource into bookData and splits it into pages with the same loop paginate
	 * uses. pageOffsets is cleared and restarted at "0" first, so calling it again replaces the
	 * old split.
	 */
	private void loadBook(String s) {
		short j = 0;
		pageOffsets.removeAllElements();
		pageOffsets.addElement("0");
		InputStream resourceStream = getClass().getResourceAsStream(s);
		try {
			bookData = null;
			// available() is taken as the whole resource length; readFully reads until the array is
			// full.
			bookData = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(bookData);
			resourceStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The resource's last byte is replaced by -1, so it never belongs to any page text.
		bookData[bookData.length - 1] = -1;
		// a page ends at the first line break after at least MBook.LOAD bytes
		for (int i = 0; i < bookData.length; i++) {
			// j counts bytes since the last split and is 1 just after one. With LOAD 3 and split
			// bytes at indices 1 and 5: at index 1 j is 1, so nothing happens; at index 5 j is 5,
			// so "6" is added and bookData[5] becomes -1.
			if (j >= MBook.LOAD && (bookData[i] == -10 || bookData[i] == -13)) {
				pageOffsets.addElement(i + 1 + "");
				bookData[i] = -1;
				j = 0;
			}
			j++;
		}

		pageOffsets.addElement(bookData.length + "");
	}

	/**
	 * Repeats loadBook's split on the bookData already in memory, for the byte-array constructor
	 * and after commitEdits. Bytes an earlier pass turned into -1 are no longer split bytes, which
	 * is why commitEdits rebuilds bookData from originalData first.
	 */
	private void paginate() {
		short j = 0;
		pageOffsets.removeAllElements();
		pageOffsets.addElement("0");
		for (int i = 0; i < bookData.length; i++) {
			if (j >= MBook.LOAD && (bookData[i] == -10 || bookData[i] == -13)) {
				pageOffsets.addElement(i + 1 + "");
				bookData[i] = -1;
				j = 0;
			}
			j++;
		}

		pageOffsets.addElement(bookData.length + "");
	}

	public final void nextPage() {
		// advanced is cleared first so that a call on the last page reports no change to the
		// callers that set pendingJump.
		advanced = false;
		// pageIndex + 2 < size means offset pageIndex + 2 exists to end the new page. Only
		// pageData and textView's text change here; highlights and annotations are not reloaded.
		if (pageIndex + 2 < pageOffsets.size()) {
			pageIndex++;
			int i = 0;
			pageStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
			pageEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
			pageData = null;
			pageData = new byte[pageEnd - pageStart];
			for (int j = pageStart; j < pageEnd; j++) {
				pageData[i] = bookData[j];
				i++;
			}

			host.textView.setText(pageData, pageStart);
			advanced = true;
		}
	}

	/**
	 * Mirror of nextPage with page 0 as the limit. advanced stays false when the view is already
	 * on page 0.
	 */
	private void previousPage() {
		advanced = false;
		if (pageIndex > 0) {
			pageIndex--;
			int i = 0;
			pageStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
			pageEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
			pageData = null;
			pageData = new byte[pageEnd - pageStart];
			for (int j = pageStart; j < pageEnd; j++) {
				pageData[i] = bookData[j];
				i++;
			}

			host.textView.setText(pageData, pageStart);
			advanced = true;
		}
	}

	/**
	 * Handles -7. In menu state an active view starts reading; an inactive one ignores the key.
	 * Otherwise mode decides: 0 opens BookMenu, 1 saves ranges as highlights, 2 deletes the
	 * highlight under the cursor, 4 and 5 open a text prompt, and 3, 12, 13 and 17 turn the
	 * selected text into bytes for another screen. Only mode 4 reaches the repaint after the
	 * switch.
	 */
	private void handleSelect() {
		if (inMenu) {
			if (active) {
				inMenu = false;
				host.textView.resetInput();
				host.textView.handleKey(-7);
				return;
			}
		} else {
			switch (mode) {
			case 0:
				// Mode 0 opens the BookMenu; paint applies its choice as the new mode.
				host.caretIcon.stop();
				host.caretIcon.setActive(true);
				host.frameView.reset();
				if (host.bookMenu == null) {
					host.bookMenu = new BookMenu(host);
				} else {
					host.bookMenu.open();
				}
				host.repaint();
				return;

			case 1:
				// pendingSync is set when the menu picks this mode and is cleared when -5 closes a
				// range, so select saves nothing before at least one range has closed.
				if (!selecting && !pendingSync) {
					if (host.textView.ranges.size() > 0) {
						StringBuffer builder = new StringBuffer();
						try {
							highlightStore = RecordStore.openRecordStore("highlightRS", true);
							// Nothing is written unless the store reports more free bytes than the
							// number of range pairs.
							if (highlightStore.getSizeAvailable() > host.textView.ranges.size() / 2) {
								// each record is "key:start:end"
								for (int k = 0; k < host.textView.ranges.size() / 2; k++) {
									builder.append(recordKey);
									builder.append(":");
									builder.append(Integer.parseInt(host.textView.ranges.elementAt(k << 1) + ""));
									builder.append(":");
									builder.append(
											Integer.parseInt(host.textView.ranges.elementAt((k << 1) + 1) + ""));
									highlightStore.addRecord(builder.toString().getBytes(), 0, builder.length());
									builder.delete(0, builder.length());
								}

								// After adding, every record for this book is read back in
								// comparator order, so setMarks gets old and new highlights
								// together as one flat start, end list.
								RecordEnumeration storedRecords = highlightStore
										.enumerateRecords(new RecordPrefixFilter(this, recordKey), new RecordOrderComparator(this), false);
								Vector highlights = new Vector();
								while (storedRecords.hasNextElement()) {
									String s = new String(storedRecords.nextRecord());
									int start = s.indexOf(":") + 1;
									String rest = s.substring(start);
									int sep = rest.indexOf(":");
									highlights.addElement(
											new StringBuffer().append(Integer.parseInt(rest.substring(0, sep))).append("").toString());
									highlights.addElement(new StringBuffer()
											.append(Integer.parseInt(rest.substring(sep + 1, rest.length()))).append("").toString());
								}
								host.textView.setMarks(highlights);
							}
							highlightStore.closeRecordStore();
						} catch (RecordStoreFullException e) {
							e.printStackTrace();
						} catch (RecordStoreNotFoundException e) {
							e.printStackTrace();
						} catch (RecordStoreException e) {
							e.printStackTrace();
						}
					}
					// Whether or not anything was stored, ranges are cleared, a popup shows
					// highlightTitle and savedText, and mode goes back to 0, leaving pendingSync
					// set.
					host.textView.ranges.removeAllElements();
					selecting = false;
					pendingSync = true;
					if (host.popupView == null) {
						host.popupView = new Popup(host, host.highlightTitle, host.savedText, 1000L);
					} else {
						host.popupView.setContent(host.highlightTitle, host.savedText, 1000L);
					}
					host.frameView.setDirty(true);
					host.repaint();
					host.popupView.start();
					host.textView.setSelecting(false);
					highlightStart = -1;
					host.textView.ranges.removeAllElements();
					mode = 0;
				}
				return;

			case 2:
				deleteHighlight();
				return;

			case 3:
				// Needs at least one closed range and none open. selection is first adjusted: "-1"
				// elements become "243". When SEND is 1, a "247" element is removed together with
				// everything up to and including the next "247".
				if (!selecting && host.textView.ranges.size() > 0) {
					host.caretIcon.stop();
					host.caretIcon.setActive(false);
					host.frameView.reset();
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) == -1) {
							selection.setElementAt("243", k);
						} else if (value == 247 && MBook.SEND == 1) {
							selection.removeElementAt(k);
							for (; Short.parseShort(selection.elementAt(k) + "") != 247; selection.removeElementAt(k));
							selection.removeElementAt(k);
						}
					}

					pageData = null;
					pageData = new byte[selection.size()];
					for (int k = 0; k < selection.size(); k++) {
						short value;
						// Elements above 127 are lowered by 256 to fit a signed byte, so 200
						// becomes -56; the rest are cast as they are.
						if ((value = Short.parseShort(selection.elementAt(k) + "")) > 127) {
							pageData[k] = (byte) (Short.parseShort(selection.elementAt(k) + "") - 256);
						} else {
							pageData[k] = (byte) Short.parseShort(selection.elementAt(k) + "");
						}
					}

					// The selection is dropped and textView released. The compose panel takes
					// over this page position through setPosition and gets the paused flag.
					selection = null;
					stopClock();
					host.composeController = new ComposeController(host, originX, originY, width, height);
					// The reading position goes to setRequest as recordKey, page index and
					// textView's pageStart, lineInPage and cursor. These are read before
					// textView.reset() is called below.
					host.composeController.setRequest(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
							host.textView.cursor);
					host.composeController.wasPaused = GameCanvas.paused;
					host.textView.reset();
					host.bookPage = null;
					host.composeController.loadMessage(pageData);
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setDirty(true);
					} else {
						host.frameView.setDirty(true);
					}
					host.repaint();
				}
				return;

			case 4:
				host.caretIcon.stop();
				host.caretIcon.setActive(true);
				host.frameView.reset();
				// A sign needs no selection. The prompt's submitted codes are copied into marks by
				// paint, whose mode 4 branch then calls saveSign.
				host.textInputPanel = new TextInputPanel(host, host.signPrompt, 3, true);
				break;

			case 5:
				// A note needs a completed range. Its text comes from textInputPanel and is stored
				// by saveNote from paint.
				if (!selecting && host.textView.ranges.size() > 0) {
					host.caretIcon.stop();
					host.caretIcon.setActive(true);
					host.frameView.reset();
					host.textInputPanel = new TextInputPanel(host, host.notePrompt, 3, true);
					// needsRedraw is set both before and after the repaint unless paused, so the
					// counter is drawn again once the prompt is up.
					if (!GameCanvas.paused) {
						needsRedraw = true;
					}

					host.repaint();
					if (!GameCanvas.paused) {
						needsRedraw = true;
					}
				}
				return;

			// Same conversion as mode 3, except that each "247" run is removed whatever SEND is.
			// The bytes go to a new ComposePanel through setPending and load.
			case 12:
				if (!selecting && host.textView.ranges.size() > 0) {
					host.caretIcon.stop();
					host.caretIcon.setActive(false);
					host.frameView.reset();
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) == -1) {
							selection.setElementAt("243", k);
						} else if (value == 247) {
							selection.removeElementAt(k);
							for (; Short.parseShort(selection.elementAt(k) + "") != 247; selection.removeElementAt(k));
							selection.removeElementAt(k);
						}
					}

					pageData = null;
					pageData = new byte[selection.size()];
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) > 127) {
							pageData[k] = (byte) (Short.parseShort(selection.elementAt(k) + "") - 256);
						} else {
							pageData[k] = (byte) Short.parseShort(selection.elementAt(k) + "");
						}
					}

					selection = null;
					stopClock();
					host.composePanel = new ComposePanel(host, originX, originY, width, height);
					host.composePanel.setPending(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
							host.textView.cursor);
					host.composePanel.wasPaused = GameCanvas.paused;
					host.textView.reset();
					host.bookPage = null;
					host.composePanel.load(pageData);
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setDirty(true);
					} else {
						host.frameView.setDirty(true);
					}
					host.repaint();
				}
				return;
			// Same conversion as mode 12. The bytes go to a new ContentView, and reloadOnApply
			// carries the paused flag.
			case 13:
				if (!selecting && host.textView.ranges.size() > 0) {
					host.caretIcon.stop();
					host.caretIcon.setActive(false);
					host.frameView.reset();
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) == -1) {
							selection.setElementAt("243", k);
						} else if (value == 247) {
							selection.removeElementAt(k);
							for (; Short.parseShort(selection.elementAt(k) + "") != 247; selection.removeElementAt(k));
							selection.removeElementAt(k);
						}
					}

					pageData = null;
					pageData = new byte[selection.size()];
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) > 127) {
							pageData[k] = (byte) (Short.parseShort(selection.elementAt(k) + "") - 256);
						} else {
							pageData[k] = (byte) Short.parseShort(selection.elementAt(k) + "");
						}
					}

					selection = null;
					stopClock();
					host.contentView = new ContentView(host, originX, originY, width, height);
					host.contentView.queueRequest(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
							host.textView.cursor);
					host.contentView.reloadOnApply = GameCanvas.paused;
					host.textView.reset();
					host.bookPage = null;
					host.contentView.loadContent(pageData);
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setDirty(true);
					} else {
						host.frameView.setDirty(true);
					}
					host.repaint();
				}
				return;
			// Same conversion as mode 12. The bytes go to a new CardSaveScreen, and pageRotated
			// carries the paused flag.
			case 17:
				if (!selecting && host.textView.ranges.size() > 0) {
					host.caretIcon.stop();
					host.caretIcon.setActive(false);
					host.frameView.reset();
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) == -1) {
							selection.setElementAt("243", k);
						} else if (value == 247) {
							selection.removeElementAt(k);
							for (; Short.parseShort(selection.elementAt(k) + "") != 247; selection.removeElementAt(k));
							selection.removeElementAt(k);
						}
					}

					pageData = null;
					pageData = new byte[selection.size()];
					for (int k = 0; k < selection.size(); k++) {
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) > 127) {
							pageData[k] = (byte) (Short.parseShort(selection.elementAt(k) + "") - 256);
						} else {
							pageData[k] = (byte) Short.parseShort(selection.elementAt(k) + "");
						}
					}

					selection = null;
					stopClock();
					host.cardSaveScreen = new CardSaveScreen(host, originX, originY, width, height);
					host.cardSaveScreen.setPosition(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
							host.textView.cursor);
					host.cardSaveScreen.pageRotated = GameCanvas.paused;
					host.textView.reset();
					host.bookPage = null;
					host.cardSaveScreen.setText(pageData);
					if (GameCanvas.pointerMode) {
						host.pointerPanel.setDirty(true);
					} else {
						host.frameView.setDirty(true);
					}
					host.repaint();
				}
				return;	
			default:
				return;
			}
			// Reached only by mode 4, the one case that breaks instead of returning.
			host.repaint();
		}
	}

	/**
	 * Gives textView every highlightRS record for this book in comparator order, as a flat list of
	 * start and end Strings. If the store throws, the list gathered so far, possibly empty, still
	 * goes to setMarks.
	 */
	private void loadHighlights() {
		Vector vector = new Vector();
		try {
			highlightStore = RecordStore.openRecordStore("highlightRS", true);
			RecordEnumeration storedRecords = highlightStore.enumerateRecords(new RecordPrefixFilter(this, recordKey),
					new RecordOrderComparator(this), false);
			if (storedRecords.numRecords() > 0) {
				while (storedRecords.hasNextElement()) {
					String s = new String(storedRecords.nextRecord());
					// The key runs up to the first ':'. The start lies between the first and
					// second ':', and the end is the rest, so ":10:25" after the key adds "10"
					// then "25".
					int start = s.indexOf(":") + 1;
					String rest = s.substring(start);
					int sep = rest.indexOf(":");
					vector.addElement(new StringBuffer().append(Integer.parseInt(rest.substring(0, sep))).append("").toString());
					vector.addElement(new StringBuffer().append(Integer.parseInt(rest.substring(sep + 1, rest.length())))
							.append("").toString());
				}
			}
			storedRecords.destroy();
			highlightStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		host.textView.setMarks(vector);
	}

	/**
	 * Deletes the highlight whose range holds the cursor, as found by markIndexAt, then hands
	 * textView the remaining list. If there is no highlight there it shows noHighlightText
	 * instead.
	 */
	private void deleteHighlight() {
		int index;
		if ((index = host.textView.markIndexAt(host.textView.cursor)) != -1) {
			Vector vector = new Vector();
			try {
				highlightStore = RecordStore.openRecordStore("highlightRS", true);
				RecordEnumeration storedRecords = highlightStore
						.enumerateRecords(new RecordPrefixFilter(this, recordKey), new RecordOrderComparator(this), false);
				// markIndexAt counts in the order setMarks received, which is this same
				// filter and comparator order. Skipping index records therefore lands on the
				// highlight under the cursor.
				for (; index >= 1; index--)
					storedRecords.nextRecord();

				// nextRecordId gives the ID of the record after the skipped ones, which is the one
				// to delete.
				highlightStore.deleteRecord(storedRecords.nextRecordId());
				storedRecords.rebuild();
				// MicroEmulator's rebuild keeps the enumeration index, so it is set back to the start.
				storedRecords.reset();
				if (storedRecords.numRecords() > 0) {
					while (storedRecords.hasNextElement()) {
						String s = new String(storedRecords.nextRecord());
						int start = s.indexOf(":") + 1;
						String rest = s.substring(start);
						int sep = rest.indexOf(":");
						vector.addElement(
								new StringBuffer().append(Integer.parseInt(rest.substring(0, sep))).append("").toString());
						vector.addElement(new StringBuffer()
								.append(Integer.parseInt(rest.substring(sep + 1, rest.length()))).append("").toString());
					}
				}
				storedRecords.destroy();
				highlightStore.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			host.textView.setMarks(vector);
		} else {
			host.caretIcon.stop();
			host.caretIcon.setActive(true);
			if (host.popupView == null) {
				host.popupView = new Popup(host, host.highlightTitle, host.noHighlightText, 1000L);
			} else {
				host.popupView.setContent(host.highlightTitle, host.noHighlightText, 1000L);
			}
			host.repaint();
			host.popupView.start();
		}
	}

	/**
	 * Adds one signRS record made of the key, pageIndex, textView's pageStart and each mark,
	 * joined by ':'. Page 2 with pageStart 40 and marks 12 and 7 gives ":2:40:12:7" after the key.
	 * Mode returns to 0 and marks are emptied even if the store throws.
	 */
	private void saveSign() {
		StringBuffer builder = new StringBuffer();
		try {
			signStore = RecordStore.openRecordStore("signRS", true);
			builder.append(recordKey);
			builder.append(":");
			builder.append(pageIndex);
			builder.append(":");
			builder.append(host.textView.pageStart);
			for (int j = 0; j < marks.size(); j++) {
				builder.append(":");
				builder.append(Integer.parseInt(marks.elementAt(j) + ""));
			}
			signStore.addRecord(builder.toString().getBytes(), 0, builder.length());
			signStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		mode = 0;
		marks.removeAllElements();
	}

	/**
	 * Stores a note only when selection has entries and the store reports free space. The record
	 * starts with the mark count, so the typed and selected parts can be told apart: marks 5 and 9
	 * with selection "65", "200", "-1" give "2:5:9:65:-56:-13". No key is written, and the reset
	 * below runs even when nothing is saved.
	 */
	private void saveNote() {
		if (selection.size() > 0) {
			StringBuffer builder = new StringBuffer();
			try {
				noteStore = RecordStore.openRecordStore("noteRS", true);
				if (noteStore.getSizeAvailable() > 0) {
					builder.append(marks.size());
					for (int j = 0; j < marks.size(); j++) {
						builder.append(":");
						builder.append(Integer.parseInt(marks.elementAt(j) + ""));
					}

					for (int k = 0; k < selection.size(); k++) {
						builder.append(":");
						short value;
						if ((value = Short.parseShort(selection.elementAt(k) + "")) != -1) {
							if (value > 127) {
								builder.append(value - 256);
							} else {
								builder.append(value);
							}
						} else {
							builder.append(-13);
						}
					}
					noteStore.addRecord(builder.toString().getBytes(), 0, builder.length());
					builder.delete(0, builder.length());
				}
				noteStore.closeRecordStore();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		mode = 0;
		host.textView.ranges.removeAllElements();
		host.textView.highlightColor = 0xffff22;
		selecting = false;
		highlightStart = -1;
		marks.removeAllElements();
	}

	/**
	 * Shows the page holding byte offset i of bookData, places textView at that offset and reloads
	 * highlights and annotations. '#' and '*' call it with highlight offsets.
	 */
	public final void goToOffset(int i) {
		mode = 0;
		pageIndex = 0;
		// stop on the page starting at the offset, otherwise on the page before the first start past it
		while (true) {
			// With offsets 0, 120, 250, 400: i = 250 matches exactly and stops on page 2. i = 130
			// walks on to page 2, fails 130 >= 250, and steps back to page 1.
			if (i >= Integer.parseInt(pageOffsets.elementAt(pageIndex) + "")) {
				if (i == Integer.parseInt(pageOffsets.elementAt(pageIndex) + "")) {
					break;
				}
				pageIndex++;
				if (pageIndex < pageOffsets.size()) {
					continue;
				}
			}
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
			break;
		}

		int k = 0;
		pageStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
		pageEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
		pageData = null;
		pageData = new byte[pageEnd - pageStart];
		for (int l = pageStart; l < pageEnd; l++) {
			pageData[k] = bookData[l];
			k++;
		}
		loadHighlights();
		loadAnnotations();
		// Only the windowed layout sets bounds here, and it uses the view's own origin and size
		// instead of the fixed margins used by the constructors and openPage.
		if (MBook.FULLSCR == 0) {
			host.textView.setBounds(originX, originY, width, height);
		}
		host.textView.setText(pageData, pageStart);
		// seekPage gets the offset within the page; for i = 130 on a page starting at 120 that is
		// 10.
		host.textView.seekPage(i - pageStart);
		host.textView.setSelecting(false);
		host.scrollPanel.reset();
		host.scrollPanel.scroll(host.textView.pageStart);
		selecting = false;
		empty = false;
	}

	/**
	 * Keeps one lastRS record holding the key, pageIndex and textView's pageStart. If the store
	 * holds any record, record ID 1 is overwritten; RMS gives a new store's first record ID 1.
	 * Otherwise the record is added.
	 */
	private void saveLastPosition() {
		StringBuffer builder = new StringBuffer();
		try {
			lastStore = RecordStore.openRecordStore("lastRS", true);
			RecordEnumeration storedRecords = lastStore.enumerateRecords(null, null, false);
			if (storedRecords.numRecords() > 0) {
				builder.append(recordKey);
				builder.append(":");
				builder.append(Integer.parseInt(pageIndex + ""));
				builder.append(":");
				builder.append(Integer.parseInt(host.textView.pageStart + ""));
				lastStore.setRecord(1, builder.toString().getBytes(), 0, builder.length());
				builder.delete(0, builder.length());
			} else {
				builder.append(recordKey);
				builder.append(":");
				builder.append(Integer.parseInt(pageIndex + ""));
				builder.append(":");
				builder.append(Integer.parseInt(host.textView.pageStart + ""));
				lastStore.addRecord(builder.toString().getBytes(), 0, builder.length());
				builder.delete(0, builder.length());
			}
			lastStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the last position, stops the slider views and the clock, drops the reading panels and
	 * returns to shelfView with the slide animation.
	 */
	public final void close() {
		host.frameView.setFullScreen(false);
		host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
		saveLastPosition();
		inMenu = true;
		host.caretIcon.setActive(false);
		host.textView.reset();
		host.caretIcon.stop();
		host.contentsView = null;
		host.signListScreen = null;
		host.searchScreen = null;
		if (host.itemListPanel != null) {
			host.itemListPanel.stopScroll();
			host.itemListPanel = null;
		}
		if (host.popupView != null) {
			host.popupView.stop();
			host.popupView = null;
		}
		host.textInputPanel = null;
		host.bookMenu = null;
		stopClock();
		host.offsetX = GameCanvas.screenWidth;
		host.shelfView.activate();
		// Both EFFECT branches pick the same flags: only MSHOW decides, giving false when it is 0
		// and true otherwise.
		if (MBook.EFFECT == 1) {
			if (MBook.MSHOW == 0) {
				new ScreenTransition(host, 2, new boolean[] { false, false });
			} else {
				new ScreenTransition(host, 2, new boolean[] { true, false });
			}
		} else if (MBook.MSHOW == 0) {
			new ScreenTransition(host, 2, new boolean[] { false, false });
		} else {
			new ScreenTransition(host, 2, new boolean[] { true, false });
		}
		host.bookPage = null;
	}

	/**
	 * Takes a 1-based page number, clamps it into range and opens it, then starts reading with the
	 * cursor at 0. With 3 pages (4 offsets), 0 or 1 opens page 0, 2 opens page 1 and 5 opens page
	 * 2.
	 */
	public final void goToPage(int i) {
		if (--i <= 0) {
			openPage(0, 0, false);
			if (!GameCanvas.paused) {
				needsRedraw = true;
			}

			inMenu = false;
			host.textView.cursor = 0;
		} else if (i >= pageOffsets.size() - 1) {
			openPage(pageOffsets.size() - 2, 0, false);
			if (!GameCanvas.paused) {
				needsRedraw = true;
			}

			inMenu = false;
			host.textView.cursor = 0;
		} else {
			openPage(i, 0, false);
			if (!GameCanvas.paused) {
				needsRedraw = true;
			}

			inMenu = false;
			host.textView.cursor = 0;
		}
	}

	/**
	 * Writes the edited page in textView.tokensBackup back into both bookData and originalData,
	 * then re-paginates. textBytes carries one element past the page text: it is left out when
	 * splicing a page but kept when the whole book is replaced. Callers change page right after
	 * this, which reloads pageStart and pageEnd from the new offsets.
	 */
	public final void commitEdits() {
		if (bookData.length > 1 && pageData != null) {
			// splice the edited page text back into the whole book
			byte[] temp = new byte[(bookData.length - pageData.length) + host.textView.tokensBackup.size() - 1];
			pageData = null;
			pageData = new byte[host.textView.tokensBackup.size() - 1];
			for (int k = 0; k < pageData.length; k++) {
				short value;
				// Values above 256 are lowered by 256. The byte cast wraps the rest, so 200 is
				// stored as -56.
				if ((value = Short.parseShort(host.textView.tokensBackup.elementAt(k) + "")) > 256) {
					pageData[k] = (byte) (value - 256);
				} else {
					pageData[k] = (byte) value;
				}
			}

			if (pageStart == 0) {
				for (int k = pageStart; k < pageData.length; k++) {
					temp[k] = pageData[k];
				}

			} else {
				// Bytes before the page come from originalData. paginate never writes -1 into it,
				// so the old split bytes survive for the new pagination.
				for (int k = 0; k < pageStart; k++) {
					temp[k] = originalData[k];
				}

				int n = 0;
				for (int k = pageStart; k < pageStart + pageData.length; k++) {
					temp[k] = pageData[n];
					n++;
				}

			}
			// The tail starts at pageEnd, the page's split byte, so in the example
			// originalData[249..999] fill temp[259..1009].
			int source = pageEnd;
			for (int k = pageStart + pageData.length; k < temp.length; k++) {
				temp[k] = originalData[source];
				source++;
			}

			bookData = null;
			bookData = new byte[temp.length];
			originalData = null;
			originalData = new byte[temp.length];
			for (int k = 0; k < temp.length; k++) {
				bookData[k] = temp[k];
				originalData[k] = temp[k];
			}

		} else {
			// With a one-byte book or no page loaded, which is the empty byte-array case, the
			// whole tokensBackup, last element included, becomes the book.
			bookData = null;
			bookData = new byte[host.textView.tokensBackup.size()];
			originalData = null;
			originalData = new byte[host.textView.tokensBackup.size()];
			for (int i = 0; i < host.textView.tokensBackup.size(); i++) {
				short value;
				if ((value = Short.parseShort(host.textView.tokensBackup.elementAt(i) + "")) > 256) {
					bookData[i] = (byte) (value - 256);
					originalData[i] = (byte) (value - 256);
				} else {
					bookData[i] = (byte) value;
					originalData[i] = (byte) value;
				}
			}

		}
		// Clearing needsRepaint tells handleKey the edits are committed, so the next page turn
		// does not splice them in again.
		host.textView.needsRepaint = false;
		paginate();
	}

	/**
	 * Draws one digit as up to seven red lines in a cell 6 pixels wide and 11 high from (i, j).
	 * Segment 0 is the top, 1 upper right, 2 lower right, 3 bottom, 4 lower left, 5 upper left and
	 * 6 middle. The pattern for 1 lights only 1 and 2, giving two lines at x = i + 5.
	 */
	private static void drawDigit(Graphics g, boolean[] segments, int i, int j) {
		g.setColor(0xff0000);
		if (segments[0]) {
			g.drawLine(i + 1, j, i + 4, j);
		}
		if (segments[1]) {
			g.drawLine(i + 5, j + 1, i + 5, j + 4);
		}
		if (segments[2]) {
			g.drawLine(i + 5, j + 6, i + 5, j + 9);
		}
		if (segments[3]) {
			g.drawLine(i + 1, j + 10, i + 4, j + 10);
		}
		if (segments[4]) {
			g.drawLine(i, j + 6, i, j + 9);
		}
		if (segments[5]) {
			g.drawLine(i, j + 1, i, j + 4);
		}
		if (segments[6]) {
			g.drawLine(i + 1, j + 5, i + 4, j + 5);
		}
	}

	/**
	 * Cancels the per-second timer and drops both references. A cancelled Timer takes no new
	 * tasks, so paintClock would only start a fresh one.
	 */
	private void stopClock() {
		if (clockTimer != null) {
			clockTimer.cancel();
			clockTask = null;
			clockTimer = null;
		}
	}

	/**
	 * When SHOWTIME is 1 and the view is active, draws an hh:mm:ss readout in a white box 53 by 16
	 * near the top centre from clockTask's six digit fields. Digits start at x, x + 7, x + 16, x +
	 * 23, x + 33 and x + 40, with two-dot separators at x + 14 and x + 31. The first such paint
	 * starts a Timer running clockTask at once and then every 1000 ms.
	 */
	public final void paintClock(Graphics g) {
		if (MBook.SHOWTIME == 1) {
			if (active) {
				g.setColor(0xffffff);
				g.fillRoundRect(GameCanvas.screenWidth / 2 - 24, GlyphSet.altGlyphHeight - 3, 53, 16, 5, 5);
				g.setColor(0xff0000);
				g.drawRoundRect(GameCanvas.screenWidth / 2 - 24, GlyphSet.altGlyphHeight - 3, 53, 16, 5, 5);
				int x = GameCanvas.screenWidth / 2 - 20;
				int y = GlyphSet.altGlyphHeight;
				drawDigit(g, digitSegments[clockTask.hourTens], x, y);
				drawDigit(g, digitSegments[clockTask.hourOnes], x + 7, y);
				g.drawLine(x + 13 + 1, y + 4, x + 13 + 1, y + 4);
				g.drawLine(x + 13 + 1, y + 7, x + 13 + 1, y + 7);
				drawDigit(g, digitSegments[clockTask.minTens], x + 16, y);
				drawDigit(g, digitSegments[clockTask.minOnes], x + 16 + 7, y);
				g.drawLine(x + 16 + 14 + 1, y + 4, x + 16 + 14 + 1, y + 4);
				g.drawLine(x + 16 + 14 + 1, y + 7, x + 16 + 14 + 1, y + 7);
				drawDigit(g, digitSegments[clockTask.secTens], x + 32 + 1, y);
				drawDigit(g, digitSegments[clockTask.secOnes], x + 39 + 1, y);
				if (clockTimer == null) {
					clockTimer = new Timer();
					clockTimer.schedule(clockTask, 0L, 1000L);
				}
			}
		}
	}

	/**
	 * Opens AnnotationEditor at the caret unless the token under the cursor is 247 or 246, or
	 * textView already has a link there. Either refusal shows a popup and keeps reading. Unlike
	 * openAnnotation, this path leaves host.bookPage set.
	 */
	public final void addAnnotation() {
		if (Integer.parseInt(host.textView.tokens.elementAt(host.textView.cursor) + "") == 247
				|| Integer.parseInt(host.textView.tokens.elementAt(host.textView.cursor) + "") == 246) {
			host.caretIcon.setActive(true);
			host.caretIcon.start();
			GameCanvas.currentMode = 3;
			host.repaint();
			if (host.popupView == null) {
				host.popupView = new Popup(host, host.annotationNotAllowedText, null, 1000L);
				host.popupView.start();
			} else {
				host.popupView.setContent(host.annotationNotAllowedText, null, 1000L);
				host.popupView.start();
			}

		} else if (host.textView.linkIndexAt(host.textView.cursor) != -1) {
			host.caretIcon.setActive(true);
			host.caretIcon.start();
			GameCanvas.currentMode = 3;
			host.repaint();
			if (host.popupView == null) {
				host.popupView = new Popup(host, host.annotationExistsText, null, 1000L);
				host.popupView.start();
			} else {
				host.popupView.setContent(host.annotationExistsText, null, 1000L);
				host.popupView.start();
			}
		} else {
			host.caretIcon.stop();
			host.caretIcon.setActive(false);
			host.frameView.reset();
			stopClock();
			host.annotationEditor = new AnnotationEditor(host, originX, originY, width, height, host.textView
					.getCaret());
			host.annotationEditor.setPosition(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
					host.textView.cursor);
			host.annotationEditor.pageRotated = GameCanvas.paused;
			host.textView.reset();
			if (GameCanvas.pointerMode) {
				host.pointerPanel.setDirty(true);
			} else {
				host.frameView.setDirty(true);
			}
			host.annotationEditor.show();
			host.repaint();
		}
	}

	/**
	 * Rebuilds annotationData and the offset list for setHighlights from this book's annotateRS
	 * records. Each byte field is read up to the next ':', so every byte, the last included, must
	 * be followed by one: "K:57:2:12:-3:" gives offset 57 and bytes 12 and -3. With no records,
	 * annotationData keeps its old contents.
	 */
	private void loadAnnotations() {
		Vector vector = new Vector();
		try {
			annotateStore = RecordStore.openRecordStore("annotateRS", true);
			RecordEnumeration storedRecords = annotateStore.enumerateRecords(new RecordPrefixFilter(this, recordKey),
					new RecordOrderComparator(this), false);
			if (storedRecords.numRecords() > 0) {
				int j = 0;
				annotationData = new byte[storedRecords.numRecords()][];
				// each record is "key:offset:length:byte:byte:..."
				while (storedRecords.hasNextElement()) {
					String s = new String(storedRecords.nextRecord());
					int start = s.indexOf(":") + 1;
					String rest = s.substring(start);
					int sep = rest.indexOf(":");
					vector.addElement(
							new StringBuffer().append(Integer.parseInt(rest.substring(0, sep))).append("").toString());
					String lengthAndBytes = rest.substring(sep + 1);
					int lengthSep = lengthAndBytes.indexOf(":");
					annotationData[j] = new byte[Integer.parseInt(lengthAndBytes.substring(0, lengthSep))];
					String bytes = lengthAndBytes.substring(lengthSep + 1);
					for (int k = 0; k < annotationData[j].length; k++) {
						int byteSep = bytes.indexOf(":");
						annotationData[j][k] = Byte
								.parseByte(new StringBuffer().append(bytes.substring(0, byteSep)).append("").toString());
						bytes = bytes.substring(byteSep + 1);
					}
					j++;
				}
			}
			storedRecords.destroy();
			annotateStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		host.textView.setHighlights(vector);
	}

	/**
	 * linkIndexAt gives an index into annotationData, which is in the same order as the list
	 * passed to setHighlights.
	 */
	public final void openAnnotation() {
		int i;
		if ((i = host.textView.linkIndexAt(host.textView.cursor)) != -1) {
			host.caretIcon.stop();
			host.caretIcon.setActive(false);
			host.frameView.reset();
			stopClock();
			host.annotationViewer = new AnnotationViewer(host, originX, originY, width, height);
			host.annotationViewer.setPosition(recordKey, pageIndex, host.textView.pageStart, host.textView.lineInPage,
					host.textView.cursor);
			// pageRotated carries the paused flag, as in addAnnotation and the selection
			// hand-offs.
			host.annotationViewer.pageRotated = GameCanvas.paused;
			host.textView.reset();
			if (GameCanvas.pointerMode) {
				host.pointerPanel.setDirty(true);
			} else {
				host.frameView.setDirty(true);
			}
			host.bookPage = null;
			host.annotationViewer.setText(annotationData[i]);
			host.repaint();
		} else {
			host.caretIcon.setActive(true);
			host.caretIcon.start();
			host.repaint();
			if (host.popupView == null) {
				host.popupView = new Popup(host, host.noAnnotationText, null, 1000L);
				host.popupView.start();
			} else {
				host.popupView.setContent(host.noAnnotationText, null, 1000L);
				host.popupView.start();
			}
		}
	}

	/**
	 * Finds the annotation at the cursor with linkAt and deletes the record at that position in
	 * enumeration order while reloading the others. With 3 records and linkAt 1, record 1 is
	 * deleted and records 0 and 2 become annotationData[0] and [1]. The array is sized one below
	 * the record count before the delete.
	 */
	public final void deleteAnnotation() {
		int i;
		if ((i = host.textView.linkAt(host.textView.cursor)) != -1) {
			Vector vector = new Vector();
			try {
				annotateStore = RecordStore.openRecordStore("annotateRS", true);
				RecordEnumeration storedRecords = annotateStore.enumerateRecords(
						new RecordPrefixFilter(this, recordKey), new RecordOrderComparator(this), false);
				if (storedRecords.numRecords() > 0) {
					int j = 0;
					int l = 0;
					annotationData = new byte[storedRecords.numRecords() - 1][];
					while (storedRecords.hasNextElement()) {
						if (i == j) {
							// nextRecordId also moves the enumeration past the deleted record, so
							// j keeps counting in step with the records.
							annotateStore.deleteRecord(storedRecords.nextRecordId());
						} else {
							String s = new String(storedRecords.nextRecord());
							int start = s.indexOf(":") + 1;
							String rest = s.substring(start);
							int sep = rest.indexOf(":");
							vector.addElement(new StringBuffer().append(Integer.parseInt(rest.substring(0, sep)))
									.append("").toString());
							String lengthAndBytes = rest.substring(sep + 1);
							int lengthSep = lengthAndBytes.indexOf(":");
							annotationData[l] = new byte[Integer.parseInt(lengthAndBytes.substring(0, lengthSep))];
							String bytes = lengthAndBytes.substring(lengthSep + 1);
							for (int k = 0; k < annotationData[l].length; k++) {
								int byteSep = bytes.indexOf(":");
								annotationData[l][k] = Byte.parseByte(
										new StringBuffer().append(bytes.substring(0, byteSep)).append("").toString());
								bytes = bytes.substring(byteSep + 1);
							}
							l++;
						}
						j++;
					}
				}
				storedRecords.destroy();
				annotateStore.closeRecordStore();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			host.textView.setHighlights(vector);
			host.repaint();
		} else {
			host.caretIcon.setActive(true);
			host.caretIcon.start();
			host.repaint();
			if (host.popupView == null) {
				host.popupView = new Popup(host, host.noAnnotationText, null, 1000L);
				host.popupView.start();
			} else {
				host.popupView.setContent(host.noAnnotationText, null, 1000L);
				host.popupView.start();
			}
		}
	}

	/**
	 * Returns the originalData array itself. commitEdits replaces that array, so a reference taken
	 * earlier keeps the old text.
	 */
	public final byte[] getData() {
		return originalData;
	}

	/**
	 * Lets the clock task repaint the canvas.
	 */
	static GameCanvas getHost(BookPageView view) {
		return view.host;
	}

}
