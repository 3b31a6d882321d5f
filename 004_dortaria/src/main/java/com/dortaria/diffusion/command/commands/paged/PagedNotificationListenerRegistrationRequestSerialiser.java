/*
 * Encodes and decodes a PagedNotificationListenerRegistrationRequest as its conversation id
 * followed by a single option byte. write puts 0x00 for REGISTER and 0x01 otherwise. readUnchecked
 * reads the same two fields in that order and rebuilds the request through the matching factory
 * method.
 */
package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class to serialise a {@link PagedNotificationListenerRegistrationRequest}
 */
@CommandSerialiser(
    spec = "paged-notification-listener-registration-request",
    valueType = PagedNotificationListenerRegistrationRequest.class
)
public final class PagedNotificationListenerRegistrationRequestSerialiser extends AbstractSerialiser<PagedNotificationListenerRegistrationRequest> {

    /** The conversation ID serialiser */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the conversation id serialiser.
     */
    public PagedNotificationListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {

        super(PagedNotificationListenerRegistrationRequest.class);

        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, PagedNotificationListenerRegistrationRequest request) throws IOException {
        theConversationIdSerialiser.write(out, request.getConversationId());

        // Only REGISTER gets 0x00; DEREGISTER and any other value of the type take the else branch
        // and are sent as 0x01.
        if (request.getType() == PagedNotificationListenerRegistrationRequest.Type.REGISTER) {
            EncodedDataCodec.writeByte(out, (byte) 0x00);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0x01);
        }
    }

    @Override
    protected PagedNotificationListenerRegistrationRequest readUnchecked(InputStream in) throws IOException {
        ConversationId cid = theConversationIdSerialiser.read(in);
        byte option = EncodedDataCodec.readByte(in);
        // Only 0 maps to register; every other byte value, including ones write never produces, is
        // decoded as a deregister request for the same conversation id.
        if (option == 0) {
            return PagedNotificationListenerRegistrationRequest.createRegister(cid);
        } else {
            return PagedNotificationListenerRegistrationRequest.createDeregister(cid);
        }
    }
}
