package Zenrovik;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text input shared by every text field (canvas.inputBuffer). The glyphs typed so far are
 * kept as glyph codes. A digit key shows the first glyph of its keypad group at the end of the
 * text; pressing the same key again shows the next one, and RefreshTask commits the glyph once the
 * key has rested for COMMIT_DELAY ms (select, the soft keys, '*' or another digit key commit it at
 * once). '*' switches the group set: Persian letters, Latin capitals, Latin small letters, digits.
 * Letters are joined as they are added: the letter before a new one takes its joining form.
 * <p>
 * Two flags: isActive() is true while no glyph is waiting, and the text fields let the navigation
 * keys through only then; setEditing/isEditing says whether the canvas paints the input box,
 * which shows the waiting glyph (with its whole keypad group when MBook.KSHOW is 1) or, with
 * nothing waiting, the group set in use.
 */
public final class InputBuffer {

    private static final long COMMIT_DELAY = 1000L;

    /**
     * Glyph forms of the joining letters: isolated, final, initial and medial for the letters that
     * join on both sides, isolated and final for those that join only to the letter before them.
     */
    private static final short[][] FORMS = {
        {9, 10, 79, 80}, {11, 12, 82, 81}, {13, 14, 83, 84}, {15, 16, 85, 86}, {17, 18, 87, 88},
        {19, 20, 89, 90}, {21, 22, 91, 92}, {23, 24, 93, 94}, {35, 36, 95, 96}, {37, 38, 97, 98},
        {39, 40, 99, 100}, {41, 42, 101, 102}, {43, 44, 103, 104}, {45, 46, 105, 106}, {47, 48, 107, 108},
        {49, 50, 109, 110}, {51, 52, 111, 112}, {53, 54, 113, 114}, {55, 56, 115, 116}, {57, 58, 117, 118},
        {59, 60, 119, 120}, {61, 62, 122, 121}, {63, 64, 123, 124}, {69, 70, 125, 126}, {73, 74, 129, 130},
        {71, 72, 131, 132},
        {5, 6}, {7, 8}, {25, 26}, {27, 28}, {29, 30}, {31, 32}, {33, 34}, {65, 66}, {67, 68}
    };

    /**
     * Keypad groups of keys '0' to '9' for Persian letters.
     */
    private static final short[][] PERSIAN_KEYS = {
        {243, 246, 216}, {232, 241, 227, 217, 207}, {9, 11, 13, 15, 208}, {7, 5, 0, 209},
        {35, 37, 39, 41, 210}, {25, 27, 29, 31, 33, 211}, {17, 19, 21, 23, 212}, {63, 67, 69, 73, 213},
        {51, 53, 55, 57, 59, 61, 214}, {43, 45, 47, 49, 215}
    };

    /**
     * Keypad groups for Latin letters, as capitals; getBaseOffset gives the small letters.
     */
    private static final short[][] LATIN_KEYS = {
        {243, 246, 216}, {232, 244, 226, 217, 231, 245, 224, 228, 233, 207}, {145, 146, 147, 208},
        {148, 149, 150, 209}, {151, 152, 153, 210}, {154, 155, 156, 211}, {157, 158, 159, 212},
        {160, 161, 162, 163, 213}, {164, 165, 166, 214}, {167, 168, 169, 170, 215}
    };

    private static final short[][] DIGIT_KEYS = {
        {216}, {207}, {208}, {209}, {210}, {211}, {212}, {213}, {214}, {215}
    };

    private GameCanvas canvas;
    /**
     * The glyph codes, as Strings.
     */
    private Vector glyphs;
    /**
     * No glyph is waiting to be committed.
     */
    private boolean ready;
    /**
     * The canvas paints the input box.
     */
    private boolean editing;
    /**
     * A glyph of currentKey's group is shown at the end of the text and not yet committed.
     */
    private boolean glyphWaiting;
    /**
     * 0 Persian letters, 1 Latin capitals, 2 Latin small letters, 3 digits.
     */
    private int inputMode;
    private int currentKey;
    private short[] groupCodes;
    private int groupIndex;
    /**
     * A key pressed while no glyph was waiting; RefreshTask starts its group.
     */
    private int pendingKey;
    /**
     * Index of the waiting glyph in the text, -1 when none.
     */
    private int waitingIndex;
    private Timer timer;
    private RefreshTask task;

    public InputBuffer(GameCanvas canvas) {
        this.canvas = canvas;
        glyphs = new Vector();
        ready = true;
        editing = false;
        glyphWaiting = false;
        inputMode = 0;
        currentKey = -1;
        groupIndex = 0;
        pendingKey = -1;
        waitingIndex = -1;
    }

    /**
     * Digit keys type, '*' switches the group set, and any negative key commits a waiting glyph.
     */
    public final void handleKey(int key) {
        if (key < 0) {
            if (glyphWaiting) {
                commitNow();
            }
            return;
        }
        if (key == Canvas.KEY_STAR) {
            if (glyphWaiting) {
                commitNow();
            }
            inputMode = (inputMode + 1) % 4;
            canvas.repaint();
            return;
        }
        if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) {
            return;
        }
        if (glyphWaiting && key == currentKey) {
            groupIndex = (groupIndex + 1) % groupCodes.length;
            removeLast();
            add((short) (groupCodes[groupIndex] + getBaseOffset()));
            restart();
            canvas.repaint();
            return;
        }
        if (glyphWaiting) {
            commitNow();
        }
        // The group is started by RefreshTask, so a glyph just committed is painted first.
        ready = false;
        pendingKey = key;
        schedule(0L);
    }

    private void schedule(long delay) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        task = new RefreshTask(this);
        timer.schedule(task, delay);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            task = null;
        }
    }

    private void commitNow() {
        stopTimer();
        new RefreshTask(this).run();
    }

    /**
     * Ends any waiting glyph without committing it.
     */
    private void stop() {
        stopTimer();
        glyphWaiting = false;
        currentKey = -1;
        pendingKey = -1;
        waitingIndex = -1;
        ready = true;
    }

    /**
     * Starts the keypad group of key, once the canvas has painted what was committed before.
     */
    final void startGroup(int key) {
        canvas.serviceRepaints();
        currentKey = key;
        if (inputMode == 3) {
            groupCodes = DIGIT_KEYS[key - Canvas.KEY_NUM0];
        } else if (inputMode == 0) {
            groupCodes = PERSIAN_KEYS[key - Canvas.KEY_NUM0];
        } else {
            groupCodes = LATIN_KEYS[key - Canvas.KEY_NUM0];
        }
        groupIndex = 0;
        add((short) (groupCodes[groupIndex] + getBaseOffset()));
        glyphWaiting = true;
    }

    /**
     * Re-arms after RefreshTask: a group that is showing waits COMMIT_DELAY ms for the next press
     * (a digit, the only glyph of its key, is committed at once); otherwise the timer ends.
     */
    final void restart() {
        stopTimer();
        if (glyphWaiting) {
            ready = false;
            waitingIndex = glyphs.size() - 1;
            schedule(groupCodes.length == 1 ? 0L : COMMIT_DELAY);
        }
    }

    /**
     * Commits code as the waiting glyph.
     */
    final void commitGlyph(int code) {
        if (waitingIndex >= 0 && waitingIndex == glyphs.size() - 1) {
            removeLast();
            add((short) code);
        }
    }

    /**
     * The next press of the same key starts a new glyph.
     */
    final void endGroup() {
        currentKey = -1;
        groupIndex = 0;
    }

    final void setGlyphWaiting(boolean glyphWaiting) {
        this.glyphWaiting = glyphWaiting;
    }

    final int getPendingKey() {
        return pendingKey;
    }

    final void setPendingKey(int pendingKey) {
        this.pendingKey = pendingKey;
    }

    final void setWaitingIndex(int waitingIndex) {
        this.waitingIndex = waitingIndex;
    }

    final short[] getGroupCodes() {
        return groupCodes;
    }

    final int getGroupIndex() {
        return groupIndex;
    }

    /**
     * 26 turns a capital of LATIN_KEYS into its small letter in mode 2; 0 otherwise.
     */
    final int getBaseOffset() {
        if (inputMode == 2 && GameCanvas.isLetterCode(groupCodes[groupIndex])) {
            return 26;
        }
        return 0;
    }

    final GameCanvas getCanvas() {
        return canvas;
    }

    final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * True while no glyph is waiting.
     */
    public final boolean isActive() {
        return ready;
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * True while the canvas paints the input box.
     */
    public final boolean isEditing() {
        return editing;
    }

    /**
     * 0 Persian letters, 1 Latin capitals, 2 Latin small letters, 3 digits only.
     */
    public final void setInputMode(int mode) {
        inputMode = mode;
    }

    public final int size() {
        return glyphs.size();
    }

    public final short charAt(int index) {
        return Short.parseShort(glyphs.elementAt(index) + "");
    }

    public final void clear() {
        stop();
        glyphs.removeAllElements();
    }

    /**
     * Replaces the text with the glyph codes of v, as they are.
     */
    public final void load(Vector v) {
        clear();
        for (int i = 0; i < v.size(); i++) {
            glyphs.addElement(v.elementAt(i) + "");
        }
    }

    public final void deleteLast() {
        stop();
        if (glyphs.size() > 0) {
            removeLast();
        }
    }

    /**
     * The isolated form of a joining letter; any other code as it is.
     */
    public final short encode(int code) {
        int row = rowOf(code);
        if (row < 0) {
            return (short) code;
        }
        return FORMS[row][0];
    }

    /**
     * Appends a glyph. A letter that follows a letter joining on both sides takes its final form,
     * and that letter its initial or medial form; harakat in between are passed over.
     */
    public final void add(short code) {
        int row = rowOf(code);
        int prev = lastLetter();
        if (row >= 0) {
            code = FORMS[row][0];
            if (prev >= 0) {
                short prevCode = charAt(prev);
                int prevRow = rowOf(prevCode);
                if (prevRow >= 0 && FORMS[prevRow].length == 4) {
                    if (prevCode == FORMS[prevRow][0]) {
                        glyphs.setElementAt(FORMS[prevRow][2] + "", prev);
                    } else if (prevCode == FORMS[prevRow][1]) {
                        glyphs.setElementAt(FORMS[prevRow][3] + "", prev);
                    }
                    code = FORMS[row][1];
                }
            }
        }
        glyphs.addElement(code + "");
    }

    /**
     * Removes the last glyph; the letter before it loses the joining form it took for it.
     */
    private void removeLast() {
        glyphs.removeElementAt(glyphs.size() - 1);
        int prev = lastLetter();
        if (prev >= 0) {
            short prevCode = charAt(prev);
            int prevRow = rowOf(prevCode);
            if (prevRow >= 0 && FORMS[prevRow].length == 4) {
                if (prevCode == FORMS[prevRow][2]) {
                    glyphs.setElementAt(FORMS[prevRow][0] + "", prev);
                } else if (prevCode == FORMS[prevRow][3]) {
                    glyphs.setElementAt(FORMS[prevRow][1] + "", prev);
                }
            }
        }
    }

    private int lastLetter() {
        int i = glyphs.size() - 1;
        while (i >= 0 && GameCanvas.isHarakat(charAt(i))) {
            i--;
        }
        return i;
    }

    private static int rowOf(int code) {
        for (int row = 0; row < FORMS.length; row++) {
            for (int form = 0; form < FORMS[row].length; form++) {
                if (FORMS[row][form] == code) {
                    return row;
                }
            }
        }
        return -1;
    }

    /**
     * codeA to codeD give the forms of the glyph at index (isolated, final, initial, medial), so
     * a search can match the typed letter in any form; a glyph without forms is given four times.
     */
    public final short codeA(int index) {
        return form(index, 0);
    }

    public final short codeB(int index) {
        return form(index, 1);
    }

    public final short codeC(int index) {
        return form(index, 2);
    }

    public final short codeD(int index) {
        return form(index, 3);
    }

    private short form(int index, int form) {
        short code = charAt(index);
        int row = rowOf(code);
        if (row < 0) {
            return code;
        }
        return FORMS[row][form % FORMS[row].length];
    }

    /**
     * A box above the bottom frame: the waiting glyph (its whole group, with the waiting glyph
     * marked, when KSHOW is 1), or with nothing waiting the first letter of key '2' of the group
     * set in use.
     */
    public final void paint(Graphics g) {
        short[] shown;
        int marked = -1;
        int base = 0;
        if (glyphWaiting) {
            base = getBaseOffset();
            if (MBook.KSHOW == 1) {
                shown = groupCodes;
                marked = groupIndex;
            } else {
                shown = new short[] {groupCodes[groupIndex]};
                marked = 0;
            }
        } else if (inputMode == 3) {
            shown = new short[] {DIGIT_KEYS[2][0]};
        } else if (inputMode == 0) {
            shown = new short[] {PERSIAN_KEYS[2][0]};
        } else {
            shown = new short[] {LATIN_KEYS[2][0]};
            if (inputMode == 2) {
                base = 26;
            }
        }
        int width = 0;
        for (int i = 0; i < shown.length; i++) {
            width += glyphWidth(shown[i] + (GameCanvas.isLetterCode(shown[i]) ? base : 0)) + 4;
        }
        int height = GlyphSet.altGlyphHeight + 4;
        int left = GameCanvas.screenWidth / 2 - width / 2 - 2;
        int top = GameCanvas.screenHeight - 45 - height - 2;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(left, top, width + 4, height);
        g.setColor(0x000000);
        g.drawRect(left, top, width + 3, height - 1);
        // Right to left, like the text itself.
        int x = left + width + 2;
        for (int i = 0; i < shown.length; i++) {
            int code = shown[i] + (GameCanvas.isLetterCode(shown[i]) ? base : 0);
            int w = glyphWidth(code) + 4;
            if (i == marked) {
                g.setColor(0xc0c0c0);
                g.fillRect(x - w, top + 1, w, height - 2);
                g.setColor(0x000000);
            }
            if (code == 246) {
                // The line break has no glyph: a short bar stands for it.
                g.drawLine(x - w + 2, top + height / 2, x - 2, top + height / 2);
            } else {
                MBook.fonts.drawAltGlyph(g, x - 2, top + 2, code);
            }
            x -= w;
        }
    }

    private static int glyphWidth(int code) {
        if (code == 246) {
            return 8;
        }
        return MBook.fonts.altGlyphWidth(code);
    }
}
