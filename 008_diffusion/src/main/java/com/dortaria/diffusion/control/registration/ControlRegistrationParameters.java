package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base implementation of {@link ControlRegistrationParameters}.
 *
 */
@Immutable
public class ControlRegistrationParameters implements Journable {

    /**
     * The service ID.
     */
    private final int serviceId;

    /**
     * The {@link ControlGroup} that the branch belongs to.
     */
    private final ControlGroup group;

    /**
     * Constructor.
     *
     * @param definition the service definition.
     * @param group the {@link ControlGroup}.
     */
    public ControlRegistrationParameters(ServiceDefinition<?, ?> definition, ControlGroup group) {
        this(definition.getID(), group);
    }

    /**
     * Constructor.
     *
     * @param serviceId the service ID.
     * @param group the {@link ControlGroup}.
     */
    /* package */ ControlRegistrationParameters(int serviceId, ControlGroup group) {
        this.serviceId = serviceId;
        this.group = group;
    }

    /**
     * Get the service ID.
     *
     * @return the service ID.
     */
    public final int getServiceId() {
        return serviceId;
    }

    /**
     * Get the {@link ControlGroup} that the branch belongs to.
     *
     * @return the {@link ControlGroup} that the branch belongs to.
     */
    public final ControlGroup getControlGroup() {
        return group;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeds with the service ID and folds in the group. For example, serviceId 5 gives 5 * 31
        // + group hash, which is 155 + group hash.
        int result = serviceId;
        result = prime * result + group.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a base
        // instance or another subclass. Subclasses rely on this check before they cast.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ControlRegistrationParameters other = (ControlRegistrationParameters) o;
        return serviceId == other.serviceId
            && group.equals(other.group);
    }

    @Override
    public final String toString() {
        // Final so that every subclass shows its simple class name; subclasses add their fields
        // through toStringDetails.
        return getClass().getSimpleName() + "(" + toStringDetails() + ")";
    }

    /**
     * Return string details for toString().
     * 
     * @return string details.
     */
    protected String toStringDetails() {
        return serviceId + ", " + group;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A new map on each call, because subclasses and requests add entries to it. The insertion
        // order puts group before service.
        Map<String, Object> context = new LinkedHashMap<>(3);
        // Records the group's name, not the group itself.
        context.put("group", group.getName());
        context.put("service", serviceId);
        return context;
    }

}
