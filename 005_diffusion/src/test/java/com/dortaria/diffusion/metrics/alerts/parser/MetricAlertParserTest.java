/*
 * Tests MetricAlertParser: it reads an alert text into a MetricAlertModel, and the test checks the
 * model's metric name, topic path, topic type and conditions against single-value samples. The
 * topic services passed to the parser are a dynamic proxy that builds real topic specifications
 * through InternalTopicSpecificationFactoryImpl. A text without a topic clause must raise
 * ParserException.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The metric alert grammar, read through the alert parser into the model that the alert services
 * evaluate against metric samples.
 */
class MetricAlertParserTest {

    /** The topic services, of which the parser only asks for topic specifications. */
    private static TopicViewTopicServices topicServices() {
        DataTypesImpl dataTypes = new DataTypesImpl();
        InternalTopicSpecificationFactoryImpl factory =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        // The proxy answers every call, whatever the method, by treating argument 0 as the
        // TopicType and argument 1 as the properties of a new specification.
        return (TopicViewTopicServices) Proxy.newProxyInstance(
            TopicViewTopicServices.class.getClassLoader(),
            new Class<?>[] {TopicViewTopicServices.class},
            (proxy, method, args) -> {
                @SuppressWarnings("unchecked")
                Map<String, String> properties = (Map<String, String>) args[1];
                return factory.newInternalTopicSpecification((TopicType) args[0], properties);
            });
    }

    private static MetricSample sample(double value) {
        // The sample has no labels, so only its value can decide a condition.
        return new MetricSample() {
            public List<String> getLabelNames() { return Collections.emptyList(); }
            public List<String> getLabelValues() { return Collections.emptyList(); }
            public double getValue() { return value; }
        };
    }

    @Test
    void parsesAnAlertAndEvaluatesItsConditionsAndRejectsAMissingTopic() throws Exception {
        MetricAlertParser parser = new MetricAlertParser(topicServices());
        AuthenticatedPrincipalImpl admin =
            new AuthenticatedPrincipalImpl("admin", Collections.emptySet());

        // The alert has a where condition and a disable-until condition on the same metric.
        MetricAlertModel model = parser.parse(new MetricAlertImpl("a",
            "select diffusion_server_session_count into topic alerts/sessions " +
            "where value > 100 disable until value < 50", admin));
        assertEquals("diffusion_server_session_count", model.getMetricName());
        assertEquals("alerts/sessions", model.getPathWithoutValue());
        // The text names no topic type, yet the specification comes out as TIME_SERIES.
        assertEquals(TopicType.TIME_SERIES, model.getSpecification().getType());
        // The where condition is strict: 150 is over 100 and matches.
        assertTrue(model.matchesWhereCondition(sample(150)));
        // 100 is not over 100, so it does not match.
        assertFalse(model.matchesWhereCondition(sample(100)));
        // 40 is under 50, so the alert's disable-until condition is met.
        assertTrue(model.matchesDisableUntilCondition(sample(40)));

        // "into alerts" has no topic clause, so parsing must fail.
        assertThrows(ParserException.class,
            () -> parser.parse(new MetricAlertImpl("b", "select x into alerts", admin)));
    }
}
