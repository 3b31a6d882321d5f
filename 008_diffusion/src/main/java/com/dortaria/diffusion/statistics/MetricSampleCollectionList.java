/*
 * Holds a server's metric sample collections in a fixed list. Only get and size are overridden, so
 * AbstractList supplies iteration, equals and hashCode, and its add, set and remove throw
 * UnsupportedOperationException.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The metric sample collections of one server.
 */
@Immutable
public final class MetricSampleCollectionList extends AbstractList<MetricSampleCollection> {

    private final List<MetricSampleCollection> theCollections;

    /**
     * Constructor.
     *
     * @param collections the collections, copied
     */
    public MetricSampleCollectionList(List<? extends MetricSampleCollection> collections) {
        // Copying here means that later changes to the caller's list do not alter this one.
        theCollections = new ArrayList<>(collections);
    }

    @Override
    public MetricSampleCollection get(int index) {
        return theCollections.get(index);
    }

    @Override
    public int size() {
        return theCollections.size();
    }
}
