package com.dortaria.diffusion.topics;

/**
 * Interface for topic like objects that can be bound to a topic path.
 */
public interface PathBinding {

    /**
     * @return the path to which this object is bound. This object can be found
     * on the topic tree using this path.
     */
    String getPath();

}
