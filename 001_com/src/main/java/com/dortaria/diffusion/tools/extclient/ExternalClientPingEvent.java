package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.message.ServerPingMessage;

/**
 * An event relating to an incoming ping from the server 
 */
public class ExternalClientPingEvent extends ExternalClientEvent 
{
   private static final long serialVersionUID = 1L;

   /* The message */
   private ServerPingMessage theMessage;

   /**
    * Constructor
    * @param source   the source
    * @param message  the ping message
    */
   public ExternalClientPingEvent(Object source, ServerPingMessage message) 
   {
      // Action code 14 identifies this event type to listeners. The ping message is held as given
      // and returned by getMessage.
      super(source, 14);
      theMessage = message;
   }

   /**
    * Get the ping message.
    * @return the ping message 
    */
   public ServerPingMessage getMessage() {
      return theMessage;
   }
}
