/*
 * Adds a collector-name accessor to the TopicMetrics contract.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

interface SimpleTopicMetrics extends TopicMetrics {

    String getCollectorName();

}
