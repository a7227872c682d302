package Zenrovik;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The contacts of "contactRS" as a list, sorted by SmsRecordComparator (on the second field, which
 * each record holds first). Each row is a LineRenderer: its record's first run is prefix, the
 * second items and the third, the number stored reversed, overflow, which the selected row shows on
 * the track row at the foot of the area. The selected row scrolls as a marquee (TickerTask) when it
 * is too long. ContactPanel shows it to view, edit and delete contacts; ComposeController as the
 * recipient picker. It is painted while paused is set; the owner forwards the keys.
 */
public final class ContactListPanel {
    private GameCanvas owner;
    private int originX;
    private int top;
    private int width;
    private int height;
    private int rowHeight;
    private int rightEdge;
    private int scrollY;
    private int visibleCount;
    private int firstIndex;
    private short scrollX;
    private short scrollBase;
    private short rowY;
    private Image trackImage;
    private Image thumbImage;
    private TiledLayer trackLayer;
    private TiledLayer frameLayer;
    private TickerTask scrollTask;
    private Timer scrollTimer;
    private boolean paused;
    public Vector contacts;
    public LineRenderer currentContact;
    public int selectedIndex;
    public int recordCount;
    public boolean hasMore;
    public boolean needsScrollStart;

    /**
     * The flags are not stored: ContactPanel passes {true, true, true} and the picker {true, true,
     * false}, and nothing in the code tells what they switch.
     */
    public ContactListPanel(GameCanvas owner, int x, int y, int w, int h, boolean[] flags) {
        this.owner = owner;
        originX = x;
        top = y;
        width = w;
        height = h;
        try {
            thumbImage = Image.createImage("/gfx/53.png");
            trackImage = Image.createImage("/gfx/122.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Rows as in ListPanel: at least 25 pixels, text from the thumb leftwards.
        rowHeight = Math.max(25, GlyphSet.glyphHeight);
        rightEdge = originX + width - owner.highlightRight.getWidth();
        scrollX = (short) (rightEdge - thumbImage.getWidth());
        trackLayer = new TiledLayer(width / trackImage.getWidth() + 1, 1, trackImage, trackImage.getWidth(), trackImage.getHeight());
        trackLayer.fillCells(0, 0, width / trackImage.getWidth() + 1, 1, 1);
        frameLayer = new TiledLayer(width - owner.highlightLeft.getWidth() - owner.highlightRight.getWidth(), 1, owner.highlightTile, owner.highlightTile.getWidth(), owner.highlightTile.getHeight());
        frameLayer.fillCells(0, 0, width - owner.highlightLeft.getWidth() - owner.highlightRight.getWidth(), 1, 1);
        owner.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
        reloadContacts();
    }

    /**
     * Reads every record of "contactRS" in sorted order, each "n:codes...:n:codes...:n:codes...:",
     * and keeps the selection inside the list.
     */
    public final void reloadContacts() {
        stopScroll();
        contacts = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore("contactRS", true);
            RecordEnumeration records = store.enumerateRecords(null, new SmsRecordComparator(this), false);
            recordCount = records.numRecords();
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                String rec = new String(store.getRecord(id));
                LineRenderer contact = new LineRenderer(this);
                contact.recordId = id;
                rec = readField(rec, contact.prefix);
                rec = readField(rec, contact.items);
                readField(rec, contact.overflow);
                contacts.addElement(contact);
            }
            records.destroy();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // Whole rows above the track row; the scroll range is the rows below the window.
        visibleCount = (height - trackImage.getHeight()) / rowHeight;
        hasMore = true;
        if (contacts.size() <= visibleCount) {
            visibleCount = contacts.size();
            hasMore = false;
        }
        if (selectedIndex > contacts.size() - 1) selectedIndex = Math.max(0, contacts.size() - 1);
        if (firstIndex > contacts.size() - visibleCount) firstIndex = contacts.size() - visibleCount;
        if (selectedIndex >= firstIndex + visibleCount) firstIndex = selectedIndex - visibleCount + 1;
        owner.scrollPanel.setRange(contacts.size() - visibleCount, rowHeight);
        for (int i = 0; i < firstIndex; i++) owner.scrollPanel.scroll(1);
    }

    /**
     * Adds the codes of one "n:code:...:code:" run to v and returns the rest of the record.
     */
    private static String readField(String rec, Vector v) {
        int sep = rec.indexOf(":");
        int count = Integer.parseInt(rec.substring(0, sep));
        rec = rec.substring(sep + 1);
        for (int i = 0; i < count; i++) {
            sep = rec.indexOf(":");
            v.addElement(rec.substring(0, sep));
            rec = rec.substring(sep + 1);
        }
        return rec;
    }

    public final void paint(Graphics g) {
        g.setClip(originX, top, width, height);
        trackLayer.setPosition(originX, top + height - trackImage.getHeight());
        trackLayer.paint(g);
        int y = top;
        for (int i = firstIndex; i < firstIndex + visibleCount; i++) {
            ((LineRenderer) contacts.elementAt(i)).render(g, y, i == selectedIndex);
            y += rowHeight;
        }
        // The marquee starts as in ListPanel: every 150 ms after 1.5 s, one timer at a time.
        if (needsScrollStart) {
            scrollX = (short) (rightEdge - thumbImage.getWidth());
            scrollTimer = new Timer();
            scrollTask = new TickerTask(this);
            scrollTimer.schedule(scrollTask, 1500L, 150L);
            needsScrollStart = false;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The focus frame on the selected row, whose Y the renderer recorded.
        if (visibleCount > 0) {
            g.drawImage(owner.highlightRight, originX + width - 1, rowY + rowHeight / 2, 10);
            g.drawImage(owner.highlightLeft, originX, rowY + rowHeight / 2, 6);
            frameLayer.setPosition(originX + owner.highlightLeft.getWidth(), rowY + rowHeight / 2 - owner.highlightTile.getHeight() / 2);
            frameLayer.paint(g);
        }
    }

    /**
     * -1 and -2 move the selection up and down, wrapping at the ends as ListPanel does; -6 closes
     * the list.
     */
    public final void handleCommand(int key) {
        stopScroll();
        scrollX = (short) (rightEdge - thumbImage.getWidth());
        switch (key) {
            case -1:
                if (selectedIndex == firstIndex) {
                    if (firstIndex == 0) {
                        selectedIndex = contacts.size() - 1;
                        firstIndex = contacts.size() - visibleCount;
                        owner.scrollPanel.scrollToEnd();
                    } else {
                        firstIndex--;
                        selectedIndex--;
                        owner.scrollPanel.scroll(-1);
                    }
                } else {
                    selectedIndex--;
                }
                break;
            case -2:
                if (firstIndex + visibleCount < contacts.size() && selectedIndex - firstIndex == visibleCount - 1) {
                    firstIndex++;
                    selectedIndex++;
                    owner.scrollPanel.scroll(1);
                } else if (selectedIndex == contacts.size() - 1) {
                    firstIndex = 0;
                    selectedIndex = 0;
                    owner.scrollPanel.reset();
                } else {
                    selectedIndex++;
                }
                break;
            case -6:
                paused = false;
                break;
        }
        owner.repaint();
    }

    /**
     * Shows the list from its first contact.
     */
    public final void resetSelection() {
        stopScroll();
        scrollX = (short) (rightEdge - thumbImage.getWidth());
        selectedIndex = 0;
        firstIndex = 0;
        owner.scrollPanel.reset();
        paused = true;
    }

    /**
     * The selected contact's number codes, as stored (reversed).
     */
    public final Vector getSelectedDetails() {
        return ((LineRenderer) contacts.elementAt(selectedIndex)).overflow;
    }

    private void stopScroll() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    // accessors used by LineRenderer and TickerTask
    static int getScrollY(ContactListPanel p) {
        return p.scrollY;
    }

    static void setScrollY(ContactListPanel p, int y) {
        p.scrollY = y;
    }

    static int getRowHeight(ContactListPanel p) {
        return p.rowHeight;
    }

    static int getTop(ContactListPanel p) {
        return p.top;
    }

    static int getHeight(ContactListPanel p) {
        return p.height;
    }

    static int getOriginX(ContactListPanel p) {
        return p.originX;
    }

    static int getWidth(ContactListPanel p) {
        return p.width;
    }

    static int getRightEdge(ContactListPanel p) {
        return p.rightEdge;
    }

    static Image getTrackImage(ContactListPanel p) {
        return p.trackImage;
    }

    static Image getThumbImage(ContactListPanel p) {
        return p.thumbImage;
    }

    static GameCanvas getOwner(ContactListPanel p) {
        return p.owner;
    }

    static TickerTask getScrollTask(ContactListPanel p) {
        return p.scrollTask;
    }

    static short getScrollX(ContactListPanel p) {
        return p.scrollX;
    }

    static void setScrollX(ContactListPanel p, short x) {
        p.scrollX = x;
    }

    static short getScrollBase(ContactListPanel p) {
        return p.scrollBase;
    }

    static void setScrollBase(ContactListPanel p, short base) {
        p.scrollBase = base;
    }

    static void setRowY(ContactListPanel p, short y) {
        p.rowY = y;
    }

    static void scrollLeft(ContactListPanel p, int amount) {
        p.scrollX -= amount;
    }

    static void scrollRight(ContactListPanel p, int amount) {
        p.scrollX += amount;
    }
}
