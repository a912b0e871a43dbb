/*
 * Stand-in for the sound device. The machines this game is built and tested on have no sound card,
 * so Java Sound finds no line for its software synthesizer and MicroEmulator's MIDI players never
 * open. This provider offers one mixer whose output line takes the rendered sound and drops it at
 * playing speed. It is on the classpath of the start command and of the tests, not in the game.
 */
package sounddevice;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("no such mixer: " + info);
    }
}
