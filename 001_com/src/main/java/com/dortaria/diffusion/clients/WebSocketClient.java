package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequest;
import com.dortaria.diffusion.http.WebSocketConstants;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.WSConnectionRunner;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientPingEvent;
import com.dortaria.diffusion.queues.MessageQueue;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * WebSocketClient
 * Child class of NIOClient for WebSocket Protocol.
 * Differs from NIOClient in the way in which
 * messages are sent to the client.
 */
public final class WebSocketClient extends NIOClient {	
	
	/**
	 * Message Digest for Version Hixie.
	 */
	private final static ThreadLocal<MessageDigest> WEB_SOCKET_MD5 = new ThreadLocal<MessageDigest>() {

		@Override
		protected MessageDigest initialValue() {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ignore) {
				Logs.getLogger().warning("MD5 algorithm not found, unable to respond to web socket request");
			}
			return digest;
		}
		
	};
	
	private final HTTPRequest theRequest;


	/**
	 * Constructor for Web Socket Clients.
	 * 
	 * @param request
	 * @param acceptor
	 * @param channel
	 * @throws ConnectionException
	 */
	public WebSocketClient(HTTPRequest request, 
			               ClientAcceptor acceptor, 
			               NIOConnectionChannel channel) throws ConnectionException 
    {
		super(acceptor, channel);
		
		theRequest = request;
		
		// Use Web Browser client type
		setClientType(ClientType.WEBSOCKET_BROWSER);
		// Remote address
		setRemoteAddress(request.getRemoteAddress());
		// No capabilities
		setCapabilities(ConnectionCapabilities.NO_CAPABILITIES);
		
		// User and password
		String username = request.getParameter("username");
		String passwd = request.getParameter("password");
		if (username != null && passwd != null) {
			Credentials creds = new Credentials();
			creds.setUsername(username);
			creds.setPassword(passwd);
			setCredentials(creds);
		}
		
		// Initial topics
	    String topics = request.getParameter("topic");
	    if ("null".equals(topics)) {
    		topics = null;
	    }
	    setInitialTopics(topics);
	    
	}
	
	/**
	 * No need to set runtime runner for WebSockets
	 */
	protected void setRuntimeRunner() {
		
	}

	
    /**
     * Packet Overhead is 2 bytes, one for the frame start byte
     * and another to delimit between messages.
     * 
     * @return overhead
     */
    public int getPacketOverhead()
    {
    	return 2;
    }
    
    
    /**
     * Write the CONNECT Response for the web socket request.
     * 
     * @throws ConnectionException
     */
    protected void writeConnectResponse() throws ConnectionException 
    {
	    try {
	    	NIOConnectionChannel channel = getChannel();
		    ByteBuffer buffer = channel.getInputBuffer();
		    buffer.clear();
		    
		    populateResponseBuffer(buffer);
	    	
		    // Frame start and connected code
	    	buffer.put((byte)0);
	    	buffer.put("100".getBytes());
	    	// Client ID
	        buffer.put((byte)2);
	        buffer.put(getClientID().getBytes());
	        // Terminate
	        buffer.put((byte)0xFF);
	        
	        buffer.flip();
	        channel.write(buffer);
	        buffer.clear();
	    } catch (Exception ex) {
	    	throw new ConnectionException("Unable to write connection response", ex);
	    }
    }
    
    
    /**
     * Write the REJECT Response to the web socket request.
     * 
     * @throws ConnectionException
     */
    protected void writeRejectResponse() throws ConnectionException {
	    try {
	    	NIOConnectionChannel channel = getChannel();
		    ByteBuffer buffer = channel.getInputBuffer();
		    buffer.clear();

		    populateResponseBuffer(buffer);
	    	
		    // Frame start and rejected code
	    	buffer.put((byte)0);
	    	buffer.put("111".getBytes());
	    	// Terminate
	        buffer.put((byte)0xFF);
	    	
	        buffer.flip();
	        channel.write(buffer);
	        buffer.clear();
	    } catch (Exception ex) {
	    	throw new ConnectionException("Unable to write rejection response", ex);
	    }
     }
    
    
    /**
     * Write the initial part of the handshake response.
     * 
     * @param buffer The ByteBuffer to write the response to
     */
    private void populateResponseBuffer(ByteBuffer buffer)
    {
        buffer.put(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_BYTES);
        buffer.put(HTTPConstants.CRLF);
    	buffer.put(WebSocketConstants.UPGRADE_BYTES);
    	buffer.put(HTTPConstants.CRLF);
    	buffer.put(WebSocketConstants.CONNECTION_BYTES);
    	buffer.put(HTTPConstants.CRLF);
    	buffer.put(WebSocketConstants.DIFFUSION_WEB_SOCKET_PROTOCOL);
    	buffer.put(HTTPConstants.CRLF);
    	
    	if (theRequest.getHeader("sec-websocket-key1") != null) {
    		buffer.put(WebSocketConstants.SEC_WEBSOCKET_ORIGIN_BYTES);
        	buffer.put(theRequest.getHeader("origin").getBytes());
        	buffer.put(HTTPConstants.CRLF);
        	buffer.put(WebSocketConstants.SEC_WEBSOCKET_LOCATION_BYTES);
        	buffer.put(theRequest.getWebSocketLocationResponse().getBytes());
    		buffer.put(HTTPConstants.CRLFCRLF);

    		long key1 = getSecurityKeyValue(theRequest.getHeader("sec-websocket-key1"));
    		long key2 = getSecurityKeyValue(theRequest.getHeader("sec-websocket-key2"));
			byte[] key3 = theRequest.getRequestContent();
        	
        	byte[] challenge = new byte[16]; 
        	//first 4 bytes
        	challenge[0] = (byte)((key1 >> 24) & 0xFF);
        	challenge[1] = (byte)((key1 >> 16) & 0xFF);
        	challenge[2] = (byte)((key1 >>  8) & 0xFF);
        	challenge[3] = (byte)((key1 >>  0) & 0xFF);
        	// second 4 bytes
        	challenge[4] = (byte)((key2 >> 24) & 0xFF);
        	challenge[5] = (byte)((key2 >> 16) & 0xFF);
        	challenge[6] = (byte)((key2 >>  8) & 0xFF);
        	challenge[7] = (byte)((key2 >>  0) & 0xFF);
        	// last 8 bytes
        	for (int i = 0; i < 8; ++i) {
        		challenge[8 + i] = key3[i];
        	}
        	
        	MessageDigest digest = WEB_SOCKET_MD5.get();
        	digest.reset();
        	digest.update(challenge);
        	byte[] messageDigest =  digest.digest();
        	
        	buffer.put(messageDigest);
    		
    	} else {
    		
        	buffer.put(WebSocketConstants.WEBSOCKET_ORIGIN_BYTES);
        	buffer.put(theRequest.getHeader("origin").getBytes());
        	buffer.put(HTTPConstants.CRLF);
        	buffer.put(WebSocketConstants.WEBSOCKET_LOCATION_BYTES);
        	buffer.put(theRequest.getWebSocketLocationResponse().getBytes());
    		buffer.put(HTTPConstants.CRLFCRLF);
    	}
    }
    
    
    /**
     * Computes the value of a Hixie security key: its digits as a number
     * divided by the number of spaces in it.
     * 
     * @param keyValue The key value is extracted from here
     * @return The key value
     */
    private long getSecurityKeyValue(String keyValue)
    {
    	long number = 0;
        int numberOfSpaces = 0;
        int len = keyValue.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = keyValue.charAt(i);
            if (Character.isDigit(c)) {
            	builder.append(c);
            } else if (c == ' ') {
            	numberOfSpaces++;
            }
        }
        number = Long.parseLong(builder.toString());
        return number / numberOfSpaces;
    }

    
	/**
	 * Set initial runner for this client to read the next initial message.
	 */
	protected void setInitialRunner() throws ConnectionException {
		setRunner(new WSConnectionRunner(this, theConnectionChannel));
	}
	

	/**
     * Writes as many queued messages as fit into the thread's
     * output buffer as a single frame and sends it.
     */
    protected void sendMessages()
    {
    	// Flag this client as building data
    	changeState(ClientState.BUILDING_MESSAGES);
    	
        int messageCount = 0;
        try {
        	PoolBuffer threadBuffer = getOutputBufferForThread();
        	ByteBuffer buffer = threadBuffer.getByteBuffer();
        	buffer.clear();
        	
        	// Frame start
        	buffer.put((byte)0);
        	
        	boolean abort = false;
    		boolean delimiter = false;
        	
            MessageQueue queue = getMessageQueue();
	        while ((theMessageBeingSent = queue.peek()) != null) {
    	    	ByteBuffer messageBuffer = theMessageBeingSent.getBufferForWriting(
    	    			ConnectionCapabilities.NO_CAPABILITIES);
	        	
    	    	// Message too big for buffer
	        	if (messageBuffer.limit() + getPacketOverhead() > buffer.remaining()) {
	        		break;
	        	}
	        	
	        	theMessageBeingSent = queue.poll();
	        	
	        	// Queue empty
	        	if (theMessageBeingSent == null) {
	        		break;
	        	}
	        	
	        	messageCount++; 
	        	
                // Increment the messages sent count for any PublisherStats
                increamentSentMessagesCount();
        		
	        	if (theMessageBeingSent.isAckRequired()) {
	        		AckManager.sendAck(theMessageBeingSent.getAckId(), this);
	        	}
	        	
	        	if (delimiter) {
	        		buffer.put((byte)8);
	        	} else {
	        		delimiter = true;
	        	}
	        	
	        	writeMessageToBuffer(messageBuffer, buffer);
	        	
	        	if (theMessageBeingSent.isAbortNotification()) {
	        		abort = true;
	        		break;
	        	}
	        }		        	
	        
	        // Frame end
	        buffer.put((byte)0xFF);
	        
	        buffer.flip();
	        writeMessageBuffer(buffer);
	            
	        if (abort) {
	        	close(ClientCloseReason.ABORTED);
	        }
	        
        } catch (Throwable ex) {
        	handleException(ex);
        } finally {
        	theMessageBeingSent = null;
        }
    }

    /**
     * Write the message to the given buffer.
     * 
     * @param messageBuffer
     * @param buffer
     * @throws MessageException 
     */
	private void writeMessageToBuffer(ByteBuffer messageBuffer,
			ByteBuffer buffer) throws MessageException {
		
    	buffer.put(MessageUtils.getMessageType(messageBuffer));

    	for (int i = MessageUtils.getStaticHeaderLength(); i < messageBuffer.limit(); i++) {
			try {
				buffer.put(messageBuffer.get(i));
			} catch (Throwable ex) {
				throw new MessageException(this + " - Error writing Callback messages to HTTP Output Buffer", ex);
			}
    	}
	}
    
    
	/**
	 * Handle the message byte buffer from the Web Socket client
	 */
	public void handleBufferMessage(ByteBuffer buffer) throws InboundMessageException {
		
		switch (buffer.get()) {
			// Message to topic
			case 21:
				handleMessageFromClient(buffer);
			break;
			// Subscribe
			case 22:
				handleSubscribe(buffer);
			break;
			// Unsubscribe
			case 23:
				handleUnsubscribe(buffer);
			break;
			// Ping server
			case 24:
				handlePingServer(buffer);
			break;
			// Ping client response
			case 25:
				handlePingClientResponse(buffer);
			break;
			// Disconnect Message
			case 29:
				close(ClientCloseReason.CLOSED_BY_CLIENT);
			break;
			// Ack response
			case 32:
				handleAckResponse(buffer);
			break;
			// Unknown
			default:
				buffer.rewind();
				getLogger().warning(this +"- invalid message type " + Utils.byteBufferToAscii(buffer));
		}
	}
	
	
	/**
	 * Client is subscribing to a Topic, forward subscribe to 
	 * Subscriber
	 * 
	 * @param buffer
	 */
    private void handleSubscribe(ByteBuffer buffer) {
    	byte[] topics = new byte[buffer.remaining()];
    	buffer.get(topics);
    	TopicSet topicSet = new TopicSet(new String(topics));
		try {
			clientSubscribe(topicSet);
		} catch (Exception ex) {
			getLogger().warning("Unable to subscribe client " + this + " to Topics - " + topicSet, ex);
		}
		
	}
    
    
	/**
	 * Handle a client unsubscribe request.
	 * 
	 * @param buffer
	 */
	private void handleUnsubscribe(ByteBuffer buffer) {
		byte[] topics = new byte[buffer.remaining()];
		buffer.get(topics);
		TopicSet topicSet = new TopicSet(new String(topics));
		try {
			clientUnsubscribe(topicSet);
		} catch (Exception ex) {
			getLogger().warning("Unable to unsubscribe client " + this + " to Topics - " + topicSet, ex);
		}
		
	}

	
	/**
	 * Peel out the headers and the message content from
     * the message.  Create a delta TopicMessage and hand off
     * to Subscriber.
	 * 
	 * @param buffer
	 */
	private void handleMessageFromClient(ByteBuffer buffer) {
		if (isConnected()) {
        	// Get all the data
        	byte[] data = new byte[buffer.remaining()];
        	buffer.get(data);
        	// Get the position of the content marker
        	int dataIndex = 0;
        	for (int i = 0; i < data.length; i++) {
        		if (data[i] == 1) {
        			dataIndex = i;
        			break;
        		}
        	}
        	// Store content in separate byte array
        	byte[] messageData = new byte[data.length - (dataIndex + 1)];
        	System.arraycopy(data, dataIndex+1, messageData, 0, messageData.length);
			// Headers are now in format topic name|h1|h2|....
        	// Delimited by FIELD_DELIMITER
        	// Convert to String object for splitting
        	String  headerString = new String(data, 0, dataIndex);
       		String[] headerData = headerString.split(MessageUtils.FIELD_DELIMITER_STRING);
       		String topicName = headerData[0];
       		
       		// Do we have the topic alias?
       		if (topicName.startsWith("!")) {
       			String topicAlias = topicName;
       			topicName = TopicAliasing.getTopicName(topicAlias);
       			if (topicName == null) {
       				getLogger().warning("WebSocket message from client " + 
       						this + " specified unknown topic alias " + topicAlias);
       				return;
       			}
       		}
       		
       		// Can we find the subscriber?
       		Subscriber subscriber = getSubscriber(topicName);
       		// No Subscriber?
       		if (subscriber == null) {
				getLogger().warning("WebSocketClient:  message from client " + 
						this + " for a topic that is not subscribed " +  topicName);
				return;
       		}
       		
       		Topic topic = subscriber.getTopic();
        	try {
        		// Get size for byte buffer
        		// First topic name + static header length + 1 (field delimiter)
        		int messageSize = topicName.length() + 1 + 
        				MessageUtils.getStaticHeaderLength() +
        				messageData.length;
        		
        		// Now add in headers (plus field delimiters)
        		for (int i = 1; i < headerData.length; i++) {
        			messageSize += (headerData[i].length() + 1);
        		}
        		
        		// Set up delta message
				TopicMessage message = topic.createDeltaMessage(Buffers.getPool(messageSize));
				// Add headers (if there are any)
				if (headerData.length > 0) {
					List<String> headers = new ArrayList<String>();
					for (int i = 1; i < headerData.length; i++) {
						headers.add(headerData[i]);
					}
					message.setHeaders(headers);
				}
				
				message.put(messageData);
				// Set position to be read by the filters
				message.rewind();
				LogWriter logger = getLogger();
	        	if (logger.isFineLogging()) {
	        		logger.fine(this + " - Message from Client: " + message);
	        	}
		    	
	        	subscriber.sendMessageToPublisher(message);
        	} catch (Exception ex) {
        		getLogger().severe("Error processing inbound message from client " +
        				this, ex);
        	}
		} else {
			getLogger().warning("WebSocket message from client " + 
					  this + " but client not connected : " + getCloseReason());
		}
	}
	
	
	private void handleAckResponse(ByteBuffer buffer) {
		LogWriter logger = getLogger();
		if (logger.isFinestLogging()) {
			logger.finest(this + " - ACK response");
		}
		
		try {
			byte[] ackID = new byte[buffer.remaining()];
			buffer.get(ackID);
			AckManager.receiveAck(new String(ackID), this);
		} catch (Exception ex) {
			logger.severe(this + " - Failed to process ACK response message", ex);
		}
	}

	
	private void handlePingClientResponse(ByteBuffer buffer){
    	LogWriter logger = getLogger();
		if (logger.isFinestLogging()) {
			logger.finest(this + " - ping client response");
		}
		
        try {
        	// Get message creation time reference 
        	byte[] timestamp = new byte[buffer.remaining()];
        	buffer.get(timestamp);
        	long creationTime = Long.parseLong(new String(timestamp));
        	    
        	// Fire event to interested parties
        	PublisherManager.notifyClientEvent(
	    		new ClientPingEvent(this, new ClientPingMessageImpl(creationTime)));	
		} catch (Exception ex) {
			logger.severe(this + " - Failed to process ping response message", ex);
		}
	}
	
    
	/**
	 * Handle a ping request sent by the client to the server.
	 * The remaining buffer holds the client's timestamp.
	 * 
	 * @param buffer
	 */
	private void handlePingServer(ByteBuffer buffer) {
		LogWriter logger = getLogger();
		if (logger.isFinestLogging()) {
			logger.finest(this + " - ping server ");
		}
		
        if (isConnected()) {
        	try {
	        	// Get message creation time reference 
	        	byte[] timestamp = new byte[buffer.remaining()];
	        	buffer.get(timestamp);
	        	serverPingResponse(Long.parseLong(new String(timestamp)));
        	} catch (Exception ex) {
        		logger.severe(this + " - Failed to process ping message ", ex);
			}
        } else {
    		logger.warning("Ping request from client " + 
    						  this + " but client not connected : " + getCloseReason());
        }
	}	
   
}
