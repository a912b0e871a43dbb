/*
 * Stand-in for the sound device: a mixer that hands out any number of SilentLine outputs.
 */
package sounddevice;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class SilentMixer extends SilentDevice implements Mixer {
    private static final Line.Info OUTPUT = new Line.Info(SourceDataLine.class);
    private final Mixer.Info info = new Mixer.Info("Silent output", "stubs", "No sound card: sound is dropped", "1") {
    };

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { OUTPUT };
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return OUTPUT.matches(info);
    }

    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("not supported: " + info);
        }
        return new SilentLine();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty here, though a real Mixer lists the source lines open on it.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    /**
     * Always true here, and open and close do nothing, whereas a real mixer reports false once
     * closed.
     */
    public boolean isOpen() {
        return true;
    }
}
