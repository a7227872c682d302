/*
 * Stand-in: the phone's player for the clip types the project asks for, audio/amr (AudioBar) and
 * video/3gpp (MediaPlayerHost), which MicroEmulator 2.0.4's Manager answers with null. It reads
 * the clip and runs the Player states (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED) on a
 * clock: the clip lasts its length in bytes at BYTES_PER_SECOND, and STARTED, STOPPED and
 * END_OF_MEDIA go to its PlayerListeners. It decodes nothing, so no sound or picture comes out;
 * its VolumeControl keeps its level and its VideoControl keeps the size, place and visibility
 * it is given. Made by the stand-in Manager (see README).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

final class ClipPlayer implements Player {

    /** Clip bytes per second of play: AMR-NB at 12.2 kbit/s, a 32-byte frame every 20 ms. */
    static final int BYTES_PER_SECOND = 1600;

    /** The picture size a 3GPP clip is taken to have (QCIF), as nothing is decoded. */
    static final int SOURCE_WIDTH = 176;
    static final int SOURCE_HEIGHT = 144;

    private final String type;
    private InputStream stream;
    private int state = UNREALIZED;
    private long length;       // play time in ms, known once realized
    private long played;       // ms played up to the last start or stop
    private long startedAt;    // clock time of the last start
    private Timer clock;       // ends the clip while started
    private final Vector listeners = new Vector();
    private final Volume volume = new Volume();
    private final Video video;

    ClipPlayer(InputStream stream, String type) {
        this.stream = stream;
        this.type = type;
        this.video = type.startsWith("video/") ? new Video() : null;
    }

    public synchronized void realize() throws MediaException {
        open();
        if (state != UNREALIZED)
            return;
        try {
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1)
                clip.write(buffer, 0, n);
            length = clip.size() * 1000L / BYTES_PER_SECOND;
        } catch (IOException e) {
            throw new MediaException("cannot read the clip: " + e.getMessage());
        }
        stream = null;
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    /** Plays on from where it stopped, or from the start once the end was reached. */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        if (played >= length)
            played = 0;
        startedAt = System.currentTimeMillis();
        state = STARTED;
        final Timer timer = new Timer();
        clock = timer;
        timer.schedule(new TimerTask() {
            public void run() {
                reachEnd(timer);
            }
        }, length - played);
        send(PlayerListener.STARTED, new Long(played * 1000));
    }

    public synchronized void stop() throws MediaException {
        open();
        if (state != STARTED)
            return;
        halt();
        send(PlayerListener.STOPPED, new Long(played * 1000));
    }

    synchronized void reachEnd(Timer timer) {
        // A clock that stop or close has already replaced ends nothing.
        if (clock != timer)
            return;
        halt();
        played = length;
        send(PlayerListener.END_OF_MEDIA, new Long(played * 1000));
    }

    private void halt() {
        clock.cancel();
        clock = null;
        played = Math.min(length, played + System.currentTimeMillis() - startedAt);
        state = PREFETCHED;
    }

    public synchronized void deallocate() {
        open();
        if (state == STARTED) {
            halt();
            send(PlayerListener.STOPPED, new Long(played * 1000));
        }
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED)
            return;
        if (clock != null) {
            clock.cancel();
            clock = null;
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
    }

    /** Setting the media time is not supported, which MMAPI allows a player to refuse. */
    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("setMediaTime is not supported by this stand-in");
    }

    public synchronized long getMediaTime() {
        open();
        long t = played;
        if (state == STARTED)
            t = Math.min(length, t + System.currentTimeMillis() - startedAt);
        return t * 1000;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        open();
        return state == UNREALIZED ? TIME_UNKNOWN : length * 1000;
    }

    public String getContentType() {
        open();
        return type;
    }

    /** The clip plays once; a loop count is not supported by this stand-in. */
    public void setLoopCount(int count) {
        throw new IllegalStateException("setLoopCount is not supported by this stand-in");
    }

    public void addPlayerListener(PlayerListener listener) {
        open();
        if (listener != null)
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        open();
        listeners.removeElement(listener);
    }

    /** "VolumeControl", and for video "VideoControl", plain or with the package name. */
    public Control getControl(String name) {
        open();
        if (name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl"))
            return volume;
        if (name.equals("VideoControl") || name.equals("javax.microedition.media.control.VideoControl"))
            return video;
        return null;
    }

    public Control[] getControls() {
        open();
        return video == null ? new Control[] {volume} : new Control[] {volume, video};
    }

    private void open() {
        if (state == CLOSED)
            throw new IllegalStateException("player closed");
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++)
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }

    /** Keeps the level, 0 to 100, and the mute flag. */
    static final class Volume implements VolumeControl {
        int level = 100;
        boolean muted;

        public synchronized int setLevel(int value) {
            level = Math.max(0, Math.min(100, value));
            return level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }

    /** Keeps the display mode, Canvas, size, place and visibility it is given; draws nothing. */
    static final class Video implements VideoControl {
        Object canvas;
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        int x;
        int y;
        boolean visible;

        public synchronized Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO)
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO");
            canvas = arg;
            return null;
        }

        public int getSourceWidth() {
            return SOURCE_WIDTH;
        }

        public int getSourceHeight() {
            return SOURCE_HEIGHT;
        }

        public synchronized void setDisplaySize(int w, int h) throws MediaException {
            if (w <= 0 || h <= 0)
                throw new IllegalArgumentException("size must be above 0");
            width = w;
            height = h;
        }

        public synchronized void setDisplayLocation(int px, int py) {
            x = px;
            y = py;
        }

        public synchronized void setVisible(boolean show) {
            visible = show;
        }
    }
}
