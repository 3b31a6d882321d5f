/*
 * A single value message, with type byte 4 as in the value factory, that serves as its own set of
 * load messages: forEach passes itself for every scope and latestValue returns itself.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;

import java.util.function.Consumer;

public final class TopicLoadMessage extends TopicMessageSourceImpl implements TopicLoadMessages {
    public TopicLoadMessage(MessageMultiplexerTopic mt, IBytes value) {
        super((byte) 4, mt, value.toByteArrayInternal());
    }

    @Override
    public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
        consumer.accept(this);
    }

    @Override
    public TopicMessageSource latestValue() {
        return this;
    }
}
