/*
 * Builds a one-node MaxMind DB file in a temporary server home and checks the GeoIP manager
 * against it. The first manager runs with no file and has lookups off. The second runs with the
 * file under data/, where an address in the upper half of IPv4 resolves to GB with its
 * coordinates. Both managers get the same configuration and properties, so only the file's
 * presence differs. database() writes the search tree, the data section and the metadata in that
 * order, and map() and string() write the type-and-size control byte that heads each map or
 * string.
 */
package com.dortaria.diffusion.clients.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.GeoIpConfigImpl;
import com.dortaria.diffusion.configuration.BootstrapConfigImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session's address gives its country and coordinates from the server's GeoIP database.
 * The database is written here in the MaxMind DB format: one tree node that sends every address
 * of the upper half of IPv4 (first bit 1) to a record for GB and leaves the lower half unknown.
 */
class GeoIPManagerImplTest {

    /**
     * JUnit creates this directory for the run; it is passed as diffusion.home, so the database
     * file goes under its data directory.
     */
    @TempDir
    Path home;

    @Test
    void looksUpTheCountryOfAnAddressAndIsOffWithoutItsDatabase() throws Exception {
        final Properties properties = new Properties();
        properties.setProperty("diffusion.home", home.toString());
        // The bootstrap configuration only needs these paths to name files; nothing here reads a licence.
        final String notALicence = Files.writeString(home.resolve("not-a-licence.txt"), "").toString();
        properties.setProperty("diffusion.license.file", notALicence);
        properties.setProperty("diffusion.keystore.file", notALicence);
        final GeoIpConfigImpl config = new GeoIpConfigImpl();

        // Nothing has been written under data/ yet, so this manager finds no database, reports
        // itself off and answers null for an address.
        final GeoIPManager missing = new GeoIPManagerImpl(config, BootstrapConfigImpl.create(properties));
        assertFalse(missing.isEnabled());
        assertNull(missing.getLocale("192.0.2.1"));

        Files.createDirectories(home.resolve("data"));
        Files.write(home.resolve("data/GeoLite2-City.mmdb"), database());
        final GeoIPManager manager = new GeoIPManagerImpl(config, BootstrapConfigImpl.create(properties));
        assertTrue(manager.isEnabled());
        // 192 is 11000000 in binary, so the first bit is 1 and the lookup follows the right record
        // to the GB data.
        assertEquals(new Locale("", "GB"), manager.getLocale("192.0.2.1"));
        final GeoIPData data = manager.getGeoIPData("192.0.2.1");
        // 51.5 and -0.125 are exact in binary floating point, so the doubles written into the file
        // compare equal as floats.
        assertEquals(51.5f, data.getGeoLocation().getLatitude());
        assertEquals(-0.125f, data.getGeoLocation().getLongitude());
        // 10 has first bit 0, so the lookup takes the left record, which equals the node count and
        // marks the address as absent.
        assertNull(manager.getLocale("10.0.0.1"), "an address the database does not hold");
        assertEquals(Locale.getDefault(), manager.getLocale("127.0.0.1"));
    }

    private static byte[] database() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Search tree: node count 1, 24-bit records; left (bit 0) = node count = no data,
        // right (bit 1) = node count + 16 + data offset 0.
        out.writeBytes(new byte[] {0, 0, 1, 0, 0, 17});
        // The 16 zero bytes separate the search tree from the data section; the right record's 17
        // is 1 + 16 + 0, which points at the map written next.
        out.writeBytes(new byte[16]);
        map(out, 2);
        string(out, "country");
        map(out, 1);
        string(out, "iso_code");
        string(out, "GB");
        string(out, "location");
        map(out, 2);
        string(out, "latitude");
        out.write(0x68);
        out.writeBytes(ByteBuffer.allocate(8).putDouble(51.5).array());
        string(out, "longitude");
        out.write(0x68);
        out.writeBytes(ByteBuffer.allocate(8).putDouble(-0.125).array());

        // The metadata section follows this marker and the ASCII text, and its map declares the
        // node count and 24-bit record size that the tree above was written with.
        out.writeBytes(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        out.writeBytes("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
        map(out, 9);
        string(out, "node_count");
        out.writeBytes(new byte[] {(byte) 0xC1, 1});
        string(out, "record_size");
        out.writeBytes(new byte[] {(byte) 0xA1, 24});
        string(out, "ip_version");
        out.writeBytes(new byte[] {(byte) 0xA1, 4});
        string(out, "database_type");
        string(out, "GeoLite2-City");
        string(out, "languages");
        // An array of one element, written with the extended type byte, whose element is the
        // string "en" written next.
        out.writeBytes(new byte[] {1, 4});
        string(out, "en");
        string(out, "binary_format_major_version");
        out.writeBytes(new byte[] {(byte) 0xA1, 2});
        string(out, "binary_format_minor_version");
        out.write(0xA0);
        string(out, "build_epoch");
        out.writeBytes(new byte[] {0, 2});
        string(out, "description");
        map(out, 0);
        return out.toByteArray();
    }

    private static void map(ByteArrayOutputStream out, int size) {
        // A control byte holds the type in its top three bits and the size in its low five; 0xE0
        // is the map type, and as written here only sizes up to 28 fit.
        out.write(0xE0 | size);
    }

    private static void string(ByteArrayOutputStream out, String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // 0x40 marks a UTF-8 string, and its low bits hold the byte length rather than the
        // character count, so every string written here stays short.
        out.write(0x40 | bytes.length);
        out.writeBytes(bytes);
    }
}
