/*
 * Lists the configured metric alert definitions for sessions holding the VIEW_SERVER global
 * permission. The untyped entry point checks that permission and forwards to the typed method,
 * which checks again and binds the callback to the metric alert services' listing. The command
 * carries no data, so the result depends only on the server's stored alerts.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Lists all {@link com.dortaria.diffusion.metrics.alerts.MetricAlert}
 * definitions configured on server.
 *
 */
@Immutable
public final class ListMetricAlertsService
        implements CommandService {

    private final MetricAlertServices services;

    /**
     * Constructs instance.
     *
     * @param services Services interface.
     */
    public ListMetricAlertsService(MetricAlertServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            final Void command,
            final ServiceCallback<ListMetricAlertsResult> callback) {
        AccessControl.check(REQUEST_PERMISSIONS);
        // The listing takes no arguments, so every permitted caller receives the same full set of
        // definitions.
        callback.bind(services.listMetricAlerts());
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        AccessControl.check(UNTYPED_REQUEST_PERMISSIONS);
        // Null is the only value a Void cast allows; any other command object fails here with
        // ClassCastException.
        onRequest(session, (Void) command, callback);
    }

    /**
     * Both permission sets hold only VIEW_SERVER, matching the annotations on the two request
     * methods.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    private static final ImmutableEnumSet<GlobalPermission> UNTYPED_REQUEST_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
}
