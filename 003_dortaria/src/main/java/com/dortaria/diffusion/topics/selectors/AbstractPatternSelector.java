package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

/**
 * Selector that uses patterns (REs) in some way.
 *
 */
@Immutable
abstract class AbstractPatternSelector extends AbstractTopicSelector {

    /**
     * Qualifier for selectors matching descendants.
     */
    protected static enum DescendantQualifier {
        /**
         * Indicates that the expressions match path result.
         */
        MATCH,

        /**
         * Indicates that the expressions matching the descendants
         * of the path under the path result.
         */
        DESCENDANTS_OF_MATCH,

        /**
         * Indicates that the expression matches the path result and
         * also matching descendants.
         */
        MATCH_AND_DESCENDANTS;

        /**
         * @return {@code true} if the result includes a match,
         *         {@code false} otherwise
         */
        public boolean includesMatch() {
            // Only DESCENDANTS_OF_MATCH excludes the match itself, only MATCH excludes
            // descendants, and MATCH_AND_DESCENDANTS includes both.
            return !equals(DESCENDANTS_OF_MATCH);
        }

        /**
         * @return {@code true} if the result includes descendants,
         *         {@code false} otherwise
         */
        public boolean includesDescendants() {
            return !equals(MATCH);
        }
    }

    private final DescendantQualifier descendantQualifier;

    /**
     * Indicates whether the match, its descendants, or both should be selected.
     *
     * @return the descendant qualifier
     */
    protected final DescendantQualifier getDescendantQualifier() {
        return descendantQualifier;
    }

    /**
     * Creates an instance.
     *
     * @param type the type
     * @param remainder the textual representation without the type prefix
     * @param descendantQualifier the qualifier for descendants
     */
    public AbstractPatternSelector(
        Type type,
        String remainder,
        DescendantQualifier descendantQualifier) {
        super(type, remainder);
        this.descendantQualifier = descendantQualifier;
    }

    /**
     * Parses a part/path/full path mode (//, / or nothing) from a pattern expression.
     *
     * @param remainder The expression
     * @return the mode and remainder, never {@code null}
     */
    protected static final Pair<DescendantQualifier, String> parseMode(String remainder) {
        final DescendantQualifier mode;
        final String withoutMode;
        // The "//" test must come before "/", because every string ending in "//" also ends in
        // "/". For example, "a/b//" gives MATCH_AND_DESCENDANTS with "a/b", "a/b/" gives
        // DESCENDANTS_OF_MATCH with "a/b", and "a/b" gives MATCH unchanged. Only one suffix is
        // removed: "a///" gives MATCH_AND_DESCENDANTS with "a/".
        if (remainder.endsWith("//")) {
            mode = DescendantQualifier.MATCH_AND_DESCENDANTS;
            withoutMode = remainder.substring(0, remainder.length() - 2);
        } else if (remainder.endsWith("/")) {
            mode = DescendantQualifier.DESCENDANTS_OF_MATCH;
            withoutMode = remainder.substring(0, remainder.length() - 1);
        } else {
            mode = DescendantQualifier.MATCH;
            withoutMode = remainder;
        }
        return Pair.of(mode, withoutMode);
    }

    /**
     * Compile a regular expression statically, adding context to any compile
     * failures.
     *
     * <p>Context might be something like "part #3 of "c/d/\d++//"".
     *
     * @param expression The expression to compile
     * @param context Context on all exceptions
     * @return A {@link Pattern}, never {@code null}
     */
    protected static final Pattern compileRegularExpression(String expression, String context) {
        // The empty expression is rejected here explicitly, because Pattern.compile would accept
        // it.
        if (expression.isEmpty()) {
            throw new IllegalArgumentException(
                "An empty regular expression will never match. [" + context + "]");
        }
        try {
            return Pattern.compile(expression);
        } catch (PatternSyntaxException e) {
            // PatternSyntaxException is itself an IllegalArgumentException. It is rethrown with
            // the context added and the original kept as the cause, so callers handle a single
            // exception type.
            throw new IllegalArgumentException(
                "Bad regular expression [" + e.getMessage() + ", " + context + "]", e);
        }
    }
}
