package com.dortaria.diffusion.tools.extclient;

/**
 * An event relating to a message to be sent to a diffusion server. 
 */
public class ExternalClientOutboundMessageEvent extends ExternalClientEvent {
   
   private static final long serialVersionUID = 1L;

   /* The topic */
   private String theTopic;
   
   /* The message */
   private String theMessage;

   /**
    * Constructor
    * @param source   the source
    */
   public ExternalClientOutboundMessageEvent(Object source) 
   {
      // Action code 13 identifies this event type to listeners. Topic and message stay null until
      // their setters are called, since the constructor takes neither.
      super(source, 13);
   }

   /**
    * @return the message
    */
   public String getMessage() {
      return theMessage;
   }

   /**
    * @param message the message to set
    */
   public void setMessage(String message) {
      this.theMessage = message;
   }

   /**
    * @return the topic
    */
   public String getTopic() {
      return theTopic;
   }

   /**
    * @param topic the topic to set
    */
   public void setTopic(String topic) {
      this.theTopic = topic;
   }
}
