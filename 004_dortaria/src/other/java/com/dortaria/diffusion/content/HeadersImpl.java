/*
 * Holds an ordered, immutable list of header strings, plus a mutable Builder for making changed
 * copies. The list is copied and wrapped as unmodifiable on construction, so neither the caller's
 * list nor a later builder change can alter a built instance. builder() seeds a Builder with the
 * current headers. The builder's indexed set and remove keep positions stable by padding or
 * blanking with empty strings rather than shifting entries, and build() returns a new HeadersImpl.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Headers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Headers}.
 *
 */
@Immutable
public final class HeadersImpl implements Headers {

    /**
     * The headers.
     */
    private final List<String> theHeaders;

    /**
     * Constructor.
     *
     * @param headers the content headers.
     */
    public HeadersImpl(List<String> headers) {
        // Copying before wrapping means later changes to the argument list do not show through. A
        // null list fails in the ArrayList constructor with a NullPointerException.
        theHeaders = Collections.unmodifiableList(new ArrayList<>(headers));
    }

    @Override
    public Builder builder() {
        return new Builder(theHeaders);
    }

    @Override
    public Iterator<String> iterator() {
        return theHeaders.iterator();
    }

    @Override
    public String get(int index) {
        return theHeaders.get(index);
    }

    @Override
    public List<String> asList() {
        // The returned list is the unmodifiable view, so callers cannot change the headers through
        // it.
        return theHeaders;
    }

    @Override
    public int size() {
        return theHeaders.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Only another HeadersImpl can be equal, and the two are compared element by element in
        // order.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final HeadersImpl other = getClass().cast(obj);
        return theHeaders.equals(other.theHeaders);
    }

    @Override
    public int hashCode() {
        return theHeaders.hashCode();
    }

    @Override
    public String toString() {
        return theHeaders.toString();
    }

    /**
     * Builder implementation.
     */
    public static final class Builder implements Headers.Builder {

        private final List<String> theHeaders;

        /**
         * Constructor.
         */
        public Builder() {
            theHeaders = new ArrayList<>();
        }

        /**
         * Constructor.
         *
         * @param headers to initialise with.
         */
        Builder(List<String> headers) {
            // Copies the given list, so edits on this builder leave the source HeadersImpl
            // unchanged.
            theHeaders = new ArrayList<>(headers);
        }

        @Override
        public Headers.Builder set(String... headers) throws IllegalArgumentException {
            if (headers == null) {
                throw new IllegalArgumentException("Null headers");
            }
            // Replaces all existing headers. The array itself must not be null, and an empty array
            // leaves the builder empty.
            theHeaders.clear();
            for (String header : headers) {
                theHeaders.add(header);
            }
            return this;
        }

        @Override
        public Headers.Builder set(Collection<String> headers) throws IllegalArgumentException {
            if (headers == null) {
                throw new IllegalArgumentException("Null headers");
            }
            theHeaders.clear();
            theHeaders.addAll(headers);
            return this;
        }

        @Override
        public Headers.Builder add(String header) throws IllegalArgumentException {
            if (header == null) {
                throw new IllegalArgumentException("Null header");
            }
            theHeaders.add(header);
            return this;
        }

        @Override
        public Headers.Builder set(int index, String value) throws IllegalArgumentException, IndexOutOfBoundsException {
            if (index < 0) {
                throw new IndexOutOfBoundsException("Negative index");
            }
            if (value == null) {
                throw new IllegalArgumentException("Null value");
            }

            // Add empty values up to the new size.
            for (int i = theHeaders.size(); i <= index; i++) {
                // Pads with empty strings up to index. With headers [a, b], set(4, "x") adds three
                // entries and then overwrites the last, giving [a, b, "", "", x]. An index already
                // in range skips the padding and is simply overwritten.
                theHeaders.add("");
            }

            theHeaders.set(index, value);
            return this;
        }

        @Override
        public Headers.Builder remove(int index) throws IndexOutOfBoundsException {
            if (index < 0) {
                throw new IndexOutOfBoundsException("Negative index");
            }
            int currentSize = theHeaders.size();
            // An index at or past the size is ignored. Only the last entry is actually removed;
            // any other is blanked so that later indexes keep their positions. For example, [a, b,
            // c] becomes [a, "", c] after remove(1), and [a, b] after remove(2).
            if (index < currentSize) {
                if (index == currentSize - 1) {
                    // remove from the end of the list
                    theHeaders.remove(index);
                } else {
                    // reset to empty
                    theHeaders.set(index, "");
                }
            }
            return this;
        }

        @Override
        public Headers build() {
            // The HeadersImpl constructor copies the list, so this builder can keep being edited
            // and reused after build without affecting the result.
            return new HeadersImpl(theHeaders);
        }
    }
}
