package com.dortaria.diffusion.command.commands.control.client;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of setting the properties of a session: the properties that
 * were changed, with their old values, and the names of the properties that
 * were added.
 */
@Immutable
public final class SetSessionPropertiesResult {

    private final Map<String, String> theChangedProperties;
    private final List<String> theAddedProperties;

    private SetSessionPropertiesResult(
        Map<String, String> changedProperties,
        List<String> addedProperties) {
        theChangedProperties = changedProperties;
        theAddedProperties = addedProperties;
    }

    /**
     * Create a result.
     *
     * @param changedProperties the changed properties, with their old values
     * @param addedProperties the names of the added properties
     * @return the result
     */
    public static SetSessionPropertiesResult createResult(
        Map<String, String> changedProperties,
        List<String> addedProperties) {
        return new SetSessionPropertiesResult(changedProperties, addedProperties);
    }

    public Map<String, String> getChangedProperties() {
        return theChangedProperties;
    }

    public List<String> getAddedProperties() {
        return theAddedProperties;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theChangedProperties, theAddedProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetSessionPropertiesResult)) {
            return false;
        }
        final SetSessionPropertiesResult other = (SetSessionPropertiesResult) obj;
        return theChangedProperties.equals(other.theChangedProperties) &&
            theAddedProperties.equals(other.theAddedProperties);
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesResult [Changed=" + theChangedProperties +
            ", Added=" + theAddedProperties + "]";
    }
}
