package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Control registration parameters for a {@link MessageReceiver}.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationParameters extends ControlRegistrationParameters {

    /**
     * The topic path registered for incoming messages.
     */
    private final String theTopicPath;

    /**
     * The property keys whose values are extracted from incoming messages.
     */
    private final List<String> thePropertyKeys;

    /**
     * Constructor.
     * 
     * @param definition defines the required service.
     * @param group the {@link ControlGroup} that the branch should belong to.
     * @param topicPath the topic path to register for.
     * @param propertyKeys a list containing the names of properties that should be extracted from the message and
     *        passed to the {@link MessageReceiver} as part of a {@link ServiceMessage}
     */
    public MessageReceiverControlRegistrationParameters(
        ServiceDefinition<?, ?> definition,
        ControlGroup group,
        String topicPath,
        List<String> propertyKeys) {
        this(definition.getID(), group, topicPath, propertyKeys);
    }

    /* package */ MessageReceiverControlRegistrationParameters(
        int serviceId,
        ControlGroup group,
        String topicPath,
        List<String> propertyKeys) {
        super(serviceId, group);
        this.theTopicPath = topicPath;
        // The list is stored as given. Later changes made through the caller's reference show up
        // in the getter, equals and hashCode.
        this.thePropertyKeys = propertyKeys;
    }

    /**
     * Returns the topic path.
     *
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Returns the names of the property keys whose values are to be extracted from incoming messages.
     *
     * @return the property keys
     */
    public List<String> getPropertyKeys() {
        // A read-only view over the stored list, not a copy.
        return Collections.unmodifiableList(thePropertyKeys);
    }

    @Override
    public int hashCode() {
        // Uses only the path and the keys, not the service ID or the group. This still agrees with
        // equals, because equal objects always have equal paths and keys.
        return Objects.hash(theTopicPath, thePropertyKeys);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        MessageReceiverControlRegistrationParameters other = (MessageReceiverControlRegistrationParameters) o;
        // Key order matters: List.equals compares element by element, so the same keys in another
        // order are not equal.
        return theTopicPath.equals(other.theTopicPath)
            && thePropertyKeys.equals(other.thePropertyKeys);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + theTopicPath + ", " + thePropertyKeys;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> context = super.getJournableContext();
        context.put("path", theTopicPath);
        // The stored list itself goes into the context, under the same "path" key naming that
        // topic parameters use.
        context.put("properties", thePropertyKeys);
        return context;
    }

}
