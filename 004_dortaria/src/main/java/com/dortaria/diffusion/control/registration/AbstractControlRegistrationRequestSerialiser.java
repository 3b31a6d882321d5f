package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for {@link ControlRegistrationRequest} sub-classes.
 */
@Immutable
abstract class AbstractControlRegistrationRequestSerialiser<T extends ControlRegistrationRequest<K>,
        K extends ControlRegistrationParameters> extends AbstractSerialiser<T> {

    /**
     * Layout: the parameters, then the conversation ID, then whatever a subclass appends and reads
     * in completeRead.
     */
    private final Serialiser<K> keySerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;

    AbstractControlRegistrationRequestSerialiser(
            Class<T> valueType,
            Serialiser<K> keySerialiser,
            ConversationIdSerialiser conversationIDSerialiser) {

        super(valueType);
        this.keySerialiser = keySerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public void write(OutputStream out, T value) throws IOException {
        // The order must match readUnchecked: parameters before conversation ID.
        keySerialiser.write(out, value.getParameters());
        conversationIDSerialiser.write(out, value.getConversationID());
    }

    /**
     * Final, so subclasses cannot reorder the shared fields. They extend the format only through
     * completeRead.
     */
    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        K key = keySerialiser.read(in);
        ConversationId cid = conversationIDSerialiser.read(in);
        return completeRead(in, key, cid);
    }

    /**
     * Complete reading the implementation, partially read with #read.
     *
     * @param in {@link InputStream}
     * @param parameters {@link ControlRegistrationParameters} instance already read
     * @param cid {@link ConversationId} already read
     * @return specific implementation
     * @throws IOException if can not complete
     */
    protected abstract T completeRead(InputStream in, K parameters, ConversationId cid)
        throws IOException;
}
