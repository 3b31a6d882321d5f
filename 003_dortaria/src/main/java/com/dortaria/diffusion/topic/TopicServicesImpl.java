/*
 * Exposes topic operations by delegating to three collaborators supplied at construction: the
 * publisher adds and removes single topics by name, the topic tree resolves names and holds
 * listeners, and the details manager builds topic details. removeTopics works on whichever
 * publisher is passed in, not the stored one, selecting matches from that publisher's tree and
 * removing each. Several methods cast API types to TopicImpl, so they expect topics produced by
 * that implementation.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.publisher.BasePublisherAccess;
import com.dortaria.diffusion.topic.details.TopicAddException;
import com.dortaria.diffusion.topic.details.TopicDetailsManager;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the services available to the TopicTree when initialised.
 *
 */
public final class TopicServicesImpl implements TopicServices {
    private static final Logger LOG = LoggerFactory.getLogger(
        TopicServicesImpl.class);
    /**
     * The publisher, used to add topics to the tree.
     */
    private Publisher thePublisher;

    /**
     * Provides the details of topics.
     */
    private TopicDetailsManager theTopicDetailsManager;

    /**
     * The topic tree.
     */
    private TopicTree theTopicTree;

    /**
     * Create the impl.
     * @param topicDetailsManager
     */
    public TopicServicesImpl(Publisher publisher,
        TopicTree topicTree, TopicDetailsManager topicDetailsManager) {
        this.thePublisher = publisher;
        this.theTopicTree = topicTree;
        this.theTopicDetailsManager = topicDetailsManager;
    }

    /**
     * Topic creation goes through BasePublisherAccess with the stored publisher, so a
     * TopicAddException raised there reaches the caller unchanged.
     */
    @Override
    public Topic addTopic(String name, TopicDetails details, Content content)
        throws TopicAddException {
        return BasePublisherAccess.addTopic(
            thePublisher, name, null, details, content);
    }

    @Override
    public Topic getTopicByName(String topicName) {
        return this.theTopicTree.getTopic(topicName);
    }

    /**
     * The cast requires the topic to be a TopicImpl; any other Topic implementation fails here
     * with ClassCastException.
     */
    @Override
    public void setReplicated(Topic topic) {
        ((TopicImpl)topic).setReplicated(true);
    }

    @Override
    public void addListener(TopicTreeListener theServerSideTree) {
        this.theTopicTree.addTopicTreeListener(theServerSideTree);
    }

    @Override
    public void removeListener(TopicTreeListener theServerSideTree) {
        this.theTopicTree.removeTopicTreeListener(theServerSideTree);
    }

    @Override
    public boolean removeTopic(String topicName) {
        return this.thePublisher.removeTopic(topicName);
    }

    @Override
    public void removeTopics(Publisher publisher, InternalTopicSelector selector) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} Removing topics {}", publisher, selector);
        }
        // The cast assumes the publisher's tree is an InternalTopicSelector.TreeNode; its
        // TopicImpl element type is unchecked, so a different element type would only fail later,
        // when the selected topics are used.
        final InternalTopicSelector.TreeNode<TopicImpl> topicTree =
            (InternalTopicSelector.TreeNode<TopicImpl>) publisher.getTopicTree();

        // Matches are collected into this list first, so removal starts only after the selector
        // has finished walking the tree.
        final List<TopicImpl> topics = new ArrayList<>();
        selector.selectFrom(topicTree, topics);

        for (TopicImpl topic : topics) {
            // The result of each removal is only logged; a topic that is not removed does not stop
            // the loop.
            boolean removed = topic.remove();
            LOG.debug(
                "{} Removed topic {}={}",
                publisher, topic, removed);
        }
    }

    @Override
    public TopicDetails getTopicDetails(String path, TopicDetails.Level type) {
        TopicDetails topicDetails;
        // To get the stored details, we need the topic object
        TopicImpl topic =
            (TopicImpl) theTopicTree.getTopic(path);
        // A path with no topic gives TopicDetailsImpl.NONE instead of consulting the details
        // manager.
        if (topic == null) {
            topicDetails = TopicDetailsImpl.NONE;
        } else {
            topicDetails = theTopicDetailsManager.getTopicDetails(topic, type);
        }
        return topicDetails;
    }

    @Override
    public TopicDetailsManager getTopicDetailsManager() {
        return theTopicDetailsManager;
    }

}
