package com.dortaria.diffusion.publishers.diffusion.jmx;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;

/**
 * Notification about a client's permission on a topic.
 */
public class TopicPermissionNotification extends DiffusionJMXNotification {

	/**
	 *  Magic number: do not change
	 */
	private static final long serialVersionUID = 2007078625109275621L;

	private final Object topic;
	private final String clientID;
	private final String notificationType;
	private final String clientReference;
	private final String clientConnectionType;
	private final String clientConnectorName; 

	/**
	 * @param source
	 * @param seqNumber
	 * @param client
	 * @param topic
	 * @param notificationType
	 */
	public TopicPermissionNotification(Object source, long seqNumber,  Client client, Object topic, String notificationType) {
		super(notificationType, source, seqNumber, notificationType);
		
		// Client details are read at construction, so the message reflects the client when the
		// notification was made, not when it is sent.
		this.clientID = client.getClientID();
		this.topic = topic;
		this.notificationType = notificationType;
		this.clientReference = client.getReference();
		// String concatenation turns the connection type into text; a null becomes "null".
		this.clientConnectionType = client.getConnectionType() + "";
		this.clientConnectorName = client.getConnectorName();
	}

	/**
	 * Gets the topic
	 * 
	 * @return the topic
	 */
	public Object getTopic() {
		return topic;
	}
	
	
	/**
	 * Gets client Id
	 * 
	 * @return the client Id
	 */
	public String getClientID() {
		return clientID;
	}
	
	public String getNotificationType() {
		return notificationType;
	}
	
	/**
	 * Constructs and returns an appropriate notification message.
	 * 
	 * @param destTopic
	 * @return the notification message
	 * @throws APIException
	 */
	@Override
    public TopicMessage toMessage(Topic destTopic) throws APIException {
		
    	TopicMessage result = destTopic.createDeltaMessage();
    	
        // Common notification fields go in before the client fields.
        populateMessage(result, this);
    	 
    	result.putRecord("client.id", clientID);
    	// The reference record is written only when non-null, so record positions after it vary.
    	if (clientReference != null)
    		result.putRecord("client.reference", clientReference);
    	result.putRecord("client.connectionType", clientConnectionType);
    	result.putRecord("client.connectorName", clientConnectorName);
    	
    	// A Topic contributes its name; any other object contributes its toString(); a null topic
    	// omits the record.
    	if (topic != null) {
    		if (topic instanceof Topic) 
    			result.putRecord("topic", ((Topic)topic).getName());
    		else
    			result.putRecord("topic", topic.toString());
    	}
    	return result;
    }
}
