/*
 * Handles a request to add or replace a metric alert. It checks the CONTROL_SERVER global
 * permission, then passes the requesting session as the principal, along with the request's name
 * and specification, to the metric alert services. The callback is bound to the returned future,
 * so the requester gets the set result when it completes.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Adds or replaces a {@link com.dortaria.diffusion.metrics.alerts.MetricAlert}
 * definition on the server.
 *
 */
@Immutable
public final class SetMetricAlertService
        implements CommandService<SetMetricAlertRequest, SetMetricAlertResult, SessionDescription> {

    private static final ImmutableEnumSet<GlobalPermission> REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructs instance.
     *
     * @param services Services interface.
     */
    public SetMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            final SetMetricAlertRequest command,
            final ServiceCallback<SetMetricAlertResult> callback) {
        // As in removal, the permission check precedes the call to the services, so nothing is set
        // before the check has run.
        AccessControl.check(REQUEST_PERMISSIONS);
        // The session stands in the place of the principal that sets the alert; the replicated
        // services cast it back to a session description to route the call.
        callback.bind(services.setMetricAlert(session, command.getName(), command.getSpecification()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
