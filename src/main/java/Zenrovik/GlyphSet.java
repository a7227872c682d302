package Zenrovik;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds two glyph sheets, each with left and right column bounds per glyph: the main sheet (plus a
 * copy rotated 90 degrees) and the alternate sheet from myfont.png. Glyphs are addressed by index
 * 0..245 and positioned by their right edge, so text is laid out right to left.
 */
public final class GlyphSet {
    /* Shared glyph metrics and images
     * ----------------------------------------------------------------------
     */
    /**
     * Height of a glyph in the main glyph sheet (pixels)
     */
    public static int glyphHeight;
    /**
     * Height of a glyph in the alternate glyph sheet (pixels)
     */
    public static int altGlyphHeight;
    /**
     * Single-pixel column cut from glyph 121 of the alternate sheet
     */
    public static Image separatorImage;
    public static Image separatorImage2;
    public static Image cursorImage = null;

    /* Public Methods
     * ---------------------------------------------------------------------
     */
    public GlyphSet()
    {
        // Picks the main sheet from MBook.FONT and MBook.FSIZE. An unknown size falls back to size
        // 1 of that font, and an unknown font falls back to 11.png.
        switch (MBook.FONT)
        {
            case 1:

                switch (MBook.FSIZE)
                {
                    case 1:
                        sheetFile = "11.png";
                        break;
                    case 2:
                        sheetFile = "12.png";
                        break;
                    case 3:
                        sheetFile = "13.png";
                        break;
                    default:
                        sheetFile = "11.png";
                        break;
                }

                break;

            case 2:

                switch (MBook.FSIZE)
                {
                    case 1:
                        sheetFile = "21.png";
                        break;
                    case 2:
                        sheetFile = "22.png";
                        break;
                    case 3:
                        sheetFile = "23.png";
                        break;
                    default:
                        sheetFile = "21.png";
                        break;
                }

                break;

            case 3:

                switch (MBook.FSIZE)
                {
                    case 1:
                        sheetFile = "31.png";
                        break;
                    case 2:
                        sheetFile = "32.png";
                        break;
                    case 3:
                        sheetFile = "33.png";
                        break;
                    default:
                        sheetFile = "31.png";
                        break;
                }

                break;

            case 4:

                switch (MBook.FSIZE)
                {
                    case 1:
                        sheetFile = "41.png";
                        break;
                    case 2:
                        sheetFile = "42.png";
                        break;
                    case 3:
                        sheetFile = "43.png";
                        break;
                    default:
                        sheetFile = "41.png";
                        break;
                }

                break;

            default:
                sheetFile = "11.png";
        }

        loadGlyphs();
    }

    /**
     * Draw a glyph 
     * @param g The <code>Graphics</code> to draw to
     * @param pX Position of the right-hand side of where the image should be drawn
     * @param pY Position of the top of where the image should be drawn
     * @param gN Index number (0..245) of the requested glyph
     */
    public final void drawGlyph(Graphics g, int pX, int pY, int gN)
    {
        // Glyph 243 still has a width, so callers that advance by glyphWidth leave a gap for it.
        if (gN == 243) return; /* Glyph 243 is never drawn */
        
        /* Save the current clipping region */
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        // When paused, the rotated sheet is used. Sprite.TRANS_ROT90 turns sheet column c into row
        // c, so the glyph's width runs downward and pY marks its bottom edge, not its top.
        if (GameCanvas.paused)
        {
            /* Clip to the glyph's area */
            g.clipRect(pX - glyphHeight, pY - (glyphBounds[gN][1] - glyphBounds[gN][0]), glyphHeight, (glyphBounds[gN][1] - glyphBounds[gN][0]));
            
            /* Draw image */
            g.drawImage(flippedSheet, pX - glyphHeight, pY - glyphBounds[gN][1], 0x14);
            
            /* Reset clipping region */
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            /* Clip to the glyph's area */
            g.clipRect(pX - (glyphBounds[gN][1] - glyphBounds[gN][0]), pY, glyphBounds[gN][1] - glyphBounds[gN][0], glyphHeight);

            /* Draw image */
            g.drawImage(glyphSheet, pX - glyphBounds[gN][1], pY, 0x14);

            /* Reset clipping region */
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draw a glyph 
     * @param g The <code>Graphics</code> to draw to
     * @param pX Position of the right-hand side of where the image should be drawn
     * @param pY Position of the top of where the image should be drawn
     * @param gN Index number (0..245) of the requested glyph
     */
    public final void drawAltGlyph(Graphics g, int pX, int pY, int gN)
    {
        if (gN == 243) return; /* Glyph 243 is never drawn */
        
        /* Save the current clipping region */
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        /* Clip to the glyph's area */
        g.clipRect(pX - (altGlyphBounds[gN][1] - altGlyphBounds[gN][0]), pY, altGlyphBounds[gN][1] - altGlyphBounds[gN][0], altGlyphHeight);

        /* Draw image */
        g.drawImage(this.altGlyphSheet, pX - altGlyphBounds[gN][1], pY, 0x14);

        /* Reset clipping region */
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Return width of a glyph 
     * @param gN Index number (0..245) of the requested glyph
     */
    public final int charWidth(int gN)
    {
        // Bounds of 100 and 108 give a width of 8. Drawn at pX 50, the clip is 42..50 and the
        // sheet is placed at x -58, so sheet columns 100..108 fill it.
        return (glyphBounds[gN][1] - glyphBounds[gN][0]);
    }

    /**
     * Return width of an alternate glyph 
     * @param gN Index number (0..245) of the requested glyph
     */
    public final int altGlyphWidth(int gN)
    {
        // Uses the alternate sheet's bounds; Popup sums these to centre its lines.
        return (altGlyphBounds[gN][1] - altGlyphBounds[gN][0]);
    }

    /* Private Methods
     * ---------------------------------------------------------------------
     */
    /**
     * Load the glyph sheets and their glyph bounds
     */

    private void loadGlyphs()
    {
        /* Variables */
        Image im = null;
        Graphics g = null;

        int glyphNumber = 0;
        int lLimit = 0;
        int rLimit = 0;
        int mode = 0;

        int altGlyphNumber = 0;
        int altLLimit = 0;
        int altRLimit = 0;

        try
        {
            // Both resources are a PNG followed by a 2952-byte table holding 3 values for each of
            // 246 glyphs, 4 ASCII digits each (246 * 3 * 4 = 2952). Only the part before the table
            // is decoded as an image.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Zenrovik/" + sheetFile));
            DataInputStream altDis = new DataInputStream(getClass().getResourceAsStream("/Zenrovik/myfont.png"));
            byte[] glyphData = new byte[dis.available()];
            byte[] altGlyphData = new byte[altDis.available()];
            dis.readFully(glyphData);
            altDis.readFully(altGlyphData);
            try
            {
                /* The last 2952 bytes hold the glyph bounds, four ASCII digits per value */
                glyphSheet = Image.createImage(glyphData, 0, glyphData.length - 2952);
                altGlyphSheet = Image.createImage(altGlyphData, 0, altGlyphData.length - 2952);
                // The rotated copy serves the paused drawing path and the cursor image.
                flippedSheet = Image.createImage(glyphSheet, 0, 0, glyphSheet.getWidth(), glyphSheet.getHeight(), Sprite.TRANS_ROT90);
            }
            catch (Exception e)
            {
                System.out.println("error : " + e);
            }
            // Values come in triples of glyph index, left bound and right bound, each with its own
            // fixed offset subtracted. Both tables are walked in step. mode counts 0, 1, 2, and
            // bounds are stored only at 2, once all three values are known.
            int indexOffset = 1894;
            for (int a = 0;a < (3 * 246);a++)
            {
                byte r = glyphData[(a << 2) + glyphData.length - 2952];
                int num = (r - 48) * 10 * 100;
                r = glyphData[(a << 2) + glyphData.length - 2952 + 1];
                num = num + ((r - 48) * 10 * 10);
                r = glyphData[(a << 2) + glyphData.length - 2952 + 2];
                num = num + ((r - 48) * 10);
                r = glyphData[(a << 2) + 3 + glyphData.length - 2952];
                num = num + (r - 48);

                byte r2 = altGlyphData[(a << 2) + altGlyphData.length - 2952];
                int altNum = (r2 - 48) * 10 * 100;
                r2 = altGlyphData[(a << 2) + altGlyphData.length - 2952 + 1];
                altNum = altNum + ((r2 - 48) * 10 * 10);
                r2 = altGlyphData[(a << 2) + altGlyphData.length - 2952 + 2];
                altNum = altNum + ((r2 - 48) * 10);
                r2 = altGlyphData[(a << 2) + 3 + altGlyphData.length - 2952];
                altNum = altNum + (r2 - 48);


                switch (mode)
                {
                    case 0:
                        glyphNumber = num - indexOffset;
                        altGlyphNumber = altNum - indexOffset;
                        break;
                    case 1:
                        lLimit = num - 1363;
                        altLLimit = altNum - 1363;
                        break;
                    case 2:
                        rLimit = num - 1254;
                        glyphBounds[glyphNumber][0] = (short) (lLimit);
                        glyphBounds[glyphNumber][1] = (short) (rLimit);

                        altRLimit = altNum - 1254;
                        altGlyphBounds[altGlyphNumber][0] = (short) (altLLimit);
                        altGlyphBounds[altGlyphNumber][1] = (short) (altRLimit);

                        mode = -1;
                        break;
                }
                mode++;
            }

            dis.close();
            altDis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        /* Narrow glyph 243 */
        if (glyphBounds[243][1] - glyphBounds[243][0] > 10)
        {
            glyphBounds[243][1] = (short) (glyphBounds[243][1] - 6);
        }
        else
        {
            glyphBounds[243][1] = (short) (glyphBounds[243][1] - 4);
        }

        if (altGlyphBounds[243][1] - altGlyphBounds[243][0] > 10)
        {
            altGlyphBounds[243][1] = (short) (altGlyphBounds[243][1] - 6);
        }
        else
        {
            altGlyphBounds[243][1] = (short) (altGlyphBounds[243][1] - 4);
        }

        // Read after loading, since both heights come from the decoded sheets.
        altGlyphHeight = altGlyphSheet.getHeight();
        glyphHeight = glyphSheet.getHeight();

        try
        {
            // One-pixel strips at glyph 121's left bound: a column from each sheet, and a row from
            // the rotated sheet, where rotation turned that column into a row glyphHeight pixels
            // long.
            separatorImage = Image.createImage(altGlyphSheet, altGlyphBounds[121][0], 0, 1, altGlyphHeight, 0);
            separatorImage2 = Image.createImage(glyphSheet, glyphBounds[121][0], 0, 1, glyphHeight, 0);
            cursorImage = Image.createImage(flippedSheet, 0, glyphBounds[121][0], glyphHeight, 1, 0);
        }
        catch (Exception e)
        {
            System.out.println("error : " + e);
        }
    }

    /* private members */
    private Image glyphSheet;
    private Image altGlyphSheet;
    private Image flippedSheet;

    private short[][] glyphBounds = new short[246][2];
    private short[][] altGlyphBounds = new short[246][2];
    private String sheetFile = "";
}
