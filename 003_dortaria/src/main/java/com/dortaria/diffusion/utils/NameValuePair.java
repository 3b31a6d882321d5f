package com.dortaria.diffusion.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data type used to carry names and values around together.
 */
public final class NameValuePair {
    // Property name.
    private String theName;

    // Property value.
    private Object theValue;

    /**
     * Construct with the specified name and value.
     *
     * @param name
     *            The property name.
     * @param value
     *            The property value.
     */
    public NameValuePair(final String name, final Object value) {
        theName = name;
        theValue = value;
    }

    /**
     * The property name.
     *
     * @return The property name.
     */
    public String getName() {
        return theName;
    }

    /**
     * The property value.
     *
     * @return the property value.
     */
    public Object getValue() {
        return theValue;
    }

    /**
     * Iterate over the given name-value pair(s) and update the given map.
     *
     * @param map The map to update
     * @param pairs The pairs to add to the map.
     *
     * @return The updated map.
     */
    public static Map<String, Object> updateMap(final Map<String, Object> map, final NameValuePair... pairs) {
        // An explicit null array leaves the map unchanged. Calling with no pairs passes an empty
        // array, which also changes nothing.
        if (pairs != null) {
            for (final NameValuePair pair : pairs) {
                // A later pair with the same name overwrites the earlier value. In a LinkedHashMap
                // the key keeps its first position. A null element throws NullPointerException.
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }

    /**
     * Iterates over the given pairs and stores them in a new map as name-value pairs. The map is
     * a {@link LinkedHashMap} to preserve the order of the pairs when iterating.
     *
     * @param pairs The pairs to add to the map.
     * @return A new map with given name-value pairs.
     */
    public static Map<String, Object> createLinkedMap(final NameValuePair... pairs) {
        // Insertion order follows argument order, apart from repeated names.
        return updateMap(new LinkedHashMap<String, Object>(), pairs);
    }
}
