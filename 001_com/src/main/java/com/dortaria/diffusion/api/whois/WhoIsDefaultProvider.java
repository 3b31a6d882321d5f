package com.dortaria.diffusion.api.whois;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default IP Address whois implementation through a socket to a RIR.
 * 
 */
public class WhoIsDefaultProvider implements WhoIsProvider {

  /** The IANA generic whois network name */
  private static final String GENERIC = "IANA-BLK";

  /** The host for whois connections */
  private String theHost;

  /** The port for whois connections */
  private int thePort;

  /** Used to limit the number of times we try an unavailable whois host */
  private static int theNumberOfFailures = 0;

  /**
   * Used in debugging
   */
  private boolean thisIsPrinting = false;

  /**
   * Constructor for the Whois default implementation.
   */
  public WhoIsDefaultProvider() {
    theHost = DiffusionProperties.getWhoIsHost();
    thePort = DiffusionProperties.getWhoIsPort();
  }

  /* @see WhoIsProvider#whoIs(String, WhoIsDetails) */
  @Override
  public void whoIs(String address, WhoIsDetails details)
    throws APIException {

    // The failure count is static, so every provider instance shares it. Once more than five
    // connections have failed, lookups are skipped for all instances until the class is reloaded.
    if (theNumberOfFailures > 5) {

      if (theNumberOfFailures == 6) {
        Logs.getLogger().warning(
          "WhoIs connection failure limit exceeded - not resolving");
        theNumberOfFailures++;
      }

      return;
    }

    // Try to connect and make a socket connection
    Socket socket = null;
    PrintStream printStream = null;

    try {

      socket = new Socket(theHost, thePort);
      printStream = new PrintStream(socket.getOutputStream());

    } catch (Throwable ex) {

      // The count goes up once per call, even when the fallback host below also fails.
      theNumberOfFailures++;

      // Only the first failure overall is logged as a warning, so a host that keeps failing does
      // not flood the log.
      if (theNumberOfFailures == 1) {
        Logs.getLogger().warning(
          "WhoIs connection failure to " + theHost + ":" + thePort, ex);
      }

      // If the configured host is already the fallback host, there is nothing else to try.
      if ("whois.ripe.net".equals(theHost)) {
        // What can we do ?
        return;

      } else {

        // try the default
        Logs.getLogger().fine("WhoIs thread switching to default host");
        // This overwrites the instance's host and port, so every later lookup from this provider
        // goes straight to the fallback. Port 43 is the standard whois port.
        theHost = "whois.ripe.net";
        thePort = 43;

        try {

          socket = new Socket(theHost, thePort);
          printStream = new PrintStream(socket.getOutputStream());

        } catch (Throwable ex2) {

          if (theNumberOfFailures == 1) {
            Logs.getLogger().warning(
              "WhoIs connection failure to " + theHost + ":" + thePort, ex2);
          }

          return;
        }
      }
    }

    // The request is the address, a space and a CRLF line ending.
    try {
      // Send command string
      printStream.print(address + " ");

      // Send the end of line bytes
      printStream.print("\r\n");

    } catch (Exception ex) {
      closeQuietly(socket);
      throw new APIException("Error sending WhoIs request", ex);
    }

    // parse the output
    try {
      parse(details, socket);
    } finally {
      closeQuietly(socket);
    }
  }

  /**
   * Closes the socket, which also closes its streams, ignoring close errors.
   * 
   * @param socket the socket to close
   */
  private static void closeQuietly(Socket socket) {
    try {
      socket.close();
    } catch (IOException ex) {
      // nothing more can be done
    }
  }

  
  /**
   * Parses the stream until all of the whois info has been read. Multiple
   * entities are in the response. This result is placed in the WhoIsDetails
   * object.
   * 
   * @param details
   * @param socket
   * @throws APIException
   */
  private void parse(WhoIsDetails details, Socket socket) throws APIException {

    try {

      // A server that accepts but does not answer fails the read after the connection timeout.
      socket.setSoTimeout((int) SystemProperties.getConnectionTimeout());

      // No charset is given, so the platform default is used to decode the reply.
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
        socket.getInputStream()));

      // First block got details 
      LinkedHashMap<String, String> linkedHashMap = readBlock(bufferedReader);

      // Null means the reply held no key/value lines, and the details are left untouched.
      if (null != linkedHashMap) {
        updateDetails(details, linkedHashMap, bufferedReader);
      }

    } catch (IOException ex) {
      throw new APIException("WhoIs IO Exception", ex);
    }
  }

  /**
   * 
   * @param details are the session details which will be updated with a name.
   * @param linkedHashMap is a set of key value tags that contain information
   * @param bufferedReader is the stream of data from the RIR
   * 
   * @throws IOException if there are socket issues
   */
  private void updateDetails(
    WhoIsDetails details,
    LinkedHashMap<String, String> linkedHashMap,
    BufferedReader bufferedReader)
    throws IOException {

    // Create root WhoIsData
    WhoIsData whoIsData = details.createWhoIsData(linkedHashMap);

    // Network name of this entry
    String resolvedName = linkedHashMap.get("netname");

    // A generic IANA block name says nothing about the client, so it is not stored as the resolved
    // name.
    if (null != resolvedName && !resolvedName.equals(GENERIC)) {

      // Check for something vanilla
      details.setResolvedName(resolvedName);
    }

    // Set root component
    details.setWhoIsData(whoIsData);

    // Get one per line
    linkedHashMap = readBlock(bufferedReader);

    // The first block becomes the root, and every later block becomes a child of it in reply
    // order.
    while (null != linkedHashMap) {

      // Add child components
      whoIsData.addChild(details.createWhoIsData(linkedHashMap));

      // carry on reading
      linkedHashMap = readBlock(bufferedReader);
    }
  }


  /**
   * Reads output key value pairs from the RIR. If the key value pair is a dup.
   * then the key will be suffixed with _1 or _2 for uniqueness.
   * 
   * @param bufferedReader is the output stream from the RIR
   * 
   * @return a map of key value pairs or null if it is end of stream
   * @throws IOException if there are socket issues
   */
  private LinkedHashMap<String, String> readBlock(BufferedReader bufferedReader)
    throws IOException {

    // Lines starting with '%' are skipped. Lines without a colon are also skipped until the first
    // key is read; after that, such a line ends the block.
    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
    Map<String, Integer> duplicates = new HashMap<String, Integer>();
    boolean recordFound = false;

    for (String line; (line = bufferedReader.readLine()) != null;) {

      // for debugging
      if (thisIsPrinting) {
        System.out.println(line);
      }

      if (!line.startsWith("%")) {

        int index = line.indexOf(':');

        if (index != -1) {

          recordFound = true;

          String key = line.substring(0, index).trim();
          String value = line.substring(index + 1).trim();

          // Repeated keys get a counter suffix. For example, "descr" read three times is stored as
          // descr, descr_1 and descr_2.
          if (linkedHashMap.containsKey(key)) {

            if (duplicates.containsKey(key)) {

              // Get last suffix value and increment
              int lastVal = duplicates.get(key);
              lastVal++;

              // put back
              duplicates.put(key, lastVal);

              // new key
              key = key + "_" + lastVal;

            } else {

              // put 1 in to dup map
              duplicates.put(key, 1);

              // suffix _1
              key += "_1";
            }
          }

          linkedHashMap.put(key, value);

          continue;
        }

        if (recordFound) {

          // we found a record but we've finished reading tags
          return linkedHashMap;
        }
      }
    }

    // At end of stream, a partly read block is still returned. Only an empty block gives null.
    if (!linkedHashMap.isEmpty()) {
      return linkedHashMap;
    }

    return null;
  }
}
