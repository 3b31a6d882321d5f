/*
 * Tests that DiffusionServlet.init refuses to start the embedded server when the licence file
 * holds no licence: it throws a ServletException whose cause is an APIException. Before init runs,
 * system properties point the server home at a temporary directory and the licence and keystore at
 * a plain text file. The test restores the properties and the default uncaught exception handler
 * afterwards.
 */
package com.dortaria.diffusion.servlet;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.APIException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A servlet container that starts the servlet starts the embedded server from the system
 * properties; without a licence the servlet is not put into service.
 */
class DiffusionServletTest {

    @TempDir
    Path home;

    @Test
    void initWithoutALicenceIsRefused() throws Exception {
        final Path notALicence = Files.writeString(home.resolve("not-a-licence.txt"), "not a licence\n");
        // Cloned so that the finally block can undo the three properties set next; if they stayed
        // set, later tests in the same JVM would run with this home directory.
        final Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("diffusion.home", home.toString());
        System.setProperty("diffusion.license.file", notALicence.toString());
        System.setProperty("diffusion.keystore.file", notALicence.toString());
        // Saved so that the JVM-wide default handler is the same after the test, whatever the
        // servlet's start does to it.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            final ServletException refused =
                assertThrows(ServletException.class, () -> new DiffusionServlet().init(new ServletConfig() {
                    @Override
                    public String getServletName() {
                        return "diffusion";
                    }

                    @Override
                    public ServletContext getServletContext() {
                        return null;
                    }

                    @Override
                    public String getInitParameter(String name) {
                        return null;
                    }

                    @Override
                    public Enumeration<String> getInitParameterNames() {
                        return Collections.emptyEnumeration();
                    }
                }));
            // The message argument prints the whole exception if the cause turns out to be of
            // another type.
            assertTrue(refused.getCause() instanceof APIException, refused.toString());
        }
        finally {
            System.setProperties(saved);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
