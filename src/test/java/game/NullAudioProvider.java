/*
 * Supplies one Java Sound mixer and its lines as dynamic proxies whose calls all go to Handler,
 * which switches on the method name. The mixer proxy is shared, while each getLine call builds a
 * fresh line proxy with its own handler, so every line keeps its own format and open or running
 * flags. Writes to a line sleep for as long as the bytes would take to play.
 */
package game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for test machines that have none: a mixer whose lines take the samples at the
 * real rate and discard them. With it the emulator's MIDI and WAV players really open, start and
 * stop, so the tests can see whether the game's music plays.
 */
public final class NullAudioProvider extends MixerProvider {

    /**
     * 44.1 kHz, 16-bit, stereo, signed, little-endian: the only source line format advertised, and
     * each line's format until open passes another.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "discards sound", "1") { };
    /**
     * The mixer's handler has no line info of its own; every getMixer call gets this one proxy,
     * whatever info is asked for.
     */
    private static final Mixer MIXER = (Mixer) proxy(Mixer.class, new Handler(null));

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(NullAudioProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Answers the Mixer and Line calls; a line remembers its format and whether it is open or running. */
    private static final class Handler implements InvocationHandler {
        private final Line.Info lineInfo;
        private AudioFormat format = FORMAT;
        private boolean open, running;

        Handler(Line.Info lineInfo) {
            this.lineInfo = lineInfo;
        }

        @Override
        public Object invoke(Object self, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": return new Line.Info[] {new DataLine.Info(SourceDataLine.class, FORMAT)};
                // One case serves the Line.Info[] and Line[] methods; the return type picks which
                // empty array fits.
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return m.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
                case "isLineSupported": return true;
                // -1 is Java Sound's "not specified", read as no limit on lines.
                case "getMaxLines": return -1;
                case "getLine": {
                    Line.Info info = (Line.Info) args[0];
                    // A new handler per line, so opening or starting one line leaves the others
                    // unchanged.
                    return proxy(info.getLineClass(), new Handler(info));
                }
                case "getLineInfo": return lineInfo;
                // open without an AudioFormat keeps the format already held, FORMAT at first.
                case "open":
                    if (args != null && args.length > 0 && args[0] instanceof AudioFormat) {
                        format = (AudioFormat) args[0];
                    }
                    open = true;
                    return null;
                case "close": open = false; running = false; return null;
                case "isOpen": return open;
                case "start": running = true; return null;
                case "stop": running = false; return null;
                case "isRunning": case "isActive": return running;
                case "getFormat": return format;
                case "getBufferSize": case "available": return 4096;
                case "write": {
                    int len = (Integer) args[2];
                    // Example: 4096 bytes of FORMAT are 1024 frames of 4 bytes, and 1000 × 1024 /
                    // 44100 gives a 23 ms sleep, so players are paced at the real rate; the
                    // Math.max calls keep a zero size or rate from dividing by zero.
                    long frames = len / Math.max(1, format.getFrameSize());
                    Thread.sleep((long) (1000 * frames / Math.max(1f, format.getFrameRate())));
                    return len;
                }
                case "getControls": return new javax.sound.sampled.Control[0];
                case "isControlSupported": case "isSynchronizationSupported": return false;
                case "getControl": throw new IllegalArgumentException("no controls");
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return "NullAudio";
                // Any other call returns the zero of its primitive return type, or null.
                default: return defaultValue(m.getReturnType());
            }
        }

        private static Object defaultValue(Class<?> t) {
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == long.class) return 0L;
            if (t == float.class) return 0f;
            return null;
        }
    }
}
