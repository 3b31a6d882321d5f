/*
 * Encodes and decodes registration parameters for a message receiver control as the shared
 * registration fields, then a topic path string, then a list of property key strings. write hands
 * the shared fields to the base serialiser and then appends the two extra fields. On reading, the
 * base class decodes its part and passes the service definition and control group to completeRead,
 * which reads the rest and builds the parameters object.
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
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the MessageReceiverControlRegistrationParameters class.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-receiver-control-registration-parameters",
    valueType = MessageReceiverControlRegistrationParameters.class
)
public class MessageReceiverControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor
     *
     * @param registry registry of service definitions that can be resolved during the deserialisation
     * @param controlGroupSerialiser serialiser for the control group
     */
    public MessageReceiverControlRegistrationParametersSerialiser(
        ServiceDefinitionRegistry registry,
        ControlGroupSerialiser controlGroupSerialiser) {
        // The registry and control group serialiser go to the base class, which decodes the
        // definition and group before completeRead runs.
        super(MessageReceiverControlRegistrationParameters.class, registry, controlGroupSerialiser);
    }

    @Override
    public void write(OutputStream out, MessageReceiverControlRegistrationParameters parameters)
        throws IOException {
        // The shared fields must come first, because completeRead expects the stream to sit just
        // after them.
        super.write(out, parameters);
        EncodedDataCodec.writeString(out, parameters.getTopicPath());
        writeStrings(out, parameters.getPropertyKeys());
    }

    @Override
    protected MessageReceiverControlRegistrationParameters completeRead(
        InputStream in,
        ServiceDefinition<?, ?> definition,
        ControlGroup group) throws IOException {
        // The read order mirrors write: the topic path comes before the property keys, or the key
        // list would be parsed from the path bytes.
        final String topicPath = EncodedDataCodec.readString(in);
        final List<String> propertyKeys = readStrings(in);
        return new MessageReceiverControlRegistrationParameters(
            definition,
            group,
            topicPath,
            propertyKeys);
    }
}
