package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Proxy protocol header.
 */
@Immutable
public final class ProxyProtocolHeader {

    /**
     * All fields must be non-null, because equals and hashCode dereference every one of them.
     */
    private final Version version;
    private final Command command;
    private final AddressFamily addressFamily;
    private final Transport transport;
    private final InetSocketAddress sourceAddress;
    private final InetSocketAddress destinationAddress;
    private final List<AdditionalInformation> additionalInformation;

    /**
     * Constructor.
     *
     * @param version of the protocol
     * @param command carried in the header
     * @param addressFamily of the IP addresses
     * @param transport in use
     * @param sourceAddress (client local) address and port
     * @param destinationAddress (client remote) address and port
     * @param additionalInformation additional information entries
     */
    public ProxyProtocolHeader(
        Version version,
        Command command,
        AddressFamily addressFamily,
        Transport transport,
        InetSocketAddress sourceAddress,
        InetSocketAddress destinationAddress,
        List<AdditionalInformation> additionalInformation) {
        this.version = version;
        this.command = command;
        this.addressFamily = addressFamily;
        this.transport = transport;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.additionalInformation = additionalInformation;
    }

    public Version getVersion() {
        return version;
    }

    public Command getCommand() {
        return command;
    }

    public AddressFamily getAddressFamily() {
        return addressFamily;
    }

    public Transport getTransport() {
        return transport;
    }

    public InetSocketAddress getSourceAddress() {
        return sourceAddress;
    }

    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    public List<AdditionalInformation> getAdditionalInformation() {
        return additionalInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final ProxyProtocolHeader that = (ProxyProtocolHeader) o;

        // Enum fields are compared by identity. The list uses its own equals, which compares
        // entries by type and byte content.
        return additionalInformation.equals(that.additionalInformation)
            && (command == that.command)
            && sourceAddress.equals(that.sourceAddress)
            && destinationAddress.equals(that.destinationAddress)
            && (addressFamily == that.addressFamily)
            && (transport == that.transport)
            && (version == that.version);
    }

    @Override
    public int hashCode() {
        int result;
        // Enum hash codes are identity-based and can differ between JVM runs, so this hash is only
        // stable within one process.
        result = version.hashCode();
        result = 31 * result + command.hashCode();
        result = 31 * result + addressFamily.hashCode();
        result = 31 * result + transport.hashCode();
        result = 31 * result + sourceAddress.hashCode();
        result = 31 * result + destinationAddress.hashCode();
        result = 31 * result + additionalInformation.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProxyProtocolHeader[version=" + version
            + ", command=" + command + ", addressFamily=" + addressFamily
            + ", transport=" + transport + ", sourceAddress=" + sourceAddress
            + ", destinationAddress=" + destinationAddress + ", additionalInformation=" + additionalInformation + ']';
    }

    /**
     * Version of the protocol.
     */
    public enum Version {
        /**
         * Version 1.
         */
        VERSION_1,

        /**
         * Version 2.
         */
        VERSION_2
    }

    /**
     * Command carried in the header.
     */
    public enum Command implements EncodedEnum<Byte> {

        /**
         * Local command.
         */
        LOCAL((byte) 0x00),

        /**
         * Proxy connection details from a proxy connection.
         */
        PROXY((byte) 0x01);

        /**
         * Enum converter.
         */
        public static final Converter<Byte, Command> BYTE_CONVERTER =
            EncodedEnum.Converter.forClass(Command.class);

        /**
         * This is the byte that encodes the command. getValue returns it boxed, and each
         * constant's byte must differ from the others so that a byte identifies exactly one
         * constant.
         */
        private final byte value;

        /**
         * Constructor.
         *
         * @param value assigned to this object
         */
        Command(byte value) {
            this.value = value;
        }

        @Override
        public Byte getValue() {
            return value;
        }

    }

    /**
     * Address family for IP addressing within packets.
     */
    public enum AddressFamily implements EncodedEnum<Byte> {

        /**
         * Unspecified address family.
         */
        AF_UNSPEC((byte) 0x00),

        /**
         * IPV4 address family.
         */
        AF_INET((byte) 0x01),

        /**
         * IPV6 address family.
         */
        AF_INET6((byte) 0x02),

        /**
         * UNIX socket addresses, family.
         */
        AF_UNIX((byte) 0x03);

        /**
         * Enum converter.
         */
        public static final Converter<Byte, AddressFamily> BYTE_CONVERTER =
            EncodedEnum.Converter.forClass(AddressFamily.class);

        /**
         * This is the byte that encodes the address family. The values 0x00 to 0x03 must stay
         * distinct for byte conversion to work.
         */
        private final byte value;

        /**
         * Constructor.
         *
         * @param value used to identify this object.
         */
        AddressFamily(byte value) {
            this.value = value;
        }

        @Override
        public Byte getValue() {
            return value;
        }

    }

    /**
     * Transport used for the proxied channel.
     */
    @Immutable
    public enum Transport implements EncodedEnum<Byte> {

        /**
         * Unspecified transport.
         */
        UNSPECIFIED((byte) 0x00),

        /**
         * Stream socket.
         */
        STREAM((byte) 0x01),

        /**
         * Datagram socket.
         */
        DATAGRAM((byte) 0x02);

        /**
         * Enum converter.
         */
        public static final Converter<Byte, Transport> BYTE_CONVERTER =
            EncodedEnum.Converter.forClass(Transport.class);

        /**
         * This is the byte that encodes the transport. The values 0x00 to 0x02 must stay distinct
         * for byte conversion to work.
         */
        private final byte value;

        /**
         * Constructor.
         *
         * @param value used to identify
         */
        Transport(byte value) {
            this.value = value;
        }

        @Override
        public Byte getValue() {
            return value;
        }
    }

    /**
     * Additional information carried in the header.
     */
    @Immutable
    public static final class AdditionalInformation {
        private final byte type;
        private final byte[] value;

        /**
         * Constructor.
         *
         * @param type of the information
         * @param value as context bytes
         */
        AdditionalInformation(byte type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Arbitrarily typed data.
         *
         * @return type
         */
        public byte getType() {
            return type;
        }

        /**
         * Value data.
         *
         * <p>
         * This is a read only view of the underlying data.
         *
         * @return read only data
         */
        public ByteBuffer getValue() {
            // Each call wraps the same array in a new read-only buffer with its own position, so
            // readers do not disturb each other and cannot write through it.
            return ByteBuffer.wrap(value).asReadOnlyBuffer();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final AdditionalInformation that = (AdditionalInformation) o;

            // Values are compared by content, not by array reference, so separately decoded
            // entries with equal bytes are equal.
            return (type == that.type) && Arrays.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // The type is a signed byte, so a type of (byte) 0xE0 starts the hash at -32.
            int result = type;
            result = 31 * result + Arrays.hashCode(value);
            return result;
        }

        @Override
        public String toString() {
            // Types and value bytes are printed as signed decimals, so 0xFF appears as -1.
            return "AdditionalInformation[type=" + type + ", value=" + Arrays.toString(value) + ']';
        }
    }
}
