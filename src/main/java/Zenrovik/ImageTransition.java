/*
 * Draws an image as a grid of cols by rows pieces that start scattered outward from the image
 * centre and move back into place over duration milliseconds. Before running is set, the whole
 * image is drawn centred at (x, y); once the time has passed, finished is set and nothing more is
 * drawn. startTime and duration are set by package code. They must be ready, with duration above
 * zero, before running becomes true.
 */
package Zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TODO: Optimise this transition effect.
// Perhaps simply use a tiled layer rather than
// drawing clipped sections.
public final class ImageTransition {
    //-------------------------------------------
    // Fields
    //-------------------------------------------

    private int spread = 7;
    private int rows = 4;
    private int cols = 8;

    private Image image = null;
    private int imageWidth = 0;
    private int imageHeight = 0;

    long duration = 0;
    long startTime = 0;

    public boolean running = false;
    public boolean finished = false;

    public ImageTransition(Image image, int spread, int rows, int cols)
    {
        this.spread = spread;
        this.cols = cols;
        this.rows = rows;

        this.image = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
    }

    public final void paint(Graphics g, int x, int y, int transform)
    {
        if (finished) return;
        if (!running)
        {
            g.drawImage(image, x, y, Graphics.HCENTER
                |Graphics.VCENTER);
            return;
        }

        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipWidth = g.getClipWidth();
        int origClipHeight = g.getClipHeight();

        // x and y name the image centre; translating to its top-left lets piece positions start at
        // 0.
        x -= imageWidth / 2;
        y -= imageHeight / 2;
        g.translate(x, y);

        long t = System.currentTimeMillis() - startTime;
        if (t > duration)
        {
            t = duration;
            finished = true;
            running = false;
        }

        // Percentage of the transition still remaining
        int m = (int) ((100L * (duration - t)) / duration);

        int dx;
        int dy;

        dx = 0;
        dy = 0;

        // Integer division, so pixels beyond cols * xr or rows * yr are never drawn.
        int xr = imageWidth / cols;
        int yr = imageHeight / rows;

        int startXOffset = (imageWidth - xr) / 2;
        int endXOffset;

        int startYOffset = (imageHeight - yr) / 2;
        int endYOffset;

        int i;
        int j;

        for (i = 0; i < cols; i++)
        {
            for (j = 0; j < rows; j++)
            {
                // With an 80-pixel width and 8 columns, xr is 10 and startXOffset is 35, so column
                // 0 starts at -245 and column 7 at 315. At m = 50 they sit at -122 and 192, and
                // they reach 0 and 70 when m is 0.
                endXOffset = (i * xr + ( (i * xr - startXOffset)) * spread);
                endYOffset = (j * yr + ( (j * yr - startYOffset)) * spread);

                dx = i * xr + ((endXOffset - i * xr) * m) / 100;
                dy = j * yr + ((endYOffset - j * yr) * m) / 100;

                g.setClip(dx, dy, xr, yr);
                // Shifting the whole image by the piece's origin shows only that piece through the
                // clip.
                g.drawImage(image, dx - i * xr, dy - j * yr, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.translate(-x, -y);
        g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
    }
}
