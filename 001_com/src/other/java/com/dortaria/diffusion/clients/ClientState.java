package com.dortaria.diffusion.clients;

/**
 * This class represents a client state used to sync an acceptor with a client
 * 
 */
public enum ClientState {

    /**
     * All data structures and buffers uninitialised and awaiting client connect
     * or already disconnected.
     */
    CLOSED(10),

    /**
     * Acceptor in the process of closing the client
     */
    CLOSING(20),

    /**
     * Client in the process of connecting
     */
    CONNECTING(25),

    /**
     * Connected client awaiting messages
     */
    IDLE(30),

    /**
     * Connected and busy processing messages from the client
     * Notification has occurred and a pending message is in the queue.
     */
    PROCESSING(40),

    /**
     * Connected and building output from pending message
     */
    BUILDING_MESSAGES(50),

    /**
     * Connected and currently writing messages
     */
    WRITING_MESSAGES(60);

    /**
     * Thresholds for the values of the constants. Connected means above 26, which is IDLE and
     * later. Close-down means below 24, which is CLOSED and CLOSING. CONNECTING, at 25, is
     * neither.
     */
    private static final int CONNECTED_VALUE = 26;
    private static final int CLOSEDOWN_VALUE = 24;
    private static final int IDLE_VAUE = 30;
    private static final int PROCESSING_VALUE = 40;
    private static final int BUILDING_MESSAGES_VALUE = 50;
    private static final int WRITING_MESSAGES_VALUE = 60;

    private int theState;

    /**
     * The values, not the declaration order, drive the range checks below, so a new state must be
     * given a value in the right range.
     */
    ClientState(int i) {
        theState = i;
    }

    public int getState() {
        return theState;
    }

    public void setState(ClientState stateIn) {
        theState = stateIn.getState();
    }

    /**
     * Busy means PROCESSING, BUILDING_MESSAGES or WRITING_MESSAGES, the values above 30.
     */
    public boolean isBusy() {
        return theState > IDLE_VAUE;
    }

    public boolean isIdle() {
        return theState == IDLE_VAUE;
    }

    public boolean isConnected() {
        return theState > CONNECTED_VALUE;
    }

    public boolean isCloseDown() {
        return theState < CLOSEDOWN_VALUE;
    }

    public boolean isBuildingMessages() {
        return theState == BUILDING_MESSAGES_VALUE;
    }

    public boolean isWritingMessages() {
        return theState == WRITING_MESSAGES_VALUE;
    }

    public boolean isProcessing() {
        return theState == PROCESSING_VALUE;
    }
}
