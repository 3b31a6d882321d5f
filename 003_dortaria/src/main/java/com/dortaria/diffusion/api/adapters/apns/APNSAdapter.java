package com.dortaria.diffusion.api.adapters.apns;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.adapters.apns.APNSAdapterInstance;

/**
 * The Apple Push Notification Service adapter instance can be used to send
 * notifications to Apple Push notification service and handle responses.
 */
@Deprecated
public final class APNSAdapter {
    /**
     * One instance is created when the class loads and is shared by the whole process; both
     * lookups below go through it.
     */
    private static APNSAdapterInstance theInstance =
        new APNSAdapterInstance();

    /**
     * Returns the server connection class that will be used to send
     * notifications to Apple Push Notification Service.
     *
     * @param theName
     *     The connection name.
     *
     * @return a reference to the connection.
     *
     * @throws APIException if there is a problem locating or configuring the
     * connection.
     */
    public static APNSServerConnection getNamedConnection(String theName)
        throws APIException {
        // Name resolution and any APIException come from the shared instance; this method adds no
        // checks or caching of its own.
        return theInstance.getNamedConnection(theName);
    }

    /**
     * Returns the feedback connection class that will be used to listen for
     * feedback from Apple Push Notification Service.
     *
     * @param theName
     *            The connection name.
     *
     * @return a reference to the connection.
     *
     * @throws APIException if there is a problem locating or configuring the
     * feedback connection.
     */
    public static APNSFeedbackConnection getFeedbackConnection(String theName)
        throws APIException {
        // Feedback connections are looked up separately from server connections, even when the
        // same name is passed.
        return theInstance.getFeedbackConnection(theName);
    }
}
