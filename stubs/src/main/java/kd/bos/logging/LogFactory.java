/*
 * Stand-in for the host platform class kd.bos.logging.LogFactory: a plain replacement
 * with only the members that this project calls. The logs write to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    /** A log that writes "LEVEL ClassName: message" lines to standard error. */
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void debug(String message) {
                write("DEBUG", message);
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error));
                if (error != null) {
                    error.printStackTrace(System.err);
                }
            }

            private void write(String level, String message) {
                System.err.println(level + " " + name + ": " + message);
            }
        };
    }
}
