/*
 * Reads and writes a session filter and a topic selector expression as two encoded strings, filter
 * first. It needs no other serialisers.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionFilterAndTopicSelector}: the session filter,
 * then the topic selector expression.
 */
@Immutable
@CommandSerialiser(
    spec = "session-filter-and-topic-selector",
    valueType = SessionFilterAndTopicSelector.class)
public final class SessionFilterAndTopicSelectorSerialiser
    extends AbstractSerialiser<SessionFilterAndTopicSelector> {

    @Override
    protected SessionFilterAndTopicSelector readUnchecked(InputStream in) throws IOException {
        // The filter is read into a local first so that it is taken from the stream before the
        // selector, matching the order in write.
        final String sessionFilter = EncodedDataCodec.readString(in);
        return new SessionFilterAndTopicSelector(sessionFilter, EncodedDataCodec.readString(in));
    }

    @Override
    public void write(OutputStream out, SessionFilterAndTopicSelector value) throws IOException {
        // The order is fixed: readUnchecked expects the filter string before the selector string.
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
    }
}
