package Zenrovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class MenuScreen {
    // X position of drawing area
    private int left;

    // Y position of drawing area
    private int top;

    // Width of drawing area
    private int width;

    // Height of drawing area
    private int height;

    // Menu option names as glyph codes
    private final short[] firstLabel = {115, 84, 8, 9};
    private final short[] secondLabel = {82, 26, 129, 26, 5, 67, 29, 123, 26, 69};
    private final short[] thirdLabel = {123, 30, 61, 7, 111, 32, 7, 29};
    private final short[] fourthLabel = {107, 102, 68, 129, 14};

    // Whether viewing content
    private boolean reading;

    // Whether in submenu
    private boolean inSubmenu;

    // Middle part of the selection highlight
    private TiledLayer separator;

    // Y position of highlighted item
    private short selectedY;

    // Scroll offset
    private short scrollOffset;

    // Current Y position when drawing
    private short cursorY;

    // Number of visible lines
    private short pageCount;

    // Width of each label
    private short[] itemWidths = new short[4];

    // Selected index
    private int selected;

    // Starting Y position
    private int baseY;

    // Current page index when reading
    private int pageIndex;

    // Page boundary positions
    private Vector pageMarks;

    // Raw text data
    private byte[] pageData;

    // Reference to the main canvas
    private GameCanvas game;

    // Whether initialized
    private boolean initialized;

    /**
     * Initializes the menu screen.
     * @param parent The main canvas
     * @param x Left of the drawing area
     * @param y Top of the drawing area
     * @param w Width of the drawing area
     * @param h Height of the drawing area
     */
    public MenuScreen(GameCanvas parent, int x, int y, int w, int h) {
        this.game = parent;
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.init();
    }

    /**
     * Renders the menu list or the current content view.
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        int rightX;

        // If in submenu, paint it
        if (this.inSubmenu) {
            if (GameCanvas.pointerMode)
                this.game.pointerPanel.setCommands(this.game.imageM, null, this.game.imageCc);
            else
                this.game.frameView.drawCommands(g, this.game.imageM, null, this.game.imageCc, false);
            return;
        }

        // If viewing content
        if (this.reading) {
            if (this.selected == 2) {
                if (GameCanvas.pointerMode)
                    this.game.pointerPanel.setCommands(this.game.imageM, null, this.game.imageS);
                else
                    this.game.frameView.drawCommands(g, this.game.imageM, null, this.game.imageS, false);
                return;
            }
            if (GameCanvas.pointerMode)
                this.game.pointerPanel.setCommands(this.game.imageM, null, null);
            else
                this.game.frameView.drawCommands(g, this.game.imageM, null, null, false);
            return;
        } else {
            // Otherwise, paint the menu list
            g.setClip(this.left, this.top, this.width, this.height);
            
            // Draw menu items
            this.cursorY = (short)(this.baseY + this.scrollOffset);
            // drawItems takes the right edge and draws leftward. Half the screen plus half the
            // label width centres it: screen 240, label 80 gives x = 160, so the text spans
            // 80..160.
            rightX = GameCanvas.screenWidth / 2 + (this.itemWidths[0] / 2);
            drawItems(g, this.firstLabel, rightX, this.cursorY);
            
            // Track selected item Y position
            if (this.selected == 0)
                this.selectedY = this.cursorY;
            
            // Each item sits one altGlyphHeight below the previous one, shifted by scrollOffset.
            this.cursorY = (short)(this.baseY + GlyphSet.altGlyphHeight + this.scrollOffset);
            rightX = GameCanvas.screenWidth / 2 + (this.itemWidths[1] / 2);
            drawItems(g, this.secondLabel, rightX, this.cursorY);
            
            if (this.selected == 1)
                this.selectedY = this.cursorY;
            
            this.cursorY = (short)(this.baseY + (GlyphSet.altGlyphHeight << 1) + this.scrollOffset);
            rightX = GameCanvas.screenWidth / 2 + (this.itemWidths[2] / 2);
            drawItems(g, this.thirdLabel, rightX, this.cursorY);
            
            if (this.selected == 2)
                this.selectedY = this.cursorY;
            
            // Fourth item only when SECURITY is 1
            if (MBook.SECURITY == 1) {
                // The fourth item is drawn, and can be selected, only when SECURITY is 1.
                // Otherwise the selection wraps within 0..2.
                this.cursorY = (short)(this.baseY + GlyphSet.altGlyphHeight * 3 + this.scrollOffset);
                rightX = GameCanvas.screenWidth / 2 + (this.itemWidths[3] / 2);
                drawItems(g, this.fourthLabel, rightX, this.cursorY);
                
                if (this.selected == 3)
                    this.selectedY = this.cursorY;
            }
            
            // Reset clip
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            
            // Draw selection highlight bar
            int rightEdge = this.left + this.width - 1;
            // The highlight uses selectedY from the item drawing just above, so it follows the
            // current selection in the same frame. The end images sit at both edges, with the
            // separator tiles between them.
            g.drawImage(this.game.highlightRight, rightEdge, this.selectedY, 
                Graphics.RIGHT | Graphics.TOP);
            g.drawImage(this.game.highlightLeft, this.left, this.selectedY, 
                Graphics.LEFT | Graphics.TOP);
            
            // Draw middle part of the highlight
            this.separator.setPosition(this.left + this.game.highlightLeft.getWidth(), this.selectedY);
            this.separator.paint(g);
        }
        
        // Render navigation buttons
        if (GameCanvas.pointerMode)
            this.game.pointerPanel.setCommands(this.game.imageM, null, this.game.imageL);
        else
            this.game.frameView.drawCommands(g, this.game.imageM, null, this.game.imageL, false);
    }

    /**
     * Handles key press events.
     * Controls menu navigation and selection.
     * @param key Key action to handle
     */
    public final void onKey(int key) {
        switch (key) {
            // Negative codes are dispatched as navigation actions. Most of them act only while
            // inputBuffer reports ready.
            case -7:
                // Select item
                if (this.game.inputBuffer.isActive())
                    this.select();
                return;

            case -6:
                // Go back
                if (this.game.inputBuffer.isActive())
                    this.goBack();
                return;

            case -5:
                // Fire key - OK
                if (this.inSubmenu) {
                    if (!this.game.inputBuffer.isActive())
                        this.game.textView.handleKey(key);
                } else {
                    this.select();
                }
                return;

            case -4:
                // Next page
                if (this.game.inputBuffer.isActive())
                    this.nextPage();
                return;

            case -3:
                // Previous page
                if (this.game.inputBuffer.isActive()) {
                    if (this.inSubmenu) {
                        this.game.textView.handleKey(-3);
                    } else if (this.reading && this.pageIndex > 0) {
                        int contentIndex, pageStart, pageEnd;
                        
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            contentIndex = 0;
                            pageStart = Integer.parseInt(new StringBuffer()
                                .append(this.pageMarks.elementAt(this.pageIndex))
                                .append("").toString());
                            
                            pageEnd = Integer.parseInt(new StringBuffer()
                                .append(this.pageMarks.elementAt(this.pageIndex + 1))
                                .append("").toString()) - 1;
                            
                            byte[] pageContent = new byte[pageEnd - pageStart];
                            
                            for (int i = pageStart; i < pageEnd; i++) {
                                pageContent[contentIndex] = this.pageData[i];
                                contentIndex++;
                            }
                            // Load new content
                            this.game.textView.setText(pageContent, pageStart);
                        }
                        this.game.repaint();
                    }
                }
                return;

            // Moving down wraps from the last item back to 0.
            case -2:
                // Move selection down
                if (this.game.inputBuffer.isActive()) {
                    if (!this.inSubmenu && !this.reading) {
                        this.selected++;
                        
                        // A fourth item exists when SECURITY is 1
                        if (MBook.SECURITY == 1) {
                            if (this.selected > 3)
                                this.selected = 0;
                        } else {
                            if (this.selected > 2)
                                this.selected = 0;
                        }
                        
                        // Adjust scroll
                        if (this.selected >= this.pageCount && this.pageCount > 0) {
                            this.scrollOffset = (short)(
                                -GlyphSet.altGlyphHeight * (this.selected - 2));
                        } else {
                            this.scrollOffset = 0;
                        }
                        this.game.repaint();
                    } else {
                        this.game.textView.handleKey(-2);
                    }
                }
                return;

            case -1:
                // Move selection up
                if (this.game.inputBuffer.isActive()) {
                    if (!this.inSubmenu && !this.reading) {
                        this.selected--;
                        
                        // Moving up from 0 wraps to the last item, which is 3 or 2 depending on
                        // SECURITY.
                        if (this.selected < 0) {
                            if (MBook.SECURITY == 1)
                                this.selected = 3;
                            else
                                this.selected = 2;
                        }
                        
                        // Adjust scroll
                        if (this.selected >= this.pageCount && this.pageCount > 0) {
                            this.scrollOffset = (short)(
                                -GlyphSet.altGlyphHeight * (this.selected - 2));
                        } else {
                            this.scrollOffset = 0;
                        }
                        this.game.repaint();
                    } else {
                        this.game.textView.handleKey(-1);
                    }
                }
                return;

            // 35, 42 and 48..57 are the MIDP Canvas codes for '#', '*' and '0'..'9'. They matter
            // only in the submenu.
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
                if (this.inSubmenu)
                    this.game.textView.handleKey(key);
                return;

            default:
                return;
        }
    }

    /**
     * Initializes the screen layout.
     */
    private void init() {
        if (GameCanvas.pointerMode) {
            this.game.pointerPanel.setMode(1);
            GameCanvas.inputMode = 1;
        }
        
        this.game.resetPanels();
        this.initialized = true;
        this.game.frameView.setActive(true);
        GameCanvas.currentMode = 11;
        this.selected = 0;
        this.reading = false;
        
        // Calculate position
        if (this.height < 100) {
            this.baseY = this.top;
            this.pageCount = (short)(this.height / GlyphSet.altGlyphHeight + 1);
        } else {
            this.baseY = this.top + ((this.height - 100) / 2);
            this.pageCount = 0;
        }
        
        // Create middle part of the highlight
        this.separator = new TiledLayer(
            this.width - this.game.highlightLeft.getWidth() - this.game.highlightRight.getWidth(), 
            1, this.game.highlightTile, 
            this.game.highlightTile.getWidth(), 
            this.game.highlightTile.getHeight());
        
        this.separator.fillCells(0, 0, 
            this.width - this.game.highlightLeft.getWidth() - this.game.highlightRight.getWidth(), 
            1, 1);
        
        this.pageMarks = new Vector();
        short width = 0;
        
        // Calculate label widths
        for (int i = 0; i < this.firstLabel.length; i++)
            width = (short)(width + MBook.fonts.altGlyphWidth(this.firstLabel[i]));
        this.itemWidths[0] = width;
        
        width = 0;
        for (int i = 0; i < this.secondLabel.length; i++)
            width = (short)(width + MBook.fonts.altGlyphWidth(this.secondLabel[i]));
        this.itemWidths[1] = width;
        
        width = 0;
        for (int i = 0; i < this.thirdLabel.length; i++)
            width = (short)(width + MBook.fonts.altGlyphWidth(this.thirdLabel[i]));
        this.itemWidths[2] = width;
        
        width = 0;
        for (int i = 0; i < this.fourthLabel.length; i++)
            width = (short)(width + MBook.fonts.altGlyphWidth(this.fourthLabel[i]));
        this.itemWidths[3] = width;
    }

    /**
     * Navigates to the next page of content.
     */
    private void nextPage() {
        // If submenu, pass to handler
        if (this.inSubmenu) {
            this.game.textView.handleKey(-4);
            return;
        }
        
        // Check if at last page
        if (this.reading && this.pageIndex + 2 < this.pageMarks.size()) {
            this.pageIndex++;
            int contentIndex, pageStart, pageEnd;
            
            if (this.pageIndex > 0) {
                contentIndex = 0;
                pageStart = Integer.parseInt(new StringBuffer()
                    .append(this.pageMarks.elementAt(this.pageIndex))
                    .append("").toString());
                
                pageEnd = Integer.parseInt(new StringBuffer()
                    .append(this.pageMarks.elementAt(this.pageIndex + 1))
                    .append("").toString()) - 1;
                
                byte[] pageContent = new byte[pageEnd - pageStart];
                
                for (int i = pageStart; i < pageEnd; i++) {
                    pageContent[contentIndex] = this.pageData[i];
                    contentIndex++;
                }
                this.game.textView.setText(pageContent, pageStart);
            }
            this.game.repaint();
        }
    }

    /**
     * Handles back navigation.
     * Exits submenu or content view, or goes back to parent.
     */
    private void goBack() {
        // Both flags are cleared before select() is called at the end. Otherwise select would take
        // the submenu branch again and call goBack once more.
        if (this.inSubmenu) {
            if (GameCanvas.pointerMode) {
                this.game.pointerPanel.reset();
                this.game.pointerPanel.setMode(1);
                GameCanvas.inputMode = 1;
            }
            
            this.game.frameView.clear();
            this.game.frameView.reset();
            this.game.textView.setFlag(false);
            this.game.textView.scrollPaused = false;
            this.game.textView.handleKey(-6);
            this.game.bookPage = null;
            this.game.textView.reset();
            this.game.caretIcon.stop();
            this.game.caretIcon.setActive(false);
            this.game.scrollPanel.setVisible(false);
            this.game.scrollPanel.setVisible(false);
            this.reading = false;
            this.inSubmenu = false;
            this.select();
        } else if (this.reading) {
            this.game.offsetX = GameCanvas.screenWidth;
            this.reading = false;
            this.game.textView.handleKey(-6);
            this.game.textView.reset();
            this.game.scrollPanel.setVisible(false);
            this.game.frameView.clear();
            this.game.frameView.reset();
            
            if (GameCanvas.pointerMode)
                this.game.pointerPanel.reset();
            
            new ScreenTransition(this.game, 2, 
                new boolean[] { true, false });
        } else {
            // These are the same bounds the scrollbar constructor uses.
            this.game.scrollPanel.setBounds(15, 48, GameCanvas.screenHeight - 45 - 3);
            this.game.caretIcon.stop();
            this.game.caretIcon.setActive(false);
            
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
            
            // MSHOW picks the first flag of the back transition.
            if (MBook.MSHOW == 0) {
                new ScreenTransition(this.game, 2, new boolean[] { false, false });
            } else {
                new ScreenTransition(this.game, 2, new boolean[] { true, false });
            }
            this.game.menuScreen = null;
        }
    }

    /**
     * Handles selection action.
     * Opens selected menu item's content or submenu.
     */
    private void select() {
        Vector content;
        
        // Leaving the submenu sends these code strings, together with textView.tokensBackup,
        // through SmsSender, then goes back.
        if (this.inSubmenu) {
            content = new Vector();
            
            content.addElement("206");
            content.addElement("205");
            content.addElement("197");
            content.addElement("201");
            content.addElement("204");
            content.addElement("205");
            content.addElement("204");
            content.addElement("198");
            content.addElement("202");
            content.addElement("198");
            content.addElement("200");
            
            new SmsSender(this.game,
                content, this.game.textView.tokensBackup, -1)
                .sendAsync();
            
            this.goBack();
            return;
        }
        
        if (this.reading) {
            // While reading, only the third section opens the submenu.
            if (this.selected == 2) {
                this.inSubmenu = true;
                this.reading = false;
                this.game.scrollPanel.setVisible(false);
                this.game.offsetX = -GameCanvas.screenWidth;
                
                this.game.bookPage = new BookPageView(this.game,
                    this.left, this.top, this.width, this.height, new byte[0]);
                this.game.textView.highlightRanges = null;
                this.game.frameView.clear();
                this.game.frameView.reset();
                
                if (GameCanvas.pointerMode) {
                    this.game.pointerPanel.reset();
                    this.game.pointerPanel.setMode(2);
                    GameCanvas.inputMode = 2;
                }
                
                new ScreenTransition(this.game, 6, 
                    new boolean[] { true, false });
                
                this.game.textView.startMarking();
                this.game.bookPage.inMenu = false;
                this.game.textView.scrollPaused = true;
                return;
            }
        } else {
            // Index 3 can be reached only when SECURITY is 1. It opens a message input panel
            // instead of a section.
            if (this.selected == 3) {
                this.game.messageInputPanel = new MessageInputPanel(this.game,
                    this.left, this.top, this.width, this.height);
                
                this.game.frameView.clear();
                this.game.frameView.reset();
                this.game.offsetX = -GameCanvas.screenWidth;
                
                if (GameCanvas.pointerMode)
                    this.game.pointerPanel.reset();
                
                new ScreenTransition(this.game, 6, 
                    new boolean[] { true, false });
                return;
            }
            
            // Open selected section
            this.reading = true;
            // Section n is loaded from "/2/(n+1).dat", e.g. the first item reads "/2/1.dat".
            this.loadPage(new StringBuffer().append("/2/")
                .append(this.selected + 1).append(".dat").toString());
            this.pageIndex = 0;
            
            int pageStart = Integer.parseInt(new StringBuffer()
                .append(this.pageMarks.elementAt(0)).append("").toString());
            
            // The byte just before each later mark is the -1 boundary, so "- 1" leaves it out of
            // the page. E.g. marks 0 and 120 give bytes 0..118.
            int pageEnd = Integer.parseInt(new StringBuffer()
                .append(this.pageMarks.elementAt(1)).append("").toString()) - 1;
            
            byte[] pageContent = new byte[pageEnd - pageStart];
            
            for (int i = pageStart; i < pageEnd; i++)
                pageContent[i] = this.pageData[i];
            
            // FULLSCR chooses between a framed text area below the header and one that uses the
            // whole screen above the 45 px bottom bar.
            if (MBook.FULLSCR == 0) {
                this.game.textView.setBounds(25, 45, 
                    GameCanvas.screenWidth - 15 - 15 - 12, this.height);
            } else {
                this.game.textView.setBounds(10, 0,
                    GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 45);
            }
            
            // Load content
            this.game.textView.setFontSize(true);
            this.game.textView.setText(pageContent, pageStart);
            this.game.offsetX = -GameCanvas.screenWidth;
            this.game.textView.setFlag(true);
            this.game.frameView.clear();
            this.game.frameView.reset();
            
            if (GameCanvas.pointerMode)
                this.game.pointerPanel.reset();
            
            new ScreenTransition(this.game, 6, 
                new boolean[] { true, false });
        }
    }

    /**
     * Loads raw data from a resource file and splits it into pages.
     * @param filePath Path to resource file
     */
    private void loadPage(String filePath) {
        short lineLength = 0;
        // Marks are kept as decimal strings and read back with Integer.parseInt. The first mark is
        // always "0".
        this.pageMarks.removeAllElements();
        this.pageMarks.addElement("0");
        
        InputStream inStream = this.getClass().getResourceAsStream(filePath);
        
        try {
            this.pageData = new byte[inStream.available()];
            new DataInputStream(inStream).readFully(this.pageData);
            inStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // Mark end of data
        this.pageData[this.pageData.length - 1] = -1;
        
        for (int i = 0; i < this.pageData.length; i++) {
            // Check for page boundary
            if (lineLength >= MBook.LOAD) {
                if (this.pageData[i] == -10 || this.pageData[i] == -13) {
                    // The next page starts right after the boundary byte, which becomes -1.
                    this.pageMarks.addElement(new StringBuffer()
                        .append(i + 1).append("").toString());
                    
                    this.pageData[i] = -1;
                    lineLength = 0;
                }
            }
            lineLength++;
        }
        
        // The closing mark is the data length, so the last page runs to the end.
        this.pageMarks.addElement(new StringBuffer()
            .append(this.pageData.length).append("").toString());
    }

    /**
     * Draws label items from right to left.
     * @param g Graphics context
     * @param labels Array of label glyph codes
     * @param x Right edge X position
     * @param y Y position
     * @return Total width drawn
     */
    private static int drawItems(Graphics g, short[] labels, int x, int y) {
        // Glyphs go right to left starting at x. The return value is the total width covered.
        int currentX = x;
        
        for (int i = 0; i < labels.length; i++) {
            MBook.fonts.drawAltGlyph(g, currentX, y, labels[i]);
            currentX -= MBook.fonts.altGlyphWidth(labels[i]);
        }
        
        return x - currentX;
    }

    /**
     * Checks if screen is initialized.
     * @return true if initialized
     */
    public final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Sets initialization state.
     * @param state New state
     */
    public final void setInitialized(boolean state) {
        this.initialized = state;
    }
}
