package com.dortaria.diffusion.api.publisher;

/**
 * Listener that receives notification that a new EventConnection has been accepted
 * by the publisher.
 * <p>
 * IMPORTANT! do not perform any long running operations or network i/o in any of
 * these callbacks.
 *
 */
public interface EventConnectionListener extends ServerEventListener {

    /**
     * These bits start at 0x10000, above every ClientListener flag, so both sets can share one
     * mask.
     */
    public static final int ACCEPTED = 0x10000;
    public static final int CLOSED = 0x20000;

    /**
     * Called when the EventConnection is accepted.
     */
    void eventConnectionAccepted(EventConnection eventConnection);

    /**
     * Called when the EventConnection is closed.
     */
    void eventConnectionClosed(EventConnection eventConnection);
}
