package ru.ralvavio.iam.helpers;

public class Base64Coder {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes standard Base64. Whitespace and line breaks are skipped. Anything else that is not
     * Base64 (a foreign character, a length that is not a multiple of 4, "=" before the end)
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String s) {
        StringBuilder in = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                in.append(s.charAt(i));
            }
        }
        int len = in.length();
        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 data is not a multiple of 4");
        }
        int pad = 0;
        while (pad < 2 && pad < len && in.charAt(len - pad - 1) == '=') {
            pad++;
        }
        byte[] out = new byte[len / 4 * 3 - pad];
        int o = 0;
        for (int i = 0; i < len; i += 4) {
            int bits = 0;
            for (int j = i; j < i + 4; j++) {
                int value = j < len - pad ? ALPHABET.indexOf(in.charAt(j)) : 0;
                if (value < 0) {
                    throw new IllegalArgumentException("Illegal character in Base64 data");
                }
                bits = bits << 6 | value;
            }
            // The last group yields fewer bytes when it was padded.
            for (int shift = 16; shift >= 0 && o < out.length; shift -= 8) {
                out[o++] = (byte) (bits >> shift);
            }
        }
        return out;
    }
}
