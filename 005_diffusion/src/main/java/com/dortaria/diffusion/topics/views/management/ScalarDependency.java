package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

/**
 * Interface for defining the required values of the dependency.
 */
public interface ScalarDependency {
    /**
     * @return the dependent topic.
     */
    ReferenceSource getDependentTopic();

    /**
     * @return the view context the dependency is for.
     */
    TopicViewContext getViewContext();

    /**
     * @return the pointer into the topic.
     */
    JSONPointer getPointer();
}
