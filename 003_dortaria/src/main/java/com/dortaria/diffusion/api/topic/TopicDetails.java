package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.data.TopicData;

/**
 * Contains the flags, data and/or attachment used to create a topic.
 **/
public final class TopicDetails
{
  /**
   * If known, the reference for the topic.
   **/
  private String theReference;


  /**
   * If known, the topic data
   **/
  private TopicData theData;


  /**
   * If known, the attachment to use when creating a topic.
   **/
  private Object theAttachment;


  /**
   * Is this topic lockable (i.e. allows Topic.lock() method to be used).
   **/
  private boolean thisIsLockable = true;

  /**
   * The subscription handler.
   */
  private TopicSubscriptionHandler theSubscriptionHandler;

  /**
   * The fetch handler.
   */
  private TopicFetchHandler theFetchHandler;

  /**
   * Default constructor.
   **/
  public TopicDetails ()
  {
    // Nothing
  }


  /**
   * Constructor setting the reference and data.
   *
   * @param inReference the reference for the topic.
   * @param inData the topic data.
   **/
  public TopicDetails (final String inReference, final TopicData inData)
  {
    // Data is set last, and non-null data forces the topic to be lockable.
    setReference (inReference);
    setData (inData);
  }


  /**
   * Constructor setting the data.
   *
   * @param inData the topic data.
   **/
  public TopicDetails (final TopicData inData)
  {
    setData (inData);
  }


  /**
   * Constructor setting the attachment and lockable flag
   *
   * @param inAttachment to associate with this topic
   * @param inIsLockable Is this topic lockable
   **/
  public TopicDetails (final Object inAttachment, boolean inIsLockable)
  {
    // Data is null in this constructor, so a false lockable flag takes effect.
    setAttachment (inAttachment);
    setLockable (inIsLockable);
  }


  /**
   * @return the reference for this topic. null if there is none specified.
   **/
  public String getReference ()
  {
    return theReference;
  }


  /**
   * Sets the topic's reference.
   *
   * @param inReference Topic's reference.
   **/
  public void setReference (final String inReference)
  {
    theReference = inReference;
  }


  /**
   * @return the data object for the topic.
   **/
  public TopicData getData ()
  {
    return theData;
  }


  /**
   * Sets the topic's data.
   *
   * @param inData that holds the data.
   **/
  public void setData (final TopicData inData)
  {
    theData = inData;

    // Data ensures lock is allowed
    //
    if (inData != null)
    {
      // Non-null data always sets lockable, overriding an earlier setLockable(false). Setting null
      // data later does not restore false.
      thisIsLockable = true;
    }
  }


  /**
   * Retrieve the attachment to associate with the new topic.
   *
   * @return the attachment to associate with the new topic.
   **/
  public Object getAttachment ()
  {
    return theAttachment;
  }


  /**
   * Sets the topic's attachment.
   *
   * @param inAttachment to associate with a topic.
   **/
  public void setAttachment (final Object inAttachment)
  {
    theAttachment = inAttachment;
  }


  /**
   * Allows topic locking to be prohibited.
   * <p>
   * You should not use this unless you are 100% sure what you are doing.
   * <p>
   * Note: If topic data has been set, locking can not be prohibited and a false value has no effect.
   *
   * @param inIsLockable to apply to the topic if possible
   **/
  public void setLockable (final boolean inIsLockable)
  {
    // False is ignored while data is present, but true is always applied. The rule is that a topic
    // with data is always lockable.
    if ((!inIsLockable) && (theData != null))
    {
      // Do nothing - topic data requires the topic to be lockable
      //
      return;
    }

    thisIsLockable = inIsLockable;
  }


  /**
   * Is this topic lockable (i.e. allows Topic.lock() method to be used).
   * 
   * @return true if the topic can be locked, false if locking has been prohibited
   **/
  public boolean isLockable ()
  {
    return thisIsLockable;
  }

  /**
   * Retrieve the subscription handler.
   * 
   * @return the topic subscription handler.
   */
  public TopicSubscriptionHandler getSubscriptionHandler ()
  {
    return theSubscriptionHandler;
  }

  /**
   * Sets the subscription handler for the topic.
   * 
   * @param inHandler the topic subscription handler.
   */
  public void setSubscriptionHandler (final TopicSubscriptionHandler inHandler)
  {
    theSubscriptionHandler = inHandler;
  }
  
  /**
   * Retrieve the fetch handler.
   * 
   * @return the topic fetch handler.
   */
  public TopicFetchHandler getFetchHandler ()
  {
    return theFetchHandler;
  }

  /**
   * Sets the fetch handler for the topic.
   * 
   * @param inHandler the topic fetch handler.
   */
  public void setFetchHandler (final TopicFetchHandler inHandler)
  {
    theFetchHandler = inHandler;
  }

}
