package Zenrovik;

/**
 * Repaints the game about once a second until running is cleared. Each time it also clears
 * GameCanvas.started. The wait spins on Thread.yield instead of sleeping.
 */
public final class RepaintThread extends Thread {

  public boolean running;
  private final CountdownScreen f1;

  public RepaintThread(CountdownScreen c) {
    f1 = c;
    running = true;
  }
  
  public final void run() {

    long h;
    RepaintThread t = this;
   
    while (running) {
       
      h = 1000;
      t = this;
      h += System.currentTimeMillis();
      while (System.currentTimeMillis() < h) {

        try { Thread.yield(); } 
        catch (Exception e) {e.printStackTrace();}

      }
   
      f1.game.repaint();
      GameCanvas.started = false;
       
    }
   
  }

}
