package com.dortaria.diffusion;

/**
 * Wraps static calls to {@link Runtime} to enable testing.
 *
 *
 */
public interface RuntimeProxy {

    /**
     * @see System#exit(int)
     */
    void exit(ExitStatus exitStatus);

    /**
     * @see Runtime#addShutdownHook(Thread)
     */
    void addShutdownHook(Thread hook);

    /**
     * @see Runtime#removeShutdownHook(Thread)
     */
    void removeShutdownHook(Thread hook);

}
