// Stand-in for the host platform's log factory: a log per class that writes to standard error.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[info] " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("[error] " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                // Prints only the throwable's string, without the stack trace the platform's log
                // records.
                System.err.println("[error] " + name + ": " + message + " " + error);
            }

            @Override
            public void error(Throwable error) {
                System.err.println("[error] " + name + ": " + error);
            }
        };
    }
}
