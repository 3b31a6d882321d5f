/*
 * Holds an ordered list of header strings, together with a mutable builder that produces these
 * objects. The HeadersImpl constructor copies whatever Iterable it is given, and `build` passes
 * the builder itself as that Iterable, so each built object gets its own list. `builder()` goes
 * the other way and seeds a new builder with a copy of an existing object's headers. Equality and
 * hash code depend only on the list contents in order, and equal objects must be of exactly this
 * class.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Headers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Headers}.
 */
@Immutable
public final class HeadersImpl implements Headers {

    private final List<String> theHeaders = new ArrayList<>();

    /**
     * Construct.
     * 
     * @param from
     *            whose contents are copied.
     */
    public HeadersImpl(Iterable<String> from) {
        for (String header : from) {
            theHeaders.add(header);
        }
    }

    @Override
    public Builder builder() {
        return new Builder(this);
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
        // Returns a fresh copy, so changes a caller makes to the returned list do not reach this
        // object.
        return new ArrayList<>(theHeaders);
    }

    @Override
    public int size() {
        return theHeaders.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            HeadersImpl other = (HeadersImpl) obj;
            return theHeaders.equals(other.theHeaders);
        }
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
     * Implementation of {@link Headers.Builder}.
     */
    public static final class Builder implements Headers.Builder, Iterable<String> {

        private List<String> theHeaders;

        /**
         * Construct.
         */
        public Builder() {
            theHeaders = new ArrayList<>();
        }

        /**
         * Used by `builder()` to start from an existing headers object. The entries are copied, so
         * editing the builder leaves the source unchanged.
         */
        Builder(Iterable<String> from) {
            this();
            for (String header : from) {
                theHeaders.add(header);
            }
        }

        @Override
        public Iterator<String> iterator() {
            return theHeaders.iterator();
        }

        @Override
        public Headers.Builder set(String... headers) throws IllegalArgumentException {
            if (headers == null) {
                throw new IllegalArgumentException("Null headers");
            }
            // Replaces rather than appends: any earlier contents are cleared before the new
            // headers are added.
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
            } else {
                theHeaders.add(header);
            }
            return this;
        }

        @Override
        public Headers.Builder set(int index, String value) throws IllegalArgumentException, IndexOutOfBoundsException {
            if (index < 0) {
                throw new IndexOutOfBoundsException("Negative index");
            } else if (value == null) {
                throw new IllegalArgumentException("Null value");
            }
            // Pads with empty strings up to the index, so writing beyond the end grows the list.
            // For example, `set(4, "x")` on `[a, b]` gives `[a, b, "", "", x]`.
            for (int i = theHeaders.size(); i <= index; ++i) {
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
            // Removing the last entry shrinks the list, but an earlier entry is blanked to keep
            // later positions stable. For example, `remove(1)` on `[a, b, c]` gives `[a, "", c]`,
            // `remove(2)` gives `[a, b]`, and an index at or beyond the size is ignored.
            if (index < currentSize) {
                if (index == currentSize - 1) {
                    theHeaders.remove(index);
                } else {
                    theHeaders.set(index, "");
                }
            }
            return this;
        }

        @Override
        public Headers build() {
            // The builder is passed as the Iterable to copy, so it can keep being edited after
            // `build` without affecting the result.
            return new HeadersImpl(this);
        }
    }
}
