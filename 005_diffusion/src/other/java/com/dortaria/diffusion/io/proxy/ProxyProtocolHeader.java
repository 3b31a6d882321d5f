package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * PROXY protocol header.
 *
 */
@Immutable
public final class ProxyProtocolHeader {

    private final Version version;

    private final Command command;

    private final AddressFamily addressFamily;

    private final Transport transport;

    private final InetSocketAddress sourceAddress;

    private final InetSocketAddress destinationAddress;

    /**
     * Both this list and the address fields are held as given. The deserialiser supplies a mutable
     * ArrayList.
     */
    private final List<AdditionalInformation> additionalInformation;

    /**
     * Constructor.
     *
     * @param version the version of protocol
     * @param command the command
     * @param addressFamily the address family
     * @param transport the transport protocol
     * @param sourceAddress the source address/port
     * @param destinationAddress the destination address/port
     * @param additionalInformation additional information
     */
    public ProxyProtocolHeader(
        Version version,
        Command command,
        AddressFamily addressFamily,
        Transport transport,
        InetSocketAddress sourceAddress,
        InetSocketAddress destinationAddress,
        List<AdditionalInformation> additionalInformation) {

        // The arguments are not checked. Because equals and hashCode call methods on every field,
        // each argument is expected to be non-null.
        this.version = version;
        this.command = command;
        this.addressFamily = addressFamily;

        this.transport = transport;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.additionalInformation = additionalInformation;
    }

    /**
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @return the command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * @return the addressFamily
     */
    public AddressFamily getAddressFamily() {
        return addressFamily;
    }

    /**
     * @return the transport
     */
    public Transport getTransport() {
        return transport;
    }

    /**
     * @return the sourceAddress
     */
    public InetSocketAddress getSourceAddress() {
        return sourceAddress;
    }

    /**
     * @return the destinationAddress
     */
    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * @return the additionalInformation
     */
    public List<AdditionalInformation> getAdditionalInformation() {
        // The returned list is the held list itself.
        return additionalInformation;
    }

    /**
     * Method that tells whether some other object equals this.
     *
     * @param o other object
     * @return {@code true} if this is equal to the other object
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        ProxyProtocolHeader header = (ProxyProtocolHeader)o;

        // Enum fields are compared by identity. Addresses and the list are compared by equals,
        // which matches the fields used in hashCode.
        return additionalInformation.equals(header.additionalInformation) &&
            command == header.command &&
            sourceAddress.equals(header.sourceAddress) &&
            destinationAddress.equals(header.destinationAddress) &&
            addressFamily == header.addressFamily &&
            transport == header.transport &&
            version == header.version;
    }

    /**
     * Returns the hash code of this.
     *
     * @return the hash code of this
     */
    @Override
    public int hashCode() {
        // Every field that equals compares is hashed here, so equal headers hash alike.
        int result = version.hashCode();
        result = 31 * result + command.hashCode();
        result = 31 * result + addressFamily.hashCode();
        result = 31 * result + transport.hashCode();
        result = 31 * result + sourceAddress.hashCode();
        result = 31 * result + destinationAddress.hashCode();
        result = 31 * result + additionalInformation.hashCode();
        return result;
    }

    /**
     * Returns a string representation of this.
     *
     * @return a string representation of this
     */
    @Override
    public String toString() {
        return "ProxyProtocolHeader[" +
            "version=" + version +
            ", command=" + command +
            ", addressFamily=" + addressFamily +
            ", transport=" + transport +
            ", sourceAddress=" + sourceAddress +
            ", destinationAddress=" + destinationAddress +
            ", additionalInformation=" + additionalInformation +
            ']';
    }

    /**
     * Added information tied to the connection.
     *
     */
    @Immutable
    public static final class AdditionalInformation {

        private final byte type;

        /**
         * The value array is held as passed, with no copy. A caller must not change the array
         * after construction if equals and hashCode are to stay stable.
         */
        private final byte[] value;

        /**
         * Constructor.
         *
         * @param type the type
         * @param value the value
         */
        AdditionalInformation(
            byte type,
            byte[] value) {

            this.type = type;
            this.value = value;
        }

        /**
         * @return the type
         */
        public byte getType() {
            return type;
        }

        /**
         * @return the value
         */
        public ByteBuffer getValue() {
            // Each call gives a fresh read-only wrapper. Callers get their own position and limit
            // and cannot write through to the held array.
            return ByteBuffer.wrap(value).asReadOnlyBuffer();
        }

        /**
         * Method that tells whether some other object equals this.
         *
         * @param o other object
         * @return {@code true} if this is equal to the other object
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }

            AdditionalInformation that = (AdditionalInformation)o;

            // Values are compared by content, not by array identity.
            return type == that.type && Arrays.equals(value, that.value);
        }

        /**
         * Returns the hash code of this.
         *
         * @return the hash code of this
         */
        @Override
        public int hashCode() {
            // The byte is sign-extended into the int. This is consistent for equal types, so it
            // matches equals.
            int result = type;
            result = 31 * result + Arrays.hashCode(value);
            return result;
        }

        /**
         * Returns a string representation of this.
         *
         * @return a string representation of this
         */
        @Override
        public String toString() {
            return "AdditionalInformation[" +
                "type=" + type +
                ", value=" + Arrays.toString(value) +
                ']';
        }
    }

    /**
     * PROXY protocol versions.
     */
    public enum Version {
        /**
         * PROXY protocol, version 1.
         */
        VERSION_1,
        /**
         * PROXY protocol, version 2.
         */
        VERSION_2
    }

    /**
     * PROXY protocol Command.
     */
    public enum Command {
        /**
         * LOCAL.
         */
        LOCAL,
        /**
         * PROXY.
         */
        PROXY;

        /**
         * Converter to map from byte to object.
         */
        static final EnumConverter<Command> BYTE_CONVERTER =
            new EnumConverter.Builder<Command>(Command.class)
                .bimap(0, LOCAL)
                .bimap(1, PROXY)
                .build();
    }

    /**
     * Address family.
     */
    public enum AddressFamily {
        /**
         * AF_UNSPEC.
         */
        AF_UNSPEC,
        /**
         * AF_INET.
         */
        AF_INET,
        /**
         * AF_INET6.
         */
        AF_INET6,
        /**
         * AF_UNIX.
         */
        AF_UNIX;

        /**
         * Converter to map from byte to object.
         */
        static final EnumConverter<AddressFamily> BYTE_CONVERTER =
            new EnumConverter.Builder<AddressFamily>(AddressFamily.class)
                .bimap(0, AF_UNSPEC)
                .bimap(1, AF_INET)
                .bimap(2, AF_INET6)
                .bimap(3, AF_UNIX)
                .build();
    }

    /**
     * Transport.
     */
    @Immutable
    public enum Transport {
        /**
         * UNSPECIFIED.
         */
        UNSPECIFIED,
        /**
         * STREAM.
         */
        STREAM,
        /**
         * DATAGRAM.
         */
        DATAGRAM;

        /**
         * Converter to map from byte to object.
         */
        static final EnumConverter<Transport> BYTE_CONVERTER =
            new EnumConverter.Builder<Transport>(Transport.class)
                .bimap(0, UNSPECIFIED)
                .bimap(1, STREAM)
                .bimap(2, DATAGRAM)
                .build();
    }
}
