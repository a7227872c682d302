/*
 * Lays out byte-coded text as lines whose glyphs run right to left, either upright or turned a
 * quarter turn (GameCanvas.paused), and moves a caret and a selection through it. setText turns
 * bytes into decimal-string tokens ending in "-1". rebuildPages wraps them into pageOffsets, a
 * table of (start token, width) pairs, and loads inline images. paintVertical or paintHorizontal
 * then walks the tokens from the first visible line, drawing glyphs, justification padding and
 * mark, selection and highlight fills, and placing the host's caret icon. handleKey and
 * handleNavKey change pageStart, lineInPage and cursor and keep the host's scroll bar in step,
 * while cursorCoordinate, recorded during painting, lets line moves keep the caret's column. The
 * clip and font must be set (setBounds, setFontSize) before setText, and setText must run before
 * painting; auto-scroll runs on java.util.Timer tasks.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Many fields (tokenIndex, currentToken, lineX, lineY, inSpaceRun, spaceCount, extraSpace,
 * extraRemainder, imageLines) are scratch state shared by measureLine, the paint methods and the
 * step methods, so one call's values are overwritten by the next and the calls must not overlap.
 */
public final class PagedTextView {
	// Core state
	private GameCanvas host;
	/**
	 * Read and written only through isFlagSet and setFlag; the constructor and reset clear it.
	 */
	private boolean dirty;

	// Text data
	private byte[] rawData;
	/**
	 * Copy of tokens taken at the start of each rebuildPages, before wrapping writes "246" codes
	 * into tokens. paint's edit path rebuilds tokens from it, and '#' deletes from both lists at
	 * the same index so they stay aligned.
	 */
	public Vector tokensBackup;
	/**
	 * One decimal string per token, values 0 to 255 from the data plus a final "-1" end marker.
	 * Every reader parses with Short.parseShort or Integer.parseInt, so anything added must be a
	 * decimal string. A 243 token closes a word, 246 ends a line and a pair of 247 tokens encloses
	 * an image name.
	 */
	public Vector tokens;
	/**
	 * Line table as flat pairs: element 2k is the token index where line k starts and 2k+1 its
	 * width in pixels, so size()/2 is the line count. Indexes are written as `line << 1`, and
	 * since << binds looser than + and -, `pageStart + lineInPage << 1` means (pageStart +
	 * lineInPage) * 2. Each line covered by an image holds the index of the image's opening 247
	 * and width 0.
	 */
	private Vector pageOffsets;
	/**
	 * Images loaded by rebuildPages and addressed by Item.index; the list is created by setText,
	 * so it is null before the first setText.
	 */
	private Vector pageImages;
	/**
	 * Item records (text, index) for loaded images, searched by text when the same name comes up
	 * again.
	 */
	private Vector imageEntries;
	/**
	 * Scratch list for the word being rebuilt in paint's edit path.
	 */
	private Vector lineTokens;

	// Highlight data
	private Vector markerOffsets;
	/**
	 * Absolute offsets of link positions; linkAt returns an entry's position in this list.
	 */
	private Vector linkOffsets;
	/**
	 * Flat [start, end) pairs of absolute offsets added by addRangeBound; isBoldAt reads them two
	 * at a time.
	 */
	public Vector ranges;
	/**
	 * Start offsets of highlighted spans, each highlightWidth long in isHighlighted; null skips
	 * the check while painting.
	 */
	public Vector highlightRanges;
	/**
	 * Token codes from markStart up to the cursor, appended as the cursor moves forward and
	 * removed from the end as it moves back.
	 */
	public Vector selectedChars;

	// Layout - short fields
	private short currentToken;
	/**
	 * Pen position: lineX moves along an upright line and lineY along a rotated one, both
	 * decreasing as single glyphs are laid from the line's start edge.
	 */
	private short lineX;
	private short lineY;
	/**
	 * Caret's pixel position along its line (x upright, y rotated), written while painting when
	 * needsCursorUpdate is set; stepBack and stepForward walk the new line until the pen reaches
	 * it, so the caret keeps its column.
	 */
	private short cursorCoordinate;
	/**
	 * Painting draws linesPerPage + stepSize lines, so one line past the screen is drawn and can
	 * show when offsetY shifts the lines; startAutoScroll adds it to its end test as well.
	 */
	private short stepSize = 1;
	private short tokenKind;

	// Layout - int fields
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	/**
	 * Index of the first drawn line in pageOffsets (a line, not a page).
	 */
	public int pageStart;
	/**
	 * Pixel size of one line across the text, set by setFontSize; image sizes are divided by it to
	 * count the lines an image covers.
	 */
	public int lineHeight;
	/**
	 * Length a line may fill when rebuildPages wraps: the clip width upright, the clip height less
	 * 10 when rotated by setBounds or toggleOrientation, the full clip height in
	 * setBoundsAndRebuild.
	 */
	private int pageWidth;
	public int linesPerPage;
	/**
	 * Caret's line relative to pageStart, so the caret's absolute line is pageStart + lineInPage.
	 */
	public int lineInPage;
	private int imageLines = 0;
	private int spaceWidth;
	/**
	 * Width of token 243 in the current font, added by rebuildPages after each word that fits and
	 * taken back when a run ends on a 243.
	 */
	private int hyphenWidth;
	/**
	 * Line count, pageOffsets.size() / 2, set at the end of rebuildPages; paint compares it with
	 * previousPageCount after an edit.
	 */
	public int pageCount;
	private int imageStart;
	/**
	 * Justification state set by measureLine and used while one line is laid out: spaceCount is
	 * the words still to pad, extraSpace the padding steps per word and extraRemainder extra steps
	 * spent once, at the first padded word.
	 */
	private int spaceCount;
	private int extraSpace;
	private int extraRemainder;
	/**
	 * Token being walked; painting reads it from pageOffsets only for the first line and carries
	 * it on from line to line.
	 */
	private int tokenIndex;
	private int imageIndex;
	/**
	 * Absolute offset of token 0, from setText; the mark, range, link and highlight lists hold
	 * absolute offsets and are compared with local indexes after adding or subtracting it.
	 */
	private int offsetBase;
	/**
	 * Counts isHarakat tokens drawn; isHighlighted stretches highlight spans by it and resets it
	 * on a miss.
	 */
	private int skipCount;
	private int lastToken;
	public int highlightWidth;
	public int selectedEnd;
	/**
	 * savedMarkStart and markDepth keep the outer selection start while a caret move wraps past an
	 * end of the document: a wrap to the start pushes a level and restarts markStart at 0, a wrap
	 * to the end pops one, and reaching depth 0 restores the saved start.
	 */
	private int savedMarkStart;
	public int markStart;
	public int markDepth;

	// Layout - state booleans
	private boolean inImage;
	private boolean useAltFont;
	private boolean inSpaceRun;
	/**
	 * Cleared when a line move steps over an image onto the text line past it, set when the image
	 * block leaves the screen so the cursor rests on the image; each text-line walk sets it back
	 * to true.
	 */
	private boolean wrapLine = true;
	/**
	 * Set by the one-token moves so the next paint records the caret's new pixel position in
	 * cursorCoordinate.
	 */
	private boolean needsCursorUpdate;
	/**
	 * Set by '#' and read by paint, which applies the pending edit and reflows before drawing.
	 */
	public boolean pendingRedraw;
	/**
	 * Set when a one-token move meets a 247; the next -3 or -4 then moves whole lines through
	 * stepForward or stepBack, which clear it and start the column at the line's start edge going
	 * forward and its far edge going back.
	 */
	private boolean inSection;

	// Cursor / marking
	public int cursor;
	public int previousPageCount;
	public boolean markingMode;
	private boolean cursorActive; // indicates if cursor is active in text
	/**
	 * Edge flags kept by the move methods: atFirstPage and atLastPage tell whether the caret's
	 * line (with no caret, the visible range) reaches the first or last line, atTop and atBottom
	 * whether the cursor is on token 0 or on the end marker.
	 */
	public boolean atFirstPage;
	public boolean atLastPage;
	public boolean atTop;
	public boolean atBottom;
	/**
	 * While set, the next caret move wraps to the other end of the document; each move method that
	 * reads it clears it.
	 */
	public boolean pendingJump;

	// Style
	public int highlightColor;

	// Auto-scroll
	private int autoScrollDelay = 2000; // delay in ms; -1 disables auto-scroll
	/**
	 * Pixel shift applied to every drawn line; stopLineScroll puts it back to 0.
	 */
	public int offsetY = 0;
	public boolean scrollPaused;
	public boolean needsRepaint;

	// Item reference (transient)
	private Item imageRef;

	// Links / selection / line scroll
	public boolean hasSelection;
	private String imageKey;
	/**
	 * Set through setLineScroll and dropped by stopLineScroll.
	 */
	private LineScrollThread lineScroll;

	// Timers / scroll task
	private AutoScrollTask scrollTask;
	/**
	 * Each timer is non-null only while its task is pending, so the null checks in startAutoScroll
	 * and advancePage keep one of each.
	 */
	private Timer scrollTimer;
	private Timer delayTimer;
	private NextPageTask delayTask;

	/**
	 * Creates the lists but leaves tokens, tokensBackup and pageImages null until setText;
	 * MBook.FULLSCR picks the scroll panel's bounds and MBook.SSPEED the auto-scroll delay.
	 */
	public PagedTextView(GameCanvas host) {
		this.host = host;
		this.dirty = false;
		this.inSpaceRun = false;
		this.spaceCount = 0;
		this.pageStart = 0;
		this.useAltFont = false;
		this.pageOffsets = new Vector();
		this.cursorActive = false;
		this.markerOffsets = new Vector();
		this.highlightColor = 16776994;
		this.markingMode = false;
		this.ranges = new Vector();
		this.linkOffsets = new Vector();
		this.pendingJump = false;
		this.highlightRanges = null;
		// The same FULLSCR choice of bounds is repeated in setBounds, setBoundsAndRebuild and
		// toggleOrientation.
		if (MBook.FULLSCR == 0) {
			this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
		} else {
			this.host.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight - 45 - 2);
		}

		this.pendingRedraw = false;
		this.lineTokens = new Vector();
		this.imageEntries = new Vector();
		this.hasSelection = false;
		this.scrollPaused = false;
		this.selectedChars = new Vector();

		// SSPEED 0, 1 and 2 give 3000, 2000 and 1000 ms and 3 gives -1; any other value keeps the
		// 2000 from the field initializer.
		switch (MBook.SSPEED) {
			case 0:
				this.autoScrollDelay = 3000;
				return;
			case 1:
				this.autoScrollDelay = 2000;
				return;
			case 2:
				this.autoScrollDelay = 1000;
				return;
			case 3:
				this.autoScrollDelay = -1;
				break;
			default:
				break;
		}
	}

	/**
	 * Applies a pending edit first: either a character waiting in inputBuffer or a deletion already
	 * made by handleKey. It then reflows, keeps the edited line in view, draws the visible lines
	 * inside the clip, and lets bookPage draw on top with the clip reset.
	 */
	public final void paint(Graphics g) {
		int wordStart;
		int wordEnd;
		int wordWidth;
		// Edit path: the word around the cursor, bounded by 243, 246 or 247 tokens, is rebuilt
		// with the pending character, put back into an unwrapped copy of the text, and the whole
		// text is rewrapped.
		if (this.pendingRedraw) {
			// With only the end marker left there is no word to rebuild; the else branch makes the
			// pending character the whole text.
			if (this.tokens.size() > 1) {
				// Drops the end marker so the scans and the reinsertion work on text tokens; it is
				// appended again after the word goes back.
				this.tokens.removeElementAt(this.tokens.size() - 1);
				this.lineTokens.removeAllElements();
				wordStart = this.cursor - 1;

				if (this.host.inputBuffer.size() > 0) {
					this.tokenKind = this.host.inputBuffer.charAt(0);
					if (GameCanvas.isDigitCode(this.tokenKind)) {
						this.tokenKind = 3;
					} else if (GameCanvas.isLetterCode(this.tokenKind)) {
						this.tokenKind = 2;
					} else {
						this.tokenKind = 0;
					}
				}

				// Find word boundary before cursor
				for (; wordStart >= 0
						&& Short.parseShort("" + this.tokens.elementAt(wordStart)) != 243
						&& Short.parseShort("" + this.tokens.elementAt(wordStart)) != 247
						&& Short.parseShort("" + this.tokens.elementAt(wordStart)) != 246; wordStart--) {
					;
				}

				// The backward scan stops on the 243, 246 or 247 before the word, or at -1 when
				// the word starts the text, so one past it is the word's first token.
				wordStart++;
				// wordEnd is the first 243, 246 or 247 at or after the cursor, or the list size.
				for (wordEnd = this.cursor; wordEnd < this.tokens.size()
						&& Short.parseShort("" + this.tokens.elementAt(wordEnd)) != 243
						&& Short.parseShort("" + this.tokens.elementAt(wordEnd)) != 247
						&& Short.parseShort("" + this.tokens.elementAt(wordEnd)) != 246; wordEnd++) {
					;
				}

				for (int i = wordStart; i < this.cursor; i++) {
					this.lineTokens.addElement(this.tokens.elementAt(i));
				}

				// lineTokens holds the word's tokens before the cursor; insertPos is where the
				// pending character goes, followed by the rest of the word.
				int insertPos = this.lineTokens.size();
				if (this.host.inputBuffer.size() > 0) {
					this.lineTokens.addElement("" + this.host.inputBuffer.charAt(0));
					for (int i = this.cursor; i < wordEnd; i++) {
						this.lineTokens.addElement(this.tokens.elementAt(i));
					}
					this.cursor++;
				} else {
					for (int i = this.cursor; i < wordEnd; i++) {
						this.lineTokens.addElement(this.tokens.elementAt(i));
					}
				}

				// Width of the rebuilt word; a 246 inside resets the sum, so only the part after
				// its last break counts.
				wordWidth = 0;
				int n;
				for (n = 0; n < this.lineTokens.size(); n++) {
					if (Short.parseShort("" + this.lineTokens.elementAt(n)) != 246) {
						wordWidth += MBook.fonts.charWidth(Short.parseShort("" + this.lineTokens.elementAt(n)));
					} else {
						wordWidth = 0;
					}
				}

				// A word wider than the clip gets a 243 before the new character, and cursor and
				// lineInPage move on one, so rewrapping splits the word there.
				if (wordWidth > this.clipWidth) {
					this.lineTokens.insertElementAt("243", insertPos);
					this.cursor++;
					this.lineInPage++;
				}

				// Starts again from the copy taken by the last rebuildPages, so earlier wrap
				// breaks do not survive the reflow; that copy still ends in -1, which is removed
				// before the word goes back.
				this.tokens.removeAllElements();
				for (n = 0; n < this.tokensBackup.size(); n++) {
					this.tokens.addElement(this.tokensBackup.elementAt(n));
				}

				this.tokens.removeElementAt(this.tokens.size() - 1);
				// Removing at wordStart wordEnd - wordStart times deletes the old word, because
				// each removal shifts the rest left.
				for (n = wordStart; n < wordEnd; n++) {
					this.tokens.removeElementAt(wordStart);
				}

				// The word is passed through inputBuffer.encode and read back out before it is put
				// back at wordStart.
				this.host.inputBuffer.clear();
				for (n = 0; n < this.lineTokens.size(); n++) {
					this.host.inputBuffer.add(this.host.inputBuffer.encode(Integer.parseInt("" + this.lineTokens.elementAt(n))));
				}

				// The decoded characters go back in order from wordStart, and the end marker is
				// appended after them.
				int insertAt = wordStart;
				for (n = 0; n < this.host.inputBuffer.size(); n++) {
					this.tokens.insertElementAt("" + this.host.inputBuffer.charAt(n), insertAt);
					insertAt++;
				}

				this.tokens.addElement("-1");
			} else if (this.host.inputBuffer.size() > 0) {
				this.tokens.removeAllElements();
				this.tokens.addElement("" + this.host.inputBuffer.charAt(0));
				this.tokens.addElement("-1");
				this.cursor = 1;
			}

			this.host.inputBuffer.clear();
			this.rebuildPages();
			this.pendingRedraw = false;
			// A changed line count moves the caret's line: with the cursor past the start of the
			// last line the view goes to the last screen, fewer lines move the caret up one and
			// more lines down one, scrolling when it leaves the screen. E.g. 20 lines and 8 per
			// screen give pageStart 12 and lineInPage 7.
			if (this.previousPageCount != this.pageCount) {
				// A line table of fewer than two entries holds no line.
				if (this.pageOffsets.size() < 2) {
					this.pageStart = 0;
					this.lineInPage = 0;
				} else if (this.cursor >= Integer.parseInt("" + this.pageOffsets.elementAt(this.pageCount - 1 << 1))) {
					if (this.pageCount >= this.linesPerPage) {
						this.pageStart = this.pageCount - this.linesPerPage;
						this.lineInPage = this.linesPerPage - 1;
					} else {
						this.pageStart = 0;
						this.lineInPage = this.pageCount - 1;
					}
				} else if (this.previousPageCount > this.pageCount) {
					--this.lineInPage;
					if (this.lineInPage < 0) {
						this.lineInPage = 0;
						if (this.pageStart > 0) {
							--this.pageStart;
						}
					}
				} else {
					++this.lineInPage;
					if (this.lineInPage >= this.linesPerPage) {
						this.lineInPage = this.linesPerPage - 1;
						++this.pageStart;
					}
				}
			}

			// The scroll panel gets the whole first-line index, not a step.
			this.host.scrollPanel.scroll(this.pageStart);
		}

		// Drawing is confined to the text area; the clip is widened again before bookPage draws on
		// top.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		// GameCanvas.paused selects the rotated layout. The same flag decides image rotation and
		// pageWidth in rebuildPages, so layout and drawing must use the same value.
		if (GameCanvas.paused) {
			this.paintHorizontal(g);
		} else {
			this.paintVertical(g);
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (this.host.bookPage != null) {
			this.host.bookPage.paint(g);
		}

	}

	/**
	 * Negative codes are device keys; 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'. Most
	 * actions apply only while inputBuffer.isActive(); otherwise the key has no effect here.
	 */
	public final void handleKey(int key) {
		switch (key) {
			// -7 shows the caret at the top visible line; with a caret already shown it does
			// nothing.
			case -7:
				if (this.host.inputBuffer.isActive()) {
					if (!this.cursorActive) {
						this.startMarking();
					}

					return;
				}
				break;
			// -6 hides the caret when one is shown; without a caret it clears the whole view
			// through reset.
			case -6:
				if (this.host.inputBuffer.isActive()) {
					if (this.cursorActive) {
						this.stopMarking();
						break;
					}

					this.reset();
					return;
				}
				break;
			// The select key is passed on to inputBuffer only while inputBuffer is inactive.
			case -5:
				if (!this.host.inputBuffer.isActive()) {
					this.host.inputBuffer.handleKey(key);
					return;
				}
				break;
			// -4 moves the caret one token back.
			case -4:
				if (this.host.inputBuffer.isActive()) {
					this.jumpBack();
					return;
				}
				break;
			// -3 moves the caret one token forward: over a 246 it moves down a line, scrolling
			// when on the last visible row and more lines exist; on a 247 it hands over to line
			// steps through inSection; on the end marker it stays.
			case -3:
				if (this.host.inputBuffer.isActive()) {
					if (this.cursorActive) {
						this.host.caretIcon.stop();
						this.host.caretIcon.setActive(true);
						// Wrap from the end to the start of the document; in marking mode the
						// outer selection start is saved at depth 0 and a new selection begins at
						// token 0.
						if (this.pendingJump) {
							this.pageStart = 0;
							this.lineInPage = 0;
							this.cursor = 0;
							this.cursorCoordinate = (short) this.clipWidth;
							this.atTop = true;
							this.atBottom = false;
							this.atFirstPage = true;
							this.atLastPage = false;
							this.pendingJump = false;
							if (this.markingMode) {
								if (this.markDepth == 0) {
									this.savedMarkStart = this.markStart;
								}

								++this.markDepth;
								this.markStart = 0;
								this.selectedEnd = 0;
							}
						} else if (this.inSection) {
							this.stepForward();
						} else {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor));
							if (this.currentToken != -1) {
								if (this.currentToken == 247) {
									this.inSection = true;
									this.stepForward();
								} else if (this.currentToken == 246) {
									++this.cursor;
									this.lineInPage++;
									if (this.lineInPage >= this.linesPerPage) {
										// pageOffsets.size() / 2 - linesPerPage is the largest
										// first line; below it the view scrolls one line,
										// otherwise the line move is undone and the caret stays on
										// the last row.
										if (this.pageStart < this.pageOffsets.size() / 2 - this.linesPerPage) {
											++this.pageStart;
											this.lineInPage = (short) (this.linesPerPage - 1);
											if (GameCanvas.paused) {
												this.host.rotatedScrollBar.advance(1);
											} else {
												this.host.scrollPanel.scroll(1);
											}
										} else {
											--this.lineInPage;
										}
									}

									this.atLastPage = false;
									if (this.pageStart == 0 && this.lineInPage == 0) {
										this.atFirstPage = true;
									} else {
										this.atFirstPage = false;
									}
								} else {
									// The next token exists because the cursor is not on the end
									// marker; a following isHarakat token is skipped too, so the
									// cursor never stops between it and the glyph before it.
									this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor + 1));
									if (GameCanvas.isHarakat(this.currentToken)) {
										++this.cursor;
									}

									++this.cursor;
								}
							}

							this.atTop = false;
							if (this.cursor == this.tokens.size() - 1) {
								this.atBottom = true;
							} else {
								this.atBottom = false;
							}

							if (this.pageStart + this.lineInPage + 1 == this.pageOffsets.size() / 2) {
								this.atLastPage = true;
							} else {
								this.atLastPage = false;
							}
						}

						this.needsCursorUpdate = true;
						// Extends the selection with each token from the old selectedEnd up to the
						// cursor, e.g. selectedEnd 10 and cursor 12 add tokens 10 and 11.
						if (this.markingMode && this.cursor > this.markStart) {
							for (int i = this.selectedEnd; i < this.cursor; i++) {
								this.selectedChars.addElement(this.tokens.elementAt(i));
							}

							this.selectedEnd = this.cursor;
						}

						this.host.caretIcon.setActive(false);
						this.host.caretIcon.start();
					}

					return;
				}
				break;
			// -2 and -1 move the caret a line forward or back, or with no caret scroll the view
			// one line.
			case -2:
				if (this.host.inputBuffer.isActive()) {
					this.stepForward();
					return;
				}
				break;
			case -1:
				if (this.host.inputBuffer.isActive()) {
					this.stepBack();
					return;
				}
				break;
			case Canvas.KEY_POUND:
				// '#' deletes the token before the cursor from tokens and tokensBackup at the same
				// index, records the line count and leaves the reflow to the next paint through
				// pendingRedraw.
				if (this.host.inputBuffer.isActive() && this.tokens.size() > 0 && this.cursor > 0) {
					this.previousPageCount = this.pageCount;
					this.cursor--;
					this.tokenKind = Short.parseShort("" + this.tokens.elementAt(this.cursor));
					if (GameCanvas.isDigitCode(this.tokenKind)) {
						this.tokenKind = 3;
					} else if (GameCanvas.isLetterCode(this.tokenKind)) {
						this.tokenKind = 2;
					} else {
						this.tokenKind = 0;
					}

					this.tokens.removeElementAt(this.cursor);
					this.tokensBackup.removeElementAt(this.cursor);
					this.pendingRedraw = true;
					this.hasSelection = true;
					this.needsRepaint = true;
					this.host.repaint();
					return;
				}
				break;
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
				// Digits record the line count and fall through; '*' skips that. Both turn on
				// editing and pass the key to inputBuffer.
				this.previousPageCount = this.pageCount;
			case Canvas.KEY_STAR:
				this.host.inputBuffer.setEditing(true);
				this.host.inputBuffer.handleKey(key);
				break;
			default:
				break;
		}

	}

	/**
	 * Moves the caret up one line at the same column, or with no caret scrolls the view up one
	 * line. It finds the new line's first token in pageOffsets, skips whole image blocks, then
	 * runs measureLine and walks the glyphs from the line's start edge with the same padding as
	 * painting until the pen meets or passes cursorCoordinate.
	 */
	private void stepBack() {
		if (this.cursorActive) {
			int loop2;
			this.host.caretIcon.stop();
			this.host.caretIcon.setActive(true);
			// Starts the pen at the line's start edge, the bottom when rotated and the right when
			// upright; the walk moves it toward the other edge.
			if (GameCanvas.paused) {
				this.lineY = (short) (this.clipY + this.clipHeight);
			} else {
				this.lineX = (short) (this.clipX + this.clipWidth);
			}

			// Wrap from the start to the end: lineInPage is set one past the last screen's bottom
			// row, which the decrement below turns into that row; a short document uses the line
			// count instead. Marking pops one wrap level.
			if (this.pendingJump) {
				this.pageStart = this.pageCount - this.linesPerPage;
				if (this.pageStart < 0) {
					this.pageStart = 0;
					this.lineInPage = this.pageCount;
				} else {
					this.lineInPage = this.linesPerPage;
				}

				if (this.markingMode) {
					--this.markDepth;
					if (this.markDepth == 0) {
						this.markStart = this.savedMarkStart;
					}

					this.selectedEnd = this.tokens.size() - 1;
				}
			}

			// Runs only when the caret is not already on the document's first line.
			if (this.pageStart != 0 || this.lineInPage != 0) {
				--this.lineInPage;
				this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage << 1));
				this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				// Landed on an image line: count the image lines above it and skip the block. If a
				// line remains on screen above the block the caret steps onto it (wrapLine false);
				// otherwise it stays on the image line (wrapLine true).
				if (this.currentToken == 247) {
					loop2 = 1;

					for (this.imageLines = 0; Integer.parseInt("" + this.tokens.elementAt(Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage - loop2 << 1)))) == 247; ++loop2) {
						++this.imageLines;
					}

					this.lineInPage -= this.imageLines;
					if (this.lineInPage >= 0) {
						this.wrapLine = false;
						--this.lineInPage;
						this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage << 1));
						this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
					} else {
						this.wrapLine = true;
					}

					if (GameCanvas.paused) {
						this.host.caretIcon.setPosition(this.clipX + this.clipWidth, this.clipY);
					} else {
						this.host.caretIcon.setPosition(this.clipX, this.clipY);
					}
				}

				// The move left the screen: scroll one line up and keep the caret on the top row.
				if (this.lineInPage < 0) {
					--this.pageStart;
					this.lineInPage = 0;
					if (GameCanvas.paused) {
						this.host.rotatedScrollBar.advance(-1);
					} else {
						this.host.scrollPanel.scroll(-1);
					}
				}

				// Within one screen of the end the bar is pinned to its end.
				if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
					if (GameCanvas.paused) {
						this.host.rotatedScrollBar.scrollToEnd();
					} else {
						this.host.scrollPanel.scrollToEnd();
					}
				}

				// An image line with no text line reached: the cursor rests on the opening 247.
				if (this.currentToken == 247 && this.wrapLine) {
					this.cursor = this.tokenIndex;
				} else if (this.currentToken != 246 && this.currentToken != -1) {
					// Coming from an image, the column starts at the line's far edge (left
					// upright, top rotated).
					if (this.inSection) {
						if (GameCanvas.paused) {
							this.cursorCoordinate = (short) this.clipY;
						} else {
							this.cursorCoordinate = (short) this.clipX;
						}

						this.inSection = false;
					}

					// Clears the padding state, then measureLine sets it for this line as painting
					// does, so the walk lands on the glyph drawn at cursorCoordinate.
					this.inSpaceRun = false;
					this.extraSpace = 0;
					this.extraRemainder = 0;
					this.spaceCount = 0;
					this.measureLine(this.pageStart + this.lineInPage << 1);
					if (GameCanvas.paused) {
						// Each step subtracts any padding and the glyph's width; an exact hit
						// takes that token. E.g. coordinate 100, pen at 120 and widths 8, 8, 8
						// give 112, 104, 96; the loop exits past the third glyph and the check
						// after it puts the cursor there, the glyph spanning 96 to 104.
						while (this.cursorCoordinate <= this.lineY) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (!GameCanvas.isHarakat(this.currentToken)) {
								if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
									for (loop2 = 0; loop2 < this.extraSpace + this.extraRemainder; loop2++) {
										this.lineY -= this.spaceWidth;
									}

									this.extraRemainder = 0;
									--this.spaceCount;
									this.inSpaceRun = false;
								}

								if (this.currentToken == 243 && this.spaceCount > 0) {
									this.inSpaceRun = true;
								}

								this.lineY -= MBook.fonts.charWidth(this.currentToken);
							}

							if (this.cursorCoordinate == this.lineY) {
								this.cursor = this.tokenIndex;
								break;
							}

							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex + 1));
							// The line ended before the coordinate: tokenIndex goes two past the
							// last glyph, so the check after the loop puts the cursor on the token
							// that ends the line.
							if (this.currentToken == 246 || this.currentToken == -1 || this.currentToken == 247) {
								this.tokenIndex += 2;
								this.cursor = this.tokenIndex;
								break;
							}

							++this.tokenIndex;
						}

						if (this.cursorCoordinate != this.lineY) {
							this.cursor = this.tokenIndex - 1;
						}
					} else {
						while (this.cursorCoordinate <= this.lineX) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (!GameCanvas.isHarakat(this.currentToken)) {
								if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
									for (loop2 = 0; loop2 < this.extraSpace + this.extraRemainder; loop2++) {
										this.lineX -= this.spaceWidth;
									}

									this.extraRemainder = 0;
									--this.spaceCount;
									this.inSpaceRun = false;
								}

								if (this.currentToken == 243 && this.spaceCount > 0) {
									this.inSpaceRun = true;
								}

								this.lineX -= MBook.fonts.charWidth(this.currentToken);
							}

							if (this.cursorCoordinate == this.lineX) {
								this.cursor = this.tokenIndex;
								break;
							}

							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex + 1));
							if (this.currentToken == 246 || this.currentToken == -1 || this.currentToken == 247) {
								this.tokenIndex += 2;
								this.cursor = this.tokenIndex;
								break;
							}

							++this.tokenIndex;
						}

						if (this.cursorCoordinate != this.lineX) {
							this.cursor = this.tokenIndex - 1;
						}
					}

					// A cursor on an isHarakat token moves back to the glyph before it.
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor));
					if (GameCanvas.isHarakat(this.currentToken)) {
						--this.cursor;
					}

					this.wrapLine = true;
				} else {
					this.cursor = this.tokenIndex;
				}
			}

			// After a wrap the caret is on the last line; atBottom depends on whether the column
			// equals the clip width.
			if (this.pendingJump) {
				this.atFirstPage = false;
				this.atLastPage = true;
				if (this.cursorCoordinate == this.clipWidth) {
					this.atBottom = true;
				} else {
					this.atBottom = false;
				}

				this.atTop = false;
				this.pendingJump = false;
			} else {
				this.atLastPage = false;
				this.atBottom = false;
				if (this.pageStart == 0 && this.lineInPage == 0) {
					this.atFirstPage = true;
				} else {
					this.atFirstPage = false;
				}

				if (this.cursor == 0) {
					this.atTop = true;
				} else {
					this.atTop = false;
				}
			}

			// Shrinks the selection by removing selectedEnd - cursor entries from its end, e.g. 40
			// - 32 = 8. At or before markStart with no wrap level open, the selection is emptied.
			if (this.markingMode) {
				if (this.cursor > this.markStart) {
					loop2 = this.selectedEnd - this.cursor;

					for (int i = 0; i < loop2; i++) {
						this.selectedChars.removeElementAt(this.selectedChars.size() - 1);
					}

					this.selectedEnd = this.cursor;
				} else if (this.markDepth == 0) {
					this.selectedEnd = this.markStart;
					this.selectedChars.removeAllElements();
				}
			}

			this.host.caretIcon.setActive(false);
			this.host.caretIcon.start();
		} else if (this.pageStart > 0) {
			--this.pageStart;
			if (GameCanvas.paused) {
				this.host.rotatedScrollBar.advance(-1);
			} else {
				this.host.scrollPanel.scroll(-1);
			}

			this.atLastPage = false;
			if (this.pageStart == 0) {
				this.atFirstPage = true;
			} else {
				this.atFirstPage = false;
			}

			this.host.repaint();
		} else if (this.pageStart == 0) {
			this.atLastPage = false;
			this.atFirstPage = true;
			if (GameCanvas.paused) {
				this.host.rotatedScrollBar.reset();
			} else {
				this.host.scrollPanel.reset();
			}

			this.host.repaint();
		}

	}

	/**
	 * Moves the caret down one line at the same column, or with no caret scrolls down one line
	 * while a line remains below the screen. The new line is found as in stepBack; past an image
	 * block the caret goes to the next text line if it is still on screen.
	 */
	private void stepForward() {
		if (this.cursorActive) {
			int loop2;
			this.host.caretIcon.stop();
			this.host.caretIcon.setActive(true);
			if (GameCanvas.paused) {
				this.lineY = (short) (this.clipY + this.clipHeight);
			} else {
				this.lineX = (short) (this.clipX + this.clipWidth);
			}

			// Wrap from the end to the start: lineInPage -1 becomes 0 with the increment below;
			// marking opens a new level at token 0.
			if (this.pendingJump) {
				this.pageStart = 0;
				this.lineInPage = -1;
				if (this.markingMode) {
					if (this.markDepth == 0) {
						this.savedMarkStart = this.markStart;
					}

					++this.markDepth;
					this.markStart = 0;
					this.selectedEnd = 0;
				}
			}

			// Runs only when a next line exists.
			if (this.pageStart + this.lineInPage + 1 < this.pageOffsets.size() / 2) {
				++this.lineInPage;
				this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage << 1));
				this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				// Image line: skip all its lines; if the block ends inside the screen, step to the
				// line after it (wrapLine false), otherwise stay on the image (wrapLine true).
				if (this.currentToken == 247) {
					loop2 = 1;

					for (this.imageLines = 0; Integer.parseInt("" + this.tokens.elementAt(Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage + loop2 << 1)))) == 247; ++loop2) {
						++this.imageLines;
					}

					this.lineInPage += this.imageLines;
					if (this.lineInPage < this.linesPerPage) {
						this.wrapLine = false;
						++this.lineInPage;
						this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage << 1));
						this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
					} else {
						this.wrapLine = true;
					}

					if (GameCanvas.paused) {
						this.host.caretIcon.setPosition(this.clipX + this.lineHeight, this.clipY);
					} else {
						this.host.caretIcon.setPosition(this.clipX, this.clipY + this.clipHeight - this.lineHeight);
					}
				}

				// The caret passed the bottom row: scroll one line and keep it on the last row.
				if (this.lineInPage >= this.linesPerPage) {
					++this.pageStart;
					this.lineInPage = (short) (this.linesPerPage - 1);
					if (GameCanvas.paused) {
						this.host.rotatedScrollBar.advance(1);
					} else {
						this.host.scrollPanel.scroll(1);
					}

					if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
						if (GameCanvas.paused) {
							this.host.rotatedScrollBar.scrollToEnd();
						} else {
							this.host.scrollPanel.scrollToEnd();
						}
					}
				}

				if (this.currentToken == 247 && this.wrapLine) {
					this.cursor = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart + this.lineInPage << 1));
				} else if (this.currentToken != 246 && this.currentToken != -1) {
					// Coming from an image, the column starts at the line's start edge (right
					// upright, bottom rotated).
					if (this.inSection) {
						if (GameCanvas.paused) {
							this.cursorCoordinate = (short) (this.clipY + this.clipHeight);
						} else {
							this.cursorCoordinate = (short) (this.clipX + this.pageWidth);
						}

						this.inSection = false;
					}

					this.inSpaceRun = false;
					this.extraSpace = 0;
					this.extraRemainder = 0;
					this.spaceCount = 0;
					this.measureLine(this.pageStart + this.lineInPage << 1);
					// Same walk as in stepBack, except the end-of-line test runs before the
					// exact-hit test, so a hit on the line's last glyph puts the cursor on the
					// token that ends the line.
					if (GameCanvas.paused) {
						while (this.cursorCoordinate <= this.lineY) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (!GameCanvas.isHarakat(this.currentToken)) {
								if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
									for (loop2 = 0; loop2 < this.extraSpace + this.extraRemainder; loop2++) {
										this.lineY -= this.spaceWidth;
									}

									this.extraRemainder = 0;
									--this.spaceCount;
									this.inSpaceRun = false;
								}

								if (this.currentToken == 243 && this.spaceCount > 0) {
									this.inSpaceRun = true;
								}

								this.lineY -= MBook.fonts.charWidth(this.currentToken);
							}

							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex + 1));
							if (this.currentToken == 246 || this.currentToken == -1 || this.currentToken == 247) {
								this.cursor = this.tokenIndex + 1;
								this.tokenIndex += 2;
								break;
							}

							if (this.cursorCoordinate == this.lineY) {
								this.cursor = this.tokenIndex;
								break;
							}

							++this.tokenIndex;
						}

						if (this.cursorCoordinate != this.lineY) {
							this.cursor = this.tokenIndex - 1;
						}
					} else {
						while (this.cursorCoordinate <= this.lineX) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (!GameCanvas.isHarakat(this.currentToken)) {
								if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
									for (loop2 = 0; loop2 < this.extraSpace + this.extraRemainder; loop2++) {
										this.lineX -= this.spaceWidth;
									}

									this.extraRemainder = 0;
									--this.spaceCount;
									this.inSpaceRun = false;
								}

								if (this.currentToken == 243 && this.spaceCount > 0) {
									this.inSpaceRun = true;
								}

								this.lineX -= MBook.fonts.charWidth(this.currentToken);
							}

							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex + 1));
							if (this.currentToken == 246 || this.currentToken == -1 || this.currentToken == 247) {
								this.cursor = this.tokenIndex + 1;
								this.tokenIndex += 2;
								break;
							}

							if (this.cursorCoordinate == this.lineX) {
								this.cursor = this.tokenIndex;
								break;
							}

							++this.tokenIndex;
						}

						if (this.cursorCoordinate != this.lineX) {
							this.cursor = this.tokenIndex - 1;
						}
					}

					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor));
					if (GameCanvas.isHarakat(this.currentToken)) {
						--this.cursor;
					}

					this.wrapLine = true;
				} else {
					this.cursor = this.tokenIndex;
				}
			}

			// After a wrap the caret is on the first screen; atTop depends on whether the cursor
			// reached token 0.
			if (this.pendingJump) {
				this.atFirstPage = true;
				this.atLastPage = false;
				if (this.cursor == 0) {
					this.atTop = true;
				} else {
					this.atTop = false;
				}

				this.atBottom = false;
				this.pendingJump = false;
			} else {
				this.atFirstPage = false;
				this.atTop = false;
				if (this.pageStart + this.lineInPage + 1 == this.pageOffsets.size() / 2) {
					this.atLastPage = true;
				} else {
					this.atLastPage = false;
				}

				if (this.cursor == this.tokens.size() - 1) {
					this.atBottom = true;
				} else {
					this.atBottom = false;
				}
			}

			if (this.markingMode && this.cursor > this.markStart) {
				for (loop2 = this.selectedEnd; loop2 < this.cursor; loop2++) {
					this.selectedChars.addElement(this.tokens.elementAt(loop2));
				}

				this.selectedEnd = this.cursor;
			}

			this.host.caretIcon.setActive(false);
			this.host.caretIcon.start();
		} else if (this.pageStart < this.pageOffsets.size() / 2 - this.linesPerPage) {
			++this.pageStart;
			if (GameCanvas.paused) {
				this.host.rotatedScrollBar.advance(1);
			} else {
				this.host.scrollPanel.scroll(1);
			}

			if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
				if (GameCanvas.paused) {
					this.host.rotatedScrollBar.scrollToEnd();
				} else {
					this.host.scrollPanel.scrollToEnd();
				}
			}

			this.atFirstPage = false;
			if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
				this.atLastPage = true;
			} else {
				this.atLastPage = false;
			}

			this.host.repaint();
		}

	}

	/**
	 * Moves the caret one token back: over a 246 it moves up a line, over a 247 it hands over to
	 * stepBack, and an isHarakat token moves it back once more.
	 */
	private void jumpBack() {
		if (this.cursorActive) {
			int i;
			this.host.caretIcon.stop();
			this.host.caretIcon.setActive(true);
			// Wrap from the start to the end: the cursor goes to the end marker on the last
			// screen, and marking pops one wrap level.
			if (this.pendingJump) {
				this.pageStart = this.pageCount - this.linesPerPage;
				if (this.pageStart < 0) {
					this.pageStart = 0;
					this.lineInPage = this.pageCount - 1;
				} else {
					this.lineInPage = this.linesPerPage - 1;
				}

				this.lastToken = this.tokens.size() - 1;
				this.cursor = this.lastToken;
				this.cursorCoordinate = 0;
				this.atTop = false;
				this.atBottom = true;
				this.atLastPage = true;
				this.atFirstPage = false;
				this.pendingJump = false;
				this.host.scrollPanel.scrollToEnd();
				if (this.markingMode) {
					--this.markDepth;
					if (this.markDepth == 0) {
						this.markStart = this.savedMarkStart;
					}

					this.selectedEnd = this.tokens.size() - 1;
				}
			} else if (this.inSection) {
				this.stepBack();
			} else {
				if (this.cursor > 0) {
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor));
					// A cursor on a 247 below the first screen turns this move into a line step.
					if (this.currentToken == 247 && this.pageStart != 0) {
						this.inSection = true;
						this.stepBack();
						return;
					}

					--this.cursor;
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.cursor));
					if (this.currentToken != -1) {
						if (this.currentToken == 247) {
							this.inSection = true;
							this.stepBack();
						} else if (this.currentToken == 246) {
							// Crossed a 246 backwards: move the caret's line up, scrolling when it
							// was on the top row.
							if (this.lineInPage - 1 < 0) {
								if (this.pageStart > 0) {
									--this.pageStart;
									this.lineInPage = 0;
									if (GameCanvas.paused) {
										this.host.rotatedScrollBar.advance(-1);
									} else {
										this.host.scrollPanel.scroll(-1);
									}
								}
							} else {
								--this.lineInPage;
							}

							this.atFirstPage = false;
							if (this.pageStart + this.lineInPage + 1 == this.pageOffsets.size() / 2) {
								this.atLastPage = true;
							} else {
								this.atLastPage = false;
							}
						} else if (GameCanvas.isHarakat(this.currentToken)) {
							// Steps past the isHarakat token to the glyph before it, not below
							// token 0.
							--this.cursor;
							if (this.cursor < 0) {
								this.cursor = 0;
							}
						}
					}
				}

				this.atBottom = false;
				if (this.cursor == 0) {
					this.atTop = true;
				} else {
					this.atFirstPage = false;
				}

				if (this.pageStart == 0 && this.lineInPage == 0) {
					this.atFirstPage = true;
				} else {
					this.atFirstPage = false;
				}
			}

			this.needsCursorUpdate = true;
			if (this.markingMode) {
				if (this.cursor > this.markStart) {
					i = this.selectedEnd - this.cursor;

					for (int loop2 = 0; loop2 < i; loop2++) {
						this.selectedChars.removeElementAt(this.selectedChars.size() - 1);
					}

					this.selectedEnd = this.cursor;
				} else if (this.markDepth == 0) {
					this.selectedEnd = this.markStart;
					this.selectedChars.removeAllElements();
				}
			}

			this.host.caretIcon.setActive(false);
			this.host.caretIcon.start();
		}

	}

	/**
	 * Wraps tokens into lines and fills pageOffsets, loading images as they appear. lineLength is
	 * the width of the words already on the line, wordLength the width of the word in progress,
	 * and start the index of the last 243 or break, which becomes a 246 when the word in progress
	 * must move to a new line.
	 */
	private void rebuildPages() {
		short lineLength = 0;
		short wordLength = 0;
		this.imageLines = 0;
		// Snapshot taken before wrapping writes 246 codes into tokens.
		this.tokensBackup = new Vector();

		int start;
		for (start = 0; start < this.tokens.size(); start++) {
			this.tokensBackup.addElement(this.tokens.elementAt(start));
		}

		this.pageOffsets.removeAllElements();

		this.pageImages.removeAllElements();

		this.imageEntries.removeAllElements();

		this.pageOffsets.addElement("0");
		start = 0;

		for (int i = 0; i < this.tokens.size(); i++) {
			short token = Short.parseShort("" + this.tokens.elementAt(i));
			// Inside an image name only the closing 247 is handled; the name's tokens add no
			// width.
			if (this.inImage) {
				if (token == 247) {
					String ext = null;
					Vector nameCodes = new Vector();
					// The token three places before the closing 247 picks the file extension; any
					// other code leaves ext null.
					switch (Integer.parseInt("" + this.tokens.elementAt(i - 3))) {
						case 151 :
							ext = new String(".GIF");
							break;
						case 154 :
							ext = new String(".JPG");
							break;
						case 160 :
							ext = new String(".PNG");
							break;
						case 177 :
							ext = new String(".gif");
							break;
						case 180 :
							ext = new String(".jpg");
							break;
						case 186 :
							ext = new String(".png");
							break;
						default :
							break;
					}

					this.imageRef = new Item(this);
					// The name is the tokens from after the opening 247 up to five before the
					// closing one, decoded and trimmed.
					for (int j = this.imageStart + 1; j < i - 4; j++) {
						nameCodes.addElement("" + Integer.parseInt("" + this.tokens.elementAt(j)));
					}

					this.imageKey = new String();
					this.imageKey = GameCanvas.decodeText(nameCodes);
					this.imageKey = this.imageKey.trim();

					this.imageRef = new Item(this);

					int l = -1;
					// Looks for a loaded entry whose text equals the key; l holds its pageImages
					// index or stays -1.
					for (int j = 0; j < this.imageEntries.size(); j++) {
						this.imageRef = (Item) this.imageEntries.elementAt(j);
						if (this.imageRef.text.compareTo(this.imageKey) == 0) {
							l = this.imageRef.index;
							break;
						}
					}

					if (l == -1) {
						this.imageRef = new Item(this);
						this.imageRef.text = (new StringBuffer()).append(this.imageKey).append(ext).toString();

						final String name = String.valueOf(this.imageRef.text);
						try {
							// Loaded from the /2/ resource folder; the rotated layout turns it a
							// quarter turn. A missing resource adds a 1x1 image, so pageImages
							// indexes stay aligned with imageEntries.
							Image image = Image.createImage("/2/" + name);

							if (GameCanvas.paused) {
								Image rotated = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
										Sprite.TRANS_ROT90);

								this.pageImages.addElement(rotated);
							} else {
								this.pageImages.addElement(image);
							}
						} catch (IOException e) {
							e.printStackTrace();
							this.pageImages.addElement(Image.createImage(1, 1));
						}

						// Lines covered, rounded up: the image's size across the lines (width
						// rotated, height upright) over lineHeight. E.g. height 50 with lineHeight
						// 12 is 4 remainder 2, so 5 lines.
						if (GameCanvas.paused) {
							this.imageLines = ((Image) this.pageImages.elementAt(this.pageImages.size() - 1)).getWidth()
									/ this.lineHeight;
							if (((Image) this.pageImages.elementAt(this.pageImages.size() - 1)).getWidth() % this.lineHeight > 0) {
								++this.imageLines;
							}
						} else {
							this.imageLines = ((Image) this.pageImages.elementAt(this.pageImages.size() - 1)).getHeight()
									/ this.lineHeight;
							if (((Image) this.pageImages.elementAt(this.pageImages.size() - 1)).getHeight() % this.lineHeight > 0) {
								++this.imageLines;
							}
						}

						this.imageRef.index = this.pageImages.size() - 1;
						this.imageEntries.addElement(this.imageRef);

					} else {

						if (GameCanvas.paused) {
							this.imageLines = ((Image) this.pageImages.elementAt(l)).getWidth() / this.lineHeight;
							if (((Image) this.pageImages.elementAt(l)).getWidth() % this.lineHeight > 0) {
								++this.imageLines;
							}
						} else {
							this.imageLines = ((Image) this.pageImages.elementAt(l)).getHeight() / this.lineHeight;
							if (((Image) this.pageImages.elementAt(l)).getHeight() % this.lineHeight > 0) {
								++this.imageLines;
							}
						}
					}

					this.inImage = false;

					// One (opening 247 index, width 0) pair per image line; the line after the
					// image starts at i + 1.
					for (int j = 0; j < this.imageLines; j++) {
						this.pageOffsets.addElement("" + this.imageStart);
						this.pageOffsets.addElement("0");
					}

					lineLength = 0;
					wordLength = 0;
					this.pageOffsets.addElement("" + (i + 1));
					start = i - 1;

					nameCodes.removeAllElements();
				}
			} else if (token == -1) {
				// End marker: if the last word does not fit, the 243 before it becomes a 246 and
				// the word goes on a new last line; the last width closes the table.
				if (this.pageWidth < lineLength + wordLength) {
					this.tokens.setElementAt("246", start);
					this.pageOffsets.addElement("" + lineLength);
					this.pageOffsets.addElement("" + (start + 1));
					lineLength = wordLength;
					this.pageOffsets.addElement("" + lineLength);
				} else {
					lineLength = (short) (lineLength + wordLength);
					this.pageOffsets.addElement("" + lineLength);
				}
			} else if (token == 246) {
				// A 246 in the text: same overflow check, then the line closes here and the next
				// starts after it.
				if (this.pageWidth < lineLength + wordLength) {
					this.pageOffsets.addElement("" + lineLength);
					this.tokens.setElementAt("246", start);
					this.pageOffsets.addElement("" + (start + 1));
					lineLength = wordLength;
				} else {
					lineLength = (short) (lineLength + wordLength);
				}

				this.pageOffsets.addElement("" + lineLength);
				this.pageOffsets.addElement("" + (i + 1));
				lineLength = 0;
				wordLength = 0;
				start = i;
			} else if (token == 243) {
				// A 243: if word plus 243 fits, keep going; if the word alone does not fit, break
				// at the previous 243, drop its width from the closed line and carry word plus
				// 243; otherwise this 243 becomes the break. E.g. pageWidth 100, lineLength 80,
				// word 15, 243 width 6: 101 is too wide, 95 fits, so the line closes at 95.
				if (this.pageWidth > lineLength + wordLength + this.hyphenWidth) {
					lineLength = (short) (lineLength + wordLength + this.hyphenWidth);
				} else if (this.pageWidth < lineLength + wordLength) {
					this.tokens.setElementAt("246", start);
					lineLength = (short) (lineLength - this.hyphenWidth);
					this.pageOffsets.addElement("" + lineLength);
					this.pageOffsets.addElement("" + (start + 1));
					lineLength = (short) (wordLength + this.hyphenWidth);
				} else {
					this.tokens.setElementAt("246", i);
					lineLength = (short) (lineLength + wordLength);
					this.pageOffsets.addElement("" + lineLength);
					this.pageOffsets.addElement("" + (i + 1));
					lineLength = 0;
				}

				start = i;
				wordLength = 0;
			} else if (token == 247) {
				// Opening 247: close the current line, breaking before the word in progress if it
				// would not fit, then collect the name until the closing 247.
				this.inImage = true;
				this.imageStart = i;
				if (this.pageWidth >= lineLength + wordLength + this.hyphenWidth) {
					lineLength = (short) (lineLength + wordLength);
					this.pageOffsets.addElement("" + lineLength);
				} else {
					this.pageOffsets.addElement("" + lineLength);
					this.tokens.setElementAt("246", start);
					this.pageOffsets.addElement("" + (start + 1));
					this.pageOffsets.addElement("" + wordLength);
				}
			} else {
				// isHarakat tokens add no width.
				if (!GameCanvas.isHarakat(token)) {
					if (this.useAltFont) {
						wordLength = (short) (wordLength + MBook.fonts.altGlyphWidth(token));
					} else {
						wordLength = (short) (wordLength + MBook.fonts.charWidth(token));
					}
				}

				// A single word wider than the line: close the line at its previous 243 if it
				// holds words, insert a new 246 before this token and close a line with the word's
				// width less this glyph. The insertion shifts later tokens by one, so the loop's i
				// + 1 is this token again.
				if (wordLength > this.pageWidth) {
					if (lineLength != 0) {
						this.pageOffsets.addElement("" + lineLength);
						this.pageOffsets.addElement("" + (start + 1));
						this.tokens.setElementAt("246", start);
					}

					if (this.useAltFont) {
						lineLength = (short) (wordLength - MBook.fonts.altGlyphWidth(token));
					} else {
						lineLength = (short) (wordLength - MBook.fonts.charWidth(token));
					}

					this.tokens.insertElementAt("246", i);
					this.pageOffsets.addElement("" + lineLength);
					this.pageOffsets.addElement("" + (i + 1));
					lineLength = 0;
					start = i;
					if (this.useAltFont) {
						wordLength = (short) MBook.fonts.altGlyphWidth(token);
					} else {
						wordLength = (short) MBook.fonts.charWidth(token);
					}
				}
			}
		}

		// The scroll range is the number of first-line positions past 0; when every line fits on
		// one screen the bar is hidden.
		this.pageCount = this.pageOffsets.size() / 2;
		if (GameCanvas.paused) {
			this.host.scrollPanel.setVisible(false);
			if (this.pageCount - this.linesPerPage > 0) {
				this.host.rotatedScrollBar.setSteps(this.pageCount - this.linesPerPage, this.lineHeight);
				this.host.rotatedScrollBar.setVisible(true);
			} else {
				this.host.rotatedScrollBar.setVisible(false);
			}
		} else if (this.pageCount - this.linesPerPage > 0) {
			this.host.scrollPanel.setRange(this.pageCount - this.linesPerPage, this.lineHeight);
			this.host.scrollPanel.setVisible(true);
		} else {
			this.host.scrollPanel.setVisible(false);
		}

	}

	/**
	 * Sets justification for one line; start is the line's pageOffsets index (2 * line). It counts
	 * words into spaceCount and glyphs into pendingSpaces, and when the line has enough glyphs for
	 * the screen size spreads the slack, pageWidth less the line's width, over the words. Callers
	 * zero spaceCount and the padding fields first, since spaceCount is added to.
	 */
	private void measureLine(int start) {
		boolean inWord = false;
		int wordLength = 0;
		short pendingSpaces = 0;
		int pos = Integer.parseInt(this.pageOffsets.elementAt(start) + "");
		int slack = (short) (this.pageWidth - Short.parseShort(this.pageOffsets.elementAt(start + 1) + ""));

		// Scans to the line's 246, 247 or -1. isHarakat and 243 tokens are not counted as glyphs,
		// and a 243 after a host.isKeyCode token closes a word.
		for (this.currentToken = Short.parseShort(this.tokens.elementAt(pos) + ""); this.currentToken != 246
				&& this.currentToken != 247 && this.currentToken != -1; pos++) {
			if (GameCanvas.isHarakat(this.currentToken)) {
				--pendingSpaces;
			}

			++pendingSpaces;
			if (this.host.isKeyCode(this.currentToken)) {
				inWord = true;
			}

			if (this.currentToken == 243) {
				--pendingSpaces;
				if (inWord) {
					++this.spaceCount;
					inWord = false;
				}
			}

			this.currentToken = Short.parseShort(this.tokens.elementAt(pos + 1) + "");
		}

		// A word still open at the line's end counts too.
		if (inWord) {
			++this.spaceCount;
		}

		// More than 120 wide and under 170 high needs over 7 glyphs, over 170 wide and under 240
		// high over 10, at least 240 wide over 15; other sizes are not justified. E.g. slack 23
		// over 5 words gives extraSpace 4 and extraRemainder 3. inSpaceRun starts true, so the
		// first word is padded as well.
		if (GameCanvas.screenWidth > 120 && GameCanvas.screenHeight < 170) {
			if (pendingSpaces > 7 && this.spaceCount > 0) {
				this.inSpaceRun = true;
				this.extraSpace = slack / this.spaceCount;
				wordLength = slack - this.spaceCount * this.extraSpace;
				if (wordLength != 0) {
					this.extraRemainder = slack - this.spaceCount * this.extraSpace;
				}
			}
		} else if (GameCanvas.screenWidth > 170 && GameCanvas.screenHeight < 240) {
			if (pendingSpaces > 10 && this.spaceCount > 0) {
				this.inSpaceRun = true;
				this.extraSpace = slack / this.spaceCount;
				wordLength = slack - this.spaceCount * this.extraSpace;
				if (wordLength != 0) {
					this.extraRemainder = slack - this.spaceCount * this.extraSpace;
				}
			}
		} else if (GameCanvas.screenWidth >= 240 && pendingSpaces > 15
				&& this.spaceCount > 0) {
			this.inSpaceRun = true;
			this.extraSpace = slack / this.spaceCount;
			wordLength = slack - this.spaceCount * this.extraSpace;
			if (wordLength != 0) {
				this.extraRemainder = slack - this.spaceCount * this.extraSpace;
			}
		}

	}

	/**
	 * Draws the rotated layout: each line is a column, the first at the clip's right edge shifted
	 * by offsetY and each next one lineHeight to its left, and glyphs go upward from the clip's
	 * bottom. Apart from swapped axes it follows paintVertical, which describes the runs, fills
	 * and line hand-over.
	 */
	private void paintHorizontal(Graphics g) {
		int loop;
		this.imageLines = 0;
		short textWidth = 0;
		this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart << 1));
		// First visible line is an image line: count the image lines before it, when pageStart is
		// at least 2, so the image is drawn shifted by that many lines.
		if (Integer.parseInt("" + this.tokens.elementAt(this.tokenIndex)) == 247) {
			loop = 1;

			if (this.pageStart - 1 > 0) {

				do {
					if (Integer.parseInt("" + this.tokens.elementAt(Integer
							.parseInt("" + this.pageOffsets.elementAt(this.pageStart - loop << 1)))) != 247) {
						break;
					}

					++this.imageLines;
					++loop;
				} while (this.pageStart - loop >= 0);
			}
		}

		for (loop = 0; loop < this.linesPerPage + this.stepSize; loop++) {
			this.lineX = (short) (this.clipX + this.clipWidth - this.lineHeight * loop + this.offsetY);
			this.lineY = (short) (this.clipY + this.clipHeight);

			this.inSpaceRun = false;
			this.extraSpace = 0;
			this.extraRemainder = 0;
			this.spaceCount = 0;
			if (this.pageStart + loop << 1 >= this.pageOffsets.size()) {
				break;
			}

			this.measureLine(this.pageStart + loop << 1);

			this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
			if (this.currentToken == 247) {
				this.inImage = true;
			}

			if (this.inImage) {

				++this.tokenIndex;
				this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				this.imageStart = this.tokenIndex;

				while (this.currentToken != 247) {
					++this.tokenIndex;
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				}

				Vector nameCodes = new Vector();

				for (int i = this.imageStart; i < this.tokenIndex; i++) {
					nameCodes.addElement("" + this.tokens.elementAt(i));
				}

				this.imageKey = new String();
				this.imageKey = GameCanvas.decodeText(nameCodes);
				this.imageKey = this.imageKey.trim();

				this.imageRef = new Item(this);

				for (int entry = 0; entry < this.imageEntries.size(); entry++) {
					this.imageRef = (Item) this.imageEntries.elementAt(entry);
					if (this.imageRef.text.compareTo(this.imageKey) == 0) {
						this.imageIndex = Integer.parseInt(this.imageRef.index + "");
						break;
					}
				}

				// Anchor 10 is Graphics.VCENTER | RIGHT: the image is centred on the clip's
				// middle, and its right edge moves right by the lines already scrolled past.
				g.drawImage((Image) this.pageImages.elementAt(this.imageIndex), this.lineX + this.imageLines
						* this.lineHeight, this.clipY + this.clipHeight / 2, 10);

				// Skips the image's remaining lines, measured by its width here because the image
				// was turned; the for loop's own ++ counts one.
				loop += ((Image) this.pageImages.elementAt(this.imageIndex)).getWidth()
						/ this.lineHeight - this.imageLines - 1;
				if (((Image) this.pageImages.elementAt(this.imageIndex)).getWidth() % this.lineHeight != 0) {
					++loop;
				}

				this.imageLines = 0;
				this.inImage = false;
				++this.tokenIndex;
				this.imageStart = -1;
			} else {
				int i;
				while (this.currentToken != 247 && this.currentToken != -1
						&& this.currentToken != 246) {
					if (GameCanvas.isDigitCode(this.currentToken)) {
						i = this.tokenIndex;
						short runWidth = 0;

						while (GameCanvas.isLetterCode(this.currentToken) || GameCanvas.isDigitCode(this.currentToken)) {
							if (this.useAltFont) {
								runWidth = (short) (runWidth + MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								runWidth = (short) (runWidth + MBook.fonts.charWidth(this.currentToken));
							}

							++this.tokenIndex;
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (this.currentToken == 247) {
								break;
							}
						}

						// The run is drawn bottom to top inside a line laid top-down: the pen
						// moves down by its width first, then each glyph moves it back up.
						this.lineY = (short) (this.lineY - runWidth);
						if (Short.parseShort("" + this.tokens.elementAt(this.tokenIndex - 1)) == 243) {
							runWidth = (short) (runWidth - this.hyphenWidth);
							this.lineY = (short) (this.lineY + this.hyphenWidth);
							--this.tokenIndex;
						}

						for (int j = i; j < this.tokenIndex; j++) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(j));
							if (this.cursorActive && this.cursor == j) {
								this.host.caretIcon.setPosition(this.lineX, this.lineY);
								if (this.needsCursorUpdate) {
									this.cursorCoordinate = this.lineY;
									this.needsCursorUpdate = false;
								}
							}

							if (this.markIndexAt(j) != -1) {
								g.setColor(16776994);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.markingMode) {
								if (this.markStart <= j) {
									if (j < this.cursor) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
									}
								} else if (this.isBoldAt(j)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
								}
							} else if (this.isBoldAt(j)) {
								g.setColor(this.highlightColor);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.highlightRanges != null && this.isHighlighted(j)) {
								g.setColor(2289664);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.linkAt(this.tokenIndex) != -1) {
								g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
							}

							if (this.useAltFont) {
								MBook.fonts.drawAltGlyph(g, this.lineX, this.lineY + MBook.fonts.altGlyphWidth(this.currentToken), this.currentToken);
								textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
							} else {
								MBook.fonts.drawGlyph(g, this.lineX, this.lineY + MBook.fonts.charWidth(this.currentToken), this.currentToken);
								textWidth = (short) MBook.fonts.charWidth(this.currentToken);
							}

							this.lineY = (short) (this.lineY + textWidth);
						}

						--this.tokenIndex;
						this.lineY = (short) (this.lineY - runWidth);
					} else if (GameCanvas.isLetterCode(this.currentToken)) {
						i = this.tokenIndex;
						short runWidth = 0;

						while (GameCanvas.isLetterCode(this.currentToken) || GameCanvas.isDigitCode(this.currentToken) || GameCanvas.isPunctuationCode(this.currentToken)) {
							if (this.useAltFont) {
								runWidth = (short) (runWidth + MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								runWidth = (short) (runWidth + MBook.fonts.charWidth(this.currentToken));
							}

							++this.tokenIndex;
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (this.currentToken == 247) {
								break;
							}
						}

						if (this.currentToken != 246 && this.currentToken != -1 && this.currentToken != 247) {
							this.lineY = (short) (this.lineY - runWidth);
							if (Short.parseShort("" + this.tokens.elementAt(this.tokenIndex - 1)) == 243) {
								runWidth = (short) (runWidth - this.hyphenWidth);
								this.lineY = (short) (this.lineY + this.hyphenWidth);
								--this.tokenIndex;
							}
						} else {
							this.lineY = (short) this.clipY;
						}

						for (int j = i; j < this.tokenIndex; j++) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(j));
							if (this.cursorActive && this.cursor == j) {
								this.host.caretIcon.setPosition(this.lineX, this.lineY);
								if (this.needsCursorUpdate) {
									this.cursorCoordinate = this.lineY;
									this.needsCursorUpdate = false;
								}
							}

							if (this.markIndexAt(j) != -1) {
								g.setColor(16776994);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.markingMode) {
								if (this.markStart <= j) {
									if (j < this.cursor) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
									}
								} else if (this.isBoldAt(j)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
								}
							} else if (this.isBoldAt(j)) {
								g.setColor(this.highlightColor);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.highlightRanges != null && this.isHighlighted(j)) {
								g.setColor(2289664);
								g.fillRect(this.lineX - this.lineHeight, this.lineY, this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}

							if (this.linkAt(this.tokenIndex) != -1) {
								g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
							}

							if (this.useAltFont) {
								MBook.fonts.drawAltGlyph(g, this.lineX, this.lineY + MBook.fonts.altGlyphWidth(this.currentToken), this.currentToken);
								textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
							} else {
								MBook.fonts.drawGlyph(g, this.lineX, this.lineY + MBook.fonts.charWidth(this.currentToken), this.currentToken);
								textWidth = (short) MBook.fonts.charWidth(this.currentToken);
							}

							this.lineY = (short) (this.lineY + textWidth);
						}

						--this.tokenIndex;
						this.lineY = (short) (this.lineY - runWidth);
					} else if (!GameCanvas.isHarakat(this.currentToken)) {
						if (this.cursorActive && this.cursor == this.tokenIndex) {
							this.host.caretIcon.setPosition(this.lineX, this.lineY);
							if (this.needsCursorUpdate) {
								this.cursorCoordinate = this.lineY;
								this.needsCursorUpdate = false;
							}
						}

						if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
							for (i = 0; i < this.extraSpace + this.extraRemainder; i++) {
								if (this.markIndexAt(this.tokenIndex) != -1) {
									g.setColor(16776994);
									g.fillRect(this.lineX - this.lineHeight, this.lineY - this.spaceWidth, this.lineHeight, this.spaceWidth);
								}

								if (this.markingMode) {
									if (this.markStart <= this.tokenIndex) {
										if (this.tokenIndex < this.cursor) {
											g.setColor(this.highlightColor);
											g.fillRect(this.lineX - this.lineHeight, this.lineY - this.spaceWidth, this.lineHeight, this.spaceWidth);
										}
									} else if (this.isBoldAt(this.tokenIndex)) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX - this.lineHeight, this.lineY - this.spaceWidth, this.lineHeight, this.spaceWidth);
									}
								} else if (this.isBoldAt(this.tokenIndex)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX - this.lineHeight, this.lineY - this.spaceWidth, this.lineHeight, this.spaceWidth);
								}

								if (this.highlightRanges != null
										&& this.isHighlighted(this.tokenIndex)) {
									g.setColor(2289664);
									g.fillRect(this.lineX - this.lineHeight, this.lineY - this.spaceWidth, this.lineHeight, this.spaceWidth);
								}

								this.lineY -= this.spaceWidth;
								if (!this.useAltFont) {
									// Rotated padding draws GlyphSet.cursorImage at each step, and
									// only with the main font.
									g.drawImage(GlyphSet.cursorImage, this.lineX - this.lineHeight, this.lineY, 20);
								}
							}

							this.extraRemainder = 0;
							--this.spaceCount;
							this.inSpaceRun = false;
						}

						if (this.currentToken == 243 && this.spaceCount > 0) {
							this.inSpaceRun = true;
						}

						if (this.markIndexAt(this.tokenIndex) != -1) {
							g.setColor(16776994);
							if (this.useAltFont) {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight, MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.charWidth(this.currentToken), this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}
						}

						if (this.markingMode) {
							if (this.markStart <= this.tokenIndex) {
								if (this.tokenIndex < this.cursor) {
									g.setColor(this.highlightColor);
									if (this.useAltFont) {
										g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight, MBook.fonts.altGlyphWidth(this.currentToken));
									} else {
										g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.charWidth(this.currentToken), this.lineHeight, MBook.fonts.charWidth(this.currentToken));
									}
								}
							} else if (this.isBoldAt(this.tokenIndex)) {
								g.setColor(this.highlightColor);
								if (this.useAltFont) {
									g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight, MBook.fonts.altGlyphWidth(this.currentToken));
								} else {
									g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.charWidth(this.currentToken), this.lineHeight, MBook.fonts.charWidth(this.currentToken));
								}
							}
						} else if (this.isBoldAt(this.tokenIndex)) {
							g.setColor(this.highlightColor);
							if (this.useAltFont) {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight, MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.charWidth(this.currentToken), this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}
						}

						if (this.highlightRanges != null && this.isHighlighted(this.tokenIndex)) {
							g.setColor(2289664);
							if (this.useAltFont) {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight, MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								g.fillRect(this.lineX - this.lineHeight, this.lineY - MBook.fonts.charWidth(this.currentToken), this.lineHeight, MBook.fonts.charWidth(this.currentToken));
							}
						}

						if (this.linkAt(this.tokenIndex) != -1) {
							g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
						}

						if (this.useAltFont) {
							MBook.fonts.drawAltGlyph(g, this.lineX, this.lineY, this.currentToken);
							textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
						} else {
							MBook.fonts.drawGlyph(g, this.lineX, this.lineY, this.currentToken);
							textWidth = (short) MBook.fonts.charWidth(this.currentToken);
						}

						this.lineY = (short) (this.lineY - textWidth);
					} else {
						if (this.linkAt(this.tokenIndex) != -1) {
							g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
						}

						++this.skipCount;
						if (this.useAltFont) {
							// An isHarakat token is drawn over the glyph before it, textWidth
							// being that glyph's width, and the pen does not move.
							MBook.fonts.drawAltGlyph(g, this.lineX, this.lineY + textWidth, this.currentToken);
						} else {
							MBook.fonts.drawGlyph(g, this.lineX, this.lineY + textWidth, this.currentToken);
						}
					}

					++this.tokenIndex;
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				}

				if (this.cursorActive && this.cursor == this.tokenIndex) {
					this.host.caretIcon.setPosition(this.lineX, this.lineY);
					if (this.needsCursorUpdate) {
						this.cursorCoordinate = this.lineY;
						this.needsCursorUpdate = false;
					}
				}

				if (this.currentToken == -1) {
					return;
				}

				if (this.currentToken != 247) {
					++this.tokenIndex;
				}
			}
		}
	}

	/**
	 * Draws the upright layout: lines go down from clipY, shifted up by offsetY, and glyphs go
	 * leftward from the clip's right edge. tokenIndex comes from pageOffsets only for the first
	 * line; each later line carries on from where the previous one ended, which works because
	 * every line ends with a 246, 247 or -1 token.
	 */
	private void paintVertical(Graphics g) {
		int loop;
		this.imageLines = 0;
		short textWidth = 0;
		this.tokenIndex = Integer.parseInt("" + this.pageOffsets.elementAt(this.pageStart << 1));
		// First visible line is an image line: count the image lines before it, when pageStart is
		// at least 2, so the image is drawn that many lines higher, partly above the clip.
		if (Integer.parseInt("" + this.tokens.elementAt(this.tokenIndex)) == 247) {
			loop = 1;

			if (this.pageStart - 1 > 0) {

				do {
					if (Integer.parseInt("" + this.tokens.elementAt(Integer
							.parseInt("" + this.pageOffsets.elementAt(this.pageStart - loop << 1)))) != 247) {
						break;
					}

					++this.imageLines;
					++loop;
				} while (this.pageStart - loop >= 0);
			}
		}

		// Draws linesPerPage + stepSize lines and stops early at the end of the line table.
		for (loop = 0; loop < this.linesPerPage + this.stepSize; loop++) {
			this.lineX = (short) (this.clipX + this.clipWidth);
			this.lineY = (short) (this.clipY + this.lineHeight * loop - this.offsetY);

			this.inSpaceRun = false;
			this.extraSpace = 0;
			this.extraRemainder = 0;
			this.spaceCount = 0;
			if (this.pageStart + loop << 1 >= this.pageOffsets.size()) {
				break;
			}

			this.measureLine(this.pageStart + loop << 1);

			this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
			if (this.currentToken == 247) {
				this.inImage = true;
			}

			// Image: the tokens between the two 247s are decoded and looked up to get imageIndex;
			// with no match imageIndex keeps its previous value.
			if (this.inImage) {

				++this.tokenIndex;
				this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				this.imageStart = this.tokenIndex;

				while (this.currentToken != 247) {
					++this.tokenIndex;
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				}

				Vector nameCodes = new Vector();

				for (int i = this.imageStart; i < this.tokenIndex; i++) {
					nameCodes.addElement("" + this.tokens.elementAt(i));
				}

				this.imageKey = new String();
				this.imageKey = GameCanvas.decodeText(nameCodes);
				this.imageKey = this.imageKey.trim();

				this.imageRef = new Item(this);

				for (int entry = 0; entry < this.imageEntries.size(); entry++) {
					this.imageRef = (Item) this.imageEntries.elementAt(entry);
					if (this.imageRef.text.compareTo(this.imageKey) == 0) {
						this.imageIndex = Integer.parseInt(this.imageRef.index + "");
						break;
					}
				}

				// Anchor 17 is Graphics.HCENTER | TOP: centred across the clip, top raised by the
				// lines already scrolled past.
				g.drawImage((Image) this.pageImages.elementAt(this.imageIndex), this.clipX + this.clipWidth / 2, this.lineY
						- this.imageLines * this.lineHeight, 17);

				// Skips the image's remaining lines; the loop's ++ counts one. E.g. height 50,
				// lineHeight 12, none scrolled past: 50 / 12 - 0 - 1 = 3, plus 1 for the remainder
				// and 1 from the loop makes 5, as rebuildPages counted.
				loop += ((Image) this.pageImages.elementAt(this.imageIndex)).getHeight()
						/ this.lineHeight - this.imageLines - 1;
				if (((Image) this.pageImages.elementAt(this.imageIndex)).getHeight() % this.lineHeight != 0) {
					++loop;
				}

				this.imageLines = 0;
				this.inImage = false;
				// Moves past the closing 247 to the next line's first token.
				++this.tokenIndex;
				this.imageStart = -1;
			} else {
				int i;
				while (this.currentToken != 247 && this.currentToken != -1
						&& this.currentToken != 246) {
					// A run starting with a digit (letters and digits) or a letter (letters,
					// digits, punctuation) is drawn left to right inside the right-to-left line:
					// measure it, move the pen back by its width, draw each glyph moving right,
					// then move back again so the pen ends at the run's left edge.
					if (GameCanvas.isDigitCode(this.currentToken)) {
						i = this.tokenIndex;
						short runWidth = 0;

						while (GameCanvas.isLetterCode(this.currentToken) || GameCanvas.isDigitCode(this.currentToken)) {
							if (this.useAltFont) {
								runWidth = (short) (runWidth + MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								runWidth = (short) (runWidth + MBook.fonts.charWidth(this.currentToken));
							}

							++this.tokenIndex;
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (this.currentToken == 247) {
								break;
							}
						}

						this.lineX = (short) (this.lineX - runWidth);
						// A run ending on a 243 gives it back: its width leaves the run and
						// tokenIndex steps back, so the 243 is drawn as a single glyph afterwards.
						if (Short.parseShort("" + this.tokens.elementAt(this.tokenIndex - 1)) == 243) {
							runWidth = (short) (runWidth - this.hyphenWidth);
							this.lineX = (short) (this.lineX + this.hyphenWidth);
							--this.tokenIndex;
						}

						for (int j = i; j < this.tokenIndex; j++) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(j));
							// For each glyph: caret, then the marker fill, the selection or range
							// fill and the highlight fill, so later fills cover earlier ones and
							// the glyph is drawn on top.
							if (this.cursorActive && this.cursor == j) {
								this.host.caretIcon.setPosition(this.lineX, this.lineY);
								if (this.needsCursorUpdate) {
									this.cursorCoordinate = this.lineX;
									this.needsCursorUpdate = false;
								}
							}

							if (this.markIndexAt(j) != -1) {
								g.setColor(16776994);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.markingMode) {
								if (this.markStart <= j) {
									if (j < this.cursor) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
									}
								} else if (this.isBoldAt(j)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
								}
							} else if (this.isBoldAt(j)) {
								g.setColor(this.highlightColor);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.highlightRanges != null && this.isHighlighted(j)) {
								g.setColor(2289664);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.linkAt(this.tokenIndex) != -1) {
								g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
							}

							if (this.useAltFont) {
								MBook.fonts.drawAltGlyph(g, this.lineX + MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, this.currentToken);
								textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
							} else {
								// Inside a run the pen is at the glyph's left edge, so x plus its
								// width is passed; single glyphs below pass the pen as it stands
								// at their right edge.
								MBook.fonts.drawGlyph(g, this.lineX + MBook.fonts.charWidth(this.currentToken), this.lineY, this.currentToken);
								textWidth = (short) MBook.fonts.charWidth(this.currentToken);
							}

							this.lineX = (short) (this.lineX + textWidth);
						}

						// Back one so the loop's ++ lands on the token that ended the run.
						--this.tokenIndex;
						this.lineX = (short) (this.lineX - runWidth);
					} else if (GameCanvas.isLetterCode(this.currentToken)) {
						i = this.tokenIndex;
						short runWidth = 0;

						while (GameCanvas.isLetterCode(this.currentToken) || GameCanvas.isDigitCode(this.currentToken) || GameCanvas.isPunctuationCode(this.currentToken)) {
							if (this.useAltFont) {
								runWidth = (short) (runWidth + MBook.fonts.altGlyphWidth(this.currentToken));
							} else {
								runWidth = (short) (runWidth + MBook.fonts.charWidth(this.currentToken));
							}

							++this.tokenIndex;
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
							if (this.currentToken == 247) {
								break;
							}
						}

						// A letter run that reaches the line's end starts at the clip's left edge
						// instead.
						if (this.currentToken != 246 && this.currentToken != -1 && this.currentToken != 247) {
							this.lineX = (short) (this.lineX - runWidth);
							if (Short.parseShort("" + this.tokens.elementAt(this.tokenIndex - 1)) == 243) {
								runWidth = (short) (runWidth - this.hyphenWidth);
								this.lineX = (short) (this.lineX + this.hyphenWidth);
								--this.tokenIndex;
							}
						} else {
							this.lineX = (short) this.clipX;
						}

						for (int j = i; j < this.tokenIndex; j++) {
							this.currentToken = Short.parseShort("" + this.tokens.elementAt(j));
							if (this.cursorActive && this.cursor == j) {
								this.host.caretIcon.setPosition(this.lineX, this.lineY);
								if (this.needsCursorUpdate) {
									this.cursorCoordinate = this.lineX;
									this.needsCursorUpdate = false;
								}
							}

							if (this.markIndexAt(j) != -1) {
								g.setColor(16776994);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.markingMode) {
								if (this.markStart <= j) {
									if (j < this.cursor) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
									}
								} else if (this.isBoldAt(j)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
								}
							} else if (this.isBoldAt(j)) {
								g.setColor(this.highlightColor);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.highlightRanges != null && this.isHighlighted(j)) {
								g.setColor(2289664);
								g.fillRect(this.lineX, this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}

							if (this.linkAt(this.tokenIndex) != -1) {
								g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
							}

							if (this.useAltFont) {
								MBook.fonts.drawAltGlyph(g, this.lineX + MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, this.currentToken);
								textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
							} else {
								MBook.fonts.drawGlyph(g, this.lineX + MBook.fonts.charWidth(this.currentToken), this.lineY, this.currentToken);
								textWidth = (short) MBook.fonts.charWidth(this.currentToken);
							}

							this.lineX = (short) (this.lineX + textWidth);
						}

						--this.tokenIndex;
						this.lineX = (short) (this.lineX - runWidth);
					} else if (!GameCanvas.isHarakat(this.currentToken)) {
						if (this.cursorActive && this.cursor == this.tokenIndex) {
							this.host.caretIcon.setPosition(this.lineX, this.lineY);
							if (this.needsCursorUpdate) {
								this.cursorCoordinate = this.lineX;
								this.needsCursorUpdate = false;
							}
						}

						// Before the first glyph of a padded word, draw extraSpace +
						// extraRemainder separator images, each spaceWidth wide and filled like
						// the glyph. The remainder is spent once and the word count drops by one.
						if (this.inSpaceRun && this.host.isKeyCode(this.currentToken)) {
							for (i = 0; i < this.extraSpace + this.extraRemainder; i++) {
								if (this.markIndexAt(this.tokenIndex) != -1) {
									g.setColor(16776994);
									g.fillRect(this.lineX - this.spaceWidth, this.lineY, this.spaceWidth, this.lineHeight);
								}

								if (this.markingMode) {
									if (this.markStart <= this.tokenIndex) {
										if (this.tokenIndex < this.cursor) {
											g.setColor(this.highlightColor);
											g.fillRect(this.lineX - this.spaceWidth, this.lineY, this.spaceWidth, this.lineHeight);
										}
									} else if (this.isBoldAt(this.tokenIndex)) {
										g.setColor(this.highlightColor);
										g.fillRect(this.lineX - this.spaceWidth, this.lineY, this.spaceWidth, this.lineHeight);
									}
								} else if (this.isBoldAt(this.tokenIndex)) {
									g.setColor(this.highlightColor);
									g.fillRect(this.lineX - this.spaceWidth, this.lineY, this.spaceWidth, this.lineHeight);
								}

								if (this.highlightRanges != null
										&& this.isHighlighted(this.tokenIndex)) {
									g.setColor(2289664);
									g.fillRect(this.lineX - this.spaceWidth, this.lineY, this.spaceWidth, this.lineHeight);
								}

								this.lineX -= this.spaceWidth;
								if (this.useAltFont) {
									g.drawImage(GlyphSet.separatorImage, this.lineX, this.lineY, 20);
								} else {
									g.drawImage(GlyphSet.separatorImage2, this.lineX, this.lineY, 20);
								}
							}

							this.extraRemainder = 0;
							--this.spaceCount;
							this.inSpaceRun = false;
						}

						// A 243 re-arms padding for the next word while padded words remain.
						if (this.currentToken == 243 && this.spaceCount > 0) {
							this.inSpaceRun = true;
						}

						if (this.markIndexAt(this.tokenIndex) != -1) {
							g.setColor(16776994);
							if (this.useAltFont) {
								g.fillRect(this.lineX - MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight);
							} else {
								g.fillRect(this.lineX - MBook.fonts.charWidth(this.currentToken), this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}
						}

						if (this.markingMode) {
							if (this.markStart <= this.tokenIndex) {
								if (this.tokenIndex < this.cursor) {
									g.setColor(this.highlightColor);
									if (this.useAltFont) {
										g.fillRect(this.lineX - MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight);
									} else {
										g.fillRect(this.lineX - MBook.fonts.charWidth(this.currentToken), this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
									}
								}
							} else if (this.isBoldAt(this.tokenIndex)) {
								g.setColor(this.highlightColor);
								if (this.useAltFont) {
									g.fillRect(this.lineX - MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight);
								} else {
									g.fillRect(this.lineX - MBook.fonts.charWidth(this.currentToken), this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
								}
							}
						} else if (this.isBoldAt(this.tokenIndex)) {
							g.setColor(this.highlightColor);
							if (this.useAltFont) {
								g.fillRect(this.lineX - MBook.fonts.altGlyphWidth(this.currentToken), this.lineY, MBook.fonts.altGlyphWidth(this.currentToken), this.lineHeight);
							} else {
								g.fillRect(this.lineX - MBook.fonts.charWidth(this.currentToken), this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
							}
						}

						if (this.highlightRanges != null && this.isHighlighted(this.tokenIndex)) {
							g.setColor(2289664);
							g.fillRect(this.lineX - MBook.fonts.charWidth(this.currentToken), this.lineY, MBook.fonts.charWidth(this.currentToken), this.lineHeight);
						}

						if (this.linkAt(this.tokenIndex) != -1) {
							g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
						}

						if (this.useAltFont) {
							MBook.fonts.drawAltGlyph(g, this.lineX, this.lineY, this.currentToken);
							textWidth = (short) MBook.fonts.altGlyphWidth(this.currentToken);
						} else {
							MBook.fonts.drawGlyph(g, this.lineX, this.lineY, this.currentToken);
							textWidth = (short) MBook.fonts.charWidth(this.currentToken);
						}

						this.lineX = (short) (this.lineX - textWidth);
					} else {
						++this.skipCount;
						if (this.linkAt(this.tokenIndex) != -1) {
							g.drawImage(this.host.imageX, this.lineX, this.lineY - 3, 17);
						}

						if (this.useAltFont) {
							MBook.fonts.drawAltGlyph(g, this.lineX + textWidth, this.lineY, this.currentToken);
						} else {
							MBook.fonts.drawGlyph(g, this.lineX + textWidth, this.lineY, this.currentToken);
						}
					}

					++this.tokenIndex;
					this.currentToken = Short.parseShort("" + this.tokens.elementAt(this.tokenIndex));
				}

				// A caret on the token that ends the line sits after the line's last glyph.
				if (this.cursorActive && this.cursor == this.tokenIndex) {
					this.host.caretIcon.setPosition(this.lineX, this.lineY);
					if (this.needsCursorUpdate) {
						this.cursorCoordinate = this.lineX;
						this.needsCursorUpdate = false;
					}
				}

				// End marker: nothing more to draw.
				if (this.currentToken == -1) {
					return;
				}

				// Past a 246 to the next line's first token; a 247 is left so the next iteration
				// starts the image.
				if (this.currentToken != 247) {
					++this.tokenIndex;
				}
			}
		}

	}

	/**
	 * Shows the caret on the first token of the top visible line, at the clip's top-right corner,
	 * with its column at the right edge.
	 */
	public final void startMarking() {
		this.cursorActive = true;
		this.cursor = Integer.parseInt(this.pageOffsets.elementAt(this.pageStart << 1) + "");
		this.lineInPage = 0;
		if (this.cursor == 0) {
			this.atTop = true;
		} else {
			this.atTop = false;
		}

		if (this.cursor == this.tokens.size() - 1) {
			this.atBottom = true;
		} else {
			this.atBottom = false;
		}

		if (this.pageStart == 0) {
			this.atFirstPage = true;
		} else {
			this.atFirstPage = false;
		}

		this.atLastPage = false;
		this.needsCursorUpdate = false;
		this.cursorCoordinate = (short) (this.clipX + this.clipWidth);
		this.host.caretIcon.setPosition(this.clipX + this.clipWidth, this.clipY);
		this.host.caretIcon.setVisible(true);
		this.host.caretIcon.start();
	}

	/**
	 * Like startMarking, but the cursor token and the caret's line relative to pageStart come from
	 * the caller, and atFirstPage follows sp alone.
	 */
	public final void startMarkingAt(int cursorpos, int sp) {
		this.cursorActive = true;
		this.cursor = cursorpos;
		this.lineInPage = sp;
		if (this.cursor == 0) {
			this.atTop = true;
		} else {
			this.atTop = false;
		}

		if (this.cursor == this.tokens.size() - 1) {
			this.atBottom = true;
		} else {
			this.atBottom = false;
		}

		if (sp == 0) {
			this.atFirstPage = true;
		} else {
			this.atFirstPage = false;
		}

		this.atLastPage = false;
		this.needsCursorUpdate = false;
		this.cursorCoordinate = (short) (this.clipX + this.clipWidth);
		this.host.caretIcon.setPosition(this.clipX + this.clipWidth, this.clipY);
		this.host.caretIcon.setVisible(true);
		this.host.caretIcon.start();
	}

	/**
	 * Hides the caret; cursor, lineInPage and cursorCoordinate become -1, so no token passes the
	 * caret test while painting.
	 */
	public final void stopMarking() {
		this.cursorActive = false;
		this.cursor = -1;
		this.lineInPage = -1;
		this.needsCursorUpdate = false;
		this.cursorCoordinate = -1;
		this.host.caretIcon.setVisible(false);
		this.host.caretIcon.stop();
		this.host.repaint();
	}

	/**
	 * True when the token's absolute offset lies inside some [start, end) pair of ranges. Bounds
	 * must come in pairs, since the loop reads ranges[i + 1] for each even i. E.g. ranges 100, 120
	 * with offsetBase 90 cover local tokens 10 to 29.
	 */
	private boolean isBoldAt(int cursorpos) {
		if (this.ranges != null) {
			for (int i = 0; i < this.ranges.size(); i += 2) {
				if (Integer.parseInt(this.ranges.elementAt(i) + "") <= cursorpos + this.offsetBase
						&& cursorpos + this.offsetBase < Integer.parseInt(this.ranges.elementAt(i + 1) + "")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the position in linkOffsets of the first entry equal to the token's absolute offset,
	 * or -1.
	 */
	public final int linkAt(int cursorpos) {
		if (this.linkOffsets != null) {
			for (int i = 0; i < this.linkOffsets.size(); i++) {
				if (Integer.parseInt(this.linkOffsets.elementAt(i) + "") == cursorpos + this.offsetBase) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Finds a link anywhere in the word holding the token: the token itself, then tokens before it
	 * back to a 243, 246 or 247 or to token 0, then tokens after it up to a 243. A 243, 246 or 247
	 * at cursorpos, a 246 or 247 met going forward, or the list's end gives -1.
	 */
	public final int linkIndexAt(int cursorpos) {
		int aux;
		if ((aux = this.linkAt(cursorpos)) != -1) {
			return aux;
		} else if (Short.parseShort("" + this.tokens.elementAt(cursorpos)) == 243) {
			return -1;
		} else if (Short.parseShort("" + this.tokens.elementAt(cursorpos)) == 246) {
			return -1;
		} else if (Short.parseShort("" + this.tokens.elementAt(cursorpos)) == 247) {
			return -1;
		} else {
			int i;
			int temp;
			if (cursorpos > 0) {
				i = cursorpos - 1;

				while (Short.parseShort("" + this.tokens.elementAt(i)) != 243
						&& Short.parseShort("" + this.tokens.elementAt(i)) != 246
						&& Short.parseShort("" + this.tokens.elementAt(i)) != 247) {
					temp = this.linkAt(i);
					if (temp != -1) {
						return temp;
					}

					if (i == 0) {
						break;
					}

					--i;
				}
			}

			if (cursorpos < this.tokens.size() - 1) {
				i = cursorpos + 1;

				while (Short.parseShort("" + this.tokens.elementAt(i)) != 243) {
					if (Short.parseShort("" + this.tokens.elementAt(i)) == 246) {
						return -1;
					}

					if (Short.parseShort("" + this.tokens.elementAt(i)) == 247) {
						return -1;
					}

					temp = this.linkAt(i);
					if (temp != -1) {
						return temp;
					}

					if (i == this.tokens.size() - 1) {
						return -1;
					}

					++i;
				}

				return -1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Each entry of highlightRanges starts a span highlightWidth long, stretched by skipCount, the
	 * isHarakat tokens drawn since the last reset; any miss resets skipCount to 0.
	 */
	private boolean isHighlighted(int cursorpos) {
		if (this.highlightRanges != null) {
			for (int i = 0; i < this.highlightRanges.size(); i++) {
				if (Integer.parseInt(this.highlightRanges.elementAt(i) + "") <= cursorpos + this.offsetBase
						&& cursorpos + this.offsetBase < Integer.parseInt(this.highlightRanges.elementAt(i) + "")
						+ this.highlightWidth + this.skipCount) {
					return true;
				}
			}
		}

		this.skipCount = 0;
		return false;
	}

	/**
	 * Empties text, line table, images, marks, links and ranges, and returns to the upright,
	 * non-full-screen layout with no caret or selection; imageEntries and the timers are left as
	 * they are.
	 */
	public final void reset() {
		this.linkOffsets.removeAllElements();
		this.selectedChars.removeAllElements();
		this.tokens.removeAllElements();
		this.pageOffsets.removeAllElements();
		this.pageImages.removeAllElements();
		this.markerOffsets.removeAllElements();
		this.ranges.removeAllElements();
		this.host.frameView.setFullScreen(false);
		this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
		this.highlightRanges = null;
		this.cursorActive = false;
		this.markingMode = false;
		this.highlightColor = 16776994;
		this.dirty = false;
		this.scrollPaused = false;
		this.hasSelection = false;
		this.needsRepaint = false;
		GameCanvas.paused = false;
	}

	/**
	 * Returns the pair number, not the list index, of the first [start, end) marker pair holding
	 * the token, made local by subtracting offsetBase. E.g. markers 100, 110, 200, 205 with
	 * offsetBase 90 give 10 to 19 and 110 to 114, so token 12 returns 0 and token 111 returns 1.
	 */
	public final int markIndexAt(int cursorpos) {
		int index = -1;

		for (int i = 0; i < this.markerOffsets.size(); i += 2) {
			++index;
			if (Integer.parseInt(this.markerOffsets.elementAt(i) + "") - this.offsetBase <= cursorpos
					&& cursorpos < Integer.parseInt(this.markerOffsets.elementAt(i + 1) + "")
					- this.offsetBase) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Sets the text clip; linesPerPage is left to setFontSize, which divides clipHeight, so this
	 * must come first. Rotated lines run along the clip height, less 10.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.clipX = (short) x;
		this.clipY = (short) y;
		this.clipWidth = (short) w;
		this.clipHeight = (short) h;
		if (GameCanvas.paused) {
			this.pageWidth = h - 10;
		} else {
			this.pageWidth = w;
		}

		if (MBook.FULLSCR == 0) {
			this.host.frameView.setFullScreen(false);
			this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
			return;
		}

		this.host.frameView.setFullScreen(true);
		this.host.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight - 45 - 2);
	}

	/**
	 * Picks the main or alternate glyph set and takes line height, 243 width and padding-step
	 * width from it. E.g. clipHeight 200 and lineHeight 16 give 12 lines. It must precede text
	 * loading, as rebuildPages divides image sizes by lineHeight.
	 */
	public final void setFontSize(boolean small) {
		this.useAltFont = small;
		if (small) {
			this.lineHeight = GlyphSet.altGlyphHeight;
			this.hyphenWidth = MBook.fonts.altGlyphWidth(243);
			this.spaceWidth = GlyphSet.separatorImage.getWidth();
		} else {
			this.lineHeight = GlyphSet.glyphHeight;
			this.hyphenWidth = MBook.fonts.charWidth(243);
			this.spaceWidth = GlyphSet.separatorImage2.getWidth();
		}

		this.linesPerPage = this.clipHeight / this.lineHeight;
	}

	/**
	 * Loads new text; offsetpos is the absolute offset of its first byte. Each byte becomes its
	 * unsigned value as a decimal string, e.g. -1 becomes 255, so the "-1" end marker cannot come
	 * from the data. rawData keeps a copy for the later rewraps, since wrapping changes tokens.
	 */
	public final void setText(byte[] data, int offsetpos) {
		this.offsetBase = offsetpos;
		this.tokens = null;
		this.tokens = new Vector();
		this.pageImages = new Vector();
		this.inImage = false;
		this.imageIndex = 0;
		// No data: one empty line (start 0, width 0) is appended to pageOffsets and only the end
		// marker is kept; no rewrap runs.
		if (data == null) {
			this.rawData = null;
			this.pageOffsets.addElement("0");
			this.pageOffsets.addElement("0");
			this.tokens.addElement("-1");
			this.tokensBackup = new Vector();
			this.tokensBackup.addElement("-1");
		} else {

			this.rawData = new byte[data.length];

			for (int i = 0; i < data.length; i++) {
				this.rawData[i] = data[i];
				if (data[i] < 0) {
					this.tokens.addElement("" + (data[i] + 256));
				} else {
					this.tokens.addElement("" + data[i]);
				}
			}

			this.tokens.addElement("-1");
			this.rebuildPages();
		}
		// In both cases the view, caret line and edit flags go back to the top.
		this.lastToken = this.tokens.size() - 1;
		this.pageStart = 0;
		this.lineInPage = 0;
		this.atFirstPage = true;
		this.atLastPage = false;
		this.atTop = true;
		this.atBottom = false;
		this.pendingRedraw = false;
		this.needsRepaint = false;
		this.hasSelection = false;
	}

	/**
	 * Replaces the markers with a copy of the given pairs of absolute offsets, which markIndexAt
	 * reads two at a time.
	 */
	public final void setMarks(Vector offsets) {
		this.markerOffsets.removeAllElements();

		for (int i = 0; i < offsets.size(); i++) {
			this.markerOffsets.addElement(offsets.elementAt(i));
		}

	}

	/**
	 * Copies single absolute offsets into linkOffsets, the list linkAt searches.
	 */
	public final void setHighlights(Vector offsets) {
		this.linkOffsets.removeAllElements();

		for (int i = 0; i < offsets.size(); i++) {
			this.linkOffsets.addElement(offsets.elementAt(i));
		}

	}

	/**
	 * Appends one bound; isBoldAt pairs the bounds in the order they were added.
	 */
	public final void addRangeBound(int offset) {
		this.ranges.addElement("" + offset);
	}

	public final void scrollTo(int target) {
		int loops;
		this.host.scrollPanel.reset();
		// Past the end: last screen, cursor on the last line's first token, or on the end marker
		// when that line is an image.
		if (target >= this.pageOffsets.size() / 2) {
			this.pageStart = (short) (this.pageOffsets.size() / 2 - this.linesPerPage);
			if (this.pageStart < 0) {
				this.pageStart = 0;
			}

			this.lineInPage = this.pageOffsets.size() / 2 - this.pageStart - 1;
			this.cursor = Integer.parseInt(this.pageOffsets.elementAt(this.pageOffsets.size() - 2) + "");
			if (Short.parseShort("" + this.tokens.elementAt(this.cursor)) == 247) {
				this.cursor = this.tokens.size() - 1;
			}

			this.atTop = false;
			this.atBottom = true;
			this.atFirstPage = false;
			this.atLastPage = true;
			this.host.scrollPanel.scroll(this.pageStart);
		} else if (target <= 0) {
			this.pageStart = 0;
			this.lineInPage = 0;
			this.cursor = 0;
			// The text opens with an image: the cursor moves past its name, the image lines are
			// counted, pageStart moves past them and lineInPage goes to the last row.
			if (Short.parseShort("" + this.tokens.elementAt(this.cursor)) == 247) {
				for (++this.cursor; Short.parseShort("" + this.tokens.elementAt(this.cursor)) != 247; ++this.cursor) {
					;
				}

				++this.cursor;

				this.imageLines = 0;
				loops = 1;

				while (Integer.parseInt("" + this.tokens.elementAt(Integer
						.parseInt("" + this.pageOffsets.elementAt(this.pageStart + loops << 1)))) == 247) {
					++this.imageLines;
					++loops;
				}

				this.pageStart += this.imageLines + 1;
				this.lineInPage = this.linesPerPage - 1;
				this.atTop = false;
				this.atBottom = false;
				this.atFirstPage = false;
				this.atLastPage = false;
			} else {
				this.atTop = true;
				this.atBottom = false;
				this.atFirstPage = true;
				this.atLastPage = false;
			}

			this.host.scrollPanel.scroll(this.pageStart);
		} else {
			if (target > this.pageOffsets.size() / 2 - this.linesPerPage) {
				--target;
				this.pageStart = (short) (this.pageOffsets.size() / 2 - this.linesPerPage);
				if (this.pageStart < 0) {
					this.pageStart = 0;
				}

				this.lineInPage = target - this.pageStart;
			} else {
				--target;
				this.pageStart = (short) target;
				this.lineInPage = 0;
			}

			this.cursor = Integer.parseInt(this.pageOffsets.elementAt(target << 1) + "");
			// The target line is an image: the cursor moves past its name and the extra image
			// lines are counted; near the end only lineInPage changes, otherwise pageStart is
			// shifted by the block and lineInPage goes to the last row.
			if (Short.parseShort("" + this.tokens.elementAt(this.cursor)) == 247) {
				for (++this.cursor; Short.parseShort("" + this.tokens.elementAt(this.cursor)) != 247; ++this.cursor) {
					;
				}

				++this.cursor;

				this.imageLines = 0;
				loops = 1;

				while (Integer.parseInt("" + this.tokens.elementAt(Integer
						.parseInt("" + this.pageOffsets.elementAt(this.pageStart + loops << 1)))) == 247) {
					++this.imageLines;
					++loops;
				}

				if (target + 1 > this.pageOffsets.size() / 2 - this.linesPerPage) {
					this.lineInPage = this.imageLines + 1;
				} else {
					this.lineInPage = this.linesPerPage - 1;
					this.pageStart += this.imageLines + 1;
					this.pageStart -= this.lineInPage;
				}
			}

			this.host.scrollPanel.scroll(this.pageStart);
		}

	}

	public final void seekPage(int target) {
		this.pageStart = 0;

		while (target >= Integer.parseInt(this.pageOffsets.elementAt(this.pageStart << 1) + "")) {
			if (target == Integer.parseInt(this.pageOffsets.elementAt(this.pageStart << 1) + "")) {
				if (this.pageStart + this.linesPerPage > this.pageOffsets.size() / 2) {
					this.pageStart = (short) (this.pageOffsets.size() / 2 - this.linesPerPage);
				}

				if (this.pageStart < 0) {
					this.pageStart = 0;
				}

				return;
			}

			++this.pageStart;
			if (this.pageStart << 1 >= this.pageOffsets.size()) {
				break;
			}
		}

		--this.pageStart;
		if (this.pageStart + this.linesPerPage > this.pageOffsets.size() / 2) {
			this.pageStart = (short) (this.pageOffsets.size() / 2 - this.linesPerPage);
		}

		if (this.pageStart < 0) {
			this.pageStart = 0;
		}

	}

	/**
	 * Caret as an absolute offset, on the same scale as the mark and link lists; with no caret the
	 * cursor is -1.
	 */
	public final int getCaret() {
		return this.cursor + this.offsetBase;
	}

	/**
	 * Scrolls only with no caret: '9' and '3' move a full screen down and up, '7' and '1' half a
	 * screen (linesPerPage / 2). Forward moves need a whole screen left after them. E.g. 30 lines,
	 * 8 per screen, pageStart 14: 22 <= 22, so it moves to 22, the last screen, and the bar is
	 * pinned to its end.
	 */
	public final void handleNavKey(int key) {
		switch (key) {
			case 57 :
				if (!this.cursorActive && this.pageStart + this.linesPerPage <= this.pageOffsets.size() / 2 - this.linesPerPage) {
					this.pageStart += this.linesPerPage;
					this.host.scrollPanel.scroll(this.linesPerPage);
					if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
						this.host.scrollPanel.scrollToEnd();
					}

					this.host.repaint();
				}
				break;
			case 51 :
				if (!this.cursorActive && this.pageStart - this.linesPerPage >= 0) {
					this.pageStart -= this.linesPerPage;
					this.host.scrollPanel.scroll(-this.linesPerPage);
					this.host.repaint();
				}
				break;
			case 55 :
				if (!this.cursorActive && this.pageStart + this.linesPerPage / 2 <= this.pageOffsets.size() / 2 - this.linesPerPage) {
					this.pageStart += this.linesPerPage / 2;
					this.host.scrollPanel.scroll(this.linesPerPage / 2);
					if (this.pageStart + this.linesPerPage >= this.pageOffsets.size() / 2) {
						this.host.scrollPanel.scrollToEnd();
					}

					this.host.repaint();
				}
				break;
			case 49 :
				if (!this.cursorActive && this.pageStart - this.linesPerPage / 2 >= 0) {
					this.pageStart -= this.linesPerPage / 2;
					this.host.scrollPanel.scroll(-(this.linesPerPage / 2));
					this.host.repaint();
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Sets the clip and, for the current orientation, pageWidth, linesPerPage and the scroll bar's
	 * place, then rewraps from rawData and returns to the top. Rotated, lines stack across the
	 * clip width, so linesPerPage is w / lineHeight. It needs rawData, so setText must have been
	 * given data.
	 */
	public final void setBoundsAndRebuild(int x, int y, int w, int h) {
		this.clipX = (short) x;
		this.clipY = (short) y;
		this.clipWidth = (short) w;
		this.clipHeight = (short) h;
		if (MBook.FULLSCR == 0) {
			this.host.frameView.setFullScreen(false);
			if (GameCanvas.paused) {
				this.pageWidth = this.clipHeight;
				this.linesPerPage = (short) (w / this.lineHeight);
				this.host.rotatedScrollBar.layout(47, GameCanvas.screenWidth - 47, 25);
			} else {
				this.pageWidth = w;
				this.linesPerPage = (short) (this.clipHeight / this.lineHeight);
				this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
			}
		} else {

			this.host.frameView.setFullScreen(true);
			if (GameCanvas.paused) {
				this.pageWidth = this.clipHeight;
				this.linesPerPage = (short) (w / this.lineHeight);
				this.host.rotatedScrollBar.layout(2, GameCanvas.screenWidth - 2, 0);
			} else {
				this.pageWidth = w;
				this.linesPerPage = (short) (this.clipHeight / this.lineHeight);
				this.host.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight - 45 - 2);
			}
		}

		// Starts from the raw bytes, since tokens still holds the previous wrap's 246 codes.
		this.tokens.removeAllElements();
		for (int i = 0; i < this.rawData.length; i++) {
			if (this.rawData[i] < 0) {
				this.tokens.addElement("" + (this.rawData[i] + 256));
			} else {
				this.tokens.addElement("" + this.rawData[i]);
			}
		}
		this.tokens.addElement("-1");
		this.rebuildPages();
		this.pageStart = 0;
		this.cursor = 0;
		this.lineInPage = 0;
		this.needsCursorUpdate = false;
		this.cursorCoordinate = (short) w;
		this.host.caretIcon.setPosition(x + w, y);
		this.markingMode = false;
	}

	/**
	 * Switches between the upright and rotated layouts, swaps the scroll bar in use and rewraps
	 * from rawData, because pageWidth and linesPerPage change axis and rebuildPages reloads the
	 * images turned or not. View, caret and marking mode return to the top.
	 */
	public final void toggleOrientation() {
		if (GameCanvas.paused) {
			GameCanvas.paused = false;
			this.host.rotatedScrollBar = null;
			if (!GameCanvas.paused) {
				this.host.bookPage.needsRedraw = true;
			}

			if (MBook.FULLSCR == 0) {
				this.host.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight
						- 45 - 3);
			} else {
				this.host.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight
						- 45 - 2);
			}

			this.pageWidth = this.clipWidth;
			this.linesPerPage = (short) (this.clipHeight / this.lineHeight);
			this.tokens.removeAllElements();
			for (int i = 0; i < this.rawData.length; i++) {
				if (this.rawData[i] < 0) {
					this.tokens.addElement("" + (this.rawData[i] + 256));
				} else {
					this.tokens.addElement("" + this.rawData[i]);
				}
			}

			this.tokens.addElement("-1");
			this.rebuildPages();
			this.pageStart = 0;
			this.cursor = 0;
			this.lineInPage = 0;
			this.needsCursorUpdate = false;
			this.cursorCoordinate = (short) this.clipWidth;
			this.host.caretIcon.setPosition(this.clipX + this.clipWidth, this.clipY + this.clipHeight);
			this.markingMode = false;
			if (this.host.frameView.isOverflowing()) {
				this.host.frameView.requestScroll(true);
			}
		} else {
			this.host.frameView.reset();
			GameCanvas.paused = true;
			this.host.bookPage.needsRedraw = false;
			// Rotated lines run along the clip height, less 10 as in setBounds.
			this.pageWidth = this.clipHeight - 10;
			// The rotated layout has its own scroll bar, rotatedScrollBar; the upright branch sets it to
			// null.
			this.host.rotatedScrollBar = new RotatedScrollBar(this.host, 10, 1);
			if (MBook.FULLSCR == 0) {
				this.host.rotatedScrollBar.layout(47, GameCanvas.screenWidth - 47, 25);
			} else {
				this.host.rotatedScrollBar.layout(2, GameCanvas.screenWidth - 2, 0);
			}

			this.linesPerPage = (short) (this.clipWidth / this.lineHeight);
			this.tokens.removeAllElements();

			for (int i = 0; i < this.rawData.length; i++) {
				if (this.rawData[i] < 0) {
					this.tokens.addElement("" + (this.rawData[i] + 256));
				} else {
					this.tokens.addElement("" + this.rawData[i]);
				}
			}

			this.tokens.addElement("-1");
			this.rebuildPages();
			this.pageStart = 0;
			this.cursor = 0;
			this.lineInPage = 0;
			this.needsCursorUpdate = false;
			this.cursorCoordinate = (short) this.clipWidth;
			this.host.caretIcon.setPosition(this.clipX + this.clipWidth, this.clipY + this.clipHeight);
			this.markingMode = false;
		}

	}

	/**
	 * Stops the scroll thread through its running flag and puts offsetY back to 0 so paint lines up
	 * whole lines again.
	 */
	public final void stopLineScroll() {
		if (this.lineScroll != null) {
			this.lineScroll.running = false;
			this.offsetY = 0;
			this.lineScroll = null;
		}

	}

	/**
	 * Cancels the pending auto-scroll step and drops both references, so startAutoScroll's null
	 * check can schedule a new one; delayTimer is left running.
	 */
	public final void cancelScroll() {
		if (this.scrollTimer != null) {
			scrollTimer.cancel();
			scrollTask = null;
			scrollTimer = null;
		}

	}

	/**
	 * Ends a running line-scroll animation and a pending auto-scroll step; BookPageView calls it
	 * before Up/Down, on its select key and when it leaves the book.
	 */
	public final void resetInput() {
		this.stopLineScroll();
		this.cancelScroll();
	}

	/**
	 * Auto-scroll runs only with a positive delay, scrollPaused clear, no cursor or marking, and
	 * GameCanvas.currentMode equal to 3. While one more step fits, it schedules a single
	 * AutoScrollTask after autoScrollDelay. At the end it sets a NextPageTask after one delay per
	 * visible line, e.g. 8 * 2000 = 16000 ms. The null checks keep at most one timer of each kind.
	 */
	public final void startAutoScroll() {
		if (this.autoScrollDelay > 0 && !this.scrollPaused && !this.cursorActive
				&& !this.markingMode && GameCanvas.currentMode == 3) {
			// With stepSize 1 this is pageStart + linesPerPage < line count, a line still below
			// the screen. E.g. 30 lines and 8 per screen: pageStart 21 schedules a step and 22
			// schedules the NextPageTask.
			if (this.pageStart + this.stepSize + this.linesPerPage - 1 < this.pageOffsets.size() / 2) {
				if (this.scrollTimer == null) {
					scrollTask = new AutoScrollTask(this);
					scrollTimer = new Timer();
					scrollTimer.schedule(scrollTask, autoScrollDelay);
				}
			} else if (this.delayTimer == null) {
				delayTask = new NextPageTask(this);
				delayTimer = new Timer();
				delayTimer.schedule(delayTask, this.linesPerPage * autoScrollDelay);
			}
		}

	}

	/**
	 * Acts only while bookPage.index + 2 is below items.size(). It returns to line 0, resets
	 * bookPage and schedules the next scroll step unless one is pending.
	 */
	public final void advancePage() {
		if (this.host.bookPage.pageIndex + 2 < this.host.bookPage.pageOffsets.size()) {
			this.pageStart = 0;
			this.host.bookPage.nextPage();
			this.host.repaint();
			if (this.scrollTimer == null) {
				scrollTask = new AutoScrollTask(this);
				scrollTimer = new Timer();
				scrollTimer.schedule(scrollTask, autoScrollDelay);
			}
		}

	}

	public final boolean isFlagSet() {
		return this.dirty;
	}

	public final void setFlag(boolean flag) {
		this.dirty = flag;
	}

	/**
	 * Turns marking on at the cursor with an empty selection at wrap level 0, or off with start,
	 * end, saved start and level all -1; selectedChars is not cleared here.
	 */
	public final void setSelecting(boolean state) {
		this.markingMode = state;
		if (state) {
			this.markStart = this.cursor;
			this.selectedEnd = this.markStart;
			this.savedMarkStart = this.markStart;
			this.markDepth = 0;
		} else {
			this.markStart = -1;
			this.selectedEnd = -1;
			this.savedMarkStart = -1;
			this.markDepth = -1;
		}

	}

	/**
	 * Clamps to 0 through pageCount - linesPerPage, e.g. 30 lines and 8 per screen turn 25 into
	 * 22, and every value becomes 0 when all lines fit on one screen.
	 */
	public final void setPageStart(int pageStart) {
		if (pageStart > this.pageCount - this.linesPerPage) {
			pageStart = this.pageCount - this.linesPerPage;
		}

		if (pageStart < 0) {
			pageStart = 0;
		}

		this.pageStart = pageStart;
	}

	/**
	 * True once a '#' deletion has set hasSelection, until setText or reset clears it, while more
	 * than the end marker remains.
	 */
	public final boolean hasSelectionRange() {
		if (this.hasSelection && this.tokens.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Static accessors let same-package classes read host and stepSize and set or clear the
	 * line-scroll thread and the delay timer and task.
	 */
	static short getStepSize(PagedTextView view) {
		return view.stepSize;
	}

	static GameCanvas getHost(PagedTextView view) {
		return view.host;
	}

	static LineScrollThread setLineScroll(PagedTextView view, LineScrollThread thread) {
		view.lineScroll = thread;
		return thread;
	}

	static Timer getDelayTimer(PagedTextView view) {
		return view.delayTimer;
	}

	/**
	 * Ignores task, clears delayTask and returns null.
	 */
	static NextPageTask clearDelayTask(PagedTextView view, NextPageTask task) {
		view.delayTask = null;
		return null;
	}

	static Timer clearDelayTimer(PagedTextView view, Timer timer) {
		view.delayTimer = null;
		return null;
	}
}
