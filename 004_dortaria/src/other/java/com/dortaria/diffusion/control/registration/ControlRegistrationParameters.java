package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import net.jcip.annotations.Immutable;

/**
 * Parameters to identify the control being registered and any other information necessary
 * to register it. Not called ControlRegistrationKey as it's used directly with commands.
 */
@Immutable
public class ControlRegistrationParameters {

    /**
     * Both fields are assumed non-null. hashCode, equals and toStringDetails use them without
     * checks.
     */
    private final ServiceDefinition<?, ?> definition;
    private final ControlGroup group;

    /**
     * Constructor.
     *
     * @param definition of the service being controlled (registered).
     *                   {@link ServiceDefinition}
     * @param group      the control group in which the control is a member.
     *                   Mutliple controls can be a member of the same group
     *                   (e.g. REQUIRED and OPTIONAL)
     *                   {@link ControlGroup}
     */
    public ControlRegistrationParameters(
            final ServiceDefinition<?, ?> definition,
            final ControlGroup group) {

        this.definition = definition;
        this.group = group;
    }

    /**
     * @return definition of the control registration servce.
     */
    public final ServiceDefinition<?, ?> getServiceDefinition() {
        return definition;
    }

    /**
     * @return the control group in which the control is a member.
     */
    public final ControlGroup getControlGroup() {
        return group;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = definition.hashCode();
        result = prime * result + group.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison: a subclass instance never equals a base instance, even with the
        // same definition and group. Subclass equals relies on this before casting.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ControlRegistrationParameters other = (ControlRegistrationParameters) o;
        return group.equals(other.group)
            && definition.equals(other.definition);
    }

    @Override
    public final String toString() {
        // Final, so subclasses add text only through toStringDetails. The output looks like
        // "ControlRegistrationParameters(definition, group)".
        return getClass().getSimpleName() + "(" + toStringDetails() + ")";
    }

    /**
     * @return returns details to display in toString.  Allows subclasses to
     * override to add extra information.
     */
    protected String toStringDetails() {
        return definition + ", " + group;
    }
}
