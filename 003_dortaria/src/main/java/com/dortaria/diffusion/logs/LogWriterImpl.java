/*
 * Wraps a java.util.logging Logger behind the LogWriter API, with per-level overloads that check
 * the level before doing any work. Each accepted call becomes a DiffusionLogRecord holding an
 * optional code split off the message, the caller's thread name, the source object's class name
 * and the owner object, wrapped in a LogCommand. When asynchronous logging is configured, one
 * AsyncLoggingService started at class load is shared by every instance built through the public
 * constructor and receives those commands; otherwise each command runs on the calling thread.
 * Parent, handler and level calls pass straight through to the wrapped Logger.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.config.ConfigManager;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * An implementation of the API LogWriter.
 *
 */
public class LogWriterImpl implements LogWriter {

    /**
     * Read once when the class loads, so a later configuration change does not affect thread-name
     * logging for instances built with the public constructor.
     */
    private static boolean LOG_THREAD_NAME = ConfigManager.getConfig().getLogging().isLoggingThreadNames();
    private static AsyncLoggingService theLoggingService;

    static {
        // Decides once per class load whether a shared background service exists. Every instance
        // made by the public constructor picks up the result, so the choice cannot change without
        // reloading the class.
        if ( ConfigManager.getConfig().getLogging().isAsyncLogging() )
        {
            AsyncLoggingService service = null ;

            service = new AsyncLoggingService();
            service.start();
            theLoggingService = service;
        }
        else
        {
            theLoggingService = null;
            // With no service, each instance's asyncLogging is null and log() runs every command
            // on the calling thread.
            System.out.println("Asynchronous logging disabled");
        }
    }

    /**
     * Stops the shared asynchronous logging service, if one is running.
     */
    static void stopLoggingService() {
        // NB, do not use theLoggingService after calling this as it will have shutdown and will not
        // process logging requests.
        if (theLoggingService != null) {
            // halt() may block waiting for the service to stop; if this thread is interrupted, the
            // interrupt flag is restored so callers further up can still see it.
            try {
                theLoggingService.halt();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }



    private final Logger theLogger;
    private final AsyncLoggingService asyncLogging;
    private final boolean logThreadName;
    private Object theOwner;




    //////////////////
    //              //
    // Construction //
    //              //
    //////////////////


    public LogWriterImpl(String name) {
        // Binds the named JDK logger to the class-wide service and thread-name flag chosen in the
        // static block.
        this(Logger.getLogger(name), theLoggingService, LOG_THREAD_NAME);
    }

    /**
     * Lets a caller supply its own logger, service and flag; a null service makes this instance
     * log synchronously.
     */
    LogWriterImpl(Logger logger, AsyncLoggingService asyncLogging, boolean logThreadName) {
        theLogger = logger;
        this.asyncLogging = asyncLogging;
        this.logThreadName = logThreadName;
    }


    /**
     * With no async service nothing can be queued, so a synchronous writer always reports true.
     */
    public Boolean isEmpty()
    {
        if (asyncLogging != null)
        {
            return ((asyncLogging).isLoggingServiceEmpty());
        }
        else
            return true;
    }


    public final Logger getLogger() {
        return theLogger;
    }




    //////////////////
    //              //
    // Modification //
    //              //
    //////////////////


    public final void setUseParentHandlers( boolean value ) {
        theLogger.setUseParentHandlers( value );
    }


    /**
     * A null argument is ignored, leaving the current parent of the wrapped logger unchanged.
     */
    public final void setParent( LogWriterImpl logger ) {
        if ( logger != null ) {
            theLogger.setParent( logger.getLogger() );
        }
    }


    public final void addHandler( Handler handler ) {
        theLogger.addHandler( handler );
    }


    public final void removeHandler( Handler handler ) {
        theLogger.removeHandler( handler );
    }


    public final void setLevel( Level level ) {
        theLogger.setLevel( level );
    }

    public Level getLevel() {
        return theLogger.getLevel();
    }


    /////////////
    //         //
    // Logging //
    //         //
    /////////////



    // FINEST

    public final void finest( String message ) {
        finest( null, message, null );
    }

    public final void finest( String message, Throwable error ) {
        finest( null, message, error );
    }

    public final void finest( Object source, String message ) {
        finest( source, message, null );
    }

    public final void finest( Object source, String message, Throwable error ) {
        // The level check comes before log() so that no record or command is built for a message
        // that would be dropped. The same pattern applies to every level below.
        if ( isFinestLogging() ) {
            log( Level.FINEST, source, message, error );
        }
    }


    // FINE

    public final void fine( String message ) {
        fine( null, message, null );
    }

    public final void fine( Object source, String message ) {
        fine( source, message, null );
    }

    public final void fine( String message, Throwable error ) {
        fine( null, message, error );
    }

    public final void fine( Object source, String message, Throwable error ) {
        if ( isFineLogging() ) {
            log( Level.FINE, source, message, error );
        }
    }


    // INFO

    public final void info( String message ) {
        // Unlike the other levels, INFO has no Throwable overload, so log() always gets a null
        // error here.
        info( null, message );
    }

    public final void info( Object source, String message ) {
        if ( isInfoLogging() ) {
            log( Level.INFO, source, message, null );
        }
    }


    // ADVICE

    public final void advice( String message ) {
        advice( null, message, null );
    }

    public final void advice( String message, Throwable error ) {
        advice( null, message , error );
    }

    public final void advice( Object source, String message ) {
        advice( source, message, null );
    }

    public final void advice( Object source, String message, Throwable error ) {
        if ( isAdviceLogging() ) {
            // ADVICE is a custom level from DiffusionLogLevel, checked by the same isLoggable path
            // as the standard levels.
            log( DiffusionLogLevel.ADVICE,  source, message, error );
        }
    }


    // WARNING

    public final void warning( String message ) {
        warning( null, message, null );
    }

    public final void warning( String message, Throwable error ) {
        warning( null, message, error );
    }

    public final void warning( Object source, String message ) {
        warning( source, message, null );
    }

    public final void warning( Object source, String message, Throwable error ) {
        if ( isWarningLogging() ) {
            log( Level.WARNING,  source, message, error );
        }
    }


    // SEVERE

    public final void severe( String message ) {
        severe( null, message, null );
    }

    public final void severe( String message, Throwable error ) {
        severe( null, message, error );
    }

    public final void severe( Object source, String message ) {
        severe( source, message, null );
    }

    public final void severe( Object source, String message, Throwable error ) {
        if ( isSevereLogging() ) {
            log( Level.SEVERE, source, message, error );
        }
    }

    /**
     * Does no level check itself, so direct callers such as
     * ServerLogProviderImpl.setConsoleLogLevel bypass the is*Logging guards. The message must not
     * be null, because indexOf is called on it.
     */
    public void log(Level level, Object source, String message, Throwable error)
    {
        String callerThreadName;
        // An empty string, not null, is passed when thread names are off, so the record always has
        // a non-null thread name.
        if ( logThreadName ) {
            callerThreadName        = Thread.currentThread().getName();
        }
        else {
            callerThreadName        = "";
        }

        String callerClassName  = source != null ? source.getClass().getName() : "";
        // A NUL character in the first 16 positions splits a code off the front. For example,
        // "ABC\0Disk full" gives code "ABC" and message "Disk full". A NUL at index 0 gives an
        // empty code and strips the NUL. A NUL at index 16 or later, or no NUL, leaves the whole
        // message as text with an empty code.
        int codeDelimterIndex = message.indexOf( 0x0 );
        String code;
        String messageWithoutCode;
        if ( codeDelimterIndex >=0 && codeDelimterIndex < 16 ) {
            // Code found
            code                = message.substring( 0, codeDelimterIndex );
            messageWithoutCode  = message.substring( codeDelimterIndex+1 );
        }
        else {
            // Code not found
            code                = "";
            messageWithoutCode  = message;
        }

        // The owner is read at the moment of logging, so a setOwner call between messages affects
        // only later records.
        LogRecord logRecord = new DiffusionLogRecord(level,
                messageWithoutCode,
                code,
                callerThreadName,
                callerClassName,
                theOwner,
                error );

        // Queued on the shared service when there is one. Otherwise the command runs right here,
        // before log() returns.
        LogCommand logCommand = LogCommand.create(theLogger, logRecord);
        if (asyncLogging != null)
        {
            (asyncLogging).log(logCommand);
        }
        else
            logCommand.run();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                              //
    //  Configuration Interface                                                                                     //
    //                                                                                                              //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////



    public final boolean isFineLogging() {
        return isLoggable( Level.FINE );
    }

    public final boolean isInfoLogging() {
        return isLoggable( Level.INFO );
    }

    public final boolean isAdviceLogging() {
        return isLoggable( DiffusionLogLevel.ADVICE );
    }

    public final boolean isWarningLogging() {
        return isLoggable( Level.WARNING );
    }

    public final boolean isSevereLogging() {
        return isLoggable( Level.SEVERE );
    }

    public final boolean isFinestLogging() {
        return isLoggable( Level.FINEST );
    }

    /**
     * NB protected so that the level can be tested for by derived classes
     */
    protected boolean isLoggable(Level level) {
        // Delegates to the JDK Logger, which uses its own level or, if that is null, the nearest
        // ancestor's. ServerLogProviderImpl lowers the level to the lowest handler level so that
        // no handler misses records.
        return theLogger.isLoggable( level );
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                            //
    //  API INTERFACE                                                                                             //
    //                                                                                                            //
    //  These methods associate an instance of LogWriter or a derived class with an owning object.               //
    //                                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public Object getOwner() {
        return theOwner;
    }

    /**
     * A plain unsynchronized field; it is attached to every record built by later log() calls.
     */
    public void setOwner(Object owner) {
        theOwner = owner;
    }
}
