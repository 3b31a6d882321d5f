package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * An event relating to an inbound message from a diffusion server. 
 */
public final class ExternalClientMessageEvent extends ExternalClientEvent {
   
   private static final long serialVersionUID = 1L;

   /* The message */
   private TopicMessage theMessage;

   /**
    * Constructor
    * @param source   the source
    * @param message  the message
    */
   public ExternalClientMessageEvent(Object source,
                                     TopicMessage message) 
   {
      // Action code 10 is the case ExternalClientMessagePanel handles as a received message,
      // updating its last-message time.
      super(source, 10);
      theMessage = message;
   }

   /**
    * Gets the message.
    * @return the message
    */
   public TopicMessage getMessage()
   {
      return theMessage;
   }

}
