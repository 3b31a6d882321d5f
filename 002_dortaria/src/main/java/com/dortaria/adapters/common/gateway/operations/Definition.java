/*
 * Holds the fixed summary and description texts for the shutdown, pause and resume adapter
 * operations as plain string constants. The class cannot be instantiated.
 */
package com.dortaria.adapters.common.gateway.operations;

/**
 * Contains all the static variables for handling adapter operations.
 */
@SuppressWarnings("javadoc")
public final class Definition {

    public static final String ADAPTER_SHUTDOWN_SUMMARY =
        "Shuts down the adapter";

    public static final String ADAPTER_SHUTDOWN_DESCRIPTION =
        "Completely shuts down the adapter. Shutdown is not instantaneous as threads need to be terminated safely.";

    public static final String ADAPTER_PAUSE_SUMMARY =
        "Pauses the adapter";

    public static final String ADAPTER_PAUSE_DESCRIPTION =
        "Pauses sending updates to Diffusion topics and unsubscribes from Diffusion topic subscriptions.";

    public static final String ADAPTER_RESUME_SUMMARY =
        "Resumes the adapter";

    public static final String ADAPTER_RESUME_DESCRIPTION =
        "Resumes sending updates to Diffusion topics and re-subscribes to Diffusion topic selectors.";

    /**
     * The private constructor leaves the class as a holder of constants only, so no instance of it
     * can ever be created.
     */
    private Definition() {
        // utility class
    }
}
