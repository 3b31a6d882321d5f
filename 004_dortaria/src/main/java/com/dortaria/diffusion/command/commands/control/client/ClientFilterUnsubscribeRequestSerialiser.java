/*
 * Converts a ClientFilterUnsubscribeRequest to and from a byte stream: the session filter as an
 * encoded string, then the topic selector written by the injected TopicSelectorSerialiser. The
 * layout matches the subscribe request, and write and readUnchecked walk the two fields in the
 * same order, so a change to one needs the same change to the other.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClientFilterUnsubscribeRequest}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "client-filter-unsubscribe-request",
    valueType = ClientFilterUnsubscribeRequest.class
)
public final class ClientFilterUnsubscribeRequestSerialiser extends
    AbstractSerialiser<ClientFilterUnsubscribeRequest> {

    /**
     * Supplies the selector encoding; the filter string alone does not mark where the request
     * ends.
     */
    private final TopicSelectorSerialiser topicSelectorSerialiser;

    /**
     * Constructor.
     *
     * @param topicSelectorSerialiser
     */
    public ClientFilterUnsubscribeRequestSerialiser(
        final TopicSelectorSerialiser topicSelectorSerialiser) {
        super(ClientFilterUnsubscribeRequest.class);
        this.topicSelectorSerialiser = topicSelectorSerialiser;
    }

    @Override
    protected ClientFilterUnsubscribeRequest readUnchecked(
        final InputStream in) throws IOException {
        // The filter string is first on the wire; reading the selector first would consume the
        // wrong bytes.
        final String sessionFilter = EncodedDataCodec.readString(in);
        final InternalTopicSelector topicSelector = topicSelectorSerialiser
            .read(in);

        return new ClientFilterUnsubscribeRequest(sessionFilter, topicSelector);
    }

    @Override
    public void write(
        final OutputStream out,
        final ClientFilterUnsubscribeRequest request) throws IOException {
        // Writes the filter and then the selector, mirroring readUnchecked.
        EncodedDataCodec.writeString(out, request.getSessionFilter());
        topicSelectorSerialiser.write(out, request.getTopicSelector());
    }
}
