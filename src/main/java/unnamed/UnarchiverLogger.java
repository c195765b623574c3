/*
 * Routes Plexus unarchiver log calls of every level to the shared ArchiveUtils logger, tagged with
 * the level name and passed with the name unarchiver.log. Each override goes through logMessage,
 * and a child logger is this same instance.
 */
package unnamed;

import org.codehaus.plexus.logging.AbstractLogger;
import org.codehaus.plexus.logging.Logger;

final class UnarchiverLogger extends AbstractLogger {

    public UnarchiverLogger(){
        // Threshold 0 is the Plexus debug level, so messages of every level are enabled.
        super(0, "unarchiver-logger");
    }

    @Override public final void debug(String s, Throwable throwable){
        logMessage("debug", s, throwable);
    }

    private static void logMessage(String level, String message, Throwable throwable){
        StringBuilder builder;
        (builder = new StringBuilder()).append("[").append(level).append("]");
        // Gives e.g. "[warn]bad entry", then the throwable's text and a newline; no space
        // separates the tag from the message.
        builder.append(message);
        if(throwable != null){
            builder.append(throwable);
        }
        builder.append("\n");
        ArchiveUtils.log.log(builder.toString(), "unarchiver.log");
    }

    @Override public final void info(String s, Throwable throwable){
        logMessage("info", s, throwable);
    }

    @Override public final void warn(String s, Throwable throwable){
        logMessage("warn", s, throwable);
    }

    @Override public final void error(String s, Throwable throwable){
        logMessage("error", s, throwable);
    }

    @Override public final void fatalError(String s, Throwable throwable){
        logMessage("fatalError", s, throwable);
    }

    @Override public final Logger getChildLogger(String name){
        return this;
    }

}
