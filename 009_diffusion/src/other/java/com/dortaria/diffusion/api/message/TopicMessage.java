package com.dortaria.diffusion.api.message;

/**
 * Interface used to define and access a message that contains a topic and a body of data and headers
 */
public interface TopicMessage  extends DataMessage 
{
	// //////////////////////
	// Tags and Topic Name //
	// //////////////////////

	

	/**
	 * Returns the name of the topic associated with the message.
	 * 
	 * @return The topic name.
	 */
	public String getTopicName(); 


	/**
	 * Return true if the message applies to the topic specified. 
	 * @param topic The topic to compare to this messages topic
	 * 
	 * @return True if the message applies to the topic specified 
	 */
	public boolean isFor(String topic);
	
	
	/**
	 * Return true if the message applies to the topic specified 
	 * @param topic The topic to compare to this messages topic
	 * 
	 * @return True if the message applies to the topic specified 
	 */
	public boolean isForTopic(String topic);
	


	// //////////////////////
	// Message type        //
	// ////////////////////
	
	/**
	 * Returns if the message is a topic load.
	 * 
	 * @return True if the message is a topic load.
	 */
	public boolean isTopicLoad(); 

	
	/**
	 * Returns if the message body is a partial update (delta)
	 * or a load.
	 * 
	 * @return True if the message body is a delta update and false otherwise.
	 */
	public boolean isDelta(); 

	
	
	// //////////////////////
	// Duplicate the message //
	// //////////////////////

	/**
	 * Create a duplicate of the message.
	 * 
	 * @return The duplicate message created.
	 * @throws MessageException 
	 */
	public TopicMessage duplicate() throws MessageException;



	// //////////////////////
	// Acknowledgement     //
	// ////////////////////
	
	
	/**
	 * Marks the message as requiring acknowledgement.
	 * 
	 * @return The ack id
	 * @throws MessageException 
	 */
	public String setAckRequired() throws MessageException; 


	
	/**
	 * Returns true if the message has been marked for acknowledgement, false
	 * otherwise.
	 * 
	 * @see setAckRequired
	 * 
 	 * @return True if the message has to be acked.
	 */
	public boolean isAckRequired(); 


	
	/**
	 * Return the ack id if the message has been marked for ack.
	 * 
	 * @see setAckRequired
	 * 
 	 * @return The ack id.
	 */
	public String getAckId(); 



	/**
	 * Set the ack timeout for the message.
	 * 
	 * @param msTimeout The timeout in milliseconds.
	 */
	public void setAckTimeout(long msTimeout); 

	
	
	/**
	 * Get the ack timeout for the message.
	 * 
	 * @return The timeout in milliseconds.
	 */
	public long getAckTimeout(); 

	
	

	
	/**
	 * Compares this message with another message.
	 * @param msg The message to compare to
	 * @return +1, 0, or -1 based on comparison
	 */
	public int compareTo(Message msg);
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 * @param obj The object to compare to
	 * @return True if the objects are equal
	 */
	@Override
	public boolean equals(Object obj);

}
