package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * SessionPropertiesFormatter is responsible for filtering session properties
 * corresponding to specific needs.
 * It obtains a list of property names and, given a session, returns the
 * corresponding Map of property keys and property values.
 * <p>
 * It needs to be instantiated with a list of journable properties, which
 * are allowed to include special constants for "fixed", "user", "all" and
 * "none" properties, as well as the $not modifier.
 * <p>
 * It maps a list of journable properties to an "internal" white or black
 * listing mechanism: "*F" White lists Fixed property names, "*U" White lists
 * user properties, "$all" selects all properties, "$none" is used for
 * filtering all properties and finally if "$not" is present in the user's
 * list, the filtering logic should be "inverted".
 */
@Immutable
public final class SessionPropertiesFormatter {
    /**
     * Chosen once in the constructor from the normalised list; every call to
     * formatJournableProperties uses the same strategy.
     */
    private final Formatter formatter;

    /**
     * Package-protected constructor. Creates a {@link
     * DefaultPropertiesFormatter}.
     */
    /* package */ SessionPropertiesFormatter() {
        // Behaves like "$none": only principal, id and type are produced.
        this.formatter = new DefaultPropertiesFormatter();
    }

    /**
     * Constructor.
     */
    public SessionPropertiesFormatter(List<String> journableSessionProperties) {
        // The input list must be non-empty and non-null, because normalisation reads its first
        // element; the normalised list itself is never empty.
        final List<String> normalisedProperties =
            normaliseSessionProperties(journableSessionProperties);
        // Only the first normalised entry selects the strategy; the remaining entries are
        // consulted only by the list and "$not" formatters.
        switch (normalisedProperties.get(0)) {
            case "$none":
                formatter = new DefaultPropertiesFormatter();
                break;

            case "$all":
                formatter = new AllPropertiesFormatter();
                break;

            case "*F":
                formatter = new FixedPropertiesFormatter();
                break;

            case "*U":
                formatter = new UserPropertiesFormatter();
                break;

            // The list passed on still begins with "$not", so the marker is part of the exclusion
            // list.
            case "$not":
                formatter = new NotPropertiesFormatter(normalisedProperties);
                break;

            default:
                formatter = new ListPropertiesFormatter(normalisedProperties);
                break;
        }
    }

    /**
     * Filters the given session according to the journable properties list
     * and the white listing strategy derived in the constructor.
     *
     * @param session to filter,
     * @return Map<String, ?> journable properties map.
     */
    public Map<String, ?> formatJournableProperties(
        SessionProperties session) {
        return formatter.formatJournableProperties(session);
    }

    /**
     * Determines a white or black listing filtering mechanism according to the
     * journable property names, which include special constants for "fixed",
     * "user", "all" or no properties, as well as the $not modifier.
     *
     * @param journableSessionProperties list of journable property names.
     * @return List<String> normalised session property list.
     */
    /* package */ List<String> normaliseSessionProperties(
        List<String> journableSessionProperties) {
        final List<String> normalisedProperties = new ArrayList<>();
        // "$not" is recognised case-insensitively and only as the first entry; it is re-added in
        // canonical form ahead of the cleaned entries.
        if ("$not".equalsIgnoreCase(journableSessionProperties.get(0))) {
            normalisedProperties.add("$not");
        }
        normalisedProperties.addAll(
            cleanPropertiesList(journableSessionProperties));

        // Fixed plus user properties together cover every property. For example, ["$user",
        // "$fixed"] becomes ["$all"] and ["$not", "$user", "$fixed"] becomes ["$none"].
        if (normalisedProperties.contains("*U")
            && normalisedProperties.contains("*F")) {
            return "$not".equals(normalisedProperties.get(0))
                // Excluding both fixed and user properties leaves none
                ? Arrays.asList("$none")
                // Leave only $all property
                : Arrays.asList("$all");
        } else if (normalisedProperties.isEmpty()) {
            // Nothing survived cleaning, for example when every entry was discarded, so only the
            // default fields are journaled.
            return Arrays.asList("$none");
        } else {
            return normalisedProperties;
        }
    }

    /**
     * Raw validation, cleanup and normalisation of the session property list.
     * Discards "unknown" properties, including encoding specified prefixed
     * properties ($*) that are not valid fixed properties.
     *
     * @param properties the original list of properties.
     * @return Set<String> the set of normalised properties.
     */
    private static Set<String> cleanPropertiesList(List<String> properties) {
        // A set, so duplicate names collapse and input order is not preserved.
        final Set<String> cleanProperties = new HashSet<>();
        for (String property : properties) {
            // Keywords match case-insensitively; kept property names retain their original case.
            switch (property.toLowerCase()) {
                case "$all":
                    // "$all" or "$none" anywhere returns at once and discards everything collected
                    // so far. For example, ["foo", "$none"] gives {"$none"}.
                    return Collections.singleton("$all");
                case "$none":
                    return Collections.singleton("$none");
                case "$fixed":
                    cleanProperties.add("*F");
                    break;
                case "$user":
                    cleanProperties.add("*U");
                    break;
                default:
                    // && binds tighter than ||, so a valid fixed property is kept even with a '$'
                    // prefix, while any other valid property is kept only if it does not start
                    // with '$'.
                    if (ServerPropertyUtils.isValidFixedSessionProperty(
                        property) ||
                        ServerPropertyUtils.isValidSessionProperty(
                            property) &&
                        property.charAt(0) != '$') {
                        cleanProperties.add(property);
                    }
            }
        }
        return cleanProperties;
    }

    /* package */ Class<?> getFormatterType() {
        // Package-private, exposing which strategy the constructor selected.
        return formatter.getClass();
    }

    /**
     * One strategy per formatter instance; implementations hold no mutable state.
     */
    private interface Formatter {
        Map<String, ?> formatJournableProperties(SessionProperties properties);
    }

    /**
     * Implementation of the "all" properties formatting strategy.
     */
    private static final class AllPropertiesFormatter implements Formatter {
        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            return properties.getAllProperties();
        }
    }

    /**
     * Implementation of the "fixed" properties formatting strategy.
     */
    private static final class FixedPropertiesFormatter implements Formatter {
        /**
         * The "*F" selector, which the class description gives as the fixed-property white list.
         */
        private static final Collection<String>
            FIXED_PROPERTIES_LIST =
            Collections.singletonList("*F");

        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            return properties.getProperties(FIXED_PROPERTIES_LIST);
        }
    }

    /**
     * Implementation of the "user" properties formatting strategy.
     */
    private static final class UserPropertiesFormatter implements Formatter {
        /**
         * The "*U" selector, which the class description gives as the user-property white list.
         */
        private static final Collection<String>
            USER_PROPERTIES_LIST =
            Collections.singletonList("*U");

        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            return properties.getProperties(USER_PROPERTIES_LIST);
        }
    }

    /**
     * Implementation of the "$none" properties formatting strategy.
     */
    private static final class DefaultPropertiesFormatter
        implements Formatter {
        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            // A LinkedHashMap keeps principal, id and type in that order; all three keys are
            // always present, whatever getProperty returns for each.
            final Map<String, Object> journableProperties =
                new LinkedHashMap<>();

            journableProperties.put("principal", properties.getProperty(
                "$Principal"));
            journableProperties.put("id", properties.getProperty(
                "$SessionId"));
            journableProperties.put("type", properties.getProperty(
                "$ClientType"));

            return journableProperties;
        }
    }

    /**
     * Implementation of the white listing properties formatting strategy.
     */
    private static class ListPropertiesFormatter
        implements Formatter {
        private final List<String> journableSessionProperties;

        /* package */ ListPropertiesFormatter(
            List<String> journableSessionProperties) {
            // Holds the list built by normaliseSessionProperties, not the caller's input list.
            this.journableSessionProperties = journableSessionProperties;
        }

        /**
         * Returns a map of session properties with only those specified in the
         * journable session properties.
         */
        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            return properties.getProperties(journableSessionProperties);
        }
    }

    /**
     * Implementation of the black listing properties formatting strategy.
     */
    private static class NotPropertiesFormatter
        implements Formatter {
        private final List<String> journableSessionProperties;

        /* package */ NotPropertiesFormatter(
            List<String> journableSessionProperties) {
            this.journableSessionProperties = journableSessionProperties;
        }

        /**
         * Returns a map of session properties without those specified in the
         * journable session properties.
         */
        @Override
        public Map<String, ?> formatJournableProperties(
            SessionProperties properties) {
            // The excluded names include the leading "$not" marker itself.
            return properties.getAllPropertiesExcluding(
                journableSessionProperties);
        }
    }
}
