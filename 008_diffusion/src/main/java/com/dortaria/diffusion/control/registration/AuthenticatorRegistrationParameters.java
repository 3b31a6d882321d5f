package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Control registration parameters for an {@link Authenticator}.
 *
 */
@Immutable
public final class AuthenticatorRegistrationParameters extends ControlRegistrationParameters {

    /**
     * Registered name.
     */
    private final String name;

    /**
     * Constructor.
     * 
     * @param definition defines the required service.
     * @param group the {@link ControlGroup} that the branch should belong to.
     * @param name the registered name of the {@link Authenticator}
     */
    public AuthenticatorRegistrationParameters(
        ServiceDefinition<?, ?> definition,
        ControlGroup group,
        String name) {
        // Only the definition's ID is kept, so two definitions with the same ID give equal
        // parameters.
        this(definition.getID(), group, name);
    }

    /* package */ AuthenticatorRegistrationParameters(int serviceId, ControlGroup group, String name) {
        super(serviceId, group);
        this.name = name;
    }

    /**
     * Returns the registered name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Extends the base hash with the name. The name must be non-null, since equals
        // dereferences it too.
        result = prime * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The base equals already required the exact same class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }
        AuthenticatorRegistrationParameters other = (AuthenticatorRegistrationParameters) o;
        return name.equals(other.name);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + name;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        Map<String, Object> context = super.getJournableContext();
        // Appended after the group and service entries that the base class puts first.
        context.put("name", name);
        return context;
    }

}
