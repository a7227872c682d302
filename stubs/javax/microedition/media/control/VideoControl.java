/*
 * Stand-in: JSR-135 (MMAPI) javax.microedition.media.control.VideoControl, which MicroEmulator
 * 2.0.4 does not ship. Only the members the project calls (MediaPlayerHost); a phone supplies the
 * real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    /** initDisplayMode mode: the video is drawn straight onto the Canvas given as argument. */
    int USE_DIRECT_VIDEO = 1;

    /** Width of the video as the clip holds it, in pixels. */
    int getSourceWidth();

    /** Height of the video as the clip holds it, in pixels. */
    int getSourceHeight();

    /** Size of the shown video on the Canvas; both must be above 0. */
    void setDisplaySize(int width, int height) throws MediaException;

    /** Top-left corner of the shown video on the Canvas. */
    void setDisplayLocation(int x, int y);

    /** Shows or hides the video. */
    void setVisible(boolean visible);
}
