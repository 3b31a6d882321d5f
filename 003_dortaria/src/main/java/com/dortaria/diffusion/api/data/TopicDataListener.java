package com.dortaria.diffusion.api.data;

/**
 * Topic Data Listener
 * 
 * @see TopicData
 */
public interface TopicDataListener {

	/**
	 * Indicate that data for a topic has changed
	 * 
	 * @param data the topic data
	 */
	public void topicDataChanged(TopicData data);
}
