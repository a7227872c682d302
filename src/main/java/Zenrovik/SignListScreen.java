package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen listing the records of the "signRS" store, with two modes: a two-row menu (listMode
 * false) and a scrolling list held in game.itemListPanel (listMode true). Menu row 0 leads to opening an
 * entry and row 1 to deleting one.
 */
public final class SignListScreen {
	/**
	 * Loaded once from a resource. If loading fails it stays null and is still handed to the list
	 * panel as its icon.
	 */
	private Image listIcon;
	private GameCanvas game;
	private boolean active;
	/**
	 * False shows the two-row menu drawn by paint; true hands display to game.itemListPanel. Each
	 * key branch checks this first.
	 */
	private boolean listMode;
	private int left;
	private int top;
	private int width;
	private int height;
	private RecordStore recordStore;
	/**
	 * Record count as of the last loadRecords or deleteSelected. When it is zero, no list panel is
	 * built and confirming shows a popup instead.
	 */
	private int recordCount;
	/**
	 * Row of entries that the list panel has focused. It is resynced from getFocusIndex after each
	 * up or down move and reset to 0 whenever a panel is reset or rebuilt.
	 */
	private int selectedIndex;
	/**
	 * One row per record: the title, then two fields kept as text and parsed to ints only when a
	 * page is opened.
	 */
	private String[][] entries;
	/**
	 * Label segments of all records, flattened into a single sequence.
	 */
	private Vector labels;
	/**
	 * For each record, the total number of labels up to and including it, as a string. Records
	 * with 2 and 1 labels give "2" and "3".
	 */
	private Vector itemCounts;
	private TiledLayer tiledBar;
	/**
	 * Y of the highlight bar, chosen in paint from focusIndex.
	 */
	private short drawY;
	/**
	 * Menu row 0 or 1. It stays set after entering list mode, so in list mode it still decides
	 * whether confirming opens or deletes.
	 */
	private int focusIndex;
	/**
	 * Centers a 50-pixel block in the area. For example, top 20 and height 250 give 20 + 100 =
	 * 120.
	 */
	private int startY;

	/**
	 * Builds the screen in menu mode: it reads the store, prepares a hidden list panel when
	 * records exist, and sizes the highlight bar that marks the focused menu row.
	 */
	public SignListScreen(GameCanvas game, int left, int top, int width, int height) {
		this.game = game;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		try {
			this.listIcon = Image.createImage("/gfx/66.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (GameCanvas.pointerMode) {
			game.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
		game.resetPanels();
		this.active = true;
		game.frameView.setActive(true);
		GameCanvas.currentMode = 6;
		this.labels = new Vector();
		this.itemCounts = new Vector();
		// Must run before the panel is built, because the panel takes the labels and itemCounts
		// vectors filled here.
		this.loadRecords();
		if (this.recordCount > 0) {
			if (game.itemListPanel != null) {
				// Stops any previous panel's scrolling before the reference is replaced.
				game.itemListPanel.stopScroll();
				game.itemListPanel = null;
			}
			this.game.itemListPanel = new ListPanel(game, this.labels, this.itemCounts, null, this.left, this.top, this.width, this.height);
			this.game.itemListPanel.setHints(this.game.imageM, this.game.imageN, this.game.imageL);
			this.game.itemListPanel.setNormalIcon(this.listIcon);
			// Stays hidden until a menu row is confirmed.
			this.game.itemListPanel.setVisible(false);
			this.game.scrollPanel.setVisible(false);
		}
		this.listMode = false;
		this.focusIndex = 0;
		this.startY = this.top + (this.height - 50) / 2;
		// The column count equals the area width in pixels minus the widths of the two end caps.
		this.tiledBar = new TiledLayer(this.width - this.game.highlightLeft.getWidth() - this.game.highlightRight.getWidth(), 1, this.game.highlightTile,
				this.game.highlightTile.getWidth(), this.game.highlightTile.getHeight());
		// Every cell gets tile index 1, so the bar is one repeated tile.
		this.tiledBar.fillCells(0, 0, this.width - this.game.highlightLeft.getWidth() - this.game.highlightRight.getWidth(), 1, 1);
	}

	public final void paint(Graphics g) {
		if (this.listMode) {
			// In list mode nothing is painted here; when there are no records only the back
			// command is shown.
			if (this.recordCount <= 0) {
				if (GameCanvas.pointerMode) {
					this.game.pointerPanel.setCommands(this.game.imageM, null, null);
				} else {
					this.game.frameView.drawCommands(g, this.game.imageM, null, null, false);
				}
				return;
			}
		} else {
			// drawChars moves leftwards, so starting half a width right of center centers the
			// text.
			drawChars(g, this.game.fontCodesP, GameCanvas.screenWidth / 2 + this.game.fontWidths[1] / 2, this.startY);
			if (this.focusIndex == 0) {
				this.drawY = (short) this.startY;
			}
			drawChars(g, this.game.fontCodesR, GameCanvas.screenWidth / 2 + this.game.fontWidths[3] / 2, this.startY + GlyphSet.altGlyphHeight);
			if (this.focusIndex == 1) {
				this.drawY = (short) (this.startY + GlyphSet.altGlyphHeight);
			}
			// The anchors are RIGHT|TOP (24) for the right cap and LEFT|TOP (20) for the left cap,
			// with the tiled middle placed between them.
			g.drawImage(this.game.highlightRight, this.left + this.width - 1, this.drawY, 24);
			g.drawImage(this.game.highlightLeft, this.left, this.drawY, 20);
			this.tiledBar.setPosition(this.left + this.game.highlightLeft.getWidth(), this.drawY);
			this.tiledBar.paint(g);
			if (GameCanvas.pointerMode) {
				this.game.pointerPanel.setCommands(this.game.imageM, null, this.game.imageO);
			} else {
				this.game.frameView.drawCommands(g, this.game.imageM, null, this.game.imageO, false);
			}
		}
	}

	public final void handleKeyPress(int keyCode) {
		switch (keyCode) {
		// Key -7 acts on the current mode. In list mode, the row chosen earlier in the menu
		// selects between opening and deleting the entry at selectedIndex.
		case -7:
			if (this.listMode) {
				if (this.recordCount > 0) {
					switch (this.focusIndex) {
					case 0:
						this.game.frameView.clear();
						this.game.bookPage = null;
						// The new view starts one screen width to the left, while the back path
						// uses plus one screen width.
						this.game.offsetX = -GameCanvas.screenWidth;
						this.game.bookPage = new BookPageView(this.game, this.left, this.top, this.width, this.height,
								this.entries[this.selectedIndex][0]);
						this.game.textView.highlightRanges = null;
						// Fields 1 and 2 of the entry become the two int arguments of openPage.
						this.game.bookPage.openPage(
								Integer.parseInt(this.entries[this.selectedIndex][1]),
								Integer.parseInt(this.entries[this.selectedIndex][2]), true);
						this.game.frameView.reset();
						if (GameCanvas.pointerMode) {
							this.game.pointerPanel.clear();
						}
						new ScreenTransition(this.game, 6, new boolean[] { true, false });
						// Deactivates through the game's reference rather than this, so it acts on
						// whatever screen the game currently holds.
						this.game.signListScreen.deactivate(false);
						break;
					case 1:
						this.deleteSelected();
						break;
					}
				}
			} else if (this.recordCount > 0) {
				switch (this.focusIndex) {
				case 0:
					// Opening uses the imageL hint and deleting uses imageN; deleteSelected keeps
					// imageN when it rebuilds the panel.
					this.game.itemListPanel.setHints(this.game.imageM, null, this.game.imageL);
					this.game.itemListPanel.setVisible(true);
					this.game.scrollPanel.setVisible(this.game.itemListPanel.hasMore);
					// Matches the panel reset, which starts focus at the first row.
					this.selectedIndex = 0;
					this.game.itemListPanel.reset();
					this.listMode = true;
					this.game.repaint();
					break;
				case 1:
					this.game.itemListPanel.setHints(this.game.imageM, null, this.game.imageN);
					this.game.itemListPanel.setVisible(true);
					this.game.scrollPanel.setVisible(this.game.itemListPanel.hasMore);
					this.selectedIndex = 0;
					this.game.itemListPanel.reset();
					this.listMode = true;
					this.game.repaint();
					break;
				}
			} else {
				// With no records, the textTableG popup runs for 1000 ms, reusing an existing
				// popup when there is one.
				if (this.game.popupView == null) {
					this.game.popupView = new Popup(this.game, this.game.textTableG, null, 1000L);
					this.game.popupView.start();
				} else {
					this.game.popupView.setContent(this.game.textTableG, null, 1000L);
					this.game.popupView.start();
				}
				this.game.repaint();
			}
			break;
		case -6:
			if (this.listMode) {
				// Leaves list mode but keeps the hidden list panel referenced; only the outer back
				// path clears it.
				this.listMode = false;
				if (this.game.itemListPanel != null) {
					this.game.itemListPanel.setVisible(false);
					this.game.itemListPanel.stopScroll();
				}
				this.game.scrollPanel.setVisible(false);
				this.active = true;
				this.game.repaint();
			} else {
				// Key -6 from the menu tears down the panel and popup, returns to the shelf view,
				// and drops the game's reference to this screen.
				this.game.caretIcon.stop();
				this.game.caretIcon.setVisible(false);
				if (this.game.itemListPanel != null) {
					this.game.itemListPanel.stopScroll();
					this.game.itemListPanel = null;
				}
				if (this.game.popupView != null) {
					this.game.popupView.stop();
					this.game.popupView = null;
				}
				this.game.offsetX = GameCanvas.screenWidth;
				this.game.shelfView.activate();
				// MBook.MSHOW decides the first flag passed to the transition.
				if (MBook.MSHOW == 0)
					new ScreenTransition(this.game, 2, new boolean[] { false, false });
				else
					new ScreenTransition(this.game, 2, new boolean[] { true, false });
				this.game.signListScreen = null;
			}
			break;
		case -1:
			if (this.listMode) {
				// After a load with records, itemCounts is non-empty, so this guard only fails
				// when the list is empty.
				if (this.itemCounts.size() > 0) {
					this.game.itemListPanel.selectPrevious();
					this.selectedIndex = this.game.itemListPanel.getFocusIndex();
				}
			} else {
				// Wraps around, so moving up from row 0 goes to row 1.
				--this.focusIndex;
				if (this.focusIndex < 0) {
					this.focusIndex = 1;
				}
				this.game.repaint();
			}
			break;
		case -2:
			if (this.listMode) {
				if (this.itemCounts.size() > 0) {
					this.game.itemListPanel.selectNext();
					this.selectedIndex = this.game.itemListPanel.getFocusIndex();
				}
			} else {
				++this.focusIndex;
				if (this.focusIndex > 1) {
					this.focusIndex = 0;
				}
				this.game.repaint();
			}
			break;
		case -5:
		default:
			break;
		}

	}

	/**
	 * Re-reads the whole store. When it is empty, entries, labels and itemCounts keep whatever
	 * they held before.
	 */
	private void loadRecords() {
		try {
			// Passing true creates the store if it is missing, so a new store reports zero
			// records.
			this.recordStore = RecordStore.openRecordStore("signRS", true);
			RecordEnumeration re = this.recordStore.enumerateRecords(null, null, false);
			this.recordCount = re.numRecords();

			if (this.recordCount > 0) {
				this.entries = new String[this.recordCount][3];
				this.labels = new Vector();
				this.itemCounts = new Vector();

				int itemIndex = 0;
				String rawRecord = null;
				// each record is "title:int:int:label[:label...]"
				for (; re.hasNextElement(); ++itemIndex) {
					// Bytes are turned into text with the platform default encoding.
					rawRecord = new String(re.nextRecord());
					int colonIndex = rawRecord.indexOf(":");
					this.entries[itemIndex][0] = rawRecord.substring(0, colonIndex);
					rawRecord = rawRecord.substring(colonIndex + 1);
					colonIndex = rawRecord.indexOf(":");
					this.entries[itemIndex][1] = rawRecord.substring(0, colonIndex);
					rawRecord = rawRecord.substring(colonIndex + 1);
					colonIndex = rawRecord.indexOf(":");
					this.entries[itemIndex][2] = rawRecord.substring(0, colonIndex);
					rawRecord = rawRecord.substring(colonIndex + 1);

					while ((colonIndex = rawRecord.indexOf(":")) != -1) {
						this.labels.addElement(rawRecord.substring(0, colonIndex));
						rawRecord = rawRecord.substring(colonIndex + 1);
					}

					// Whatever follows the last colon is the final label, and it may be empty.
					this.labels.addElement(rawRecord.substring(0, rawRecord.length()));
					this.itemCounts.addElement(this.labels.size() + "");
				}
			}

			this.recordStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-entry path: it reloads and opens straight into list mode with the panel visible, skipping
	 * the menu.
	 */
	public final void show() {
		this.game.resetPanels();
		this.loadRecords();
		if (this.recordCount > 0) {
			if (this.game.itemListPanel != null) {
				this.game.itemListPanel.stopScroll();
				this.game.itemListPanel = null;
			}
			this.game.itemListPanel = new ListPanel(this.game, this.labels, this.itemCounts, null, this.left, this.top, this.width, this.height);
			this.game.itemListPanel.setHints(this.game.imageM, this.game.imageN, this.game.imageL);
			this.game.itemListPanel.setNormalIcon(this.listIcon);
			this.game.itemListPanel.setVisible(true);
			this.game.itemListPanel.reset();
		}
		this.selectedIndex = 0;
		this.listMode = true;
		this.game.frameView.setActive(true);
		if (GameCanvas.pointerMode) {
			this.game.pointerPanel.setMode(1);
			GameCanvas.inputMode = 1;
		}
		GameCanvas.currentMode = 6;
	}

	/**
	 * i counts enumeration positions, so the record at position selectedIndex is deleted and all
	 * other records are parsed again into fresh arrays.
	 */
	private void deleteSelected() {
		try {
			int i = 0;
			this.recordStore = RecordStore.openRecordStore("signRS", true);
			RecordEnumeration re = this.recordStore.enumerateRecords(null, null, false);
			this.recordCount = re.numRecords();
			String rawRecord;
			int colonIndex;
			// With a single record, the whole store is deleted instead of one record.
			if (this.recordCount > 1) {
				--this.recordCount;
				this.entries = new String[this.recordCount][3];
				this.itemCounts.removeAllElements();
				this.labels.removeAllElements();

				int itemIndex = 0;
				while (re.hasNextElement()) {
					if (i != this.selectedIndex) {
						rawRecord = new String(re.nextRecord());
						colonIndex = rawRecord.indexOf(":");
						this.entries[itemIndex][0] = rawRecord.substring(0, colonIndex);
						rawRecord = rawRecord.substring(colonIndex + 1);
						colonIndex = rawRecord.indexOf(":");
						this.entries[itemIndex][1] = rawRecord.substring(0, colonIndex);
						rawRecord = rawRecord.substring(colonIndex + 1);
						colonIndex = rawRecord.indexOf(":");
						this.entries[itemIndex][2] = rawRecord.substring(0, colonIndex);
						rawRecord = rawRecord.substring(colonIndex + 1);

						while ((colonIndex = rawRecord.indexOf(":")) != -1) {
							this.labels.addElement(rawRecord.substring(0, colonIndex));
							rawRecord = rawRecord.substring(colonIndex + 1);
						}

						this.labels.addElement(rawRecord.substring(0, rawRecord.length()));
						this.itemCounts.addElement(this.labels.size() + "");
						++itemIndex;
					} else {
						// nextRecordId also moves the enumeration past the deleted record, which
						// keeps i aligned with the positions.
						this.recordStore.deleteRecord(re.nextRecordId());
					}

					++i;
				}
			} else {
				this.recordCount = 0;
				this.itemCounts.removeAllElements();
				this.labels.removeAllElements();
				this.entries = null;
				this.recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("signRS");
			}

			// The else branch has already closed the store before deleting it, so it is closed
			// here only when records remain.
			if (this.recordCount > 0) {
				this.recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		// When records remain, the panel is rebuilt with the delete hint. Otherwise it is removed
		// and list mode is left, so paint shows the menu again.
		if (this.recordCount > 0) {
			this.game.itemListPanel = new ListPanel(this.game, this.labels, this.itemCounts, null, this.left, this.top, this.width, this.height);
			this.game.itemListPanel.setHints(this.game.imageM, null, this.game.imageN);
			this.game.itemListPanel.setNormalIcon(this.listIcon);
			// The new list has its focus on the first entry.
			this.selectedIndex = 0;
		} else {
			this.game.itemListPanel.stopScroll();
			this.game.itemListPanel.setVisible(false);
			this.game.itemListPanel = null;
			this.listMode = false;
		}

		this.game.repaint();
	}

	/**
	 * Draws glyphs from right to left and returns their total width. With widths 8 and 6 from x =
	 * 100, the glyphs go at 100 and 92 and the result is 14.
	 */
	private static int drawChars(Graphics g, short[] chars, int x, int y) {
		int currentX = x;

		for (int i = 0; i < chars.length; ++i) {
			MBook.fonts.drawAltGlyph(g, currentX, y, chars[i]);
			currentX -= MBook.fonts.altGlyphWidth(chars[i]);
		}

		return x - currentX;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Only clears active, after which isActive returns false; the argument does not affect the
	 * result.
	 */
	public final void deactivate(boolean flag) {
		this.active = false;

	}
}
