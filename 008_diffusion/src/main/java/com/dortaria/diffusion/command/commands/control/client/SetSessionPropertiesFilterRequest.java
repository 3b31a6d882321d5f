/*
 * Holds a filter string, a map of properties to overwrite and a list of property names to remove,
 * as one value that can be compared, hashed, printed and journaled. equals, hashCode and toString
 * all use the same three fields. getJournableContext exposes them under the keys filter, overwrite
 * and remove. The serialiser in this package writes and reads these same three values.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to for the server to set the given properties on all present
 * sessions that match the supplied filter.
 *
 */
@Immutable
public final class SetSessionPropertiesFilterRequest implements Journable {

    private final String filter;

    /**
     * Property keys and the values to set for them. The serialiser sends an empty map as a lone
     * flag byte and reads it back as an empty map.
     */
    private final Map<String,String> overwriteProperties;

    private final List<String> removeProperties;

    /**
     * Constructor.
     *
     * @param filter
     * @param overwriteProperties
     * @param removeProperties
     */
    public SetSessionPropertiesFilterRequest(
        String filter,
        Map<String,String> overwriteProperties,
        List<String> removeProperties) {

        this.filter = filter;
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the overwriteProperties
     */
    public Map<String,String> getOverwriteProperties() {
        return overwriteProperties;
    }

    /**
     * @return the removeProperties
     */
    public List<String> getRemoveProperties() {
        return removeProperties;
    }

    @Override
    public int hashCode() {
        // Every field is dereferenced here, so all three must be non-null. The result is
        // h(filter)*961 + h(map)*31 + h(list), wrapping on int overflow, and it is the same for
        // any two requests that equals accepts.
        int result = filter.hashCode();
        result = 31 * result + overwriteProperties.hashCode();
        result = 31 * result + removeProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SetSessionPropertiesFilterRequest)) {
            return false;
        }
        SetSessionPropertiesFilterRequest other =
            (SetSessionPropertiesFilterRequest) o;
        return
            filter.equals(other.filter) &&
            overwriteProperties.equals(other.overwriteProperties) &&
            removeProperties.equals(other.removeProperties);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(),
            filter,
            overwriteProperties,
            removeProperties);
    }

    @Override
    public Map<String,Object> getJournableContext() {
        // Insertion order is kept, so journal entries list filter, overwrite and remove in that
        // order.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("filter", filter);
        context.put("overwrite", overwriteProperties);
        context.put("remove", removeProperties);
        return context;
    }

}
