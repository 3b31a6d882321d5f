package com.dortaria.diffusion.client.topics;

/**
 * Topic selector interface.
 */
public interface TopicSelector {

    /**
     * Character used as prefix for topic path expression.
     */
    char PATH_PREFIX = '>';

    /**
     * Character used as prefix for split topic path pattern expression.
     */
    char SPLIT_PATH_PATTERN_PREFIX = '?';

    /**
     * Character used as prefix for full topic path pattern expression.
     */
    char FULL_PATH_PATTERN_PREFIX = '*';

    /**
     * Character used as prefix for selector set expressions.
     */
    char SELECTOR_SET_PREFIX = '#';

    /**
     * Topic selector types.
     *
     */
    public enum Type {
        /** Simple topic path. */
        PATH(PATH_PREFIX),

        /** Topic path pattern where each path element is expression. */
        SPLIT_PATH_PATTERN(SPLIT_PATH_PATTERN_PREFIX),

        /** Full topic path pattern. */
        FULL_PATH_PATTERN(FULL_PATH_PATTERN_PREFIX),

        /** Selector set expression. */
        SELECTOR_SET(SELECTOR_SET_PREFIX);

        /**
         * Each type holds exactly one of the prefix constants declared above, and the four
         * prefixes are distinct.
         */
        private final char expressionPrefix;

        /**
         * Constants pass the interface prefix constants rather than literals, so each type stays
         * in step with those constants.
         */
        private Type(char expressionPrefix) {
            this.expressionPrefix = expressionPrefix;
        }

        /**
         * Get the character used as prefix for expressions of corresponding
         * type.
         *
         * @return the character.
         */
        public char getExpressionPrefix() {
            // This is the leading character used for expressions of this type, for example '>' for
            // PATH.
            return expressionPrefix;
        }
    }

    /**
     * Get the type of this selector.
     *
     * @return the type.
     */
    Type getType();

    /**
     * Get the path prefix: the leading topic path parts of the expression that hold no pattern.
     *
     * @return the path prefix, or an empty string if there is none.
     */
    String getPathPrefix();

    /**
     * Get the expression of this selector.
     *
     * @return the topic selector expression.
     */
    String getExpression();

    /**
     * Returns true if the selector selects the specified
     * topic and false otherwise.
     *
     * @param path the topic path.
     * @return whether the selector selects the topic.
     */
    boolean selects(String path);
}
