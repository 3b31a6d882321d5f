/*
 * Maps topic registration parameters to a control point chosen by topic path, from the set the
 * registry holds for the service definition, with no attachment. describeType gives the label used
 * in service descriptions.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link TopicControlRegistrationParameters} content into a control handler for topic hierarchies.
 * 
 */
@Immutable
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class TopicParametersToControlPoint
    implements ParametersToControlPoint<TopicControlRegistrationParameters> {

    @Override
    public ControlRegistry.ControlPoint
        toControlPoint(
            ControlRegistry controlRegistry,
            TopicControlRegistrationParameters registrationKey)
                throws UnknownControlPointException {
        // Looks up in two steps: first the points for the service definition, then the entry for
        // the requested path. Only the registry call is declared to throw
        // UnknownControlPointException.
        return
            controlRegistry.
                getTopicControlPoints(registrationKey.getServiceDefinition()).
                get(registrationKey.getPath());
    }

    @Override
    public Object toAttachment(
        TopicControlRegistrationParameters registrationKey) {
        return null;
    }

    @Override
    public String describeType() {
        return "topic hierachy-scoped control registration";
    }
}
