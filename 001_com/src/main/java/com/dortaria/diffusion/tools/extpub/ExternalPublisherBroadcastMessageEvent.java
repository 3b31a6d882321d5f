/*
 * Event with code BROADCAST_MESSAGE that carries the topic, data and encoding byte, the same three
 * values ExternalDiffusionPublisher.broadcastMessage takes.
 */
package com.dortaria.diffusion.tools.extpub;

public class ExternalPublisherBroadcastMessageEvent extends ExternalPublisherEvent
{
	private static final long serialVersionUID = 1L;
	private String theTopic, theData;
	private byte theEncoding;

	public ExternalPublisherBroadcastMessageEvent (Object source, String topic, String data, byte encoding)
	{
		super (source, BROADCAST_MESSAGE);
		theTopic = topic;
		theData = data;
		theEncoding = encoding;
	}

	public String getTopic ()
	{
		return theTopic;
	}

	public String getData ()
	{
		return theData;
	}

	public byte getEncoding ()
	{
		return theEncoding;
	}
}
