package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;

public class HelperController {

    private Topic helperTopic;
    private Publisher publisher;
    private final HashMap<String, Helper> helpers = new HashMap<String, Helper>();
    private final HashMap<Helper, Topic> topics = new HashMap<Helper, Topic>();

    /**
     * Create a new HelperController.
     *
     * @param parentPublisher the parent publisher (must not be null!)
     */
    public HelperController(DiffusionPublisher parentPublisher) throws APIException {
        this.publisher = parentPublisher;
        helperTopic = parentPublisher.getRootTopic();
    }

    /**
     * Offer each helper the chance of dealing with the subscription.
     *
     * @param client the client that was subscribed
     * @param topic The topic subscribed to
     * @return the result of the first helper whose topic covers the subscribed topic, <code>false</code> when no
     *     helper's topic covers it.
     */
    public synchronized boolean subscription(Client client, Topic topic) {
        for (Helper helper : helpers.values()) {
            Topic root = topics.get(helper);
            // Topics are matched by name prefix, so a helper rooted at "a/b" also claims "a/bc".
            // The first match in HashMap iteration order wins, and that order is unspecified.
            if ((root != null) && (root.equals(topic) || (topic.getName().startsWith(root.getName())))) {
                return helper.subscription(client, topic);
            }
        }

        return false;
    }

    /**
     * Register helper.
     *
     * @param helper to registered
     * @return helperTopic created for helper
     * @throws APIException on error
     */
    public synchronized Topic register(Helper helper) throws APIException {
        String name = helper.getHelperName();

        // Registering under an existing name replaces the earlier helper and stops its topic
        // listening.
        if (helpers.containsKey(name)) {
            Helper oldHelper = helpers.remove(name);
            publisher.removeTopicListener(oldHelper);
            topics.remove(oldHelper);
        }

        Topic topic = helperTopic.addTopic(helper.getHelperTopicName());
        helpers.put(name, helper);
        topics.put(helper, topic);
        // Register the helper as the topic message listener for its topic
        publisher.addTopicListener(helper, MessageSourceType.TOPIC_CLIENT, topic.getName());
        publisher.addTopicListener(helper, MessageSourceType.SERVER, topic.getName());
        return topic;
    }

    /**
     * De-register Helper
     *
     * @param name name of helper
     */
    public synchronized void deregister(String name) {
        // After this, subscription() no longer offers topics to the helper, because it only
        // iterates the helpers map.
        Helper helper = helpers.remove(name);
        if (helper != null) {
            publisher.removeTopicListener(helper);
            topics.remove(helper);
        }
    }

    /**
     * Get the topic assigned to publisher
     *
     * @return Topic for this publisher
     */
    public Topic getRootTopic() {
        return helperTopic;
    }
}
