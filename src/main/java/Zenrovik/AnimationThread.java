package Zenrovik;

//==============================
// animates the shelf offset before the page effect
//==============================
public final class AnimationThread extends Thread {

	//--------------------------------
	// final offset of the animation
	//--------------------------------
	private int totalSteps;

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
	private final ShelfView ownerRect;

	//--------------------------------
	// bind to the shelf that owns the animation
	//--------------------------------
	public AnimationThread(ShelfView instance) {

		//------------------------
		// owner: ownerRect
		//------------------------		
		this.ownerRect = instance;

		//------------------------
		// start time of the animation
		//------------------------		
		instance.lastTime = System.currentTimeMillis();

		//------------------------
		// keep looping
		//------------------------		
		running = true;

		//------------------------
		// not finished yet
		//------------------------		
		instance.busy = false;

		//----------------------
		// max offset
		//----------------------
		totalSteps = 7;

		//------------------------
		// no arrow
		//------------------------		
		instance.showArrow = false;

		//------------------------
		// no shadow yet
		//------------------------		
		instance.showShadow = false;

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
			ownerRect.showArrow = false;
			// Each pass recomputes offsetY from the elapsed time rather than a step count.
			// progress is the share of 500 ms in percent, and offsetY = progress * 7 / 100; e.g.
			// 250 ms gives 50, then 3. offsetY reaches 7 only once progress hits 100, because 99 *
			// 7 / 100 = 6, and it is clamped above that.
			ownerRect.showShadow = false;
			
			//------------------------
			// not yet ready
			//------------------------							
			ownerRect.ready = false;

			//----------------------
			// time elapsed since start
			//----------------------
			ownerRect.timestamp = System.currentTimeMillis() - ownerRect.lastTime;

			//--------------------
			// progress in percent of 500 ms
			//--------------------
			progress    = (int) (100L * ownerRect.timestamp / 500L);

			//----------------------
			// translate progress into offset
			//----------------------
			ownerRect.offsetY = progress * totalSteps / 100;

			//-----------------------
			// offset too big?
			//-----------------------
			if (ownerRect.offsetY > totalSteps) {
				//-----------------------
				// force fit into bounds
				//-----------------------
				ownerRect.offsetY = totalSteps;
			}

			//----------------------------
			// not ready, keep repainting screen
			//----------------------------
			if (!ownerRect.ready) {
				// ready was cleared just above, so this repaint runs on every pass of the loop.
				ownerRect.host.repaint();
			}

			//---------------------
			// we are done translating ?
			//---------------------
			if (ownerRect.offsetY == totalSteps) {

				//---------------------
				// yes -- expected offsetY == totalSteps
				//---------------------
				ownerRect.offsetY = totalSteps;
				//--------------------
				// stop the loop
				//--------------------
				running = false;
				//--------------------
				// mark finished
				//--------------------
				ownerRect.busy = true;
			} else {
				//---------------------
				// not complete -- wait 30ms before next step
				//---------------------
				long lastTime = System.currentTimeMillis() + 30;
				// Busy-waits for about 30 ms, yielding each turn instead of sleeping, so the
				// thread keeps running between frames.
				while (System.currentTimeMillis() < lastTime) {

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
		// book effect, else presentation
		//-----------------------
		if (MBook.EFFECT == 1) {
			//--------------------
			// second stage: page flip effect
			//--------------------
			if (ownerRect.busy) {
				//--------------------
				// clear started flag while the effect runs
				//--------------------
				GameCanvas.started = false;
				//--------------------
				// launch the page flip effect thread
				//--------------------
				ownerRect.effectThread = new AnimationThread3(ownerRect);
				//--------------------
				// run the nested thread
				//--------------------
				ownerRect.effectThread.start();
				//--------------------
				// effect launched
				//--------------------
				ownerRect.busy = false;
			}

		} else {

			//-----------------------
			// reset finished flag
			//-----------------------
			ownerRect.busy = false;
			//----------------------
			// hide arrow
			//----------------------
			ownerRect.showArrow = false;

			//-----------------------
			// clip x from current x position of pages
			//-----------------------
			ownerRect.clipx = ownerRect.px - 2;
			//-----------------------
			// clip y from current y position of pages
			//-----------------------
			ownerRect.clipy = ownerRect.py - 2;
			//-----------------------
			// show shadow
			//-----------------------
			ownerRect.showShadow = true;

			//-----------------------
			// first paint of the shelf
			//-----------------------
			if (ownerRect.firstPaint) {
				//-----------------------
				// shelf painted
				//---------------------
				ownerRect.firstPaint = false;
				//--------------------------------
				// mark the active panel complete
				//--------------------------------
				if (GameCanvas.pointerMode) {
					//--------------
					// in pointer mode
					//--------------
					ownerRect.host.pointerPanel.markComplete(true);
				} else {
					//--------------
					// in key mode
					//--------------
					ownerRect.host.homePanel.markComplete(true);
				}
			}

			//-----------------------
			// repaint owner screen
			//-----------------------				
			ownerRect.host.repaint();

			//-----------------------
			// animation done
			//-----------------------
			ownerRect.ready = true;
			//-----------------------
			// no effect thread
			//-----------------------
			ownerRect.effectThread = null;
			//--------------------
			// set started flag again
			//--------------------
			GameCanvas.started= true;
		}
		//----------------------------
		// remove link to this thread from owner
		//----------------------------
		ownerRect.running = null;
	}

	/**
	 * The loop notices this on its next check. The code after the loop still runs: with EFFECT 1
	 * and busy still false, no page effect starts, while the other branch always runs.
	 */
	static boolean stop(AnimationThread thread, boolean value) {
		return thread.running = false;
	}

}
