package com.dortaria.diffusion.statistics;

/**
 * Statistics interface for the client connections
 *
 */
public interface ClientConnectionStatisticsMBean 
{
	/**
	 * Returns the Maximum number of clients connected to the server concurrently during the course of every clock day
	 * Clock days are days between 00:00 to 24:00. Example. January 1:00 Maximum concurrent client count is 7 and January 2:00 the max count is 5
	 * @return
	 */
	int getMaximumDailyClientCount();
	
	/**
	 * Maximum concurrent clients ever connected to the server
	 * @return
	 */
	int getMaximumConcurrentClientCount();
	/**
	 * Current number of connections to the server
	 * @return
	 */
	int getConcurrentClientCount();	
	/**
	 * String showing a client connection breakdown by server protocol type
	 * @return
	 */
	String getConnectionCounts();
	/**
	 * Frequency that client statistics are output
	 * @return
	 */
	long getClientOutputFrequency();
	
	/***
	 * Setter for client statistics frequency
	 * @param scanDelay
	 */
	void setClientOutputFrequency(long scanDelay);
	/***
	 * The frequency that the statistics are reset to zero
	 * 
	 * @return
	 */
	long getClientResetFrequency();

	/***
	 * Set the frequency that statistics are reset to zero
	 * 
	 * @param resetFrequency
	 */
	void setClientResetFrequency(long resetFrequency);	
}
