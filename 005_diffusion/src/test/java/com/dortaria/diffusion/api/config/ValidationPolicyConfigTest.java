package com.dortaria.diffusion.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Policy types named in a policy file.
 */
class ValidationPolicyConfigTest {

    @Test
    void readsALowerCaseTypeInATurkishLocale() throws Exception {
        final Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        // The type's names are registered when the class is first loaded, so a fresh copy is loaded.
        final URL classes = ValidationPolicyConfig.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            final Class<?> type = Class.forName(ValidationPolicyConfig.Type.class.getName(), true, loader);
            final Object whitelist = type.getMethod("fromString", String.class).invoke(null, "whitelist");

            assertEquals("WHITELIST", String.valueOf(whitelist));
        }
        finally {
            Locale.setDefault(locale);
        }
    }
}
