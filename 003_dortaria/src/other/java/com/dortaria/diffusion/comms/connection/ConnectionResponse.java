package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

/**
 * Encapsulates a connection response.
 */
public final class ConnectionResponse
{
    /** The OK connection response. */
    public static final byte RESPONSE_OK = 100;
    /** The connection invalid response. */
    public static final byte RESPONSE_INVALID = 101;
    /** The connection topic invalid response. */
    public static final byte RESPONSE_TOPIC_INVALID = 103;
    /** The reconnected response. */
    public static final byte RESPONSE_RECONNECTED = 105;
    /** The connection topic exists response. */
    public static final byte RESPONSE_TOPIC_EXISTS = 110;
    /** The connection rejected response. */
    public static final byte RESPONSE_REJECTED = 111;
    /** The connection failure caused by server error. */
    public static final byte RESPONSE_ERROR = 127;

    /** Code for the next free response after RESPONSE_REJECTED. */
    private static final byte NEXT_FREE_RESPONSE = RESPONSE_REJECTED + 1;

    /** The connection response message for the OK response. */
    public static final String RESPONSE_OK_STRING = "100";

    /** The connection response message for the reconnect response. */
    public static final String RESPONSE_RECONNECTED_STRING = "105";

    /** The connection response message for the rejected response. */
    public static final String RESPONSE_REJECTED_STRING = "111";

    /** The response messages for the different connection responses. */
    private static final String[] RESPONSE_MESSAGES =
    {
        "Connected Successfully", //
        "Invalid Connection Details", //
        "Unknown Response - 102", //
        "One or more Topics are Invalid", //
        "Unknown Response - 104", //
        "Client expired or invalid", //
        "Unknown Response - 106", //
        "Unknown Response - 107", //
        "Unknown Response - 108", //
        "Unknown Response - 109", //
        "Topic(s) Already Exist", //
        "Connection Rejected" //
    };

    /** The message used for server error responses. */
    private static final String ERROR_MESSAGE = "Connection Failed Due To Server Error";

    /** The message used for unknown response codes. */
    private static final String DEFAULT_MESSAGE = "Connection Refused - Reason Code ";

    /** The response. */
    private byte theResponseCode = RESPONSE_OK;

    /** The connection response data. */
    private String theData = null;

    /** Response version supported by the server. */
    private int theResponseVersion = 4;

    /**
     * Create a ConnectionResponse with a {@link #RESPONSE_OK} response code.
     */
    public ConnectionResponse()
    {}

    /**
     * Get whether the response is <code>RESPONSE_OK</code>.
     *
     * @return whether the response is <code>RESPONSE_OK</code>.
     */
    public boolean isOK()
    {
        // Only 100 counts as OK; a RESPONSE_RECONNECTED code reports false here.
        return theResponseCode == RESPONSE_OK;
    }

    /**
     * Set the response code.
     *
     * @param responseCode the response code to set.
     */
    public void setResponseCode( byte responseCode )
    {
        // Any byte is accepted; codes outside the known set still format through
        // getResponseMessage.
        theResponseCode = responseCode;
    }

    /**
     * Set response version.
     *
     * @param version The server protocol version.
     */
    public void setResponseVersion( int version )
    {
        theResponseVersion = version;
    }

    /**
     * Get response version.
     *
     * @return The server protocol version.
     */
    public int getResponseVersion()
    {
        return theResponseVersion;
    }

    /**
     * Set connection response data.
     *
     * @param data the response data to set.
     */
    public void setData( String data )
    {
        theData = data;
    }

    /**
     * Get the response data.
     *
     * @return the response data.
     */
    public String getData()
    {
        return theData;
    }

    /**
     * Get the response code.
     *
     * @return the response code.
     */
    public byte getResponseCode()
    {
        return theResponseCode;
    }

    /**
     * Returns the message associated with the given <code>responseCode</code>.
     *
     * @param responsCode the code to find the associated message for.
     *
     * @param detail addtional connection result detail.
     *
     * @return the message associated with the given <code>responseCode</code>.
     */
    public static String getResponseMessage( int responsCode, String detail )
    {
        // Only codes 100 to 111 are looked up in the table. Unassigned codes inside that range,
        // such as 104, still get their "Unknown Response" entry. Outside it, 127 gives
        // ERROR_MESSAGE and any other code, such as 99, gives "Connection Refused - Reason Code
        // 99".
        if( responsCode < RESPONSE_OK || responsCode >= NEXT_FREE_RESPONSE )
        {
            if( responsCode == RESPONSE_ERROR )
            {
                return ERROR_MESSAGE;
            }
            else
            {
                return DEFAULT_MESSAGE + responsCode;
            }
        }
        else
        {
            // Response code associated with down-shifted 0 base array index.
            int index = responsCode - 100;
            // The index is the code minus 100, so 110 gives index 10, "Topic(s) Already Exist".
            // The array must hold exactly one entry per code from RESPONSE_OK to
            // RESPONSE_REJECTED, in order. A new code needs both this table and NEXT_FREE_RESPONSE
            // extended.
            StringBuilder message = new StringBuilder( RESPONSE_MESSAGES[index] );

            // A detail is only appended for codes inside the table; ERROR and out-of-range codes
            // ignore it. A null detail adds nothing, but an empty detail still leaves a trailing "
            // - ".
            if( detail != null )
            {
                message.append( " - " );
                message.append( detail );
            }

            return message.toString();
        }
    }

    /**
     * write a response.
     *
     * @param channel the <code>NIOBufferedChannel</code> to write the response too.
     *
     * @param reconnected the TCP connection has been reunited with an existing client record (OK response only)
     *
     * @param data optional data to be included in the response (OK response only)
     *
     * @throws ConnectionException if an error occurs whilst trying to write the response.
     */
    public static void writeConnectedResponse( NIOBufferedChannel channel, boolean reconnected, String... data )
        throws ConnectionException
    {
        // The data is sent with either code; reconnected only selects 105 instead of 100.
        if( reconnected )
        {
            writeResponse( channel, RESPONSE_RECONNECTED, data );
        }
        else
        {
            writeResponse( channel, RESPONSE_OK, data );
        }
    }

    /**
     * write a response.
     *
     * @param channel the <code>NIOBufferedChannel</code> to write the response too.
     *
     * @param responseCode the code of the response to send.
     *
     * @throws ConnectionException if an error occurs whilst trying to write the response.
     */
    public static void writeConnectFailedResponse( NIOBufferedChannel channel, byte responseCode )
        throws ConnectionException
    {
        // A failed response carries a single empty-string data element rather than no data.
        writeResponse( channel, responseCode, "" );
    }

    /**
     * write a response.
     *
     * @param channel the <code>NIOBufferedChannel</code> to write the response too.
     *
     * @param response the response to send.
     *
     * @param data optional data to be included in the response (payload of the message)
     *
     * @throws ConnectionException if an error occurs whilst trying to write the response.
     */
    public static void writeResponse( NIOBufferedChannel channel, byte response, String... data )
        throws ConnectionException
    {
        try
        {
            // Any Throwable, including runtime failures while formatting, is wrapped so callers
            // only see ConnectionException, with the cause kept.
            channel.write( ConnectionProtocol.formatConnectionResponse( response, data ) );
        }
        catch( Throwable ex )
        {
            throw new ConnectionException( "Unable to write connection response", ex );
        }
    }
}
