package com.dortaria.diffusion;

/**
 * Interface for a class that manages server exits.
 * <p>
 * Different implementations are required for embedded vs standalone mode.
 *
 * @see ExitStatus
 *
 *
 */
public interface ExitManager {

    /**
     * Implementations may ignore this; EmbeddedExitManager registers nothing, so shutdown is left
     * to the embedding application.
     */
    void registerShutdownHandler(Shutdown controller);

    /**
     * Will call {@link java.lang.System#exit(int)} if the server is being run in standalone mode.
     *
     * @param exitStatus Exit status
     */
    void exitIfStandalone(ExitStatus exitStatus);
}
