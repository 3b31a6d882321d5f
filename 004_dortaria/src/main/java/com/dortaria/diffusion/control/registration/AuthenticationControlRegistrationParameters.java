package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Control registration parameters for an authentication handler.
 *
 * @see AuthenticationHandler
 * @see AuthenticationHandler.Control
 */
@Immutable
public final class AuthenticationControlRegistrationParameters extends ControlRegistrationParameters {

    /**
     * Neither field is checked for null. hashCode and equals dereference both, so null values make
     * them throw NullPointerException.
     */
    private final String handlerName;
    private final Set<SessionDetails.DetailType> requestedDetails;

    /**
     * Constructor.
     *
     * @param definition {@link ServiceDefinition} of the service
     * @param group {@link ControlGroup}
     * @param handler name of the handler
     * @param requestedDetails {@link DetailType}s to be included in the
     * {@link SessionDetails} when present in the context
     * of the client session
     */
    public AuthenticationControlRegistrationParameters(
            ServiceDefinition<?, ?> definition,
            ControlGroup group,
            final String handler,
            final Set<SessionDetails.DetailType> requestedDetails) {

        super(definition, group);
        this.handlerName = handler;
        // The set is stored as passed. Later changes by the caller show through and alter
        // hashCode.
        this.requestedDetails = requestedDetails;
    }

    /**
     * @return name of the control handler.
     */
    public String getHandlerName() {
        return handlerName;
    }

    /**
     * @return {@link DetailType}s to be included in the
     * {@link SessionDetails} when present in the context
     * of the client session.
     */
    public Set<SessionDetails.DetailType> getRequestedDetails() {
        return requestedDetails;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Extends the superclass hash, built from definition and group, with handler name and
        // details, using multiplier 31.
        int result = super.hashCode();
        result = prime * result + handlerName.hashCode();
        result = prime * result + requestedDetails.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // super.equals already rejects null and any other runtime class, so the cast below cannot
        // fail.
        if (!super.equals(o)) {
            return false;
        }
        AuthenticationControlRegistrationParameters other = (AuthenticationControlRegistrationParameters) o;
        return handlerName.equals(other.handlerName)
            && requestedDetails.equals(other.requestedDetails);
    }

    @Override
    public String toStringDetails() {
        // For example, appends ", handlerName, [details]" to the base "definition, group" text.
        return super.toStringDetails() + ", " + handlerName + ", " + requestedDetails;
    }
}
