package Zenrovik;

/**
 * Animation thread that slides the bar by a share of frameBottomRight's height per frame. It ends when the
 * bar comes back past viewY, when the slide finishes with the bar locked, or when stopRunning
 * clears the flag.
 */
public final class ScrollThread extends Thread
{
	private final FrameView owner;

	private volatile boolean running;

	private long delay;

	public ScrollThread(FrameView app)
	{
		// Anchor a FrameView instance so the scroll state can be kept in sync while animating.
		this.owner = app;
		this.delay = 100;
		FrameView.setStartTime(this.owner, System.currentTimeMillis());
		this.running = true;
	}

	
	public final void run()
	{
		while (this.running)
		{
			// Calculate how much time has passed since the previous animation frame.
			FrameView.setFrameTime(this.owner, System.currentTimeMillis() - FrameView.getStartTime(this.owner));

			// Use a fixed animation time to linearly distribute the drag movement over time.
			FrameView.setDragY(this.owner, (int) ((100L * FrameView.getFrameTime(this.owner)) / 500));
			
			if (FrameView.isSlideActive(this.owner))
			{
				// Moves the bar by dragY percent of frameBottomRight's height, so a dragY of 100 equals one
				// full image height.
				FrameView.moveBarY(this.owner, (FrameView.getDragY(this.owner)
						* FrameView.getApp(this.owner).frameBottomRight.getHeight()) / 100);
				
				// Clamps the bar at viewY minus the image height, so it never travels past one
				// full height.
				if (FrameView.getBarY(this.owner) <= 0 + FrameView.getViewHeight(this.owner)
						- FrameView.getApp(this.owner).frameBottomRight.getHeight())
				{
					FrameView.setBarY(this.owner, 0 + FrameView.getViewHeight(this.owner)
							- FrameView.getApp(this.owner).frameBottomRight.getHeight());
					FrameView.clearSlideActive(this.owner, false);
					
					if (FrameView.isBarLocked(this.owner))
					{
						FrameView.getApp(this.owner).repaint();
						this.running = false;
						return;
					}
					// Hold the finished bar position for a while before sliding back.
					this.delay = 5000;
				}

				// Request a redraw after each incremental bar movement step.
				FrameView.getApp(this.owner).repaint();
				try
				{
					synchronized (this)
					{
						sleep(this.delay);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Restarts the clock once the slide ends, so the slide back starts again from a
				// drag of zero.
				if (!FrameView.isSlideActive(this.owner))
				{
					FrameView.setStartTime(this.owner, System.currentTimeMillis());
				}
			}
			else
			{
				this.delay = 100;
				FrameView.moveBarDown(this.owner, (FrameView.getDragY(this.owner)
						* FrameView.getApp(this.owner).frameBottomRight.getHeight()) / 100);
				FrameView.getApp(this.owner).repaint();
				
				// The slide back ends the thread once the bar has moved below viewY.
				if (FrameView.getBarY(this.owner) > 0 + FrameView.getViewHeight(this.owner))
				{
					this.owner.reset();
					return;
				}

				try
				{
					synchronized (this)
					{
						sleep(this.delay);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	static boolean stopRunning(ScrollThread thread, boolean value)
	{
		thread.running = false;
		return false;
	}
}
