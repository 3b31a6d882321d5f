package com.dortaria.diffusion.tools.extclient;

/**
 *
 * Event class.
 *
 * <P>
 */
public class ExternalClientConnectionEvent extends ExternalClientEvent {

    private static final long serialVersionUID = 1L;
    private final String theClientID;

    /**
     * Constructor
     *
     * @param source
     * @param clientID
     */
    public ExternalClientConnectionEvent(Object source, String clientID) {
        // The action is always CONNECTION_OK. The client ID is the value returned by connect in
        // the connection panel.
        super(source, ExternalClientEvent.CONNECTION_OK);
        theClientID = clientID;
    }

    /**
     * Get the client ID.
     *
     * @return the client ID.
     */
    public String getClientID() {
        return theClientID;
    }
}
