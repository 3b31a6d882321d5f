package com.dortaria.diffusion.logs;

import java.util.logging.Level;

/**
 * Log writer which uses WARNING as its threshold when no level is set.
 **/
public final class DefaultLogger extends LogWriterImpl {

    /**
     * <p>Constructor for DefaultLogger.</p>
     * 
     * @param aName a {@link String} object.
     */
    public DefaultLogger(final String aName) {
		super(aName);
	}
	
	/** {@inheritDoc} */
    @Override
	protected boolean isLoggable(final Level aLevel) {
		if (aLevel == null) {
			return false;
		}
		Level level = getLevel(); 
		if (level == null) {
			level = Level.WARNING;
		}
		return aLevel.intValue() >= level.intValue(); 
	}
}
