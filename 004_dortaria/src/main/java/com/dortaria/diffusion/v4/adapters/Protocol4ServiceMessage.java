package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

@Immutable
final class Protocol4ServiceMessage extends ServiceMessage {

    static final byte SERVICE_TOPIC_BYTE = (byte) '@';

    private static final byte[] V4_HEADER_BYTES =
        new byte[] {
            SERVICE_TOPIC_BYTE, (byte) '\u0001'
        };

    private final Mode mode;

    /**
     * Constructor
     *
     * @param mode
     * @param commandHeader
     * @param commandSerialiser
     * @param command
     */
    <C> Protocol4ServiceMessage(
        ServiceMessage.Mode mode,
        CommandHeader commandHeader,
        Serialiser<? super C> commandSerialiser,
        C command) {

        super(serialise(mode, commandHeader, commandSerialiser, command));
        this.mode = mode;
    }

    /**
     * Constructor
     *
     * @param mode
     * @param data
     */
    Protocol4ServiceMessage(ServiceMessage.Mode mode, IBytes data) {
        super(data);
        this.mode = mode;
    }

    /**
     * @param mode
     * @param commandHeader
     * @param commandSerialiser
     * @param command
     * @return PDU stream
     */
    private static <C> IBytes serialise(
        ServiceMessage.Mode mode,
        CommandHeader commandHeader,
        Serialiser<? super C> commandSerialiser,
        C command) {

        IBytesOutputStream bytes = new IBytesOutputStreamImpl();
        try {
            EncodedDataCodec.writeInt32(bytes, commandHeader.getServiceID());
            EncodedDataCodec.writeByte(bytes, mode.getValue());
            EncodedDataCodec.writeInt64(bytes, commandHeader.getConversationID().getId());
            commandSerialiser.write(bytes, command);
            return bytes;
        } catch (IOException e) {
            throw new ServiceException("Failed to serialise service message", e);
        }
    }

    @Override
    public CommandHeader parseCommandHeader(InputStream in) throws ParseMessageException {
        try {
            int serviceID = EncodedDataCodec.readInt32(in);
            ServiceMessage.Mode.BYTE_CONVERTER.get(EncodedDataCodec.readByte(in));
            ConversationId cid = new ConversationId(EncodedDataCodec.readInt64(in));
            return new CommandHeader(serviceID, cid);
        } catch (IOException | IllegalArgumentException e) {
            throw new ParseMessageException("Failed to parse command header", e);
        }
    }

    @Override
    public byte getMessageType() {
        return 21;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    protected int size() {
        return V4_HEADER_BYTES.length + super.size();
    }

    @Override
    public void writeDataPrelude(ByteBuffer buffer) {
        buffer.put(V4_HEADER_BYTES);
    }

    @Override
    public void writeDataPrelude(OutputStream out) throws IOException {
        out.write(V4_HEADER_BYTES);
    }
}
