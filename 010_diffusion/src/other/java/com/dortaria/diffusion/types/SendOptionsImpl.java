package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.SendOptions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Encapsulate send options.
 */
@Immutable
public final class SendOptionsImpl implements SendOptions {

    private final Priority thePriority;
    private final List<String> theHeaders;

    /**
     * Constructor used by builder.
     *
     * @param builder the builder supplying priority and headers
     */
    public SendOptionsImpl(
            Builder builder) {
        super();
        thePriority = builder.getPriority();
        // The builder's list is already either the empty list or an unmodifiable view, so it is
        // not wrapped again.
        theHeaders = builder.getHeaderList();
    }

    /**
     * General constructor.
     *
     * @param priority the send priority
     * @param headers list of additional headers that will be sent
     */
    public SendOptionsImpl(
            Priority priority,
            List<String> headers) {
        super();
        thePriority = priority;
        // Wraps rather than copies, so later changes the caller makes to the list still show
        // through; null headers throw NullPointerException.
        theHeaders = Collections.unmodifiableList(headers);
    }

    @Override
    public Priority getPriority() {
        return thePriority;
    }

    @Override
    public List<String> getHeaderList() {
        return theHeaders;
    }

    /**
     * Equality based on class, headers and priority.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (null == o || !getClass().equals(o.getClass())) {
            return false;
        } else {
            SendOptionsImpl other = (SendOptionsImpl) o;
            // Priorities are compared by reference and headers by list equality, so header order
            // matters.
            return theHeaders.equals(other.theHeaders) && //
                thePriority == other.thePriority;
        }
    }

    @Override
    public int hashCode() {
        // With no headers the list hash is 1, so the result is 31 * 31 + priority hash, that is
        // 961 plus the priority's hash.
        int result = 31 * theHeaders.hashCode();
        return 31 * result + thePriority.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("Headers=") //
            .append(theHeaders) //
            .append(", ") //
            .append("Priority=") //
            .append(thePriority);

        return sb.toString();
    }

    /**
     * Builder.
     */
    public static final class Builder
            implements
            SendOptions.Builder {
        /**
         * Defaults when a setter is never called: no headers and NORMAL priority.
         */
        private List<String> theHeaders = Collections.emptyList();
        private Priority thePriority = Priority.NORMAL;


        @Override
        public SendOptions.Builder priority(
                Priority priority) {
            this.thePriority = Objects.requireNonNull(priority, "priority is null");
            return this;
        }

        Priority getPriority() {
            return thePriority;
        }

        List<String> getHeaderList() {
            return theHeaders;
        }

        /**
         * Set the ordered list of headers that will be sent with a topic message.
         *
         * @param headers the ordered list of headers to attach to the message.
         *        This parameter must not be null.
         * @return builder object
         * @throws NullPointerException if headers is null
         */
        @Override
        public Builder headers(
                List<String> headers)
            throws IllegalArgumentException {

            // The stored list is a read-only view of the caller's list, not a copy.
            this.theHeaders = Collections.unmodifiableList(Objects.requireNonNull(headers, "headers is null"));
            return this;
        }

        @Override
        public SendOptions build() {
            // Each build reads the builder's current state; later setter calls replace fields and
            // do not change instances already built.
            return new SendOptionsImpl(this);
        }
    }
}
