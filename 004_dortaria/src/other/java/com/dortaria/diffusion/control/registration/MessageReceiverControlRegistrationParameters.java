package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.util.Objects;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Parameters for registering a message receiver control for a topic path
 * together with a list of property keys.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationParameters extends ControlRegistrationParameters {

    private final String theTopicPath;
    private final List<String> thePropertyKeys;

    /**
     * Constructor
     * @param definition definition of the service
     * @param group control group for the service
     * @param topicPath the topic path
     * @param propertyKeys the property keys
     */
    public MessageReceiverControlRegistrationParameters(
        ServiceDefinition<?, ?> definition,
        ControlGroup group,
        String topicPath,
        List<String> propertyKeys) {
        super(definition, group);
        theTopicPath = topicPath;
        thePropertyKeys = propertyKeys;
    }

    /**
     * @return the string path of the associated topic
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the property keys
     */
    public List<String> getPropertyKeys() {
        return thePropertyKeys;
    }

    @Override
    public int hashCode() {
        // Only the topic path and property keys are hashed. This stays consistent with equals,
        // because equal objects must match on both fields.
        return Objects.hash(theTopicPath, thePropertyKeys);
    }

    @Override
    public boolean equals(Object o) {
        // The cast below relies on super.equals having already returned false for null and for
        // objects of any other class.
        if (!super.equals(o)) {
            return false;
        }
        MessageReceiverControlRegistrationParameters other = (MessageReceiverControlRegistrationParameters) o;
        // Both fields must be non-null, because they are dereferenced here.
        return theTopicPath.equals(other.theTopicPath)
            && thePropertyKeys.equals(other.thePropertyKeys);
    }

    @Override
    public String toStringDetails() {
        // Appends the path and the keys, comma separated, to the base details.
        return super.toStringDetails() + ", " + theTopicPath + ", " + thePropertyKeys;
    }
}
