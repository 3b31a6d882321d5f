/*
 * Defines a fixed set of connection types, each with a display name, an unmodifiable list of
 * categories, a transport type, a client type and one identifying key: either a single byte
 * signature or a short, case-sensitive header string. Two constructors decide which key a constant
 * gets, and both chain to one constructor that stores the fields, so each constant has exactly one
 * non-null key. After every constant exists, a static block indexes them into two hash maps by
 * those keys. byByte and byHeader look up those maps and return null for any key not stored.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.client.details.ClientSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ConnectionType extensions to include DPT internal connection types.
 *
 */
public enum InternalConnectionType implements ConnectionType {
    /**
     * Constants from here through UDP_PUBLISHER_CLIENT pass a byte as the second argument, which
     * selects the int constructor. They get a byte signature and a null header value. The byte
     * widens to int for the call, and the int constructor casts it back before boxing, so the
     * stored value equals the literal.
     */
    EVENT_PUBLISHER(
        "Event Publisher",
        (byte) 1,
        EnumSet.of(ConnectionCategory.SOCKET,
            ConnectionCategory.EVENT),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.INTERNAL),
    /**
     * Deprecated constants still appear in values(), so the static block indexes them like any
     * other, and byByte((byte) 2) returns this constant.
     */
    @Deprecated
    UDP_EVENT_PUBLISHER(
        "UDP Event Publisher",
        (byte) 2,
        EnumSet.of(ConnectionCategory.UDP,
            ConnectionCategory.EVENT),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.INTERNAL),

    /**
     * The byte signatures are not contiguous: they run 1, 2, then 0x10, 0x14 to 0x23 and 0x28 to
     * 0x2B. byByte therefore returns null for bytes in the gaps, such as 0x11.
     */
    PUBLISHER_CLIENT(
        "Publisher Client",
        (byte) 0x10,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PUBLISHER),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.INTERNAL),

    UNSPECIFIED_CLIENT(
        "Unspecified Client",
        (byte) 0x14,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.OTHER),

    JAVA_CLIENT(
        "Java Client",
        (byte) 0x15,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.JAVA),

    DOTNET_CLIENT(
        ".Net Client",
        (byte) 0x16,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.DOTNET),

    FLASH_BRIDGE_CLIENT(
        "Flash Bridge Client",
        (byte) 0x17,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.JAVASCRIPT_FLASH),

    SILVERLIGHT_BRIDGE_CLIENT(
        "Silverlight Bridge Client",
        (byte) 0x18,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.JAVASCRIPT_SILVERLIGHT),

    IPHONE_CLIENT(
        "iPhone Client",
        (byte) 0x19,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.IOS),

    J2ME_CLIENT(
        "J2ME Client",
        (byte) 0x1A,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.J2ME),

    ANDROID_CLIENT(
        "Android Client",
        (byte) 0x1B,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.ANDROID),

    /**
     * Client types are not unique per constant: this one shares J2ME with J2ME_CLIENT, so mapping
     * back from a client type alone cannot tell the two apart.
     */
    BLACKBERRY_CLIENT(
        "Blackberry Client",
        (byte) 0x1C,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.J2ME),

    C_CLIENT(
        "C Client",
        (byte) 0x1D,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.C),

    PERL_CLIENT(
        "Perl Client",
        (byte) 0x1E,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.INTERNAL),

    INTROSPECTOR_CLIENT(
        "Introspector Client",
        (byte) 0x1F,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.INTERNAL),

    @Deprecated
    WINDOWS_PHONE_CLIENT(
        "Windows Phone Client",
        (byte) 0x20,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.OTHER),

    /**
     * Shares ClientType.IOS with IPHONE_CLIENT; in lookups only the byte signature tells them
     * apart.
     */
    IPAD_CLIENT(
        "iPad Client",
        (byte) 0x21,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.IOS),

    FLASH_CLIENT(
        "Flash Client",
        (byte) 0x22,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PLUGIN),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.FLASH),

    SILVERLIGHT_CLIENT(
        "Silverlight Client",
        (byte) 0x23,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PLUGIN),
        ClientSummary.TransportType.DPT,
        ClientSummary.ClientType.SILVERLIGHT),

    /**
     * Still registered under 0x28 despite the deprecation, so lookups keep resolving it.
     */
    @Deprecated
    UDP_JAVA_CLIENT(
        "UDP Java Client",
        (byte) 0x28,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.JAVA),

    @Deprecated
    UDP_DOTNET_CLIENT(
        "UDP .Net Client",
        (byte) 0x29,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.DOTNET),

    @Deprecated
    UDP_SILVERLIGHT_CLIENT(
        "UDP Silverlight Client",
        (byte) 0x2A,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.SILVERLIGHT),

    @Deprecated
    UDP_PUBLISHER_CLIENT(
        "UDP Publisher Client",
        (byte) 0x2B,
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        ClientSummary.TransportType.OTHER,
        ClientSummary.ClientType.INTERNAL),

    /**
     * From here to the end, each constant passes a String as the second argument, which selects
     * the header constructor. These constants get a header value and a null byte signature, so
     * getByteSignature returns null for all of them.
     */
    HTTP_BROWSER_CLIENT(
        "HTTP Browser Client",
        "B",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.JAVASCRIPT_BROWSER),

    /**
     * The transport type is set per constant, not derived from the categories. This constant and
     * HTTP_BROWSER_CLIENT both carry HTTP, yet report HTTPC_DUPLEX and HTTP_LONG_POLL
     * respectively.
     */
    HTTP_JAVA_CLIENT(
        "HTTP Java Client",
        "J",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        ClientSummary.TransportType.HTTPC_DUPLEX,
        ClientSummary.ClientType.JAVA),

    /**
     * Header values match only as whole strings. "F" (HTTP_FLASH_BRIDGE_CLIENT) and "FA" are
     * separate keys, and neither matches as a prefix of the other.
     */
    HTTP_FLASH_CLIENT(
        "HTTP Flash Client",
        "FA",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.PLUGIN),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.FLASH),

    HTTP_DOTNET_CLIENT(
        "HTTP .Net Client",
        "N",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.DOTNET),

    HTTP_SILVERLIGHT_CLIENT(
        "HTTP Silverlight Client",
        "SA",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.PLUGIN),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.SILVERLIGHT),

    HTTP_FLASH_BRIDGE_CLIENT(
        "HTTP Flash Bridge Client",
        "F",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.JAVASCRIPT_FLASH),

    HTTP_SILVERLIGHT_BRIDGE_CLIENT(
        "HTTP Silverlight Bridge Client",
        "S",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.JAVASCRIPT_SILVERLIGHT),

    @Deprecated
    HTTP_WINDOWS_PHONE_CLIENT(
        "HTTP Windows Phone Client",
        "W",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.OTHER),

    HTTP_CUSTOM_CLIENT(
        "HTTP Custom Client",
        "U",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        ClientSummary.TransportType.HTTP_LONG_POLL,
        ClientSummary.ClientType.OTHER),

    /**
     * Two-letter keys such as "WJ" are distinct from the one-letter "J" of HTTP_JAVA_CLIENT;
     * byHeader("WJ") returns this constant only.
     */
    WEBSOCKET_JAVA_CLIENT(
        "WebSocket Java Client",
        "WJ",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        ClientSummary.TransportType.WEBSOCKET,
        ClientSummary.ClientType.JAVA),

    WEBSOCKET_BROWSER_CLIENT(
        "WebSocket Browser Client",
        "WB",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET,
            ConnectionCategory.BROWSER),
        ClientSummary.TransportType.WEBSOCKET,
        ClientSummary.ClientType.JAVASCRIPT_BROWSER),

    WEBSOCKET_DOTNET_CLIENT(
        "WebSocket DOTNET Client",
        "WN",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        ClientSummary.TransportType.WEBSOCKET,
        ClientSummary.ClientType.DOTNET),

    HTTPC_FLASH_BRIDGE_CLIENT(
        "HTTPC Flash Bridge Client",
        "CF",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.JAVASCRIPT_FLASH),

    HTTPC_SILVERLIGHT_BRIDGE_CLIENT(
        "HTTPC Silverlight Bridge Client",
        "CS",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.JAVASCRIPT_SILVERLIGHT),

    FLASH_HTTPC_CLIENT(
        "Flash Comet (HTTPC) Client",
        "CA",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.FLASH),

    SILVERLIGHT_HTTPC_CLIENT(
        "Silverlight Comet (HTTPC) Client",
        "CN",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.SILVERLIGHT),

    J2ME_HTTPC_CLIENT(
        "J2ME Comet (HTTPC) Client",
        "CJ",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET,
            ConnectionCategory.MOBILE),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.J2ME),

    HTTP_INTROSPECTOR_CLIENT(
        "HTTP Introspector Client",
        "I",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        ClientSummary.TransportType.HTTPC,
        ClientSummary.ClientType.INTERNAL),

    WEBSOCKET_INTROSPECTOR_CLIENT(
        "WebSocket Introspector Client",
        "WI",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        ClientSummary.TransportType.WEBSOCKET,
        ClientSummary.ClientType.INTERNAL),

    /**
     * New constants go before this semicolon. Pick a byte or header key not used above, because a
     * repeated key makes the later constant replace the earlier one in its lookup map.
     */
    IFRAME_STREAMING_CLIENT(
        "IFrame Streaming Client",
        "BS",
        EnumSet.of(ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER,
            ConnectionCategory.IFRAME_STREAMING),
        ClientSummary.TransportType.IFRAME_STREAMING,
        ClientSummary.ClientType.JAVASCRIPT_BROWSER);

    private final String displayName;
    /**
     * An unmodifiable copy of the EnumSet. Its order follows the declaration order of
     * ConnectionCategory, not the order written in each constant.
     */
    private final List<ConnectionCategory> categories;
    /**
     * Boxed so it can be null. It is null for header-based constants, and the static block relies
     * on that null to leave them out of BY_BYTE.
     */
    private final Byte byteSignature;
    /**
     * Null for byte-based constants. Otherwise the exact, case-sensitive key that byHeader
     * matches.
     */
    private final String headerValue;
    private final ClientSummary.TransportType transportType;
    private final ClientSummary.ClientType clientType;

    /* Lookup maps by byte signature and by HTTP header value */
    private static final Map<Byte, InternalConnectionType> BY_BYTE = new HashMap<Byte, InternalConnectionType>();
    /**
     * Both maps are filled once in the static block below, and nothing in this class writes to
     * them afterwards.
     */
    private static final Map<String, InternalConnectionType> BY_HEADER = new HashMap<String, InternalConnectionType>();
    static {
        // Runs after all constants have been constructed, so values() is complete here. Enum
        // constructors may not read these non-constant static maps, so registration has to happen
        // in this block instead.
        for (InternalConnectionType ct : InternalConnectionType.values()) {
            final Byte byteSignature = ct.byteSignature;
            // Skipping null leaves header-based constants out of BY_BYTE, so BY_BYTE never holds a
            // null key.
            if (byteSignature != null) {
                // If two constants shared a signature, put would replace the earlier one and the
                // later would win; the signatures above are all distinct.
                BY_BYTE.put(byteSignature, ct);
            }
        }
        for (InternalConnectionType ct : InternalConnectionType.values()) {
            final String headerValue = ct.headerValue;
            // Likewise, the null check leaves byte-based constants out of BY_HEADER; every header
            // value above is distinct, so no entry is overwritten.
            if (headerValue != null) {
                BY_HEADER.put(headerValue, ct);
            }
        }
    }

    /**
     * Constructor.
     *
     * @param displayName
     * @param byteSignature
     * @param categories
     * @param transportType
     * @param clientType
     */
    private InternalConnectionType(
        String displayName,
        int byteSignature,
        EnumSet<ConnectionCategory> categories,
        ClientSummary.TransportType transportType,
        ClientSummary.ClientType clientType) {
        // Every constant passes an already-cast byte, so this cast back loses nothing before the
        // value is autoboxed to Byte for the shared constructor.
        this(displayName, (byte) byteSignature, null, categories, transportType, clientType);
    }

    /**
     * Constructor.
     *
     * @param displayName
     * @param headerValue
     * @param categories
     * @param transportType
     * @param clientType
     */
    private InternalConnectionType(
        String displayName,
        String headerValue,
        EnumSet<ConnectionCategory> categories,
        ClientSummary.TransportType transportType,
        ClientSummary.ClientType clientType) {
        // The explicit null byte signature keeps this constant out of BY_BYTE when the static
        // block runs.
        this(displayName, null, headerValue, categories, transportType, clientType);
    }

    /**
     * Constructor.
     *
     * @param displayName
     * @param byteSignature
     * @param headerValue
     * @param categories
     * @param transportType
     * @param clientType
     */
    private InternalConnectionType(
        String displayName,
        Byte byteSignature,
        String headerValue,
        EnumSet<ConnectionCategory> categories,
        ClientSummary.TransportType transportType,
        ClientSummary.ClientType clientType) {
        this.displayName = displayName;
        this.byteSignature = byteSignature;
        this.headerValue = headerValue;
        this.transportType = transportType;
        this.clientType = clientType;
        // Copying into an ArrayList and wrapping it as unmodifiable lets getCategories hand out
        // the stored list itself. A caller that tries to change it gets
        // UnsupportedOperationException.
        this.categories = Collections.unmodifiableList(new ArrayList<ConnectionCategory>(categories));
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.ConnectionType#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.ConnectionType#isCategory(com.dortaria.diffusion.api.
     * ConnectionCategory)
     */
    @Override
    public boolean isCategory(ConnectionCategory category) {
        // A linear search over at most four entries. It returns false for null or for any category
        // the constant did not list.
        return categories.contains(category);
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.api.ConnectionType#getCategories()
     */
    @Override
    public List<ConnectionCategory> getCategories() {
        // Returns the stored unmodifiable list itself, not a fresh copy.
        return categories;
    }

    /**
     * @return The client type
     */
    public ClientSummary.ClientType getClientType() {
        return clientType;
    }

    /**
     * @return The transport type
     */
    public ClientSummary.TransportType getTransportType() {
        return transportType;
    }

    /**
     * @return the byte signature for this connection type, if it is not http
     */
    public Byte getByteSignature() {
        // Null for every header-based constant, so callers must check for null before unboxing.
        return byteSignature;
    }

    /**
     * @return Case sensitive header value this connection type matches
     */
    String getHeaderValue() {
        // Package-private. Null for every byte-based constant.
        return headerValue;
    }

    /**
     * Get the connection type from the supplied HTTP header value
     *
     * @param headerValue
     * @return corresponding {@link InternalConnectionType}, or {@code null} if none found
     */
    public static InternalConnectionType byHeader(String headerValue) {
        // An exact, case-sensitive HashMap match. For example, "WB" returns
        // WEBSOCKET_BROWSER_CLIENT, while "wb" or null returns null because no such key was
        // stored.
        return BY_HEADER.get(headerValue);
    }

    /**
     * Get the connection type from the supplied non-HTTP byte signature
     *
     * @param byteSignature
     * @return corresponding {@link InternalConnectionType}, or {@code null} if none is found
     */
    public static InternalConnectionType byByte(byte byteSignature) {
        // The byte autoboxes to Byte for the lookup. For example, byByte((byte) 0x15) returns
        // JAVA_CLIENT, and an unused value such as 0x11 returns null.
        return BY_BYTE.get(byteSignature);
    }
}
