// Stands in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object arg);

    void error(String msg);

    void error(String msg, Object arg);
}
