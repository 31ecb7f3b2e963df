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
}
