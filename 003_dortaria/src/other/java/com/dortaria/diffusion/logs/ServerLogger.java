package com.dortaria.diffusion.logs;

import java.util.logging.Level;

/**
 * Log writer whose threshold falls back to the server log provider's
 * lowest log level when no level is set; with no level known at all,
 * everything is logged.
 **/
public final class ServerLogger extends LogWriterImpl {

    /**
     * <p>Constructor for ServerLogger.</p>
     * 
     * @param aName a {@link String} object.
     */
    public ServerLogger(final String aName) {
		super(aName);
	}
	
	/** {@inheritDoc} */
    @Override
	protected boolean isLoggable(final Level aLevel) {
		if (aLevel == null) {
			return false;
		}
		Level level = getLevel(); 
		if (level == null && ServerLogProvider.instance()!=null) {
			level=ServerLogProvider.getLowestLogLevel();
		}
		if (level == null) {
			return true;
		}
		return aLevel.intValue() >= level.intValue(); 
	}
}
