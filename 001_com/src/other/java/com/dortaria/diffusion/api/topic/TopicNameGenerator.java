package com.dortaria.diffusion.api.topic;

public class TopicNameGenerator {
	/**
	 * Singleton instance.
	 */
	private static TopicNameGenerator theInstance = null;
	
	/**
	 * Counter used for generating topic names.
	 */
	private int theNumber = 0;
	
	/**
	 * Instance singleton getter
	 * @return the singleton instance
	 */
	private static TopicNameGenerator instance() {
		if (theInstance == null) {
			synchronized (TopicNameGenerator.class) {
				if (theInstance == null) {
					theInstance = new TopicNameGenerator();
				}
			}
		}
		
		return theInstance;
	}
	
	/**
	 * Private constructor
	 */
	private TopicNameGenerator() {
	}
	
	/**
	 * Get the next topic name.
	 * @return the next counter value in base 32
	 */
	public static String getNextTopicName() {
		return instance().getNextTopicNameImpl();
	}
	
	private String getNextTopicNameImpl() {
		synchronized (this) {
			// The counter is incremented before formatting, so the first name is "1", not "0".
			theNumber++;
			// The radix is 32. For example, 31 gives "v" and 32 gives "10".
			return Integer.toString(theNumber,
					0x20);
		}
	}
}
