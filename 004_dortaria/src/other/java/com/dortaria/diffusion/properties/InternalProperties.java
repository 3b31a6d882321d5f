package com.dortaria.diffusion.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Internal product properties such as the product name and release.
 *
 */
public final class InternalProperties {

    private static final String PRODUCT_NAME_DEFAULT = "Diffusion";

    private static final String UNKNOWN = "?";

    private static final Properties INSTANCE;

    static {
        INSTANCE = new Properties();
        // If the load throws an IOException, class initialisation fails, and every later use of
        // this class then fails too.
        try (InputStream in = InternalProperties.class.getClassLoader().getResourceAsStream(
                "com/dortaria/diffusion/resources/" + "internal.properties")) {
            INSTANCE.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Hidden */
    private InternalProperties() {
        // empty
    }

    /**
     * Return the name of the product.
     *
     * @return The name.
     */
    public static String getProductName() {
        return INSTANCE.getProperty("product.app.name", PRODUCT_NAME_DEFAULT);
    }

    /**
     * Return the product's release name string.
     *
     * @return The version.
     */
    public static String getReleaseString() {
        // Each missing part becomes "?". For example, with only product.major set to 5, this gives
        // "5.?.?".
        return String.format("%s.%s.%s",
            INSTANCE.getProperty("product.major", UNKNOWN),
            INSTANCE.getProperty("product.minor", UNKNOWN),
            INSTANCE.getProperty("product.build", UNKNOWN));
    }

    /**
     * Return the product's full release name string.
     *
     * @return The version.
     */
    public static String getFullReleaseString() {
        // With an empty resource this gives: Diffusion ?.?.? "?" - Build #?
        return String.format("%s %s \"%s\" - Build #%s",
            getProductName(),
            getReleaseString(),
            INSTANCE.getProperty("product.codename", UNKNOWN),
            INSTANCE.getProperty("product.build.changelist", UNKNOWN));
    }
}
