package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * Dates to and from text.
 */
public class DateUtils {

    /** The date the text gives in the pattern; null for empty text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new MsgException(String.format(ResManager.loadKDString("日期%1$s不符合格式%2$s", "DateUtils_0", "imc-bdm-common"), text, pattern));
        }
    }

    /** The date of a text the tax platform gives, with or without the time of day. */
    public static Date handleDate(String text) {
        return stringToDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /** The date of a text with or without the time of day; null for empty text. */
    public static Date stringToDate(String text) {
        return text == null || text.isEmpty() ? null : handleDate(text);
    }

    /** The date as text in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date the number of days later (earlier when negative). */
    public static Date addDay(Date date, int days) {
        return new Date(date.getTime() + days * 24L * 60 * 60 * 1000);
    }
}
