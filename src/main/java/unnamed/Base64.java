/*
 * Encodes bytes to standard Base64 ASCII with '=' padding and decodes such text back into bytes,
 * using a reverse table built from the alphabet when the class loads.
 */
package unnamed;

public final class Base64 {
    private static final byte[] ALPHABET = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
            'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
            's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', '+', '/'};
    /**
     * Indexed by character code; characters outside the alphabet, '=' among them, map to 0.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    private Base64() {
    }

    public static byte[] encode(byte[] src) {
        byte[] digits = ALPHABET;
        // Input length is rounded up to a multiple of 3; for 5 bytes, eLen is 6 and 8 characters
        // are produced.
        int eLen = ((src.length + 2) / 3) * 3;
        int dLen = (eLen / 3) * 4;

        byte[] dst = new byte[dLen];
        // src index
        int s = 0;
        // dst index
        int d = 0;
        while (d < dLen) {
            // copy next three bytes into lower 24 bits of int, paying attension to sign.
            int i = 0;
            for (int j = 0; j < 3; j++) {
                i <<= 8;
                // Positions past the end read as 0; the characters they produce are replaced by
                // padding afterwards.
                i |= (s < src.length ? src[s++] : 0) & 0xff;
            }
            // encode the int into four chars
            for (int j = 0; j < 4; j++) {
                dst[d++] = digits[(i >> (6 * (3 - j))) & 0x3f];
            }
        }

        // pad dst to a multiple of 4 with trailing equal signs
        int fillSize = src.length % 3 == 0 ? 0 : 3 - src.length % 3;
        // For 5 bytes, 5 % 3 = 2 gives one '=' in the last position; for 4 bytes, two.
        for (int i = 0; i < fillSize; i++) {
            dst[dst.length - (i + 1)] = '=';
        }
        return dst;
    }

    public static byte[] decode(byte[] src) {
        int fillCount = 0;
        // Counts at most two trailing '=' characters, checking the length so short input is not
        // indexed below 0.
        for (int i = 1; i <= 2 && i <= src.length; i++) {
            fillCount += src[src.length - i] == '=' ? 1 : 0;
        }

        // Each group of four characters gives three bytes, less padding; 8 characters with one '='
        // give 5 bytes. Characters after the last full group of four are not read.
        int dLen = ((src.length / 4) * 3) - fillCount;
        byte[] dst = new byte[dLen];

        int s = 0;
        int d = 0;
        while (d < dLen) {
            // decode four chars into 24 bits
            int i = 0;
            for (int j = 0; j < 4; j++) {
                i <<= 6;
                // Input bytes must be ASCII (0 to 127) because they index the 128-entry table
                // directly.
                i |= DECODE_TABLE[(src[s++])];
            }
            // unpack the 24 bits into three bytes
            for (int j = 0; j < 3; j++) {
                dst[d++] = (byte) (i >> (8 * (2 - j)));
                // Stops partway through the last group so the bytes covered by padding are never
                // written.
                if (d == dst.length) {
                    break;
                }
            }
        }
        return dst;
    }

    static {
        // The byte counter is enough because the alphabet has 64 entries.
        for (byte i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
    }
}
