/*
 * Management interface for a client connector's queue settings: maximum depth, lower and upper
 * thresholds, and conflation, each exposed as a getter and setter pair for runtime inspection and
 * change.
 */
package com.dortaria.diffusion.nio.connectors;

/**
 * MBean for the <code>ClientConnector</code>
 */
public interface ClientConnectorMBean extends ConnectorMBean {
	/**
	 * Client Acceptor Queue Depth
	 * 
	 * @param aValue
	 */
	public void setQueueMaximumDepth(int aValue);
	
	public int getQueueMaximumDepth();
	
	public int getQueueLowerThreshold();
	
	public void setQueueLowerThreshold(int aValue);
	
	public int getQueueUpperThreshold();
	
	public void setQueueUpperThreshold(int aValue);
	
	public boolean isQueueConflating();
			
	public void setQueueConflating(boolean aBValue);
}
