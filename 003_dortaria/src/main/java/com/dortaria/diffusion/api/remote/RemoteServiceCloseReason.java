/*
 * Enumerates why a remote service closed, each constant carrying a one-letter reason code, and
 * parse turns a received code back into a constant.
 */
package com.dortaria.diffusion.api.remote;

public enum RemoteServiceCloseReason
{
    CONNECTION_LOST( "L" ),
    UNREGISTER( "U" ),
    RELAY_CONNECTION_LOST( "R" ),
    TIMEOUT( "T" ),
    REGISTER_FAILED( "F" ),
    UNKNOWN( "X" );


    private String theReasonCode;

    RemoteServiceCloseReason( String reason )
    {
        theReasonCode = reason;
    }

    public String getReasonCode()
    {
        return theReasonCode;
    }

    /**
     * Compares the constant's code against the argument, so a null code just fails each test. Only
     * three codes are recognised; any other string, including those of TIMEOUT and
     * REGISTER_FAILED, yields UNKNOWN.
     */
    public static RemoteServiceCloseReason parse( String code )
    {
        if ( UNREGISTER.getReasonCode().equals( code ) )
        {
            return UNREGISTER;
        }
        else if ( RELAY_CONNECTION_LOST.getReasonCode().equals( code ) )
        {
            return RELAY_CONNECTION_LOST;
        }
        else if ( CONNECTION_LOST.getReasonCode().equals( code ) )
        {
            return CONNECTION_LOST;
        }
        return UNKNOWN;
    }
}
