package com.dortaria.diffusion.api.message;

/**
 * Interface used to define and access a ping response from the server to the client
 */
public interface ServerPingMessage extends PingMessage 
{
	/**
	 * Gets the size of the queue on the server at the time the ping was created
	 * 
	 * @return Size of the queue on the server
	 */
	public int getQueueSize();
}
