/*
 * Encodes and decodes TopicControlRegistrationParameters as the shared registration fields
 * followed by one topic path string. write hands the shared fields to the base serialiser before
 * adding the path. On reading, the base class supplies the decoded service definition and control
 * group to completeRead, which reads the path and builds the parameters.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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
 * Serialiser for the TopicControlRegistrationParameters class.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "topic-control-registration-parameters",
    valueType = TopicControlRegistrationParameters.class
)
public class TopicControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<TopicControlRegistrationParameters> {

    /**
     * Constructor
     *
     * @param registry registry of service definitions that can be resolved during the deserialisation
     * @param controlGroupSerialiser serialiser for the control group
     */
    public TopicControlRegistrationParametersSerialiser(
        ServiceDefinitionRegistry registry,
        ControlGroupSerialiser controlGroupSerialiser) {
        super(TopicControlRegistrationParameters.class, registry, controlGroupSerialiser);
    }

    @Override
    public void write(OutputStream out, TopicControlRegistrationParameters value)
        throws IOException {
        // The shared fields go first and the path last. completeRead relies on this order, because
        // it reads only the path from where the base class stopped.
        super.write(out, value);
        EncodedDataCodec.writeString(out, value.getPath());
    }

    @Override
    protected TopicControlRegistrationParameters completeRead(
        InputStream in,
        ServiceDefinition<?, ?> definition,
        ControlGroup group) throws IOException {
        // The path is the only extra field for this parameter type, so nothing else is consumed
        // after it.
        final String path = EncodedDataCodec.readString(in);
        return new TopicControlRegistrationParameters(
            definition,
            group,
            path);
    }
}
