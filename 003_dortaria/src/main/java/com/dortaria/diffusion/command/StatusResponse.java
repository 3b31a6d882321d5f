package com.dortaria.diffusion.command;

/**
 * Response carrying a status.
 *
 */
public interface StatusResponse {

    /**
     * Singleton for OK.
     */
    StatusResponse OK = new StatusResponse() {
        // Holds no state, so this one shared instance serves every successful response.
        @Override
        public Status getStatus() {
            return Status.OK;
        }
    };

    /**
     * @return the status associated with the response message posted from the target
     * into the source.
     */
    Status getStatus();

    /**
     * Enum to define the various statuses for this response.
     *
     */
    enum Status {
        /**
         * Operation was successful.
         */
        OK,

        /**
         * This indicates that the selector used was non-matching.
         */
        UNMATCHED_SELECTOR
    }
}
