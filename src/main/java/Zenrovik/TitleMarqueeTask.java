/*
 * On each timer run, moves the panel's text 15 pixels in the current direction until the distance
 * left to the end is small. It then moves by that remainder, repaints, flips direction and sleeps
 * 2.5 seconds on the timer thread, which holds back later runs.
 */
package Zenrovik;

import java.util.TimerTask;

// Scrolls the panel's text back and forth
final class TitleMarqueeTask extends TimerTask {

    public TitleMarqueeTask(FrameView p)
    {
        panel = p;
        reverse = false;
    }

    public final void run()
    {
        if (reverse)
        {
            // The reverse pass ends once textX is no more than 15 beyond viewWidth - 47.
            offset = FrameView.getTextX(panel) - (FrameView.getViewWidth(panel) - 47);
            if (offset <= 15)
            {
                FrameView.moveTextX(panel, offset);
                FrameView.getApp(panel).repaint();
                reverse = false;
                try
                {
                    Thread.sleep(2500L);
                } 
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                FrameView.moveTextX(panel, 15);
                FrameView.getApp(panel).repaint();
            }
        }
        else
        {
            // The forward pass measures textX less textWidth against the frame corner width plus
            // 2, and ends when that offset is above -15.
            offset = (FrameView.getTextX(panel) - FrameView.getTextWidth(panel)) - (FrameView.getApp(panel).frameTopLeft.getWidth() + 2);
            if (offset > -15)
            {
                FrameView.moveTextX(panel, offset);
                FrameView.getApp(panel).repaint();
                reverse = true;
                try
                {
                    Thread.sleep(2500L);
                } 
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                FrameView.advanceTextX(panel, 15);
                FrameView.getApp(panel).repaint();
            }
        }
    }

    private final FrameView panel;
    private boolean reverse;
    private int offset;
}
