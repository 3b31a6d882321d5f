/*
 * Encodes a session properties listener request as an option byte, then the conversation id. Byte
 * 0 means registration and is followed by the requested property names; byte 1 means
 * deregistration and carries nothing more. Decoding reads the byte first to choose which factory
 * method rebuilds the request, so a null property set round-trips as a deregistration.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link SessionPropertiesListenerRegistrationRequest}.
 */
@CommandSerialiser(
    spec = "session-properties-listener-registration-request",
    valueType = SessionPropertiesListenerRegistrationRequest.class)
public final class SessionPropertiesListenerRegistrationRequestSerialiser
    extends AbstractSerialiser<SessionPropertiesListenerRegistrationRequest> {
  /** The conversation id serialiser. */
  private final ConversationIdSerialiser theConversationIdSerialiser;

  /**
   * Constructor.
   *
   * @param conversationIdSerialiser {@link ConversationIdSerialiser}
   */
  public SessionPropertiesListenerRegistrationRequestSerialiser(
      ConversationIdSerialiser conversationIdSerialiser) {
    theConversationIdSerialiser = conversationIdSerialiser;
  }

  @Override
  public void write(
      OutputStream outputStream,
      SessionPropertiesListenerRegistrationRequest value) throws IOException {
    // A null set is what marks deregistration, so it is encoded as byte 1 rather than as an empty
    // collection. An empty set still writes 0 and stays a registration.
    Set<String> requestedProperties = value.getRequestedProperties();
    if (requestedProperties == null) {
      EncodedDataCodec.writeByte(outputStream, (byte) 1);
    }
    else {
      EncodedDataCodec.writeByte(outputStream, (byte) 0);
      EncodedDataCodec.writeStrings(
          outputStream,
          requestedProperties);
    }
    theConversationIdSerialiser.write(outputStream, value.getConversationId());
  }

  @Override
  protected SessionPropertiesListenerRegistrationRequest readUnchecked(InputStream inputStream)
      throws IOException {
    // Registration decodes the names into a HashSet, which createRegistrationRequest wraps
    // read-only. The conversation id is read last in both branches, matching write.
    byte option = EncodedDataCodec.readByte(inputStream);
    if (option == 0) {
      return SessionPropertiesListenerRegistrationRequest
          .createRegistrationRequest(
              EncodedDataCodec.readCollection(
                  inputStream,
                  HashSet::new,
                  EncodedDataCodec::readString),
              theConversationIdSerialiser.read(inputStream));
    }
    else if (option == 1) {
      return SessionPropertiesListenerRegistrationRequest
          .createDeregistrationRequest(theConversationIdSerialiser.read(inputStream));
    }
    else {
      // Any byte other than 0 or 1 is rejected before the conversation id is read.
      throw new IOException("Invalid option byte " + option);
    }
  }
}
