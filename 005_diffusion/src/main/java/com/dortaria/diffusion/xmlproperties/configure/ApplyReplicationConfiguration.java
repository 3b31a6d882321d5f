/*
 * Loads "Replication.xml" and copies its settings onto the server's replication config in four
 * steps: common settings first, then session, topic and configuration replication. If the file
 * cannot be found, the message is logged at debug level and nothing changes. Deprecated elements,
 * the Kubernetes flag and topic path lists, still take effect but log a warning first. Optional
 * common values are only set when present, while the provider and the session and topic enabled
 * flags are passed through as they are, null included.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ConfigurationReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.config.SessionReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.TopicReplicationConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.replication.ConfigurationReplication;
import com.dortaria.diffusion.xmlproperties.replication.Replication;
import com.dortaria.diffusion.xmlproperties.replication.SessionReplication;
import com.dortaria.diffusion.xmlproperties.replication.TopicReplication;
import com.dortaria.diffusion.xmlproperties.replication.Topics;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * "Replication.xml"-based configuration.
 *
 */
public final class ApplyReplicationConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = I18nLogger.getLogger(ApplyReplicationConfiguration.class);

    @Override
    public void configure(final XmlConfigurationLoader loader, final ServerConfigImpl server)
            throws ConfigException {
        final Replication xmlReplication;
        try {
            xmlReplication = loader.create(Replication.class, KnownConfigurationTypes.REPLICATION,
                "Replication.xml");
        } catch (final MissingResourceException e) {
            this.log.debug(e.getMessage());
            return;
        }

        // The sub-configs are taken from this object and modified in place, so the common settings
        // and the three sub-configs all end up on the same replication config.
        final ReplicationConfigImpl replicationConfig = server.getReplication();
        configureCommonReplication(xmlReplication, replicationConfig);

        configureSessionReplication(xmlReplication.getSessionReplication(),
            replicationConfig.getSessionReplication());
        configureTopicReplication(this.log, xmlReplication.getTopicReplication(),
            replicationConfig.getTopicReplication());
        configureConfigurationReplication(xmlReplication.getConfigurationReplication(),
            replicationConfig.getConfigurationReplication());
    }

    private void configureCommonReplication(
        final Replication xmlReplication,
        final ReplicationConfig replicationConfig) throws ConfigException {

        // The warning names the element path and the file; the value is still applied after it.
        final Boolean k8sEnabled = xmlReplication.isKubernetesEnabled();
        if (k8sEnabled != null) {
            this.log.warn("XMLPROPERTIES_DEPRECATED_ELEMENT",
                "replication.kubernetes-enabled", "Replication"
            );

            replicationConfig.setKubernetesEnabled(k8sEnabled);
        }

        // Set unconditionally, so whatever getProvider returns, including null, reaches
        // setProvider.
        replicationConfig.setProvider(xmlReplication.getProvider());
        if (xmlReplication.getConnector() != null) {
            replicationConfig.setConnector(xmlReplication.getConnector());
        }

        if (xmlReplication.getExternalHost() != null) {
            replicationConfig.setExternalHost(xmlReplication.getExternalHost());
        }

        if (xmlReplication.getExternalPort() != null) {
            replicationConfig.setExternalPort(xmlReplication.getExternalPort());
        }

        if (xmlReplication.getQuorum() != null) {
            replicationConfig.setQuorum(xmlReplication.getQuorum());
        }
    }

    private static void configureSessionReplication(final SessionReplication xmlSessionReplication,
            final SessionReplicationConfigImpl sessionReplicationConfig) {
        // Passed through without a null check, so an omitted flag reaches setEnabled as null.
        final Boolean enabled = xmlSessionReplication.isEnabled();
        sessionReplicationConfig.setEnabled(enabled);
    }

    private static void configureTopicReplication(
        final Logger log,
        final TopicReplication xmlTopicReplication,
        final TopicReplicationConfigImpl topicReplicationConfig) throws ConfigException {

        // As with session replication, the flag is passed on whether or not it is null.
        topicReplicationConfig.setEnabled(xmlTopicReplication.isEnabled());

        final Topics topics = xmlTopicReplication.getTopics();
        if (topics != null) {
            log.warn("XMLPROPERTIES_DEPRECATED_ELEMENT",
                "replication.topicReplication.topics", "Replication"
            );

            final List<String> includedPaths = topics.getIncludes();
            // Each list is copied into a new HashSet, so duplicate paths collapse, list order is
            // dropped, and the config does not share the XML-bound lists.
            topicReplicationConfig.setIncludedPaths(new HashSet<>(includedPaths));

            final List<String> excludedPaths = topics.getExcludes();
            topicReplicationConfig.setExcludedPaths(new HashSet<>(excludedPaths));
        }
    }

    private static void configureConfigurationReplication(final ConfigurationReplication xmlConfigurationReplication,
            final ConfigurationReplicationConfigImpl configurationReplicationConfig) {
        // A missing configuration-replication element leaves that sub-config unchanged, whereas
        // session and topic replication are always applied.
        if (xmlConfigurationReplication != null) {
            final Boolean enabled = xmlConfigurationReplication.isEnabled();
            configurationReplicationConfig.setEnabled(enabled);
        }
    }

}
