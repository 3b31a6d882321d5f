/*
 * Forwards process exit and shutdown-hook registration straight to the JVM's Runtime singleton.
 */
package com.dortaria.diffusion;

/**
 * Concrete implementation of RuntimeProxy.
 *
 */
public final class RuntimeProxyImpl implements RuntimeProxy {

    @Override
    public void exit(ExitStatus status) {
        // Runtime.exit runs registered shutdown hooks and never returns normally; the numeric code
        // comes from the ExitStatus.
        Runtime.getRuntime().exit(status.getCode());
    }

    @Override
    public void addShutdownHook(Thread thread) {
        Runtime.getRuntime().addShutdownHook(thread);
    }

    @Override
    public void removeShutdownHook(Thread thread) {
        // Runtime throws IllegalStateException here once JVM shutdown has already begun.
        Runtime.getRuntime().removeShutdownHook(thread);
    }
}
