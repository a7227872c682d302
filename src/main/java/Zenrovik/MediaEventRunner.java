package Zenrovik;

/**
 * Hands one player event to MediaPlayerHost on the UI thread (Display.callSerially). The event
 * String is stored as it came, so MediaPlayerHost can compare it with the PlayerListener
 * constants by reference.
 */
final class MediaEventRunner implements Runnable {
    private final MediaPlayerHost host;
    private final String event;

    public MediaEventRunner(MediaPlayerHost host, String event) {
        this.host = host;
        this.event = event;
    }

    public final void run() {
        MediaPlayerHost.setPlayerState(this.host, this.event);
    }
}
