package com.dortaria.diffusion.api.adapters.apns;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.xmlproperties.pushnotification.APNSDefinition;

import java.util.Date;

/**
 * The Apple Push Notification Service adapter instance can be used to send
 * notifications to Apple.
 */
@Deprecated
public interface APNSServerConnection {
    /**
     * Sends a notification.
     *
     * @param theNotificationBytes
     *            the byte array containing the APNS message payload
     * @param theDeviceToken
     *            the device token to which the notification should be sent
     * @param theExpiryDate
     *            the expiry date for the push notification
     * @return the message identifier.
     *
     * @throws APIException if the notification cannot be sent.
     */
    int send(byte[] theNotificationBytes, String theDeviceToken,
        Date theExpiryDate) throws APIException;

    /**
     * Sends a notification without an expiry date.
     *
     * @param theNotificationBytes
     *            the byte array containing the APNS message payload
     * @param theDeviceToken
     *            the device token to which the notification should be sent
     * @return the message identifier
     *
     * @throws APIException
     *             if the notification cannot be sent.
     */
    int send(byte[] theNotificationBytes, String theDeviceToken)
        throws APIException;

    /**
     * Gets the APNS definition of this connection.
     *
     * @return The definition.
     */
    APNSDefinition getDefinition();

    /**
     * Adds a listener for responses.
     *
     * @param theListener
     *            The listener.
     * @return {@code true} if the listener was added.
     */
    boolean addListener(APNSResponseListener theListener);

    /**
     * Removes a listener for Response callbacks.
     *
     * @param theListener
     *            The listener.
     * @return {@code true} if the listener was removed.
     */
    boolean removeListener(APNSResponseListener theListener);

    /**
     * Returns the state of connection to the APNS service
     *
     * @return {@code true} if connected, {@code false} if not connected.
     */
    boolean isConnected();
}
