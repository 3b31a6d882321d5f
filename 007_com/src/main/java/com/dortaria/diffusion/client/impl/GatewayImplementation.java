/*
 * Creates gateway session factories and the value objects that gateways exchange with the server.
 * newSessionFactory first obtains an optional OAuth token. It then configures the shared Diffusion
 * session factory with the gateway WebSocket connection type, gateway type and id properties and
 * fixed queue and buffer sizes, and finally overlays the server URL, principal and password from
 * system properties. An OAuth token, when one is obtained, becomes the password. The token request
 * reads its URL, method, JSON headers and payload from system properties and hands the HTTP
 * exchange to an OAuthConnector, which the package-private constructor lets be replaced. The
 * remaining factory methods null-check their arguments and wrap them in command-layer types.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperation;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceType;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItem;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.GatewayService;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An implementation of a Diffusion gateway.
 */
@Immutable
public final class GatewayImplementation implements DiffusionGateway.Implementation {

    /**
     * The name of the system property used to define the gateway server URL.
     */
    public static final String SERVER_URL_SYSTEM_PROPERTY = "diffusion.gateway.server.url";

    /**
     * The system property for specifying the principal.
     */
    static final String PRINCIPAL_SYSTEM_PROPERTY = "diffusion.gateway.principal";
    /**
     * The system property for specifying the password.
     */
    static final String PASSWORD_SYSTEM_PROPERTY = "diffusion.gateway.password";
    /**
     * The system property for specifying the OAuth server url.
     */
    static final String OAUTH_SERVER_SYSTEM_PROPERTY = "diffusion.gateway.oauth.server";
    /**
     * The system property for specifying the OAuth headers.
     *
     * <p>A JSON object mapping header names to values.
     */
    static final String OAUTH_HEADERS_SYSTEM_PROPERTY = "diffusion.gateway.oauth.headers";
    /**
     * The system property for specifying the OAuth HTTP method.
     */
    static final String OAUTH_METHOD_SYSTEM_PROPERTY = "diffusion.gateway.oauth.method";
    /**
     * The system property for specifying the OAuth payload.
     */
    static final String OAUTH_PAYLOAD_SYSTEM_PROPERTY = "diffusion.gateway.oauth.payload";

    /** Field in OAuth response when getting access token.*/
    private static final String OAUTH_RESPONSE_ACCESS_TOKEN_FIELD =
        "access_token";

    /**
     * Used as both the connect timeout and the read timeout of the OAuth request, in milliseconds:
     * 30000 ms is 30 seconds each.
     */
    private static final int OAUTH_TIMEOUT = 30000;

    /**
     * Performs the HTTP token exchange; the public constructor supplies OAuthConnectorImpl, while
     * the package-private one accepts any other implementation.
     */
    private final OAuthConnector theOAuthConnector;

    /**
     * Constructor.
     */
    public GatewayImplementation() {
        this(new OAuthConnectorImpl());
    }

    /* package */ GatewayImplementation(OAuthConnector oAuthConnector) {
        theOAuthConnector = oAuthConnector;
    }

    @Override
    public SessionFactory newSessionFactory(String gatewayType, String gatewayId) {
        // Both identifiers are checked before any OAuth traffic, so a null argument fails with
        // NullPointerException and no request is made.
        Objects.requireNonNull(gatewayType, "gatewayType is null");
        Objects.requireNonNull(gatewayId, "gatewayId is null");

        // The token is fetched before the factory is configured, so an AuthenticationException or
        // a configuration IllegalArgumentException aborts the call and no factory is returned.
        final String oAuthToken = getOAuthToken();
        // The cast relies on Diffusion.sessions() returning an ExtendedSessionFactory, which
        // offers the connection type setter; input and output buffers are 512 * 1024 = 524288
        // bytes each, and the maximum queue size is 10000.
        return applyEnvironmentVariables(
            ((ExtendedSessionFactory) Diffusion.sessions())
                .requestedConnectionType(
                    InternalConnectionType.WEBSOCKET_JAVA_GATEWAY_CLIENT)
                .property("$GatewayType", gatewayType)
                .property("$GatewayId", gatewayId)
                .maximumQueueSize(10_000)
                .inputBufferSize(512 * 1024)
                .outputBufferSize(512 * 1024),
            oAuthToken);
    }

    /**
     * Apply environment variables for the session factory.
     * Any errors applying the parameters result in
     * an IllegalArgumentException being thrown.
     *
     * @param sessionFactory The Diffusion SessionFactory.
     * @param oAuthToken The OAuth token to be used as the password.
     *
     * @return The updated SessionFactory.
     */
    private static SessionFactory applyEnvironmentVariables(
        SessionFactory sessionFactory,
        String oAuthToken) {

        // The result of each setter is kept and used for the next step, so every property is
        // applied on top of the previous one.
        SessionFactory updatedSessionFactory = sessionFactory;
        final String serverUrl = ConfigurationUtils.getSystemProperty(SERVER_URL_SYSTEM_PROPERTY);

        // Without the server URL property, the host, port, transport and path are left as the
        // factory already has them.
        if (serverUrl != null) {
            try {
                // An IllegalArgumentException from parsing or from any of the four setters is
                // rewrapped with a message naming the gateway server URL.
                final DiffusionURI uri = DiffusionURI.parse(serverUrl);
                updatedSessionFactory = updatedSessionFactory.serverHost(uri.getHost());
                updatedSessionFactory = updatedSessionFactory.serverPort(uri.getPort());
                updatedSessionFactory = updatedSessionFactory.secureTransport(uri.isSecure());
                updatedSessionFactory = updatedSessionFactory.requestPath(uri.getPath());
            }
            catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Gateway server URL is invalid", ex);
            }
        }

        final String principal = ConfigurationUtils.getSystemProperty(PRINCIPAL_SYSTEM_PROPERTY);
        if (principal != null) {
            updatedSessionFactory = updatedSessionFactory.principal(principal);
        }

        // The token takes precedence, and the password property is read only when no token was
        // obtained; getOAuthToken already rejects having both configured.
        if (oAuthToken != null) {
            updatedSessionFactory = updatedSessionFactory.password(oAuthToken);
        }
        else {
            final String password = ConfigurationUtils.getSystemProperty(PASSWORD_SYSTEM_PROPERTY);
            if (password != null) {
                updatedSessionFactory = updatedSessionFactory.password(password);
            }
        }

        return updatedSessionFactory;
    }

    @Override
    public Gateway.StatusItem newStatusItem(
        Gateway.StatusItem.Level level,
        Instant timestamp,
        String title,
        String description) {

        // All four arguments are mandatory, and a null one raises NullPointerException with a
        // message naming it.
        return new GatewayStatusItem(
            Objects.requireNonNull(level, "level is null"),
            Objects.requireNonNull(timestamp, "timestamp is null"),
            Objects.requireNonNull(title, "title is null"),
            Objects.requireNonNull(description, "description is null"));
    }

    @Override
    public Gateway.Operation newOperation(String name, String summary) {
        return new GatewayOperation(
            Objects.requireNonNull(name, "name is null"),
            Objects.requireNonNull(summary, "summary is null"));
    }

    @Override
    public Gateway.OperationDetail newOperationDetail(
        String description,
        String inputSchema,
        String outputSchema) {

        // Only the description is checked; the input and output schemas are passed through even
        // when null.
        return new GatewayOperationDetail(
            Objects.requireNonNull(description, "description is null"),
            inputSchema,
            outputSchema);
    }

    @Override
    public Gateway.ServiceType newServiceType(
        String name,
        String description,
        String schema,
        boolean sharedConfig) {

        return new GatewayServiceType(
            Objects.requireNonNull(name, "name is null"),
            Objects.requireNonNull(description, "description is null"),
            Objects.requireNonNull(schema, "schema is null"),
            sharedConfig);
    }

    @Override
    public Gateway.Service newService(
        String serviceType,
        String name,
        String description,
        String configuration,
        Gateway.RequestStream requestStream) {

        // Service type and name together form the service identifier, which is combined with the
        // description and configuration into the detail and then paired with the request stream.
        return new GatewayService(
            new GatewayServiceDetail(
                new GatewayServiceId(
                    Objects.requireNonNull(serviceType, "serviceType is null"),
                    Objects.requireNonNull(name, "name is null")),
                Objects.requireNonNull(description, "description is null"),
                Objects.requireNonNull(configuration, "configuration is null")),
            Objects.requireNonNull(requestStream, "requestStream is null"));
    }

    /**
     * Connects to the OAuth server to obtain an OAuth token to use as
     * a passcode.
     *
     * @return The token (password) or null if not specified.
     *
     * @throws AuthenticationException If there is a problem connecting to the
     * OAuth server.
     */
    private String getOAuthToken() throws AuthenticationException {

        // Returns null when no OAuth server property is set, so the caller falls back to the plain
        // password property.
        URL url = getOAuthUrl();

        if (url == null) {
            // Do not throw an error so apply remaining properties.
            return null;
        }

        final String password =
            ConfigurationUtils.getSystemProperty(GatewayImplementation.PASSWORD_SYSTEM_PROPERTY);
        // Configuring both an OAuth server and a password is reported as IllegalArgumentException
        // rather than as an authentication failure.
        if (password != null) {
            throw new IllegalArgumentException("Both OAuth details and password have been supplied" +
                " as system property arguments");
        }

        // Defaults: the method is POST, headers are the empty string, which parseOAuthHeaders
        // turns into an empty map, and the payload is empty.
        String method =
            ConfigurationUtils.getSystemProperty(GatewayImplementation.OAUTH_METHOD_SYSTEM_PROPERTY,
            "POST");

        Map<String, String> headers =
            parseOAuthHeaders(
                ConfigurationUtils.getSystemProperty(GatewayImplementation.OAUTH_HEADERS_SYSTEM_PROPERTY, ""));

        String payload =
            ConfigurationUtils.getSystemProperty(GatewayImplementation.OAUTH_PAYLOAD_SYSTEM_PROPERTY, "");

        try {
            return theOAuthConnector.getToken(url, method, headers, payload);
        } catch (IOException ex) {
            // I/O failures from the connector are rewrapped as AuthenticationException with the
            // original exception as the cause.
            throw new AuthenticationException("Unable to obtain OAuth access token", ex);
        }
    }

    /**
     * Accepts a flat JSON object whose values are scalars and stores each value in its string
     * form, so {"X-Key":"abc","Retries":3} gives X-Key to "abc" and Retries to "3". Input that
     * does not begin with an object, including empty text, yields an empty map, while a nested
     * object or array as a value fails.
     */
    private static Map<String, String> parseOAuthHeaders(final String json) {
        try {
            final JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json);
            final Map<String, String> map = new HashMap<>();

            JsonToken t = parser.nextToken();
            if (t == JsonToken.START_OBJECT) {
                t = parser.nextToken();
                // If nextToken ever returns null inside the object, the key check throws, so the
                // loop cannot spin past the end of input.
                while (t != JsonToken.END_OBJECT) {
                    if (t != JsonToken.FIELD_NAME) {
                        throw new IOException("Map format invalid : Key expected");
                    }

                    final String key = parser.currentName();

                    t = parser.nextToken();
                    // A null token or a START_OBJECT or START_ARRAY value is rejected here,
                    // because headers must be single strings.
                    if (t == null || !t.isScalarValue()) {
                        throw new IOException("Map format invalid : Value expected");
                    }

                    final String value = parser.getValueAsString();
                    map.put(key, value);

                    // Expecting a key, or END OBJ
                    t = parser.nextToken();
                }
            }

            return map;
        }
        catch (IOException ex) {
            // Malformed header JSON surfaces as IllegalArgumentException, like the other
            // configuration checks.
            throw new IllegalArgumentException("Error parsing OAuth headers", ex);
        }
    }

    /**
     * An unset property means OAuth is not used, while a property that is set but empty is
     * rejected as a configuration mistake.
     */
    private static URL getOAuthUrl() {
        final String url = ConfigurationUtils.getSystemProperty(GatewayImplementation.OAUTH_SERVER_SYSTEM_PROPERTY);

        if (url == null) {
            return null;
        }
        else if (url.isEmpty()) {
            throw new IllegalArgumentException("Empty OAuth server property");
        }

        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid OAuth server URL", ex);
        }
    }

    static interface OAuthConnector {
        String getToken(URL url, String method, Map<String, String> headers, String payload) throws IOException;
    }

    /* package */ static final class OAuthConnectorImpl implements OAuthConnector {

        @Override
        public String getToken(URL url, String method, Map<String, String> headers, String payload) throws IOException {
            // The cast requires an HttpURLConnection, which is what http and https URLs produce.
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod(method);

            // Each parsed header becomes a request property before any output is opened, as
            // HttpURLConnection requires.
            headers.forEach(httpURLConnection::setRequestProperty);
            // GET, HEAD and TRACE carry no body; any other method, such as the default POST,
            // enables output and sends the payload.
            final boolean sendBody =
                !"GET".equals(method) && !"HEAD".equals(method) && !"TRACE".equals(method);
            httpURLConnection.setDoOutput(sendBody);
            httpURLConnection.setConnectTimeout(OAUTH_TIMEOUT);
            httpURLConnection.setReadTimeout(OAUTH_TIMEOUT);

            // The payload is encoded with the platform default charset, while the response is
            // decoded as UTF-8. For methods that carry a body, the body is written even when the
            // payload is empty.
            byte[] input = payload.getBytes(Charset.defaultCharset());
            if (sendBody) {
                try (OutputStream os = httpURLConnection.getOutputStream()) {
                    os.write(input, 0, input.length);
                }
            }

            String responseString;

            // getInputStream throws IOException for an HTTP error status, which the caller turns
            // into AuthenticationException; line breaks are dropped as lines are joined.
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(httpURLConnection.getInputStream(),
                StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();

                String responseLine = br.readLine();
                while (responseLine != null) {
                    response.append(responseLine);
                    responseLine = br.readLine();
                }

                responseString = response.toString();
            }

            final JsonParser parser = JacksonContext.JSON_FACTORY.createParser(responseString);

            // Scans every token at any depth, so an access_token field inside a nested object also
            // matches, and the first such field with a scalar value wins;
            // {"token_type":"Bearer","access_token":"abc"} returns "abc". A non-scalar
            // access_token value is skipped, and scanning continues from that token.
            JsonToken t = parser.nextToken();
            while (t != null) {
                if (t == JsonToken.FIELD_NAME) {
                    if (OAUTH_RESPONSE_ACCESS_TOKEN_FIELD.equals(parser.currentName())) {
                        t = parser.nextToken();
                        if (t != null && t.isScalarValue()) {
                            return parser.getValueAsString();
                        }
                    }
                }

                t = parser.nextToken();
            }

            // Reached when no access_token field with a scalar value exists, including for an
            // empty response body.
            throw new AuthenticationException("OAuth reply does not contain access_token");
        }
    }
}
