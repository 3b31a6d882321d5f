package com.dortaria.diffusion.properties;

/**
 * Get the values of the stress test configuration parameters, from
 * stresstest.properties.
 */
public final class StressTestProperties extends BaseProperties {

    /**
     * The name of this properties file.
     */
    public static final String PROPERTIES_NAME = "stresstest";

    /**
     * The name of the property naming the topic the test clients subscribe to.
     */
    private static final String TOPIC = "topic";

    private static volatile StressTestProperties theStressTestProperties = null;

    /**
     * Private constructor as this is a singleton object.
     */
    private StressTestProperties() {
        super(false);
    }

    /**
     * Return the single instance of the properties.
     *
     * @return The properties.
     */
    private static StressTestProperties instance() {
        if (theStressTestProperties == null) {
            synchronized (StressTestProperties.class) {
                if (theStressTestProperties == null) {
                    theStressTestProperties = new StressTestProperties();
                }
            }
        }

        return theStressTestProperties;
    }

    /**
     * Return the topic the test clients subscribe to.
     *
     * @return The topic, or null if none is set.
     */
    public static String getTopic() {
        return instance().getProperty(TOPIC);
    }

    // javadoc inherited
    String getPropertiesName() {
        return PROPERTIES_NAME;
    }
}
