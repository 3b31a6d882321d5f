package com.dortaria.diffusion.command.commands.control.topics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Result payload for a subscriptions get all selectors request command.
 *
 */
@Immutable
public final class GetSelectorsResult {

    /**
     * This is a read-only view over the map the caller passed in.
     */
    private final Map<String, List<StringTopicSelection>> theScopeMap;

    /**
     * Constructor.
     *
     * @param selectorMap
     *      map of scopes to selections
     */
    public GetSelectorsResult(Map<String, List<StringTopicSelection>> selectorMap) {
        // unmodifiableMap throws on a null map. It wraps rather than copies, so later changes to
        // the caller's map still show here, and the lists inside stay as mutable as they were.
        this.theScopeMap = Collections.unmodifiableMap(selectorMap);
    }

    /**
     * Get the map of scopes to selections.
     *
     * @return an unmodifiable map of scopes to their selections
     */
    public Map<String, List<StringTopicSelection>> getScopeMap() {
        return theScopeMap;
    }

    @Override
    public int hashCode() {
        return theScopeMap.hashCode();
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetSelectorsResult)) {
            return false;
        }
        GetSelectorsResult other = (GetSelectorsResult) obj;
        // Map equality ignores the map class and entry order but compares each scope's list in
        // order.
        return theScopeMap.equals(other.theScopeMap);
    }

    @Override
    public String toString() {
        return "GetSelectorsResult [Scope Map=" + theScopeMap + "]";
    }

}
