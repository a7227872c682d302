/*
 * Runs a four-row notes menu and the states behind it: writing a new note, listing stored notes to
 * view, edit or delete them, and showing an open note through canvas.bookPage. The booleans
 * viewing and selecting pick the state, with both false meaning the menu, and cursor keeps the
 * menu row that led there, so handleKey, onSelect and paint all branch on the same three fields.
 * Notes live in the RecordStore "noteRS" as text records. loadNotes flattens their item fields
 * into texts, with cumulative ends in pageEnds and ids in recordIds. loadSelectedNote,
 * deleteCurrentNote and the list panel all address a note by its position in that order. saveNote
 * writes the open note back and reloads everything, and it runs both from onSelect and from paint
 * whenever bookPage holds marks while a note is open.
 */
package Zenrovik;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Pressing -6 in the menu clears canvas.noteScreen, which is how this screen gives up control. The
 * active flag stays true until deactivate is called.
 */
public final class NoteScreen {
    private GameCanvas canvas;
    /**
     * Set true by the constructor and false only by deactivate; within this class only isActive
     * reads it.
     */
    private boolean active;

    /**
     * Screen rectangle shared by the menu, the list panel and the note page; paint clips the menu
     * to it.
     */
    private int originX, originY, width, height;

    /**
     * Each method that opens noteRS closes it again before returning when no exception occurs, so
     * the handle is not held between calls.
     */
    private RecordStore store;
    /**
     * texts holds every note's item fields in record order. pageEnds[k] is the index in texts just
     * past note k's items, stored as a String. recordIds[k] is note k's record id as a String.
     * pageItems is the item list that the next saveNote writes. For example, records "2:5:9:1:2"
     * and "1:7:3" give texts [5, 9, 7] and pageEnds [2, 3].
     */
    private Vector texts, pageEnds, recordIds, pageItems;
    /**
     * Icon handed to each list panel; it stays null if /gfx/67.png fails to load.
     */
    private Image background;
    /**
     * One-row band of highlightTile cells drawn between highlightLeft and highlightRight under the
     * focused menu row.
     */
    private TiledLayer tiles;

    /**
     * selectedIndex is a note's position in record order. cursor is the menu row 0..3, and it
     * keeps naming the chosen action while the list or a note is open. baseY is the top of menu
     * row 0. selectedRecordId is -1 for a new note that has no record yet.
     */
    private int noteCount, selectedIndex, cursor, baseY, selectedRecordId;
    /**
     * Byte content of the note being opened or saved; loadSelectedNote and saveNote each replace
     * it.
     */
    private byte[] payload;
    /**
     * Both flags are true after a note is opened from the list. Every method tests viewing first,
     * so it takes precedence, and backing out of the note clears it and returns to the list.
     */
    private boolean viewing, selecting;
    /**
     * cursorY is the y of the focused row from the last menu paint, scrollOffset shifts every menu
     * row, itemY is scratch for the row being drawn, and fittingRows is set once by the
     * constructor.
     */
    private short cursorY, scrollOffset, itemY = 0, fittingRows = 0;

    /**
     * Takes over the canvas for the area (x, y, w, h): it resets the shared panels, marks the
     * frame active, loads the notes and, when any exist, builds a hidden list panel over them,
     * after stopping and replacing any earlier one. A failed image load is only printed.
     */
    public NoteScreen(GameCanvas root, int x, int y, int w, int h) {
        if (GameCanvas.pointerMode) {
            root.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }
        canvas = root;
        originX = x;
        originY = y;
        width = w;
        height = h;
        try {
            background = Image.createImage("/gfx/67.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        canvas.resetPanels();
        this.active = true;
        canvas.frameView.setActive(true);
        GameCanvas.currentMode = 7;
        texts = new Vector();
        pageEnds = new Vector();
        pageItems = new Vector();
        recordIds = new Vector();
        // loadNotes may swap in new vectors, so the list panel has to be built after it, over the
        // vectors it leaves.
        loadNotes();

        if (noteCount > 0) {
            if (canvas.itemListPanel != null) {
                canvas.itemListPanel.stopScroll();
                canvas.itemListPanel = null;
            }
            canvas.itemListPanel = new ListPanel(canvas, texts, pageEnds, null,
                    originX, originY, width, height);
            canvas.itemListPanel.setNormalIcon(background);
            canvas.itemListPanel.setVisible(false);
            canvas.scrollPanel.setVisible(false);
        }

        viewing = false;
        selecting = false;
        cursor = 0;
        // Short areas list the rows from the top and may scroll. Areas 100 px or taller centre a
        // 100 px block instead; for example, height 160 puts row 0 at originY + 30.
        if (height < 100) {
            baseY = originY;
            // fittingRows is the number of menu rows that fit, and 0 turns scrolling off in handleKey.
            fittingRows = (short) (height / GlyphSet.altGlyphHeight);
        } else {
            baseY = originY + (height - 100) / 2;
            fittingRows = 0;
        }

        // The column count equals the pixel gap between the two highlight caps. Any part of the
        // band past the area's right edge is cut by the clip that paint sets.
        tiles = new TiledLayer(
                width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1,
                canvas.highlightTile, canvas.highlightTile.getWidth(),
                canvas.highlightTile.getHeight());
        // TiledLayer numbers tiles from 1, with 0 meaning empty, so every cell shows the first
        // tile of highlightTile.
        tiles.fillCells(0, 0,
                width - canvas.highlightLeft.getWidth() - canvas.highlightRight.getWidth(), 1,
                1);
        // No title input is pending when the screen opens; onSelect tests this field to decide
        // whether to open one.
        canvas.textInputPanel = null;
    }

    /**
     * In the list state this draws only the command bar, and only when there are no notes;
     * otherwise the list panel is left to show itself. In pointer mode the command labels go to
     * pointerPanel instead of being drawn.
     */
    public final void paint(Graphics g) {
        if (viewing) {

            // While a note is open, any marks in bookPage trigger a save from inside paint. The
            // marks and selection flags are then cleared, so the next paint does not save again.
            if (canvas.bookPage.marks.size() > 0) {
                if (GameCanvas.pointerMode) {
                    canvas.pointerPanel.setMode(2);
                    GameCanvas.inputMode = 2;
                }
                canvas.caretIcon.start();
                pageItems.removeAllElements();
                for (int i = 0; i < canvas.bookPage.marks.size(); i++) {
                    // Each mark must read as a short, or parseShort throws. The result is kept as
                    // a String because saveNote parses it again with parseInt.
                    pageItems.addElement(Short.parseShort(canvas.bookPage.marks.elementAt(i)
                            + "")
                            + "");
                }
                // Once saved, selectedRecordId is no longer -1, so the next save through onSelect
                // replaces a record instead of asking for a title. saveNote keeps the id of the
                // record it adds.
                saveNote();
                canvas.bookPage.marks.removeAllElements();
                canvas.textView.hasSelection = false;
                canvas.textView.needsRepaint = false;
                canvas.textView.scrollPaused = true;
                canvas.inputBuffer.clear();
                canvas.textInputPanel = null;
            }
            // The save command is offered only when the text view has a selected range, the same
            // test onSelect makes before saving.
            if (canvas.textView.hasSelectionRange()) {
                if (GameCanvas.pointerMode) {
                    canvas.pointerPanel.setCommands(canvas.backKeyLabel, null,
                            canvas.saveKeyLabel);
                    return;
                }
                canvas.frameView.drawCommands(g, canvas.backKeyLabel, null, canvas.saveKeyLabel,
                        false);
                return;
            }
            if (GameCanvas.pointerMode) {
                canvas.pointerPanel.setCommands(canvas.backKeyLabel, null, null);
                return;
            }
            canvas.frameView.drawCommands(g, canvas.backKeyLabel, null, null, false);
            return;
        }

        if (selecting) {
            if (noteCount <= 0) {
                if (GameCanvas.pointerMode) {
                    canvas.pointerPanel.setCommands(canvas.backKeyLabel, null, null);
                    return;
                }
                canvas.frameView.drawCommands(g, canvas.backKeyLabel, null, null, false);
                return;
            }
        } else {
            // Rows are clipped to the area so that scrolled rows don't spill over. Row k sits at
            // baseY + k * altGlyphHeight + scrollOffset.
            g.setClip(originX, originY, width, height);
            itemY = (short) (baseY + scrollOffset);
            // drawRow lays glyphs leftward from its start, so starting half of fontWidths[0] right
            // of centre centres the row. For example, width 40 on a 176 px screen runs from x 108
            // to 68.
            drawRow(g, canvas.fontCodesO, GameCanvas.screenWidth / 2 + canvas.fontWidths[0] / 2, itemY);
            // cursorY keeps the y of whichever row matches cursor, for the highlight drawn below.
            if (cursor == 0) {
                cursorY = itemY;
            }
            itemY = (short) (baseY + GlyphSet.altGlyphHeight + scrollOffset);
            drawRow(g, canvas.fontCodesP, GameCanvas.screenWidth / 2 + canvas.fontWidths[1] / 2, itemY);
            if (cursor == 1) {
                cursorY = itemY;
            }
            itemY = (short) (baseY + (GlyphSet.altGlyphHeight << 1) + scrollOffset);
            drawRow(g, canvas.fontCodesQ, GameCanvas.screenWidth / 2 + canvas.fontWidths[2] / 2, itemY);
            if (cursor == 2) {
                cursorY = itemY;
            }
            itemY = (short) (baseY + GlyphSet.altGlyphHeight * 3 + scrollOffset);
            drawRow(g, canvas.fontCodesR, GameCanvas.screenWidth / 2 + canvas.fontWidths[3] / 2, itemY);
            if (cursor == 3) {
                cursorY = itemY;
            }
            // The right cap is anchored by its right edge one pixel inside the area, the left cap
            // sits at originX, and the tile band starts at the left cap's right edge.
            g.drawImage(canvas.highlightRight, originX + width - 1, cursorY,
                    Graphics.RIGHT | Graphics.TOP);
            g.drawImage(canvas.highlightLeft, originX, cursorY,
                    Graphics.LEFT | Graphics.TOP);
            tiles.setPosition(originX + canvas.highlightLeft.getWidth(), cursorY);
            tiles.paint(g);
            // The clip goes back to the full screen so the command bar outside the area can draw.
            g.setClip(0, 0, GameCanvas.screenWidth,GameCanvas.screenHeight);
            if (GameCanvas.pointerMode) {
                canvas.pointerPanel.setCommands(canvas.backKeyLabel, null, canvas.selectKeyLabel);
                return;
            }
            canvas.frameView.drawCommands(g, canvas.backKeyLabel, null, canvas.selectKeyLabel, false);
        }
    }

    /**
     * Every action is ignored unless inputBuffer is enabled, except the digit, '*' and '#' keys. In
     * the list state, up and down only move the list focus when it holds entries.
     */
    public final void handleKey(int keyCode) {
        // Each case either returns or breaks out of the switch, and a break hands the key on to
        // textView at the end.
        switch (keyCode) {
            case -7:
                // -7 acts as select in every state.
                if (canvas.inputBuffer.isActive()) {
                    onSelect();
                }
                return;
            // -6 steps back one state: from a note to the menu or list, from the list to the menu,
            // and from the menu out of the screen.
            case -6:
                if (canvas.inputBuffer.isActive()) {
                    if (viewing) {
                        if (GameCanvas.pointerMode) {
                            canvas.pointerPanel.setMode(1);
                            GameCanvas.inputMode = 1;
                        }
                        canvas.scrollPanel.setVisible(false);
                        // A new note (row 0) was opened straight from the menu, so back returns
                        // there and drops the page.
                        if (cursor == 0) {
                            viewing = false;
                            canvas.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
                            if (canvas.itemListPanel != null)
                                canvas.itemListPanel.updateScrollState();
                            canvas.caretIcon.stop();
                            canvas.caretIcon.setVisible(false);
                            canvas.scrollPanel.setVisible(false);
                            canvas.frameView.reset();
                            canvas.textView.handleKey(-6);
                            canvas.textView.reset();
                            canvas.bookPage = null;
                            canvas.repaint();
                            return;
                        }
                        // Notes opened from the list go back to it. With no list panel, the key
                        // only hides the scroll bar and resets the pointer mode.
                        if (canvas.itemListPanel == null) {
                            return;
                        }
                        viewing = false;
                        selecting = true;
                        canvas.caretIcon.stop();
                        canvas.caretIcon.setVisible(false);
                        // selectedIndex restarts at 0 here; it is next updated from getFocusIndex
                        // when -2 or -1 moves through the list.
                        selectedIndex = 0;
                        canvas.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
                        canvas.itemListPanel.setVisible(true);
                        canvas.itemListPanel.updateScrollState();
                        canvas.itemListPanel.reset();
                        canvas.frameView.reset();
                        canvas.textView.handleKey(-6);
                        canvas.textView.reset();
                        canvas.bookPage = null;
                        canvas.scrollPanel.setVisible(canvas.itemListPanel.hasMore);
                        canvas.repaint();
                        return;
                    }
                    // From the list, back returns to the menu. The list panel is hidden but kept,
                    // so rows 1 to 3 reuse it when the list is opened again.
                    if (selecting) {
                        selecting = false;
                        viewing = false;
                        if (canvas.itemListPanel != null) {
                            canvas.itemListPanel.setVisible(false);
                            canvas.scrollPanel.setVisible(false);
                            canvas.itemListPanel.stopScroll();
                        }
                        canvas.repaint();
                        return;
                    }
                    // From the menu, back leaves the screen: it stops the caret, drops the list
                    // panel and popup, hands over to shelfView with a transition, and clears
                    // canvas.noteScreen.
                    canvas.caretIcon.stop();
                    canvas.caretIcon.setVisible(false);
                    if (canvas.itemListPanel != null) {
                        canvas.itemListPanel.stopScroll();
                        canvas.itemListPanel = null;
                    }
                    if (canvas.popupView != null) {
                        canvas.popupView.stop();
                        canvas.popupView = null;
                    }
                    canvas.offsetX = GameCanvas.screenWidth;
                    canvas.shelfView.activate();
                    // The transition's first flag follows MBook.MSHOW, and it is true unless MSHOW
                    // is 0.
                    if (MBook.MSHOW == 0) {
                        new ScreenTransition(canvas, 2, new boolean[]{false, false});
                    } else {
                        new ScreenTransition(canvas, 2, new boolean[]{true, false});
                    }
                    canvas.noteScreen = null;
                    return;
                }
                return;
            case -5:
                // While a note is open, fire is passed on only for the new and edit rows
                if (viewing) {
                    // Here fire also needs inputBuffer to be inactive, the opposite of the other
                    // keys.
                    if (cursor != 0 && cursor != 2 || canvas.inputBuffer.isActive()) {
                        return;
                    }
                    break;
                }
                // In the menu and list states, fire does the same as -7.
                if (canvas.inputBuffer.isActive()) {
                    onSelect();
                }
                return;
            case -4:
                if (canvas.inputBuffer.isActive()) {
                    // The sideways keys matter only on an open note, where bookPage handles them.
                    if (viewing) {
                        canvas.bookPage.handleKey(-4);
                    }
                    return;
                }
                return;
            case -3:
                if (canvas.inputBuffer.isActive()) {
                    if (viewing) {
                        canvas.bookPage.handleKey(-3);
                    }
                    return;
                }
                return;
            case -2:
                if (canvas.inputBuffer.isActive()) {
                    if (viewing) {
                        canvas.bookPage.handleKey(-2);
                        return;
                    }
                    if (selecting) {
                        // Checking pageEnds guards against an empty list, and selectedIndex
                        // follows the list panel's focus.
                        if (pageEnds.size() > 0) {
                            canvas.itemListPanel.selectNext();
                            selectedIndex = canvas.itemListPanel.getFocusIndex();
                        }
                        return;
                    } else {
                        // Menu focus wraps, so moving down from row 3 goes to row 0 and the scroll
                        // resets.
                        cursor++;
                        if (cursor > 3) {
                            cursor = 0;
                        }
                        // Scrolls so the cursor row stays on screen. For example, with fittingRows 2
                        // and cursor 3 the offset is -2 glyph heights, and row 3 is drawn one row
                        // below baseY.
                        if (cursor >= fittingRows && fittingRows > 0) {
                            scrollOffset = (short) (-GlyphSet.altGlyphHeight * (cursor - 1));
                        } else {
                            scrollOffset = 0;
                        }
                        canvas.repaint();
                    }
                    return;
                }
                return;
            case -1:
                if (canvas.inputBuffer.isActive()) {
                    if (viewing) {
                        canvas.bookPage.handleKey(-1);
                        return;
                    }
                    if (selecting) {
                        if (pageEnds.size() > 0) {
                            canvas.itemListPanel.selectPrevious();
                            selectedIndex = canvas.itemListPanel.getFocusIndex();
                        }
                        return;
                    } else {
                        // Moving up from row 0 wraps to row 3, with the same scroll rule as moving
                        // down.
                        cursor--;
                        if (cursor < 0) {
                            cursor = 3;
                        }
                        if (cursor >= fittingRows && fittingRows > 0) {
                            scrollOffset = (short) (-GlyphSet.altGlyphHeight * (cursor - 1));
                        } else {
                            scrollOffset = 0;
                        }
                        canvas.repaint();
                    }
                    return;
                }
                return;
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
                // These are '#', '*' and '0'–'9' in MIDP key codes. They reach textView only
                // while a note is being written (cursor 0) or edited (cursor 2).
                if (viewing && (cursor == 0 || cursor == 2)) {
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through a break: fire on the new or edit page, or a digit, '*' or '#'
        // there.
        canvas.textView.handleKey(keyCode);
    }

    // Each record is "count:item...:byte...", the first count fields being list items.
    private void loadNotes() {
        // Opening with create set to true makes an empty store when none exists. noteCount is then
        // 0 and the vectors are left as they were.
        try {
            store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            noteCount = enumeration.numRecords();
            if (noteCount > 0) {
                texts = new Vector();
                pageEnds = new Vector();
                recordIds = new Vector();
                while (enumeration.hasNextElement()) {
                    String recordText = new String(enumeration.nextRecord());
                    int idx = recordText.indexOf(":");
                    // The count before the first ':' must parse as an int. Only
                    // RecordStoreException subclasses are caught, so a malformed record ends the
                    // load with a runtime exception.
                    int size = Integer.parseInt(recordText.substring(0, idx));
                    recordText = recordText.substring(idx + 1);
                    // Each item must be followed by ':', which holds because saveNote writes at
                    // least one byte after the items. The byte fields are not read here.
                    for (int i = 0; i < size; i++) {
                        idx = recordText.indexOf(":");
                        texts.addElement(recordText.substring(0, idx));
                        recordText = recordText.substring(idx + 1);
                    }
                    // Stores a cumulative end; for example, item counts 2 and then 3 give pageEnds
                    // 2 and 5.
                    pageEnds.addElement(texts.size() + "");
                }
                // A second pass over the same enumeration collects the ids, so recordIds[k] lines
                // up with pageEnds[k] by position.
                enumeration.reset();
                while (enumeration.hasNextElement())
                    recordIds.addElement(enumeration.nextRecordId() + "");
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /**
     * Fills payload with the byte fields of the note at position selectedIndex, counting records
     * in enumeration order as loadNotes does. For "2:5:9:1:-2" it skips 5 and 9 and yields {1,
     * -2}. If no record sits at that position, payload keeps its previous value.
     */
    private void loadSelectedNote() {
        Vector data = new Vector();
        int index = 0;
        try {
            store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                if (index == selectedIndex) {
                    String recordText = new String(enumeration.nextRecord());
                    int idx = recordText.indexOf(":");
                    int size = Integer.parseInt(recordText.substring(0, idx));
                    recordText = recordText.substring(idx + 1);
                    for (int i = 0; i < size; i++) {
                        idx = recordText.indexOf(":");
                        recordText = recordText.substring(idx + 1);
                    }
                    // Every field after the items is a byte. The last one has no trailing ':' and
                    // is added after the loop.
                    while ((idx = recordText.indexOf(":")) != -1) {
                        data.addElement(recordText.substring(0, idx));
                        recordText = recordText.substring(idx + 1);
                    }
                    data.addElement(recordText.substring(0, recordText.length()));
                    payload = null;
                    payload = new byte[data.size()];
                    for (int i = 0; i < data.size(); i++)
                        payload[i] = Byte.parseByte(data.elementAt(i) + "");
                    break;
                }
                // Records before the chosen one are read only to move the enumeration forward.
                enumeration.nextRecord();
                index++;
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /**
     * Carries out select for the current state: it saves from an open note, acts on the focused
     * note in the list, or opens a page or the list from the menu.
     */
    private void onSelect() {
        if (viewing) {
            if (cursor != 0 && cursor != 2 || !canvas.textView.hasSelectionRange()) {
                return;
            }
            // For an unsaved new note, select opens a TextInputPanel at most once and saves
            // nothing yet.
            if (selectedRecordId == -1) {
                if (canvas.textInputPanel == null) {
                    canvas.caretIcon.stop();
                    canvas.caretIcon.setActive(true);
                    canvas.frameView.reset();
                    canvas.textView.scrollPaused = false;
                    canvas.textInputPanel = new TextInputPanel(canvas,
                            canvas.inputTitleText, 7, true);
                    canvas.repaint();
                }
                return;
            }
            // Replacing an existing note appends a new record and deletes the old one in saveNote,
            // so a note's record id changes on every save.
            saveNote();
            canvas.textView.hasSelection = false;
            canvas.textView.needsRepaint = false;
        } else if (selecting) {
            // In the list, cursor still names the menu row that opened it: 1 views, 2 edits and 3
            // deletes the focused note.
            if (noteCount > 0) {
                switch (cursor) {
                    case 1:
                        // selecting stays true while the note is open, so backing out returns to
                        // the list.
                        viewing = true;
                        loadSelectedNote();
                        canvas.offsetX = -GameCanvas.screenWidth;
                        canvas.scrollPanel.setVisible(false);
                        // Viewing does not start marking and leaves selectedRecordId unchanged.
                        canvas.bookPage = new BookPageView(canvas, originX, originY, width, height, payload);
                        canvas.textView.highlightRanges = null;
                        canvas.itemListPanel.stopScroll();
                        canvas.itemListPanel.setVisible(false);
                        canvas.frameView.clear();
                        canvas.frameView.reset();
                        if (GameCanvas.pointerMode) {
                            canvas.pointerPanel.setMode(1);
                            GameCanvas.inputMode = 1;
                            canvas.pointerPanel.reset();
                        }
                        new ScreenTransition(canvas, 6, new boolean[]{true, false});
                        return;
                    case 2:
                        viewing = true;
                        loadSelectedNote();
                        // The edit path records the note's id so that saveNote replaces that
                        // record.
                        selectedRecordId = Integer.parseInt(recordIds
                                .elementAt(selectedIndex)
                                + "");
                        pageItems.removeAllElements();
                        // pageItems gets the note's own items, texts[pageEnds[i-1] ..
                        // pageEnds[i]). For example, pageEnds 2 and 5 with selectedIndex 1 give
                        // texts[2], texts[3] and texts[4].
                        int cur = 0;
                        int pos = 0;
                        if (selectedIndex == 0) {
                            cur = 0;
                        } else {
                            cur = Integer.parseInt(pageEnds
                                    .elementAt(selectedIndex - 1)
                                    + "");
                        }
                        pos = Integer.parseInt(pageEnds
                                .elementAt(selectedIndex)
                                + "");
                        for (int i = cur; i < pos; i++) {
                            pageItems.addElement(texts.elementAt(i));
                        }
                        canvas.offsetX = -GameCanvas.screenWidth;
                        canvas.scrollPanel.setVisible(false);
                        canvas.bookPage = new BookPageView(canvas, originX, originY, width, height, payload);
                        canvas.textView.highlightRanges = null;
                        canvas.itemListPanel.stopScroll();
                        canvas.itemListPanel.setVisible(false);
                        canvas.frameView.clear();
                        canvas.frameView.reset();
                        if (GameCanvas.pointerMode) {
                            canvas.pointerPanel.reset();
                            canvas.pointerPanel.setMode(2);
                            GameCanvas.inputMode = 2;
                        }
                        new ScreenTransition(canvas, 6, new boolean[]{true, false});
                        canvas.textView.startMarking();
                        canvas.textView.scrollPaused = true;
                        canvas.bookPage.inMenu = false;
                        return;
                    case 3:
                        deleteCurrentNote();
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        } else {
            switch (cursor) {
                // Row 0 starts an empty note and marks it unsaved with -1.
                case 0:
                    canvas.offsetX = -GameCanvas.screenWidth;
                    canvas.bookPage = new BookPageView(canvas, originX, originY, width, height, new byte[]{});
                    canvas.textView.highlightRanges = null;
                    canvas.frameView.clear();
                    canvas.frameView.reset();
                    selectedRecordId = -1;
                    if (GameCanvas.pointerMode) {
                        canvas.pointerPanel.reset();
                        canvas.pointerPanel.setMode(2);
                        GameCanvas.inputMode = 2;
                    }
                    new ScreenTransition(canvas, 6, new boolean[]{true, false});
                    canvas.textView.startMarking();
                    canvas.bookPage.inMenu = false;
                    canvas.textView.scrollPaused = true;
                    viewing = true;
                    return;
                case 1:
                    // Rows 1 to 3 open the same list and differ only in the hint label and in what
                    // select does later. With no notes, a one-second popup shows instead, reusing
                    // an existing popup if there is one.
                    if (noteCount > 0) {
                        selectedIndex = 0;
                        canvas.itemListPanel.setHints(canvas.backKeyLabel, null,
                                canvas.viewKeyLabel);
                        canvas.itemListPanel.setVisible(true);
                        canvas.itemListPanel.reset();
                        canvas.scrollPanel.setVisible(canvas.itemListPanel.hasMore);
                        selecting = true;
                        break;
                    }
                    if (canvas.popupView == null) {
                        canvas.popupView = new Popup(canvas, canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    } else {
                        canvas.popupView.setContent(canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    }
                    canvas.repaint();
                    return;
                case 2:
                    if (noteCount > 0) {
                        selectedIndex = 0;
                        canvas.itemListPanel.setHints(canvas.backKeyLabel, null,
                                canvas.editKeyLabel);
                        canvas.itemListPanel.setVisible(true);
                        canvas.itemListPanel.reset();
                        canvas.scrollPanel.setVisible(canvas.itemListPanel.hasMore);
                        selecting = true;
                        break;
                    }
                    if (canvas.popupView == null) {
                        canvas.popupView = new Popup(canvas, canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    } else {
                        canvas.popupView.setContent(canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    }
                    canvas.repaint();
                    return;
                case 3:
                    if (noteCount > 0) {
                        selectedIndex = 0;
                        canvas.itemListPanel.setHints(canvas.backKeyLabel, null,
                                canvas.deleteKeyLabel);
                        canvas.itemListPanel.setVisible(true);
                        canvas.itemListPanel.reset();
                        canvas.scrollPanel.setVisible(canvas.itemListPanel.hasMore);
                        selecting = true;
                        break;
                    }
                    if (canvas.popupView == null) {
                        canvas.popupView = new Popup(canvas, canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    } else {
                        canvas.popupView.setContent(canvas.noNotesText, null, 1000L);
                        canvas.popupView.start();
                    }
                    canvas.repaint();
                    return;
                default:
                    return;
            }
        }
        // Reached after a save from an open note or after the list is opened from the menu.
        canvas.repaint();
    }

    /**
     * Deletes the note at selectedIndex and rebuilds texts and pageEnds from the remaining records
     * in one pass; deleting the only note removes the whole noteRS store instead. Afterwards the
     * list is rebuilt in delete mode, or, with no notes left, dropped and the menu shown.
     */
    private void deleteCurrentNote() {
        try {
            store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            noteCount = enumeration.numRecords();
            // With one record or none, the store itself is deleted; the next openRecordStore with
            // create set to true makes a fresh one.
            if (noteCount > 1) {
                noteCount--;
                texts = new Vector();
                pageEnds = new Vector();

                int noteIdx = 0;
                int i = 0;
                while (enumeration.hasNextElement()) {
                    if (i == selectedIndex) {
                        // The id comes from the enumeration at the same position, and recordIds
                        // drops the entry at that position to stay aligned.
                        store.deleteRecord(enumeration.nextRecordId());
                        recordIds.removeElementAt(selectedIndex);
                        i++;
                        continue;
                    }
                    String recordText = new String(enumeration.nextRecord());
                    int idx = recordText.indexOf(":");
                    int size = Integer.parseInt(recordText.substring(0, idx));
                    recordText = recordText.substring(idx + 1);
                    for (int j = 0; j < size; j++) {
                        idx = recordText.indexOf(":");
                        texts.addElement(recordText.substring(0, idx));
                        recordText = recordText.substring(idx + 1);
                    }
                    pageEnds.addElement(texts.size() + "");
                    i++;
                }
            } else {
                noteCount = 0;
                pageEnds.removeAllElements();
                texts.removeAllElements();
                store.closeRecordStore();
                RecordStore.deleteRecordStore("noteRS");
            }
            // On the other branch the store was already closed before it was deleted.
            if (noteCount > 0)
                store.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        // The new list panel keeps the delete hint, so the next select deletes again, and
        // selectedIndex restarts at 0.
        if (noteCount > 0) {
            canvas.itemListPanel = new ListPanel(canvas, texts, pageEnds, null,
                    originX, originY, width, height);
            canvas.itemListPanel.setHints(canvas.backKeyLabel, null, canvas.deleteKeyLabel);
            canvas.itemListPanel.setNormalIcon(background);
            selectedIndex = 0;
        } else {
            canvas.itemListPanel.stopScroll();
            canvas.itemListPanel.setVisible(false);
            canvas.itemListPanel = null;
            selecting = false;
        }
        canvas.repaint();
    }

    /**
     * Appends the open note as a new record in the form "count:item...:byte...", then reloads the
     * notes and rebuilds the hidden list panel. A stored note's old record (selectedRecordId) is
     * deleted once the new one is written, and selectedRecordId becomes the new record's id.
     */
    private void saveNote() {
        // Pending edits are committed first so that getData reflects them; open sets needsRepaint
        // to true for this.
        if (canvas.textView.needsRepaint)
            canvas.bookPage.commitEdits();
        payload = null;
        // getData must return at least one byte, and its last byte is not stored; for example, 5
        // bytes give a 4-byte payload. A payload of 0 bytes saves nothing.
        payload = new byte[canvas.bookPage.getData().length - 1];
        for (int i = 0; i < payload.length; i++)
            payload[i] = canvas.bookPage.getData()[i];
        if (payload.length > 0) {
            StringBuffer res = new StringBuffer();
            try {
                store = RecordStore.openRecordStore("noteRS", true);
                // Nothing is written when the store reports no space, though the notes are still
                // reloaded below.
                if (store.getSizeAvailable() > 0) {
                    // The record holds only digits, '-' and ':', so its byte length equals
                    // res.length(), which addRecord uses as the count. For example, items 5 and 9
                    // with bytes 1 and -2 give "2:5:9:1:-2".
                    res.append(pageItems.size());
                    for (int i = 0; i < pageItems.size(); i++) {
                        res.append(":");
                        res.append(Integer.parseInt(pageItems
                                        .elementAt(i)
                                        + ""));
                    }
                    for (int i = 0; i < payload.length; i++) {
                        res.append(":");
                        res.append(payload[i]);
                    }
                    int recordId = store.addRecord(res.toString().getBytes(), 0, res.length());
                    res.delete(0, res.length());
                    // An edited note's old record goes only once the new one is written.
                    if (selectedRecordId != -1)
                        store.deleteRecord(selectedRecordId);
                    selectedRecordId = recordId;
                    if (canvas.popupView == null) {
                        canvas.popupView = new Popup(canvas, canvas.savedText, canvas.savedDetailText, 1000L);
                        canvas.popupView.start();
                    } else {
                        canvas.popupView.setContent(canvas.savedText, canvas.savedDetailText, 1000L);
                        canvas.popupView.start();
                    }
                }
                store.closeRecordStore();
                // Reloading refreshes texts, pageEnds and recordIds so that positions include the
                // new record, and the list panel is rebuilt hidden over them.
                loadNotes();
                // If the scroll bar was showing, its bounds and range are set back for the text
                // view, with the bounds chosen by MBook.FULLSCR.
                boolean visible = canvas.scrollPanel.isVisible();
                if (noteCount > 0) {
                    if (canvas.itemListPanel != null) {
                        canvas.itemListPanel.stopScroll();
                        canvas.itemListPanel = null;
                    }
                    canvas.itemListPanel = new ListPanel(canvas, texts, pageEnds, null,
                            originX, originY, width, height);
                    canvas.itemListPanel.setHints(canvas.backKeyLabel, null, canvas.editKeyLabel);
                    canvas.itemListPanel.setNormalIcon(background);
                    canvas.itemListPanel.setVisible(false);
                }
                if (visible) {
                    if (MBook.FULLSCR == 1) {
                        canvas.scrollPanel.setBounds(0, 2, GameCanvas.screenHeight - 45 - 2);
                    } else {
                        canvas.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
                    }
                    canvas.scrollPanel.setRange(canvas.textView.pageCount
                            - canvas.textView.linesPerPage,
                            canvas.textView.lineHeight);
                    canvas.scrollPanel.setVisible(visible);
                }
            } catch (RecordStoreFullException rsfe) {
                rsfe.printStackTrace();
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            } catch (RecordStoreNotFoundException rsnfe) {
                rsnfe.printStackTrace();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    /**
     * Readies the open note for marking: pointer input goes to mode 2, marks and the input buffer
     * are cleared, and needsRepaint is set so the next saveNote commits edits before it reads the
     * data.
     */
    public final void open() {
        if (GameCanvas.pointerMode) {
            canvas.pointerPanel.setMode(2);
            GameCanvas.inputMode = 2;
        }
        canvas.bookPage.marks.removeAllElements();
        canvas.textView.hasSelection = true;
        canvas.textView.needsRepaint = true;
        canvas.textView.scrollPaused = true;
        canvas.inputBuffer.clear();
        canvas.textInputPanel = null;
    }

    /**
     * Draws the glyph codes in row from right to left: each glyph is placed at cursorX, and
     * cursorX then moves left by that glyph's width. It returns the total width drawn; an empty
     * row draws nothing and returns 0.
     */
    private static int drawRow(Graphics graphics, short[] row, int startX, int baseY) {
        int cursorX = startX;
        for (int i = 0; i < row.length; i++) {
            MBook.fonts.drawAltGlyph(graphics, cursorX, baseY, row[i]);
            cursorX -= MBook.fonts.altGlyphWidth(row[i]);
        }
        return startX - cursorX;
    }

    /**
     * Reports the flag that the constructor sets and deactivate clears.
     */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Only clears active; isNested has no effect and no panels are touched.
     */
    public final void deactivate(boolean isNested) {
        this.active = false;
    }
}
