/*
 * Loads the replication XML and applies it to the server's replication configuration in three
 * layers: the top-level enabled flag and provider, then session replication, then topic
 * replication with its topic selectors. Unlike the other configurators, these values are written
 * without a null check, so whatever the XML object returns replaces the current setting. A missing
 * resource is logged at debug level and leaves replication unchanged.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.config.SessionReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.TopicReplicationConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.replication.Replication;
import com.dortaria.diffusion.xmlproperties.replication.SessionReplication;
import com.dortaria.diffusion.xmlproperties.replication.TopicReplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures replication with the contents of the xml file.
 */
public final class ApplyReplicationConfiguration implements ApplyConfiguration.Configurator {
    private static final Logger LOG = LoggerFactory.getLogger(ApplyReplicationConfiguration.class);

    /** {@inheritDoc}  */
    @Override
    public void configure(
        final XmlConfigurationLoader loader,
        final ServerConfigImpl server,
        final BootstrapConfig bootstrapConfig)
            throws ConfigException {
        final Replication xmlReplication;
        try {
            xmlReplication = loader.create(
                Replication.class,
                KnownConfigurationTypes.REPLICATION,
                "Replication.xml");
        }
        catch (MissingResourceException e) {
            LOG.debug(e.getMessage());
            return;
        }

        final ReplicationConfigImpl replicationConfig = server.getReplication();
        replicationConfig.setEnabled(xmlReplication.isEnabled());
        replicationConfig.setProvider(xmlReplication.getProvider());

        configureSessionReplication(
            xmlReplication.getSessionReplication(),
            replicationConfig.getSessionReplication());
        configureTopicReplication(
            xmlReplication.getTopicReplication(),
            replicationConfig.getTopicReplication());
    }

    private void configureSessionReplication(
        SessionReplication xmlSessionReplication,
        SessionReplicationConfigImpl sessionReplicationConfig) {

        final Boolean enabled = xmlSessionReplication.isEnabled();
        // The boxed flag is handed straight to the config, null included.
        sessionReplicationConfig.setEnabled(enabled);
    }

    private void configureTopicReplication(
        TopicReplication xmlTopicReplication,
        TopicReplicationConfigImpl topicReplicationConfig) {

        topicReplicationConfig.setEnabled(xmlTopicReplication.isEnabled());

        // The selector list is copied into a HashSet, so duplicates collapse and order is lost:
        // for example ["a/b", "c", "a/b"] becomes the two-element set {"a/b", "c"} before it is
        // stored.
        final List<String> selectorList = xmlTopicReplication.getTopics().getTopicPaths();
        final Set<String> selectorSet = new HashSet<>(selectorList);
        topicReplicationConfig.setTopicSelectors(selectorSet);
    }
}
