/*
 * Draws one ContactListPanel row right to left from glyph codes stored as strings in Vectors.
 * render stores the row Y on the panel and skips rows that would reach into the track strip at the
 * panel bottom. It then builds combined as prefix, glyph 245, items and passes it to drawItems.
 * For the selected row, drawItems starts at the panel's scroll X, reports the overflow through
 * setScrollBase and flags needsScrollStart when no scroll task exists. render then draws the
 * overflow tokens along the track strip.
 */
package Zenrovik;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Draws one row of a scrolling list: header tokens, a separator glyph, the item tokens, and an optional second line.
public final class LineRenderer {
    Vector items;        // tokens drawn after the separator
    Vector prefix;       // tokens drawn before the separator
    Vector overflow;     // tokens of the second line
    /**
     * Reused across calls and emptied at the start of each render.
     */
    private Vector combined;
    private int scrollOffset;
    int recordId;
    private short glyphCode;
    /**
     * Pen X shared by render and drawItems. Each glyph is drawn at the pen, and then the pen moves
     * left by that glyph's width.
     */
    private short cursorX;
    private final ContactListPanel panel;

    public LineRenderer(ContactListPanel panel) {
        this.panel = panel;
        glyphCode = 0;
        items = new Vector();
        prefix = new Vector();
        overflow = new Vector();
        combined = new Vector();
        scrollOffset = 0;
    }

    public final void render(Graphics g, int scrollY, boolean rowSelected) {
        // Stored on the panel first because drawItems and the thumb image read the row Y back
        // through getScrollY.
        ContactListPanel.setScrollY(panel, scrollY);
        // A row is skipped when its bottom passes top + height − track image height. E.g. top 20,
        // height 200 and track 16 give a limit of 204, so a row at Y 190 with height 16 ends at
        // 206 and is not drawn.
        if (ContactListPanel.getScrollY(panel) + ContactListPanel.getRowHeight(panel) > (ContactListPanel.getTop(panel) + ContactListPanel.getHeight(panel) - ContactListPanel.getTrackImage(panel).getHeight())) {
            return;
        }
        combined.removeAllElements();
        for (int index = 0; index < prefix.size(); index++) {
            combined.addElement(prefix.elementAt(index));
        }
        // Glyph 245 sits between the prefix and item tokens. It is added as a string so every
        // token parses the same way.
        combined.addElement(245 + "");
        for (int index = 0; index < items.size(); index++) {
            combined.addElement(items.elementAt(index));
        }
        if (rowSelected) {
            drawItems(g, combined, true);
            g.drawImage(ContactListPanel.getThumbImage(panel), ContactListPanel.getRightEdge(panel), ContactListPanel.getScrollY(panel), Graphics.TOP | Graphics.RIGHT);
            // Undoes the row clip set by drawItems, so the overflow line below the row band can be
            // drawn.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            cursorX = (short) ContactListPanel.getRightEdge(panel);
            int glyphIndex = 0;
            // Overflow tokens run leftwards from the right edge on the line just above the bottom
            // track strip. The loop stops once the pen passes left of originX, so a long line is
            // cut off rather than wrapped.
            while (glyphIndex < overflow.size()) {
                glyphCode = Short.parseShort(overflow.elementAt(glyphIndex) + "");
                MBook.fonts.drawGlyph(g, cursorX, (ContactListPanel.getTop(panel) + ContactListPanel.getHeight(panel)) - ContactListPanel.getTrackImage(panel).getHeight(), glyphCode);
                // Harakat glyphs are drawn without moving the pen, so they overlay the glyph drawn
                // before them.
                if (!GameCanvas.isHarakat(glyphCode)) {
                    cursorX -= MBook.fonts.charWidth(glyphCode);
                }
                if (cursorX >= ContactListPanel.getOriginX(panel)) {
                    glyphIndex++;
                    continue;
                }
                break;
            }
        } else {
            drawItems(g, combined, false);
            g.drawImage(ContactListPanel.getThumbImage(panel), ContactListPanel.getRightEdge(panel), ContactListPanel.getScrollY(panel), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawItems(Graphics g, Vector set, boolean rowSelected) {
        // Clips to this row's band, narrowed on the right by the owner's highlightRight image
        // width.
        g.setClip(ContactListPanel.getOriginX(panel), ContactListPanel.getScrollY(panel), ContactListPanel.getWidth(panel) - ContactListPanel.getOwner(panel).highlightRight.getWidth(), ContactListPanel.getRowHeight(panel));
        if (rowSelected) {
            // The selected row starts at the panel's scroll X, which can differ from the fixed
            // start that unselected rows use next to the thumb image.
            cursorX = ContactListPanel.getScrollX(panel);
            for (int index = 0; index < set.size(); index++) {
                glyphCode = Short.parseShort(set.elementAt(index) + "");
                MBook.fonts.drawGlyph(g, cursorX, ContactListPanel.getScrollY(panel), glyphCode);
                if (!GameCanvas.isHarakat(glyphCode)) {
                    cursorX -= MBook.fonts.charWidth(glyphCode);
                }
                // scrollBase = originX − pen, recomputed after every glyph, so on a break it holds
                // how far the text has run past the left edge. E.g. originX 10 and pen 4 give 6.
                ContactListPanel.setScrollBase(panel, (short) (ContactListPanel.getOriginX(panel) - cursorX));
                // At the first glyph that crosses the left edge, drawing stops. needsScrollStart
                // is raised only if the panel has no scroll task yet.
                if (cursorX < ContactListPanel.getOriginX(panel)) {
                    if (ContactListPanel.getScrollTask(panel) == null) {
                        panel.needsScrollStart = true;
                    }
                    break;
                }
            }
            ContactListPanel.setRowY(panel, (short) ContactListPanel.getScrollY(panel));
        } else {
            // Unselected rows start just left of the thumb image drawn at the right edge.
            cursorX = (short) (ContactListPanel.getRightEdge(panel) - ContactListPanel.getThumbImage(panel).getWidth());
            for (int index = 0; index < set.size(); index++) {
                glyphCode = Short.parseShort(set.elementAt(index) + "");
                MBook.fonts.drawGlyph(g, cursorX, ContactListPanel.getScrollY(panel), glyphCode);
                if (!GameCanvas.isHarakat(glyphCode)) {
                    cursorX -= MBook.fonts.charWidth(glyphCode);
                }
                // Unselected rows are simply cut off at the left edge, and no scroll flag is
                // raised.
                if (cursorX < ContactListPanel.getOriginX(panel)) {
                    return;
                }
            }
        }
    }
}
