/*
 * Holds one process-wide set of started read selectors, created when the enum is first used, and
 * spreads outbound socket registrations across them in round-robin order. Each registration
 * returns the NIOTask that links the chosen selector to the connection's handler.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.APIProperties;
import com.dortaria.diffusion.io.InputOutputException;
import com.dortaria.diffusion.io.nio.ClientReadSelector;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.NIOTask;
import com.dortaria.diffusion.io.nio.NIOTaskHandler;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton carrier of the read selectors.
 */
enum OutboundReadSelectors {
    INSTANCE;

    private final ClientReadSelector[] readSelectors;

    private AtomicInteger readSelectorIndex = new AtomicInteger();

    private OutboundReadSelectors() {
        // The selector count comes from APIProperties; if it is 0 or less, the enum still
        // initialises but every registration fails.
        final int size = APIProperties.getNumberOfAcceptors();
        List<ClientReadSelector> selectors = new ArrayList<ClientReadSelector>();

        try {
            for (int i = 0; i < size; i++) {
                ClientReadSelector selector = new ClientReadSelector("APIAcceptor_" + i); //$NON-NLS-1$
                selector.start();
                selectors.add(selector);
            }
        } catch (InputOutputException e) {
            throw new DiffusionRuntimeException("Unable to initialise outbound write selectors", e); //$NON-NLS-1$
        }
        readSelectors = selectors.toArray(new ClientReadSelector[0]);
    }

    public NIOTask registerConnection(SocketChannel socketChannel, NIOTaskHandler handler) throws NIOException {
        if (readSelectors.length == 0) {
            throw new NIOException("No selectors available, cannot register channel");
        }
        // Masking with Integer.MAX_VALUE keeps the index non-negative after the counter wraps; for
        // example, with 3 selectors, counter values 1, 2, 3 and 4 pick selectors 1, 2, 0 and 1.
        int ix = (readSelectorIndex.incrementAndGet() & Integer.MAX_VALUE) % readSelectors.length;
        ClientReadSelector selector = readSelectors[ix];
        NIOTask task = new NIOTask(selector, handler);
        selector.register(socketChannel, task);
        return task;
    }
}
