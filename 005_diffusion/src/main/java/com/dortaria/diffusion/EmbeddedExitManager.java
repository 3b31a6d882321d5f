package com.dortaria.diffusion;

/**
 * Implementation for when the server is being embedded.
 * <p>
 * This version does nothing.
 *
 *
 */
public final class EmbeddedExitManager implements ExitManager {

    @Override
    public void registerShutdownHandler(Shutdown controller) {
    }

    /**
     * Never exits the JVM, because an embedded server does not decide when its host process ends.
     */
    @Override
    public void exitIfStandalone(ExitStatus exitStatus) {
    }

}
