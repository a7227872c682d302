/*
 * Timer-driven loader that adds one to step on each run and does one load stage at certain steps:
 * data file check, canvas data, settings, worker start, then a font-loading thread. At step 60 it
 * keeps dropping back 10 steps until both images are loaded, then calls initGame. At step 80 it
 * starts the game once owner.start is true, and otherwise rewinds to poll again. Once running is
 * false, the next run cancels the owner's load timer and clears its references.
 */
package Zenrovik;

import java.util.TimerTask;

public final class LoadTask extends TimerTask {

    private int step;

    private boolean running;
    private final MBook owner;
    public LoadTask(MBook midlet){
        owner = midlet;
        running = true;
        step = 1;
    }

    public final void run(){
        if (running){
            switch(step){
                case 1:
                    MBook.checkDataFile(owner);
                    break;
                case 4:
                    owner.mainCanvas.loadData();
                        break;
                case 8:

                    MBook.loadSettings(owner);
                    break;
                case 12:
                    MBook.startWorker(owner);
                    break;
                case 16:

                    new Thread( new FontLoaderTask(this)).start();
                    break;

                case 60:
                    // e.g. at 60 with an image missing, step becomes 50, then 51 after the
                    // increment, so the check repeats 10 runs later.
                    if (!(GlyphSet.separatorImage2 != null && owner.mainCanvas.loadedImage != null )) step -= 10;
                else owner.mainCanvas.initGame();

                    break;
                case 80:
                    if (owner.start){
                        owner.mainCanvas.startGame();
                        running = false;
                    }
                    else step = 70;
            }
            step++;
            // Repaints on every run until owner.start is true.
            if (!owner.start) owner.mainCanvas.repaint();
        }else {
            owner.loadTimer.cancel();
            owner.loadTask = null;
            owner.loadTimer = null;
        }


    }

}
