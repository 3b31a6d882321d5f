package com.dortaria.diffusion.statistics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request for the metrics of a measured entity class.
 */
@Immutable
public final class MeasuredEntityClassMetricsRequest {

    private final String theMetricsClass;
    private final String theServerName;

    /**
     * Constructor for a request to the server that receives it.
     *
     * @param metricsClass the name of the measured entity class
     */
    public MeasuredEntityClassMetricsRequest(String metricsClass) {
        this(metricsClass, null);
    }

    /**
     * Constructor.
     *
     * @param metricsClass the name of the measured entity class
     * @param serverName the name of the server whose metrics are wanted, or
     *        null for the server that receives the request
     */
    public MeasuredEntityClassMetricsRequest(String metricsClass, String serverName) {
        theMetricsClass = metricsClass;
        theServerName = serverName;
    }

    /**
     * @return the name of the measured entity class
     */
    public String getMetricsClass() {
        return theMetricsClass;
    }

    /**
     * @return the name of the server whose metrics are wanted, or null
     */
    public String getServerName() {
        return theServerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeasuredEntityClassMetricsRequest)) {
            return false;
        }
        final MeasuredEntityClassMetricsRequest other = (MeasuredEntityClassMetricsRequest) o;
        return theMetricsClass.equals(other.theMetricsClass) && Objects.equals(theServerName, other.theServerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMetricsClass, theServerName);
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetricsRequest[" + theMetricsClass +
            (theServerName == null ? "" : ", " + theServerName) + "]";
    }
}
