/*
 * Wires the statistics subsystem together in a PicoContainer and manages the reporters that push
 * metrics out. The constructor registers the controller and provider classes alongside the event
 * manager, registry, topic tree and config, then resolves the controller by constructor injection
 * and registers its management bean. start() starts the controller, then registers every enabled
 * reporter from the configuration and starts each one; stop() stops the controller and every
 * listed reporter. Reporters are kept both as container components keyed by name and in a list,
 * and registerReporter() and removeReporter() update both.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.reporters.impl.JmxReporterImpl;
import com.dortaria.diffusion.statistics.reporters.impl.TopicReporter;
import com.yammer.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles loading and publishing statistics through
 * configured sources.
 */
public class StatisticsServiceImpl implements StatisticsService {

    private static final String REPORTER_CLASSNAME_PROP = "statistics.reporter.classname";
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsServiceImpl.class);

    /**
     * The only registry put into the container, so the provider, controller collectors and
     * reporters resolved there all receive this instance.
     */
    private final MetricRegistry registry =
            new MetricRegistry("com.dortaria.diffusion.statistics");

    private final StatisticsConfig config;
    private final StatisticsController controller;

    private final List<StatisticsReporter> reporters = new ArrayList<StatisticsReporter>();

    /**
     * Caching makes each component a single shared instance, so the provider returned by
     * getProvider() is the same object the controller was built with as its AggregateProvider.
     */
    private final MutablePicoContainer container =
            new PicoBuilder()
            .withCaching()
            .withConstructorInjection().build();

    /**
     * Constructor
     * @param serverEventManager
     * @param config
     * @param topics
     * @param management
     */
    public StatisticsServiceImpl(
            ServerEventManager serverEventManager,
            StatisticsConfig config,
            TopicTree topics,
            ManagementServiceSupport management
            ) {

        this.config = config;

        container.addComponent(StatisticsControllerImpl.class);
        container.addComponent(StatisticsProviderImpl.class);
        container.addComponent(serverEventManager);
        container.addComponent(registry);
        container.addComponent(topics);
        container.addComponent(config);

        // Looking up the controller here builds it, injecting the config and the provider
        // registered above, so its bean exists before start() is called.
        controller = container.getComponent(StatisticsController.class);
        management.registerAnnotated(controller.getMBean(), StatisticsController.StatisticsControllerMBean.class);

    }

    @Override
    public StatisticsProvider getProvider() {
        return container.getComponent(StatisticsProvider.class);
    }

    @Override
    @PostConstruct
    public void start() {
        controller.start();

        // Reporters are created here rather than in the constructor, so none exist before start();
        // a repeated start() finds each name already in the container, and loadDefaultReporters()
        // logs the resulting error.
        loadDefaultReporters();

        for (StatisticsReporter reporter : reporters) {
            reporter.start();
        }
    }

    @Override
    @PreDestroy
    public void stop() {

        // Reporters stay in the container and the list after stop(), so getReporter() still finds
        // them.
        controller.stop();

        for (StatisticsReporter reporter : reporters) {
            reporter.stop();
        }
    }

    /**
     * Returns any registered reporter for the given name.
     * If no reporter exists it will return null.
     */
    @Override
    public StatisticsReporter getReporter(String name)
    {
        // The name is the key given to addComponent() in registerReporter(); the other components
        // are keyed by type.
        return (StatisticsReporter) container.getComponent(name);
    }

    @Override
    public boolean removeReporter(StatisticsReporter reporter)
    {
        // The container entry and the reporters list entry are both removed.
        if (container.removeComponent(reporter.getName()) != null)
        {
            // Reached only when the container held a component under the reporter's name; the list
            // entry is removed and the reporter stopped.
            reporters.remove(reporter);
            reporter.stop();
            return true;
        }
        // With no component under that name, the list and the reporter are left untouched.
        return false;
    }

    /**
     * Registers a new reporter instance using the given configuration.
     */
    @Override
    public void registerReporter(ReporterConfig reporterConfig)
    {
        // Checks run in order: a disabled config is only logged, then a missing type and then a
        // name already in use throw IllegalArgumentException before anything is added.
        if (reporterConfig.isEnabled()) {
            String name = reporterConfig.getName();
            if (reporterConfig.getType() != null) {
                if (container.getComponent(name) == null) {

                    if (LOG.isInfoEnabled()) {
                        LOG.info(I18nUtils.getText("STATISTICS_REGISTERING_REPORTER"), name);
                    }

                    // The config is passed as a constant to the reporter's constructor and the
                    // remaining argument is resolved from the container by type;
                    // getReporterClass() throws here for an unsupported type, so nothing is
                    // registered.
                    container.addComponent(name,
                                           getReporterClass(reporterConfig),
                                           new Parameter[] {new ConstantParameter(reporterConfig),
                                                            ComponentParameter.DEFAULT});

                    // getComponent() creates the reporter now, and caching means the list and the
                    // container hold the same instance.
                    reporters.add((StatisticsReporter) container.getComponent(name));
                }
                else {
                    throw new IllegalArgumentException("Reporter already exists for name: " + name);
                }
            } else {
                throw new IllegalArgumentException("No type defined for Reporter: " + name);
            }
        }
        else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Not loading Statistics Reporter {}, config not enabled.", reporterConfig.getName());
            }
        }
    }

    /**
     * Registers every configured reporter, logging any that fail to load.
     */
    void loadDefaultReporters() {

        // Only IllegalArgumentException is caught, so one bad reporter entry is logged and the
        // rest still load; other exceptions propagate out of start().
        for (ReporterConfig reporterConfig : config.getReporters()) {
            try {
                registerReporter(reporterConfig);
            }
            catch (IllegalArgumentException e) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("STATISTICS_SERVICE_FAILED_TO_LOAD_REPORTER"),
                            reporterConfig.getName(), e);
                }
            }
        }

    }

    Class<?> getReporterClass(ReporterConfig reporterConfig)
    {
        String name = reporterConfig.getName();
        // Only JMX and TOPIC map to classes; every other type falls out of the switch to the
        // exception. A null type never gets here from registerReporter(), which rejects it first.
        switch (reporterConfig.getType())
        {
            case JMX:
                return JmxReporterImpl.class;
            case TOPIC:
                return TopicReporter.class;
        }
        throw new IllegalArgumentException("Unknown type for Reporter: " + name);
    }
}
