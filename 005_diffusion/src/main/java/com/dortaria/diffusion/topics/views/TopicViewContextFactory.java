package com.dortaria.diffusion.topics.views;

/**
 * Factory for {@link TopicViewContext} objects.
 */
public interface TopicViewContextFactory {

    /**
     * Returns the context for the source and view.
     *
     * @param source the source
     * @param view the {@link TopicViewModel}
     * @return the {@link TopicViewContext}
     */
    TopicViewContext getContext(
        ReferenceSource source,
        TopicViewModel view);
}
