/*
 * Handles a request to remove a metric alert by name. It checks that the caller has the
 * CONTROL_SERVER global permission, then hands the session and name to the metric alert services.
 * The callback is bound to the future those services return, so the requester is answered when the
 * removal completes or fails.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Removes a {@link com.dortaria.diffusion.metrics.alerts.MetricAlert}
 * definition, by name, from the server.
 *
 */
@Immutable
public final class RemoveMetricAlertService
        implements CommandService<String, Void, SessionDescription> {

    private static final ImmutableEnumSet<GlobalPermission> REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructs instance.
     *
     * @param services Services interface.
     */
    public RemoveMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            final String name,
            final ServiceCallback<Void> callback) {
        // The check comes before the call to the services, so the removal is reached only once the
        // permission has been checked.
        AccessControl.check(REQUEST_PERMISSIONS);
        callback.bind(services.removeMetricAlert(session, name));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
