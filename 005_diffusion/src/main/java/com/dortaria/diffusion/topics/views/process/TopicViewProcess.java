package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;

/**
 * Process to mutate JSON object. 
 * <p>
 * Implementations must be thread-safe
 *
 * @see TopicViewProcessImpl
 */
public interface TopicViewProcess {

    /**
     * Executes the process against the supplied JSON object.
     * @param before JSON before
     * @return JSON after or null if no statement executed
     */
    Cursor execute(Cursor before);
    
}
