package com.dortaria.diffusion.api.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MNode;

/**
 * <code>TopicDataWithMetadata</code> is an interface for topic data types that
 * support or require topic metadata.
 */
public interface TopicDataWithMetadata {
//==============================================================================
//== METHODS ===================================================================
//==============================================================================

    /**
     * Get the metadata node of the topic data.
     * 
     * @return metadata node of the topic data
     */
    MNode getMetadataNode();

    /**
     * Set the data model for the topic.
     * 
     * @param metadataNode data model for the topic
     * 
     * @throws APIException if the metadata node cannot be set
     */
    void setMetadataNode(MNode metadataNode) throws APIException;

    /**
     * Test if the topic data requires metadata on creation.
     * 
     * If it does, a metadata node MUST be set BEFORE the topic is created.
     * 
     * @return <samp>true</samp> if the topic data requires metadata on creation
     */
    boolean isMetadataMandatory();

}
