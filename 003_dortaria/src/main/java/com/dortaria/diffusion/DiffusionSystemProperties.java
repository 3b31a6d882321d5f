package com.dortaria.diffusion;

/**
 * This contains system property names used by the Diffusion server.
 */
public interface DiffusionSystemProperties {

    /**
     * Enable external data.
     */
    String USE_EXTERNAL_DATA_HACK_PROPERTY =
        "diffusion.use.external.data";

    /**
     * Backoff park nanoseconds.
     */
    String BACKOFF_PARK_NANOS_PROPERTY =
        "diffusion.backoff.park.nanos";

    /**
     * Maximum park nanoseconds.
     */
    String BACKOFF_MAX_PARK_NANOS_PROPERTY =
        "diffusion.backoff.max.park.nanos";

    /**
     * Set if the Diffusion Client API should asynchronously perform a subscribe in response to a "silent" add.
     *
     * A "silent" add is where a business process has subscribed the client to a value stream (without the client
     * API calling explicit subscribe(topicPath)).
     */
    String ASYNC_AUTOSUBSCRIBE = "diffusion.async.autosubscribe";
}
