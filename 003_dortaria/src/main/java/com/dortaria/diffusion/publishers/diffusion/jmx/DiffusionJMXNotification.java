package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;

import javax.management.Notification;

/**
 * Provides the template for notification types that need to implement the
 * method to create an associated topic message.
 */
public abstract class DiffusionJMXNotification extends Notification
{

	/** serialVersionUID */
	private static final long serialVersionUID = 5626607988151872430L;

	/**
	 * Constructor
	 */
	public DiffusionJMXNotification(
	    String type,
	    Object source,
	    long sequenceNumber,
	    String message) {
	    super(type, source, sequenceNumber, message);
	}

	/**
	 * Creates a publishing topic message.
	 */
	public abstract TopicMessage toMessage(Topic topic) throws APIException;

	/**
	 * Default method for filling in the fields of the given TopicMessage from
	 * values in the given Notification.
	 *
	 * @throws MessageException 
	 */
	public static void populateMessage(TopicMessage topicMessage,
	    Notification notification) throws MessageException
	{
		// Records go in this order: message, sequenceNumber, timeStamp, userData, source. userData
		// is left out when null, so source is then the fourth record, not the fifth.
		topicMessage.putRecord("message",notification.getMessage());
		topicMessage.putRecord("sequenceNumber",
		    notification.getSequenceNumber()+"");
		topicMessage.putRecord("timeStamp", notification.getTimeStamp()+"");
		if (notification.getUserData() != null)
		{
			topicMessage.putRecord("userData",notification.getUserData()+"");
		}
		// A null source becomes the string "null" through concatenation.
		topicMessage.putRecord("source",notification.getSource()+"");
	}
}
