/*
 * Holds one metric's name, unit, type and samples as an immutable value, with value-based equality
 * over all four fields.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MetricSampleCollection}.
 */
@Immutable
public final class MetricSampleCollectionImpl implements MetricSampleCollection {

    private final String theName;
    private final String theUnit;
    private final MetricType theType;
    /**
     * This is a read-only view of the caller's list, not a copy, so later changes to that list
     * still show through here.
     */
    private final List<MetricSample> theSamples;

    /**
     * Constructor.
     *
     * @param name the name of the metric
     * @param unit the unit of the values
     * @param type the type of the metric
     * @param samples the samples
     */
    public MetricSampleCollectionImpl(String name, String unit, MetricType type, List<MetricSample> samples) {
        theName = name;
        theUnit = unit;
        theType = type;
        theSamples = Collections.unmodifiableList(samples);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getUnit() {
        return theUnit;
    }

    @Override
    public MetricType getType() {
        return theType;
    }

    @Override
    public List<MetricSample> getSamples() {
        return theSamples;
    }

    @Override
    public boolean equals(Object o) {
        // A same-instance check lets equals return early without comparing the samples.
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetricSampleCollectionImpl)) {
            return false;
        }
        final MetricSampleCollectionImpl other = (MetricSampleCollectionImpl) o;
        // The name and unit are compared with equals, so a collection with a null name or unit
        // throws NullPointerException when it is the receiver. The type is compared by reference,
        // and the samples by list equality.
        return theName.equals(other.theName) && theUnit.equals(other.theUnit) &&
            theType == other.theType && theSamples.equals(other.theSamples);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal collections always give equal
        // hash codes.
        return Objects.hash(theName, theUnit, theType, theSamples);
    }

    @Override
    public String toString() {
        // The output has the form "name (type, unit) [samples]".
        return theName + " (" + theType + ", " + theUnit + ") " + theSamples;
    }
}
