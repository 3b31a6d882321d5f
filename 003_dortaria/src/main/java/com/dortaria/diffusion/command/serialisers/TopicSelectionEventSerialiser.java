/*
 * Encodes a topic selection event as its selector string followed by a one-byte flag: 1 when
 * subscribe() is true and 0 otherwise. Reading takes the same two fields and builds a
 * TopicSelectionEventImpl from the selector and the code "S" or "U", chosen by the flag.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.TopicSelectionEvent;
import com.dortaria.diffusion.replication.TopicSelectionEventImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicSelectionEvent}.
 *
 */
public final class TopicSelectionEventSerialiser extends AbstractSerialiser<TopicSelectionEvent> {

    /**
     * Constructor.
     */
    public TopicSelectionEventSerialiser() {
        super(TopicSelectionEvent.class);
    }

    @Override
    public void write(OutputStream out, TopicSelectionEvent event) throws IOException {
        EncodedDataCodec.writeString(out, event.selector());
        // The flag comes after the selector, so the reader must read the string first.
        EncodedDataCodec.writeByte(out, event.subscribe() ? (byte) 1 : (byte) 0);
    }

    @Override
    protected TopicSelectionEvent readUnchecked(InputStream in) throws IOException {
        String selector = EncodedDataCodec.readString(in);
        byte subscription = EncodedDataCodec.readByte(in);

        // A byte of 1 marks a subscription, anything else an unsubscription
        if (subscription == (byte) 1) {
            // A written true arrives as byte 1 and becomes the code "S" passed to the
            // implementation's constructor.
            return new TopicSelectionEventImpl(selector, "S");
        }
        else {
            return new TopicSelectionEventImpl(selector, "U");
        }
    }
}
