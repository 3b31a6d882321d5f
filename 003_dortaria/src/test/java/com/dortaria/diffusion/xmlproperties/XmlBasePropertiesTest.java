/*
 * Checks that XmlBaseProperties.save refuses text that is not well-formed XML and leaves the
 * existing file unchanged.
 */
package com.dortaria.diffusion.xmlproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving an XML properties file.
 */
class XmlBasePropertiesTest {

    /**
     * A well-formed file with one property; its bytes are compared afterwards to show that nothing
     * was written.
     */
    private static final String VALID =
        "<env xmlns=\"http://www.dortaria.com/diffusion/configuration/env\">"
            + "<property name=\"port\">8080</property></env>";

    @Test
    void saveOfMalformedXmlKeepsTheFile(@TempDir Path dir) throws Exception {
        final File file = dir.resolve("Env.xml").toFile();
        Files.write(file.toPath(), VALID.getBytes(StandardCharsets.UTF_8));
        // Gives the file name, JAXB package, schema and properties name that an Env file needs.
        final XmlBaseProperties properties = new XmlBaseProperties(file, false) {
            @Override
            public String getPropertiesFileName() {
                return "Env.xml";
            }

            @Override
            public String getJAXBPackageName() {
                return "com.dortaria.diffusion.xmlproperties.env";
            }

            @Override
            public String getXSDName() {
                return "Env.xsd";
            }

            @Override
            public String getPropertiesName() {
                return "Env";
            }
        };

        // "<env" is an unfinished tag, so save must return false.
        assertFalse(properties.save("<env"));
        // The whole file must still equal VALID, so a save that truncated or partly wrote the file
        // before failing would show here.
        assertEquals(VALID, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
