/*
 * Encodes the result of looking up one topic view as an option byte: 0 for no such view, or 1
 * followed by the view's name, specification and roles in that order. write emits the byte and
 * readUnchecked branches on it, so both must keep the same byte values and field order.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link GetTopicViewResult}.
 *
 */
@CommandSerialiser(
    spec = "get-topic-view-result",
    valueType = GetTopicViewResult.class)
public final class GetTopicViewResultSerialiser
    extends AbstractSerialiser<GetTopicViewResult> {

    @Override
    protected GetTopicViewResult readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        // Any byte other than 0 or 1 is rejected. A Java byte is signed, so 0xFF is reported as
        // "Invalid option byte -1".
        if (option == 1) {
            return new GetTopicViewResult(readView(in));
        }
        else if (option == 0) {
            return GetTopicViewResult.NO_SUCH_VIEW;
        }

        throw new IOException("Invalid option byte " + option);
    }

    private TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Roles go into a HashSet, so duplicates collapse and order is lost.
        final Set<String> roles = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new TopicViewImpl(name, specification, roles);
    }

    @Override
    public void write(OutputStream out, GetTopicViewResult result) throws IOException {
        // The test is by identity, so only the NO_SUCH_VIEW constant writes 0. Any other instance
        // is written with 1 and must hold a view, because its fields are dereferenced.
        if (result == GetTopicViewResult.NO_SUCH_VIEW) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            final TopicView view = result.getView();
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, view.getName());
            EncodedDataCodec.writeString(out, view.getSpecification());
            EncodedDataCodec.writeStrings(out, view.getRoles());
        }
    }
}
