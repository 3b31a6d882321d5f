package com.dortaria.diffusion.api.publisher;

/**
 * Specifies the possible client policy types. Client policy types are used to
 * control how the policy is applied. The following types are defined:
 * <p>
 * <ul>
 *
 * <li><em>blacklist</em> when a client matches the policy the
 * connection is not allowed</li>
 *
 * <li><em>whitelist</em> when a client matches the policy the connection
 * is allowed</li>
 *
 * </ul>
 *
 */
public enum ClientValidationPolicyType {

    /**
     * When a client matches the policy the connection is not allowed.
     */
    BLACKLIST("blacklist"),

    /**
     * When a client matches the policy the connection is allowed.
     */
    WHITELIST("whitelist");

    /**
     * The property value for the policy type.
     */
    private String thePropertyValue;

    /**
     * Constructor for policy type.
     *
     * @param propertyValue
     *            the property value for the policy type
     */
    private ClientValidationPolicyType(String propertyValue) {
        // The property value is the lower-case form, e.g. BLACKLIST holds "blacklist".
        thePropertyValue = propertyValue;
    }

    /**
     * @return the property value for the policy type
     */
    public String propertyValue() {
        // Gives "blacklist" or "whitelist", unlike name(), which gives "BLACKLIST" or "WHITELIST".
        return thePropertyValue;
    }
}
