package Zenrovik;

import javax.microedition.lcdui.Image;

public final class FrameImage {
  public int startFrame = 1;
  public int frameDelay;
  public int frameRepeat;
  Image image;
  int imageWidth;
  int imageHeight;
  int frameOffset = 0;
  long lastTime = 0L;
  public boolean loop;
  public boolean paused;

  /**
   * Overrides the field initialisers: an instance starts at frame 0 with frameDelay 10 and
   * frameRepeat 2, not looping and not paused.
   */
  public FrameImage(Image image, int x, int y) {
    super();
    this.frameDelay = 4;
    this.frameRepeat = 2;
    this.image = null;
    this.imageWidth = 0;
    this.imageHeight = 0;
    this.frameOffset = 0;
    this.lastTime = 0L;
    this.loop = false;
    this.paused = false;
    this.image = image;
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    this.startFrame = 0;
    this.frameDelay = 10;
  }
}
