package com.dortaria.diffusion.comms.connection;

/**
 * Constants related to the Server UUID.
 */
public final class ServerUUID {

    /**
     * Utility class cannot be instantiated.
     */
    private ServerUUID() {
        // Nothing
    }

   /**
    * Name of the session property that carries the server UUID.
    */
    public static final String SERVER_UUID_PROPERTY = "SERVER_UUID";
}
