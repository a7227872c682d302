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
		ShelfView.setLastTime(instance, System.currentTimeMillis());

		//------------------------
		// keep looping
		//------------------------		
		running = true;

		//------------------------
		// not finished yet
		//------------------------		
		ShelfView.setBusy(instance, false);

		//----------------------
		// max offset
		//----------------------
		totalSteps = 7;

		//------------------------
		// no arrow
		//------------------------		
		ShelfView.setShowArrow(instance, false);

		//------------------------
		// no shadow yet
		//------------------------		
		ShelfView.setShowShadow(instance, false);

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
			ShelfView.setShowArrow(ownerRect, false);
			// Each pass recomputes offsetY from the elapsed time rather than a step count.
			// progress is the share of 500 ms in percent, and offsetY = progress * 7 / 100; e.g.
			// 250 ms gives 50, then 3. offsetY reaches 7 only once progress hits 100, because 99 *
			// 7 / 100 = 6, and it is clamped above that.
			ShelfView.setShowShadow(ownerRect, false);
			
			//------------------------
			// not yet ready
			//------------------------							
			ShelfView.setReady(ownerRect, false);

			//----------------------
			// time elapsed since start
			//----------------------
			ShelfView.setTimestamp(ownerRect, System.currentTimeMillis() - ShelfView.getLastTime(ownerRect));

			//--------------------
			// progress in percent of 500 ms
			//--------------------
			progress    = (int) (100L * ShelfView.getTimestamp(ownerRect) / 500L);

			//----------------------
			// translate progress into offset
			//----------------------
			ShelfView.setOffsetY(ownerRect, progress * totalSteps / 100);

			//-----------------------
			// offset too big?
			//-----------------------
			if (ShelfView.getOffsetY(ownerRect) > totalSteps) {
				//-----------------------
				// force fit into bounds
				//-----------------------
				ShelfView.setOffsetY(ownerRect, totalSteps);
			}

			//----------------------------
			// not ready, keep repainting screen
			//----------------------------
			if (!ShelfView.isReady(ownerRect)) {
				// ready was cleared just above, so this repaint runs on every pass of the loop.
				ShelfView.getHost(ownerRect).repaint();
			}

			//---------------------
			// we are done translating ?
			//---------------------
			if (ShelfView.getOffsetY(ownerRect) == totalSteps) {

				//---------------------
				// yes -- expected offsetY == totalSteps
				//---------------------
				ShelfView.setOffsetY(ownerRect, totalSteps);
				//--------------------
				// stop the loop
				//--------------------
				running = false;
				//--------------------
				// mark finished
				//--------------------
				ShelfView.setBusy(ownerRect, true);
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
			if (ShelfView.isBusy(ownerRect)) {
				//--------------------
				// clear started flag while the effect runs
				//--------------------
				GameCanvas.started = false;
				//--------------------
				// launch the page flip effect thread
				//--------------------
				ShelfView.setEffect(ownerRect, new AnimationThread3(ownerRect));
				//--------------------
				// run the nested thread
				//--------------------
				ShelfView.getEffect(ownerRect).start();
				//--------------------
				// effect launched
				//--------------------
				ShelfView.setBusy(ownerRect, false);
			}

		} else {

			//-----------------------
			// reset finished flag
			//-----------------------
			ShelfView.setBusy(ownerRect, false);
			//----------------------
			// hide arrow
			//----------------------
			ShelfView.setShowArrow(ownerRect, false);

			//-----------------------
			// clip x from current x position of pages
			//-----------------------
			ShelfView.setClipX(ownerRect, ShelfView.getPx(ownerRect) - 2);
			//-----------------------
			// clip y from current y position of pages
			//-----------------------
			ShelfView.setClipY(ownerRect, ShelfView.getPy(ownerRect) - 2);
			//-----------------------
			// show shadow
			//-----------------------
			ShelfView.setShowShadow(ownerRect, true);

			//-----------------------
			// first paint of the shelf
			//-----------------------
			if (ShelfView.isFirstPaint(ownerRect)) {
				//-----------------------
				// shelf painted
				//---------------------
				ShelfView.clearFirstPaint(ownerRect, false);
				//--------------------------------
				// mark the active panel complete
				//--------------------------------
				if (GameCanvas.pointerMode) {
					//--------------
					// in pointer mode
					//--------------
					ShelfView.getHost(ownerRect).pointerPanel.setDirty(true);
				} else {
					//--------------
					// in key mode
					//--------------
					ShelfView.getHost(ownerRect).homePanel.setDirty(true);
				}
			}

			//-----------------------
			// repaint owner screen
			//-----------------------				
			ShelfView.getHost(ownerRect).repaint();

			//-----------------------
			// animation done
			//-----------------------
			ShelfView.setReady(ownerRect, true);
			//-----------------------
			// no effect thread
			//-----------------------
			ShelfView.setEffect(ownerRect, null);
			//--------------------
			// set started flag again
			//--------------------
			GameCanvas.started= true;
		}
		//----------------------------
		// remove link to this thread from owner
		//----------------------------
		ShelfView.clearFadeTask(ownerRect, null);
	}

	/**
	 * The loop notices this on its next check. The code after the loop still runs: with EFFECT 1
	 * and busy still false, no page effect starts, while the other branch always runs.
	 */
	static boolean stop(AnimationThread thread, boolean value) {
		return thread.running = false;
	}

}
