package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;
import com.dortaria.diffusion.api.APIException;

/**
 * This class defines helper methods related to protocol buffers.
 */
public final class PBProtos {

    /**
     * The implementation.
     */
    private static PBProtosImpl theInstance = new PBProtosImpl();

    /**
     * Private constructor.
     */
    private PBProtos() {
        // Do nothing
    }

    /**
     * Returns the descriptor from the Protocol Buffer proto class.
     * @param protoClassName the full name of the protocol buffer proto class.
     * @param messageName the name of a message contained within the protocol buffer.
     *
     * @return the Descriptor of the protocol buffer message.
     * @throws APIException if the message does not exist or does not represent a protocol buffer class.
     */
    public static Descriptors.Descriptor getMessageDescriptor(String protoClassName, String messageName)
            throws APIException {
        // Get the file descriptor
        Descriptors.FileDescriptor fileDescriptor = theInstance.getFileDescriptor(protoClassName);

        // Now get the message
        Descriptors.Descriptor messageDescriptor = fileDescriptor.findMessageTypeByName(messageName);

        // See that we actually got something back
        if (messageDescriptor == null) {
            // findMessageTypeByName returns null for an unknown name rather than throwing. It
            // looks only at the file's top-level message types, so a nested type is not found by
            // its simple name.
            throw new APIException("Protocol Buffer proto class " + protoClassName + " "
                + "(" + fileDescriptor.getName() + ")" + " does not define a message type "
                + "of '" + messageName + "'");
        }
        return messageDescriptor;
    }
}
