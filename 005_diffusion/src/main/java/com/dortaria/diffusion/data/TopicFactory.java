package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Creates topics of each kind from a specification. The caller supplies the topic id; the
 * implementation picks the concrete class from the specification's topic type. Every method
 * reports an invalid or unsupported specification through the checked
 * TopicAddSpecificationException, so callers handle one failure path for bad specifications.
 */
public interface TopicFactory {

  /**
   * Creates a new master topic.
   *
   * @param id the ID for the topic to be created.
   * @param path the path for the topic to be created.
   * @param initialState The initial state of the new topic.
   * @param isReplicated {@code true} if this topic is on a replication stream
   *                                 the data will be initialised on the first
   *                                 replication update.
   * @param specification The {@link TopicSpecification} to use for the topic.
   * @param topicRemovalMonitor Something to observe topic removal.
   * @return The new topic.
   * @throws TopicAddSpecificationException if the specification is invalid.
   */
  UniversalTopic newTopic(
      int id,
      String path,
      TopicState initialState,
      boolean isReplicated,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor) throws TopicAddSpecificationException;

  /**
   * Creates a new topic with an initial value that has not been published.
   *
   * @param id the ID for the topic to be created.
   * @param path the path for the topic to be created.
   * @param initialState The initial state of the new topic.
   * @param isReplicated {@code true} if this topic is on a replication stream.
   *                     The data will be initialised on the first replication
   *                     update.
   * @param specification The {@link TopicSpecification} to use for the topic.
   * @param topicRemovalMonitor Something to observe topic removal.
   * @param initialValue The initial value of the topic.
   * @return The new topic.
   * @throws TopicAddSpecificationException if the specification is invalid.
   */
  UniversalTopic newTopicWithUnpublishedValue(
      int id,
      String path,
      TopicState initialState,
      boolean isReplicated,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor,
      IBytes initialValue) throws TopicAddSpecificationException;

  /**
   * Creates a new reference topic.
   *
   * @param id the ID for the topic to be created.
   * @param path the path for the topic to be created.
   * @param matchedTopic The topic to reference.
   * @param initialState The initial state of the new topic.
   * @param specification The {@link TopicSpecification} to use for the topic.
   * @param topicView The model of the topic's view state.
   * @return The new topic.
   * @throws TopicAddSpecificationException if the specification is invalid.
   */
  ReferenceTopic newReferenceTopic(
      int id,
      String path,
      ReferenceSource matchedTopic,
      TopicState initialState,
      TopicSpecification specification,
      TopicViewModel topicView) throws TopicAddSpecificationException;

  /**
   * Creates a new remote topic.
   *
   * @param id the ID for the topic to be created.
   * @param path the path for the topic to be created.
   * @param specification The {@link TopicSpecification} to use for the topic.
   * @param topicRemovalMonitor Something to observe topic removal.
   * @param remoteServerContext Contextual parameters from the remote server.
   * @return The new topic.
   * @throws TopicAddSpecificationException if the specification is invalid.
   */
  RemoteTopic newRemoteTopic(
      int id,
      String path,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor,
      RemoteServerContext remoteServerContext) throws TopicAddSpecificationException;
}
