/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager: it shadows the one in microemu-midp
 * (stubs/ comes first on the start and test class paths) so that MIDI players are MidiPlayer, which
 * plays again after the end of its media. Only the member that the game calls is here.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (!"audio/midi".equals(type)) {
            throw new MediaException("unsupported content type " + type);
        }
        return new MidiPlayer(stream);
    }
}
