package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;

/**
 * @see TopicViewProcess
 */
public interface Statement {
    
    /**
     * Process the source and return result.
     * @param source source document
     * @return result document
     */
    Cursor process(Cursor source);
    
}
