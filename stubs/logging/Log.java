// Stand-in for the logging.Log interface of the outside anon (JAP/Tor) library.
package logging;

/**
 * A sink for the library's log messages. A message is passed on when its level is at most the
 * sink's level and its type shares a bit with the sink's type.
 */
public interface Log {

    /** Takes one message of the given level (see {@link LogLevel}) and type bits. */
    void log(int level, int type, String message);

    /** Sets the type bits accepted. */
    void setLogType(int type);

    /** Returns the type bits accepted. */
    int getLogType();

    /** Sets the highest level accepted. */
    void setLogLevel(int level);

    /** Returns the highest level accepted. */
    int getLogLevel();
}
