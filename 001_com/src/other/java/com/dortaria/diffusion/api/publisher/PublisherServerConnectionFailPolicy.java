package com.dortaria.diffusion.api.publisher;

/**
 * Defines how a {@link PublisherServerConnection} instance will treat failure to connect to the remote server.
 */
public enum PublisherServerConnectionFailPolicy {

    /**
     * Follow the default behaviour.
     */
    DEFAULT("default"),

    /**
     * A connection failure results in no further attempts to connect.
     */
    CLOSE("close"),


    /**
     * A connection failure leads to reconnection attempts.
     */
    RETRY("retry");

    /**
     * The lower-case text used for this policy in properties files. Only the constructor assigns
     * it.
     */
    private String thePropertyValue;

    /**
     * Constructor.
     * @param propertyValue The value of the policy as passed to or from a properties file.
     */
    private PublisherServerConnectionFailPolicy(final String propertyValue) {
        thePropertyValue = propertyValue;
    }

    /**
     * Get the property value associated with the enum.
     * @return String value.
     */
    public String propertyValue() {
        // Returns that text; for example, RETRY gives "retry", while name() gives "RETRY".
        return thePropertyValue;
    }
}
