package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A request for metrics, as sent to a server.
 */
@Immutable
public final class SerializableMetricsRequest {

    /**
     * The servers a request is for.
     */
    public enum RequestType {
        /** The server that receives the request. */
        CURRENT_SERVER((byte) 0),
        /** Every server of the cluster. */
        ALL_SERVERS((byte) 1),
        /** The server named by the request. */
        NAMED_SERVER((byte) 2);

        private final byte theByte;

        RequestType(byte b) {
            theByte = b;
        }

        /**
         * @return the byte that stands for the type on the wire
         */
        public byte toByte() {
            return theByte;
        }

        /**
         * @param b a byte written by {@link #toByte()}
         * @return the type
         * @throws IllegalArgumentException if the byte stands for no type
         */
        public static RequestType fromByte(byte b) {
            for (RequestType type : values()) {
                if (type.theByte == b) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown request type: " + b);
        }
    }

    private final Set<String> theFilters;
    private final Pattern thePatternFilter;
    private final String theServer;
    private final RequestType theRequestType;

    /**
     * Constructor.
     *
     * @param filters the names of the metrics wanted; empty for all
     * @param patternFilter a pattern that the names of the metrics wanted
     *        match, or null
     * @param server the name of the server, for {@link RequestType#NAMED_SERVER}
     * @param requestType the servers the request is for
     */
    public SerializableMetricsRequest(
        Set<String> filters,
        Pattern patternFilter,
        String server,
        RequestType requestType) {
        theFilters = Collections.unmodifiableSet(filters);
        thePatternFilter = patternFilter;
        theServer = server;
        theRequestType = requestType;
    }

    /**
     * @return the names of the metrics wanted; empty for all
     */
    public Set<String> getFilters() {
        return theFilters;
    }

    /**
     * @return the pattern that the names of the metrics wanted match, or null
     */
    public Pattern getPatternFilter() {
        return thePatternFilter;
    }

    /**
     * @return the name of the server the request is for, or null
     */
    public String getServer() {
        return theServer;
    }

    /**
     * @return the servers the request is for
     */
    public RequestType requestType() {
        return theRequestType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SerializableMetricsRequest other = (SerializableMetricsRequest) o;
        return theFilters.equals(other.theFilters) &&
            Objects.equals(patternText(), other.patternText()) &&
            Objects.equals(theServer, other.theServer) &&
            theRequestType == other.theRequestType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFilters, patternText(), theServer, theRequestType);
    }

    private String patternText() {
        return thePatternFilter == null ? null : thePatternFilter.pattern();
    }

    @Override
    public String toString() {
        return "MetricsRequest[" + theRequestType + (theServer == null ? "" : " " + theServer) +
            ", filters=" + theFilters + ", pattern=" + patternText() + "]";
    }
}
