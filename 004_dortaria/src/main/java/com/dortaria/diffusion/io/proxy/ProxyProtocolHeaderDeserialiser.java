package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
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
 * A ByteBufferDeserialiser that generates a {@link ProxyProtocolHeader} from the contents
 * of a bytebuffer.
 * <p>
 * This only supports reading the binary header, version 2 of the protocol.
 */
@Immutable
public final class ProxyProtocolHeaderDeserialiser extends AbstractByteBufferDeserialiser<ProxyProtocolHeader> {
    /** Singleton instance */
    public static final ByteBufferDeserialiser<ProxyProtocolHeader> INSTANCE = new ProxyProtocolHeaderDeserialiser();

    /** The binary signature to check for */
    private static final byte[] BINARY_SIGNATURE = new byte[] {
        (byte)0x0D, (byte)0x0A,
        (byte)0x0D, (byte)0x0A,
        (byte)0x00, (byte)0x0D,
        (byte)0x0A, (byte)0x51,
        (byte)0x55, (byte)0x49,
        (byte)0x54, (byte)0x0A
    };

    /** The maximum value of an unsigned short when cast to an integer */
    private static final int MAX_UNSIGNED_SHORT_VALUE = 0xFFFF;

    /**
     * Private constructor.
     */
    private ProxyProtocolHeaderDeserialiser() {
    }

    @Override
    protected Deserialised<ProxyProtocolHeader> doRead(ByteBuffer source)
        throws BufferUnderflowException, DeserialisationException {
        // The full signature must be present before any byte is compared, so a short buffer
        // reports insufficient data rather than an unrecognised header.
        if (source.remaining() < BINARY_SIGNATURE.length) {
            return insufficientData();
        }

        for (int counter = 0; counter < BINARY_SIGNATURE.length; counter++) {
            // The first differing byte ends the check as unrecognised, with the buffer position
            // already moved past the bytes compared.
            if (source.get() != BINARY_SIGNATURE[counter]) {
                return unrecognised();
            }
        }

        return doReadAsHeader(source);
    }

    /**
     * Do the actual reading as if it is a header, that has been indicated, by
     * having the correct characters at the beginning.
     *
     * @param source
     *            - the data to read the header information from
     * @return the header
     * @throws DeserialisationException
     *             for semantic checks that are performed while reading the
     *             source.
     */
    private Deserialised<ProxyProtocolHeader> doReadAsHeader(ByteBuffer source)
        throws DeserialisationException {
        // Four fixed bytes follow the signature: version/command, family/transport and a two-byte
        // length.
        if (source.remaining() < 4) {
            return insufficientData();
        }

        // Version and Command bytes
        byte verCmdByte = source.get();
        // The high nibble is the version and the low nibble is the command, so 0x21 gives version
        // 2 and command 1. Masking before the shift keeps both values in 0..15.
        byte tempVersion = (byte) ((verCmdByte & 0xF0) >> 4);
        byte tempCommand = (byte) (verCmdByte & 0x0F);

        // Only version 2 is accepted. Any other value in a recognised binary header is an error,
        // not an unrecognised header.
        if (tempVersion != 2) {
            throw new DeserialisationException("Invalid version for binary protocol, " + tempVersion);
        }

        ProxyProtocolHeader.Command command;
        try {
            command = ProxyProtocolHeader.Command.BYTE_CONVERTER.get(tempCommand);
        } catch (IllegalArgumentException cause) {
            throw new DeserialisationException("The Command byte does not have a valid value, " + tempCommand);
        }

        // Read in the Address Family and Transport Protocol
        byte adressFamilyAndTransportByte = source.get();
        // The high nibble is the address family and the low nibble is the transport, split the
        // same way as the version byte.
        final byte tempAddressFamily = (byte) ((adressFamilyAndTransportByte & 0xF0) >> 4);
        final byte tempTransport = (byte) (adressFamilyAndTransportByte & 0x0F);
        ProxyProtocolHeader.AddressFamily addressFamily;
        try {
            addressFamily = ProxyProtocolHeader.AddressFamily.BYTE_CONVERTER.get(tempAddressFamily);
        } catch (IllegalArgumentException cause) {
            throw new DeserialisationException("The Protocol byte does not have a valid value, " + tempAddressFamily);
        }

        ProxyProtocolHeader.Transport transport;
        try {
            transport = ProxyProtocolHeader.Transport.BYTE_CONVERTER.get(tempTransport);
        } catch (IllegalArgumentException cause) {
            throw new DeserialisationException("The Transport byte does not have a valid value, " + tempTransport);
        }

        // This length counts everything after the fixed bytes: the addresses plus any additional
        // information, from 0 to 65535.
        final int addressLength = parseAsUnsignedShort(source);
        if (source.remaining() < addressLength) {
            return insufficientData();
        }

        final int origLimit = source.limit();
        // The limit is narrowed to the declared length, so address and additional information
        // parsing cannot read past this header. The loop below stops at this limit.
        source.limit(source.position() + addressLength);

        final Pair<InetSocketAddress, InetSocketAddress> socketAddresses = parseAsConnectionSocketAddress(source, addressFamily);

        final List<ProxyProtocolHeader.AdditionalInformation> additionalInfos = new ArrayList<>();
        while (source.remaining() > 0) {
            additionalInfos.add(parseAsAdditionalInformation(source));
        }
        // Restores the caller's limit, leaving the position just after the header.
        source.limit(origLimit);

        return success(new ProxyProtocolHeader(
            ProxyProtocolHeader.Version.VERSION_2,
            command,
            addressFamily,
            transport,
            socketAddresses.getFirst(),
            socketAddresses.getSecond(),
            additionalInfos));
    }

    /**
     * Read the source buffer for the address information.
     *
     * @param source - the source buffer to read from
     * @param addressFamily - the address family to parse as
     * @return the client and destination addresses
     *
     * @throws DeserialisationException - if something goes wrong convert the bytes to addresses
     */
    private Pair<InetSocketAddress, InetSocketAddress> parseAsConnectionSocketAddress(
        ByteBuffer source,
        ProxyProtocolHeader.AddressFamily addressFamily) throws DeserialisationException {
        InetAddress clientAddress;
        InetAddress serverAddress;

        try {
            if (ProxyProtocolHeader.AddressFamily.AF_INET == addressFamily) {
                // Two 4 byte addresses followed by two 2 byte ports
                if (source.remaining() < 12) {
                    throw new DeserialisationException("Header not long enough to contain the address information, " +
                        addressFamily);
                }
                // 32 / 8 = 4 bytes per IPv4 address. The same array is filled for the client
                // address and then for the server address.
                final byte[] ipTemp = new byte[Integer.SIZE / Byte.SIZE];
                source.get(ipTemp);
                clientAddress = InetAddress.getByAddress(ipTemp);

                source.get(ipTemp);
                serverAddress = InetAddress.getByAddress(ipTemp);
            } else if (ProxyProtocolHeader.AddressFamily.AF_INET6 == addressFamily) {
                // Two 16 byte addresses followed by two 2 byte ports
                if (source.remaining() < 36) {
                    throw new DeserialisationException("Header not long enough to contain the address information, " +
                        addressFamily);
                }
                final byte[] ipTemp = new byte[16];

                source.get(ipTemp);
                clientAddress = InetAddress.getByAddress(ipTemp);

                source.get(ipTemp);
                serverAddress = InetAddress.getByAddress(ipTemp);
            } else {
                // Any family other than IPv4 or IPv6 is rejected, even though it converted from
                // its nibble.
                throw new DeserialisationException("Protocol " + addressFamily + " not supported");
            }
        } catch (UnknownHostException cause) {
            throw new DeserialisationException("IP address could not be created", cause);
        }

        // The ports follow both addresses, client first and then server.
        final int clientPort = parseAsUnsignedShort(source);
        final int serverPort = parseAsUnsignedShort(source);

        return Pair.of(new InetSocketAddress(clientAddress, clientPort), new InetSocketAddress(serverAddress, serverPort));
    }

    /**
     * Gets the additional information from the source.
     *
     * @param source the source containing the extra information.
     * @return the additional information
     * @throws DeserialisationException
     *             - if something went wrong with the parsing
     */
    private ProxyProtocolHeader.AdditionalInformation parseAsAdditionalInformation(ByteBuffer source)
        throws DeserialisationException {
        // 3 bytes is the smallest entry: one type byte and a two-byte length. Leftover bytes fewer
        // than this make the whole header fail.
        if (source.remaining() < 3) {
            throw new DeserialisationException("The buffer does not contain enough unread bytes for any additional information");
        }

        final byte type = source.get();
        final int length = parseAsUnsignedShort(source);

        // Remaining is bounded by the narrowed limit, so a value cannot run past the declared
        // header length.
        if (source.remaining() < length) {
            throw new DeserialisationException("Additional information length extends beyond the header length");
        }

        final byte[] value = new byte[length];
        source.get(value);

        return new ProxyProtocolHeader.AdditionalInformation(type, value);
    }

    /**
     * Reads the next two bytes from the buffer as an unsigned short
     * to an integer.
     *
     * @param buffer the buffer to be read from
     * @return the value as an integer (same as unsigned)
     */
    private int parseAsUnsignedShort(ByteBuffer buffer) {
        final short signedShort = buffer.getShort();

        // A negative short is mapped to its unsigned value: 0xFFFF reads as -1 and becomes 65535 -
        // 1 + 1 = 65535, and 0x8000 reads as -32768 and becomes 32768. The result is always
        // 0..65535.
        return signedShort >= 0 ? signedShort : ((MAX_UNSIGNED_SHORT_VALUE + signedShort + 1));
    }
}
