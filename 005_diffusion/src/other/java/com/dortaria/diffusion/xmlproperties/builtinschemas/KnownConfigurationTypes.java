/*
 * Lists every XML configuration type, pairing the base name of its XSD resource with its JAXB root
 * class. getSchemaText reads the schema named after the constant from the classpath and decodes it
 * as UTF-8. createJAXBContext builds one JAXB context that covers all the root classes together.
 * Resource read failures and JAXB failures are rethrown as AssertionError.
 */
package com.dortaria.diffusion.xmlproperties.builtinschemas;

import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.env.Env;
import com.dortaria.diffusion.xmlproperties.logs.Logs;
import com.dortaria.diffusion.xmlproperties.management.Management;
import com.dortaria.diffusion.xmlproperties.mime.Mimes;
import com.dortaria.diffusion.xmlproperties.replication.Replication;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.statistics.Statistics;
import com.dortaria.diffusion.xmlproperties.webserver.WebServers;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public enum KnownConfigurationTypes implements ConfigurationType {
  ALIASES("Aliases", Aliases.class),
  CONNECTION_VALIDATION_POLICY("ConnectionValidationPolicy",
      ConnectionValidationPolicies.class),
  CONNECTORS("Connectors", Connectors.class),
  ENV("Env", Env.class),
  LOGS("Logs", Logs.class),
  MANAGEMENT("Management", Management.class),
  MIME("Mime", Mimes.class),
  REPLICATION("Replication", Replication.class),
  SERVER("Server", Server.class),
  STATISTICS("Statistics", Statistics.class),
  /**
   * The name is the resource base name and is not derived from the class. For this constant, the
   * schema file is WebServer.xsd although the root type is WebServers.
   */
  WEB_SERVERS("WebServer", WebServers.class);

  /**
   * The leading slash makes the resource path absolute from the classpath root. For example, LOGS
   * resolves to /com/dortaria/diffusion/xmlproperties/resources/Logs.xsd.
   */
  private static final String XSD_PACKAGE_NAME = "/com/dortaria/diffusion/xmlproperties/resources/";

  private final String name;

  private final Class<?> rootType;

  private KnownConfigurationTypes(
      String name,
      Class<?> rootType) {
    this.name = name;
    this.rootType = rootType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public final String getSchemaText() {
    String resourceName = XSD_PACKAGE_NAME + name + ".xsd";
    // Because the path is absolute, the class used for the lookup does not affect which resource
    // is found.
    InputStream in = getClass().getResourceAsStream(resourceName);
    byte[] bytes;
    try {
      bytes = IOUtils.toByteArray(in);
    } catch (IOException e) {
      throw new AssertionError(e); // Will never happen.
    }
    finally {
      // The stream is closed in the finally block, so it is released whether or not the read
      // succeeds.
      IOUtils.closeQuietly(in);
    }
    return CharsetUtils.bytesUTF8ToString(bytes);
  }

  public static JAXBContext createJAXBContext() {
    KnownConfigurationTypes[] values = values();
    // The array holds one root class per constant, in declaration order.
    Class<?>[] classes = new Class[values.length];
    for (int i = 0; i < values.length; i++) {
      classes[i] = values[i].rootType;
    }
    try {
      // A single context covering all the root types can unmarshal any of the known documents.
      return JAXBContext.newInstance(classes);
    } catch (JAXBException e) {
      throw new AssertionError(e); // Will never happen.
    }
  }
}
