package com.dortaria.diffusion.api.message;

/**
 * A MessageFilter can be specified in {@link TopicClient.Session#addFilteredTopic
 * addFilteredTopic} or
 * {@link com.dortaria.diffusion.api.topic.cachemaster.TopicEventConsumer.Session#addTopicFilter
 * addFilteredTopic}. The <tt>selectMessage</tt>
 * method is called before a {@link TopicMessage} is sent to a
 * {@link TopicClient} or stored on a
 * {@link com.dortaria.diffusion.api.topic.cachemaster.CacheMaster CacheMaster}, and enables the
 * message to be passed on unaltered, mutated or completely replaced.
 *
 */
public interface MessageFilter {
    /**
     * Called by the Diffusion client API before a Topic Message is processed. The filter can return a message, or null
     * to block the message.
     *
     * @param message the message to be sent to a topic client, or stored on a Cache Master.
     * @return the message to send or store, or null to block the message.
     */
    public TopicMessage selectMessage(TopicMessage message);
}
