package com.dortaria.diffusion.api.whois;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.logs.I18nUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default class to access the default WhoIs information provided by RIPE.
 *
 */
public class WhoIsDefaultProvider implements WhoIsProvider
{

    // Declare logging infrastructure
    private final static Logger LOG = LoggerFactory.getLogger (WhoIsDefaultProvider.class);


    private static final String GENERIC = "IANA-BLK";

    private String theHost;
    private int thePort;

    /**
     * Static, so connection failures from every instance share one count, and this class never
     * resets it.
     */
    private static int theNumberOfFailures = 0;

    private boolean thisIsPrinting = false;

    /**
     * Create the default WhoIs provider.
     */
    public WhoIsDefaultProvider()
    {
        WhoIsConfig whoIsConfig = ConfigManager.getServerConfig()
                .getWhois();
        theHost = whoIsConfig.getHost();
        thePort = whoIsConfig.getPort();
    }

    /**
     * Fills details from the configured server. It returns quietly, leaving details untouched,
     * when the connection cannot be made or the failure limit is reached.
     */
    @Override
    public void whoIs(String address, WhoIsDetails details) throws APIException
    {
        // After six connection failures every call returns at once without connecting.
        if (theNumberOfFailures > 5)
        {
            if (theNumberOfFailures == 6)
            {
                if (LOG.isWarnEnabled())
                {
                    // record only the first time we write this
                    LOG.warn(I18nUtils.getText("API_WHOIS_CONNECTION_LIMIT_EXCEEDED"));
                }
                theNumberOfFailures++;
            }
            return;
        }

        PrintStream oStream;
        Socket sock = null;
        oStream = null;
        try
        {
            sock = new Socket(theHost, thePort);
            oStream = new PrintStream(sock.getOutputStream());
        }
        catch (Throwable ex)
        {   
            // Only failures to open the connection are counted; later send or read errors throw
            // APIException instead.
            theNumberOfFailures++;
            if (theNumberOfFailures == 1)
            {
                if (LOG.isWarnEnabled())
                {
                    // record only the first time we write this
                    LOG.warn(I18nUtils.getText("API_WHOIS_DEFAULT_PROVIDER_CONNECTION_FAILURE"), theHost, thePort, ex);
                }
            }
            // No need to throw exception as we already wrote warning into log and exit
            return;
        }

        try
        {
            // The query is the address followed by a space and CRLF.
            oStream.print(address + " ");
            oStream.print("\r\n");
        }
        catch (Exception e)
        {
            try
            {
                // The socket is closed here because the finally block below has not been entered
                // yet.
                sock.close();
            }
            catch (IOException ex)
            {
                // Ignore close exceptions
            }
            throw new APIException("Error sending WhoIs request", e);
        }
        try
        {
            parse(details, sock);
        }
        finally
        {
            // The socket is closed however parse ends, including when it throws.
            try
            {
                sock.close();
            }
            catch (IOException ex)
            {
                // Ignore close exceptions
            }
        }
    }

    /**
     * Parse the data from the socket into the given details.
     *
     * @param details
     *            The object that contains the top level data.
     * @param sock
     *            The socket to read from.
     * @throws APIException
     */
    private void parse(WhoIsDetails details, Socket sock) throws APIException
    {
        try
        {
            // A server that accepts but does not answer fails the read after the connection timeout.
            sock.setSoTimeout((int) ConfigManager.getConfig().getTimeouts().getConnectionTimeout());
            BufferedReader iStream = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            LinkedHashMap<String, String> record = readBlock(iStream);
            // Null means the reply held no "key: value" lines, so details stays unchanged.
            if (record != null)
            {
                updateDetails(details, record, iStream);
            }
        }
        catch (IOException e)
        {
            throw new APIException("WhoIs IO Exception", e);
        }
    }

    /**
     * Update the WhoDetails using the record and the reader.
     *
     * This method will loop over the record blocks and build up a set of WhoDetails.
     *
     * @param details
     * @param record
     * @param iStream
     * @throws IOException
     */
    private void updateDetails(WhoIsDetails details, LinkedHashMap<String, String> record, BufferedReader iStream)
        throws IOException
    {
        // get the current block data.
        WhoIsData whoData = details.createWhoIsData(record);
        // A generic block name is not taken as the resolved name.
        String resolvedName = record.get("netname");
        if (resolvedName != null && !resolvedName.equals(GENERIC))
        {
            details.setResolvedName(resolvedName);
        }

        // set the most recent whoIsData
        details.setWhoIsData(whoData);
        // parse any following blocks as child objects.
        record = readBlock(iStream);

        // Every later block becomes a direct child of the first block, never of one another.
        while (record != null)
        {
            WhoIsData childData = details.createWhoIsData(record);
            whoData.addChild(childData);
            record = readBlock(iStream);
        }
    }

    /**
     * Parse the data from the input stream and build up a single data record (block).
     *
     * @param stream
     *            the stream to read.
     * @return the record, or <code>null</code> if no record was read.
     * @throws IOException
     */
    private LinkedHashMap<String, String> readBlock(BufferedReader stream) throws IOException
    {
        LinkedHashMap<String, String> proxyMap = new LinkedHashMap<String, String>();
        Map<String, Integer> countMap = new HashMap<String, Integer>();
        String input;
        boolean found = false;
        while ((input = stream.readLine()) != null)
        {
            if (thisIsPrinting)
            {
                System.out.println(input);
            }
            // we ignore comments
            if (input.startsWith("%"))
            {
                continue;
            }
            // lines with no ':' are not part of a record
            int colonPos = input.indexOf(':');
            // A line without a colon ends a block only once a key line has been read; such lines
            // before a block are skipped. Comment lines never end a block.
            if (colonPos == -1)
            {
                if (found)
                {
                    // we have read a record
                    break;
                }
                // Skip this line as it is no part of ANY record.
                continue;
            }
            found = true;
            // The line is split at the first colon only, so "changed: a:b" gives key "changed" and
            // value "a:b".
            String key = input.substring(0, colonPos).trim();
            String value = input.substring(colonPos + 1).trim();

            // Repeated keys get numbered suffixes, so three "descr" lines are stored as descr,
            // descr_1 and descr_2. The LinkedHashMap keeps them in line order.
            if (proxyMap.containsKey(key))
            {
                // generate a unique key for repeated keys
                if (countMap.containsKey(key))
                {
                    int lastVal = countMap.get(key);
                    lastVal++;
                    countMap.put(key, lastVal);
                    key += "_" + lastVal;
                }
                else
                {
                    countMap.put(key, 1);
                    key += "_1";
                }
            }
            proxyMap.put(key, value);
        }

        // An empty map is returned as null, which is how callers detect the end of the reply.
        if (!proxyMap.isEmpty())
        {
            return proxyMap;
        }
        return null;
    }

}
