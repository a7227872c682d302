/*
 * Runs the host's player on its own thread: run starts it once, then waits on lock and restarts it
 * after each wake. halt clears running and notifies so the loop returns; stopPlayer holds the same
 * lock.
 */
package Zenrovik;

public final class WorkerThread extends Thread {
  private boolean running;
  
  private final MediaPlayerHost host;
  
  private Object lock;
  
  public WorkerThread(MediaPlayerHost host) {
    this.host = host;
    this.lock = new Object();
    this.running = true;
  }
  
  public final void wake() {
    synchronized (this.lock) {
      this.lock.notify();
    } 
  }
  
  public final void stopPlayer() {
    synchronized (this.lock) {
      this.host.stopPlayer();
    } 
  }
  
  public final void halt() {
    this.running = false;
    synchronized (this.lock) {
      this.lock.notify();
    } 
  }
  
  public final void run() {
    this.host.startPlayer();
    while (this.running) {
      try {
        synchronized (this.lock) {
          this.lock.wait();
          // running is checked after waking, so halt ends the loop without restarting.
          if (this.running) {
            this.host.startPlayer();
          } else {
            return;
          } 
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
  }
}
