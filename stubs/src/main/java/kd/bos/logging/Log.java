// Stand-in for the host platform's log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void debug(String message);

    /** A message with {} placeholders filled by the arguments in order. */
    default void info(String format, Object... args) {
        info(Log.format(format, args));
    }

    default void warn(String format, Object... args) {
        warn(Log.format(format, args));
    }

    default void error(String format, Object... args) {
        error(Log.format(format, args));
    }

    default void debug(String format, Object... args) {
        debug(Log.format(format, args));
    }

    /** The text with each {} replaced by the next argument; arguments left over are appended. */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (args != null && i < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        while (args != null && i < args.length) {
            sb.append(' ').append(args[i++]);
        }
        return sb.toString();
    }

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
