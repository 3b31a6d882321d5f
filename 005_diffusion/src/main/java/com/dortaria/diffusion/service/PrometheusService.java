package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPServiceDetails;
import com.dortaria.diffusion.api.webserver.HTTPServiceHandler;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * HTTP service that answers a GET with the metrics of the server's Prometheus collector
 * registry, in the Prometheus text exposition format. The web server loads it by class name and
 * the application container supplies the registry and the licence. Metrics are served only while
 * the licence allows the Prometheus integration.
 *
 */
public final class PrometheusService implements HTTPServiceHandler {
    private static final Logger LOG = I18nLogger.getLogger(PrometheusService.class);

    private final CollectorRegistry theRegistry;
    private final LicenceQuery theLicence;

    /**
     * Constructor.
     *
     * @param registry the server's Prometheus collector registry
     * @param licence  the licence
     */
    public PrometheusService(CollectorRegistry registry, LicenceQuery licence) {
        theRegistry = registry;
        theLicence = licence;
    }

    @Override
    public void setServiceDetails(HTTPServiceDetails serviceDetails) {
    }

    /**
     * A GET is answered with 200 and the metrics text; any other method with 405. Without the
     * Prometheus feature in the licence the answer is 403.
     */
    @Override
    public void handleHTTPRequest(HTTPRequest request) {
        final HTTPResponse response = new HTTPResponse();
        response.setNoCache();
        response.setServer();
        response.setConnectionKeepAlive();
        try {
            final String body;
            if (!"GET".equals(request.getMethodName())) {
                response.setResponseCode(405);
                response.setHeader("Allow", "GET");
                response.setMimeType("text/plain; charset=utf-8");
                body = "Method not allowed\n";
            } else if (!theLicence.isLicensed(LicenceQuery.ProductFeature.PROMETHEUS)) {
                response.setResponseCode(403);
                response.setMimeType("text/plain; charset=utf-8");
                body = "Prometheus metrics are not licensed\n";
            } else {
                final StringWriter writer = new StringWriter();
                TextFormat.write004(writer, theRegistry.metricFamilySamples());
                response.setMimeType(TextFormat.CONTENT_TYPE_004);
                body = writer.toString();
            }
            response.setBody(body.getBytes(StandardCharsets.UTF_8));
            request.writeResponse(response.generateResponseBuffer());
        } catch (Exception ex) {
            LOG.warn("Unable to serve Prometheus metrics to {}", request.getRemoteAddress(), ex);
            request.close();
        }
    }
}
