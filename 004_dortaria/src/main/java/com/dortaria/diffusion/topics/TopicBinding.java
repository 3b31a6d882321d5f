package com.dortaria.diffusion.topics;

/**
 * Defines a registered binding relationship between a layer7 entity.
 */
public interface TopicBinding {

    /**
     * Returns the path of the node that the entity is bound to.
     *
     * @return the path
     */
    String getNodePath();

}
