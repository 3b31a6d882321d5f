/*
 * Holds the interval and time unit for collecting usage snapshots on the server. Both are parsed
 * once from the configuration map and exposed read-only through UsagePeriodicConfig.
 */
package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.licence.agent.LicenceFeatureKey;
import com.dortaria.diffusion.utils.TimeUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Usage collector configuration on the server.
 *
 */
@Immutable
public final class UsageCollectorConfig implements UsagePeriodicConfig {

    private final long periodicInterval;
    private final TimeUnit periodicUnit;

    /**
     * Constructor.
     *
     * @param properties any configuration
     */
    public UsageCollectorConfig(Map<String, String> properties) {
        // The frequency is looked up under the enum constant's name, and TimeUtils.parseTime
        // splits it into an amount and a TimeUnit. Both fields come from the same pair, so they
        // always describe one duration.
        Pair<Long, TimeUnit> frequency = TimeUtils.parseTime(properties.get(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name()));
        this.periodicInterval = frequency.getFirst();
        this.periodicUnit = frequency.getSecond();
    }

    @Override
    public long getPeriodicInterval() {
        return periodicInterval;
    }

    @Override
    public TimeUnit getPeriodicUnit() {
        return periodicUnit;
    }

    @Override
    public String toString() {
        return "UsageCollectorConfig{" +
            "periodicInterval=" + periodicInterval +
            ", periodicUnit=" + periodicUnit +
            '}';
    }
}
