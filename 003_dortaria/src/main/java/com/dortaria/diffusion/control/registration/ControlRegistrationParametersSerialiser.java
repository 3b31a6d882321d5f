package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for instances of
 * {@link ControlRegistrationParameters}.
 *
 * <p>Serialised according to the following format:
 *
 * <pre>
 * ControlRegistrationParameters ::=
 *     SERVICE-ID
 *     CONTROL-GROUP-NAME
 *
 * CONTROL-GROUP-NAME ::=
 *     (string)
 * </pre>
 */
@Immutable
public class ControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<ControlRegistrationParameters>
{
    /**
     * Constructor.
     *
     * @param definitionRegistry a
     *     {@link ServiceDefinitionRegistry}
     *     providing id-to-internal-service-definition resolution services.
     * @param controlGroupSerialiser a
     *     {@link ControlGroupSerialiser}
     *     used to serialise control-group-names.
     */
    public ControlRegistrationParametersSerialiser(
        final ServiceDefinitionRegistry definitionRegistry,
        final ControlGroupSerialiser controlGroupSerialiser)
    {
        // There is no write override, so the encoding is only the base format: service id followed
        // by control group name.
        super(ControlRegistrationParameters.class, definitionRegistry, controlGroupSerialiser);
    }


    @Override
    protected ControlRegistrationParameters completeRead(InputStream input,
        ServiceDefinition<?, ?> typeDefinition, ControlGroup group)
        throws IOException
    {
        // Nothing follows the base fields, so the input is not read any further.
        return new ControlRegistrationParameters(typeDefinition, group);
    }
}
