/*
 * Adds a collector-name accessor to the SessionMetrics contract.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

interface SimpleSessionMetrics extends SessionMetrics {

    String getCollectorName();

}
