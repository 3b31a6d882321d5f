package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;

/**
 * External publisher message event.
 * 
 */
public class ExternalPublisherMessageEvent extends ExternalPublisherEvent
{
  /**
   * The serialisation id
   */
  private static final long serialVersionUID = 1L;

  private ClientTopicMessage theMessage;

  /**
   * Create an external publisher message event.
   * 
   * @param aSource The source.
   * @param aMessage The message
   */
  public ExternalPublisherMessageEvent(Object aSource, ClientTopicMessage aMessage)
  {
    // Action code 12. The panel finds the tab by the message's topic name, so that topic must
    // already have a tab.
    super(aSource, 12);
    theMessage = aMessage;
  }

  /**
   * @return message associated with event.
   */
  public ClientTopicMessage getMessage()
  {
    return theMessage;
  }
}
