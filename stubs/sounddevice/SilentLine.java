/*
 * Stand-in for the sound device: an output line that takes what is written to it and drops it,
 * blocking the writer for as long as the sound would take to play.
 */
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

class SilentLine extends SilentDevice implements SourceDataLine {
    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private int bufferSize = 4096;
    private boolean open;
    private boolean running;
    private long framesWritten;
    private long startNanos;

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        if (bufferSize > 0) {
            this.bufferSize = bufferSize;
        }
        framesWritten = 0;
        open = true;
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() {
        open(format);
    }

    public int write(byte[] b, int off, int len) {
        framesWritten += len / format.getFrameSize();
        long playedMillis = (long) (framesWritten * 1000 / format.getFrameRate());
        long waitMillis = playedMillis - (System.nanoTime() - startNanos) / 1000000;
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return len;
    }

    public void start() {
        startNanos = System.nanoTime() - (long) (framesWritten * 1e9 / format.getFrameRate());
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void close() {
        running = false;
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    /**
     * drain returns at once here, while Java Sound's drain blocks until queued data has played; in
     * this stub, write is what waits at playing speed.
     */
    public void drain() {
    }

    public void flush() {
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * This always reports the whole buffer, unlike a real line, where available falls as unplayed
     * data queues.
     */
    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) framesWritten;
    }

    public long getLongFramePosition() {
        return framesWritten;
    }

    public long getMicrosecondPosition() {
        return (long) (framesWritten * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public DataLine.Info getLineInfo() {
        return new DataLine.Info(SourceDataLine.class, format);
    }
}
