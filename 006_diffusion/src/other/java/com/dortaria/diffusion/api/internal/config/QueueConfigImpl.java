package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;

/**
 * A definition of a client queue type.
 */
public final class QueueConfigImpl extends ConfigImpl
	implements QueueConfig {
	
	/**
	 * Owning queues configuration.
	 */
	private final QueuesConfig theQueuesConfig;
	
	/**
	 * The name of the queue definition.
	 */
	private final String theName;
	
	/**
	 * Maximum depth specified.
	 */
	private int theMaximumDepth = 1000;
	
	/**
	 * Queue conflation specified.
	 */
	private boolean thisConflates = false;
	
	/**
	 * Lower threshold specified.
	 */
	private int theLowerThreshold = -1; 
	
	/**
	 * Upper threshold specified.
	 */
	private int theUpperThreshold = -1;
	
	/**
	 * Auto-fragmenting specified.
	 */
	private boolean thisAutoFragments = false;

	/**
	 * Creates a new instance.
	 * 
	 * @param queuesConfig the queues configuration owning this instance.
	 * @param name the name of the definition.
	 */
	public QueueConfigImpl(QueuesConfig queuesConfig, String name)
		throws ConfigException {
		theQueuesConfig = queuesConfig;
		// The default depth is 1000. Both thresholds start at -1, meaning not set.
		theName = checkAndTrim("Queue definition name", name);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#getQueues()
     */
	@Override
	public QueuesConfig getQueues() {
		return theQueuesConfig;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#getName()
     */
	@Override
	public String getName() {
		return theName;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#setMaximumDepth(int)
     */
	@Override
	public void setMaximumDepth(int maximumDepth) throws ConfigException {
		failIfLocked();
		// The depth must be at least 1.
		theMaximumDepth = checkRange("Queue maximum depth", 
		        maximumDepth, 1, Integer.MAX_VALUE);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#getMaximumDepth()
     */
	@Override
	public int getMaximumDepth() {
		return theMaximumDepth;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#setConflates(boolean)
     */
	@Override
	public void setConflates(boolean conflates) throws ConfigException {
		failIfLocked();
		thisConflates = conflates;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#conflates()
     */
	@Override
	public boolean conflates() {
		return thisConflates;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#setUpperThreshold(int)
     */
	@Override
	public void setUpperThreshold(int threshold) throws ConfigException {
		failIfLocked();
		
		// A value of -1 clears the upper threshold and skips every check, including the comparison
		// with the lower threshold.
		if (threshold != -1) {
			checkRange("Queue upper threshold", threshold, 1, 100);
			
			// The upper threshold must be strictly above the lower. When the lower is -1, any
			// value from 1 to 100 passes. For example, with lower 20, upper 20 is rejected and
			// upper 21 is accepted.
			if (threshold <= theLowerThreshold) {
				throw new ConfigException("Upper threshold must be greater " +
						"than lower");
			}
		}
		
		// Assigned only after every check has passed, so a rejected value leaves the previous
		// threshold in place.
		theUpperThreshold = threshold;

	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#getUpperThreshold()
     */
	@Override
	public int getUpperThreshold() {
		return theUpperThreshold;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#setLowerThreshold(int)
     */
	@Override
	public void setLowerThreshold(int threshold) throws ConfigException {
		failIfLocked();
		
		if (threshold != -1) {
			// The lower threshold may be 0, while the upper must be at least 1, so 0 and 1 is the
			// smallest valid pair.
			checkRange("Queue lower threshold", 
			        threshold, 0, 100);
			
			// The comparison applies only when an upper threshold is set. With upper at -1, any
			// lower value from 0 to 100 is kept.
			if (theUpperThreshold != -1) {
				if (threshold >= theUpperThreshold) {
					throw new ConfigException("Lower threshold must be less " +
							"than upper");
				}
			}
		}
		theLowerThreshold = threshold;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#getLowerThreshold()
     */
	@Override
	public int getLowerThreshold() {
		return theLowerThreshold;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#setAutoFragments(boolean)
     */
	@Override
	public void setAutoFragments(boolean autoFragment)
		throws ConfigException {
		failIfLocked();
		thisAutoFragments = autoFragment;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueueConfig#autoFragments()
     */
	@Override
	public boolean autoFragments() {
		return thisAutoFragments;
	}

}
