/*
 * Writes a ClientLocation as address, host name, resolved name, address type code byte, country,
 * language and the raw bit patterns of latitude and longitude, then reads the same sequence back
 * into a ClientLocationImpl. A name equal to the one before it is sent as an empty string. Unknown
 * country details and coordinates are recognised on read, which keeps the encoding compact and
 * restores the shared UNKNOWN constants.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialises a {@link ClientLocation}
 */
public final class ClientLocationSerialiser extends AbstractSerialiser<ClientLocation> {
    /**
     * The raw bits of the canonical Float.NaN, compared on read to spot coordinates written as
     * NaN.
     */
    private static final int NAN_INT = Float.floatToRawIntBits(Float.NaN);
    private final ByteEnumConverter<ClientLocation.AddressType> addressTypeConverter;


    /**
     * Constructor.
     */
    public ClientLocationSerialiser() {
        super(ClientLocation.class);
        this.addressTypeConverter = ByteEnumConverter.forClass(ClientLocation.AddressType.class);
    }


    @Override
    public void write(OutputStream out, ClientLocation value) throws IOException {
        final String address = value.getAddress();
        EncodedDataCodec.writeString(out, address);
        final String hostName = value.getHostName();
        // A host equal to the address is sent as an empty string, and readUnchecked turns an empty
        // string back into the address. Example: address "h" with host "h" writes "h" and then "".
        if (hostName.equals(address)) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, hostName);
        }
        final String resolvedName = value.getResolvedName();
        // This is compared against the host name, not the address, to match the reader, which
        // falls back to the host name it has already restored.
        if (resolvedName.equals(hostName)) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, resolvedName);
        }

        EncodedDataCodec.writeByte(out, value.getAddressType().getCode());

        EncodedDataCodec.writeString(out, value.getCountryDetails().getCountry());
        EncodedDataCodec.writeString(out, value.getCountryDetails().getLanguage());

        // Raw bits keep the exact float, including any NaN payload, so only values carrying the
        // canonical NaN bits count as unknown on read.
        EncodedDataCodec.writeInt32(out, Float.floatToRawIntBits(value.getCoordinates().getLatitude()));
        EncodedDataCodec.writeInt32(out, Float.floatToRawIntBits(value.getCoordinates().getLongitude()));
    }


    @Override
    protected ClientLocation readUnchecked(InputStream in) throws IOException {
        final String address = EncodedDataCodec.readString(in);
        String hostName = EncodedDataCodec.readString(in);
        if (hostName.length() == 0) {
            hostName = address;
        }
        String resolvedName = EncodedDataCodec.readString(in);
        if (resolvedName.length() == 0) {
            resolvedName = hostName;
        }

        final ClientLocation.AddressType addressType = addressTypeConverter.fromCode(EncodedDataCodec.readByte(in));

        final String countryCode = EncodedDataCodec.readString(in);
        final String language = EncodedDataCodec.readString(in);

        final ClientLocation.CountryDetails countryDetails;
        // Both strings empty means an unknown country, decoded as the shared constant instead of a
        // new CountryDetailsImpl.
        if ("".equals(countryCode) && "".equals(language)) {
            countryDetails = ClientLocation.UNKNOWN_COUNTRY;
        } else {
            countryDetails = new ClientLocationImpl.CountryDetailsImpl(countryCode, language);
        }

        final int latitudeInt = EncodedDataCodec.readInt32(in);
        final int longitudeInt = EncodedDataCodec.readInt32(in);

        final ClientLocation.Coordinates coordinates;
        // Both values must be NaN; a single NaN value still produces a CoordinatesImpl holding
        // that NaN.
        if ((latitudeInt == NAN_INT) && (longitudeInt == NAN_INT)) {
            coordinates = ClientLocation.UNKNOWN_COORDINATES;
        } else {
            coordinates = new ClientLocationImpl.CoordinatesImpl(Float.intBitsToFloat(latitudeInt),
                                                                 Float.intBitsToFloat(longitudeInt));
        }

        return new ClientLocationImpl(address, hostName, resolvedName, addressType, countryDetails, coordinates);
    }

}
