package com.dortaria.diffusion.client.topics;

/**
 * Makes {@link TopicSelector}s from their expressions.
 */
public interface TopicSelectors {

    /**
     * @param expression a topic selector expression
     * @return the selector
     * @throws IllegalArgumentException if the expression is not valid
     */
    TopicSelector parse(String expression) throws IllegalArgumentException;
}
