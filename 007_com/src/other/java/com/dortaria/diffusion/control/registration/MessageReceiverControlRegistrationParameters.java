package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters used in processing a
 * {@code MessageReceiverControlRegistrationParameters} service.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationParameters extends ControlRegistrationParameters {
    /**
     * Topic path of the topic being used to handle requests.
     */
    private final String theTopicPath;

    /**
     * Additional information about the service.
     */
    private final List<String> thePropertyKeys;

    /**
     *
     * Constructor.
     *
     * @param definition the service to handle.
     * @param group      the control group to associate this control with.
     * @param topicPath  the request topic path.
     * @param propertyKeys  additional information about the service.
     */
    public MessageReceiverControlRegistrationParameters(
        ServiceDefinition<?, ?> definition,
        ControlGroup group,
        String topicPath,
        List<String> propertyKeys) {
        // Only the definition's ID is passed on; the definition object is not kept.
        this(definition.getID(), group, topicPath, propertyKeys);
    }

    /**
     * Constructor.
     *
     *
     * @param serviceId    the service handler
     * @param group       the control group to associate this control with
     * @param topicPath   the topic path on which this service will receive messages
     * @param propertyKeys additional information about the service
     */
    MessageReceiverControlRegistrationParameters(
            int serviceId,
            ControlGroup group,
            String topicPath,
            List<String> propertyKeys) {
        super(serviceId, group);
        theTopicPath = topicPath;
        // The list is stored as passed in. getPropertyKeys only wraps this same list in a
        // read-only view.
        thePropertyKeys = propertyKeys;
    }

    /**
     * Get the topic path.
     *
     * @return the topic path on which this service receives messages.
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Get the property keys.
     *
     * @return the keys for additional information about the service.
     */
    public List<String> getPropertyKeys() {
        return Collections.unmodifiableList(thePropertyKeys);

    }

    @Override
    public int hashCode() {
        // The superclass state is left out of the hash. This stays consistent with equals, because
        // equal objects always have equal topic paths and keys.
        return Objects.hash(theTopicPath, thePropertyKeys);
    }

    @Override
    public boolean equals(Object o) {
        // The cast below relies on super.equals having already returned false for null and for
        // objects of any other class.
        if (!super.equals(o)) {
            return false;
        }

        final MessageReceiverControlRegistrationParameters other = (MessageReceiverControlRegistrationParameters) o;
        return theTopicPath.equals(other.theTopicPath)
            && thePropertyKeys.equals(other.thePropertyKeys);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + theTopicPath + ", " + thePropertyKeys;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // This writes into the map returned by the superclass, so that map must be mutable.
        Map<String, Object> context = super.getJournableContext();
        context.put("path", theTopicPath);
        context.put("properties", thePropertyKeys);

        return context;
    }
}
