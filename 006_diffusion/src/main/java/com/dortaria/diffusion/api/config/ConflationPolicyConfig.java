package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface through which the ConflationPolicy configuration may be modified.
 */
public interface ConflationPolicyConfig extends Config {
    /**
     * Returns the conflation configuration that this conflation policy is part of.
     */
    ConflationConfig getConflation();

    /**
     * Returns the name of the conflation policy.
     */
    String getName();

    /**
     * Returns the mode of the conflation policy.
     */
    ConflationPolicyConfig.Mode getMode();

    /**
     * Returns the configured message matcher, specifying the Java class if not
     * a built-in matcher.
     */
    MessageMatcher getMatcher();

    /**
     * Returns the configured message merger, specifying the Java class and any configuration arguments.
     */
    MessageMerger getMerger();

    /**
     * Enumeration of policy modes. Currently the following modes
     * are defined:
     *
     * <UL>
     *  <LI>{@code REPLACE} - If a message already exists in the
     *  {@code ConflationBuffer} while adding a new message, it will be
     *  removed by whatever means necessary. Typically this will mean physically
     *  removing it from the queue (if it has already been sent to the client),
     *  or moving it to the head of the queue ready for delivery.</LI>
     *  <LI>{@code APPEND} - New messages, even if already exists in
     *  the buffer, will be added to the queue.
     * </UL>
     */
    public enum Mode {
        /**
         * Once the cache is overloaded, new can be appended to the end of
         * queue. If that data has already been added to the queue, the corresponding
         * old entry will be removed.
         */
        REPLACE,
        /**
         * Updates will be appended to the queue.
         */
        APPEND;

        /**
         * Map from constant name, as declared and in lowercase, to {@link Mode}.
         */
        private static final Map<String, Mode> theStringToEnum = new HashMap<String, Mode>();

        static {
            // Initialize map from constant name to mode
            for (Mode m : values()) {
                // Each mode is stored under its declared name and under its lowercase form, so
                // REPLACE is stored under "REPLACE" and "replace".
                theStringToEnum.put(m.toString(), m);
                theStringToEnum.put(m.toString().toLowerCase(), m);
            }
        }

        /**
         * Returns the Mode represented by the specified String.
         * If the String does not represent a Mode, null is returned.
         *
         * @param symbol The String to parse.
         */
        public static Mode fromString(String symbol) {
            // The symbol is not normalised. Only "APPEND" or "append" match, while mixed case such
            // as "Append" or surrounding spaces find no key and return null. A null symbol also
            // returns null rather than throwing, since HashMap accepts a null key and simply has
            // no entry for it.
            return theStringToEnum.get(symbol);
        }
    }
}
