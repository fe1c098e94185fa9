package airtunes.raop.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ALAC decoder against frames made once with Debian's ffmpeg (5.1, its ALAC encoder) from a
 * generated tone that falls silent, and from noise: 352 samples a frame, and as PCM (16-bit,
 * little-endian, interleaved) what went into the encoder, which ffmpeg's own decoding gave back
 * unchanged. The mono frames hold the left channel of the stereo ones. The compressed frames use
 * the adaptive predictor, Rice escapes, runs of zeros and (stereo) mixed channels; the noise went
 * into uncompressed (escape) frames.
 */
public class AlacDecoderTest {

    // The fmtp of an AirTunes ANNOUNCE: 352 frames a packet, 16 bits, Rice 40/10/14, 2 channels
    public static final int[] FMTP = {96, 352, 0, 16, 40, 10, 14, 2, 255, 0, 0, 44100};

    public static byte[] resource(String name) throws IOException {
        InputStream in = AlacDecoderTest.class.getResourceAsStream("/alac/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static short[] pcm(String name) throws IOException {
        byte[] bytes = resource(name);
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    static short[] decode(String name) throws IOException {
        byte[] frame = resource(name);
        short[] out = new short[2 * 352];
        assertEquals(352, new AlacDecoder(FMTP).decode(frame, 0, frame.length, out));
        return out;
    }

    // What a mono frame plays as: its one channel on both sides
    static short[] leftOnBoth(short[] stereo) {
        short[] out = stereo.clone();
        for (int i = 0; i < out.length; i += 2) {
            out[i + 1] = out[i];
        }
        return out;
    }

    @Test
    public void compressedFramesDecodeToTheirPcm() throws IOException {
        short[] expected = pcm("stereo.pcm");
        assertArrayEquals(expected, decode("stereo.alac"));
        assertArrayEquals(leftOnBoth(expected), decode("mono.alac"));
    }

    @Test
    public void uncompressedFramesDecodeToTheirPcm() throws IOException {
        short[] expected = pcm("stereo-uncompressed.pcm");
        assertArrayEquals(expected, decode("stereo-uncompressed.alac"));
        assertArrayEquals(leftOnBoth(expected), decode("mono-uncompressed.alac"));
    }
}
