/*
 * Defines a package-private properties set that reports the fixed name "stresstest" to its
 * BaseProperties parent and passes false to the parent constructor.
 */
package com.dortaria.diffusion.stresstest;

import com.dortaria.diffusion.properties.BaseProperties;

/**
 * Internal stress test properties implementation.
 */
final class StressTestPropertiesImpl extends BaseProperties {

    /**
     * Properties name.
     */
    public static final String PROPERTIES_NAME = "stresstest";

    /**
     * Constructor.
     */
    StressTestPropertiesImpl() {
        super(false);
    }

    @Override
    public String getPropertiesName() {
        // Every instance returns the same constant, so all instances share one properties name.
        return PROPERTIES_NAME;
    }
}
