package com.dortaria.diffusion.nio.connectors;

/**
 * MBean for a Connector Type
 */
public interface ConnectorTypeMBean {
	
	/**
	 * Start the connector type
	 */
	public void startConnectorType();
	
	/**
	 *  Stop the connector type
	 */
	public void stopConnectorType();
	
	/**
	 * Remove a connector type
	 */
	public void removeConnectorType();
	
	/**
	 * @return the uptime for the connector type
	 */
	public String getUptime();
	
	/**
	 * @return the number of connectors of a particular type
	 */
	public int getNumberOfConnectors();
}
