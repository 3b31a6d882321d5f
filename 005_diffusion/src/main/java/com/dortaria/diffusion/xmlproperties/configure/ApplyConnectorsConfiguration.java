/*
 * Reads the connector definitions from the Connectors.xml resource and copies them into the server
 * configuration. Each definition becomes one connector, added under its name. Only the settings
 * present in the XML are applied; any absent element leaves the connector's existing default in
 * place. A connector that names a validation policy file causes a second XML document to be
 * loaded, and its policies are attached to that connector. A ConfigException raised while
 * configuring a connector propagates out of configure, so the connectors after it are not applied.
 * Policy-level failures are the exception: they are logged and skipped.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Policy;
import com.dortaria.diffusion.xmlproperties.connectors.CompressionScheme;
import com.dortaria.diffusion.xmlproperties.connectors.CompressionSchemes;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.connectors.IgnoreErrorsFrom;
import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Protocols;
import com.dortaria.diffusion.xmlproperties.connectors.ProxyProtocol;
import com.dortaria.diffusion.xmlproperties.connectors.Reconnect;
import com.dortaria.diffusion.xmlproperties.connectors.SocketConditioning;
import com.dortaria.diffusion.xmlproperties.connectors.StartConditionList;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * CHECKSTYLE:OFF
 */
@Immutable
final class ApplyConnectorsConfiguration implements ApplyConfiguration.Configurator {
  /**
   * Preferred means of logging. Use I18nLogger for all logging.
   */
  private final Logger log = I18nLogger.getLogger(ApplyConnectorsConfiguration.class);

  /**
   * If Connectors.xml cannot be found, the method logs at debug level and returns without adding
   * any connector. Any other failure from the loader propagates to ApplyConfiguration.
   */
  @Override
  public void configure(XmlConfigurationLoader configurator, ServerConfigImpl server) throws ConfigException {
    Connectors connectors;
    try {
      connectors = configurator.create(Connectors.class, KnownConfigurationTypes.CONNECTORS, "Connectors.xml");
    }
    catch (MissingResourceException e) {
      log.debug(e.getMessage());
      return;
    }
    // Connectors are applied in document order, each through configureConnector.
    for (ConnectorDefinition xmlConnector : connectors.getConnectors()) {
      configureConnector(configurator, server, xmlConnector);
    }
  }

  private void configureConnector(
      XmlConfigurationLoader loader,
      ServerConfigImpl server,
      ConnectorDefinition xmlConnector) throws ConfigException {
    // Every later step mutates the ConnectorConfig returned here, so it must be created before
    // anything else is set.
    ConnectorConfig config = server.addConnector(xmlConnector.getName());
    Boolean isRequired = xmlConnector.isRequired();
    // A null Boolean means the element was absent, so the connector's default for required is
    // kept.
    if (isRequired != null) {
      config.setRequired(isRequired);
    }
    configureConnectionAcceptance(xmlConnector, config);
    String queueDefinition = xmlConnector.getQueueDefinition();
    if (queueDefinition != null) {
      config.setQueueDefinition(queueDefinition);
    }
    Long systemPingFrequency = xmlConnector.getSystemPingFrequency();
    if (systemPingFrequency != null) {
      config.setSystemPingFrequency(systemPingFrequency);
    }
    configureThreadPools(xmlConnector, config);
    String validationPolicyFile = xmlConnector.getValidationPolicyFile();
    // The file name is stored on the connector before the policies are loaded. If the file then
    // turns out to be missing, configureConnectionPolicy returns early but the name stays set.
    if (validationPolicyFile != null) {
      config.setValidationPolicyFile(validationPolicyFile);
      configureConnectionPolicy(loader, config, validationPolicyFile);
    }
    String webServer = xmlConnector.getWebServer();
    // The null test must come first because isBlank dereferences its argument. A value such as "
    // " counts as blank and is ignored.
    if (webServer != null && !isBlank(webServer)) {
      config.setWebServer(webServer);
    }
    IgnoreErrorsFrom ignoreErrorsFrom = xmlConnector.getIgnoreErrorsFrom();
    if (ignoreErrorsFrom != null) {
      // Each IP address is added individually, and an empty list adds nothing.
      for (String address : ignoreErrorsFrom.getIpAddresses()) {
        config.addIgnoreErrorsFrom(address);
      }
    }
    configureMaximumQueuedBytes(xmlConnector, config);
    configureKeyStore(config, xmlConnector);
    configureReconnect(config, xmlConnector);
    configureSocketConditioning(config, xmlConnector);
    configureCompressionSchemes(config, xmlConnector);
    configureStartConditions(config, xmlConnector);
    Protocols protocols = xmlConnector.getProtocols();
    if (protocols != null) {
      // Each XML protocol is matched to a ConnectorConfig.Protocol constant by enum name, and
      // valueOf throws IllegalArgumentException if no constant has that name. The results go into
      // a set, so repeated protocols collapse to one.
      config.setProtocols(protocols.getProtocols().stream()
          .map(p -> ConnectorConfig.Protocol.valueOf(p.name()))
          .collect(Collectors.toSet()));
    }
  }

  /* Java 11 String#isBlank */
  static boolean isBlank(
      String s) {
    // Returns true for the empty string, because the loop never runs, and for strings made only of
    // characters that Character.isWhitespace accepts. It returns false at the first other
    // character.
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static void configureStartConditions(
      ConnectorConfig config,
      ConnectorDefinition xmlConnector) throws ConfigException {
    StartConditionList conditions = xmlConnector.getStartConditions();
    if (conditions != null) {
      // The XML getter returns a mixed list of start-condition elements. Each element is converted
      // by toStartCondition and collected into a list, which keeps document order and any repeats.
      config.setStartConditions(conditions.getFanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds()
              .stream()
              .map(ApplyConnectorsConfiguration::toStartCondition)
              .collect(Collectors.toList()));
    }
  }

  private static ConnectorConfig.StartCondition toStartCondition(Object o) {
    // Only the fanout and remote-topic-view conditions carry data: a connection and a link, or a
    // view name. The three restored conditions map to shared ConnectorConfig constants.
    if (o instanceof StartConditionList.FanoutReady) {
      StartConditionList.FanoutReady r = (StartConditionList.FanoutReady) o;
      return new ConnectorConfig.FanoutLinkReadyCondition(r.getConnection(), r.getLink());
    }
    if (o instanceof StartConditionList.RemoteTopicViewReady) {
      StartConditionList.RemoteTopicViewReady r = (StartConditionList.RemoteTopicViewReady) o;
      return new ConnectorConfig.RemoteTopicViewReadyCondition(r.getName());
    }
    if (o instanceof StartConditionList.ClusterConfigurationRestored) {
      return ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION;
    }
    if (o instanceof StartConditionList.ReplicatedTopicsRestored) {
      return ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;
    }
    // Any element not matched above is expected to be PersistedTopicsRestored. The assert only
    // checks this when assertions are enabled.
    assert o instanceof StartConditionList.PersistedTopicsRestored : o;
    return ConnectorConfig.PERSISTED_TOPICS_RESTORED_CONDITION;
  }

  private static void configureCompressionSchemes(
      ConnectorConfig config,
      ConnectorDefinition xmlConnector) throws ConfigException {
    CompressionSchemes compressionSchemes = xmlConnector.getCompressionSchemes();
    if (compressionSchemes != null) {
      // The schemes are collected into a set, so a scheme listed twice is stored once.
      config.setCompressionSchemes(compressionSchemes.getCompressionSchemes().stream()
              .map(ApplyConnectorsConfiguration::parseXMLCompressionScheme)
              .collect(Collectors.toSet()));
    }
  }

  private static SessionConfig.CompressionScheme parseXMLCompressionScheme(
      CompressionScheme xmlScheme) {
    // ZLIB is the only scheme translated. Any other constant throws IllegalArgumentException with
    // its name, which is not a ConfigException and so is not caught by the policy handling.
    if (xmlScheme == CompressionScheme.ZLIB) {
      return SessionConfig.CompressionScheme.ZLIB;
    }
    throw new IllegalArgumentException(xmlScheme.name());
  }

  /**
   * The parameter type is SessionConfig, which accepts the ConnectorConfig passed in by
   * configureConnector.
   */
  private static void configureMaximumQueuedBytes(
      ConnectorDefinition xmlConnector,
      SessionConfig config) throws ConfigException {
    Long maximumQueuedBytes = xmlConnector.getMaxQueuedBytes();
    if (maximumQueuedBytes != null) {
      config.setMaximumQueuedBytes(maximumQueuedBytes);
    }
  }

  private static void configureConnectionAcceptance(
      ConnectorDefinition xmlConnector,
      ConnectorConfig config) throws ConfigException {
    Integer backlog = xmlConnector.getBacklog();
    if (backlog != null) {
      config.setBacklog(backlog);
    }
    String host = xmlConnector.getHost();
    if (host != null) {
      config.setHost(host);
    }
    Integer port = xmlConnector.getPort();
    if (port != null) {
      config.setPort(port);
    }
    ProxyProtocol proxyProtocol = xmlConnector.getProxyProtocol();
    if (proxyProtocol != null) {
      // The proxy protocol is translated by its XML string value through fromName, not by enum
      // name.
      config.setProxyProtocol(ConnectorConfig.ProxyProtocol.fromName(proxyProtocol.value()));
    }
    Long connectionTimeout = xmlConnector.getConnectionTimeout();
    if (connectionTimeout != null) {
      config.setConnectionTimeout(connectionTimeout);
    }
  }

  private static void configureThreadPools(ConnectorDefinition xmlConnector, ConnectorConfig config) throws ConfigException {
    String threadPoolDefinition = xmlConnector.getThreadPoolDefinition();
    if (threadPoolDefinition != null) {
      config.setThreadPoolDefinition(threadPoolDefinition);
    }
    String selectorThreadPoolDefinition = xmlConnector.getSelectorThreadPoolDefinition();
    if (selectorThreadPoolDefinition != null) {
      config.setSelectorThreadPoolDefinition(selectorThreadPoolDefinition);
    }
  }

  /**
   * The key-store settings are written onto the object returned by getKeyStore rather than onto a
   * new one.
   */
  private static void configureKeyStore(ConnectorConfig connectorConfig, ConnectorDefinition xmlConnector) throws ConfigException {
    KeyStoreDefinition xmlConfig = xmlConnector.getKeyStore();
    if (xmlConfig != null) {
      KeyStoreConfig config = connectorConfig.getKeyStore();
      String file = xmlConfig.getFile();
      if (file != null) {
        config.setFile(file);
      }
      String password = xmlConfig.getPassword();
      if (password != null) {
        config.setPassword(password);
      }
      // The mandatory flag is set whenever a key-store element exists, while the file and password
      // are set only when they are present.
      config.setMandatory(xmlConfig.isMandatory());
    }
  }

  /**
   * As with the key store, values are written onto the object returned by getReconnect, and only
   * the non-null fields replace existing values.
   */
  private static void configureReconnect(SessionConfig connectorConfig, ConnectorDefinition xmlConnector) throws ConfigException {
    Reconnect xmlConfig = xmlConnector.getReconnect();
    if (xmlConfig != null) {
      ReconnectConfig config = connectorConfig.getReconnect();
      Long keepAlive = xmlConfig.getKeepAlive();
      if (keepAlive != null) {
        config.setKeepAlive(keepAlive);
      }
      Integer maximumQueueDepth = xmlConfig.getMaxDepth();
      if (maximumQueueDepth != null) {
        config.setMaximumQueueDepth(maximumQueueDepth);
      }
      Integer recoveryBufferSize = xmlConfig.getRecoveryBufferSize();
      if (recoveryBufferSize != null) {
        config.setRecoveryBufferSize(recoveryBufferSize);
      }
    }
  }

  private static void configureSocketConditioning(
      ConnectorConfig connectorConfig,
      ConnectorDefinition xmlConnector) throws ConfigException {
    SocketConditioning xmlConfig = xmlConnector.getSocketConditioning();
    if (xmlConfig != null) {
      // The socket options follow the same rule: each of the five options is applied only when the
      // XML supplies it.
      SocketConditioningConfig config = connectorConfig.getSocketConditioning();
      Integer inputBufferSize = xmlConfig.getInputBufferSize();
      if (inputBufferSize != null) {
        config.setInputBufferSize(inputBufferSize);
      }
      Integer outputBufferSize = xmlConfig.getOutputBufferSize();
      if (outputBufferSize != null) {
        config.setOutputBufferSize(outputBufferSize);
      }
      Boolean isKeepAlive = xmlConfig.isKeepAlive();
      if (isKeepAlive != null) {
        config.setKeepAlive(isKeepAlive);
      }
      Boolean isNoDelay = xmlConfig.isNoDelay();
      if (isNoDelay != null) {
        config.setNoDelay(isNoDelay);
      }
      Boolean isReuseAddress = xmlConfig.isReuseAddress();
      if (isReuseAddress != null) {
        config.setReuseAddress(isReuseAddress);
      }
    }
  }

  private void configureConnectionPolicy(XmlConfigurationLoader configureer, ConnectorConfig connector, String fileName) throws ConfigException {
    ConnectionValidationPolicies policies;
    try {
      // The policy file is loaded as a separate document, validated against the
      // connection-validation-policy type rather than the connectors type.
      policies = configureer.create(ConnectionValidationPolicies.class, KnownConfigurationTypes.CONNECTION_VALIDATION_POLICY, fileName);
    }
    catch (MissingResourceException e) {
      log.debug(e.getMessage());
      return;
    }
    for (Policy policy : policies.getPolicies()) {
      // Each policy has its own try block, so a ConfigException from one policy produces a warning
      // naming the policy and the file, and the remaining policies are still applied.
      try {
        configurePolicy(connector, policy);
      }
      catch (ConfigException ex) {
        if (log.isWarnEnabled()) {
          log.warn(
                  "XMLPROPERTIES_UNABLE_TO_LOAD_VALIDATION_POLICY",
                  policy.getName(),
                  fileName,
                  ex);
        }
      }
    }
  }

  private static void configurePolicy(
      ConnectorConfig connector,
      Policy xmlPolicy) throws ConfigException {
    // The policy is added to the connector under its XML name before any of its fields are set.
    ConnectionValidationPolicyConfig policy = connector.addConnectionValidationPolicy(xmlPolicy.getName());
    String policyType = xmlPolicy.getType();
    if (policyType != null) {
      ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(policyType);
      // A null result from fromString leaves the policy type unchanged instead of failing.
      if (type != null) {
        policy.setType(type);
      }
    }
    for (Locale xmlLocale : xmlPolicy.getLocales()) {
      // The country is passed first and the language second, the reverse of the order in which
      // they are often written.
      policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
    }
    Addresses xmlAddresses = xmlPolicy.getAddresses();
    if (xmlAddresses != null) {
      // Addresses, host names and resolved names are added in that order. A missing Addresses
      // element adds none of them.
      for (String address : xmlAddresses.getAddresses()) {
        policy.addAddress(address);
      }
      for (String hostName : xmlAddresses.getHostnames()) {
        policy.addHostName(hostName);
      }
      for (String resolvedName : xmlAddresses.getResolvedNames()) {
        policy.addResolvedName(resolvedName);
      }
    }
  }
}
