/*
 * Abstract target that receives one log message with an integer level.
 */
package app.model;

public abstract class LogSink {
    public abstract void write(int level, String msg);
}
