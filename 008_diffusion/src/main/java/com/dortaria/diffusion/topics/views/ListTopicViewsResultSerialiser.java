/*
 * Encodes a list of topic views by giving writeCollection and readList a per-element writer and
 * reader, writeView and readView. Each view is laid out as name, specification, then roles. The
 * other topic view result serialisers use the same per-view layout, so a change to it must be made
 * in each of them.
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
 * Serialiser for {@link ListTopicViewsResult}.
 *
 */
@CommandSerialiser(
    spec = "list-topic-views-result",
    valueType = ListTopicViewsResult.class)
public final class ListTopicViewsResultSerialiser
    extends AbstractSerialiser<ListTopicViewsResult> {

    @Override
    protected ListTopicViewsResult readUnchecked(InputStream in)
        throws IOException {
        return new ListTopicViewsResult(
            EncodedDataCodec.readList(in, this::readView));
    }

    private TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Roles land in a HashSet, so duplicate role names collapse and their order is not kept.
        final Set<String> roles = new HashSet<>(EncodedDataCodec.readStrings(in));
        return new TopicViewImpl(name, specification, roles);
    }

    @Override
    public void write(
        OutputStream out,
        ListTopicViewsResult value
    ) throws
        IOException {
        EncodedDataCodec.writeCollection(
            out,
            this::writeView,
            value.getViews());
    }

    private void writeView(OutputStream out, TopicView view) throws IOException {
        EncodedDataCodec.writeString(out, view.getName());
        EncodedDataCodec.writeString(out, view.getSpecification());
        EncodedDataCodec.writeStrings(out, view.getRoles());
    }
}
