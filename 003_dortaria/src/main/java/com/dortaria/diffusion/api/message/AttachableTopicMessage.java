/*
 * Adds to topic messages one attachment of any object, with set and get.
 */
package com.dortaria.diffusion.api.message;

public interface AttachableTopicMessage extends TopicMessage {

	public boolean setAttachment(Object object);

	public Object getAttachment();

}
