package Zenrovik;

public final class WorkerThread extends Thread {
  private boolean running;
  
  private final MediaPlayerHost worker;
  
  private Object lock;
  
  public WorkerThread(MediaPlayerHost videoPlayerPage) {
    this.worker = videoPlayerPage;
    this.lock = new Object();
    this.running = true;
  }
  
  public final void wake() {
    synchronized (this.lock) {
      this.lock.notify();
    } 
  }
  
  public final void advance() {
    synchronized (this.lock) {
      this.worker.stopPlayer();
    } 
  }
  
  public final void halt() {
    // running is cleared before the notify so the woken loop returns instead of restarting.
    this.running = false;
    synchronized (this.lock) {
      this.lock.notify();
    } 
  }
  
  /**
   * Starts the player once, then again each time the lock is notified while running.
   */
  public final void run() {
    this.worker.startPlayer();
    while (this.running) {
      try {
        synchronized (this.lock) {
          this.lock.wait();
          if (this.running) {
            this.worker.startPlayer();
          } else {
            return;
          } 
        } 
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
    } 
  }
}
