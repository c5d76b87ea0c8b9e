// Stand-in for the host platform's log: writes to standard error.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);
}
