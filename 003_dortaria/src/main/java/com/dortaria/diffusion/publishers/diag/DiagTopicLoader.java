/*
 * Builds a topic's cached load message from the list of strings passed in at construction, setting
 * compressed encoding and three headers before adding the strings.
 */
package com.dortaria.diffusion.publishers.diag;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.CachedTopicLoader;

import java.util.ArrayList;

public class DiagTopicLoader extends CachedTopicLoader
{
	private ArrayList<String> theMessages;
	
	DiagTopicLoader(ArrayList<String> messages)
	{
		theMessages = messages;
	}

	@Override
	protected void populateMessage(TopicMessage message) throws APIException
	{
		message.setEncoding(Encoding.COMPRESS);
		message.setHeaders("Header1", "Header2", "Header3");
		// Each string becomes one record, in list order; an empty list gives a message with
		// headers but no records.
		for(String chatMessage : theMessages)
		{
			message.putRecord(chatMessage);
		}
	}
}
