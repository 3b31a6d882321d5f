/*
 * Status bar that listens to the controller and turns each event's action code into text.
 * Connected, Started and Stopped set a lasting left message, and codes 4 and 11 clear it. Other
 * listed codes set a timed message, and any unlisted code is ignored. Several codes carry extra
 * data, which is read by casting the event to the matching subclass.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseStatusBar;

/**
 * External Publisher Status Bar.
 */
public class ExternalPublisherStatusBar extends BaseStatusBar implements
        BaseEventListener
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param controller - External publisher Controller
     */
    ExternalPublisherStatusBar(ExternalPublisherController controller)
    {
        // Registering in the constructor means the bar receives events from the moment it is
        // built, so the controller passed in must not be null.
        controller.addListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(BaseEvent ev)
    {
        // action codes of ExternalPublisherEvent
        int action = ((ExternalPublisherEvent) ev).getAction();
        // Every event received must be an ExternalPublisherEvent. For the codes that cast further,
        // the event's class must match the code, or a ClassCastException is thrown.
        switch (action)
        {
            case 4:
                clearLeftMessage();
                break;
            case 5:
                setTimedMessage("Broadcast Message Sent");
                break;
            // Code 6 is the action ExternalPublisherSendSingleMessageEvent passes to its
            // superclass, and code 7 is that of ExternalPublisherSendExclusiveMessageEvent.
            case 6:
                setTimedMessage("Single Message Sent");
                break;
            case 7:
                setTimedMessage("Exclusive Message Sent");
                break;
            case 8:
                setLeftMessage("Connected");
                break;
            case 10:
                setTimedMessage("Subscription");
                break;
            case 11:
                clearLeftMessage();
                break;
            case 19:
                setTimedMessage("Client closed "
                                + ((ExternalPublisherClientClosedEvent) ev)
                                        .getClientId());
                break;
            case 20:
            {
                ExternalPublisherClientUnsubscriptionEvent event = 
                    (ExternalPublisherClientUnsubscriptionEvent) ev;
                setTimedMessage("Client " + event.getClientId()
                                + " unsubscribed from " + event.getTopic());
                break;
            }
            case 21:
            {
                ExternalPublisherCountEvent countEvent = (ExternalPublisherCountEvent) ev;
                // Concatenating with an empty string turns the count into its decimal text, so a
                // 42-character message shows just 42.
                setTimedMessage("" + countEvent.getCount());
                break;
            }
            // Code 22 comes from the popup menu's successful XML validation.
            case 22:
                setTimedMessage("XML Valid");
                break;
            case 23:
            {
                ExternalPublisherClientConnectedEvent ccev = 
                    (ExternalPublisherClientConnectedEvent) ev;
                setTimedMessage("Client connected " + ccev.getClientID()
                                +", topics=" + ccev.getTopics());
                break;
            }
            case 24:
            {
                ExternalPublisherInvalidSubscriptionEvent isev = 
                    (ExternalPublisherInvalidSubscriptionEvent) ev;
                setTimedMessage("Invalid subscription " + isev.getClientID()
                                +", topic=" + isev.getTopicName());
                break;
            }
            case 25:
            {
                ExternalPublisherClientResolvedEvent crev = 
                    (ExternalPublisherClientResolvedEvent) ev;
                setTimedMessage("Client resolved " + crev.getClientID()
                                +", details=" + crev.getWhoIsDetails());
                break;
            }
            case 26:
                setLeftMessage("Started");
                break;
            case 27:
                setLeftMessage("Stopped");
                break;
            // Unlisted codes leave the status bar unchanged.
            default:
                break;
        }
    }

}
