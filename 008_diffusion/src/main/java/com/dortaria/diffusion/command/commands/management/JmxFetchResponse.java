package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The response to a {@link JmxFetchRequest}: for each server, by name, the
 * serialised MBean values or the reason they could not be fetched.
 */
public final class JmxFetchResponse {

    private final Map<String, JmxResultWrapper> theResults;

    /**
     * Constructor for an empty response, to which results are put.
     */
    public JmxFetchResponse() {
        this(new HashMap<>());
    }

    /**
     * Constructor.
     *
     * @param results the results by server name
     */
    public JmxFetchResponse(Map<String, JmxResultWrapper> results) {
        theResults = results;
    }

    /**
     * Add the values fetched from a server.
     *
     * @param serverName the server name
     * @param result the serialised values
     */
    public void put(String serverName, IBytes result) {
        theResults.put(serverName, new JmxResultWrapper(result));
    }

    /**
     * Add the reason the values could not be fetched from a server.
     *
     * @param serverName the server name
     * @param errorReason the reason
     */
    public void put(String serverName, ErrorReason errorReason) {
        theResults.put(serverName, new JmxResultWrapper(errorReason));
    }

    /**
     * @return the results by server name
     */
    public Map<String, JmxResultWrapper> getMap() {
        return theResults;
    }

    /**
     * Get the values of a response that holds the result of one server.
     *
     * @return the serialised values
     * @throws ErrorReasonException if the result is a failure
     * @throws IllegalStateException if the response does not hold exactly one
     *         result
     */
    public IBytes getUniqueValue() {
        if (theResults.size() != 1) {
            throw new IllegalStateException(
                "Expected one result but there are " + theResults.size());
        }
        final JmxResultWrapper result = theResults.values().iterator().next();
        if (!result.hasResult()) {
            throw new ErrorReasonException(result.getErrorReason());
        }
        return result.getBytes();
    }

    @Override
    public int hashCode() {
        return theResults.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ||
            obj instanceof JmxFetchResponse && theResults.equals(((JmxFetchResponse) obj).theResults);
    }

    @Override
    public String toString() {
        return "JmxFetchResponse " + theResults;
    }

    /**
     * The result of one server: the serialised values or an error reason.
     */
    public static final class JmxResultWrapper {

        private final IBytes theBytes;
        private final ErrorReason theErrorReason;

        /**
         * Constructor for a successful result.
         *
         * @param bytes the serialised values
         */
        public JmxResultWrapper(IBytes bytes) {
            theBytes = bytes;
            theErrorReason = null;
        }

        /**
         * Constructor for a failure.
         *
         * @param errorReason the reason
         */
        public JmxResultWrapper(ErrorReason errorReason) {
            theBytes = null;
            theErrorReason = errorReason;
        }

        /**
         * @return true if this is a successful result
         */
        public boolean hasResult() {
            return theBytes != null;
        }

        /**
         * @return the serialised values, or null for a failure
         */
        public IBytes getBytes() {
            return theBytes;
        }

        /**
         * @return the reason, or null for a successful result
         */
        public ErrorReason getErrorReason() {
            return theErrorReason;
        }

        @Override
        public int hashCode() {
            return Objects.hash(theBytes, theErrorReason);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof JmxResultWrapper)) {
                return false;
            }
            final JmxResultWrapper other = (JmxResultWrapper) obj;
            return Objects.equals(theBytes, other.theBytes) &&
                Objects.equals(theErrorReason, other.theErrorReason);
        }

        @Override
        public String toString() {
            return hasResult() ? "Result [" + theBytes.length() + " bytes]" : "Error [" + theErrorReason + "]";
        }
    }
}
