package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Map;

/**
 *
 * An internal view of {@link TopicSpecificationFactory}.
 *
 */
public interface InternalTopicSpecificationFactory {

  /**
   * Create a {@link InternalTopicSpecification} from properties and type.
   *
   * @param type
   *          the topic type
   * @param properties
   *          the properties
   * @return an {@link InternalTopicSpecification}
   * @throws IllegalArgumentException
   *           if the type or the properties are invalid.
   */
  InternalTopicSpecification<?> newInternalTopicSpecification(TopicType type, Map<String, String> properties)
      throws IllegalArgumentException;

  /**
   * Intern a {@link TopicSpecification}.
   *
   * @param topicSpecification
   *          the topic specification
   * @return an {@link InternalTopicSpecification}
   * @throws IllegalArgumentException
   *           if the type or the properties are invalid.
   */
  InternalTopicSpecification<?> intern(TopicSpecification topicSpecification) throws IllegalArgumentException;

}
