/*
 * Adds the requested detail types to the session-ID request format. write emits a count byte
 * followed by one code byte per type. read rebuilds an EnumSet from those codes and wraps it, with
 * the session ID supplied by the base class, in a new request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

/**
 * Serialiser for {@link GetSessionDetailsRequest}
 */
public class GetSessionDetailsRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<GetSessionDetailsRequest> {
    private final ByteEnumConverter<SessionDetails.DetailType> detailTypeConverter =
        ByteEnumConverter.forClass(SessionDetails.DetailType.class);

    /**
     * Constructor.
     *
     * @param sessionSerialiser
     *            the session serialiser
     */
    public GetSessionDetailsRequestSerialiser(SessionIdSerialiser sessionSerialiser) {
        super(GetSessionDetailsRequest.class, sessionSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, GetSessionDetailsRequest value) throws IOException {
        final Set<SessionDetails.DetailType> types = value.getTypes();
        final int numberOfTypes = types.size();
        // The count is narrowed to a single byte. For example, a set of two types writes 2 and
        // then two codes, and an empty set writes 0 and no codes.
        EncodedDataCodec.writeByte(out, (byte)numberOfTypes);
        // The set's iteration order decides the order of the codes, which the reader ignores
        // because it rebuilds a set.
        for (final SessionDetails.DetailType type : types) {
            EncodedDataCodec.writeByte(out, type.getCode());
        }
    }

    @Override
    protected GetSessionDetailsRequest completeRead(InputStream in, InternalSessionId sessionId) throws IOException {
        // The loop reads exactly this many codes, which keeps the stream aligned for whatever
        // follows. A count of 0 produces an empty set.
        final int numberOfTypes = EncodedDataCodec.readByte(in);
        // EnumSet.noneOf starts empty and keeps the types in declaration order.
        final EnumSet<SessionDetails.DetailType> types = EnumSet.noneOf(SessionDetails.DetailType.class);
        for (int i = 0; i < numberOfTypes; i++) {
            final byte typeByte = EncodedDataCodec.readByte(in);
            final SessionDetails.DetailType type = this.detailTypeConverter.fromCode(typeByte);
            // If the same code appears twice, the repeat adds nothing, so the set can end up
            // smaller than the count.
            types.add(type);
        }
        return new GetSessionDetailsRequest(sessionId, types);
    }
}
