// Stand-in for the ERP platform host: localized text lookup; returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
