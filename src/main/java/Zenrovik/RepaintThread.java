package Zenrovik;

/**
 * Repaints the game about once a second until running is cleared. Each time it also clears
 * GameCanvas.started. The wait spins on Thread.yield instead of sleeping.
 */
public final class RepaintThread extends Thread {

  public boolean running;
  private final CountdownScreen screen;

  public RepaintThread(CountdownScreen screen) {
    this.screen = screen;
    running = true;
  }
  
  public final void run() {

    long deadline;
   
    while (running) {
       
      deadline = 1000;
      deadline += System.currentTimeMillis();
      while (System.currentTimeMillis() < deadline) {

        try { Thread.yield(); } 
        catch (Exception e) {e.printStackTrace();}

      }
   
      screen.game.repaint();
      GameCanvas.started = false;
       
    }
   
  }

}
