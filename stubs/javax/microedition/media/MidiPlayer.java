/*
 * Stand-in MIDI player for MicroEmulator (see Manager): hands the work to the JDK's javax.sound.midi
 * sequencer and its default synthesizer. A start() after the end of the media plays it again from
 * its start. Members the game does not call are as small as the interface allows.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

class MidiPlayer implements Player {

    private final Sequence sequence;
    private Sequencer sequencer;
    private int loopCount = 1;
    private int state = UNREALIZED;

    MidiPlayer(InputStream stream) throws MediaException {
        try {
            sequence = MidiSystem.getSequence(stream);
        }
        catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            try {
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
                sequencer.setSequence(sequence);
            }
            catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (sequencer.isRunning()) {
            return;
        }
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
        state = STARTED;
    }

    public void close() {
        if (sequencer != null) {
            sequencer.close();
        }
        state = CLOSED;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public int getState() {
        if (state == STARTED && !sequencer.isRunning()) {
            state = PREFETCHED;
        }
        return state;
    }

    /**
     * Does nothing, so playback keeps running; a JSR-135 Player instead stops at the current media
     * time and moves to PREFETCHED.
     */
    public void stop() {
    }

    public void deallocate() {
    }

    public long setMediaTime(long now) {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/midi";
    }

    /**
     * The listener is dropped, so no player events are ever delivered, unlike JSR-135 players.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
