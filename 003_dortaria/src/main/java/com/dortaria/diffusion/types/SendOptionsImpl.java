package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.content.HeadersImpl;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SendOptions}.
 *
 */
@Immutable
public final class SendOptionsImpl
    extends DeliveryOptionsImpl
    implements SendOptions {

    /**
     * Immutable structure that is the result of the {@link Builder}.
     */
    private final SendOptions.Priority thePriority;
    private final Headers theHeaders;

    /**
     * Constructor for builders.
     *
     * @param builder from which the classes fields will be taken.
     */
    public SendOptionsImpl(Builder builder) {
        // Must run first; the ack timeout is taken from the same builder.
        super(builder);

        thePriority = builder.getPriority();
        // The builder's setters reject null and its defaults are non-null, so instances built this
        // way never hold null headers or priority.
        theHeaders = builder.getHeaders();
    }

    /**
     * Constructor for deserialisers.
     *
     * @param ackTimeout of the acknowledgement expected for the message.
     * @param priority for the message.
     * @param headers for the message.
     */
    public SendOptionsImpl(
        long ackTimeout,
        Priority priority,
        Headers headers) {

        // This constructor does no null checks. equals and hashCode call methods on theHeaders and
        // would throw NullPointerException if it is null.
        super(ackTimeout);

        thePriority = priority;
        theHeaders = headers;
    }

    @Override
    public Priority getPriority() {
        return thePriority;
    }

    @Override
    public Headers getHeaders() {
        return theHeaders;
    }

    @Override
    public boolean equals(Object obj) {

        // super.equals has already handled null, the same instance and an exact class match, so
        // the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        } else {
            final SendOptionsImpl other = (SendOptionsImpl) obj;
            // Priority is compared by reference.
            return
                theHeaders.equals(other.theHeaders) &&
                thePriority == other.thePriority;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the same fields as equals, on top of the ack timeout hash, so that equal values
        // hash alike.
        result = prime * result + theHeaders.hashCode();
        result = prime * result + thePriority.hashCode();

        return result;
    }

    @Override
    protected void appendToString(StringBuilder sb) {

        sb
            .append(", Headers=").append(theHeaders)
            .append(", Priority=").append(thePriority);
    }

    /**
     * Builder for {@link SendOptionsImpl}.
     *
     */
    public static final class Builder
        extends DeliveryOptionsImpl.Builder<
            SendOptions,
            SendOptions.Builder>
        implements SendOptions.Builder {

        /**
         * Fields that will be updated by this builder.
         */
        private Headers theHeaders = new HeadersImpl.Builder().build();
        /**
         * If priority() is never called, NORMAL is sent.
         */
        private Priority thePriority = Priority.NORMAL;

        @Override
        public SendOptions.Builder priority(Priority priority)
            throws IllegalArgumentException {
            // Rejecting null keeps the priority non-null for build, equals and hashCode.
            if (priority == null) {
                throw new IllegalArgumentException("Null priority");
            }

            thePriority = priority;

            return this;
        }

        /**
         * @return the priority that will be sent with this message.
         */
        Priority getPriority() {
            return thePriority;
        }
        @Override
        public SendOptions.Builder headers(Headers headers)
            throws IllegalArgumentException {

            // Rejecting null keeps the headers non-null, since equals and hashCode dereference
            // them.
            if (headers == null) {
                throw new IllegalArgumentException("Null headers");
            }

            theHeaders = headers;

            return this;
        }
        /**
         * @return the headers that will be sent with this message.
         */
        Headers getHeaders() {
            return theHeaders;
        }

        @Override
        SendOptions.Builder thisBuilder() {
            return this;
        }

        @Override
        public SendOptions build() {
            return new SendOptionsImpl(this);
        }
    }
}
