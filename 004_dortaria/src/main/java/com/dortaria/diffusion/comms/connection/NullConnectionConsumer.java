package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.utils.function.Consumer;

/**
 * A consumer implementation that does nothing.
 */
public final class NullConnectionConsumer implements Consumer<ConnectionResponse> {
    /**
     * The singleton instance.
     */
    public static final Consumer<ConnectionResponse> INSTANCE = new NullConnectionConsumer();

    /**
     * Private constructor.
     */
    private NullConnectionConsumer() {
    }

    /**
     * Stateless, so one shared instance serves every caller. It is used where a response consumer
     * is required but the response has already been obtained elsewhere.
     */
    @Override
    public void accept(ConnectionResponse connectionResponse) {
        // No-op
    }
}
