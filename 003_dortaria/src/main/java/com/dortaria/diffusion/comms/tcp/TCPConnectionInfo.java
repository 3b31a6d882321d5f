package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * Extract the connection info from a TCP connection.
 *
 */
public class TCPConnectionInfo extends ConnectionInfo {
    private Vector<String> theData;

    /**
     * Constructor.
     * Parses the TCP connection message to extract the information.
     *
     * @param aChannel message channel.
     * @throws NIOException
     */
    public TCPConnectionInfo(NIOBufferedChannel aChannel) throws NIOException {
        ByteBuffer aBuffer = aChannel.getInputBuffer();
        
        // The fixed header is protocol, version, connection type and capabilities, plus the
        // terminator. Anything shorter cannot be parsed.
        if (aBuffer.limit() < 5) { // 4 header bytes plus the terminating byte
            throw new NIOException("Short connection message");
        }
        aBuffer.position(0);
        //check the protocol signature and version
        byte aProtocol = aBuffer.get();
        if (aProtocol != 35) {
            throw new NIOException("Invalid Protocol Byte " + aProtocol);
        }

        // The version is read as a signed byte, so values above 127 are negative and rejected
        // here.
        int aVersion = aBuffer.get();
        if (aVersion < 1) {
            throw new NIOException("Invalid Protocol Version " + aVersion);
        }
        setProtocolVersion(aVersion);

        byte type = aBuffer.get();
        ConnectionType aConnectionType = DiffusionVM.INSTANCE.getConnectionTypes().getByByte(type);
        setConnectionType(aConnectionType);

        setCapabilities(new ConnectionCapabilities(aBuffer.get()));

        //gather the meat of the message to process it further
        byte[] data = new byte[aBuffer.limit() - 5];
        aBuffer.get(data); //we have a byte vector to process, so grab it

        //try to parse out data from the byte vector: credentials, if present, end in a 01 byte
        //and everything else is data
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 1) {
            	// gather the credentials up before the 01 byte
                String creds = new String(data,0,i);
                // The -1 limit keeps trailing empty fields, so an empty password is kept as "".
                // Without a field delimiter, fields[1] throws and the connection is rejected by
                // the caller.
                String[] fields = creds.split(Message.FIELD_DELIMITER_STRING,-1);
                setCredentials(new Credentials(fields[0],fields[1]));

                // anything after that byte would be data
                i++;
                
                try {
                    setData(new String(data,i, data.length - i, "UTF-8"));
                } catch (Throwable ignore) {
                    // Falls back to the platform default charset if UTF-8 decoding throws.
                    setData(new String(data,i, data.length - i));
                }

                break;
            }
        }

        // With no 01 byte, no credentials are set and the whole block is treated as data.
        if (getCredentials() == null) {
            try {
                setData(new String(data, "UTF-8")); // Should all be data
            } catch (Throwable ignore) {
                setData(new String(data)); // Should all be data
            }
        }

        //skip the terminating byte
        aBuffer.get();

        setRemoteAddress(aChannel.getRemoteAddress());
    }

    /**
     * Set the data vector from a message.
     * 
     * @param message Message
     */
    private void setData(String message) {
        if (message != null) {
            // The -1 limit keeps trailing empty fields, so the positions reported by getDataItem
            // stay fixed.
            theData = new Vector<String>( Arrays.asList( message.split( Message.FIELD_DELIMITER_STRING, -1)));
        } else {
            theData = null;
        }
    }

    /**
     * @param i field number
     * @return field string
     */
    public final String getDataItem(int i) {
        // Returns null for an index past the end or when no data was set.
        if ((theData != null) && (theData.size() > i)) {
            return theData.get(i);
        } else {
            return null;
        }
    }

    /**
     * @param i field number
     * @return whether i is present
     */
    public final boolean hasDataItem(int i) {
        return getDataItem(i) != null;
    }

    /**
     * Get string containing the contents of this.
     * 
     * @return string containing the contents of this.
     */
    public String toString() {
        StringBuilder aBuffer = new StringBuilder(super.toString());
        if (theData != null) {
            aBuffer.append(", Data=");
            boolean delim = false;
            for (String data : theData) {
                if (delim) {
                    aBuffer.append(", ");
                } else {
                    delim = true;
                }
                aBuffer.append(data);
            }
        }
        return aBuffer.toString();
    }
}
