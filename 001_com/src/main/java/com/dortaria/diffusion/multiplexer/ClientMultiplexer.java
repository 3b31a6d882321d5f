package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ClientState;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;

import java.util.List;

/**
 * The Client multiplexer manages the clients registered with it.
 * It selects the idle clients that have pending messages and
 * initiates sending for them.
 */
public final class ClientMultiplexer implements RunnableTask {

    // The name of this multiplexer
    private String theName;

    // The selector used to select ready clients
    private ClientSelector theSelector;

    // The waker
    private ClientMultiplexerWaker theWaker;

    // The log
    private LogWriter theLogger;

    // Is the multiplexer running?
    private boolean isRunning = false;


    /**
     * Construct a multiplexer.
     */
    ClientMultiplexer(String id) throws DiffusionException {

        // This name is used for the thread and appears in every log line through toString.
        theName = "Client Multiplexer " + id;

        // Create the logger
        theLogger = Logs.createLogger(this.getClass() + " (" + id + ")");

        // Create the client selector
        theSelector = new ClientSelector();

        // Create the waker
        theWaker = new ClientMultiplexerWaker(this);
    }

    /**
     * Register the given client with this multiplexer
     *
     * @param client Client
     */
    void register(ClientImpl client) {

        theSelector.register(client);
    }

    /**
     * Unregister the given client with this multiplexer
     *
     * @param client Client
     */
    void unregister(ClientImpl client) {

        theSelector.unregister(client);
    }

    /**
     * Start the multiplexer
     */
    void start() throws DiffusionException {

        // A repeated call returns here, so one multiplexer starts only one processing thread.
        if (isRunning) {
            return;
        }

        isRunning = true;

        ThreadService.newThread(this, theName, 6, true).start();
    }

    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        theLogger.fine(this + " Started");

        // Continue to process the send ready clients
        while (isRunning) {

            // Ask the selector to select clients
            List<ClientImpl> clients = theSelector.select();

            // Ignore if the ClientMux is no longer running
            if (!isRunning) {

                // stop clears isRunning and then wakes the selector. Checking the flag again after
                // select returns lets the loop exit without processing clients.
                return;
            }

            // Ignore if no clients are ready
            if (clients.size() == 0) {

                // select can return an empty list after a wakeup, so the loop goes back to
                // waiting.
                continue;
            }

            // This time is taken once for the whole batch and is reported only at finest log
            // level.
            long processTime = TimeService.getCurrentTimeMillis();

            // Process ready connections
            for (ClientImpl client : clients) {

                // Ignore if not idle
                if (!client.isIdle()) {

                    // A client's state may have changed since select checked it. Only clients that
                    // are still idle move to PROCESSING, so a client already being processed is
                    // skipped.
                    continue;
                }

                // Set client as being processed
                client.changeState(ClientState.PROCESSING);

                // Send the messages
                try {

                    // Let the client send
                    client.initiateSending();
                }
                catch (Throwable ex) {

                    // Something went catastrophically wrong...
                    // Let the client deal with it
                    client.handleException(ex);
                }
            }

            // Log the processing time
            if (theLogger.isFinestLogging()) {

                long time = TimeService.getCurrentTimeMillis() - processTime;

                // A batch that takes under one millisecond is not logged.
                if (time > 0) {

                    theLogger.finest(this + " process time.." + time);
                }
            }
        }
    }

    /**
     * Wakeup the multiplexer
     */
    public void wakeup() {

        theSelector.wakeup();
    }

    /**
     * Request the multiplexer to wakeup at the specified time.
     */
    public void scheduleNextWakeup(long timeToWakeup) {

        // This delegates to the waker, which keeps only the earliest pending wake time.
        theWaker.reschedule(timeToWakeup);
    }

    /**
     * Stop the ClientMultiplexer
     */
    void stop() {

        // The flag is cleared before waking the selector, so run sees it as soon as select
        // returns. The selector's client set is then emptied.
        isRunning = false;

        theSelector.wakeup();
        theSelector.closeSelector();
    }

    @Override
    public String toString() {

        return theName;
    }
}
