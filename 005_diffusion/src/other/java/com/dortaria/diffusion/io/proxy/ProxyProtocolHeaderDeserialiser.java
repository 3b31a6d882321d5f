/*
 * Reads a binary PROXY protocol header from a buffer and builds a ProxyProtocolHeader from it.
 * doRead matches the 12-byte signature, then doReadAsHeader decodes a version/command byte, an
 * address-family/transport byte and a 2-byte length. Within that length it parses client and
 * server addresses and ports, then any type-length-value entries. Missing bytes in the fixed part
 * or the declared length give INSUFFICIENT_DATA, a signature mismatch gives UNRECOGNISED, and
 * invalid field values throw DeserialisationException.
 */
package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader.AdditionalInformation;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader.AddressFamily;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader.Command;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader.Transport;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader.Version;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A deserialiser for PROXY protocol headers, version 2.
 *
 */
@Immutable
public final class ProxyProtocolHeaderDeserialiser extends AbstractByteBufferDeserialiser {

    /**
     * An instance of this class. It can be reused because it is immutable.
     */
    public static final ByteBufferDeserialiser INSTANCE = new ProxyProtocolHeaderDeserialiser();

    /**
     * Signature bytes of the Binary.
     */
    private static final byte[] BINARY_SIGNATURE = new byte[] {
        (byte) 0x0D, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A, (byte) 0x00, (byte) 0x0D, (byte) 0x0A,
        (byte) 0x51, (byte) 0x55, (byte) 0x49, (byte) 0x54, (byte) 0x0A
    };
    /**
     * Used to turn a negative signed short into its unsigned value: for example, -1 becomes 65535
     * + (-1) + 1 = 65535.
     */
    private static final int MAX_UNSIGNED_SHORT_VALUE = 0xFFFF; // less than 65536

    private ProxyProtocolHeaderDeserialiser() {
        // Prevents instances
    }

    @Override
    protected Object doRead(final ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        // The whole signature must be present before comparing, so a short buffer is reported as
        // insufficient rather than unrecognised, and no bytes are read in that case.
        if (buffer.remaining() < BINARY_SIGNATURE.length) {
            return DeserialisationResult.INSUFFICIENT_DATA;
        }

        // Bytes are compared one at a time, and the loop stops at the first mismatch.
        for (byte b : BINARY_SIGNATURE) {
            if (buffer.get() != b) {
                return DeserialisationResult.UNRECOGNISED;
            }
        }

        return doReadAsHeader(buffer);
    }

    private Object doReadAsHeader(final ByteBuffer buffer) throws DeserialisationException {
        // The fixed part after the signature is 4 bytes: version/command (1), address
        // family/transport (1) and the length (2).
        if (buffer.remaining() < 1 + 1 + 2) {
            return DeserialisationResult.INSUFFICIENT_DATA;
        }

        final byte versionCommandByte = buffer.get();

        // The high nibble holds the version and the low nibble the command. For example, 0x21
        // gives version 2 and command 1, which maps to PROXY.
        final byte version = (byte) ((versionCommandByte & 0xF0) >> 4);
        if (version != 2) {
            throw new DeserialisationException("Invalid version for binary protocol, " + version);
        }
        final byte commandByte = (byte) (versionCommandByte & 0x0F);

        final Command command;
        try {
            // An unmapped command value shows up as an IllegalArgumentException, which is reported
            // as a DeserialisationException.
            command = Command.BYTE_CONVERTER.fromByte(commandByte);
        }
        catch (IllegalArgumentException e) {
            throw new DeserialisationException("The Command byte does not have a valid value, " + commandByte);
        }

        final byte protocolTransportByte = buffer.get();

        // The high nibble selects the address family and the low nibble the transport. For
        // example, 0x11 gives AF_INET and STREAM.
        final byte protocolByte = (byte) ((protocolTransportByte & 0xF0) >> 4);
        final AddressFamily addressFamily;
        final byte transportByte;
        try {
            addressFamily = AddressFamily.BYTE_CONVERTER.fromByte(protocolByte);
            transportByte = (byte) (protocolTransportByte & 0x0F);
        }
        catch (IllegalArgumentException e) {
            throw new DeserialisationException("The Protocol byte does not have a valid value, " + protocolByte);
        }
        final Transport transport;
        try {
            transport = Transport.BYTE_CONVERTER.fromByte(transportByte);
        }
        catch (IllegalArgumentException e) {
            throw new DeserialisationException("The Transport byte does not have a valid value, " + transportByte);
        }

        // The length counts every byte that follows this field: the addresses, the ports and any
        // additional information.
        final int length = parseAsUnsignedShort(buffer);

        if (buffer.remaining() < length) {
            // not yet got the entire header
            return DeserialisationResult.INSUFFICIENT_DATA;
        }

        // The limit is narrowed to the end of the header, so the nested parsers cannot read past
        // it and the entry loop stops exactly at the header's end. The old limit is restored
        // afterwards so that later bytes stay readable.
        final int oldLimit = buffer.limit();
        buffer.limit(buffer.position() + length);
        final Pair<InetSocketAddress, InetSocketAddress> socketAddresses =
            parseAsConnectionSocketAddress(buffer, addressFamily);
        final List<AdditionalInformation> additionalInformation = new ArrayList<>();
        while (buffer.remaining() > 0) {
            additionalInformation.add(parseAsAdditionalInformation(buffer));
        }
        buffer.limit(oldLimit);

        return new ProxyProtocolHeader(
            Version.VERSION_2,
            command,
            addressFamily,
            transport,
            socketAddresses.getFirst(),
            socketAddresses.getSecond(),
            additionalInformation);
    }

    /**
     * @param buffer the buffer to parse from, with correct position and limit
     * @param addressFamily the address family
     * @return a pair of the client address (first) and server address (second)
     * @throws DeserialisationException if a valid read was not performed
     */
    private Pair<InetSocketAddress, InetSocketAddress> parseAsConnectionSocketAddress(
        final ByteBuffer buffer,
        final AddressFamily addressFamily) throws DeserialisationException {

        // Both addresses come first, client before server, and both ports follow them.
        final InetAddress clientAddress;
        final InetAddress serverAddress;
        final int clientPort;
        final int serverPort;
        try {
            // AF_INET needs 4 + 4 + 2 + 2 = 12 bytes and AF_INET6 needs 16 + 16 + 2 + 2 = 36.
            // AF_UNSPEC and AF_UNIX are rejected.
            if (AddressFamily.AF_INET == addressFamily) {
                // 32-bit addresses
                if (buffer.remaining() < 2 * 4 + (2 * 2)) {
                    throw new DeserialisationException("Header not long enough to contain the address information, "
                        + addressFamily);
                }

                final byte[] addressTemp = new byte[4]; // 32-bit addresses
                buffer.get(addressTemp);
                clientAddress = InetAddress.getByAddress(addressTemp);

                buffer.get(addressTemp);
                serverAddress = InetAddress.getByAddress(addressTemp);
            }
            else if (AddressFamily.AF_INET6 == addressFamily) {
                // 128-bit addresses
                if (buffer.remaining() < 2 * 16 + (2 * 2)) {
                    throw new DeserialisationException("Header not long enough to contain the address information, "
                        + addressFamily);
                }

                final byte[] addressTemp = new byte[16]; // 128-bit addresses
                buffer.get(addressTemp);
                clientAddress = InetAddress.getByAddress(addressTemp);

                buffer.get(addressTemp);
                serverAddress = InetAddress.getByAddress(addressTemp);
            }
            else {
                throw new DeserialisationException("Protocol " + addressFamily + " not supported");
            }
        }
        catch (UnknownHostException e) {
            throw new DeserialisationException("IP address could not be created", e);
        }

        // The ports are read only after both addresses, client port first, matching the field
        // order on the wire.
        clientPort = parseAsUnsignedShort(buffer);
        serverPort = parseAsUnsignedShort(buffer);

        return Pair.of(
            new InetSocketAddress(clientAddress, clientPort),
            new InetSocketAddress(serverAddress, serverPort));
    }

    /**
     * Read an {@link AdditionalInformation} from the buffer at its current position.
     * <p>
     * The buffer position will be advanced.
     *
     * @param buffer buffer to read from
     * @return read value
     * @throws DeserialisationException if a valid read was not performed
     */
    private static AdditionalInformation parseAsAdditionalInformation(final ByteBuffer buffer)
        throws DeserialisationException {

        // Each entry has at least a 1-byte type and a 2-byte length. One or two leftover bytes at
        // the end of the header therefore cause an exception rather than an empty entry.
        if (buffer.remaining() < 1 + 2) {
            throw new DeserialisationException("The buffer does not contain enough unread bytes for any additional " +
                "information");
        }

        final byte type = buffer.get();
        final int length = parseAsUnsignedShort(buffer);

        // remaining() is bounded by the narrowed limit, so this check stops an entry's value from
        // running past the declared header length. A length of 0 gives an empty value.
        if (buffer.remaining() < length) {
            throw new DeserialisationException("Additional information length extends beyond the header length");
        }

        final byte[] value = new byte[length];

        buffer.get(value);

        return new AdditionalInformation(type, value);
    }

    /**
     * Read an unsigned short from the current position on the buffer and move the buffer position by 2.
     * @param buffer  the buffer to read from.
     * @return the unsigned short.
     */
    private static int parseAsUnsignedShort(final ByteBuffer buffer) {
        // The short is read in the buffer's byte order. With big-endian order, bytes 0xFF 0xFE
        // give -2, which becomes 65535 - 2 + 1 = 65534, while bytes 0x00 0x0C give 12 unchanged.
        final short signed = buffer.getShort();
        final int length = signed >= 0
            ? signed
            : MAX_UNSIGNED_SHORT_VALUE + signed // signed is negative
            + 1;
        return length;
    }
}
