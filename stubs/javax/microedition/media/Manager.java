/*
 * Stand-in: javax.microedition.media.Manager in place of MicroEmulator 2.0.4's own, which answers
 * createPlayer(InputStream, type) with null for every type but audio/x-wav, audio/basic,
 * audio/mpeg and audio/midi, and has no way to add a player. This one gives the stand-in
 * ClipPlayer for audio/amr and video/3gpp, the types the project asks for, and MicroEmulator's
 * own players for the types MicroEmulator plays. Only the member the project calls. It must come
 * before microemu-midp on the class path (stubs/ compiles into target/classes, which does).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/amr") || type.equals("video/3gpp")) {
            player = new ClipPlayer(stream, type);
        } else if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
