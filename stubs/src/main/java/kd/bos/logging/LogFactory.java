// Stand-in for the host platform's log factory: logs go to standard error; info and debug only when
// the system property bcm.log is info or debug.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StdLog(name);
    }

    static final class StdLog implements Log {
        private final String name;

        StdLog(String name) {
            this.name = name;
        }

        private void out(String level, String message, Throwable t) {
            System.err.println(level + " " + name + " - " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public boolean isInfoEnabled() {
            String level = System.getProperty("bcm.log", "warn");
            return "info".equals(level) || "debug".equals(level);
        }

        @Override
        public boolean isDebugEnabled() {
            return "debug".equals(System.getProperty("bcm.log", "warn"));
        }

        @Override
        public void info(String message) {
            if (isInfoEnabled()) {
                out("INFO", message, null);
            }
        }

        @Override
        public void info(String message, Throwable t) {
            if (isInfoEnabled()) {
                out("INFO", message, t);
            }
        }

        @Override
        public void warn(String message) {
            out("WARN", message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            out("WARN", message, t);
        }

        @Override
        public void warn(Throwable t) {
            out("WARN", String.valueOf(t), t);
        }

        @Override
        public void error(String message) {
            out("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            out("ERROR", message, t);
        }

        @Override
        public void error(Throwable t) {
            out("ERROR", String.valueOf(t), t);
        }

        @Override
        public void debug(String message) {
            if (isDebugEnabled()) {
                out("DEBUG", message, null);
            }
        }
    }
}
