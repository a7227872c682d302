package Zenrovik;

/**
 * TickerPanel's repaint loop for the picture strip animation: repaints about every 30 ms while
 * the current picture's loop flag is set. FrameImage.draw clears the flag when the animation
 * time is up. The first wait comes before the first test, because TickerPanel.startPictureSlide
 * sets the flag only after this thread has started.
 */
final class AnimationLoop implements Runnable {
    private final TickerPanel panel;

    public AnimationLoop(TickerPanel panel) {
        this.panel = panel;
    }

    public final void run() {
        FrameImage pic;
        do {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TickerPanel.getGame(this.panel).repaint();
            pic = TickerPanel.getCurrentPic(this.panel);
        } while (pic != null && pic.loop);
    }
}
