package com.dortaria.diffusion.v4;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * This exception will be thrown on session disconnect and attempt to use API
 * afterwards.
 *
 */
public class SessionDisconnectedException extends UncheckedDiffusionException {
    /**
     * A fixed serial version keeps serialized instances readable across recompilation.
     */
    private static final long serialVersionUID = 6040019220019454930L;

    /**
     * SessionDisconnectedException constructor
     */
    public SessionDisconnectedException() {
        super("Peer is disconnected");
    }

}
