/*
 * Animates one step of paged text in its own thread. Over 1000 ms, offsetY grows linearly from 0
 * to glyph height times the view's step size, with a repaint about every 30 ms. At the end it
 * advances pageStart by the step, resets offsetY, and moves either the rotated scroll bar or the
 * scroll panel depending on GameCanvas.paused. It then sets GameCanvas.started and calls
 * startAutoScroll followed by stopLineScroll. The constructor starts the thread itself.
 */
package Zenrovik;

final class LineScrollThread extends Thread
{

    /**
     * GameCanvas.started stays false while the step runs.
     */
    public LineScrollThread(PagedTextView view)
    {
        owner = view;
        GameCanvas.started= false;
        startTime = System.currentTimeMillis();
        running = true;
        targetDuration = 1000L;
        owner.offsetY = 0;
        start();
    }

    public final void run()
    {
        while(running) 
        {
            progressTime = System.currentTimeMillis() - startTime;
            if(progressTime > targetDuration)
            {
                running = false;
                progressTime = targetDuration;
            }
            // Example: 500 ms gives progress 50; with glyph height 20 and step 3, offsetY is 30 of
            // 60.
            progress = (int)((progressTime * 100L) / targetDuration);
            owner.offsetY = (progress * (GlyphSet.glyphHeight * PagedTextView.getStepSize(owner))) / 100;
            // Once time is capped at 1000 ms, progress is 100 and offsetY reaches the full
            // distance, so this runs on the last pass.
            if(owner.offsetY >= GlyphSet.glyphHeight * PagedTextView.getStepSize(owner))
            {
                owner.offsetY = 0;
                owner.pageStart+=PagedTextView.getStepSize(owner);
                running = false;
                if(GameCanvas.paused)
                    PagedTextView.getHost(owner).rotatedScrollBar.advance(PagedTextView.getStepSize(owner));
                else
                    PagedTextView.getHost(owner).scrollPanel.scroll(PagedTextView.getStepSize(owner));
            }
            PagedTextView.getHost(owner).repaint();
            if(!running)
            {
                GameCanvas.started= true;
                owner.startAutoScroll();
                owner.stopLineScroll();
            } else
            {
                // Busy-wait about 30 ms between animation steps.
                long delay = 30L;
                for(long deadline = System.currentTimeMillis() + delay; System.currentTimeMillis() < deadline;)
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        }
    }

    private final PagedTextView owner;
    private long startTime;
    public boolean running;
    private long progressTime;
    private long targetDuration;
    private int progress;
}
