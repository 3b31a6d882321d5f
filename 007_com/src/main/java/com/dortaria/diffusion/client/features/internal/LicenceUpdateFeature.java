package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

import java8.util.concurrent.CompletableFuture;

/**
 * A feature for updating the licence.
 */
public interface LicenceUpdateFeature extends Feature {

    /**
     * Request a licence update with the supplied licence.
     *
     * <p>The licence update will be applied to the associated server.
     *
     * @param licenceData
     *            the licence data
     * @return a CompletableFuture that will complete with a {@link ReplaceLicenceResponse}
     */
    CompletableFuture<ReplaceLicenceResponse> setLicence(byte[] licenceData);
}
