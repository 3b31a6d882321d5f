package com.dortaria.diffusion.api.adapters.c2dm;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.xmlproperties.pushnotification.C2DMDefinition;

import java.util.Map;

/**
 * This interface can be used to interact with the C2DM adapter instance in
 * order to send notifications to the device directly.
 */
@Deprecated
public interface C2DMServerConnection {
    /**
     * This method sends a notification to the C2DM service.
     *
     * @param theRegistrationID
     *     The registration identifier of the target device.
     * @param theHeaders
     *     The collection of key-value pair data.
     * @return
     *     The Message identifier.
     * @throws C2DMException
     *     If the notification could not be sent.
     * @throws C2DMUnavailableException
     *     If the C2DM service is unavailable.
     * @throws APIException
     *     If another failure occurs.
     */
    String send(String theRegistrationID, Map<String, String> theHeaders)
        throws C2DMException, C2DMUnavailableException, APIException;

    /**
     * This method sends a notification to the C2DM service with a specific
     * <em>collapse key</em>.
     *
     * @param theRegistrationID
     *     The registration identifier of the target device.
     * @param theHeaders
     *     The collection of key-value pair data.
     * @param theCollapseKey
     *     The collapse key to use for this message.
     * @return
     *     The Message identifier.
     * @throws C2DMException
     *     If the notification could not be sent.
     * @throws C2DMUnavailableException
     *     If the C2DM service is unavailable.
     * @throws APIException
     *     If another failure occurs.
     */
    String send(String theRegistrationID, Map<String, String> theHeaders,
        String theCollapseKey)
            throws C2DMException, C2DMUnavailableException, APIException;

    /**
     * Identifies whether the underlying connection has been authenticated with
     * Google.
     *
     * @return
     *     True if authentication has been performed.
     */
    boolean isGoogleAuthenticated();

    /**
     * Gets the C2DM definition of this connection.
     *
     * @return The definition.
     */
    C2DMDefinition getDefinition();
}
