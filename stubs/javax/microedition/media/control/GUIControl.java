/*
 * Stand-in: JSR-135 (MMAPI) javax.microedition.media.control.GUIControl, which MicroEmulator 2.0.4
 * does not ship (its microemu-midp has only Control, VolumeControl and ToneControl). Only the
 * member the project calls; a phone supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    /**
     * Sets how the control shows its picture; for VideoControl.USE_DIRECT_VIDEO the argument is
     * the Canvas to draw on and null is returned.
     */
    Object initDisplayMode(int mode, Object arg);
}
