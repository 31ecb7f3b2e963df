package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * Lengths as the tax systems count them: bytes in GBK (a Chinese character counts 2).
 */
public class GBKUtils {

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(Charset.forName("GBK")).length;
    }

    /** Whether every character of the text can be written in GBK; no text is valid. */
    public static boolean checkValidGbk(String text) {
        return text == null || Charset.forName("GBK").newEncoder().canEncode(text);
    }

    /** The text cut to at most the number of GBK bytes, never inside a character. */
    public static String cutGBKString(String text, int maxLength) {
        StringBuilder cut = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (getGBKLength(cut.toString() + c) > maxLength) {
                break;
            }
            cut.append(c);
        }
        return cut.toString();
    }
}
