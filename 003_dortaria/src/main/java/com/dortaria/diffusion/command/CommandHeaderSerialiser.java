/*
 * Converts a CommandHeader to and from a byte stream as a 32-bit service ID, then one byte holding
 * the mode's enum ordinal, then the conversation ID written by the supplied
 * ConversationIdSerialiser. readUnchecked must consume the fields in exactly the order that write
 * emits them, or every later field is misread.
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialise {@link CommandHeader}.
 */
@Immutable
public final class CommandHeaderSerialiser extends AbstractSerialiser<CommandHeader> {

    /**
     * Serialiser for {@link ConversationId}.
     */
    private final ConversationIdSerialiser cidSerialiser;

    /**
     * Constructor.
     *
     * @param cidSerialiser Conversation ID serialiser.
     */
    public CommandHeaderSerialiser(ConversationIdSerialiser cidSerialiser) {
        super(CommandHeader.class);
        this.cidSerialiser = cidSerialiser;
    }

    @Override
    public CommandHeader readUnchecked(InputStream in) throws IOException {
        int serviceID = EncodedDataCodec.readInt32(in);
        byte modeIndex = EncodedDataCodec.readByte(in);
        ConversationId cid = cidSerialiser.read(in);
        // The byte indexes Mode.values(), so a header written as RESPONSE (ordinal 2) reads back
        // as RESPONSE. An index outside 0 to 2 throws ArrayIndexOutOfBoundsException, and
        // reordering the enum constants changes what bytes already written mean.
        CommandHeader.Mode mode = CommandHeader.Mode.values()[modeIndex];
        return new CommandHeader(mode, serviceID, cid);
    }

    @Override
    public void write(OutputStream out, CommandHeader command) throws IOException {
        EncodedDataCodec.writeInt32(out, command.getServiceID());
        EncodedDataCodec.writeByte(out, (byte) command.getMode().ordinal());
        cidSerialiser.write(out, command.getConversationID());
    }
}
