package com.dortaria.diffusion.xmlproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.configuration.ConfigurationObfuscator;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.env.Property;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The obfuscation tool prints values that the configuration loading reads back as plain text,
 * whether written in place or through an environment property.
 */
class ObfuscatedConfigurationTest {

    @Test
    void printedValuesAreReadBackByTheConfiguration() {
        // System.out is swapped for a buffer so the printed value can be read back; the finally
        // block restores it even if main throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ConfigurationObfuscator.main("s3cret pässword");
        }
        finally {
            System.setOut(out);
        }
        // trim removes surrounding whitespace, such as a line end, from the captured text.
        final String obfuscated = printed.toString(StandardCharsets.UTF_8).trim();
        assertTrue(obfuscated.startsWith("OB:") && !obfuscated.contains("s3cret"), obfuscated);

        final Property property = new Property();
        property.setName("password");
        property.setValue(obfuscated);
        final Env env = new Env();
        env.getProperties().add(property);
        final DataTypeConverterImpl converter = new DataTypeConverterImpl(env);

        assertEquals("s3cret pässword", converter.getStringValue(obfuscated));
        assertEquals("[s3cret pässword]", converter.getStringValue("[{password}]"));
        assertEquals("plain", converter.getStringValue("plain"));
        // A token naming no Env property is expected to raise IllegalArgumentException rather than
        // be left in the text.
        assertThrows(IllegalArgumentException.class, () -> converter.getStringValue("{missing}"));
    }
}
