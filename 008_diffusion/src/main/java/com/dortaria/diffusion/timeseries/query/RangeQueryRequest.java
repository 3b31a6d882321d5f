package com.dortaria.diffusion.timeseries.query;

import net.jcip.annotations.Immutable;

/**
 * A request for a range query of a time series topic.
 */
@Immutable
public final class RangeQueryRequest {

    private final String topicPath;
    private final RangeQueryParameters parameters;

    /**
     * Constructor.
     *
     * @param topicPath the path of the time series topic
     * @param parameters the query
     */
    public RangeQueryRequest(String topicPath, RangeQueryParameters parameters) {
        this.topicPath = topicPath;
        this.parameters = parameters;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public RangeQueryParameters getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RangeQueryRequest that = (RangeQueryRequest) o;
        return topicPath.equals(that.topicPath) && parameters.equals(that.parameters);
    }

    @Override
    public int hashCode() {
        return topicPath.hashCode() * 31 + parameters.hashCode();
    }

    @Override
    public String toString() {
        return "RangeQueryRequest[" + topicPath + ", " + parameters + ']';
    }
}
