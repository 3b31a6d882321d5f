/*
 * Holds a priority and a list of header strings as an immutable value, created either through its
 * Builder or directly by the serialiser's constructor. The Builder starts with NORMAL priority and
 * an empty header list, rejects null arguments, and wraps headers in an unmodifiable view. Its
 * build method passes the builder itself to the constructor, which copies both fields out.
 * Equality, hashing and toString all use just these two fields.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.SendOptions;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SendOptions}.
 */
@Immutable
public final class SendOptionsImpl implements SendOptions {

    private final SendOptions.Priority thePriority;
    private final List<String> theHeaders;

    /**
     * Create a new instance of {@code SendOptionsImpl}.
     *
     * @param builder the builder from which the instance will be created
     */
    public SendOptionsImpl(SendOptionsImpl.Builder builder)
    {
        this.thePriority = builder.getPriority();
        this.theHeaders = builder.getHeaderList();
    }

    /**
     * Constructor for serialiser.
     *
     * @param priority the priority.
     * @param headers the headers
     */
    public SendOptionsImpl(SendOptions.Priority priority, List<String> headers)
    {
        this.thePriority = priority;
        // Wraps the caller's list in a read-only view, so callers of getHeaderList cannot modify
        // it through this object, though later changes to the passed list still show through.
        this.theHeaders = Collections.unmodifiableList(headers);
    }

    @Override
    public Priority getPriority() {
        return thePriority;
    }

    @Override
    public List<String> getHeaderList() {
        return theHeaders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match rather than instanceof, so another SendOptions implementation with
        // the same priority and headers is never equal to this one.
        if (null == o || !getClass().equals(o.getClass())) {
            return false;
        }
        final SendOptionsImpl other = (SendOptionsImpl) o;
        // Priority is an enum, so an identity comparison is enough.
        return theHeaders.equals(other.theHeaders) && this.thePriority == other.thePriority;
    }

    @Override
    public int hashCode() {
        int result;
        // With header hash h and priority hash p this gives 961*h + p. Equal objects have equal
        // lists and the same enum constant, so the hash agrees with equals.
        result = 31 * theHeaders.hashCode();
        result = 31 * result + thePriority.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("Headers=").append(theHeaders);
        sb.append(", Priority=").append(thePriority);
        return sb.toString();
    }

    /**
     * Builder for {@code SendOptionsImpl}.
     */
    public static final class Builder implements SendOptions.Builder {

        private List<String> theHeaders;
        private Priority thePriority;

        /**
         * Create a new instance of {@code Builder}.
         */
        public Builder() {
            // With these defaults, a build with no setter calls gives NORMAL priority and no
            // headers.
            theHeaders = Collections.emptyList();
            thePriority = Priority.NORMAL;
        }

        @Override
        public SendOptions.Builder priority(Priority priority)
                throws IllegalArgumentException {
            if (priority == null) {
                throw new IllegalArgumentException("Null priority");
            }
            thePriority = priority;
            return this;
        }

        /**
         * Get the priority.
         *
         * @return the priority.
         */
        /*package*/ Priority getPriority() {
            return thePriority;
        }

        /**
         * Get the header list.
         *
         * @return the header list.
         */
        /*package*/ List<String> getHeaderList() {
            return theHeaders;
        }

        @Override
        public SendOptionsImpl.Builder headers(List<String> headers)
                throws IllegalArgumentException {
            if (headers == null) {
                throw new IllegalArgumentException("Null headers");
            }
            // Only a read-only view of the caller's list is stored, so changes to that list still
            // show through in options built from this builder.
            theHeaders = Collections.unmodifiableList(headers);
            return this;
        }

        @Override
        public SendOptions build() {
            // The constructor copies the builder's current field references, so later setter calls
            // on this builder do not change options already built.
            return new SendOptionsImpl(this);
        }
    }
}
