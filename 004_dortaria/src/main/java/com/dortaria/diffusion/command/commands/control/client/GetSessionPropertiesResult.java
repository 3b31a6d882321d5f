package com.dortaria.diffusion.command.commands.control.client;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The result of a request for the properties of a session: the properties,
 * or {@link #NO_SUCH_SESSION} if the session is not known.
 */
@Immutable
public final class GetSessionPropertiesResult {

    /**
     * The result when the session is not known. It is compared by identity.
     */
    public static final GetSessionPropertiesResult NO_SUCH_SESSION =
        new GetSessionPropertiesResult(Collections.<String, String>emptyMap());

    private final Map<String, String> theProperties;

    private GetSessionPropertiesResult(Map<String, String> properties) {
        theProperties = properties;
    }

    /**
     * Create a result for a known session.
     *
     * @param properties the session properties
     * @return the result
     */
    public static GetSessionPropertiesResult createResult(Map<String, String> properties) {
        return new GetSessionPropertiesResult(properties);
    }

    /**
     * @return the session properties, empty for {@link #NO_SUCH_SESSION}
     */
    public Map<String, String> getProperties() {
        return theProperties;
    }

    @Override
    public int hashCode() {
        return theProperties.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetSessionPropertiesResult) || this == NO_SUCH_SESSION || obj == NO_SUCH_SESSION) {
            return false;
        }
        return theProperties.equals(((GetSessionPropertiesResult) obj).theProperties);
    }

    @Override
    public String toString() {
        return this == NO_SUCH_SESSION ?
            "GetSessionPropertiesResult [NO_SUCH_SESSION]" :
            "GetSessionPropertiesResult [Properties=" + theProperties + "]";
    }
}
