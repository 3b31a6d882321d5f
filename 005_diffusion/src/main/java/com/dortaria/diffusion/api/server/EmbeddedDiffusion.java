package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ServerConfig;

/**
 * An interface definition for a Diffusion server object.
 */
public interface EmbeddedDiffusion {

    /**
     * The possible states of a Diffusion server.
     */
    enum State {
        /**
         * Neither command has been called yet.
         */
        INITIAL,
        /**
         * {@link EmbeddedDiffusion#start()} has been called.
         */
        STARTING,
        /**
         * Start up has been successful.
         */
        STARTED,
        /**
         * Shutting down has been initiated.
         */
        STOPPING,
        /**
         * Shut down has been completed.
         */
        STOPPED
    }

    /**
     * A callback interface for changes to {@link EmbeddedDiffusion} instance's {@link EmbeddedDiffusion.State}.
     */
    public interface LifecycleListener {
        /**
         * Called when the {@link EmbeddedDiffusion} instance changes its state.
         *
         * @param state the new state
         */
        void onStateChanged(State state);
    }

    /**
     * Returns a server configuration object.
     * @return A server configuration object.
     */
    ServerConfig getConfig();

    /**
     * Returns if the server has been started.
     *
     * @return <code>true</code> if the server has been started, otherwise <code>false</code>.
     */
    boolean isStarted();

    /**
     * Returns if the server has been stopped.
     *
     * @return <code>true</code> if the server has been stopped, otherwise <code>false</code>.
     */
    boolean isStopped();

    /**
     * Start an implementation of Diffusion.
     *
     * @throws APIException If the implementation of the Diffusion interface fails to start.
     */
    void start() throws APIException;

    /**
     * Stop Diffusion. This must be called by the calling application at the end of Diffusion's lifecycle to ensure an
     * orderly shutdown.
     */
    void stop();

    /**
     * Adds a callback that will be called on server state changes.
     *
     * @param listener
     *        for callbacks on server state changes. Must be non-null.
     *
     * @see LifecycleListener
     */
    void addLifecycleListener(LifecycleListener listener);

    /**
     * Removes a callback that would be called on server state changes.
     *
     * @param listener
     *        to remove. Must be non-null.
     *
     * @see #addLifecycleListener(LifecycleListener)
     */
    void removeLifecycleListener(LifecycleListener listener);
}
