package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseStatusBar;

/**
 * The status bar shown by the external client tool.  It is responsible for displaying 
 * the status of client connection and shows when message subscription and send messages
 * have occured.
 */
public class ExternalClientStatusBar extends BaseStatusBar implements BaseEventListener {
   
   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    * @param controller   the controller
    */
   ExternalClientStatusBar(ExternalClientController controller)
   {
      controller.addListener(this);
   }

   /* (non-Javadoc)
    * @see com.dortaria.diffusion.base.gui.BaseEventListener#handleEvent(com.dortaria.diffusion.base.gui.BaseEvent)
    */
   @Override
   public void handleEvent(BaseEvent ev) 
   {
      // Every event delivered here must be an ExternalClientEvent, or this cast throws
      // ClassCastException.
      int action = ((ExternalClientEvent)ev).getAction();
      switch(action)
      {
         // client connected
         case 6:
            // An event with action 6 must be an ExternalClientConnectionEvent, or this cast
            // throws. The client ID is shown on the right.
            ExternalClientConnectionEvent cEv = (ExternalClientConnectionEvent)ev;
            setLeftMessage("Connected");
            setRightMessage(cEv.getClientID());
         break;
         
         case 4:
            clearLeftMessage();
         break;
         
         case 7:
            setTimedMessage("Message Sent");
         break;
         
         case 8:
            setTimedMessage("Topic Load");
         break;
         
         case 9:
            clearMessages();
         break;
         
         // Actions not listed leave the status bar unchanged.
         default:
         break;
      }     
   }
}
