package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The range of topic paths a fetch query selects from: a lower and an upper
 * limit, either of which may be absent.
 */
@Immutable
public final class FetchRange {

    /**
     * The range without limits.
     */
    public static final FetchRange UNBOUNDED = new FetchRange(null, null);

    private final Limit theFrom;
    private final Limit theTo;

    /**
     * Constructor.
     *
     * @param from the lower limit, or null
     * @param to the upper limit, or null
     */
    public FetchRange(Limit from, Limit to) {
        theFrom = from;
        theTo = to;
    }

    /**
     * @return the lower limit, or null
     */
    public Limit from() {
        return theFrom;
    }

    /**
     * @return the upper limit, or null
     */
    public Limit to() {
        return theTo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFrom, theTo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchRange)) {
            return false;
        }
        final FetchRange other = (FetchRange) obj;
        return Objects.equals(theFrom, other.theFrom) && Objects.equals(theTo, other.theTo);
    }

    @Override
    public String toString() {
        return "FetchRange [From=" + theFrom + ", To=" + theTo + "]";
    }

    /**
     * A limit of a range: a topic path, and whether the path itself is in the
     * range.
     */
    @Immutable
    public static final class Limit {

        private final String thePath;
        private final boolean includesPath;

        /**
         * Constructor.
         *
         * @param path the topic path
         * @param includesPath true if the path itself is in the range
         */
        public Limit(String path, boolean includesPath) {
            thePath = path;
            this.includesPath = includesPath;
        }

        /**
         * @return the topic path
         */
        public String path() {
            return thePath;
        }

        /**
         * @return true if the path itself is in the range
         */
        public boolean includesPath() {
            return includesPath;
        }

        @Override
        public int hashCode() {
            return thePath.hashCode() * 31 + (includesPath ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Limit)) {
                return false;
            }
            final Limit other = (Limit) obj;
            return thePath.equals(other.thePath) && includesPath == other.includesPath;
        }

        @Override
        public String toString() {
            return (includesPath ? "including " : "excluding ") + thePath;
        }
    }
}
