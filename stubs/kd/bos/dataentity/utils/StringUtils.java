// Stand-in for the ERP platform host: its string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static String trimToEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(value);
    }

    public static String join(Object[] values) {
        return org.apache.commons.lang3.StringUtils.join(values);
    }
}
