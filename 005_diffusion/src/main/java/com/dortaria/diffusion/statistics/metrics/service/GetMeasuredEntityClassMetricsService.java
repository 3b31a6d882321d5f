/*
 * Answers a client request for one measured entity class's metrics: it checks VIEW_SERVER, asks
 * MetricsServices for a future, and relays how that future completes to the callback. A non-null
 * result becomes the response. An ErrorReasonException keeps its own reason. Any other outcome is
 * logged and reported as COMMUNICATION_FAILURE. Because the relay runs in whenComplete, the
 * callback runs on the thread that completes the future, or on the calling thread if the future is
 * already done.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Service handler for get measured entity metrics.
 */
@Immutable
public final class GetMeasuredEntityClassMetricsService
    implements CommandService<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics, Object> {

    private static final Logger LOG = I18nLogger.getLogger(GetMeasuredEntityClassMetricsService.class);

    /**
     * Holds the same permission as the annotation on onRequest, so the explicit check below
     * enforces what the annotation declares.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final MetricsServices delegate;

    /**
     * Constructor.
     *
     * @param delegate The metrics services.
     */
    public GetMeasuredEntityClassMetricsService(MetricsServices delegate) {
        this.delegate = delegate;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public void onRequest(
        Object session,
        MeasuredEntityClassMetricsRequest request,
        ServiceCallback<MeasuredEntityClassMetrics> callback
    ) {
        // The permission check comes before the delegate is asked for anything.
        AccessControl.check(REQUIRED_PERMISSIONS);
        delegate.fetchMetrics(session, request)
            .whenComplete((result, exception) -> {
                // The branch is chosen by the result, not the exception, so a future completed
                // normally with null reaches the last branch with a null exception.
                if (result != null) {
                    callback.respond(result);
                } else if (exception instanceof ErrorReasonException) {
                    callback.fail(
                        ((ErrorReasonException) exception).getErrorReason(),
                        "Failed to fetch metrics for specified cluster member '"
                            + request.getServerName()
                            + "'."
                    );
                } else {
                    // Only failures without an ErrorReason are logged, together with the request
                    // that caused them.
                    LOG.error(
                        "Encountered unexpected exception while fetching metrics for request " + request,
                        exception
                    );
                    callback.fail(
                        ErrorReason.COMMUNICATION_FAILURE,
                        "Failed to fetch metrics for specified cluster member '"
                            + request.getServerName()
                            + "'."
                    );
                }
            });
    }
}
