/*
 * Enumerates the connection types the server knows and gives each a display name, a set of
 * ConnectionCategory values, a TransportType, a ClientType and at most one lookup key. The key is
 * a one-byte signature for the socket and UDP types, or a header string for the HTTP and WebSocket
 * types, and REST_CLIENT and the two MQTT types have neither. After all constants exist, a static
 * block indexes them by each kind of key, so byByte and byHeader are plain map lookups that return
 * null when nothing matches. TYPE_CONVERTER is separate from both keys: it encodes a type as its
 * ordinal, so that byte depends only on declaration order. A constant's state never changes after
 * construction, and its categories are held in an unmodifiable copy.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the type of a connection.
 */
public enum InternalConnectionType implements ConnectionType {

    /**
     * Constants built with an int use the byte-signature constructor and get no header value. The
     * values used, 16 to 43, all fit in a signed byte, so the (byte) cast keeps them as they are;
     * a value above 127 would wrap to a negative byte, and byByte would then only find it under
     * the wrapped value.
     */
    PUBLISHER_CLIENT(
        "Publisher Client",
        16,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PUBLISHER),
        TransportType.DPT,
        ClientType.INTERNAL),

    /**
     * Unlike the socket types around it, this one has TransportType.OTHER rather than DPT, so a
     * test on the transport alone does not group it with them.
     */
    UNSPECIFIED_CLIENT(
        "Unspecified Client",
        20,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.OTHER,
        ClientType.OTHER),
    JAVA_CLIENT(
        "Java Client",
        21,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.JAVA),
    DOTNET_CLIENT(
        ".Net Client",
        22,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.DOTNET),
    FLASH_BRIDGE_CLIENT(
        "Flash Bridge Client",
        23,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.JAVASCRIPT_FLASH),
    SILVERLIGHT_BRIDGE_CLIENT(
        "Silverlight Bridge Client",
        24,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.JAVASCRIPT_SILVERLIGHT),
    IPHONE_CLIENT(
        "iPhone Client",
        25,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        TransportType.DPT,
        ClientType.IOS),
    J2ME_CLIENT(
        "J2ME Client",
        26,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        TransportType.DPT,
        ClientType.J2ME),
    ANDROID_CLIENT(
        "Android Client",
        27,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        TransportType.DPT,
        ClientType.ANDROID),
    /**
     * Blackberry shares ClientType.J2ME with J2ME_CLIENT, so getClientType cannot tell them apart;
     * only the constant itself or its byte signature (28 against 26) does.
     */
    BLACKBERRY_CLIENT(
        "Blackberry Client",
        28,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        TransportType.DPT,
        ClientType.J2ME),
    C_CLIENT(
        "C Client",
        29,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.C),
    /**
     * PERL_CLIENT and INTROSPECTOR_CLIENT report ClientType.INTERNAL, as the publisher types do,
     * although neither has the PUBLISHER category.
     */
    PERL_CLIENT(
        "Perl Client",
        30,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.INTERNAL),
    INTROSPECTOR_CLIENT(
        "Introspector Client",
        31,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.INTERNAL),
    @Deprecated
    WINDOWS_PHONE_CLIENT(
        "Windows Phone Client",
        32,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.DPT,
        ClientType.OTHER),
    IPAD_CLIENT(
        "iPad Client",
        33,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.MOBILE),
        TransportType.DPT,
        ClientType.IOS),
    FLASH_CLIENT(
        "Flash Client",
        34,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PLUGIN),
        TransportType.DPT,
        ClientType.FLASH),
    SILVERLIGHT_CLIENT(
        "Silverlight Client",
        35,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET,
            ConnectionCategory.PLUGIN),
        TransportType.DPT,
        ClientType.SILVERLIGHT),
    // UDP Clients
    @Deprecated
    UDP_JAVA_CLIENT(
        "UDP Java Client",
        40,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        TransportType.OTHER,
        ClientType.JAVA),
    @Deprecated
    UDP_DOTNET_CLIENT(
        "UDP .Net Client",
        41,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        TransportType.OTHER,
        ClientType.DOTNET),
    @Deprecated
    UDP_SILVERLIGHT_CLIENT(
        "UDP Silverlight Client",
        42,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        TransportType.OTHER,
        ClientType.SILVERLIGHT),
    @Deprecated
    UDP_PUBLISHER_CLIENT(
        "UDP Publisher Client",
        43,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.UDP),
        TransportType.OTHER,
        ClientType.INTERNAL),
    /**
     * From here on, constants are built with a header string, so their byte signature is null and
     * byByte never returns them; byHeader("B") returns this one.
     */
    HTTP_BROWSER_CLIENT(
        "HTTP Browser Client",
        "B",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER),
        TransportType.HTTP_LONG_POLL,
        ClientType.JAVASCRIPT_BROWSER),
    HTTP_JAVA_CLIENT(
        "HTTP Java Client",
        "J",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.JAVA),
    /**
     * This is the only constant whose transport is HTTPC_DUPLEX.
     */
    HTTP_PUBLISHER_CLIENT(
        "HTTP Publisher Client",
        "P",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.PUBLISHER),
        TransportType.HTTPC_DUPLEX,
        ClientType.INTERNAL),
    HTTP_FLASH_CLIENT(
        "HTTP Flash Client",
        "FA",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.PLUGIN),
        TransportType.HTTP_LONG_POLL,
        ClientType.FLASH),
    HTTP_DOTNET_CLIENT(
        "HTTP .Net Client",
        "N",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER),
        TransportType.HTTP_LONG_POLL,
        ClientType.DOTNET),
    HTTP_SILVERLIGHT_CLIENT(
        "HTTP Silverlight Client",
        "SA",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.PLUGIN),
        TransportType.HTTP_LONG_POLL,
        ClientType.SILVERLIGHT),
    HTTP_FLASH_BRIDGE_CLIENT(
        "HTTP Flash Bridge Client",
        "F",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.JAVASCRIPT_FLASH),
    HTTP_SILVERLIGHT_BRIDGE_CLIENT(
        "HTTP Silverlight Bridge Client",
        "S",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.JAVASCRIPT_SILVERLIGHT),
    @Deprecated
    HTTP_WINDOWS_PHONE_CLIENT(
        "HTTP Windows Phone Client",
        "W",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.MOBILE),
        TransportType.HTTP_LONG_POLL,
        ClientType.OTHER),
    HTTP_CUSTOM_CLIENT(
        "HTTP Custom Client",
        "U",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.OTHER),
    WEBSOCKET_JAVA_CLIENT(
        "WebSocket Java Client",
        "WJ",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.JAVA),
    WEBSOCKET_JAVA_GATEWAY_CLIENT(
        "WebSocket Java Gateway Client",
        "WJG",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.JAVA),
    WEBSOCKET_PUBLISHER_CLIENT(
        "WebSocket Publisher Client",
        "WP",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET,
            ConnectionCategory.PUBLISHER),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    WEBSOCKET_BROWSER_CLIENT(
        "WebSocket Browser Client",
        "WB",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET,
            ConnectionCategory.BROWSER),
        TransportType.WEBSOCKET,
        ClientType.JAVASCRIPT_BROWSER),
    WEBSOCKET_DOTNET_CLIENT(
        "WebSocket DOTNET Client",
        "WN",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.DOTNET),
    WEBSOCKET_IOS_CLIENT(
        "WebSocket iOS Client",
        "WIOS",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.IOS),
    WEBSOCKET_C_CLIENT(
        "WebSocket C client",
        "WC",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.C),
    HTTPC_FLASH_BRIDGE_CLIENT(
        "HTTPC Flash Bridge Client",
        "CF",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        TransportType.HTTPC,
        ClientType.JAVASCRIPT_FLASH),
    HTTPC_SILVERLIGHT_BRIDGE_CLIENT(
        "HTTPC Silverlight Bridge Client",
        "CS",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.BROWSER,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        TransportType.HTTPC,
        ClientType.JAVASCRIPT_SILVERLIGHT),
    FLASH_HTTPC_CLIENT(
        "Flash Comet (HTTPC) Client",
        "CA",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        TransportType.HTTPC,
        ClientType.FLASH),
    SILVERLIGHT_HTTPC_CLIENT(
        "Silverlight Comet (HTTPC) Client",
        "CN",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET),
        TransportType.HTTPC,
        ClientType.SILVERLIGHT),
    J2ME_HTTPC_CLIENT(
        "J2ME Comet (HTTPC) Client",
        "CJ",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.COMET,
            ConnectionCategory.MOBILE),
        TransportType.HTTPC,
        ClientType.J2ME),
    /**
     * Its transport is HTTPC, but its categories lack COMET, unlike the other HTTPC constants, so
     * isCategory(COMET) and a transport check give different answers for it.
     */
    HTTP_INTROSPECTOR_CLIENT(
        "HTTP Introspector Client",
        "I",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTPC,
        ClientType.INTERNAL),
    WEBSOCKET_INTROSPECTOR_CLIENT(
        "WebSocket Introspector Client",
        "WI",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    IFRAME_STREAMING_CLIENT(
        "IFrame Streaming Client",
        "BS",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.BROWSER,
            ConnectionCategory.IFRAME_STREAMING),
        TransportType.IFRAME_STREAMING,
        ClientType.JAVASCRIPT_BROWSER),
    JAVA_POLLING_CLIENT(
        "Java polling client",
        "JXHR",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.JAVA),
    /**
     * Server-to-server connections, requested by this server's outbound sessions. These header
     * values are this program's own choice, shared by the requesting and the accepting server.
     * The peers serialise their commands as the Java client does.
     */
    CLUSTER_PEER_CLIENT(
        "Cluster Peer Client",
        "CP",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.JAVA),
    /**
     * This constant, HTTP_FANOUT_CLIENT, WEBSOCKET_SERVER_CLIENT, WEBSOCKET_REVERSE_CLIENT and
     * HTTP_SERVER_CLIENT are the five that isRemoteServer accepts; CLUSTER_PEER_CLIENT,
     * USAGE_PROVIDER_CLIENT and WEBSOCKET_REVERSE_SERVER are not among them.
     */
    WEBSOCKET_FANOUT_CLIENT(
        "WebSocket Fan-out Client",
        "WF",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    HTTP_FANOUT_CLIENT(
        "HTTP Fan-out Client",
        "HF",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.INTERNAL),
    WEBSOCKET_SERVER_CLIENT(
        "WebSocket Server Client",
        "WSC",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    WEBSOCKET_REVERSE_CLIENT(
        "WebSocket Reverse Client",
        "WRC",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    HTTP_SERVER_CLIENT(
        "HTTP Server Client",
        "HSC",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.HTTP_LONG_POLL,
        ClientType.INTERNAL),
    /**
     * Sessions of the REST service, made by the server itself: no client asks for this type, so
     * it has no header value.
     */
    REST_CLIENT(
        "REST Client",
        (String) null,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP),
        TransportType.OTHER,
        ClientType.REST),
    /**
     * Sessions that this server opens to a usage collector to send it usage snapshots. The header
     * value is this program's own choice, shared by the provider and the collector.
     */
    USAGE_PROVIDER_CLIENT(
        "Usage Provider Client",
        "UP",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    /**
     * MQTT sessions. These are recognised by their MQTT CONNECT packet, over TCP or in a
     * WebSocket, not by a type header, so they have no header value.
     */
    MQTT_TCP_CLIENT(
        "MQTT TCP Client",
        (String) null,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.SOCKET),
        TransportType.OTHER,
        ClientType.MQTT),
    /**
     * Like MQTT_TCP_CLIENT and REST_CLIENT, it has neither a byte signature nor a header value, so
     * neither lookup map holds it and code has to name the constant directly.
     */
    MQTT_WEBSOCKET_CLIENT(
        "MQTT WebSocket Client",
        (String) null,
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.MQTT),
    /**
     * The accepting side of a reverse connection, asked for by a remote server. Like the other
     * server-to-server header values, "WRS" is this program's own choice.
     */
    WEBSOCKET_REVERSE_SERVER(
        "WebSocket Reverse Server",
        "WRS",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET),
        TransportType.WEBSOCKET,
        ClientType.INTERNAL),
    /**
     * Android clients over WebSocket and HTTP, as the Java ones ("WJ", "J"); header values are
     * this program's own choice.
     */
    WEBSOCKET_ANDROID_CLIENT(
        "WebSocket Android Client",
        "WA",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.WEBSOCKET,
            ConnectionCategory.MOBILE),
        TransportType.WEBSOCKET,
        ClientType.ANDROID),
    /**
     * This is the last constant, and new types belong after it. TYPE_CONVERTER encodes each type
     * by ordinal, so inserting a constant anywhere earlier shifts the wire byte of every constant
     * declared after that point.
     */
    HTTP_ANDROID_CLIENT(
        "HTTP Android Client",
        "A",
        EnumSet.of(
            ConnectionCategory.CLIENT,
            ConnectionCategory.HTTP,
            ConnectionCategory.MOBILE),
        TransportType.HTTP_LONG_POLL,
        ClientType.ANDROID);

    /**
     * Converts each type to and from the byte that stands for it on the wire, its ordinal.
     */
    public static final EnumConverter<InternalConnectionType> TYPE_CONVERTER =
        new EnumConverter<InternalConnectionType>(
            InternalConnectionType.class, t -> (byte) t.ordinal()) { };

    private final String displayName;
    /**
     * This is a copy of the constructor's EnumSet, so it follows the iteration order of
     * ConnectionCategory's declaration rather than the order written in each constant; it is
     * wrapped so that callers of getCategories cannot change it.
     */
    private final List<ConnectionCategory> categories;
    /**
     * It is boxed so that it can be null: only the int constructor sets it, and it is null for
     * every header-value constant.
     */
    private final Byte byteSignature;
    /**
     * It is null for the byte-signature constants and for REST_CLIENT and the two MQTT types.
     */
    private final String headerValue;
    private final TransportType transportType;
    private final ClientType clientType;
    /**
     * These maps are filled in the static block rather than in the constructor, because an enum
     * constructor may not use the enum's non-constant static fields, which are not yet initialised
     * while the constants are being built.
     */
    private static final Map<Byte,InternalConnectionType> BY_BYTE;
    /**
     * Keys are matched exactly, including case, so "wj" finds nothing.
     */
    private static final Map<String,InternalConnectionType> BY_HEADER;

    // Index the types by byte signature and by header value
    static {
        // This runs after every constant has been constructed, so values() is complete here; the
        // maps are only written in this block.
        BY_BYTE = new HashMap<>();
        BY_HEADER = new HashMap<>();
        // Constants with a null signature are skipped; if two constants ever shared a signature,
        // put would silently keep the one declared later.
        for (InternalConnectionType ct: InternalConnectionType.values()) {
            Byte byteSignature = ct.byteSignature;
            if (byteSignature != null) {
                BY_BYTE.put(byteSignature, ct);
            }
        }
        // Header values work the same way: REST_CLIENT and the MQTT types drop out here, and a
        // duplicated header string would resolve to the constant declared last.
        for (InternalConnectionType ct: InternalConnectionType.values()) {
            String headerValue = ct.headerValue;
            if (headerValue != null) {
                BY_HEADER.put(headerValue, ct);
            }
        }
    }

    /**
     * The socket and UDP constants use this constructor: it narrows the int to a byte (21 becomes
     * (byte) 21, the key under which byByte finds JAVA_CLIENT) and passes null as the header
     * value.
     */
    InternalConnectionType(
            String displayName,
            int byteSignature,
            EnumSet<ConnectionCategory> categories,
            TransportType transportType,
            ClientType clientType) {
        this(
            displayName,
            (byte) byteSignature,
            null,
            categories,
            transportType,
            clientType);
    }

    /**
     * The HTTP, WebSocket and keyless constants use this constructor: the byte signature is null,
     * and headerValue may also be null, as it is for REST_CLIENT and the MQTT types.
     */
    InternalConnectionType(
            String displayName,
            String headerValue,
            EnumSet<ConnectionCategory> categories,
            TransportType transportType,
            ClientType clientType) {
        this(
            displayName,
            null,
            headerValue,
            categories,
            transportType,
            clientType);
    }

    /**
     * Every constant ends up here; each delegating constructor passes null for one of the two
     * keys, so at most one is set.
     */
    InternalConnectionType(
            String displayName,
            Byte byteSignature,
            String headerValue,
            EnumSet<ConnectionCategory> categories,
            TransportType transportType,
            ClientType clientType) {
        this.displayName = displayName;
        this.byteSignature = byteSignature;
        this.headerValue = headerValue;
        this.transportType = transportType;
        this.clientType = clientType;
        // The set is copied, so the caller's EnumSet is not kept, and the copy is wrapped
        // read-only before it is stored.
        this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param category The ConnectionCategory to check for
     * @return true if this connection type is of a specific ConnectionCategory
     */
    @Override
    public boolean isCategory(ConnectionCategory category) {
        // This searches a small list linearly; a null category, or one the type lacks, gives
        // false.
        return categories.contains(category);
    }

    /**
     * @return An <strong>immutable</strong> list of the ConnectionCategory that this
     * connection type belongs to
     */
    @Override
    public List<ConnectionCategory> getCategories() {
        // It returns the shared list itself; adding or removing through it throws
        // UnsupportedOperationException.
        return categories;
    }

    /**
     * @return The type of the connected client.
     */
    public ClientType getClientType() {
        return clientType;
    }

    /**
     * @return true if this connection type is that of a gateway client
     */
    public boolean isGatewayClient() {
        // The test is by identity against one constant, so WEBSOCKET_JAVA_CLIENT gives false even
        // though its categories, transport and client type are the same; only the name and the
        // header "WJG" set the gateway type apart.
        return this == WEBSOCKET_JAVA_GATEWAY_CLIENT;
    }

    /**
     * @return true if this connection type is that of a remote server session: the server, reverse
     *         and fan-out connection types, as counted by the session counts
     */
    public boolean isRemoteServer() {
        // These are identity comparisons, so a new server-side type returns false here until it is
        // added to this chain.
        return this == WEBSOCKET_SERVER_CLIENT ||
            this == WEBSOCKET_REVERSE_CLIENT ||
            this == WEBSOCKET_FANOUT_CLIENT ||
            this == HTTP_SERVER_CLIENT ||
            this == HTTP_FANOUT_CLIENT;
    }

    /**
     * @return the transport type for the connection
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     *
     * @return One byte signature. It can be null if it doesn't apply.
     */
    public Byte getByteSignature() {
        // It is non-null only for the constants built with an int, whose values run from 16 to 43.
        return byteSignature;
    }

    /**
     *
     * @return String used in http header. Can be null if it doesn't apply.
     */
    public String getHeaderValue() {
        // It is non-null for the constants built with a header string, except REST_CLIENT and the
        // MQTT types.
        return headerValue;
    }

    /**
     * Get an InternalConnectionType from the header value.
     *
     * @param headerValue the header value
     * @return the ConnectionType if found, otherwise null.
     */
    public static InternalConnectionType byHeader(String headerValue) {
        // This is an exact, case-sensitive HashMap lookup: byHeader("WJ") gives
        // WEBSOCKET_JAVA_CLIENT, while "wj", an unknown string or null gives null, since the map
        // stores no null key.
        return BY_HEADER.get(headerValue);
    }

    /**
     * @param byteSignature 1 byte signature
     * @return the ConnectionType if found, otherwise null.
     */
    public static InternalConnectionType byByte(byte byteSignature) {
        // The byte is boxed to a Byte key: byByte((byte) 21) gives JAVA_CLIENT, while a byte that
        // no constant uses as a signature, such as 17 or 36, gives null. This table is separate
        // from the ordinal that TYPE_CONVERTER writes.
        return BY_BYTE.get(byteSignature);
    }
}
