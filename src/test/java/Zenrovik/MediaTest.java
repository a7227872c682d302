package Zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Jobs 18-20: the picture gallery, the audio player and the video player. */
public class MediaTest {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The colour the canvas paints at the middle of the gallery's picture area. */
    private static int pictureColour(TickerPanel gallery) throws Exception {
        final Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Display.getDisplay(Phone.midlet).callSerially(() -> Phone.canvas.paint(screen.getGraphics()));
        Phone.settle();
        int[] pixel = new int[1];
        int x = (Integer) field(gallery, "originX") + (Integer) field(gallery, "width") / 2;
        int y = (Integer) field(gallery, "originY") + (Integer) field(gallery, "height") / 2;
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /**
     * Presses left or right: the page (the counter shows it plus 1) and the picture follow, which
     * comes in with the strip animation when the page moved. Returns the picture's colour.
     */
    private static int step(TickerPanel gallery, int key, int page) throws Exception {
        int before = (Integer) field(gallery, "pageIndex");
        Phone.keys(key);
        assertEquals(page, field(gallery, "pageIndex"));
        assertEquals(page != before, TickerPanel.getCurrentPic(gallery).loop);
        Phone.waitUntil("the strip animation to end", () -> !TickerPanel.getCurrentPic(gallery).loop);
        return pictureColour(gallery);
    }

    @Test
    public void theGalleryStepsThroughItsPicturesBothWays() throws Exception {
        Phone.start();
        Phone.openEntry(9);
        assertEquals(14, GameCanvas.currentMode);
        TickerPanel gallery = Phone.canvas.tickerPanel;
        assertEquals(2, Phone.canvas.settingsValue); // the counter's total
        int first = pictureColour(gallery);
        int second = step(gallery, Phone.RIGHT, 1);
        assertNotEquals(first, second);
        assertEquals(second, step(gallery, Phone.RIGHT, 1)); // stays on the last picture
        assertEquals(first, step(gallery, Phone.LEFT, 0));
        assertEquals(first, step(gallery, Phone.LEFT, 0));
        Phone.keys(Phone.LEFT_SOFT);
        Phone.waitUntil("the shelf", () -> GameCanvas.currentMode == 1 && GameCanvas.started);
        assertNull(Phone.canvas.tickerPanel);
    }

    @Test
    public void anAudioClipStartsItsVolumeMovesWithinFiveLevelsAndItStops() throws Exception {
        Phone.start();
        Phone.openEntry(10);
        AudioBar bar = Phone.canvas.audioBar;
        assertEquals(2, bar.segmentCount);
        Phone.keys(Phone.DOWN, Phone.FIRE); // the second clip, then the play button
        Player player = (Player) field(bar, "player");
        assertEquals(Player.STARTED, player.getState());
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        assertEquals(50, volume.getLevel());
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // volume up
        assertEquals(75, volume.getLevel());
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(100, volume.getLevel());
        Phone.keys(Phone.RIGHT, Phone.FIRE); // volume down
        assertEquals(75, volume.getLevel());
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, volume.getLevel());
        Phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE); // stop, which releases the player
        assertNull(field(bar, "player"));
        assertEquals(Player.CLOSED, player.getState());
    }

    private static void waitForEvent(MediaPlayerHost host, String event) throws Exception {
        // MediaPlayerHost compares the event by reference, as the player's own constant
        Phone.waitUntil(event, () -> field(host, "playerState") == event);
    }

    @Test
    public void aVideoClipPlaysToItsEndAndASecondOneStartsAfterIt() throws Exception {
        Phone.start();
        Phone.openEntry(11);
        MediaPlayerHost host = Phone.canvas.videoPlayerPage;
        assertEquals(2, host.lineCount);
        Phone.keys(Phone.FIRE);
        waitForEvent(host, PlayerListener.STARTED);
        Player first = (Player) field(host, "player");
        // the 176x144 clip is as wide as the screen, so it is fitted to the area keeping its shape
        Object video = first.getControl("VideoControl");
        assertEquals(176 / 144.0, (Integer) field(video, "width") / (double) (Integer) field(video, "height"), 0.02);
        waitForEvent(host, PlayerListener.END_OF_MEDIA);
        Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // back to the list, the second clip
        assertEquals(Player.CLOSED, first.getState());
        assertEquals("/video/2.3gp", field(host, "videoPath"));
        waitForEvent(host, PlayerListener.STARTED);
        assertNotSame(first, field(host, "player"));
    }

    /** Play only restarts a stopped or ended player, stop only a started one; back closes it. */
    @Test
    public void theVideoControlsFollowThePlayerState() throws Exception {
        Phone.start();
        Phone.openEntry(11);
        MediaPlayerHost host = Phone.canvas.videoPlayerPage;
        Phone.keys(Phone.DOWN, Phone.FIRE); // the second, longer clip
        waitForEvent(host, PlayerListener.STARTED);
        Player player = (Player) field(host, "player");
        Thread worker = (Thread) field(host, "playerThread");
        Phone.keys(Phone.RIGHT, Phone.FIRE); // stop
        waitForEvent(host, PlayerListener.STOPPED);
        long stoppedAt = player.getMediaTime();
        Phone.keys(Phone.LEFT, Phone.FIRE); // play on from there
        waitForEvent(host, PlayerListener.STARTED);
        assertSame(player, field(host, "player"));
        assertTrue(player.getMediaTime() >= stoppedAt);
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE); // up, past the top
        assertEquals(100, volume.getLevel());
        Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, volume.getLevel());
        Phone.keys(Phone.LEFT_SOFT); // back to the list
        assertTrue((Boolean) field(host, "listMode"));
        assertEquals(Player.CLOSED, player.getState());
        worker.join(2000);
        assertFalse("the player thread ends", worker.isAlive());
    }
}
