package Zenrovik;

//==============================
// animates the shelf offset before the cursor effect
//==============================
public final class AnimationThread extends Thread {

	//--------------------------------
	// final offset of the animation
	//--------------------------------
	private int maxOffset;

	//--------------------------------
	// percentage of elapsed animation time
	//--------------------------------
	private int progress;

	//--------------------------------
	// loop flag of the thread
	//--------------------------------
	private boolean running;

	//--------------------------------
	// shelf being animated
	//--------------------------------
	private final ShelfView shelfView;

	//--------------------------------
	// bind to the shelf that owns the animation
	//--------------------------------
	public AnimationThread(ShelfView shelfView) {

		//------------------------
		// owner: shelfView
		//------------------------		
		this.shelfView = shelfView;

		//------------------------
		// start time of the animation
		//------------------------		
		ShelfView.setLiftStart(shelfView, System.currentTimeMillis());

		//------------------------
		// keep looping
		//------------------------		
		running = true;

		//------------------------
		// not finished yet
		//------------------------		
		ShelfView.setLiftDone(shelfView, false);

		//----------------------
		// max offset
		//----------------------
		maxOffset = 7;

		//------------------------
		// no arrow
		//------------------------		
		ShelfView.setShowArrow(shelfView, false);

		//------------------------
		// no shadow yet
		//------------------------		
		ShelfView.setShowShadow(shelfView, false);

	}

	//------------------------
	// animation loop
	//------------------------			
	public final void run() {

		//------------------------
		// till we are still doing effect
		//------------------------				
		while (running) {

			//------------------------
			// hide arrow and shadow while moving
			//------------------------							
			ShelfView.setShowArrow(shelfView, false);
			// Each pass recomputes offsetY from the elapsed time rather than a step count.
			// progress is the share of 500 ms in percent, and offsetY = progress * 7 / 100; e.g.
			// 250 ms gives 50, then 3. offsetY reaches 7 only once progress hits 100, because 99 *
			// 7 / 100 = 6, and it is clamped above that.
			ShelfView.setShowShadow(shelfView, false);
			
			//------------------------
			// not yet ready
			//------------------------							
			ShelfView.setReady(shelfView, false);

			//----------------------
			// time elapsed since start
			//----------------------
			ShelfView.setLiftElapsed(shelfView, System.currentTimeMillis() - ShelfView.getLiftStart(shelfView));

			//--------------------
			// progress in percent of 500 ms
			//--------------------
			progress    = (int) (100L * ShelfView.getLiftElapsed(shelfView) / 500L);

			//----------------------
			// translate progress into offset
			//----------------------
			ShelfView.setOffsetY(shelfView, progress * maxOffset / 100);

			//-----------------------
			// offset too big?
			//-----------------------
			if (ShelfView.getOffsetY(shelfView) > maxOffset) {
				//-----------------------
				// force fit into bounds
				//-----------------------
				ShelfView.setOffsetY(shelfView, maxOffset);
			}

			//----------------------------
			// not ready, keep repainting screen
			//----------------------------
			if (!ShelfView.isReady(shelfView)) {
				// ready was cleared just above, so this repaint runs on every pass of the loop.
				ShelfView.getHost(shelfView).repaint();
			}

			//---------------------
			// we are done translating ?
			//---------------------
			if (ShelfView.getOffsetY(shelfView) == maxOffset) {

				//---------------------
				// yes -- expected offsetY == maxOffset
				//---------------------
				ShelfView.setOffsetY(shelfView, maxOffset);
				//--------------------
				// stop the loop
				//--------------------
				running = false;
				//--------------------
				// mark finished
				//--------------------
				ShelfView.setLiftDone(shelfView, true);
			} else {
				//---------------------
				// not complete -- wait 30ms before next step
				//---------------------
				long nextFrame = System.currentTimeMillis() + 30;
				// Busy-waits for about 30 ms, yielding each turn instead of sleeping, so the
				// thread keeps running between frames.
				while (System.currentTimeMillis() < nextFrame) {

					try {

						//----------------------
						// let-go
						//----------------------
						Thread.yield();

					} catch (Exception ignore) {
					}
				}
			}
		}

		//-----------------------
		// cursor effect, else the plain highlight
		//-----------------------
		if (MBook.EFFECT == 1) {
			//--------------------
			// second stage: cursor effect
			//--------------------
			if (ShelfView.isLiftDone(shelfView)) {
				//--------------------
				// clear started flag while the effect runs
				//--------------------
				GameCanvas.started = false;
				//--------------------
				// launch the cursor effect thread
				//--------------------
				ShelfView.setEffect(shelfView, new CursorAnimationThread(shelfView));
				//--------------------
				// run the nested thread
				//--------------------
				ShelfView.getEffect(shelfView).start();
				//--------------------
				// effect launched
				//--------------------
				ShelfView.setLiftDone(shelfView, false);
			}

		} else {

			//-----------------------
			// reset finished flag
			//-----------------------
			ShelfView.setLiftDone(shelfView, false);
			//----------------------
			// hide arrow
			//----------------------
			ShelfView.setShowArrow(shelfView, false);

			//-----------------------
			// clip x from current x position of pages
			//-----------------------
			ShelfView.setClipX(shelfView, ShelfView.getPx(shelfView) - 2);
			//-----------------------
			// clip y from current y position of pages
			//-----------------------
			ShelfView.setClipY(shelfView, ShelfView.getPy(shelfView) - 2);
			//-----------------------
			// show shadow
			//-----------------------
			ShelfView.setShowShadow(shelfView, true);

			//-----------------------
			// first paint of the shelf
			//-----------------------
			if (ShelfView.isFirstPaint(shelfView)) {
				//-----------------------
				// shelf painted
				//---------------------
				ShelfView.clearFirstPaint(shelfView, false);
				//--------------------------------
				// mark the active panel complete
				//--------------------------------
				if (GameCanvas.pointerMode) {
					//--------------
					// in pointer mode
					//--------------
					ShelfView.getHost(shelfView).pointerPanel.setDirty(true);
				} else {
					//--------------
					// in key mode
					//--------------
					ShelfView.getHost(shelfView).frameView.setDirty(true);
				}
			}

			//-----------------------
			// repaint owner screen
			//-----------------------				
			ShelfView.getHost(shelfView).repaint();

			//-----------------------
			// animation done
			//-----------------------
			ShelfView.setReady(shelfView, true);
			//-----------------------
			// no effect thread
			//-----------------------
			ShelfView.setEffect(shelfView, null);
			//--------------------
			// set started flag again
			//--------------------
			GameCanvas.started= true;
		}
		//----------------------------
		// remove link to this thread from owner
		//----------------------------
		ShelfView.clearLiftThread(shelfView, null);
	}

	/**
	 * The loop notices this on its next check. The code after the loop still runs: with EFFECT 1
	 * and liftDone still false, no cursor effect starts, while the other branch always runs.
	 */
	static boolean stop(AnimationThread thread, boolean value) {
		return thread.running = false;
	}

}
