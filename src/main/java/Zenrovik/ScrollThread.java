package Zenrovik;

/**
 * Animation thread that slides the bar by a share of frameBottomRight's height per frame. It ends when the
 * bar comes back past viewY, when the slide finishes with the bar locked, or when stopRunning
 * clears the flag.
 */
public final class ScrollThread extends Thread
{
	private final ScrollView owner;

	private volatile boolean running;

	private long delay;

	public ScrollThread(ScrollView app)
	{
		// Anchor a ScrollView instance so the scroll state can be kept in sync while animating.
		this.owner = app;
		this.delay = 100;
		ScrollView.setStartTime(this.owner, System.currentTimeMillis());
		this.running = true;
	}

	
	public final void run()
	{
		while (this.running)
		{
			// Calculate how much time has passed since the previous animation frame.
			ScrollView.setFrameTime(this.owner, System.currentTimeMillis() - ScrollView.getStartTime(this.owner));

			// Use a fixed animation time to linearly distribute the drag movement over time.
			ScrollView.setDragY(this.owner, (int) ((100L * ScrollView.getFrameTime(this.owner)) / 500));
			
			if (ScrollView.isSlideActive(this.owner))
			{
				// Moves the bar by dragY percent of frameBottomRight's height, so a dragY of 100 equals one
				// full image height.
				ScrollView.moveBarY(this.owner, (ScrollView.getDragY(this.owner)
						* ScrollView.getApp(this.owner).frameBottomRight.getHeight()) / 100);
				
				// Clamps the bar at viewY minus the image height, so it never travels past one
				// full height.
				if (ScrollView.getBarY(this.owner) <= 0 + ScrollView.getViewHeight(this.owner)
						- ScrollView.getApp(this.owner).frameBottomRight.getHeight())
				{
					ScrollView.setBarY(this.owner, 0 + ScrollView.getViewHeight(this.owner)
							- ScrollView.getApp(this.owner).frameBottomRight.getHeight());
					ScrollView.clearSlideActive(this.owner, false);
					
					if (ScrollView.isBarLocked(this.owner))
					{
						ScrollView.getApp(this.owner).repaint();
						this.running = false;
						return;
					}
					// Hold the finished bar position for a while before sliding back.
					this.delay = 5000;
				}

				// Request a redraw after each incremental bar movement step.
				ScrollView.getApp(this.owner).repaint();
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
				if (!ScrollView.isSlideActive(this.owner))
				{
					ScrollView.setStartTime(this.owner, System.currentTimeMillis());
				}
			}
			else
			{
				this.delay = 100;
				ScrollView.moveBarDown(this.owner, (ScrollView.getDragY(this.owner)
						* ScrollView.getApp(this.owner).frameBottomRight.getHeight()) / 100);
				ScrollView.getApp(this.owner).repaint();
				
				// The slide back ends the thread once the bar has moved below viewY.
				if (ScrollView.getBarY(this.owner) > 0 + ScrollView.getViewHeight(this.owner))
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
