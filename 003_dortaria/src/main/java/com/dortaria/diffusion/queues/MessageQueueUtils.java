/*
 * Holds two queue helpers: a shared placeholder topic message named "/", and a test of whether a
 * message may be conflated.
 */
package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;

class MessageQueueUtils 
{
	static final String NO_TOPICMESSAGE = "/";
	static final TopicMessage NULL_MESSAGE;
	
	/**
	 * If the placeholder cannot be built, class initialisation fails with a RuntimeException, so
	 * the class cannot be used at all.
	 */
	static
	{
		try	
		{
			NULL_MESSAGE = new TopicLoadMessage(NO_TOPICMESSAGE, 10);
		}
		catch(MessageException e)
		{
			throw new RuntimeException("Error, MessageQueueUtils NULL_MESSAGE not initiated", e);
		}
	}
	
	/**
	 * True only for a non-null topic message that is a delta, marked conflatable and not a
	 * fragment; any other message, or null, gives false.
	 */
	static boolean canConflate(Message message)
	{
		if (message != null && message.isTopicMessage())
		{
			TopicMessageImpl topicMessage = (TopicMessageImpl)message;
			
			return (topicMessage.isDelta() && 
					topicMessage.isConflatable() && 
					!topicMessage.isFragment());
		}
		
		return false;
	}
}
