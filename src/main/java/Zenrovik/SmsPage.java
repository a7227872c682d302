/*
 * Shows stored SMS records in three states: a two-entry menu, a list of record titles, and one
 * record opened in a BookPageView. keyPressed moves between the states and paint draws the
 * commands for the current one. Records live in the "smsRS" record store as colon-separated text:
 * a count, that many titles, then byte values, e.g. "2:Ali:Sara:5:-3". loadRecords fills titles
 * and titleEnds for the canvas's ListPanel, loadSelectedValues turns one record's trailing values
 * into selectedData, and deleteSelected removes one record and rebuilds the list. Each of these
 * opens a fresh unfiltered, unsorted enumeration and counts record positions in its order.
 */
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

public final class SmsPage {
    private GameCanvas canvas;
    private Image icon;
    private boolean active;
    private int x;
    private int y;
    private int width;
    private int height;
    private RecordStore recordStore;
    private int recordCount;
    /**
     * Position of a record in enumeration order, matched against a counter by loadSelectedValues
     * and deleteSelected.
     */
    private int selectedRecord;
    /**
     * Menu entry under the highlight: 0 leads to opening a record, 1 to deleting one, and the same
     * value picks the action when -7 is pressed in the list.
     */
    private int menuIndex;
    private int menuY;
    /**
     * Byte values of the opened record, handed to BookPageView; keeps its old contents if no
     * record matched.
     */
    private byte[] selectedData;
    private Vector titles;
    /**
     * For each record, the running total of titles so far as a decimal string; records with 2 and
     * 3 titles give "2" and "5".
     */
    private Vector titleEnds;
    /**
     * viewing means a record is open, listShown means the list is up, and neither means the menu
     * is showing.
     */
    private boolean viewing;
    private boolean listShown;
    private TiledLayer highlightBar;
    /**
     * Set only while painting the menu and then reused, so the bar stays on the last highlighted
     * entry.
     */
    private short highlightY;

    public SmsPage(GameCanvas canvas, int x, int y, int width, int height) {
        // In pointer mode, the pointer panel and the global input mode are both switched to 1
        // before the page is built.
        if (GameCanvas.pointerMode) {
            canvas.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        try {
            // If loading fails, icon stays null and the list is given a null icon.
            this.icon = Image.createImage("/gfx/68.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        canvas.resetPanels();
        this.active = true;
        canvas.frameView.setActive(true);
        GameCanvas.currentMode = 8;

        this.titles = new Vector();
        this.titleEnds = new Vector();

        // loadRecords must run before the list is built, because ListPanel gets the titles and
        // titleEnds it fills.
        loadRecords();

        // The list panel is built only when records exist. With no records, canvas.itemListPanel keeps
        // its previous value.
        if (this.recordCount > 0) {
            if (canvas.itemListPanel != null) {
                canvas.itemListPanel.stopScroll();
                canvas.itemListPanel = null;
            }
            canvas.itemListPanel = new ListPanel(canvas, this.titles, this.titleEnds, null, x, y, width, height);
            canvas.itemListPanel.setHints(canvas.selectKeyLabel, canvas.deleteKeyLabel, canvas.openKeyLabel);
            canvas.itemListPanel.setNormalIcon(this.icon);
            // The list starts hidden and is shown only after -7 on the menu.
            canvas.itemListPanel.setVisible(false);
        }

        canvas.scrollPanel.setVisible(false);
        this.viewing = false;
        this.listShown = false;
        this.menuIndex = 0;
        // Example: y 20 and height 200 give menuY 95, with the second entry one altGlyphHeight
        // lower.
        this.menuY = y + (height - 50) / 2;

        // One row with a column count equal to the width left between the two end caps, all filled
        // with tile 1; paint places it just right of the left cap.
        this.highlightBar = new TiledLayer(width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1, canvas.highlightTile, canvas.highlightTile.getWidth(), canvas.highlightTile.getHeight());
        this.highlightBar.fillCells(0, 0, width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1, 1);
    }

    public final void paint(Graphics g) {
        if (this.viewing) {
            if (GameCanvas.pointerMode) {
                this.canvas.pointerPanel.setCommands(this.canvas.selectKeyLabel, null, null);
            } else {
                this.canvas.frameView.drawCommands(g, this.canvas.selectKeyLabel, null, null, false);
            }
        } else if (this.listShown) {
            // With records present, this method paints nothing in the list state.
            if (this.recordCount <= 0) {
                if (GameCanvas.pointerMode) {
                    this.canvas.pointerPanel.setCommands(this.canvas.selectKeyLabel, null, null);
                } else {
                    this.canvas.frameView.drawCommands(g, this.canvas.selectKeyLabel, null, null, false);
                }
            }
        } else {
            // drawGlyphs draws leftward from x, so starting half of fontWidths[1] right of centre
            // centres a label of that width.
            drawGlyphs(g, this.canvas.fontCodesP, GameCanvas.screenWidth / 2 + this.canvas.fontWidths[1] / 2, this.menuY);
            if (this.menuIndex == 0) {
                this.highlightY = (short) this.menuY;
            }
            drawGlyphs(g, this.canvas.fontCodesR, GameCanvas.screenWidth / 2 + this.canvas.fontWidths[3] / 2, this.menuY + GlyphSet.altGlyphHeight);
            if (this.menuIndex == 1) {
                this.highlightY = (short) (this.menuY + GlyphSet.altGlyphHeight);
            }
            // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the caps hug both edges of the page at
            // the highlight row.
            g.drawImage(this.canvas.highlightRight, this.x + this.width - 1, this.highlightY, 24);
            g.drawImage(this.canvas.highlightLeft, this.x, this.highlightY, 20);
            this.highlightBar.setPosition(this.x + this.canvas.highlightLeft.getWidth(), this.highlightY);
            this.highlightBar.paint(g);
            if (GameCanvas.pointerMode) {
                this.canvas.pointerPanel.setCommands(this.canvas.selectKeyLabel, null, this.canvas.backKeyLabel);
            } else {
                this.canvas.frameView.drawCommands(g, this.canvas.selectKeyLabel, null, this.canvas.backKeyLabel, false);
            }
        }
    }

    /**
     * Dispatches by key code and state: -7 confirms, -6 goes back one state, -2 and -1 move
     * forward and back, and -4 and -3 are only forwarded while a record is open.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                if (!this.viewing) {
                    if (this.listShown) {
                        if (this.recordCount > 0) {
                            switch (this.menuIndex) {
                                case 0:
                                    // selectedData must be filled by loadSelectedValues before
                                    // BookPageView is built from it.
                                    this.viewing = true;
                                    loadSelectedValues();
                                    // Shifted one screen width left, the opposite sign of the
                                    // value used when leaving the page.
                                    this.canvas.offsetX = -GameCanvas.screenWidth;
                                    this.canvas.scrollPanel.setVisible(false);
                                    this.canvas.bookPage = new BookPageView(this.canvas, this.x, this.y, this.width, this.height, this.selectedData);
                                    this.canvas.textView.highlightRanges = null;
                                    this.canvas.itemListPanel.stopScroll();
                                    this.canvas.itemListPanel.setVisible(false);
                                    this.canvas.frameView.reset();
                                    this.canvas.frameView.clear();
                                    if (GameCanvas.pointerMode) {
                                        this.canvas.pointerPanel.setMode(1);
                                        GameCanvas.inputMode = 1;
                                        this.canvas.pointerPanel.reset();
                                    }
                                    new ScreenTransition(this.canvas, 6, new boolean[]{true, false});
                                    return;
                                case 1:
                                    deleteSelected();
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // Both menu entries reset the selection to the first item and show the list;
                    // they differ only in the hint label, open or delete.
                    if (this.recordCount > 0) {
                        switch (this.menuIndex) {
                            case 0:
                                this.selectedRecord = 0;
                                this.canvas.itemListPanel.setFocusIndex(0);
                                this.canvas.itemListPanel.setHints(this.canvas.selectKeyLabel, null, this.canvas.openKeyLabel);
                                this.canvas.itemListPanel.setVisible(true);
                                // The scroll bar appears only if the list reports more content
                                // than fits.
                                this.canvas.scrollPanel.setVisible(this.canvas.itemListPanel.hasMore);
                                this.listShown = true;
                                this.canvas.repaint();
                                return;
                            case 1:
                                this.selectedRecord = 0;
                                this.canvas.itemListPanel.setFocusIndex(0);
                                this.canvas.itemListPanel.setHints(this.canvas.selectKeyLabel, null, this.canvas.deleteKeyLabel);
                                this.canvas.itemListPanel.setVisible(true);
                                this.canvas.scrollPanel.setVisible(this.canvas.itemListPanel.hasMore);
                                this.listShown = true;
                                this.canvas.repaint();
                                return;
                            default:
                                return;
                        }
                    }
                    // With no records, an existing popup is reused with emptyMessage instead of
                    // building a new one.
                    if (this.canvas.popupView == null) {
                        this.canvas.popupView = new Popup(this.canvas, this.canvas.emptyMessage, null, 1000L);
                        this.canvas.popupView.start();
                    } else {
                        this.canvas.popupView.setContent(this.canvas.emptyMessage, null, 1000L);
                        this.canvas.popupView.start();
                    }
                    this.canvas.repaint();
                }
                return;
            case -6:
                // Going back from a record needs a list panel; without one the key is ignored and
                // viewing stays true.
                if (this.viewing) {
                    if (this.canvas.itemListPanel != null) {
                        this.viewing = false;
                        this.listShown = true;
                        this.canvas.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
                        this.canvas.itemListPanel.setVisible(true);
                        this.canvas.itemListPanel.updateScrollState();
                        this.canvas.scrollPanel.setVisible(this.canvas.itemListPanel.hasMore);
                        this.canvas.frameView.reset();
                        this.canvas.textView.handleKey(-6);
                        this.canvas.repaint();
                    }
                    return;
                } else if (this.listShown) {
                    // Back from the list to the menu; the panel is hidden and its scrolling
                    // stopped, but it is kept for the next -7.
                    this.listShown = false;
                    this.viewing = false;
                    if (this.canvas.itemListPanel != null) {
                        this.canvas.itemListPanel.setVisible(false);
                        this.canvas.itemListPanel.stopScroll();
                    }
                    this.canvas.scrollPanel.setVisible(false);
                    this.canvas.repaint();
                    return;
                } else {
                    // Back from the menu leaves the page: the list and popup are stopped and
                    // dropped, the shelf view is activated, and canvas.smsPage is cleared.
                    this.canvas.caretIcon.stop();
                    this.canvas.caretIcon.setVisible(false);
                    if (this.canvas.itemListPanel != null) {
                        this.canvas.itemListPanel.stopScroll();
                        this.canvas.itemListPanel = null;
                    }
                    if (this.canvas.popupView != null) {
                        this.canvas.popupView.stop();
                        this.canvas.popupView = null;
                    }
                    this.canvas.offsetX = GameCanvas.screenWidth;
                    this.canvas.shelfView.activate();
                    if (MBook.MSHOW == 0) {
                        new ScreenTransition(this.canvas, 2, new boolean[]{false, false});
                    } else {
                        new ScreenTransition(this.canvas, 2, new boolean[]{true, false});
                    }
                    this.canvas.smsPage = null;
                    return;
                }
            case -4:
                // While a record is open, these codes are handed to bookPage unchanged.
                if (this.viewing) {
                    this.canvas.bookPage.handleKey(-4);
                }
                return;
            case -3:
                if (this.viewing) {
                    this.canvas.bookPage.handleKey(-3);
                }
                return;
            case -2:
                if (this.viewing) {
                    this.canvas.bookPage.handleKey(-2);
                    return;
                } else if (this.listShown) {
                    // No titles means no list panel, so moving is skipped; otherwise
                    // selectedRecord follows the panel's focus index.
                    if (this.titleEnds.size() > 0) {
                        this.canvas.itemListPanel.selectNext();
                        this.selectedRecord = this.canvas.itemListPanel.getFocusIndex();
                    }
                    return;
                } else {
                    // Two entries wrapping around: 0 goes to 1, 1 goes back to 0.
                    this.menuIndex++;
                    if (this.menuIndex > 1) {
                        this.menuIndex = 0;
                    }
                    this.canvas.repaint();
                    return;
                }
            case -1:
                if (this.viewing) {
                    this.canvas.bookPage.handleKey(-1);
                    return;
                } else if (this.listShown) {
                    if (this.titleEnds.size() > 0) {
                        this.canvas.itemListPanel.selectPrevious();
                        this.selectedRecord = this.canvas.itemListPanel.getFocusIndex();
                    }
                    return;
                } else {
                    // Wraps the other way: 0 goes to 1.
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 1;
                    }
                    this.canvas.repaint();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Opens or creates "smsRS" and fills titles and titleEnds. Example: "2:Ali:Sara:5:-3" has its
     * first colon at 1 and count 2, adds "Ali" and "Sara", then adds "2" to titleEnds, ignoring
     * the byte values. Vectors are replaced only when records exist. On a RecordStoreException the
     * trace is printed and recordCount keeps its earlier value.
     */
    private void loadRecords() {
        try {
            this.recordStore = RecordStore.openRecordStore("smsRS", true);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            this.recordCount = enumeration.numRecords();

            if (this.recordCount > 0) {
                // New vectors, so lists handed to an earlier ListPanel are left as they were.
                this.titles = new Vector();
                this.titleEnds = new Vector();

                while (enumeration.hasNextElement()) {
                    String rec = new String(enumeration.nextRecord());
                    int colonIdx = rec.indexOf(":");
                    int messageCount = Integer.parseInt(rec.substring(0, colonIdx));
                    String message = rec.substring(colonIdx + 1);

                    for (int i = 0; i < messageCount; i++) {
                        int nextColon = message.indexOf(":");
                        this.titles.addElement(message.substring(0, nextColon));
                        message = message.substring(nextColon + 1);
                    }

                    this.titleEnds.addElement(new StringBuffer().append(this.titles.size()).append("").toString());
                }

                enumeration.reset();
            }

            this.recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Walks the enumeration to position selectedRecord, skips the count and titles, and parses
     * every remaining field with Byte.parseByte. Example: "2:Ali:Sara:5:-3" leaves "5:-3", giving
     * selectedData {5, -3}. A field that is not a byte in -128..127 throws NumberFormatException,
     * which is not caught here.
     */
    private void loadSelectedValues() {
        Vector v = new Vector();
        int i = 0;

        try {
            this.recordStore = RecordStore.openRecordStore("smsRS", true);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                if (i != this.selectedRecord) {
                    enumeration.nextRecord();
                    i++;
                } else {
                    String rec = new String(enumeration.nextRecord());
                    int sep1 = rec.indexOf(":");
                    int numItems = Integer.parseInt(rec.substring(0, sep1));
                    String remaining = rec.substring(sep1 + 1);

                    for (int j = 0; j < numItems; j++) {
                        // Each pass drops one title with its colon.
                        remaining = remaining.substring(remaining.indexOf(":") + 1);
                    }

                    int sep3;
                    while ((sep3 = remaining.indexOf(":")) != -1) {
                        v.addElement(remaining.substring(0, sep3));
                        remaining = remaining.substring(sep3 + 1);
                    }

                    // The last field has no colon after it, so it is added after the loop.
                    v.addElement(remaining.substring(0, remaining.length()));
                    this.selectedData = null;
                    this.selectedData = new byte[v.size()];

                    for (int j = 0; j < v.size(); j++) {
                        this.selectedData[j] = Byte.parseByte(new StringBuffer().append(v.elementAt(j)).append("").toString());
                    }

                    break;
                }
            }

            this.recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * With two or more records, deletes the one at selectedRecord and rebuilds titles from the
     * rest; e.g. 3 records with selectedRecord 1 keep records 0 and 2 and leave recordCount 2.
     * With one or none, the whole store is deleted instead.
     */
    private void deleteSelected() {
        try {
            this.recordStore = RecordStore.openRecordStore("smsRS", true);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            this.recordCount = enumeration.numRecords();

            if (this.recordCount > 1) {
                this.recordCount--;
                this.titles = new Vector();
                this.titleEnds = new Vector();

                int index = 0;

                while (enumeration.hasNextElement()) {
                    if (index != this.selectedRecord) {
                        String rec = new String(enumeration.nextRecord());
                        int colonIdx = rec.indexOf(":");
                        int messageCount = Integer.parseInt(rec.substring(0, colonIdx));
                        String message = rec.substring(colonIdx + 1);

                        for (int j = 0; j < messageCount; j++) {
                            int nextColon = message.indexOf(":");
                            this.titles.addElement(message.substring(0, nextColon));
                            message = message.substring(nextColon + 1);
                        }

                        this.titleEnds.addElement(new StringBuffer().append(this.titles.size()).append("").toString());
                        index++;
                    } else {
                        // nextRecordId advances the enumeration like nextRecord does, so index
                        // stays in step. With keepUpdated false, the remaining walk does not see
                        // the deletion.
                        this.recordStore.deleteRecord(enumeration.nextRecordId());
                        index++;
                    }
                }
            } else {
                // The store is closed before deleteRecordStore; a later openRecordStore with
                // create true makes it again.
                this.recordCount = 0;
                this.titleEnds.removeAllElements();
                this.titles.removeAllElements();
                this.recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("smsRS");
            }

            // Closes only in the first branch, since the other has already closed the store before
            // deleting it.
            if (this.recordCount > 0) {
                this.recordStore.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }

        // If records remain, the list is rebuilt on the new vectors with focus on the first item.
        // If none remain, the panel is hidden and dropped, and listShown is cleared so the page
        // shows the menu.
        if (this.recordCount > 0) {
            this.canvas.itemListPanel = new ListPanel(this.canvas, this.titles, this.titleEnds, null, this.x, this.y, this.width, this.height);
            this.canvas.itemListPanel.setHints(this.canvas.selectKeyLabel, null, this.canvas.deleteKeyLabel);
            this.canvas.itemListPanel.setNormalIcon(this.icon);
            this.selectedRecord = 0;
            this.canvas.itemListPanel.setFocusIndex(0);
        } else {
            this.canvas.itemListPanel.stopScroll();
            this.canvas.itemListPanel.setVisible(false);
            this.canvas.scrollPanel.setVisible(false);
            this.canvas.itemListPanel = null;
            this.listShown = false;
        }

        this.canvas.repaint();
    }

    // Draws the glyphs right to left starting at x and returns the width used.
    private static int drawGlyphs(Graphics g, short[] chars, int x, int y) {
        // Example: glyph widths 6 and 7 from x 100 leave cursor at 87 and return 13.
        int cursor = x;

        for (int i = 0; i < chars.length; i++) {
            MBook.fonts.drawAltGlyph(g, cursor, y, chars[i]);
            cursor -= MBook.fonts.altGlyphWidth(chars[i]);
        }

        return x - cursor;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
