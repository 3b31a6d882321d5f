package com.dortaria.diffusion.io.nio;

/**
 * Holds the requested performance prefs to be used for
 * a given connection.
 *
 */
public class PerformancePreferences {

    // Requested connection time
    private final int theConnectionTime;

    // Requested latency
    private final int theLatency;

    // Requested bandwidth
    private final int theBandwidth;

    /**
     * Constructor.
     *
     * @param connectionTime
     * @param latency
     * @param bandwidth
     */
    public PerformancePreferences(
            int connectionTime,
            int latency,
            int bandwidth) {
        // Values are kept exactly as given, with no range check. All three fields are final and
        // have no setters, so an instance never changes after construction.
        theConnectionTime = connectionTime;
        theLatency = latency;
        theBandwidth = bandwidth;
    }

    /**
     * Get the connection time performance preference.
     *
     * @return Connection time preference.
     */
    public int getConnectionTime() {
        return theConnectionTime;
    }

    /**
     * Get the latency performance preference.
     *
     * @return Latency preference.
     */
    public int getLatency() {
        return theLatency;
    }

    /**
     * Get the bandwidth performance preference.
     *
     * @return Bandwidth preference.
     */
    public int getBandwidth() {
        return theBandwidth;
    }

}
