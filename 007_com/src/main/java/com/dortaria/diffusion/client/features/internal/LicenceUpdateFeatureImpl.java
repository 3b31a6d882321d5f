package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytes;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Function;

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
        // The service reference is resolved once here and reused by every setLicence call.
        this.replaceLicence = internalSession.getServiceLocator().obtainService(CommonServices.REPLACE_LICENCE);
    }

    @Override
    public CompletableFuture<ReplaceLicenceResponse> setLicence(byte[] licenceData) {
        // The identity mapping returns a separate dependent future with the same response, so a
        // caller completing or cancelling it leaves the command's own future untouched.
        return this.replaceLicence.sendCommand(IBytes.toIBytes(licenceData))
                .thenApply(Function.identity());
    }

}
