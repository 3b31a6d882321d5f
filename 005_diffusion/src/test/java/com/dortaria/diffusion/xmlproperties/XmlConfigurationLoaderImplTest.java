package com.dortaria.diffusion.xmlproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration files as the controller loads them: validated against the known schemas.
 */
class XmlConfigurationLoaderImplTest {

    @TempDir
    Path home;

    private XmlConfigurationLoaderImpl loader() throws ConfigException {
        final BootstrapConfig config = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        return new XmlConfigurationLoaderImpl(config, getClass().getClassLoader());
    }

    private Connectors connectors(String connector) throws Exception {
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc/Connectors.xml"),
            "<connectors xmlns=\"http://www.dortaria.com/diffusion/configuration/connectors\">"
                + "<connector name=\"client\">" + connector + "</connector></connectors>");
        return loader().create(Connectors.class, KnownConfigurationTypes.CONNECTORS, "Connectors.xml");
    }

    @Test
    void acceptsTheModelsFormAndRefusesAnElementItLacks() throws Exception {
        final String form = "<port>9999</port><socket-conditioning/>";
        assertEquals(Integer.valueOf(9999), connectors(form).getConnectors().get(0).getPort());

        final ConfigException refused =
            assertThrows(ConfigException.class, () -> connectors(form + "<bogus/>"));
        assertTrue(refused.getMessage().startsWith("Failed to parse"), refused.getMessage());
        assertTrue(String.valueOf(refused.getCause()).contains("bogus"), String.valueOf(refused.getCause()));
    }
}
