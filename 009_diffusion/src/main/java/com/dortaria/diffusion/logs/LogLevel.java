package com.dortaria.diffusion.logs;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Custom Level class to support log Advice in Diffusion.
 */
public final class LogLevel extends Level {
	private static final Map<String, Level> LEVEL_INSTANCES = new HashMap<String, Level>();
	private static final long serialVersionUID = -1L;
	
	/**
	 * ADVICE has value 810 (INFO 800 + 10), below WARNING at 900. A logger set to INFO shows it,
	 * and one set to WARNING hides it.
	 */
	public static final Level ADVICE = new LogLevel("ADVICE", INFO.intValue() + 10);
	
	/**
	 * Constructor
	 * 
	 * @param name Level Name
	 * @param levelValue Level Value
	 */
	LogLevel(String name, int levelValue) {
		super(name, levelValue);
		synchronized (getClass()) {
			LEVEL_INSTANCES.put(getName(), this);
		}
	}
	
	/**
	 * @return Level
	 */
	private Object readResolve() {
		// Returns the instance registered under this name, so deserializing keeps one object per
		// level name and identity comparisons still hold.
		synchronized (getClass()) {
			Level level = (Level)LEVEL_INSTANCES.get(getName());
			// A deserialized level may not be registered yet in this JVM
			if (level == null) {
				LEVEL_INSTANCES.put(getName(), this);
				level = this;
			}
			
			return level;
		}
	}
}
