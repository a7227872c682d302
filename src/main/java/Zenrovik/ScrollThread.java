package Zenrovik;

/**
 * Animation thread that slides the bar by a share of imageF's height per frame. It ends when the
 * bar comes back past viewY, when the slide finishes with the bar locked, or when stopRunning
 * clears the flag.
 */
public final class ScrollThread extends Thread
{
	private final BookView owner;

	private boolean running;

	private long delay;

	public ScrollThread(BookView app)
	{
		// Anchor a BookView instance so the scroll state can be kept in sync while animating.
		this.owner = app;
		this.delay = 100;
		BookView.setStartTime(this.owner, System.currentTimeMillis());
		this.running = true;
	}

	
	public final void run()
	{
		while (this.running)
		{
			// Calculate how much time has passed since the previous animation frame.
			BookView.setFrameTime(this.owner, System.currentTimeMillis() - BookView.getStartTime(this.owner));

			// Use a fixed animation time to linearly distribute the drag movement over time.
			BookView.setDragY(this.owner, (int) ((100L * BookView.getFrameTime(this.owner)) / 500));
			
			if (BookView.isSlideActive(this.owner))
			{
				// Moves the bar by dragY percent of imageF's height, so a dragY of 100 equals one
				// full image height.
				BookView.moveBarY(this.owner, (BookView.getDragY(this.owner)
						* BookView.getApp(this.owner).imageF.getHeight()) / 100);
				
				// Clamps the bar at viewY minus the image height, so it never travels past one
				// full height.
				if (BookView.getBarY(this.owner) <= 0 + BookView.getViewY(this.owner)
						- BookView.getApp(this.owner).imageF.getHeight())
				{
					BookView.setBarY(this.owner, 0 + BookView.getViewY(this.owner)
							- BookView.getApp(this.owner).imageF.getHeight());
					BookView.setSlideActive(this.owner, false);
					
					if (BookView.isBarLocked(this.owner))
					{
						BookView.getApp(this.owner).repaint();
						this.running = false;
						return;
					}
					// Hold the finished bar position for a while before sliding back.
					this.delay = 5000;
				}

				// Request a redraw after each incremental bar movement step.
				BookView.getApp(this.owner).repaint();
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
				if (!BookView.isSlideActive(this.owner))
				{
					BookView.setStartTime(this.owner, System.currentTimeMillis());
				}
			}
			else
			{
				this.delay = 100;
				BookView.moveBarDown(this.owner, (BookView.getDragY(this.owner)
						* BookView.getApp(this.owner).imageF.getHeight()) / 100);
				BookView.getApp(this.owner).repaint();
				
				// The slide back ends the thread once the bar has moved below viewY.
				if (BookView.getBarY(this.owner) > 0 + BookView.getViewY(this.owner))
				{
					this.owner.stopSlide();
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
