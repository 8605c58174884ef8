package e.a.a.a;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Static string helpers for empty checks, left padding and repetition. All of them accept null
 * input.
 */
public class StringUtils {

    private static final Pattern InDiacritics = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * StringUtils.isEmpty(null)      = true
     * StringUtils.isEmpty("")        = true
     * StringUtils.isEmpty(" ")       = false
     * StringUtils.isEmpty("bob")     = false
     * StringUtils.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param str  the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(final CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Left pads with one char, e.g. leftPad("7", 3, '0') gives "007". Null stays null, and if size
     * does not exceed the length, str itself is returned.
     */
    public static String leftPad(final String str, final int size, final char padChar) {
        if (str == null) {
            return null;
        }
        final int pads = size - str.length();
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // Pad counts above 8192 go to the String leftPad, which calls back here only for counts of
        // 8192 or less, so the two methods cannot recurse endlessly.
        if (pads > 8192) {
            return leftPad(str, size, String.valueOf(padChar));
        }
        return repeat(padChar, pads).concat(str);
    }

    /**
     * <p>Left pads a String with a given String.</p>
     *
     * @param str the string to be modified
     * @param size the size to pad to, if negative treated as zero.
     * @param padStr the String to pad the new region with, null or empty means a space
     * @return String
     */
    public static String leftPad(final String str, final int size, final String padStr) {
        if (str == null) {
            return null;
        }
        // A null or empty pad becomes a single space, so padLen is at least 1 below.
        String pad = padStr;
        if (isEmpty(pad)) {
            pad = " ";
        }
        final int padLen = pad.length();
        final int strLen = str.length();
        final int pads = size - strLen;
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // Single-char pads within the limit reuse the char leftPad. Larger counts fall through to the
        // array loop below.
        if (padLen == 1 && pads <= 8192) {
            return leftPad(str, size, pad.charAt(0));
        }

        // With pad "yz" on "bat": size 5 gives "yzbat", size 4 gives "ybat", and size 8 repeats
        // the pad to "yzyzybat".
        if (pads == padLen) {
            return pad.concat(str);
        } else if (pads < padLen) {
            return pad.substring(0, pads).concat(str);
        } else {
            final char[] padding = new char[pads];
            final char[] padChars = pad.toCharArray();
            for (int i = 0; i < pads; i++) {
                padding[i] = padChars[i % padLen];
            }
            return new String(padding).concat(str);
        }
    }

    /**
     * <p>Returns padding using the specified delimiter repeated
     * to a given length.</p>
     *
     * <pre>
     * StringUtils.repeat('-', 0)   = ""
     * StringUtils.repeat('-', -1)  = ""
     * StringUtils.repeat('-', 4)   = "----"
     * </pre>
     *
     * @param padChar  character to repeat
     * @param repeat  number of times to repeat the character
     * @return String with repeated character
     * @see #repeat(String, int)
     */
    public static String repeat(final char padChar, final int repeat) {
        if (repeat <= 0) {
            return "";
        }
        final char[] buf = new char[repeat];
        Arrays.fill(buf, padChar);
        return new String(buf);
    }

    /**
     *
     * <p>Repeat a String {@code repeat} times to form a
     * new String.</p>
     *
     * <pre>
     * StringUtils.repeat("", 0)   = ""
     * StringUtils.repeat("", 2)  = ""
     * StringUtils.repeat("a", 3)  = "aaa"
     * StringUtils.repeat("ab", 2) = "abab"
     * StringUtils.repeat("a", -2) = ""
     * </pre>
     *
     * @param str  the String to repeat, may be null
     * @param repeat number of times to repeat str, negative treated as zero
     * @return a new String consisting of the original String repeated,
     *  {@code null} if null String input
     */
    public static String repeat(final String str, final int repeat) {
        if (str == null) {
            return null;
        }
        if (repeat <= 0) {
            return "";
        }
        final int inputLength = str.length();
        // An empty input returns itself even for large repeat counts.
        if (repeat == 1 || inputLength == 0) {
            return str;
        }
        if (inputLength == 1 && repeat <= 8192) {
            return repeat(str.charAt(0), repeat);
        }

        // inputLength * repeat must fit in an int for the buffer size to be valid.
        final int outputLength = inputLength * repeat;
        switch (inputLength) {
            // Reached only when repeat exceeds 8192; smaller counts return above.
            case 1 :
                return repeat(str.charAt(0), repeat);
            case 2 :
                final char ch0 = str.charAt(0);
                final char ch1 = str.charAt(1);
                final char[] output2 = new char[outputLength];
                // Fills pairs from the end backwards. For "ab" with repeat 3, i takes 4, 2 and 0.
                for (int i = repeat * 2 - 2; i >= 0; i--, i--) {
                    output2[i] = ch0;
                    output2[i + 1] = ch1;
                }
                return new String(output2);
            default :
                final StringBuilder buf = new StringBuilder(outputLength);
                for (int i = 0; i < repeat; i++) {
                    buf.append(str);
                }
                return buf.toString();
        }
    }

}
