package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * A cache of result of topic selections, used when processing
 * a delta of selections changes and an update to a topic selection
 * tree.
 * <P>
 * Selects calls are cached during selections tree updates and selection
 * changes to efficiently handle large numbers of selections.
 */
public interface SelectionCache {

    /**
     * No cache implementation. Suitable for when selection is intermittent.
     */
    SelectionCache NO_CACHE = new SelectionCache() {
        @Override
        public boolean selects(
            final TopicSelections selections,
            final String topicPath,
            final SelectsFunction notFound) {
            // Passes itself to the calculation, so nested lookups are uncached too and every call
            // recomputes.
            return notFound.apply(
                this,
                topicPath);
        }

        @Override
        public boolean confirmSelects(
            final InternalTopicSelector selector,
            final String topicPath) {
            // Delegates straight to the selector and stores no result.
            return selector.confirmSelects(topicPath);
        }

        @Override
        public void reset() {
            // Nothing to do
        }
    };
    
    /**
     * Functional interface used to calculate cache entry.
     */
    @FunctionalInterface
    static interface SelectsFunction {
        /**
         * Receives the cache so that the calculation can make nested lookups through it.
         */
        boolean apply(final SelectionCache cache, final String topicPath);
    }
    
    /**
     * As per {@link TopicSelections#selects(String, SelectionCache)} but
     * caches results of selections tests.
     * 
     * @param selections the set of selections 
     * @param topicPath the topic path
     * @param notFound callback to calculate result
     * @return {@code true} if selection selects topic path
     */
    public boolean selects(
        final TopicSelections selections,
        final String topicPath,
        final SelectsFunction notFound);

    /**
     * Determine if a change to {@link InternalTopicSelector} is in fact
     * selecting a given {@code topicPath}.
     * 
     * @param selector internal selector to check
     * @param topicPath the path to check
     * 
     * @return {@code true} if selector selects {@code topicPath}
     */
    public boolean confirmSelects(
        final InternalTopicSelector selector,
        final String topicPath);
    
    /**
     * Resets the cache.
     */
    public void reset();
}
