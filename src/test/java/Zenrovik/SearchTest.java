package Zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 9, searching the book (shelf entry type 2, SearchScreen): each path through MBook, from the
 * shelf with the phone's keys, and the rules the result list rests on (how hits are counted, the
 * two orders, text against key-sequence match).
 */
public class SearchTest {

    private static final int HASH = 35, STAR = 42;

    /** The shelf's search entry (type 2), then the query screen. */
    private static SearchScreen openSearch() throws Exception {
        Phone.start();
        Phone.openEntry(2);
        assertEquals(5, GameCanvas.currentMode);
        return Phone.canvas.searchScreen;
    }

    /** One glyph: the key pressed as often as its keypad group needs, then fire commits it. */
    private static void glyph(int key, int presses) throws Exception {
        for (int i = 0; i < presses; i++) {
            Phone.keys(key);
            Phone.waitUntil("the glyph", () -> Phone.canvas.inputBuffer.getPendingKey() == -1 && GameCanvas.started);
        }
        Phone.keys(Phone.FIRE);
    }

    /** Three glyphs that stand side by side unjoined in the book: codes 27, 33, 41. */
    private static void typeOnSeveralPages() throws Exception {
        glyph(53, 2);
        glyph(53, 5);
        glyph(52, 4);
    }

    /** Codes 23, 41, 49 joined as typed (93 102 50): no page holds them so, many in other forms. */
    private static void typeInOtherForms() throws Exception {
        glyph(54, 4);
        glyph(52, 4);
        glyph(57, 4);
    }

    /** A soft key: the first press of one only shows the soft-key bar, as GameCanvas does. */
    private static void softKey(int key) throws Exception {
        if (!GameCanvas.pointerMode && Phone.canvas.frameView.getSlideThread() == null) {
            Phone.keys(key);
            Phone.waitUntil("the soft-key bar", () -> Phone.canvas.frameView.getSlideThread() != null);
        }
        Phone.keys(key);
    }

    /** Select on the query row, then waits until the search task has handed its results back. */
    private static void search(SearchScreen screen) throws Exception {
        softKey(Phone.RIGHT_SOFT);
        Phone.waitUntil("the search", () -> SearchScreen.getResultData(screen) != null
                && SearchScreen.getTimer(screen) == null);
        Phone.settle();
    }

    private static byte[] read(String path) throws Exception {
        InputStream in = SearchTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Text hits as the search counts them: after a hit, the next one may start a byte later. */
    private static int textHits(byte[] page, byte[] query) {
        int hits = 0;
        for (int i = 0; i + query.length <= page.length; i++) {
            int k = 0;
            while (k < query.length && page[i + k] == query[k]) {
                k++;
            }
            if (k == query.length) {
                hits++;
                i += query.length;
            }
        }
        return hits;
    }

    /** The book's chapter files, as the contents name them: /0/c.bin and its sub-levels. */
    private static Vector chapters(String level) throws Exception {
        Vector files = new Vector();
        byte[] index = read(level + "c.bin");
        int entry = 0;
        for (int i = 0; i < index.length; i++) {
            if (index[i] == '#') {
                files.addElement(level + ++entry + ".dat");
            } else if (index[i] == '$') {
                files.addAll(chapters(level + ++entry + "/"));
            }
        }
        return files;
    }

    private static int count(Object page) {
        return ((TextBuffer) page).links.size();
    }

    @Test
    public void aQueryOnSeveralPagesListsThemByCountAndOpensTheChosenOneAtItsHits() throws Exception {
        SearchScreen screen = openSearch();
        typeOnSeveralPages();
        search(screen);

        byte[] query = SearchScreen.getQuery(screen);
        Vector pages = SearchScreen.getSearchFiles(screen);
        Vector withHits = new Vector();
        Vector all = chapters("/0/");
        for (int i = 0; i < all.size(); i++) {
            if (textHits(read((String) all.elementAt(i)), query) > 0) {
                withHits.addElement(all.elementAt(i));
            }
        }
        assertTrue("several pages", withHits.size() > 1);
        assertEquals(withHits.size(), pages.size());
        for (int i = 0; i < pages.size(); i++) {
            TextBuffer page = (TextBuffer) pages.elementAt(i);
            assertEquals(page.text, textHits(read(page.text), query), count(page));
            // the first option (as the screen opens) lists the fewest hits first
            assertTrue(i == 0 || count(pages.elementAt(i - 1)) <= count(page));
        }
        assertTrue(count(pages.firstElement()) < count(pages.lastElement()));
        // the list shows one row per page: its title, then its count between codes 222 and 223
        assertEquals(pages.size(), SearchScreen.getResultData(screen).size());
        Vector titles = SearchScreen.getResultTitles(screen);
        int end = Integer.parseInt((String) SearchScreen.getResultData(screen).elementAt(0));
        assertEquals("223", titles.elementAt(end - 1));
        assertNotNull(Phone.canvas.itemListPanel);
        Phone.waitUntil("the list", () -> GameCanvas.started);

        // the second page: fire previews it, fire again opens it at its first hit, marked
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the page", () -> GameCanvas.currentMode == 3 && GameCanvas.started);
        TextBuffer chosen = (TextBuffer) pages.elementAt(1);
        BookPageView reader = Phone.canvas.bookPage;
        PagedTextView text = Phone.canvas.textView;
        assertSame(chosen.links, text.highlightRanges);
        assertEquals(3, text.highlightWidth);
        assertEquals(0, reader.selectIndex);
        int firstHit = Integer.parseInt((String) chosen.links.elementAt(0));
        assertTrue(Integer.parseInt((String) reader.pageOffsets.elementAt(reader.pageIndex)) <= firstHit);
        int firstLine = text.pageStart;
        Phone.keys(HASH);
        assertEquals(1, reader.selectIndex);
        assertTrue("# scrolls on to the next hit", text.pageStart > firstLine);
        Phone.keys(STAR);
        assertEquals(0, reader.selectIndex);
        assertEquals(firstLine, text.pageStart);
    }

    @Test
    public void aQueryRestrictedToOneChapterFindsOnlyItsPage() throws Exception {
        SearchScreen screen = openSearch();
        typeOnSeveralPages();
        // row 2, "chosen chapters"; fire opens the contents, select ticks the second chapter
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE, Phone.DOWN);
        softKey(Phone.RIGHT_SOFT);
        softKey(Phone.LEFT_SOFT);
        assertEquals(1, SearchScreen.getSearchFiles(screen).size());
        search(screen);

        Vector pages = SearchScreen.getSearchFiles(screen);
        assertEquals(1, pages.size());
        TextBuffer page = (TextBuffer) pages.elementAt(0);
        assertEquals("/0/2.dat", page.text);
        assertEquals(textHits(read("/0/2.dat"), SearchScreen.getQuery(screen)), count(page));
        assertEquals(1, SearchScreen.getResultData(screen).size());
    }

    @Test
    public void entriesTickedInASubLevelOpenedTwiceAreSearchedOnce() throws Exception {
        SearchScreen screen = openSearch();
        // row 2, "chosen chapters"; fire opens the contents, its third entry is a sub-level
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        softKey(Phone.RIGHT_SOFT); // opens the sub-level
        softKey(Phone.RIGHT_SOFT); // ticks its first entry
        softKey(Phone.LEFT_SOFT);
        softKey(Phone.RIGHT_SOFT); // opens it again, the entry still ticked
        softKey(Phone.LEFT_SOFT);
        Vector pages = SearchScreen.getSearchFiles(screen);
        assertEquals(1, pages.size());
        assertEquals("/0/3/1.dat", ((TextBuffer) pages.elementAt(0)).text);
    }

    @Test
    public void aQueryThatOccursNowhereShowsTheNothingFoundPopup() throws Exception {
        SearchScreen screen = openSearch();
        typeInOtherForms();
        search(screen);

        assertEquals(0, SearchScreen.getSearchFiles(screen).size());
        assertEquals(0, SearchScreen.getResultData(screen).size());
        assertNull(Phone.canvas.itemListPanel);
        Popup popup = Phone.canvas.popupView;
        assertTrue(popup.isActive());
        Field shown = Popup.class.getDeclaredField("primaryChars");
        shown.setAccessible(true);
        assertTrue(Arrays.equals(SearchScreen.getNotFoundTitle(screen), (short[]) shown.get(popup)));
        // the query screen stays, with the query
        assertEquals(5, GameCanvas.currentMode);
        assertTrue(screen.isActive());
        assertEquals(3, Phone.canvas.inputBuffer.size());
    }

    @Test
    public void aQueryShorterThanThreeGlyphsIsRefused() throws Exception {
        SearchScreen screen = openSearch();
        glyph(53, 2);
        glyph(53, 5);
        softKey(Phone.RIGHT_SOFT);

        assertNull(SearchScreen.getTimer(screen));
        assertNull(SearchScreen.getQuery(screen));
        assertEquals(0, SearchScreen.getSearchFiles(screen).size());
        assertFalse(Phone.canvas.popupView != null && Phone.canvas.popupView.isActive());
        assertEquals(5, GameCanvas.currentMode);
    }

    @Test
    public void keySequenceMatchFindsEveryLetterFormAndTheOtherOrderListsMostHitsFirst() throws Exception {
        SearchScreen screen = openSearch();
        typeInOtherForms();
        // row 1 to its other side (order), row 3 to its other side (key-sequence match), back to row 0
        Phone.keys(Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.DOWN);
        // the first select in this match shows its help; the second searches
        softKey(Phone.RIGHT_SOFT);
        assertNull(SearchScreen.getTimer(screen));
        search(screen);

        Vector pages = SearchScreen.getSearchFiles(screen);
        assertTrue(pages.size() > 1);
        InputBuffer typed = Phone.canvas.inputBuffer;
        for (int i = 0; i < pages.size(); i++) {
            TextBuffer page = (TextBuffer) pages.elementAt(i);
            assertTrue(i == 0 || count(pages.elementAt(i - 1)) >= count(page));
            byte[] bytes = read(page.text);
            for (int h = 0; h < page.links.size(); h++) {
                int at = Integer.parseInt((String) page.links.elementAt(h));
                for (int k = 0; k < 3; k++) {
                    int code = bytes[at + k] & 0xff;
                    assertTrue(code == typed.codeA(k) || code == typed.codeB(k) || code == typed.codeC(k)
                            || code == typed.codeD(k));
                }
            }
        }
        assertTrue(count(pages.firstElement()) > count(pages.lastElement()));
    }
}
