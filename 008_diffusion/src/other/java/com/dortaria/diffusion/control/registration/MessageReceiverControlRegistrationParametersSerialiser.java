/*
 * Encodes message receiver registration parameters by letting the inherited write emit its part
 * first, then appending the topic path and the property key list. Decoding mirrors this:
 * completeRead gets the service ID and group already decoded and reads the two remaining fields.
 * The write and read orders must stay in step.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link MessageReceiverControlRegistrationParameters}.
 *
 */
@Immutable
@CommandSerialiser(spec = "message-receiver-control-registration-parameters",
    valueType = MessageReceiverControlRegistrationParameters.class)
public class MessageReceiverControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor.
     * 
     * @param controlGroupSerialiser - the child serialiser for the {@link ControlGroup}.
     */
    public MessageReceiverControlRegistrationParametersSerialiser(ControlGroupSerialiser controlGroupSerialiser) {
        super(controlGroupSerialiser);
    }

    @Override
    public void write(OutputStream out, MessageReceiverControlRegistrationParameters parameters) throws IOException {
        // The inherited part goes first so that the stream begins with what the base decoder reads
        // before it calls completeRead.
        super.write(out, parameters);
        // Topic path is written before the property keys, matching the read order in completeRead.
        EncodedDataCodec.writeString(out, parameters.getTopicPath());
        EncodedDataCodec.writeStrings(out, parameters.getPropertyKeys());
    }

    @Override
    protected MessageReceiverControlRegistrationParameters completeRead(
        InputStream in,
        int serviceId,
        ControlGroup group)
        throws IOException {

        String topicPath = EncodedDataCodec.readString(in);
        List<String> propertyKeys = EncodedDataCodec.readStrings(in);

        // The package constructor takes the decoded service ID directly, because no service
        // definition is available while decoding.
        return new MessageReceiverControlRegistrationParameters(serviceId, group, topicPath, propertyKeys);
    }

}
