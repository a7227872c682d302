package Zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {
  public int startFrame = 1;
  public int stripCount;
  public int stripMode;
  Image image;
  int imageWidth;
  int imageHeight;
  int slideDuration = 0;
  long slideStart = 0L;
  public boolean loop;
  public boolean paused;

  /**
   * Overrides the field initialisers: an instance starts at frame 0 with stripCount 10 and
   * stripMode 2, not looping and not paused.
   */
  public FrameImage(Image image, int x, int y) {
    super();
    this.stripCount = 4;
    this.stripMode = 2;
    this.image = null;
    this.imageWidth = 0;
    this.imageHeight = 0;
    this.slideDuration = 0;
    this.slideStart = 0L;
    this.loop = false;
    this.paused = false;
    this.image = image;
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    this.startFrame = 0;
    this.stripCount = 10;
  }

  /**
   * Draws the image at (x, y) with a Graphics anchor. While loop is set, the image comes in as
   * stripCount strips that slide in from alternate sides over slideDuration ms from slideStart:
   * horizontal strips sliding sideways for stripMode 1, vertical strips sliding up and down
   * otherwise. When the time is up loop is cleared and the whole image is drawn. The caller's
   * clip is restored.
   */
  public final void draw(Graphics g, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) x -= imageWidth / 2;
    else if ((anchor & Graphics.RIGHT) != 0) x -= imageWidth;
    if ((anchor & Graphics.VCENTER) != 0) y -= imageHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0) y -= imageHeight;
    long t = System.currentTimeMillis() - slideStart;
    if (!loop || t >= slideDuration || slideDuration <= 0) {
      loop = false;
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    boolean across = stripMode == 1;
    // The distance still to travel shrinks linearly to 0 at the end of the time.
    int shift = (int) ((across ? imageWidth : imageHeight) * (slideDuration - t) / slideDuration);
    int strip = ((across ? imageHeight : imageWidth) + stripCount - 1) / stripCount;
    for (int i = 0; i < stripCount; i++) {
      int d = (i % 2 == 0) ? -shift : shift;
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if (across) {
        g.clipRect(x, y + i * strip, imageWidth, strip);
        g.drawImage(image, x + d, y, Graphics.TOP | Graphics.LEFT);
      } else {
        g.clipRect(x + i * strip, y, strip, imageHeight);
        g.drawImage(image, x, y + d, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
