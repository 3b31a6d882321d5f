package com.dortaria.diffusion.api.publisher;

/**
 * Notification listener for server events such as multiplexer latency warnings.
 */
public interface ServerNotificationListener extends ServerEventListener {

    /** Bitmask to register for multiplexer latency warnings */
    public static final int MULTIPLEXER_LATENCY_WARNING = 2048;

    /**
	 * Called when the multiplexer latency exceeds expectations.
	 * 
	 * @param clientMultiplexer the multiplexer whose latency was exceeded
	 * @param latency the latency
	 */
	public void multiplexerLatencyWarning(ClientMultiplexer clientMultiplexer, long latency);

}
