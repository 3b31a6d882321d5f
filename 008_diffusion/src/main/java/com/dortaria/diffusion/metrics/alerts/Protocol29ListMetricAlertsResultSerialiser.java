/*
 * Encodes and decodes the reply to a list request as a collection of alerts, handing each element
 * to the alert serialiser given at construction. Writing takes the alerts out through the result's
 * public view. Reading wraps the decoded list in a new result, so a round trip gives an equal
 * result whenever the element serialiser round-trips each alert.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serialiser for the list metric alerts response.
 *
 */
@CommandSerialiser(
    spec = "protocol29-list-metric-alerts-result",
    valueType = ListMetricAlertsResult.class
)
public class Protocol29ListMetricAlertsResultSerialiser
        extends AbstractSerialiser<ListMetricAlertsResult> {

    /**
     * The metric alert serialiser.
     */
    private final Protocol29MetricAlertSerialiser metricAlertSerialiser;

    /**
     * Constructor.
     *
     * @param metricAlertSerialiser The metric alert serialiser
     */
    public Protocol29ListMetricAlertsResultSerialiser(
            Protocol29MetricAlertSerialiser metricAlertSerialiser) {

        this.metricAlertSerialiser = metricAlertSerialiser;
    }

    @Override
    public void write(
            OutputStream out,
            ListMetricAlertsResult value) throws IOException {

        // The public view types its elements as the public alert interface. The cast back holds
        // because the result's constructor only accepts the internal type, and the element
        // serialiser needs that type to reach the principal.
        List<InternalMetricAlert> alerts = value.getAlerts().stream().map(alert -> (InternalMetricAlert) alert).collect(Collectors.toList());
        EncodedDataCodec.writeCollection(out, metricAlertSerialiser, alerts);
    }

    @Override
    protected ListMetricAlertsResult readUnchecked(InputStream in)
            throws IOException {

        // The same element serialiser must be used here as in write, so that the element encoding
        // lines up on both sides.
        return new ListMetricAlertsResult(
                EncodedDataCodec.readList(in, metricAlertSerialiser));
    }
}
