/*
 * Represents a session identifier as two longs, a server instance and a value, with equality and
 * hashing over both. Its text form is two zero-padded 16-digit lowercase hex halves joined by '-',
 * and parseString or parseASCII read that form back. parseASCII decodes the bytes to a String and
 * hands it to parseString, which splits at the first '-' and reads each side through
 * parseUnsignedLong. sameServer compares only the top 32 bits of the server instance, while
 * sameServerInstance compares all 64.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionIdImpl implements InternalSessionId {

    private final long serverInstance;
    private final long value;

    public SessionIdImpl( long server, long value ) {
        this.serverInstance = server;
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded by XORing its upper and lower halves, then combined with the
        // multiplier 31, so ids that are equal under equals always hash alike.
        result = prime * result + (int) (serverInstance ^ (serverInstance >>> 32));
        result = prime * result + (int) (value ^ (value >>> 32));
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        SessionIdImpl other = (SessionIdImpl) obj;
        return (value == other.value) && (serverInstance == other.serverInstance);
    }

    /**
     * Rules for SessionId string format are:
     * <p>
     * a) The value of the SessionId to 16 hex character (upper or lower case).
     * b) Upper and lower half separated by character '-'
     * c) No spaces or any other characters permitted.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 16 + 1 + 16 );
        appendHex( sb, serverInstance );
        sb.append( '-' );
        appendHex( sb, value );
        return sb.toString();
    }

    private static void appendHex( StringBuilder buffer, long l ) {
        String s = Long.toHexString( l );
        // Long.toHexString reads the long as unsigned and drops leading zeros, so zeros are
        // prepended to keep 16 digits: 255 gives "ff" plus 14 zeros, while a negative value
        // already has 16 digits and gets none.
        int zeros = 16 - s.length();
        for( int i = 0; i < zeros; i++ ) {
            buffer.append( '0' );
        }
        buffer.append( s );
    }

    @Override
    public long getServerInstance() {
        return serverInstance;
    }

    @Override
    public long getValue() {
        return value;
    }

    public static InternalSessionId parseString( String idStr ) {

        if( idStr == null ) {
            throw new IllegalArgumentException( "Session Id is null" );
        }
        // With no '-' indexOf gives -1 and substring throws, which the catch turns into
        // IllegalArgumentException; a NumberFormatException from parseLong already is one.
        int i = idStr.indexOf( (int) '-' );
        try {
            long server = parseUnsignedLong( idStr.substring( 0, i ) );
            long value = parseUnsignedLong( idStr.substring( i + 1 ) );
            return new SessionIdImpl( server, value );
        } catch( IndexOutOfBoundsException ex ) {
            throw new IllegalArgumentException( "Unknown format: " + idStr );
        }
    }

    public static InternalSessionId parseASCII( byte[] bytes ) {
        String idStr = CharsetUtils.asciiToString( bytes );
        return parseString( idStr );
    }

    private static long parseUnsignedLong( String str ) {
        // Each 8-digit half fits a positive long, so "ffffffffffffffff" gives high and low
        // 0xffffffff, and the shift and add yield -1, matching toString's output; input shorter
        // than 8 characters throws IndexOutOfBoundsException.
        Long high = Long.parseLong( str.substring( 0, 8 ), 16 );
        Long low = Long.parseLong( str.substring( 8 ), 16 );
        return (high << 32) + low;
    }

    public boolean sameServer( SessionId sessionId ) {
        // The argument is cast to SessionIdImpl, so any other SessionId implementation throws
        // ClassCastException here and in sameServerInstance.
        return (serverInstance >>> 32) == (((SessionIdImpl)sessionId).serverInstance >>> 32);
    }

    public boolean sameServerInstance( SessionId sessionId ) {
        return serverInstance == ((SessionIdImpl)sessionId).serverInstance;
    }
}
