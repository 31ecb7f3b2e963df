// Stand-in for the ERP platform host: makes loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ").append(msg);
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        sb.append(" | ").append(arg);
                    } else {
                        int at = sb.indexOf("{}");
                        sb.replace(at < 0 ? sb.length() : at, at < 0 ? sb.length() : at + 2, at < 0 ? " " + arg : String.valueOf(arg));
                    }
                }
                System.err.println(sb);
            }

            public void info(String msg, Object... args) { write("INFO", msg, args); }

            public void warn(String msg, Object... args) { write("WARN", msg, args); }

            public void error(String msg, Object... args) { write("ERROR", msg, args); }

            // Debug messages are always dropped and isInfoEnabled is fixed at true, where a real
            // logger decides both by its configured level.
            public void debug(String msg, Object... args) { }

            public boolean isInfoEnabled() { return true; }
        };
    }
}
