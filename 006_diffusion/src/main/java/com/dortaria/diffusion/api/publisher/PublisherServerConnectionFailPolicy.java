package com.dortaria.diffusion.api.publisher;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the policy to adopt when a publisher connection to a remote
 * server fails.
 */
public enum PublisherServerConnectionFailPolicy {
    /**
     * The default policy.
     */
    DEFAULT,

    /**
     * The connection is closed.
     */
    CLOSE,

    /**
     * The connection is retried.
     */
    RETRY;

    /** The map of string to policy. */
    private static final Map<String, PublisherServerConnectionFailPolicy> theStringToEnum
                                                   = new HashMap<String, PublisherServerConnectionFailPolicy>();
    // Populate the string to enum map
    static {
        // Each policy is registered under its exact name and its all lower case form. Both "RETRY"
        // and "retry" resolve, but "Retry" finds nothing.
        for (PublisherServerConnectionFailPolicy policy: values()){
            theStringToEnum.put(policy.toString(), policy);
            theStringToEnum.put(policy.toString().toLowerCase(), policy);
        }
    }

    /**
     * Returns the {@code PublisherServerConnectionFailPolicy} with the specified name.
     *
     * @param symbol the name of the {@code PublisherServerConnectionFailPolicy} to
     *        return, as given or in lower case
     * @return the {@code PublisherServerConnectionFailPolicy}, or {@code null} if none matches
     * @see Enum#valueOf
     */
    public static PublisherServerConnectionFailPolicy fromString(String symbol) {
        // HashMap accepts a null key, so a null symbol returns null rather than throwing as
        // Enum.valueOf would.
        return theStringToEnum.get(symbol);
    }
}
