package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Control registration parameters for a {@link Topic}.
 *
 */
@Immutable
public final class TopicControlRegistrationParameters extends ControlRegistrationParameters {

    /**
     * Topic path.
     */
    private final String path;

    /**
     * Constructor.
     * 
     * @param definition defines the required service.
     * @param group the {@link ControlGroup} that the branch should belong to.
     * @param path the full path of the {@link Topic}
     */
    public TopicControlRegistrationParameters(ServiceDefinition<?, ?> definition, ControlGroup group, String path) {
        // As with the other parameter types, only the definition's ID is kept.
        this(definition.getID(), group, path);
    }

    /* package */ TopicControlRegistrationParameters(int serviceId, ControlGroup group, String path) {
        super(serviceId, group);
        this.path = path;
    }

    /**
     * Returns the path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // For a base hash h and a path hash p, the result is 31 * h + p.
        result = prime * result + path.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The base equals rejects any other class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }
        TopicControlRegistrationParameters other = (TopicControlRegistrationParameters) o;
        return path.equals(other.path);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + path;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> context = super.getJournableContext();
        // Same key as the message receiver's topic path, so journal entries share the name.
        context.put("path", path);
        return context;
    }

}
