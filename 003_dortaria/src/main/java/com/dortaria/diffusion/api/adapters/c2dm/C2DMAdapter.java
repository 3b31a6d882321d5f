package com.dortaria.diffusion.api.adapters.c2dm;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.adapters.c2dm.C2DMAdapterInstance;

/**
 * This instance can be used to send notifications to Google's Cloud to Device
 * Messaging service.
 */
@Deprecated
public final class C2DMAdapter {
    /**
     * Single instance shared by every caller, created when the class loads.
     */
    private static C2DMAdapterInstance theInstance =
        new C2DMAdapterInstance();

    /**
     * Private so the class is used only through its static lookup.
     */
    private C2DMAdapter() {
        // disable constructor
    }

    /**
     * Returns the server connection to a C2DM connection entry.
     *
     * @param theName
     *            The connection name.
     *
     * @return a reference to the connection.
     *
     * @throws APIException if there is a problem locating or configuring the
     * connection.
     */
    public static C2DMServerConnection getNamedConnection(String theName)
        throws APIException {
        // Any APIException from the lookup passes through unchanged.
        return theInstance.getNamedConnection(theName);
    }
}
