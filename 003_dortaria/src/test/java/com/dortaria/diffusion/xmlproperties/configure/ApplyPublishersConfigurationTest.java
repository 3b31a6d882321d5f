/*
 * Checks that ApplyPublishersConfiguration.configureSubscriptionPolicy reads a policy file given
 * as an absolute path from that path, not from under the configuration directory.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.ConfigurationType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finding a publisher's subscription policy file.
 */
class ApplyPublishersConfigurationTest {

    @Test
    void absolutePolicyFileIsReadWhereItIs(@TempDir Path dir) {
        final File policyFile = dir.resolve("policies.xml").toFile().getAbsoluteFile();
        final List<File> read = new ArrayList<>();
        // A stub loader that records the file it is asked to read; reading by resource name is not
        // expected here.
        final XmlConfigurationLoader loader = new XmlConfigurationLoader() {
            @Override
            public <T> T create(Class<T> type, ConfigurationType configurationType, String resourceName) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <T> T create(Class<T> type, ConfigurationType configurationType, File input)
                throws ConfigException {
                read.add(input);
                // Throwing stops further processing once the file has been recorded; the test
                // expects configureSubscriptionPolicy not to pass this exception on.
                throw new ConfigException("not read in this test");
            }
        };

        new ApplyPublishersConfiguration().configureSubscriptionPolicy(
            loader, null, policyFile.getPath(), new File("conf"));

        assertEquals(List.of(policyFile), read);
    }
}
