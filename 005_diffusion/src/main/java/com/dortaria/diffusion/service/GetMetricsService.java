/*
 * Serves metrics requests for sessions holding the VIEW_SERVER global permission. The untyped
 * entry point checks that permission, casts the request and calls the typed method. The typed
 * method checks again and binds the callback to the metrics fetched from the Prometheus metrics
 * services.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

/**
 * Fetch metrics.
 *
 */
public final class GetMetricsService implements CommandService {

    private final PrometheusMetricsServices services;

    /**
     * Construct an instance.
     *
     * @param services the pre-registered services.
     */
    public GetMetricsService(PrometheusMetricsServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            final SerializableMetricsRequest request,
            final ServiceCallback<MetricsResultImpl> callback) {
        AccessControl.check(REQUEST_PERMISSIONS);
        // The callback takes its result from fetching the metrics the request selects; the session
        // plays no part in the result.
        callback.bind(services.fetchMetrics(request));
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(UNTYPED_REQUEST_PERMISSIONS);
        // A request of any other type fails this cast with ClassCastException before metrics are
        // fetched.
        onRequest(session, (SerializableMetricsRequest) request, callback);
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
