package com.dortaria.diffusion.io.message;

/**
 * Enum represents the state of a message channel.
 */
public enum MessageChannelState {

    /**
     * Channel is IDLE - no sends or receives are active
     */
    IDLE,

    /**
     * Channel is BUSY - processing events.
     */
    BUSY,

    /**
     * Channel is BLOCKED - can't accept messages currently. Messages can still be enqueued though.
     * Posible reasons for this are:
     *
     * a) Socket received EWOULDBLOCK (Would Block) on TCP
     * b) Still waiting the 2nd part of a Websocket message
     * c) Still waiting on a Websocket frame
     */
    BLOCKED,

    /**
     * The channel has closed.
     */
    CLOSED
}
