package com.dortaria.diffusion.nio.connectors;

/**
 * MBean for a Connector
 */
public interface ConnectorMBean {
	
	/**
	 * 
	 * @return Uptime of given connector
	 */
	public String getUptime();
	
	/**
	 * 
	 * @return Number of connections
	 */
	public long getTotalNumberOfConnections();
	
	/**
	 * Start the connector
	 * @throws Exception
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the connector
	 * @throws Exception
	 */
	public void stop() throws Exception;
	
	/**
	 * Removes the connector
	 * @throws Exception
	 */
	public void remove() throws Exception;

	/**
	 * 
	 * @return the number of 'Acceptors'
	 */
	public int getNumberOfAcceptors();
	
	/**
	 * set number of 'Acceptors'
	 * @param size
	 * @throws Exception
	 */	
	public void setNumberOfAcceptors(int size) throws Exception;
	
	/**
	 * @return the number of connections that can wait in the backlog
	 */
	public int getListenBacklog();
}
