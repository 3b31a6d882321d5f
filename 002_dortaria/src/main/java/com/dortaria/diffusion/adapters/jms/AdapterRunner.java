/*
 * Launches the JMS adapter from the command line and keeps the main thread alive while it runs.
 * main builds a PicoContainer and checks the classpath for a JMS API class and an SLF4J binding.
 * It then creates the adapter service with the container, a one-count latch and the first argument
 * as config path, and starts it. The main thread blocks on the latch, which the service holds,
 * until the latch is counted down or the thread is interrupted.
 */
package com.dortaria.diffusion.adapters.jms;

import com.dortaria.adapters.common.service.Adapter;
import com.dortaria.diffusion.adapters.jms.service.JMSAdapterService;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class with the main method for JMS adapter. Starts {@link Adapter}.
 *
 */
@SuppressWarnings("PMD.UseUtilityClass")
public final class AdapterRunner {
    private static final Logger LOG = LoggerFactory.getLogger(AdapterRunner.class);
    private static final String JMS_SPEC_JAR = "geronimo-jms_1.1_spec-1.1.1.jar";
    private static final String SLF4J_BINDING_JAR = "slf4j-simple-2.0.6.jar";

    private AdapterRunner() {
    }

    /**
     * Main method to start Adapter client.
     *
     * @param args Command line args of type {@code String} containing path of the configuration file.
     */
    public static void main(final String... args) {
        // The container caches component instances, wires them through constructors, manages their
        // lifecycle and locks access; it is handed to the service rather than used here.
        final MutablePicoContainer container = new PicoBuilder()
            .withCaching()
            .withConstructorInjection()
            .withLifecycle()
            .withLocking()
            .build();
        checkForRequiredJarsInClassPath();
        final CountDownLatch runnerLatch = new CountDownLatch(1);
        final Adapter adapterService = new JMSAdapterService(container, runnerLatch, getConfigFile(args));
        adapterService.start();
        // With the hook in place, JVM exit also shuts the adapter down; it is registered only
        // after start returns, and not when start refused the configuration and released the latch.
        if (runnerLatch.getCount() > 0) {
            Runtime.getRuntime().addShutdownHook(new Thread(adapterService::shutdown));
        }
        try {
            // main returns only when the latch reaches zero; the service received the latch, so
            // its code decides when the runner finishes.
            runnerLatch.await();
        }
        catch (InterruptedException ex) {
            // Once the wait is abandoned, the adapter is shut down directly here.
            LOG.info("Adapter Runner thread is interrupted. Shutting it down.", ex);
            adapterService.shutdown();
        }
    }

    static String getConfigFile(final String[] args) {
        // With no arguments the config path is null, and the service receives that null.
        return args.length > 0 ? args[0] : null;
    }

    private static void checkForRequiredJarsInClassPath() {
        // JMS is detected through the resource for the API's Connection class, and an SLF4J
        // binding by whether the active logger factory is the no-op one SLF4J falls back to when
        // none is found.
        final boolean hasJMS = AdapterRunner.class.getResource("/javax/jms/Connection.class") != null;
        boolean hasSlfBinding = false;
        if (!LoggerFactory.getILoggerFactory().getClass().getName().contains("NOPLoggerFactory")) {
            hasSlfBinding = true;
        }
        if (!hasJMS || !hasSlfBinding) {
            final String classPathSeparator = System.getProperty("path.separator");
            final List<String> symbolicClassList = new ArrayList<>();
            symbolicClassList.add("<this-jar-file>");
            if (!hasJMS) {
                symbolicClassList.add("<jms-specification-jar>");
            }
            if (!hasSlfBinding) {
                symbolicClassList.add("<sl4fj-binding-jar>");
            }
            // For example, with JMS missing and a binding present on a platform using ':' as
            // separator, this yields <this-jar-file>:<jms-specification-jar>.
            final String symbolicClassPath = String.join(classPathSeparator, symbolicClassList);
            final File myJAR = new File(AdapterRunner.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .getPath());
            final List<String> exampleClassList = new ArrayList<>();
            exampleClassList.add(myJAR.toString());
            if (!hasJMS) {
                exampleClassList.add(JMS_SPEC_JAR);
            }
            if (!hasSlfBinding) {
                exampleClassList.add(SLF4J_BINDING_JAR);
            }
            final String exampleClassPath = String.join(classPathSeparator, exampleClassList);
            final String className = AdapterRunner.class.getName();
            // The hint is only printed to standard error; the method returns normally either way.
            System.err.println("Incorrect arguments for JMS adapter.");
            System.err.println("JMS provider client jar and Slf4j binding jar(if not included in the JMS client jar)" +
                    " need to be added in class path and configuration file should be passed as an argument.");
            System.err.printf("Try java -cp %s %s %n", symbolicClassPath, className);
            System.err.printf("e.g. java -cp %s %s %n", exampleClassPath, className);
        }
    }
}
