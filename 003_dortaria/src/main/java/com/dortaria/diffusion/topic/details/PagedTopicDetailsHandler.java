package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.paged.PagedTopicDataImpl;

/**
 * Partial {@link AbstractTopicDetailsHandler} for paged topics.
 *
 * @param <T> type of generated topic details
 */
abstract class PagedTopicDetailsHandler<T extends TopicDetails>
    extends AbstractTopicDetailsHandler<T> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  public PagedTopicDetailsHandler(ApplicationContainer applicationContainer) {
    super(applicationContainer);
  }

  /**
   * Translates duplicates policy to internal representation.
   *
   * @param attributes attributes
   * @param data resultant data
   */
  final void setDuplicatesPolicy(
      PagedTopicDetails.Attributes attributes, PagedTopicDataImpl data) {
    // The codes "F", "L" and "N" must stay in step with getDuplicatesPolicy, or policies will not
    // survive the round trip.
    switch (attributes.getDuplicatesPolicy()) {
    case FIRST:
      data.setDuplicatesPolicy("F");
      break;
    case LAST:
      data.setDuplicatesPolicy("L");
      break;
    case NOT_ALLOWED:
      data.setDuplicatesPolicy("N");
    default:
      break;
    }
  }

  /**
   * Translates duplicates policy from internal representation.
   *
   * @param data data
   * @return duplicates policy
   */
  final PagedTopicDetails.Attributes.Duplicates getDuplicatesPolicy(
      PagedTopicDataImpl data) {
    // Any code other than "F" or "L", null included, is reported as NOT_ALLOWED.
    String duplicatesCode = data.getDuplicatesPolicyCode();
    if ("F".equals(duplicatesCode)) {
      return PagedTopicDetails.Attributes.Duplicates.FIRST;
    }
    if ("L".equals(duplicatesCode)) {
      return PagedTopicDetails.Attributes.Duplicates.LAST;
    }
    return PagedTopicDetails.Attributes.Duplicates.NOT_ALLOWED;
  }
}
