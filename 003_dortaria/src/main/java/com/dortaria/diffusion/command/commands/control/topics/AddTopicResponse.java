package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.ByteEncodedEnum;

import net.jcip.annotations.Immutable;

/**
 * Response to an add topic request.
 *
 */
@Immutable
public final class AddTopicResponse {

  /**
   * These are shared instances for statuses that carry no reason. The serialiser returns them on
   * read, so every OK response may be the same object.
   */
  public static final AddTopicResponse OK = new AddTopicResponse(Status.OK);
  public static final AddTopicResponse OK_CACHED = new AddTopicResponse(Status.OK_CACHED);
  /**
   * RECACHE holds the CACHE_FAILURE status; the constant name differs from the status name.
   */
  public static final AddTopicResponse RECACHE = new AddTopicResponse(Status.CACHE_FAILURE);

  private final Status theStatus;
  /**
   * Set only for FAIL, and null for every other status.
   */
  private final TopicAddFailReason theFailReason;

  /**
   * Constructor for default success and failure responses
   *
   * @param status status of default response
   */
  private AddTopicResponse(Status status) {
    theStatus = status;
    theFailReason = null;
  }


  /**
   * Constructor for topic add request that was rejected.
   *
   * @param failReason reason for rejection
   */
  public AddTopicResponse(TopicAddFailReason failReason) {
    theStatus = Status.FAIL;
    theFailReason = failReason;
  }


  /**
   * @return status of code of request
   */
  public Status getStatus() {
    return theStatus;
  }


  /**
   * @return failure reason, null if status not failed
   */
  public TopicAddFailReason getFailReason() {
    return theFailReason;
  }


  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    final AddTopicResponse other = (AddTopicResponse) obj;

    // For FAIL, both status and reason must match. For other statuses the reason is null and only
    // the status is compared.
    if (theStatus == Status.FAIL) {
      return other.theStatus == Status.FAIL
             && theFailReason == other.theFailReason;
    }

    return theStatus == other.theStatus;
  }


  @Override
  public int hashCode() {
    int hash = 17;

    hash += 31 * theStatus.hashCode();

    // The reason is mixed in only for FAIL, matching equals, so a FAIL response needs a non-null
    // reason.
    if (theStatus == Status.FAIL) {
      hash += 31 * theFailReason.hashCode();
    }

    return hash;
  }


  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Add Topic Response : ");
    sb.append(theStatus);

    if (theStatus == Status.FAIL) {
      sb.append("=").append(theFailReason);
    }

    return sb.toString();
  }


  /**
   * Status code for request.
   */
  public enum Status implements ByteEncodedEnum {
    /**
     * All correct, topic has been added.
     */
    OK(0),
    /**
     * All correct, topic has been added from cache.
     */
    OK_CACHED(1),
    /**
     * Topic add failed for some reason. See getFailReason.
     */
    FAIL(2),
    /**
     * Topic add failed because the topic to be added was not in cache
     * so the data needs to be sent again.
     */
    CACHE_FAILURE(3);

    /**
     * This is the single byte written on the wire. Values must stay stable, because readers map
     * bytes back to constants by code.
     */
    private final byte theCode;

    private Status(int code) {
      // The cast keeps only the low byte, so codes must stay within byte range.
      theCode = (byte) code;
    }


    @Override
    public byte getCode() {
      return theCode;
    }
  }
}
