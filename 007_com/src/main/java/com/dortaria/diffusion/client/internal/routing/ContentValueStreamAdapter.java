/*
 * Lets a stream that expects Content values receive raw byte values. Every callback is forwarded
 * unchanged to the wrapped stream except onValue, which first copies each IBytes value into a new
 * ContentImpl.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Internal adapter class to wrap a user's {@link com.dortaria.diffusion.client.features.Topics.ValueStream
 * ValueStream&lt;Content&gt;} behind a
 * {@link com.dortaria.diffusion.client.features.Topics.ValueStream ValueStream&lt;IBytes&gt;}.
 *
 */
@Immutable
final class ContentValueStreamAdapter implements Topics.ValueStream<IBytes> {

    /**
     * The user's stream that receives every forwarded callback; it is set once in the constructor.
     */
    private final Topics.ValueStream<Content> delegate;

    ContentValueStreamAdapter(Topics.ValueStream<Content> stream) {
        super();
        this.delegate = stream;
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification specification) {

        this.delegate.onSubscription(topicPath, specification);
    }

    @Override
    public void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {

        this.delegate.onUnsubscription(topicPath, specification, reason);
    }

    @Override
    public void onClose() {

        this.delegate.onClose();
    }

    @Override
    public void onError(ErrorReason errorReason) {

        this.delegate.onError(errorReason);
    }

    @Override
    public void onValue(
            String topicPath,
            TopicSpecification specification,
            IBytes oldValue,
            IBytes newValue) {

        // Both values are copied through toByteArray into fresh ContentImpl objects on every call;
        // a null oldValue is passed on as null instead of being wrapped.
        this.delegate.onValue(
                topicPath,
                specification,
                oldValue != null ? new ContentImpl(oldValue.toByteArray()) : null,
                new ContentImpl(newValue.toByteArray()));
    }

    /**
     * Compares the given stream with the delegate using the given stream's equals, so a caller
     * holding only the user's stream can find the adapter that stands in for it.
     */
    boolean isProxyFor(Stream stream) {

        return stream.equals(this.delegate);
    }
}
