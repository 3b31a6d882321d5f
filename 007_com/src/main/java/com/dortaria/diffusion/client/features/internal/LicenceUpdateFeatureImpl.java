/*
 * Sends a licence replacement to the server through the session's command services. The
 * constructor looks up the replace-licence service once from the session's service locator. Each
 * setLicence call wraps the supplied bytes, sends them through that service, and relays the
 * command's outcome, success or failure, into a new future returned to the caller.
 */
package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytes;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the licence update feature.
 */
@Immutable
public class LicenceUpdateFeatureImpl extends AbstractFeature implements LicenceUpdateFeature {

    private final ServiceReference<IBytes, ReplaceLicenceResponse> replaceLicence;

    /**
     * Constructor.
     */
    public LicenceUpdateFeatureImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);
        // Resolved once at construction, so every later setLicence call reuses the same final
        // service reference.
        this.replaceLicence = internalSession.getServiceLocator().obtainService(CommonServices.REPLACE_LICENCE);
    }

    @Override
    public CompletableFuture<ReplaceLicenceResponse> setLicence(byte[] licenceData) {
        // A separate future carries the command's response, so a caller completing or cancelling
        // it leaves the command's own future untouched.
        final CompletableFuture<ReplaceLicenceResponse> result = new CompletableFuture<>();
        // The raw array is converted to IBytes before sending, and an exception from the command
        // reaches the returned future unchanged.
        this.replaceLicence.sendCommand(IBytes.toIBytes(licenceData))
                .whenComplete((response, ex) -> {
                    if (ex != null) {
                        result.completeExceptionally(ex);
                    }
                    else {
                        result.complete(response);
                    }
                });
        return result;
    }

}
