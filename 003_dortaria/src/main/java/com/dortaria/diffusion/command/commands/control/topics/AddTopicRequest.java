/*
 * Immutable value holding the topic path, an integer details reference, topic details and optional
 * content of an add topic request. Equality and hashing cover all four fields, with null content
 * treated as a value that equals only null content. AddTopicRequestSerialiser writes and reads
 * these fields in the same order as the constructor takes them.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Request object for stream add topic request.
 *
 */
@Immutable
public final class AddTopicRequest {

  private final String theTopicPath;
  private final int theDetailsReference;
  private final TopicDetails theTopicDetails;
  private final Content theContent;


  /**
   * Constructor with all critical fields.
   *
   * @param topicPath topic path
   * @param reference details reference
   * @param topicDetails topic details
   * @param content topic content, null implies no content
   */
  public AddTopicRequest(String topicPath, int reference, TopicDetails topicDetails, Content content) {
    theTopicPath = topicPath;
    theDetailsReference = reference;
    theTopicDetails = topicDetails;
    theContent = content;
  }


  /**
   * @return topic path
   */
  public String getTopicPath() {
    return theTopicPath;
  }


  /**
   * @return topic details
   */
  public TopicDetails getTopicDetails() {
    return theTopicDetails;
  }


  /**
   * @return optional content, null implies no content
   */
  public Content getContent() {
    return theContent;
  }


  /**
   * @return details reference
   */
  public int getReference() {
    return theDetailsReference;
  }


  /**
   * Path and details are dereferenced without null checks, so equals and hashCode require both to
   * be non-null. There is no identity shortcut, so comparing an object with itself still checks
   * every field.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    final AddTopicRequest other = (AddTopicRequest) obj;
    return theTopicPath.equals(other.theTopicPath)
           && theDetailsReference == other.theDetailsReference
           && theTopicDetails.equals(other.theTopicDetails)
           && equalsContent(other);
  }


  /**
   * Null content equals only null content; otherwise Content.equals decides.
   */
  private boolean equalsContent(AddTopicRequest other) {
    if (theContent == null) {
      return other.theContent == null;
    }
    else {
      return theContent.equals(other.theContent);
    }
  }


  @Override
  public int hashCode() {
    // Accumulates from 17 with multiplier 31. For path hash 1, reference 2, details hash 3 and no
    // content: 17*31+1 = 528, then 528*31+2 = 16370, then 16370*31+3 = 507473.
    int result = 17;

    result = result * 31 + theTopicPath.hashCode();
    result = result * 31 + theDetailsReference;
    result = result * 31 + theTopicDetails.hashCode();

    // Null content adds no term, consistent with equalsContent treating two nulls as equal.
    if (theContent != null) {
      result = result * 31 + theContent.hashCode();
    }

    return result;
  }


  @Override
  public String toString() {
    // Produces, for example, "Add Topic :a[2] (details)"; the content is appended in brackets only
    // when present.
    final StringBuilder sb = new StringBuilder("Add Topic :");

    sb.append(theTopicPath).append("[").append(theDetailsReference).append("]");

    sb.append(" (").append(theTopicDetails).append(")");

    if (theContent != null) {
      sb.append(" [").append(theContent).append("]");
    }

    return sb.toString();
  }

}
