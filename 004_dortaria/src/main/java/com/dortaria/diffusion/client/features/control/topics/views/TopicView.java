package com.dortaria.diffusion.client.features.control.topics.views;

import java.util.Set;

/**
 * A named topic view: a specification that maps source topics to reference topics.
 */
public interface TopicView {

    /**
     * @return the name of the topic view
     */
    String getName();

    /**
     * @return the specification of the topic view
     */
    String getSpecification();

    /**
     * @return the roles used when evaluating the topic view
     */
    Set<String> getRoles();
}
