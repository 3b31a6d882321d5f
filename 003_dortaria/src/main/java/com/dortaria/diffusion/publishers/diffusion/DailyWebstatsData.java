package com.dortaria.diffusion.publishers.diffusion;

/**
 * Webstats information per day
 */

class DailyWebstatsData {

	// total no. of URL hits per day
	private int theHitCount = 0;

	// total time spent on the Web Server (before the TCP connection was closed)
	private Long theTotalTimeSpent = 0L;
	
	// day over which data have been collected
	private final String theDayDate;
		
	
	/**
	 * Constructor 
	 * 
	 * @param dayDate, [String] date over the Web Server usage is analysed.
	 */
	DailyWebstatsData(String dayDate) {
		theDayDate = dayDate;
	}

	/**
	 * @return [String] the date over the Web Server usage is analysed.
	 */
	String getDate() {
		return theDayDate;
	}

	
	/**
	 * Adds one to the URL hit count
	 */
	void incrementHitCount() {
		theHitCount++;
	}

	/**
	 * @return [int] -- total no. of URL hits over the day
	 */
	int getHitCount() {
		return theHitCount;
	}

	/**
	 * Adds time to the total "Time Spent"
	 * 
	 * @param time time expressed in milliseconds 
	 */
	void increaseTimeSpent(long time) {
		theTotalTimeSpent += time;
	}

	/**
	 * @return [long] total time (in seconds) the client spent on the Web Server (before the TCP connection was closed)
	 */
	long getTotalTimeSpentInSeconds() {
		return theTotalTimeSpent / 1000;
	}
}
