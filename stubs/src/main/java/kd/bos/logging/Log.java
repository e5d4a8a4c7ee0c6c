/*
 * Stand-in for the host platform class kd.bos.logging.Log: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable error);
}
