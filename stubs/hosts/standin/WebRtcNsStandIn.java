/*
 * Stand-in for the camera vendor's native noise-suppression library (libwebrtcns, the native side of
 * com.Engine.nsEngine.WebRtcNS): a Robolectric shadow that plays the library on the host, where no native
 * build of it exists. Use it with @Config(shadows = WebRtcNsStandIn.class, instrumentedPackages =
 * "com.Engine.nsEngine"). It suppresses noise in 16-bit little-endian mono PCM the way a noise gate does:
 * it follows the noise floor (the quietest recent 10 ms frames) and lowers every frame that is not clearly
 * louder than that floor.
 */
package standin;

import com.Engine.nsEngine.WebRtcNS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebRtcNS.class)
public class WebRtcNsStandIn {
    /** A frame counts as speech when its level is this many times the noise floor. */
    static final double SPEECH_RATIO = 2.0;
    /** Gain applied to frames taken for noise. */
    static final double NOISE_GAIN = 0.1;
    /** How fast the floor rises again after a quiet stretch (per frame). */
    static final double FLOOR_RISE = 0.01;

    private boolean created;
    private int frameSamples;
    private double floor;

    /** The library is loaded with the app (no System.loadLibrary on the host). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Starts a suppressor for the sample rate; 0 = ready, -1 for a rate it cannot take. */
    @Implementation
    public int NoiseReductionCreate(int sampleRate) {
        if (sampleRate <= 0) return -1;
        frameSamples = Math.max(1, sampleRate / 100);
        floor = Double.MAX_VALUE;
        created = true;
        return 0;
    }

    @Implementation
    public int NoiseReductionDestroy() {
        if (!created) return -1;
        created = false;
        return 0;
    }

    /** Writes the cleaned copy of the first length bytes of input to output; 0 = done, -1 = not started. */
    @Implementation
    public int NoiseReductionProcess(byte[] input, int length, byte[] output) {
        if (!created || input == null || output == null || length < 0 || length > input.length
                || length > output.length) {
            return -1;
        }
        int samples = length / 2;
        for (int start = 0; start < samples; start += frameSamples) {
            int end = Math.min(samples, start + frameSamples);
            double sum = 0;
            for (int i = start; i < end; i++) {
                double s = sample(input, i);
                sum += s * s;
            }
            double level = Math.sqrt(sum / (end - start));
            floor = level < floor ? level : floor + (level - floor) * FLOOR_RISE;
            double gain = level > floor * SPEECH_RATIO ? 1.0 : NOISE_GAIN;
            for (int i = start; i < end; i++) {
                int v = (int) Math.round(sample(input, i) * gain);
                output[2 * i] = (byte) v;
                output[2 * i + 1] = (byte) (v >> 8);
            }
        }
        if ((length & 1) == 1) output[length - 1] = input[length - 1];
        return 0;
    }

    private static short sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }
}
