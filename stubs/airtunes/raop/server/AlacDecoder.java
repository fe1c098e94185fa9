/*
 * Part of the stand-in for the RAOP server library (airtunes.raop.server), which is not served:
 * an Apple Lossless (ALAC) frame decoder, written from the format, for the mono and stereo frames
 * that AirTunes senders send. Compressed frames carry an adaptive linear predictor per channel and
 * its residuals in an adaptive Rice code; stereo frames may carry the channels mixed; uncompressed
 * (escape) frames carry the samples as they are.
 */
package airtunes.raop.server;

class AlacDecoder {

    // Element types at the start of each element of a frame
    static final int ELEMENT_MONO = 0;
    static final int ELEMENT_STEREO = 1;
    static final int ELEMENT_LFE = 3;

    // A Rice prefix of this many one bits is an escape: the value follows in plain bits
    static final int ESCAPE_PREFIX = 9;

    final int frameLength;
    final int sampleSize;
    final int historyMult;
    final int initialHistory;
    final int riceLimit;

    // Per channel: residuals, then decoded samples; and the predictor's coefficients
    private final int[][] samples;
    private final int[][] coefs = new int[2][32];

    private byte[] buf;
    private int bitPos;
    private int end;

    /**
     * @param fmtp the SDP fmtp values: [1] frames per packet, [3] sample size, [4] Rice history
     *             multiplier, [5] initial history, [6] Rice limit
     */
    AlacDecoder(int[] fmtp) {
        frameLength = fmtp[1];
        sampleSize = fmtp[3];
        historyMult = fmtp[4];
        initialHistory = fmtp[5];
        riceLimit = fmtp[6];
        samples = new int[2][frameLength];
    }

    /**
     * Decodes one frame into 16-bit interleaved stereo; a mono frame fills both channels.
     *
     * @return the number of samples per channel, 0 when the frame holds no audio element
     */
    int decode(byte[] frame, int offset, int length, short[] pcm) {

        buf = frame;
        bitPos = offset * 8;
        end = offset + length;

        int type = readBits(3);
        if (type != ELEMENT_MONO && type != ELEMENT_STEREO && type != ELEMENT_LFE) {
            return 0;
        }
        int channels = type == ELEMENT_STEREO ? 2 : 1;

        // element instance tag and 12 unused bits
        readBits(16);
        boolean hasCount = readBits(1) != 0;
        int shiftBytes = readBits(2);
        boolean uncompressed = readBits(1) != 0;
        int count = hasCount ? readBits(32) : frameLength;
        if (count > frameLength) {
            return 0;
        }

        if (uncompressed) {
            for (int i = 0; i < count; i++) {
                for (int ch = 0; ch < channels; ch++) {
                    samples[ch][i] = extend(readBits(sampleSize), sampleSize);
                }
            }
        } else {
            decodeCompressed(channels, count, shiftBytes);
        }

        // Samples deeper than 16 bits keep their top 16
        int down = sampleSize - 16;
        for (int i = 0; i < count; i++) {
            pcm[2 * i] = (short) (samples[0][i] >> down);
            pcm[2 * i + 1] = (short) (samples[channels - 1][i] >> down);
        }
        return count;
    }

    private void decodeCompressed(int channels, int count, int shiftBytes) {

        int mixShift = readBits(8);
        int mixWeight = (byte) readBits(8);

        int[] mode = new int[channels];
        int[] quant = new int[channels];
        int[] pbFactor = new int[channels];
        int[] order = new int[channels];
        for (int ch = 0; ch < channels; ch++) {
            mode[ch] = readBits(4);
            quant[ch] = readBits(4);
            pbFactor[ch] = readBits(3);
            order[ch] = readBits(5);
            for (int j = 0; j < order[ch]; j++) {
                coefs[ch][j] = (short) readBits(16);
            }
        }

        // The low bytes cut off before prediction come next, interleaved; the residuals after them
        int shiftBits = shiftBytes * 8;
        int lowBitsPos = bitPos;
        bitPos += shiftBits * channels * count;

        // The mixed stereo pair needs one bit more than the samples
        int bits = sampleSize - shiftBits + channels - 1;
        for (int ch = 0; ch < channels; ch++) {
            int[] s = samples[ch];
            readResiduals(s, count, historyMult * pbFactor[ch] / 4, bits);
            if (mode[ch] != 0) {
                predict(s, count, null, 31, bits, 0);
            }
            predict(s, count, coefs[ch], order[ch], bits, quant[ch]);
        }

        if (channels == 2 && mixWeight != 0) {
            int[] u = samples[0];
            int[] v = samples[1];
            for (int i = 0; i < count; i++) {
                int left = u[i] + v[i] - ((mixWeight * v[i]) >> mixShift);
                u[i] = left;
                v[i] = left - v[i];
            }
        }

        if (shiftBits != 0) {
            int afterResiduals = bitPos;
            bitPos = lowBitsPos;
            for (int i = 0; i < count; i++) {
                for (int ch = 0; ch < channels; ch++) {
                    samples[ch][i] = (samples[ch][i] << shiftBits) | readBits(shiftBits);
                }
            }
            bitPos = afterResiduals;
        }
    }

    /**
     * Reads count residuals in the adaptive Rice code. The Rice parameter follows a running mean
     * of the values (the history); when it falls low, a run length of zeros follows the value.
     * The history is kept as an unsigned 32-bit number.
     */
    private void readResiduals(int[] out, int count, int mult, int bits) {

        long history = initialHistory;
        int afterRun = 0;
        int i = 0;
        while (i < count) {
            int k = Math.min(31 - Integer.numberOfLeadingZeros((int) (history >>> 9) + 3), riceLimit);
            int n = readRice(k, (1 << k) - 1, bits);

            // A value right after a run of zeros is stored one less; even values are positive
            long v = (n & 0xFFFFFFFFL) + afterRun;
            out[i++] = (v & 1) != 0 ? (int) -((v + 1) >> 1) : (int) (v >> 1);
            afterRun = 0;

            if ((n & 0xFFFFFFFFL) > 0xFFFF) {
                history = 0xFFFF;
            } else {
                history = (history + v * mult - ((history * mult) >>> 9)) & 0xFFFFFFFFL;
            }

            if (((history << 2) & 0xFFFFFFFFL) < 512 && i < count) {
                k = Integer.numberOfLeadingZeros((int) history) - 24 + (int) ((history + 16) >> 6);
                int run = readRice(k, ((1 << k) - 1) & ((1 << riceLimit) - 1), 16);
                for (int j = 0; j < run && i < count; j++) {
                    out[i++] = 0;
                }
                afterRun = run >= 0xFFFF ? 0 : 1;
                history = 0;
            }
        }
    }

    /**
     * One Rice-coded value: a unary prefix q (ones ended by a zero), then a remainder r in
     * 0..m-1 (m = 2^k - 1), stored in k - 1 bits when it is 0 and as r + 1 in k bits otherwise;
     * the value is q * m + r. An escape prefix is followed by the value in escapeBits bits.
     */
    private int readRice(int k, int m, int escapeBits) {

        int ones = Integer.numberOfLeadingZeros(~(peekBits(ESCAPE_PREFIX) << (32 - ESCAPE_PREFIX)));
        if (ones >= ESCAPE_PREFIX) {
            bitPos += ESCAPE_PREFIX;
            return readBits(escapeBits);
        }
        bitPos += ones + 1;

        int value = ones * m;
        int rest = peekBits(k);
        if (rest < 2) {
            bitPos += k - 1;
        } else {
            bitPos += k;
            value += rest - 1;
        }
        return value;
    }

    /**
     * Turns residuals back into samples, in place. Each sample is predicted from the order
     * samples before it, taken relative to the sample before those, with coefficients scaled by
     * 2^quant; after each sample the coefficients move one step against the sign of its error,
     * oldest first, until the error they account for changes sign. Order 31 stands for a plain
     * running sum.
     */
    private static void predict(int[] s, int count, int[] coef, int order, int bits, int quant) {

        int unused = 32 - bits;
        if (order == 0) {
            return;
        }
        if (order == 31) {
            for (int i = 1; i < count; i++) {
                s[i] = ((s[i - 1] + s[i]) << unused) >> unused;
            }
            return;
        }
        for (int i = 1; i <= order && i < count; i++) {
            s[i] = ((s[i - 1] + s[i]) << unused) >> unused;
        }

        for (int i = order + 1; i < count; i++) {
            int base = s[i - order - 1];
            int sum = 0;
            for (int j = 0; j < order; j++) {
                sum += coef[j] * (s[i - 1 - j] - base);
            }
            int error = s[i];
            s[i] = ((error + base + ((sum + (1 << (quant - 1))) >> quant)) << unused) >> unused;

            int sign = Integer.signum(error);
            for (int j = order - 1; j >= 0 && error * sign > 0; j--) {
                int d = base - s[i - 1 - j];
                int step = Integer.signum(d) * sign;
                coef[j] -= step;
                error -= (order - j) * ((d * step) >> quant);
            }
        }
    }

    private static int extend(int value, int bits) {
        return (value << (32 - bits)) >> (32 - bits);
    }

    // The next n (0..32) bits, most significant first, zeros past the end of the frame
    private int peekBits(int n) {
        if (n == 0) {
            return 0;
        }
        long window = 0;
        int at = bitPos >> 3;
        for (int i = 0; i < 5; i++) {
            window = (window << 8) | (at + i < end ? buf[at + i] & 0xFF : 0);
        }
        return (int) ((window << (24 + (bitPos & 7))) >>> (64 - n));
    }

    private int readBits(int n) {
        int value = peekBits(n);
        bitPos += n;
        return value;
    }
}
