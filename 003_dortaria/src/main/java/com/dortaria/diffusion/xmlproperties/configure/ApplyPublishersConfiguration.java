/*
 * Reads the publisher definitions through the loader and registers each one on the server
 * configuration, filling in its launchers, typed properties, remote server connections, web server
 * settings and scalar options. Optional values follow one rule: a null from the XML object leaves
 * the publisher's existing setting alone, and enum strings that parse to null are ignored instead
 * of rejected. A publisher may name a subscription policy file, which is loaded separately; its
 * policies are added first and its topic mappings are then attached to those policies by name.
 * Failures inside the policy file are logged and skipped, while failures from the publisher
 * definition itself propagate as ConfigException.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.api.internal.config.PublisherLauncherConfig;
import com.dortaria.diffusion.api.internal.config.PublisherWebServerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.publishers.Launch;
import com.dortaria.diffusion.xmlproperties.publishers.Property;
import com.dortaria.diffusion.xmlproperties.publishers.PublisherDefinition;
import com.dortaria.diffusion.xmlproperties.publishers.Publishers;
import com.dortaria.diffusion.xmlproperties.publishers.Server;
import com.dortaria.diffusion.xmlproperties.publishers.ServerCredentials;
import com.dortaria.diffusion.xmlproperties.publishers.WebServer;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Policy;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.SubscriptionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Topic;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Topics;

import java.io.File;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurator for publishers configuration
 */
@Immutable
public final class ApplyPublishersConfiguration implements ApplyConfiguration.Configurator {

    private final Logger log = LoggerFactory.getLogger(ApplyPublishersConfiguration.class);

    /** {@inheritDoc} */
    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl server
            ) throws ConfigException {
        
        final Publishers publishers;
        try {
            // If the loader reports the publishers resource as missing, the message is logged at
            // debug level and no publisher is added, so an absent file is not treated as an error.
            publishers = loader.create(
                    Publishers.class,
                    KnownConfigurationTypes.PUBLISHERS,
                    "Publishers.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }
        
        // Publishers are configured in document order with a null base directory, so
        // configureSubscriptionPolicy uses any policy file name exactly as written.
        for (final PublisherDefinition publisher : publishers.getPublishers()) {
            configurePublisher(loader, server, publisher, null);
        }
    }

    /**
     * Configure a publisher from the given definition.
     *
     * @throws ConfigException - If the configuration fails.
     */
    @SuppressWarnings("boxing")
    public PublisherConfig configurePublisher(
            XmlConfigurationLoader loader,
            ServerConfigImpl serverConfig,
            PublisherDefinition xmlPublisher,
            File baseDir) throws ConfigException {
        // The publisher entry is created first under its name and class; every later step writes
        // into this object, and the same object is returned to the caller.
        final PublisherConfig publisher = serverConfig.addPublisher(xmlPublisher.getName(), xmlPublisher.getClazz());
        
        for (final Launch xmlLaunch : xmlPublisher.getLaunches()) {
            configureLauncher(publisher, xmlLaunch);
        }

        for (final Property xmlProperty : xmlPublisher.getProperties()) {
            publisher.addProperty(xmlProperty.getName(), xmlProperty.getType(), xmlProperty.getValue());
        }
        
        for (final Server server : xmlPublisher.getServers()) {
            configureRemoteServer(publisher, server);
        }

        configureWebServer(publisher, xmlPublisher);

        // From here on each value is boxed, so an omitted element (null) can be told apart from an
        // explicit false or zero and leaves the publisher's current value in place.
        final Long ackTimeout = xmlPublisher.getAckTimeout();
        if (ackTimeout != null) {
            publisher.setAckTimeout(ackTimeout);
        }
        
        final Boolean isAutoAck = xmlPublisher.isAutoAck();
        if (isAutoAck != null) {
            publisher.setAutoAck(isAutoAck);
        }
        
        final Boolean isStart = xmlPublisher.isStart();
        if (isStart != null) {
            publisher.setAutoStart(isStart);
        }
        
        final Boolean isEnabled = xmlPublisher.isEnabled();
        if (isEnabled != null) {
            publisher.setEnabled(isEnabled);
        }
        
        final String logLevelString = xmlPublisher.getLogLevel();
        if (logLevelString != null) {
            // If fromString yields null the log level is left unchanged and no error is raised.
            final LogDescription.LogLevel logLevel = LogDescription.LogLevel.fromString(logLevelString);
            if (logLevel != null) {
                publisher.setLogLevel(logLevel);
            }
        }
        
        final Boolean isStopServerIfNotLoaded = xmlPublisher.isStopServerIfNotLoaded();
        if (isStopServerIfNotLoaded != null) {
            publisher.setStopServerIfNotLoaded(isStopServerIfNotLoaded);
        }
        
        // The policy file is applied after the publisher's other settings;
        // configureSubscriptionPolicy declares no ConfigException and logs its own failures, so a
        // broken policy file does not stop the publisher from being registered.
        final String subscriptionPolicyFile = xmlPublisher.getSubscriptionPolicyFile();
        if (subscriptionPolicyFile != null) {
            configureSubscriptionPolicy(loader, publisher, subscriptionPolicyFile, baseDir);
        }

        final Boolean isTopicAliasing = xmlPublisher.isTopicAliasing();
        if (isTopicAliasing != null) {
            publisher.setTopicAliasing(isTopicAliasing);
        }

        final String topics = xmlPublisher.getTopics();
        if (topics != null) {
            publisher.setTopics(topics);
        }
        return publisher;
    }

    /**
     * Adds a named launcher and copies category, description, icon and URL where present. The
     * publisher must be a PublisherConfigImpl, since addLauncher is reached through a cast; any
     * other PublisherConfig implementation fails with a ClassCastException.
     */
    private void configureLauncher(
            PublisherConfig publisher,
            Launch xmlLaunch
            ) throws ConfigException {
        PublisherLauncherConfig launcher = ((PublisherConfigImpl) publisher).addLauncher(xmlLaunch.getName());
        
        final String category = xmlLaunch.getCategory();
        if (category != null) {
            launcher.setCategory(category);
        }

        final String description = xmlLaunch.getDescription();
        if (description != null) {
            launcher.setDescription(description);
        }

        final String icon = xmlLaunch.getIcon();
        if (icon != null) {
            launcher.setIcon(icon);
        }
        
        final String url = xmlLaunch.getUrl();
        if (url != null) {
            launcher.setURL(url);
        }
    }

    /**
     * Registers a remote server connection by name, host and port, then applies the optional
     * connection settings. Credentials are attached only when the element exists; a fresh
     * Credentials object then receives whichever of username and password are present, so an
     * element with neither still sets an empty Credentials on the connection.
     */
    private void configureRemoteServer(
            PublisherConfig publisher,
            Server xmlServer
            ) throws ConfigException {
        RemoteServerConfig config = publisher.addRemoteServer(xmlServer.getName(), xmlServer.getHost(), xmlServer.getPort());
        
        final ServerCredentials xmlCredentials = xmlServer.getCredentials();
        if (xmlCredentials != null) {
            final Credentials credentials = new Credentials();
            
            final String username = xmlCredentials.getUsername();
            if (username != null) {
                credentials.setUsername(username);
            }

            final String password = xmlCredentials.getPassword();
            if (password != null) {
                credentials.setPassword(password);
            }
            config.setCredentials(credentials);
        }
        
        // A fail policy string that fromString maps to null is ignored, keeping the connection's
        // current policy.
        final String failPolicyString = xmlServer.getFailPolicy();
        if (failPolicyString != null) {
            final PublisherServerConnectionFailPolicy failPolicy =
                PublisherServerConnectionFailPolicy.fromString(failPolicyString);
            if (failPolicy != null) {
                config.setFailPolicy(failPolicy);
            }
        }
        
        final Integer inputBufferSize = xmlServer.getInputBufferSize();
        if (inputBufferSize != null) {
            config.setInputBufferSize(inputBufferSize);
        }

        final String keyStoreFileLocation = xmlServer.getKeystoreFileLocation();
        if (keyStoreFileLocation != null) {
            config.setKeyStoreFileLocation(keyStoreFileLocation);
        }
        
        final String keyStorePassword = xmlServer.getKeystorePassword();
        if (keyStorePassword != null) {
            config.setKeyStorePassword(keyStorePassword);
        }
        
        final Integer outputBufferSize = xmlServer.getOutputBufferSize();
        if (outputBufferSize != null) {
            config.setOutputBufferSize(outputBufferSize);
        }
        
        final String queueDefinition = xmlServer.getQueueDefinition();
        if (queueDefinition != null) {
            config.setQueueDefinition(queueDefinition);
        }
        
        final Long retryInterval = xmlServer.getRetryInterval();
        if (retryInterval != null) {
            config.setRetryInterval(retryInterval);
        }
        
        final Boolean isSsl = xmlServer.isSsl();
        if (isSsl != null) {
            config.setSSL(isSsl);
        }
    }
    
    /**
     * Applies the optional web server element. Setting an alias file or a virtual host also
     * switches the web server on; if the element is absent, or has neither value, the enabled flag
     * is not touched. Like configureLauncher, this needs a PublisherConfigImpl for the cast.
     */
    private void configureWebServer(
            PublisherConfig publisher,
            PublisherDefinition xmlPublisher
            ) throws ConfigException {
        final WebServer xmlConfig = xmlPublisher.getWebServer();
        if (xmlConfig != null) {
            final PublisherWebServerConfig config = ((PublisherConfigImpl) publisher).getWebServerConfig();
            
            final String aliasFile = xmlConfig.getAliasFile();
            if (aliasFile != null) {
                config.setAliasFile(aliasFile);
                config.setEnabled(true);
            }
            
            final String virtualHost = xmlConfig.getVirtualHost();
            if (virtualHost != null) {
                config.setVirtualHost(virtualHost);
                config.setEnabled(true);
            }
        }
    }

    /**
     * Loads one publisher's subscription validation policy file and applies it in two passes: all
     * policies first, then the topic mappings, because configureTopicMapping looks each policy up
     * by name and rejects a mapping whose policy has not been added yet.
     */
    void configureSubscriptionPolicy(
            XmlConfigurationLoader loader,
            PublisherConfig publisher,
            String fileName,
            File baseDir
            ) {
        // Example: with baseDir "conf" and fileName "policy.xml", the file becomes "policy.xml"
        // under the absolute path of "conf". With no baseDir, or an absolute fileName, fileName is
        // used unchanged.
        File file = new File(fileName);
        if (baseDir != null && !file.isAbsolute()) {
            file = new File(baseDir.getAbsoluteFile(), file.getPath());
        }

        final SubscriptionValidationPolicies policiesDetails;
        try {
            policiesDetails = loader.create(
                    SubscriptionValidationPolicies.class,
                    KnownConfigurationTypes.SUBSCRIPTION_VALIDATION_POLICY,
                    file);
        } catch (MissingResourceException e) {
            // A missing policy file is logged only at debug level, while any other load failure is
            // a warning with its exception; in both cases nothing from the file is applied.
            if (log.isDebugEnabled()) {
                log.debug(I18nUtils.getText("XMLPROPERTIES_FAILED_TO_LOAD_SUBSCRIPTION_POLICIES"));
            }
            return;
        } catch (ConfigException e) {
            if (log.isWarnEnabled()) {
                log.warn(I18nUtils.getText("XMLPROPERTIES_FAILED_TO_LOAD_SUBSCRIPTION_POLICIES"), e);
            }
            return;
        }

        final List<Policy> policies = policiesDetails.getPolicies();
        if (policies != null) {
            for (final Policy policy : policies) {
                try {
                    // Each policy is added on its own: a ConfigException for one is logged with
                    // the policy name, file name and message, and the loop moves on, so the other
                    // policies still apply.
                    configureSubscriptionPolicy(publisher, policy);
                } catch (ConfigException ex) {
                    if (log.isWarnEnabled()) {
                        log.warn(I18nUtils.getText("XMLPROPERTIES_FAILED_TO_LOAD_SUBSCRIPTION_POLICY"),
                                 policy.getName(),
                                 fileName,
                                 ex.getMessage(),
                                 ex);
                    }
                }
            }
        }

        final Topics topicDetails = policiesDetails.getTopics();
        if (topicDetails != null) {
            // A mapping whose policy failed to load or was never declared raises a ConfigException
            // in configureTopicMapping, which is logged here with the publisher, topic and file
            // name before the next topic is tried.
            for (final Topic topic : topicDetails.getTopics()) {
                try {
                    configureTopicMapping(publisher, topic);
                } catch (final ConfigException ex) {
                    if (log.isWarnEnabled()) {
                        log.warn(I18nUtils.getText("XMLPROPERTIES_UNABLE_TO_LOAD_SUBSCRIPTION_POLICY_MAPPING"),
                                 publisher.getName(),
                                 topic.getValue(),
                                 fileName,
                                 ex.getMessage(),
                                 ex);
                    }
                }
            }
        }
    }

    /**
     * Adds one named validation policy and fills in its type, locales, flags and address lists. A
     * type string that parses to null leaves the type as it was. The automatic and
     * validate-children flags, unlike most values in this class, are written without a null check.
     */
    private void configureSubscriptionPolicy(
            PublisherConfig publisher,
            Policy xmlPolicy
            ) throws ConfigException {
        final SubscriptionValidationPolicyConfig policy =
            publisher.addSubscriptionValidationPolicy(xmlPolicy.getName());
        
        final String typeString = xmlPolicy.getType();
        if (typeString != null) {
            final ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(typeString);
            if (type != null) {
                policy.setType(type);
            }
        }

        for (final Locale xmlLocale : xmlPolicy.getLocales()) {
            policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
        }

        policy.setAutomatic(xmlPolicy.isAutomatic());

        policy.setValidateChildren(xmlPolicy.isValidateChildren());

        // Addresses, host names and resolved names are each added in list order, and only when an
        // addresses element exists.
        final Addresses xmlAddresses = xmlPolicy.getAddresses();
        if (xmlAddresses != null) {
            for (final String address : xmlAddresses.getAddresses()) {
                policy.addAddress(address);
            }
            
            for (final String hostName : xmlAddresses.getHostnames()) {
                policy.addHostName(hostName);
            }

            for (final String resolvedName : xmlAddresses.getResolvedNames()) {
                policy.addResolvedName(resolvedName);
            }
        }
    }

    /**
     * Attaches a topic to a policy already added to this publisher. Example: with policy "p1"
     * added earlier, a topic "a/b" naming "p1" is added to p1; one naming "p2", never added,
     * throws a ConfigException mentioning "a/b" and "p2". A topic with no policy name, or with a
     * null value, adds nothing.
     */
    private void configureTopicMapping(
            PublisherConfig publisher,
            Topic xmlTopic
            ) throws ConfigException {
        final String policyName = xmlTopic.getPolicy();

        if (policyName != null) {
            final SubscriptionValidationPolicyConfig policy =
                publisher.getSubscriptionValidationPolicy(policyName);
            if (policy == null) {
                throw new ConfigException(
                    "Unable to load subscription policy topic mapping from "
                        + xmlTopic.getValue() + " - policy " + policyName
                        + " does not exist");
            }
            
            final String topicValue = xmlTopic.getValue();
            if (topicValue != null) {
                policy.addTopic(topicValue);
            }
        }
    }
}
