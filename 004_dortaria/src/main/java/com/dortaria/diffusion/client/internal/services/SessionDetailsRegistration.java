package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;

/**
 * Registration for fetching session details.
 *
 */
public interface SessionDetailsRegistration {

    /**
     * Sets up request to fetch session details.
     *
     * @param clientControl the ClientControl to use.
     * @param detailTypes the session detail types to fetch.
     * @param listener the listener to receive the session details.
     */
    void register(
        ClientControl clientControl,
        Set<SessionDetails.DetailType> detailTypes,
        ClientControl.SessionDetailsListener listener);

}
