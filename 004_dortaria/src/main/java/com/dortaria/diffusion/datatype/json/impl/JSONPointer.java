package com.dortaria.diffusion.datatype.json.impl;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A JSON pointer as described in RFC6901: https://tools.ietf.org/html/rfc6901
 * <p>
 * A pointer consists of a sequence of {@link Segment}s, which are either {@link IndexSegment}s or {@link
 * KeySegment}s.
 * <p>
 * The string form of a {@link IndexSegment} is "{@code /0}", where {@code 0} is the index.
 * <p>
 * The string form of a {@link KeySegment} is "{@code /} + <i>key</i>" where {@code /} and {@code ~} have been
 * escaped, if necessary. {@code /} is escaped as {@code ~1} and {@code ~} is escaped as {@code ~0}. See RFC6901
 * for details.
 * <p>
 * Several strings can represent a given pointer. Its string form represents each key with the minimum number
 * of escapes.
 */
@Immutable
public final class JSONPointer {

    /**
     * Empty pointer.
     */
    public static final JSONPointer ROOT = new JSONPointer(new Segment[0]);

    /**
     * Segments.
     */
    private final Segment[] segments;

    /**
     * Parse a JSON pointer.
     *
     * @param expression the pointer as a string
     * @return the corresponding pointer
     */
    public static JSONPointer parse(String expression) {
        // An empty expression gives `ROOT`. `"/"` gives a single key segment with an empty key.
        JSONPointer result = ROOT;
        final Parser segmentParser = new Parser(expression);
        for (; ; ) {
            final Segment s = segmentParser.next();
            if (s == null) {
                break;
            }
            result = result.withSegment(s);
        }
        return result;
    }

    /**
     * Constructor.
     *
     * @param nodes the component nodes
     */
    private JSONPointer(Segment[] nodes) {
        // The array is stored as passed and never copied here. Every caller passes a fresh array,
        // which keeps pointers immutable.
        segments = nodes;
    }

    /**
     * Return a new pointer with a new segment for the given key appended.
     *
     * @param key the key
     * @return the new pointer
     */
    public JSONPointer withKey(String key) {
        return withSegment(new KeySegment(key));
    }

    /**
     * Return a new pointer with a new segment for the given index appended.
     *
     * @param index the index
     * @return the new pointer
     */
    public JSONPointer withIndex(int index) {
        return withSegment(new IndexSegment(index));
    }

    /**
     * Return a new pointer with the given segment appended.
     *
     * @param s the new segment
     * @return the new pointer
     */
    JSONPointer withSegment(Segment s) {
        final int l = segments.length;
        // The existing array is left untouched, so this pointer and `ROOT` stay valid and can be
        // shared.
        final Segment[] newNodes = Arrays.copyOf(segments, l + 1);
        newNodes[l] = s;
        return new JSONPointer(newNodes);
    }

    /**
     * @return the pointer without its last segment; the root pointer for the root pointer
     */
    public JSONPointer parent() {
        return segments.length == 0 ? this : new JSONPointer(Arrays.copyOf(segments, segments.length - 1));
    }

    /**
     * @return the last segment, or null for the root pointer
     */
    public Segment lastSegment() {
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    /**
     * @return the component segments
     */
    public List<Segment> segments() {
        // The list is a view over the internal array; callers must not use `set` on it.
        return Arrays.asList(segments);
    }

    /**
     * Return true if this pointer refers to the same entity as the other, ignoring the values of indexes.
     *
     * @param other the other pointer
     * @return {@code true} if they point to the same entity
     */
    public boolean equalIgnoringIndexes(JSONPointer other) {
        // For example, `/a/0/b` matches `/a/5/b`, but it does not match `/a/x/b`.
        if (other == this) {
            return true;
        }
        final int length = segments.length;
        if (length != other.segments.length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            final Segment s = segments[i];
            final Segment o = other.segments[i];
            // Any index segment matches any other index segment. A key segment matches only an
            // equal key, never an index.
            if (s instanceof IndexSegment) {
                // An index matches any other index, but not a key.
                if (o instanceof KeySegment) {
                    return false;
                }
            } else {
                // KeySegment case
                if (!s.equals(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(segments);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final JSONPointer other = (JSONPointer) o;
        return Arrays.deepEquals(this.segments, other.segments);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(segments.length * 10);
        for (final Segment s : segments) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * A pointer segment.
     */
    public interface Segment {

        /**
         * @return the reference token of the segment, unescaped: the key, or the index as text
         */
        default String key() {
            return toString().substring(1).replace("~1", "/").replace("~0", "~");
        }

        /**
         * @return the segment as a string, as described in RFC6901
         */
        @Override
        String toString();
    }

    /**
     * Numeric array index.
     */
    private static final class IndexSegment implements Segment {

        /**
         * Constant with common value.
         */
        static final IndexSegment INDEX0 = new IndexSegment(0);

        /**
         * The index value.
         */
        private final int index;

        /**
         * Constructor.
         *
         * @param index the index
         */
        private IndexSegment(int index) {
            this.index = index;
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            final IndexSegment other = (IndexSegment) o;
            return index == other.index;
        }

        @Override
        public String toString() {
            // For example, index 3 gives `"/3"`.
            return '/' + Integer.toString(index);
        }
    }

    /**
     * Object key.
     */
    private static final class KeySegment implements Segment {

        /**
         * The string form of this segment.
         */
        private final String expression;

        /**
         * Constructor.
         *
         * @param key the key
         */
        private KeySegment(String key) {
            // The escaped form is stored, so equality and hashing compare escaped strings.
            // Escaping maps distinct keys to distinct strings, so this is the same as comparing
            // keys. For example, key `a/b` is stored as `"/a~1b"`.
            this.expression = '/' + escape(key);
        }

        @Override
        public int hashCode() {
            return expression.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            final KeySegment other = (KeySegment) o;
            return expression.equals(other.expression);
        }

        @Override
        public String toString() {
            return expression;
        }
    }

    /**
     * Escape any {@code /} and {@code ~} characters in the string according to RFC6901.
     *
     * @param key the key expression
     * @return the escaped string
     */
    private static String escape(String key) {
        int i = 0;
        for (; ; ) {
            // If no character needs escaping, the key itself is returned without allocating.
            if (i == key.length()) {
                return key;
            }
            final char c = key.charAt(i);
            // From the first special character on, each character is escaped on its own in one
            // pass. For example, `a~b/c` gives `a~0b~1c`, and the `~` added for `/` is never
            // escaped again.
            if (c == '/' || c == '~') {
                final int length = key.length();
                final StringBuilder sb = new StringBuilder(length + 16);
                sb.append(key.substring(0, i));
                for (int j = i; j < length; ++j) {
                    final char c1 = key.charAt(j);
                    if (c1 == '/') {
                        sb.append("~1");
                    } else if (c1 == '~') {
                        sb.append("~0");
                    } else {
                        sb.append(c1);
                    }
                }
                return sb.toString();
            }
            ++i;
        }

    }

    /**
     * Parses a JSON Pointer.
     * The parser is iterated using the {@link #next()} method,
     * which returns each segment in turn.
     */
    private static final class Parser {

        /**
         * The expression to parse.
         */
        private final String expression;

        /**
         * The current cursor position within {@link #expression}.
         */
        private int p;

        /**
         * Constructor.
         *
         * @param expression the expression
         */
        Parser(String expression) {
            // A `null` expression throws `NullPointerException` here. A non-empty expression must
            // start with `'/'`.
            if (!expression.isEmpty() && expression.charAt(0) != '/') {
                throw new IllegalArgumentException("JSON Pointer expression be empty or start with '/': \"" +
                    expression + '\"');
            }
            this.expression = expression;
            this.p = 0;
        }

        /**
         * Get the next segment, or {@code null} if there are none left.
         *
         * @return the last segment parsed, or {@code null}
         */
        public Segment next() {
            // Between calls, `p` is either at the end or on the `'/'` that starts the next
            // segment. For example, `"/a/"` yields key `a`, then an empty key, then `null`.
            if (p == expression.length()) {
                return null;
            } else {
                // Skip the `'/'` that starts this segment.
                ++p;
                final String s = nextSegmentString();
                final IndexSegment indexSegment = maybeIndex(s);
                if (indexSegment != null) {
                    return indexSegment;
                } else {
                    return new KeySegment(s);
                }
            }
        }

        /**
         * Read the next segment string.
         *
         * @return the next segment string as a key
         */
        private String nextSegmentString() {
            final int start = p;
            while (p < expression.length()) {
                final char c = expression.charAt(p);
                if (c == '/') {
                    break;
                }
                // The builder is used only once a `'~'` appears; segments without one are returned
                // as a plain substring.
                if (c == '~') {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(expression.substring(start, p));
                    final int length = expression.length();
                    for (; p < length; ++p) {
                        final char c1 = expression.charAt(p);
                        if (c1 == '/') {
                            break;
                        }
                        // Decoding runs left to right. `~01` decodes to `~1`, not `/`. A `'~'`
                        // followed by any other character, or a `'~'` at the very end, is kept
                        // literally. For example, `~2` stays `~2`, which `toString()` then writes
                        // as `/~02`.
                        if (c1 == '~' && p != length - 1) {
                            ++p;
                            final char c2 = expression.charAt(p);
                            if (c2 == '0') {
                                sb.append('~');
                            } else if (c2 == '1') {
                                sb.append('/');
                            } else {
                                sb.append('~');
                                sb.append(c2);
                            }
                        } else {
                            sb.append(c1);
                        }
                    }
                    return sb.toString();
                } else {
                    p++;
                }
            }
            return expression.substring(start, p);
        }

        /**
         * Convert the segment to an {@link IndexSegment} if it is a valid
         * index, as per RFC6901, otherwise return {@code null}.
         *
         * @param s the segment string
         * @return the index segment, or {@code null}
         */
        private static IndexSegment maybeIndex(String s) {
            final int digits = s.length();
            // An empty segment, or one with more than 10 characters, is always a key.
            if (digits == 0 || digits > 10) {
                // 10 is sufficient to represent 2^32
                return null;
            }
            for (int i = 0; i < digits; ++i) {
                final char c = s.charAt(i);
                // A sign or any other non-digit makes the segment a key; `"-1"` and `"-"` are both
                // keys.
                if (c < '0' || c > '9') {
                    return null;
                }
                // A leading zero is allowed only for `"0"` itself, which maps to the shared
                // `INDEX0`; `"01"` is a key.
                if (c == '0' && i == 0) {
                    return digits == 1 ? IndexSegment.INDEX0 : null;
                }
            }
            try {
                // Ten-digit values above `Integer.MAX_VALUE` fail to parse and become keys, so
                // indexes range from 0 to `Integer.MAX_VALUE`.
                return new IndexSegment(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
