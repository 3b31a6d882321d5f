/*
 * Serialises plain control registration parameters, which consist only of the service id and
 * control group handled by the base class; the inherited write is used unchanged and completeRead
 * adds nothing to the stream.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ControlRegistrationParameters}.
 */
@Immutable
@CommandSerialiser(
    spec = "control-registration-parameters",
    valueType = ControlRegistrationParameters.class)
public class ControlRegistrationParametersSerialiser
        extends AbstractControlRegistrationParametersSerialiser<ControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param registry {@link ServiceDefinitionRegistry}
     * @param controlGroupSerialiser {@link ControlGroupSerialiser}
     */
    public ControlRegistrationParametersSerialiser(
            ServiceDefinitionRegistry registry,
            ControlGroupSerialiser controlGroupSerialiser) {

        super(ControlRegistrationParameters.class, registry, controlGroupSerialiser);
    }

    @Override
    protected ControlRegistrationParameters completeRead(
            final InputStream in,
            final ServiceDefinition<?, ?> definition,
            final ControlGroup group) throws IOException {

        // No bytes are read here: the definition and group already decoded by the base
        // readUnchecked are all this type holds, so the stream is left positioned right after the
        // group.
        return new ControlRegistrationParameters(definition, group);
    }
}
