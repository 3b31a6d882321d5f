/*
 * Immutable journable request pairing a filter string with a flag saying whether to conflate.
 * equals, hashCode and getJournableContext all cover both values, and the filter is compared
 * null-tolerantly through Objects.equals.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Conflation config request.
 */
@Immutable
public final class SetClientQueueConflationFilterRequest
    implements
    Journable {

    /** The filter. */
    private final String filter;
    /** Whether to conflate. */
    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param filter The filter.
     * @param conflate Whether to conflate.
     */
    public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
        this.filter = filter;
        this.conflate = conflate;
    }

    /**
     * @return The filter.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return Whether to conflate.
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Matches the exact runtime class; because the class is final, only other instances of
        // this type can pass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SetClientQueueConflationFilterRequest that = (SetClientQueueConflationFilterRequest) o;
        // Compares the cheap boolean first. Objects.equals treats two null filters as equal.
        return conflate == that.conflate &&
            Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes conflate to Boolean and hashes both fields, consistent with the
        // fields equals compares.
        return Objects.hash(filter, conflate);
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationFilterRequest{" +
            "filter='" + filter + '\'' +
            ", conflate=" + conflate +
            '}';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Insertion order puts "filter" before "conflate". A null filter is still put, as a null
        // value.
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("filter", filter);
        context.put("conflate", conflate);
        return context;
    }

}
