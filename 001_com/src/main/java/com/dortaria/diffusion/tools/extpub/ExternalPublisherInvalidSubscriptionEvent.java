package com.dortaria.diffusion.tools.extpub;

/**
 * External publisher invalid subscription event class
 */
public final class ExternalPublisherInvalidSubscriptionEvent extends ExternalPublisherEvent
{
  /**
   * The serialisation id
   */
  private static final long serialVersionUID = 1L;

  /*
   * ClientId
   */
  private String theClientID;

  /*
   * Topic Name
   */
  private String theTopicName;

  /**
   * Construct an external publisher invalid subscription event.
   * 
   * @param aSource
   * @param aClientID
   * @param aTopicName
   */
  ExternalPublisherInvalidSubscriptionEvent(Object aSource, String aClientID, String aTopicName)
  {
    // Action code 24. The panel's event switch has no case for it, so the panel ignores it through
    // the default branch.
    super(aSource, 24);
    theClientID = aClientID;
    theTopicName = aTopicName;
  }

  /**
   * @return client id associated with event
   */
  public String getClientID()
  {
    return theClientID;
  }

  /**
   * @return topic associated with event
   */
  public String getTopicName()
  {
    return theTopicName;
  }
}
