package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Splits the combined texts invoices carry: "address phone" and "bank account".
 */
public class AddressSplitHelper {

    /** The bank and the account: the account is the digits at the end. */
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return splitTrailing(bankAndAccount, "[0-9]+");
    }

    /** The address and the phone: the phone is the digits and dashes at the end. */
    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return splitTrailing(addressAndTel, "[0-9-]+");
    }

    private static Pair<String, String> splitTrailing(String text, String tail) {
        if (text == null) {
            return Pair.of("", "");
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("^(.*?)\\s*(" + tail + ")$").matcher(text.trim());
        return matcher.matches() ? Pair.of(matcher.group(1), matcher.group(2)) : Pair.of(text.trim(), "");
    }
}
