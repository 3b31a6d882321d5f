package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.AuthorisationHandler;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;

/**
 * This is the manager class for the AuthorisationHandler. A singleton this
 * manager wraps the management of the AuthorisationHandler and is the core
 * layer that should be called to check user permissions
 */
public class AuthorisationManager {
    /**
     * Determine whether this class has an AuthorisationHandler instance
     */
    private volatile boolean thisHasHandler = false;

    /**
     * A pointer to the singleton instance of this class
     */
    public static AuthorisationManager theInstance = null;

    /**
     * The AuthorisationHandler to be consulted for permission checks
     */
    private volatile AuthorisationHandler theAuthorisationHandler = null;

    /**
     * The default constructor. The class is private to support the singleton
     * pattern.
     */
    private AuthorisationManager() {
    }

    /**
     * Obtain the singleton instance. This method is thread safe.
     *
     * @return The single instance
     */
    private static AuthorisationManager instance() {
        // The instance is created on first use. The second null check inside the lock stops two
        // threads that both saw null from each constructing one.
        if (theInstance == null) {
            synchronized (AuthorisationManager.class) {
                if (theInstance == null) {
                    theInstance = new AuthorisationManager();
                }
            }
        }

        return theInstance;
    }

    /**
     * Start the single instance of the authorisation manager. This static
     * method calls the non-static version in an instance of this object.
     *
     * @throws DiffusionException If the configured handler class can not be
     *            loaded
     */
    public static void start() throws DiffusionException {
        // When a class name is configured, the loaded handler replaces any handler already set
        // through setAuthorisationHandler.
        instance().startImpl();
    }

    /**
     * Start this manager. If a handler class has been provided via
     * configuration load it.
     *
     * @throws DiffusionException If the configured handler class can not be
     *            loaded
     */
    private void startImpl() throws DiffusionException {
        /*
         * If we have an authorisation class then load it
         */
        final String authClassName = DiffusionProperties.getAuthorisationHandlerClassName();
        // Names of two characters or fewer count as no handler configured. Startup then leaves any
        // existing handler in place, and with none set every check allows.
        if (authClassName != null && authClassName.length() > 2) {
            try {
                // Class.newInstance needs an accessible no-argument constructor. A class that does
                // not implement AuthorisationHandler fails the cast, and that failure is wrapped
                // by the Throwable catch below.
                theAuthorisationHandler = (AuthorisationHandler) Class.forName(authClassName).newInstance();
                // Set only after load and cast succeed, so a failed load leaves the earlier
                // handler and flag untouched.
                thisHasHandler = true;
                Logs.getLogger().info("Authorisation Manager started with Authorisation Handler Class " + authClassName);
            }
            catch (@SuppressWarnings("unused") ClassNotFoundException ex) {
                // A missing class is reported without a cause. Every other failure, including
                // errors raised by static initialisers, is wrapped with its cause.
                throw new DiffusionException("Authorisation Manager can not find specified class " + authClassName);
            }
            catch (Throwable ex) {
                throw new DiffusionException("Authorisation Manager exception loading class  " + authClassName, ex);
            }
        }
    }

    /**
     * Set the implementation of the AuthorisationHandler into this
     * AuthorisationManager. Any existing handler is replaced; null removes it.
     *
     * @param theImpl
     *            - The Implementor of the AuthorisationHandler implementation
     */
    public static void setAuthorisationHandler(AuthorisationHandler theImpl) {
        instance().setAuthorisationHandlerImpl(theImpl);
    }

    /**
     * Set the implementation of the AuthorisationHandler into this
     * AuthorisationManager. Any existing handler is replaced; null removes it.
     *
     * @param theImpl - The Implementor of the AuthorisationHandler implementation
     */
    private void setAuthorisationHandlerImpl(AuthorisationHandler theImpl) {
        // The flag is kept in step with the handler, true exactly when it is non-null. The checks
        // below read the handler once and test that copy, so they never call a null handler.
        theAuthorisationHandler = theImpl;
        if(theImpl == null) {
            thisHasHandler = false;
        }
        else {
            thisHasHandler = true;
            // Logged only when a handler is set; removing one with null is not logged.
            Logs.getLogger().info("AuthorisationManager started with class " + theImpl.getClass().getCanonicalName());
        }
    }

    /**
     * Return the AuthorisationHandler currently being used
     * @return The AuthorisationHandler, or null if none is set
     */
    protected AuthorisationHandler getAuthorisationHandler() {
        return theAuthorisationHandler;
    }

    /**
     * Determine whether the particular user may connect to Diffusion
     *
     * @param theSessionConnector - The client requesting connection
     * @return boolean
     */
    public static boolean canConnect(Client theSessionConnector) {
        return instance().canConnectImpl(theSessionConnector);
    }

    /**
     * Determine whether the particular user may connect to Diffusion
     *
     * @param theSessionConnector - The client requesting connection
     * @return boolean
     */
    private boolean canConnectImpl(Client theSessionConnector) {
        // With no handler, connect, subscribe and write checks all return true, so access is open
        // by default.
        final AuthorisationHandler handler = theAuthorisationHandler;
        if(handler == null) { return true; }
        return handler.canConnect(theSessionConnector);
    }

    /**
     * Determine whether the particular user may subscribe to the topic
     *
     * @param theSessionConnector - The client requesting the subscription
     * @param theTopicSelector - The topic the user wants to subscribe to
     * @return boolean
     */
    public static boolean canSubscribe(Client theSessionConnector, Topic theTopicSelector) {
        return instance().canSubscribeImpl(theSessionConnector, theTopicSelector);
    }

    /**
     * Determine whether the particular user may subscribe to the topic
     *
     * @param theSessionConnector - The client requesting the subscription
     * @param theTopicSelector - The topic the user wants to subscribe to
     * @return boolean
     */
    private boolean canSubscribeImpl(Client theSessionConnector, Topic theTopicSelector) {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if(handler == null) { return true; }
        return handler.canSubscribe(theSessionConnector, theTopicSelector);
    }

    /**
     * Determine whether the particular user may write to the topic
     *
     * @param theSessionConnector - The client requesting to write
     * @param theTopicSelector - The topic the user wants to write to
     * @return boolean
     */
    public static boolean canWrite(Client theSessionConnector, Topic theTopicSelector) {
        return instance().canWriteImpl(theSessionConnector, theTopicSelector);
    }

    /**
     * Determine whether the particular user may write to the topic
     *
     * @param theSessionConnector - The client requesting to write
     * @param theTopicSelector - The topic the user wants to write to
     * @return boolean
     */
    private boolean canWriteImpl(Client theSessionConnector, Topic theTopicSelector) {
        final AuthorisationHandler handler = theAuthorisationHandler;
        if(handler == null) { return true; }
        return handler.canWrite(theSessionConnector, theTopicSelector);
    }
}
