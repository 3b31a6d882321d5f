package com.dortaria.diffusion.api.data.custom;

import com.dortaria.diffusion.api.data.PublishingTopicData;

/**
 * The <code>CustomTopicData</code> interface can be implemented by "application" Java classes
 * to create custom topics.
 */
public interface CustomTopicData extends PublishingTopicData {

    /**
     * Return the custom topic data handler.
     * 
     * @return the custom topic data handler associated with this custom topic
     */
    public CustomTopicDataHandler getHandler();
    
    /**
     * Set the update mode - do update methods on the custom topic data handler
     * throw errors?
     * 
     * @param updateErrors - update mode
     * <samp>true</samp> - throw errors, 
     * <samp>false</samp> - do not throw errors
     */
    public void setUpdateErrors(boolean updateErrors);

}
