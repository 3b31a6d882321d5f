/*
 * Holds the key and value pairs produced by HTTPAuthorizationHeaderParser and looks up a value by
 * key. The key is lower-cased to match the stored keys. The first matching pair wins, and a null
 * or absent key gives null.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.collections.ExpandableArray;

final class HTTPAuthorizationHeaderParameters {

    private final ExpandableArray<String[]> theHeaders;

    HTTPAuthorizationHeaderParameters(final ExpandableArray<String[]> parameters) {
        theHeaders = parameters;
    }

    String findValue(final String key) {
        if (key == null) {
            return null;
        }

        final String normalisedKey = key.toLowerCase();
        for (final String[] entry: theHeaders) {
            if (normalisedKey.equals(entry[0])) {
                return entry[1];
            }
        }
        return null;
    }
}
