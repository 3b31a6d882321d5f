/*
 * Runs the XJC compiler on a small schema with the interface injector plugin switched on, then
 * checks the generated sources. The element that carries the implements customization must get the
 * interface and its import, and the element without it must get neither.
 */
package com.dortaria.jaxb.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.xjc.Driver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XJC, with the plugin found through its services file, makes the classes of the elements that
 * carry an implements customization implement the named interface.
 */
class InterfaceInjectorTest {

    @TempDir
    Path folder;

    @Test
    void generatedClassImplementsTheNamedInterface() throws Exception {
        final Path schema = folder.resolve("config.xsd");
        // The customization on "configuration" names ConfigBean in package foo; "other" has none,
        // which serves as the control.
        Files.writeString(schema,
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:jaxb='http://java.sun.com/xml/ns/jaxb' jaxb:version='2.1'"
            + " jaxb:extensionBindingPrefixes='i' xmlns:i='http://www.dortaria.com/xjc-plugins/implements'>"
            + "<xs:element name='configuration'><xs:complexType><xs:annotation><xs:appinfo>"
            + "<i:implements package='foo'>ConfigBean</i:implements>"
            + "</xs:appinfo></xs:annotation>"
            + "<xs:sequence><xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType>"
            + "</xs:element>"
            + "<xs:element name='other'><xs:complexType><xs:sequence/></xs:complexType></xs:element>"
            + "</xs:schema>");
        final Path out = Files.createDirectory(folder.resolve("out"));
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream print = new PrintStream(log, true);

        // "-extension" allows the vendor customization, and "-Xinterface-injector" switches on the
        // plugin, which XJC finds through its services file; output goes to package "generated" in
        // out.
        final int status = Driver.run(new String[] {
            "-extension", "-Xinterface-injector", "-p", "generated", "-d", out.toString(), schema.toString()},
            print, print);

        // The XJC log is passed as the assertion message, so a failing run shows the compiler's
        // errors.
        assertEquals(0, status, log.toString());
        assertTrue(Files.readString(out.resolve("generated/Configuration.java")).contains("implements ConfigBean"),
            log.toString());
        assertTrue(Files.readString(out.resolve("generated/Configuration.java")).contains("import foo.ConfigBean;"));
        // Other.java must contain no "implements" at all, so the plugin touches only customized
        // elements.
        assertFalse(Files.readString(out.resolve("generated/Other.java")).contains("implements"));
    }
}
