package Zenrovik;

// Thread that requests garbage collection every two seconds until interrupted.
public final class GcThread extends Thread {
    public final void run() {
        while(true) {
            System.gc();
            // The loop ends only when the thread is interrupted. An interrupt during gc is seen at
            // the next sleep.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
