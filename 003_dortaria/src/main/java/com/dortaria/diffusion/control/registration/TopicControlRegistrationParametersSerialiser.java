package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for instances of
 * {@link TopicControlRegistrationParameters}.
 *
 * <p>Serialised according to the following format:
 *
 * <pre>
 * TopicControlRegistrationParameters ::=
 *     SERVICE-ID
 *     CONTROL-GROUP-NAME
 *     NODE-PATH
 *
 * CONTROL-GROUP-NAME ::=
 *     (string)
 * NODE-PATH ::=
 *     (string)
 * </pre>
 */
@Immutable
public class TopicControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<TopicControlRegistrationParameters>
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
    public TopicControlRegistrationParametersSerialiser(
        final ServiceDefinitionRegistry definitionRegistry,
        final ControlGroupSerialiser controlGroupSerialiser)
    {
        super(TopicControlRegistrationParameters.class, definitionRegistry, controlGroupSerialiser);
    }


    @Override
    public void write(
        OutputStream output, TopicControlRegistrationParameters value)
        throws IOException
    {
        // The path is appended after the service id and group name, matching the NODE-PATH
        // position in the documented format.
        super.write(output, value);
        EncodedDataCodec.writeString(output, value.getPath());
    }


    @Override
    protected TopicControlRegistrationParameters completeRead(InputStream input,
        ServiceDefinition<?, ?> typeDefinition, ControlGroup group)
        throws IOException
    {
        // This must read the path immediately after the base fields, in the same string encoding
        // that write uses.
        final String path = EncodedDataCodec.readString(input);
        return new TopicControlRegistrationParameters(typeDefinition, group, path);
    }
}
